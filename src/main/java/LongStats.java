/**
 * Holds min, max, sum, count and last value for a series of longs; min and max start at the
 * opposite extremes, so any real value is below the one and above the other.
 */
class LongStats
{
    long min;
    long max;
    long sum;
    long count;
    long lastValue;

    public LongStats()
    {
        super();
        min = Long.MAX_VALUE;
        max = Long.MIN_VALUE;
        sum = 0L;
        count = 0L;
        lastValue = 0L;
    }
}
