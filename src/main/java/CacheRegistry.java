/*
 * Creates two static Hashtables, cache and registry, once at class load.
 */
import java.util.Hashtable;

public class CacheRegistry
{
    public static final boolean DEBUG = false;
    private static Hashtable cache;
    private static Hashtable registry;

    static
    {
        cache = new Hashtable();
        new Hashtable();
        registry = new Hashtable();
    }
}
