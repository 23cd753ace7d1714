/**
 * Buffers input into cipher-sized blocks and passes each full block through the wrapped Cipher. On
 * encryption the last block is padded, and on decryption the padding is checked and stripped, by a
 * PaddingScheme that defaults to Pkcs7Padding. Call init, then processBytes as often as needed,
 * then doFinal, which resets the state. processBytes keeps the last block, full or partial, in the
 * buffer, so doFinal always has a block to pad or unpad.
 */
public class PaddedBufferedCipher extends BufferedCipherBase
{
    private PaddingScheme padding;

    private PaddedBufferedCipher(Cipher cipher, PaddingScheme paddingScheme)
    {
        this.cipher = cipher;
        padding = paddingScheme;
        // The buffer holds exactly one cipher block; every size calculation below uses its length
        // as the block size.
        super.buffer = new byte[cipher.getSize()];
        bufferPos = 0;
    }

    public PaddedBufferedCipher(Cipher cipher)
    {
        this(cipher, new Pkcs7Padding());
    }

    public final void init(boolean encrypt, ByteSource params)
    {
        forEncryption = encrypt;
        reset();
        // When params is a RandomHolder its generator is created if absent, and the cipher is
        // configured with null parameters instead.
        if(params instanceof RandomHolder)
        {
            ((RandomHolder)params).getRandom();
            cipher.configure(encrypt, null);
            return;
        }
        cipher.configure(encrypt, params);
    }

    /**
     * Bytes a processBytes plus doFinal of length more bytes can write; with block 16 and 5
     * buffered, length 27 makes 32, which is 48 for encryption (a whole pad block) and 32 for
     * decryption, while length 30 makes 35, which rounds up to 48.
     */
    public final int getOutputSize(int length)
    {
        int dataSize = length + bufferPos;
        int used;
        if((used = dataSize % super.buffer.length) == 0)
        {
            if(forEncryption)
                return dataSize + super.buffer.length;
            return dataSize;
        } else
        {
            return (dataSize - used) + super.buffer.length;
        }
    }

    /**
     * One block less than a whole multiple, because processBytes keeps a full last block in the
     * buffer: with block 16, 32 gives 16 and 35 gives 32.
     */
    public final int getUpdateOutputSize(int length)
    {
        int dataSize = length + bufferPos;
        int used;
        if((used = dataSize % super.buffer.length) == 0)
            return dataSize - super.buffer.length;
        return dataSize - used;
    }

    public final int processBytes(byte[] input, int inOff, int length, byte[] output, int outOff)
    {
        if(length < 0)
            throw new IllegalArgumentException("Can't have a negative input length!");
        int blockSize = getBlockSize();
        int outputSize;
        // Checked before any state changes, so a rejected call leaves the buffer as it was.
        if((outputSize = getUpdateOutputSize(length)) > 0 && outputSize > output.length)
            throw new MessageError("output buffer too short");
        int written = 0;
        int remaining = super.buffer.length - bufferPos;
        // Only input that overflows the free space causes the buffer to be topped up and
        // transformed; input that exactly fills it stays buffered for a later call or doFinal.
        if(length > remaining)
        {
            System.arraycopy(input, inOff, super.buffer, bufferPos, remaining);
            written += cipher.transform(super.buffer, 0, output, outOff);
            bufferPos = 0;
            length -= remaining;
            inOff += remaining;
            // Uses > so a tail of exactly one block is copied into the buffer instead of
            // transformed, keeping the last block for doFinal.
            while(length > super.buffer.length)
            {
                written += cipher.transform(input, inOff, output, outOff + written);
                length -= blockSize;
                inOff += blockSize;
            }
        }
        System.arraycopy(input, inOff, super.buffer, bufferPos, length);
        bufferPos += length;
        return written;
    }

    public final int doFinal(byte[] output, int outOff) throws TextItem
    {
        int blockSize = cipher.getSize();
        int written = 0;
        if(forEncryption)
        {
            // A full buffer is written out first and a whole fresh pad block follows, so two
            // blocks of room are needed; with block 8 this writes 16 bytes.
            if(bufferPos == blockSize)
            {
                if(outOff + blockSize * 2 > output.length)
                {
                    reset();
                    throw new MessageError("output buffer too short");
                }
                written = cipher.transform(super.buffer, 0, output, outOff);
                bufferPos = 0;
            }
            // With a partial buffer only that block is padded; 5 of 8 bytes get 3 pad bytes and 8
            // bytes are written.
            padding.addPadding(super.buffer, bufferPos);
            written += cipher.transform(super.buffer, 0, output, outOff + written);
            reset();
        } else
        {
            // Decryption needs exactly one full block left buffered, which processBytes always
            // keeps for input that is a whole number of blocks.
            if(bufferPos != blockSize)
            {
                reset();
                throw new MessageError("last block incomplete in decryption");
            }
            // Decrypts in place so the pad length can be read from the plaintext before anything
            // is copied out.
            written = cipher.transform(super.buffer, 0, super.buffer, 0);
            bufferPos = 0;
            try
            {
                written -= padding.getPadLength(super.buffer);
                System.arraycopy(super.buffer, 0, output, outOff, written);
            }
            finally
            {
                // Runs even when getPadLength throws for a corrupted pad, so a failed call never
                // leaves decrypted bytes or a stale position behind.
                reset();
            }
        }
        return written;
    }
}
