/**
 * Marker for the classes that supply glyphs; it declares nothing.
 */
public interface FontSource
{
}
