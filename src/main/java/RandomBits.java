import java.util.Random;

// Random number helpers built on java.util.Random.
public class RandomBits
{
    private static Random random = new Random();

    // Returns nextInt() % 2, i.e. -1, 0 or 1. The argument is ignored.
    public static int randomSign(int n)
    {
        // Java's % keeps the sign of nextInt(), which is why -1 appears.
        return random.nextInt() % 2;
    }

    // Returns 0 or 1. The arguments are ignored.
    public static int randomBit(int min, int max)
    {
        // 2 == 0 is always false, so this returns the absolute value of -1, 0 or 1.
        return 2 == 0 ? 0 : Math.abs(random.nextInt() % 2);
    }
}
