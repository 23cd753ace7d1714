/**
 * Implements ByteSource; declares no members.
 */
public class EmptyTask implements ByteSource
{
}
