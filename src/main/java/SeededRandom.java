/*
 * Extends java.util.Random with output taken from a hash chain: seeds go into a HashDigest, and
 * bytes come from its 20-byte result, which is refreshed by hashing a counter together with the
 * previous result. next and nextInt both draw through fillBytes, so the digest state moves on with
 * every call. The constructor seeds from the current time once the digest exists.
 */
import java.util.Random;

public class SeededRandom extends Random
{
    private long counter;
    private HashDigest digest;
    private byte digestOutput[];
    private byte intBuffer[];
    private byte longBuffer[];

    public SeededRandom()
    {
        // setSeed skips 0, so seeding through super(0L) never touches digest, which is still
        // unassigned while the superclass constructor runs.
        super(0L);
        counter = 1L;
        digest = new HashDigest();
        digestOutput = new byte[20];
        intBuffer = new byte[4];
        longBuffer = new byte[8];
        setSeed(System.currentTimeMillis());
    }

    /**
     * Takes bytes from the current digest result and rehashes counter plus result each time 20
     * bytes are used; a 25-byte request takes 20, rehashes once, then takes 5.
     */
    private void fillBytes(byte out[])
    {
        int pos = 0;
        digest.doFinal(digestOutput, 0);
        for(int i = 0; i != out.length; i++)
        {
            if(pos == digestOutput.length)
            {
                byte cBytes[] = longToBytes(counter++);
                digest.update(cBytes, 0, cBytes.length);
                digest.update(digestOutput, 0, digestOutput.length);
                digest.doFinal(digestOutput, 0);
                pos = 0;
            }
            out[i] = digestOutput[pos++];
        }

        // Feeds the counter and last result back in after every request, so the next call never
        // repeats this output.
        byte cBytes[] = longToBytes(counter++);
        digest.update(cBytes, 0, cBytes.length);
        digest.update(digestOutput, 0, digestOutput.length);
    }

    public void setSeed(long seed)
    {
        if(seed != 0L)
        {
            byte sBytes[] = longToBytes(seed);
            digest.update(sBytes, 0, sBytes.length);
        }
    }

    /**
     * Joins the 4 bytes big-endian: bytes 01 02 03 04 give 0x01020304.
     */
    public int nextInt()
    {
        fillBytes(intBuffer);
        int val = 0;
        for(int i = 0; i < 4; i++)
            val = (val << 8) + (intBuffer[i] & 0xff);

        return val;
    }

    protected final int next(int bits)
    {
        // Rounds up to whole bytes; bits 31 takes 4 bytes, and the mask keeps the low 31 bits.
        byte buf[] = new byte[(bits + 7) / 8];
        fillBytes(buf);
        int val = 0;
        for(int i = 0; i < buf.length; i++)
            val = (val << 8) + (buf[i] & 0xff);

        // For bits 32, (1L << 32) - 1 cast to int is -1, so all bits are kept.
        return val & (int)((1L << bits) - 1);
    }

    /**
     * Writes little-endian into the shared longBuffer and returns it, so the caller must use the
     * bytes before the next call overwrites them.
     */
    private byte[] longToBytes(long value)
    {
        for(int i = 0; i != 8; i++)
        {
            longBuffer[i] = (byte)value;
            value >>>= 8;
        }

        return longBuffer;
    }

    static
    {
        new SeededRandom();
    }
}
