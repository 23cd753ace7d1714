/**
 * Base for block digests: it collects input bytes into 4-byte blocks, passes each full block to
 * the subclass's processBlock and counts every byte taken in. update fills a partial block first,
 * sends whole blocks straight from the input, then buffers the tail. finish pads, reports the
 * length and closes; reset prepares for reuse.
 */
public abstract class ByteBlockDigest implements Tagged
{
    private byte[] buffer;
    private int bufferPos;
    private long byteCount;

    protected ByteBlockDigest()
    {
        buffer = new byte[4];
        bufferPos = 0;
    }

    /**
     * Stores one byte and flushes the buffer through processBlock as soon as it holds a whole
     * block, so bufferPos stays below buffer.length between calls.
     */
    private void absorbByte(byte b)
    {
        buffer[bufferPos++] = b;
        if(bufferPos == buffer.length)
        {
            processBlock(buffer, 0);
            bufferPos = 0;
        }
        byteCount++;
    }

    public final void update(byte[] input, int idx, int len)
    {
        // A partly filled buffer must be completed byte by byte before whole blocks can be read
        // straight from input, or the bytes would go out of order.
        for(; bufferPos != 0 && len > 0; len--)
        {
            absorbByte(input[idx]);
            idx++;
        }
        // Uses > rather than >=, so a tail of exactly one block goes through absorbByte below;
        // with len 9, two blocks go direct and one byte is buffered.
        while(len > buffer.length)
        {
            processBlock(input, idx);
            idx += buffer.length;
            len -= buffer.length;
            byteCount += buffer.length;
        }
        for(; len > 0; len--)
        {
            absorbByte(input[idx]);
            idx++;
        }
    }

    public final void finish()
    {
        // Taken before padding, because absorbByte also counts pad bytes; 6 bytes absorbed give 48
        // bits.
        long bitLength = byteCount << 3;
        // A 0x80 marker byte, then zeros until the block completes; with 2 bytes buffered this
        // adds the marker at 2, one zero at 3, and the block is processed.
        absorbByte((byte)-128);
        while(bufferPos != 0) 
            absorbByte((byte)0);
        processLength(bitLength);
        processFinal();
    }

    public void reset()
    {
        byteCount = 0L;
        bufferPos = 0;
        for(int i = 0; i < buffer.length; i++)
            buffer[i] = 0;

    }

    protected abstract void processBlock(byte in[], int off);
    protected abstract void processLength(long bitLength);
    protected abstract void processFinal();
}
