/**
 * State shared by buffered block ciphers: the cipher, a one-block buffer and the direction.
 */
public class BufferedCipherBase
{
    protected Cipher cipher;
    protected byte[] buffer;
    protected int bufferPos;
    protected boolean forEncryption;

    public int getBlockSize()
    {
        return cipher.getSize();
    }

    /**
     * Clears the buffer and resets the cipher.
     */
    public void reset()
    {
        for(int i = 0; i < buffer.length; i++)
            buffer[i] = 0;
        bufferPos = 0;
        cipher.reset();
    }
}
