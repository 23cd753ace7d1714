/**
 * Copies a byte array into a new array of its own when constructed and returns that array from
 * getData.
 */
public class ByteData implements ByteSource {
    public ByteData(byte[] data) {
        this(data, 0, data.length);
    }

    private ByteData(byte[] data, int sourcePosition, int len) {
        this.data = new byte[len];
        System.arraycopy(data, 0, this.data, 0, len);
    }

    private byte[] data;

    public final byte[] getData() {
        return data;
    }
}
