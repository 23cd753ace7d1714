// Stand-in for JSR 184 (M3G), which no registry serves: keeps the values set on it; draws nothing.
package javax.microedition.m3g;

public class Appearance extends Object3D {
    private int layer;
    private CompositingMode compositingMode;
    private PolygonMode polygonMode;
    private final Texture2D[] textures = new Texture2D[1]; // one texture unit, the JSR 184 minimum

    public void setLayer(int layer) {
        this.layer = layer;
    }

    public void setCompositingMode(CompositingMode compositingMode) {
        this.compositingMode = compositingMode;
    }

    public CompositingMode getCompositingMode() {
        return compositingMode;
    }

    public void setPolygonMode(PolygonMode polygonMode) {
        this.polygonMode = polygonMode;
    }

    public PolygonMode getPolygonMode() {
        return polygonMode;
    }

    public void setTexture(int index, Texture2D texture) {
        textures[index] = texture;
    }

    public Texture2D getTexture(int index) {
        return textures[index];
    }
}
