/*
 * Keeps a static array of NodePool objects that initPool fills and clearPool drops, counting every
 * construction in a static short. The public constructor goes through the private one and also
 * creates an M3G Group.
 */
import javax.microedition.m3g.Group;

public class NodePool
{
    /**
     * A short, so more than 32767 constructions wrap it to negative.
     */
    private static short instanceCount = 0;
    private static NodePool pool[];

    public static void clearPool()
    {
        pool = null;
    }

    public static void initPool(int size)
    {
        pool = new NodePool[size];
        for(int j = 0; j < pool.length; j++)
            pool[j] = new NodePool(-1);

    }

    private NodePool(int ignored)
    {
        instanceCount++;
    }

    public NodePool()
    {
        this(0);
        new Group();
    }
}
