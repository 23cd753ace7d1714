/**
 * Interface for a transform that is set up with a direction and a ByteSource, then applied between
 * byte arrays at given offsets.
 */
public interface Cipher
{
    public void configure(boolean encrypting, ByteSource source);

    public String getName();

    public int getSize();

    public int transform(byte[] input, int inputOffset, byte[] output, int outputOffset);

    public void reset();
}
