/**
 * SHA-1 (FIPS 180-4) on top of ByteBlockDigest's 4-byte words; gives 20 bytes.
 */
public class HashDigest extends ByteBlockDigest
{
    /**
     * The five chaining words; reset loads the starting values and each compress adds its result
     * into them.
     */
    private int[] h = new int[5];
    /**
     * Words 0 to 15 hold the current block; compress expands them into 16 to 79.
     */
    private int[] w = new int[80];
    /**
     * Number of block words filled so far.
     */
    private int wOff;

    public HashDigest()
    {
        reset();
    }

    protected void processBlock(byte in[], int off)
    {
        // The first byte needs no mask, as its sign bits shift out: bytes 61 62 63 80 give
        // 0x61626380.
        w[wOff++] = (in[off] << 24) | ((in[off + 1] & 0xff) << 16)
                | ((in[off + 2] & 0xff) << 8) | (in[off + 3] & 0xff);
        if(wOff == 16)
            compress();
    }

    protected void processLength(long bitLength)
    {
        // The bit length fills words 14 and 15; if they are taken, it goes in a new block.
        if(wOff > 14)
            compress();
        // The 64-bit count is split into its high and low words, big-endian.
        w[14] = (int)(bitLength >>> 32);
        w[15] = (int)bitLength;
    }

    protected void processFinal()
    {
        compress();
    }

    /**
     * Finishes the hash, writes 20 bytes big-endian at off and resets.
     */
    public int doFinal(byte out[], int off)
    {
        finish();
        for(int i = 0; i < 5; i++)
        {
            // Each word goes out high byte first: 0x67452301 gives 67 45 23 01.
            out[off++] = (byte)(h[i] >>> 24);
            out[off++] = (byte)(h[i] >>> 16);
            out[off++] = (byte)(h[i] >>> 8);
            out[off++] = (byte)h[i];
        }
        // Resetting after output lets one object hash the next message from scratch.
        reset();
        return 20;
    }

    public void reset()
    {
        super.reset();
        h[0] = 0x67452301;
        h[1] = 0xEFCDAB89;
        h[2] = 0x98BADCFE;
        h[3] = 0x10325476;
        h[4] = 0xC3D2E1F0;
        wOff = 0;
        for(int i = 0; i < w.length; i++)
            w[i] = 0;
    }

    private void compress()
    {
        // Each later word is the XOR of four earlier ones rotated left by one bit.
        for(int i = 16; i < 80; i++)
        {
            int t = w[i - 3] ^ w[i - 8] ^ w[i - 14] ^ w[i - 16];
            w[i] = (t << 1) | (t >>> 31);
        }
        int a = h[0], b = h[1], c = h[2], d = h[3], e = h[4];
        // Eighty rounds in four runs of 20, each with its own function and constant.
        for(int i = 0; i < 80; i++)
        {
            int f, k;
            if(i < 20)
            {
                f = (b & c) | (~b & d);
                k = 0x5A827999;
            } else if(i < 40)
            {
                f = b ^ c ^ d;
                k = 0x6ED9EBA1;
            } else if(i < 60)
            {
                f = (b & c) | (b & d) | (c & d);
                k = 0x8F1BBCDC;
            } else
            {
                f = b ^ c ^ d;
                k = 0xCA62C1D6;
            }
            int t = ((a << 5) | (a >>> 27)) + f + e + k + w[i];
            e = d;
            d = c;
            // b is rotated left by 30 bits before it moves into c.
            c = (b << 30) | (b >>> 2);
            b = a;
            a = t;
        }
        // Adding into h, not assigning, chains each block onto the ones before it.
        h[0] += a;
        h[1] += b;
        h[2] += c;
        h[3] += d;
        h[4] += e;
        // Unused words must read as zero in the final, padded block.
        wOff = 0;
        for(int i = 0; i < 16; i++)
            w[i] = 0;
    }
}
