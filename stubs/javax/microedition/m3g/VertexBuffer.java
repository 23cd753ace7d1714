// Stand-in for JSR 184 (M3G), which no registry serves: keeps the values set on it; draws nothing.
package javax.microedition.m3g;

public class VertexBuffer extends Object3D {
    private VertexArray positions;
    private float positionScale;
    private float[] positionBias;
    private int defaultColor = 0xFFFFFFFF; // opaque white, the JSR 184 default
    private final VertexArray[] texCoords = new VertexArray[1]; // one texture unit, as in Appearance
    private final float[] texCoordScale = new float[1];
    private final float[][] texCoordBias = new float[1][];

    public void setPositions(VertexArray positions, float scale, float[] bias) {
        this.positions = positions;
        this.positionScale = scale;
        this.positionBias = bias;
    }

    public void setDefaultColor(int argb) {
        defaultColor = argb;
    }

    public void setTexCoords(int index, VertexArray texCoords, float scale, float[] bias) {
        this.texCoords[index] = texCoords;
        this.texCoordScale[index] = scale;
        this.texCoordBias[index] = bias;
    }
}
