/**
 * Marker for the classes that draw to the screen; it declares nothing.
 */
public interface Drawable
{
}
