/**
 * Declares no members, so ByteSource must have no abstract methods for this to compile.
 */
public class EmptyTask implements ByteSource
{
}
