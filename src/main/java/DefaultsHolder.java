/**
 * Holds one private static int, 10 by default, and an empty constructor.
 */
public class DefaultsHolder
{
    private static int defaultValue = 10;

    public DefaultsHolder(){}
}
