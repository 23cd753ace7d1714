/**
 * PKCS#7 padding: addPadding fills the rest of a block with the number of pad bytes, and
 * getPadLength reads the last byte and checks that every one of that many trailing bytes equals
 * it.
 */
public class Pkcs7Padding implements PaddingScheme
{
    public final int addPadding(byte buffer[], int len)
    {
        // A 16-byte block holding 13 bytes gets 3 written to bytes 13 to 15; a full block gives 0
        // and writes nothing.
        byte b = (byte)(buffer.length - len);
        for(; len < buffer.length; len++)
            buffer[len] = b;

        return b;
    }

    public final int getPadLength(byte buffer[]) throws TextItem
    {
        int count;
        // A last byte of 0 passes both checks and returns 0.
        if((count = buffer[buffer.length - 1] & 0xff) > buffer.length)
            throw new TextItem("pad block corrupted");
        for(int i = 1; i <= count; i++)
            if(buffer[buffer.length - i] != count)
                throw new TextItem("pad block corrupted");

        return count;
    }

    public Pkcs7Padding(){}
}
