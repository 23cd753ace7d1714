import javax.microedition.m3g.IndexBuffer;
import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.VertexBuffer;

/**
 * Static pool of M3G buffers, one slot per index. allocate must run before any slot is used;
 * release nulls every array.
 */
public class MeshBufferPool
{
    private static boolean inUse[];
    private static boolean dirty[];
    private static VertexBuffer vertexBuffers[];
    private static IndexBuffer indexBuffers[];
    private static VertexArray positionArrays[];
    private static VertexArray texCoordArrays[];
    private static short stripIndices[][];
    private static short triangleIndices[][];

    /**
     * i slots, each sized for h quads of 4 vertices; for example, h = 10 gives 40 vertices.
     */
    public static void allocate(int i, int h)
    {
        vertexBuffers = new VertexBuffer[i];
        indexBuffers = new IndexBuffer[i];
        positionArrays = new VertexArray[i];
        texCoordArrays = new VertexArray[i];
        stripIndices = new short[i][];
        inUse = new boolean[i];
        dirty = new boolean[i];
        triangleIndices = new short[i][];
        int i1 = h << 2;
        for(int j = 0; j < i; j++)
        {
            vertexBuffers[j] = new VertexBuffer();
            indexBuffers[j] = createStripBuffer(h);
            // Positions have 3 components and tex coords 2, each 2 bytes wide (short).
            positionArrays[j] = new VertexArray(i1, 3, 2);
            texCoordArrays[j] = new VertexArray(i1, 2, 2);
            // Two shorts per vertex; triangleIndices holds h * 4 * 3 entries.
            stripIndices[j] = new short[i1 << 1];
            triangleIndices[j] = new short[(h << 2) * 3];
        }

    }

    public static void release()
    {
        // Clears every in-use flag before the arrays are dropped; the inner check cannot fire,
        // since inUse[i] was just true.
        for(int i = 0; i < inUse.length; i++)
            if(inUse[i])
            {
                int j;
                if(!inUse[j = i])
                    System.out.println("already free'd " + j);
                inUse[j] = false;
            }

        for(int k = 0; k < dirty.length; k++)
            if(dirty[k])
                dirty[k] = false;

        vertexBuffers = null;
        indexBuffers = null;
        positionArrays = null;
        texCoordArrays = null;
        stripIndices = null;
        inUse = null;
        dirty = null;
        triangleIndices = null;
    }

    private static IndexBuffer createStripBuffer(int quadCount)
    {
        int indices[] = new int[quadCount << 2];
        int stripLengths[] = new int[quadCount];
        for(int j = 0; j < indices.length; j += 4)
        {
            // Each quad is its own 4-index strip ordered 1,2,0,3 from its first vertex; the quad
            // at 4 gives 5,6,4,7.
            indices[j] = j + 1;
            indices[j + 1] = j + 2;
            indices[j + 2] = j + 0;
            indices[j + 3] = j + 3;
        }

        for(int k = 0; k < stripLengths.length; k++)
            stripLengths[k] = 4;

        return new TriangleStripArray(indices, stripLengths);
    }

    static 
    {
        short normals[] = {
            0, 0, 0, 0, 0, 0, 0, 0
        };
    }
}
