// Stand-in for JSR 184 (M3G), which no registry serves: keeps the values set on it; draws nothing.
package javax.microedition.m3g;

import javax.microedition.lcdui.Image;

public class Image2D extends Object3D {
    private final int format;
    private final Object image;
    private final int width;
    private final int height;

    /** image is a javax.microedition.lcdui.Image; only its size is read. */
    public Image2D(int format, Object image) {
        this.format = format;
        this.image = image;
        this.width = ((Image) image).getWidth();
        this.height = ((Image) image).getHeight();
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
