/**
 * Creates one SeededRandom on the first getRandom call and returns that same instance after.
 */
public class RandomHolder implements ByteSource 
{
    private SeededRandom random;

    public final SeededRandom getRandom()
    {
        if(random == null)
            random = new SeededRandom();
        return random;
    }
}
