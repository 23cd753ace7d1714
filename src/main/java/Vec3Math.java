/**
 * Static helpers for 3-element float arrays read as x, y, z. add, subtract, scale, lerp and
 * normalize change their first argument in place, cross and copy write into an array the caller
 * passes in, and distanceSquared and distanceToLineXZ return a float.
 */
public class Vec3Math
{
    static
    {
        float unitX[] = {
            1.0F, 0.0F, 0.0F
        };
        float unitZ[] = {
            0.0F, 0.0F, 1.0F
        };
        float negUnitX[] = {
            -1.0F, 0.0F, 0.0F
        };
        float negUnitZ[] = {
            0.0F, 0.0F, -1.0F
        };
    }

    private static float scratchA[] = new float[3];
    private static float scratchB[] = new float[3];

    /**
     * Scales to unit length in place; (3, 0, 4) has length 5 and becomes (0.6, 0, 0.8), and a zero
     * vector stays unchanged.
     */
    public static void normalize(float vec[])
    {
        float lenSq = vec[0] * vec[0] + vec[1] * vec[1] + vec[2] * vec[2];
        float mag;
        if((mag = MathUtil.sqrt(lenSq)) == 0.0D)
            return;
        float inv = 1.0F / mag;
        vec[0] *= inv;
        vec[1] *= inv;
        vec[2] *= inv;
    }

    /**
     * Skips the square root, so compare the result against squared distances.
     */
    public static float distanceSquared(float pointA[], float pointB[])
    {
        float dx = pointB[0] - pointA[0];
        float dy = pointB[1] - pointA[1];
        float dz = pointB[2] - pointA[2];
        return dx * dx + dy * dy + dz * dz;
    }

    /**
     * result must not be vecA or vecB, because result[0] is written before later lines read them;
     * (1,0,0) by (0,0,1) gives (0,-1,0).
     */
    public static void cross(float vecA[], float vecB[], float result[])
    {
        result[0] = vecA[1] * vecB[2] - vecA[2] * vecB[1];
        result[1] = vecA[2] * vecB[0] - vecA[0] * vecB[2];
        result[2] = vecA[0] * vecB[1] - vecA[1] * vecB[0];
    }

    public static void copy(float src[], float dst[])
    {
        dst[0] = src[0];
        dst[1] = src[1];
        dst[2] = src[2];
    }

    public static void add(float dst[], float src[])
    {
        dst[0] += src[0];
        dst[1] += src[1];
        dst[2] += src[2];
    }

    public static void subtract(float dst[], float src[])
    {
        dst[0] -= src[0];
        dst[1] -= src[1];
        dst[2] -= src[2];
    }

    public static void scale(float vec[], float s)
    {
        vec[0] *= s;
        vec[1] *= s;
        vec[2] *= s;
    }

    /**
     * Moves dst toward src by fraction t: t 0 leaves dst, t 1 gives src, and dst 0, src 10, t 0.25
     * gives 2.5.
     */
    public static void lerp(float dst[], float src[], float t)
    {
        dst[0] += (src[0] - dst[0]) * t;
        dst[1] += (src[1] - dst[1]) * t;
        dst[2] += (src[2] - dst[2]) * t;
    }

    /**
     * Distance in the x-z plane from point to the infinite line through both ends, with y ignored
     * and t not clamped. For ends (0,0) and (4,0) and point (6,3), t is 24/16 = 1.5, the foot is
     * at x 6, and the distance is 3.
     */
    public static float distanceToLineXZ(float segStart[], float segEnd[], float point[], boolean flag)
    {
        float segDx = segEnd[0] - segStart[0];
        float segDz = segEnd[2] - segStart[2];
        float dot = (point[0] - segStart[0]) * segDx + (point[2] - segStart[2]) * segDz;
        float segLenSq = segDx * segDx + segDz * segDz;
        // A zero-length segment makes this 0/0, so the result is NaN.
        float t = dot / segLenSq;
        float closestX = point[0] - (segStart[0] + t * segDx);
        float closestZ = point[2] - (segStart[2] + t * segDz);
        return MathUtil.sqrt(closestX * closestX + closestZ * closestZ);
    }
}
