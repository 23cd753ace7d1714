/*
 * Keeps a four-slot ring of quad meshes and passes frame calls on to Renderer. init sets up the
 * QuadCache, MeshBufferPool, RenderSlot and NodePool pools, then gives each ring slot one
 * QuadCache handle and one matrix. release drops all of these, so init must run before enqueue or
 * flush. enqueue copies a transform, stores a style and a layer, uploads the vertices to that
 * slot's handle and advances writeIndex. flush draws the live range from readIndex to writeIndex,
 * either for every layer or for one.
 */
import javax.microedition.lcdui.Graphics;

public class RenderQueue {

	/**
	 * setViewport overwrites all four values before it calls cam.updateProjection().
	 */
	public static int viewX = 0, viewY = 0, viewWidth = 240, viewHeight = 320;

	/**
	 * One QuadCache handle per ring slot, taken in init and reused by every enqueue that lands on
	 * that slot.
	 */
	private static int[]       handles;
	/**
	 * Passed to renderMesh with each entry; init sets every offset to 0.
	 */
	private static int[]       offsets;
	private static int[]       layers;
	/**
	 * The queue owns these matrices, and enqueue copies the caller's orientation into them, so the
	 * caller may reuse its own matrix.
	 */
	private static Matrix[]        transforms;
	private static RenderStyle[] styles;

	/**
	 * readIndex == writeIndex means the ring is empty, so the four slots hold at most three
	 * visible entries.
	 */
	private static int readIndex;
	private static int writeIndex;

	private static final int QUEUE_CAPACITY =4;

	private static final short MESH_DATA[] = 
	{
		4, 0, -4, 4, 0, 4, -4, 0, 4, -4, 0, -4
	};

	public static void init(int numCaches)
	{
		QuadCache.allocateCache(GameFlags.QUAD_CACHE_SIZE);
		MeshBufferPool.allocate(GameFlags.MESH_BUFFER_COUNT, numCaches);
		RenderSlot.initRenderSlots(GameFlags.RENDER_SLOT_COUNT);
		NodePool.initPool(GameFlags.NODE_POOL_SIZE);

		handles = new int[QUEUE_CAPACITY];
		offsets = new int[QUEUE_CAPACITY];
		layers = new int[QUEUE_CAPACITY];
		transforms = new Matrix[QUEUE_CAPACITY];
		styles = new RenderStyle[QUEUE_CAPACITY];

		for (int i = 0; i < QUEUE_CAPACITY; i++)
		{
			handles[i]         = QuadCache.acquireSlot();
			offsets[i]         = 0;
			transforms[i]      = Matrix.create();

			// RaceScreen.backgroundIndex must already index GameView.skidMarkColors when init
			// runs.
			QuadCache.getBuffer(handles[i]).setDefaultColor(GameView.skidMarkColors[RaceScreen.backgroundIndex]);
		}

		readIndex = 0;
		writeIndex = 0;
	}

	public static void release()
	{
		Renderer.resetCamera();

		// After this, every array is null until init runs again.
		int i = QUEUE_CAPACITY;
		while(--i >= 0)
		{
			transforms[i] = null;
			styles[i] = null;
		}
		transforms = null;
		styles     = null;

		handles = null;
		offsets = null;
		layers = null;
		QuadCache.freeAll();
		MeshBufferPool.release();
		RenderSlot.destroyRenderSlots();
		NodePool.clearPool();
	}

	public static void beginFrame(Graphics g, CameraRig cam)
	{
		Renderer.beginFrame(g, cam);
	}

	public static void clearDepth(int vcState)
	{
		Renderer.clear(1);
	}

	public static void renderRoot()
	{
		Renderer.renderRoot();	
	}

	public static void endFrame()
	{
		Renderer.endFrame();
	}

	public static void setViewport(CameraRig cam, int x, int y, int width, int height)
	{
		viewX      = x;
		viewY      = y;
		viewWidth  = width;
		viewHeight = height;

		cam.updateProjection();
	}

	public static RenderStyle createStyle(RenderSlot texData)
	{
		RenderStyle style = new RenderStyle();
		style.bindTexture(0, texData);

		return(style);
	}

	public static RenderStyle createAlphaStyle(RenderSlot texData)
	{
		RenderStyle style = new RenderStyle();
		style.bindTexture(0, texData);
		style.setMode(1);

		return(style);
	}

	public static int enqueue(RenderSlot s, int meshId, short[] verts, Matrix orientation, RenderStyle style, int layer)
	{
		int hndl;
		// A null orientation or style leaves the queue untouched and returns -1.
		if(orientation == null || style == null)
			return(-1);

		// Add to queue; when full, the oldest entry is overwritten.
		hndl = writeIndex;

		transforms[writeIndex].copyFrom(orientation);
		styles[writeIndex] = style;
		layers[writeIndex] = layer;

		if(++writeIndex >= QUEUE_CAPACITY)
			writeIndex = 0;
        // Trace from an empty ring: four enqueues write slots 0 to 3. The fourth wraps writeIndex
        // to 0, where it meets readIndex, so readIndex moves to 1 and flush then draws slots 1, 2
        // and 3.
        if (writeIndex == readIndex && ++readIndex >= QUEUE_CAPACITY)
            readIndex = 0;

		// Uses the saved hndl because writeIndex has already moved on; the value returned is the
		// entry's ring slot.
		QuadCache.uploadMesh(handles[hndl], null, 0, verts);

		return(hndl);
	}

    /**
     * Drawing does not advance readIndex, so later calls draw the same entries again until enqueue
     * overwrites them.
     */
    public static void flush(int layer)
    {
        // Check if there is anything in the queue.
        if(readIndex == writeIndex)
            return;

        // Step through the queue, wrapping around the end of the buffer.
        if(readIndex < writeIndex)
        {
            for(int i = readIndex; i < writeIndex; i++)
            {
        		// A layer of -1 draws every entry; any other value draws only entries tagged with
        		// that layer.
        		if(layer == -1 || layer == layers[i] )
	                QuadCache.renderMesh(
					handles[i], offsets[i], styles[i], transforms[i]);
            }
        }
        else
        {
            // The live range wraps: first from readIndex to the array end, then from slot 0 up to
            // writeIndex.
            for(int i = readIndex; i < QUEUE_CAPACITY; i++)
            {
        		if(layer == -1 || layer == layers[i] )
	                QuadCache.renderMesh(
						handles[i], offsets[i], styles[i], transforms[i]);
            }

			for(int i = 0; i < writeIndex; i++)
			{
        		if(layer == -1 || layer == layers[i] )
	                QuadCache.renderMesh(
						handles[i], offsets[i], styles[i], transforms[i]);
			}
        }
    }

}
