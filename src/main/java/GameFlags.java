/**
 * Keeps game-wide state as public static fields that any class reads and changes directly: the
 * paused, loaded, trialMode, showHelp and finished flags, a level number, and constant sizes for
 * quad caches, mesh buffers, render slots and node pools. Because the fields are static, every
 * part of the game sees the same values.
 */
public class GameFlags 
{
    public static boolean paused = false;
    public static boolean loaded = false;
    public static final int QUAD_CACHE_SIZE = 10;
    public static final int MESH_BUFFER_COUNT = 10;
    public static final int RENDER_SLOT_COUNT = 20;
    public static final int NODE_POOL_SIZE = 0;
    public static int level = 0;
    public static boolean trialMode = false;
    public static boolean showHelp = false;
    public static boolean finished = false;
    
    static
    {
        int[] stageTiers =
        {
            1, 1, 1, 2, 2, 2, 3
        };
        int stageCounts[] =
        {
            1, 1, 1, 2, 2, 2, 1
        };
        int stageMarks[] =
        {
            0, 0, 1, 0, 0, 1, 0
        };
        boolean stageStates[] =
        {
            false, false, false, false, false, false, false
        };
    }
    private static boolean ready = false;
}
