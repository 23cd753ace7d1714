// Stand-in for JSR 184 (M3G), which no registry serves: keeps the values set on it; draws nothing.
package javax.microedition.m3g;

public class Texture2D extends Transformable {
    private Image2D image;
    private int blending = 227;     // FUNC_MODULATE, the JSR 184 default
    private int wrappingS = 241;    // WRAP_REPEAT
    private int wrappingT = 241;
    private int levelFilter = 208;  // FILTER_BASE_LEVEL
    private int imageFilter = 210;  // FILTER_NEAREST

    public Texture2D(Image2D image) {
        this.image = image;
    }

    public void setImage(Image2D image) {
        this.image = image;
    }

    public Image2D getImage() {
        return image;
    }

    public void setBlending(int func) {
        blending = func;
    }

    public void setWrapping(int wrapS, int wrapT) {
        wrappingS = wrapS;
        wrappingT = wrapT;
    }

    public void setFiltering(int levelFilter, int imageFilter) {
        this.levelFilter = levelFilter;
        this.imageFilter = imageFilter;
    }
}
