/*
 * Preallocates M3G mesh storage in parallel static arrays indexed by slot: each slot has a
 * VertexBuffer, a quad triangle-strip IndexBuffer, position and texture-coordinate VertexArrays
 * with matching short arrays, and inUse and dirty flags. allocate has to run before release, which
 * clears the flags and then drops every array. All state is static, so every caller shares one
 * pool.
 */
import javax.microedition.m3g.IndexBuffer;
import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.VertexBuffer;

public class MeshBufferPool
{
    private static boolean inUse[];
    private static boolean dirty[];
    private static VertexBuffer vertexBuffers[];
    private static IndexBuffer indexBuffers[];
    private static VertexArray positionArrays[];
    private static VertexArray texCoordArrays[];
    private static short texCoordData[][];
    private static short positionData[][];

    /**
     * slotCount slots, each sized for quadsPerSlot quads of 4 vertices; for example, 10 quads give 40
     * vertices.
     */
    public static void allocate(int slotCount, int quadsPerSlot)
    {
        vertexBuffers = new VertexBuffer[slotCount];
        indexBuffers = new IndexBuffer[slotCount];
        positionArrays = new VertexArray[slotCount];
        texCoordArrays = new VertexArray[slotCount];
        texCoordData = new short[slotCount][];
        inUse = new boolean[slotCount];
        dirty = new boolean[slotCount];
        positionData = new short[slotCount][];
        int vertexCount = quadsPerSlot << 2;
        for(int j = 0; j < slotCount; j++)
        {
            vertexBuffers[j] = new VertexBuffer();
            indexBuffers[j] = createStripBuffer(quadsPerSlot);
            // Three 2-byte components per vertex, matching the x, y, z shorts in positionData.
            positionArrays[j] = new VertexArray(vertexCount, 3, 2);
            // Two 2-byte components per vertex for s, t texture coordinates.
            texCoordArrays[j] = new VertexArray(vertexCount, 2, 2);
            // texCoordData holds two shorts per vertex, positionData three.
            texCoordData[j] = new short[vertexCount << 1];
            positionData[j] = new short[vertexCount * 3];
        }

    }

    /**
     * Called before allocate, or a second time, inUse is null and inUse.length throws
     * NullPointerException.
     */
    public static void release()
    {
        for(int i = 0; i < inUse.length; i++)
            if(inUse[i])
            {
                if(!inUse[i])
                    System.out.println("already free'd " + i);
                inUse[i] = false;
            }

        for(int k = 0; k < dirty.length; k++)
            if(dirty[k])
                dirty[k] = false;

        vertexBuffers = null;
        indexBuffers = null;
        positionArrays = null;
        texCoordArrays = null;
        texCoordData = null;
        inUse = null;
        dirty = null;
        positionData = null;
    }

    /**
     * Each quad is its own 4-index strip ordered j+1, j+2, j, j+3; the first quad gives 1, 2, 0,
     * 3, so its two triangles are (1, 2, 0) and (2, 0, 3).
     */
    private static IndexBuffer createStripBuffer(int quadCount)
    {
        int indices[] = new int[quadCount << 2];
        int stripLengths[] = new int[quadCount];
        for(int j = 0; j < indices.length; j += 4)
        {
            indices[j] = j + 1;
            indices[j + 1] = j + 2;
            indices[j + 2] = j + 0;
            indices[j + 3] = j + 3;
        }

        // Every strip is 4 indices long, so the strip count equals quadCount and matches the
        // indices array.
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
