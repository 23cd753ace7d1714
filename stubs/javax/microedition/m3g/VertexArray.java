// Stand-in for JSR 184 (M3G), which no registry serves: keeps the values set on it; draws nothing.
package javax.microedition.m3g;

public class VertexArray extends Object3D {
    private final int componentCount;
    private final int componentSize;
    private final short[] values;

    public VertexArray(int numVertices, int numComponents, int componentSize) {
        this.componentCount = numComponents;
        this.componentSize = componentSize;
        this.values = new short[numVertices * numComponents];
    }

    public void set(int firstVertex, int numVertices, short[] values) {
        System.arraycopy(values, 0, this.values, firstVertex * componentCount, numVertices * componentCount);
    }
}
