/**
 * Holds a single mutable static count that starts at 3.
 */
public class Settings {
    public static int defaultCount = 3;
}
