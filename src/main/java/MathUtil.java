/**
 * Float helpers in radians. CLDC 1.1's Math has sin, cos and sqrt but no inverse functions, so
 * atan is computed here and acos and atan2 are built on it.
 */
public class MathUtil
{
    public static final float PI = 3.1415927F;
    public static final float TWO_PI = 6.2831855F;
    public static final float HALF_PI = 1.5707964F;

    public static float sin(float a)
    {
        return (float)Math.sin(a);
    }

    public static float cos(float a)
    {
        return (float)Math.cos(a);
    }

    public static float sqrt(float v)
    {
        return (float)Math.sqrt(v);
    }

    public static float abs(float v)
    {
        return v < 0.0F ? -v : v;
    }

    public static float min(float a, float b)
    {
        return a < b ? a : b;
    }

    public static float max(float a, float b)
    {
        return a > b ? a : b;
    }

    public static float clamp(float v, float lo, float hi)
    {
        return v < lo ? lo : v > hi ? hi : v;
    }

    /**
     * Arc tangent in (-π/2, π/2). Arguments above 1 use atan(x) = π/2 - atan(1/x), so the series
     * below only sees |x| <= 1, where its error stays under 1e-5.
     */
    public static float atan(float x)
    {
        boolean negative = x < 0.0F;
        if(negative)
            x = -x;
        boolean inverted = x > 1.0F;
        if(inverted)
            x = 1.0F / x;
        // Halving the angle twice brings x under tan(π/16), where five odd terms suffice.
        float t = x / (1.0F + (float)Math.sqrt(1.0F + x * x));
        t = t / (1.0F + (float)Math.sqrt(1.0F + t * t));
        float t2 = t * t;
        float r = t * (1.0F - t2 * (1.0F / 3 - t2 * (1.0F / 5 - t2 * (1.0F / 7 - t2 / 9))));
        r *= 4.0F;
        if(inverted)
            r = HALF_PI - r;
        return negative ? -r : r;
    }

    /**
     * Direction of (x, y) in [0, 2π): Kart keeps headings in that range and resetToStart clamps
     * to it.
     */
    public static float atan2(float y, float x)
    {
        float r;
        if(x == 0.0F)
            r = y > 0.0F ? HALF_PI : y < 0.0F ? -HALF_PI : 0.0F;
        else
        {
            r = atan(y / x);
            if(x < 0.0F)
                r += PI;
        }
        if(r < 0.0F)
            r += TWO_PI;
        return r >= TWO_PI ? r - TWO_PI : r;
    }

    /**
     * Arc cosine in [0, π]; inputs a rounding step outside [-1, 1] are taken as ±1.
     */
    public static float acos(float x)
    {
        x = clamp(x, -1.0F, 1.0F);
        return HALF_PI - atan(x / (float)Math.sqrt(1.0F - x * x + 1e-12F));
    }

    /**
     * Wraps to (-π, π].
     */
    public static float wrapAngle(float a)
    {
        while(a > PI)
            a -= TWO_PI;
        while(a <= -PI)
            a += TWO_PI;
        return a;
    }

    /**
     * Moves cur toward target by at most |step|, never past it.
     */
    public static float approach(float cur, float target, float step)
    {
        step = abs(step);
        if(cur < target)
            return min(cur + step, target);
        return max(cur - step, target);
    }

    /**
     * The same along the shorter way round the circle; the result is in [0, 2π), as Kart keeps
     * its headings.
     */
    public static float approachAngle(float cur, float target, float maxStep)
    {
        float a = cur + approach(0.0F, wrapAngle(target - cur), maxStep);
        return a < 0.0F ? a + TWO_PI : a >= TWO_PI ? a - TWO_PI : a;
    }

    /**
     * Maps v linearly from [inA, inB] to [outA, outB]; inA may be above inB.
     */
    public static float mapRange(float v, float inA, float inB, float outA, float outB)
    {
        return outA + (v - inA) * (outB - outA) / (inB - inA);
    }
}
