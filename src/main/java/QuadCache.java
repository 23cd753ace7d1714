/*
 * Keeps a static pool of M3G vertex buffers, each holding one four-vertex quad, and all of them
 * share a single triangle strip. allocateCache must run before any other call. acquireSlot marks a
 * free index busy; uploadMesh fills that slot's positions and optional texture coordinates,
 * renderMesh draws it, and release frees it again. freeAll releases whatever is still busy and
 * drops every array, so allocateCache is needed again before further use.
 */
import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.VertexBuffer;

public class QuadCache {
    static {
        // Indices 1, 0, 2, 3 form one strip of two triangles covering the four vertices.
        stripIndexBuffer = new int[]{1, 0, 2, 3};
        stripLengthBuffer = new int[]{4};
        stripArray = new TriangleStripArray(QuadCache.stripIndexBuffer, QuadCache.stripLengthBuffer);
    }

    /**
     * These declarations carry no initializer, so the values set by the static block above are
     * kept.
     */
    private static int[] stripIndexBuffer;
    private static int[] stripLengthBuffer;
    private static TriangleStripArray stripArray;
    
    private static VertexBuffer[] buffers;
    private static VertexArray[] positionArrays;
    private static short[][] uvData;
    private static VertexArray[] uvArrays;
    private static boolean[] inUse;
    private static int scanStart = 0;
    
    public static void allocateCache(int cacheSize) {
        buffers = new VertexBuffer[cacheSize];
        positionArrays = new VertexArray[cacheSize];
        uvData = new short[cacheSize][];
        uvArrays = new VertexArray[cacheSize];
        inUse = new boolean[cacheSize];
        
        for (int i=0; i<cacheSize; ++i) {
            buffers[i] = new VertexBuffer();
            // Four vertices of three two-byte components, filled from short data.
            positionArrays[i] = new VertexArray(4, 3, 2);
            uvData[i] = new short[4*2];
            // Four vertices of two two-byte texture components.
            uvArrays[i] = new VertexArray(4, 2, 2);
        }
    
        scanStart = 0;
    }
    
    public static void freeAll() {
        // anything still on?
        for (int i=0; i<inUse.length; ++i) if (inUse[i]) release(i);
    
        scanStart = 0;
        buffers = null; positionArrays = null; uvData = null; uvArrays = null; inUse = null;
    }
    
    /**
     * Searches from scanStart to the end, then wraps to the start. For example, with size 4,
     * scanStart 2 and slots 2 and 3 busy, it tries 2, then 3, then 0. It returns -1 when every slot
     * is taken.
     */
    public static int acquireSlot() {
        // find next cache slot to use
        int idx = -1;
    
        for (int i=scanStart; i<inUse.length; ++i) {
            if (!inUse[i]) {
                idx = i; break;
            }
        }
    
        if (idx == -1) for (int i=0; i<scanStart; ++i) {
            if (!inUse[i]) {
                idx = i; break;
            }
        }
    
        if (idx != -1) {
            inUse[idx] = true;
            // The next search starts at the slot just taken. It is now busy, so the search moves
            // on past it.
            scanStart = idx;
            return idx;
        }
    
        else {
            System.err.println("Out of Quad.VB cache entries");
            return -1;
        }
    }
    
    public static VertexBuffer getBuffer(int idx) {
        // A failed acquireSlot result of -1 gives null instead of indexing the arrays.
        if (idx == -1) return null;
        return buffers[idx];
    }
    
    public static void release(int idx) {
        // Releasing a free slot only logs a message; the slot stays free.
        if (!inUse[idx]) System.out.println("already free'd " + idx);
        inUse[idx] = false;
    }
    
    public static void uploadMesh(int idx, RenderSlot source, int faceIndex, short[] meshData) {
        VertexBuffer vb = getBuffer(idx);
    
        // meshData holds x, y, z shorts per vertex, so its length divided by 3 is the vertex
        // count, at most four.
        positionArrays[idx].set(0, meshData.length / 3, meshData);
        vb.setPositions(positionArrays[idx], 1f, null);
        
        if (source != null) {
            // The source writes four u, v pairs into this slot's array.
            source.copyUvs(faceIndex, uvData[idx], 0);
            int width = source.getSheetWidth();
            
            uvArrays[idx].set(0, uvData[idx].length / 2, uvData[idx]);
            // The 1/width scale turns pixel coordinates into texture coordinates and applies to
            // both u and v. For example, 32 on a sheet 128 wide becomes 0.25. With a null source
            // the buffer keeps any coordinates from an earlier upload.
            vb.setTexCoords(0, uvArrays[idx], 1f / width, null);
        }
    }
    
    public static void renderMesh(int idx, int blocks, RenderStyle style, Matrix wxf) {
        // A null matrix passes a null transform, which M3G treats as identity.
        Renderer.graphics3D.render(getBuffer(idx), stripArray, style.appearance, wxf == null ? null : wxf.t);
    }
}
