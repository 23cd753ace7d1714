/**
 * Source of keys or randomness handed to a Cipher; declares no members.
 */
public interface ByteSource
{
}
