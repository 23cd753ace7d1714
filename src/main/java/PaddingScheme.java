/**
 * Pads the last block of a buffered cipher and reads the pad length back.
 */
public interface PaddingScheme
{
    public int addPadding(byte buffer[], int len);

    public int getPadLength(byte buffer[]) throws TextItem;
}
