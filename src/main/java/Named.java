/**
 * Base of Tagged; declares no members.
 */
public interface Named
{
}
