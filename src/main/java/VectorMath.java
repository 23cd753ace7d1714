/**
 * Static 2D vector utilities using float arrays as {x, y} vectors.
 * Provides dot products, scaling, distances, interpolation and
 * segment tests.
 */
public class VectorMath {
  /**
   * Working vectors for distanceSqToSegment, overwritten on each call; they carry nothing between
   * calls.
   */
  private static float[] scratchA = new float[2];
  private static float[] scratchB = new float[2];

  public static float dot(float[] v1, float[] v2) {
    return v1[0] * v2[0] + v1[1] * v2[1];
  }

  public static void scale(float[] v, float s) {
    v[0] *= s;
    v[1] *= s;
  }

  public static void halve(float[] v, float s) {
    s = 1.0F / 2.0F;
    v[0] *= s;
    v[1] *= s;
  }

  public static float length(float[] v) {
    return MathUtil.sqrt(v[0] * v[0] + v[1] * v[1]);
  }

  public static float lengthSquared(float[] v) {
    return v[0] * v[0] + v[1] * v[1];
  }

  public static void negate(float[] v) {
    v[0] = -v[0];
    v[1] = -v[1];
  }

  /**
   * add and subtract change a in place and leave b unchanged.
   */
  public static void add(float[] a, float[] b) {
    a[0] += b[0];
    a[1] += b[1];
  }

  public static void subtract(float[] a, float[] b) {
    a[0] -= b[0];
    a[1] -= b[1];
  }

  /**
   * result may be the same array as a or b, since each component is read before it is written.
   */
  public static void difference(float[] result, float[] a, float[] b) {
    result[0] = a[0] - b[0];
    result[1] = a[1] - b[1];
  }

  /**
   * The source comes first and the destination second.
   */
  public static void copy(float[] src, float[] dst) {
    dst[0] = src[0];
    dst[1] = src[1];
  }

  public static float distance(float[] v1, float[] v2) {
    float dx = v2[0] - v1[0];
    float dy = v2[1] - v1[1];
    return MathUtil.sqrt(dx * dx + dy * dy);
  }

  /**
   * Solves segA + s(segB - segA) = p + t(q - p); the segments meet, endpoints included, when both
   * s and t lie in [0, 1]. For parallel segments denom is zero, so s and t become infinite or NaN
   * and the test returns false. Example: (0,0)-(2,0) against (1,-1)-(1,1) gives denom 4, s = t =
   * 0.5 and out (1,0). A null out only skips writing the point.
   */
  public static boolean segmentIntersect(
      float[] segA, float[] segB, float[] p, float[] q, float[] out) {
    float denom = (segB[0] - segA[0]) * (q[1] - p[1])
        - (segB[1] - segA[1]) * (q[0] - p[0]);
    float s = ((segA[1] - p[1]) * (q[0] - p[0])
        - (segA[0] - p[0]) * (q[1] - p[1])) / denom;
    float t = ((segA[1] - p[1]) * (segB[0] - segA[0])
        - (segA[0] - p[0]) * (segB[1] - segA[1])) / denom;

    if (s >= 0.0F && s <= 1.0F && t >= 0.0F && t <= 1.0F) {
      if (out != null) {
        out[0] = segA[0] + s * (segB[0] - segA[0]);
        out[1] = segA[1] + s * (segB[1] - segA[1]);
      }
      return true;
    }
    return false;
  }

  /**
   * Returns the squared perpendicular distance from point to the segment's line. It returns -1
   * when point projects before start and -2 when it projects at or past end. A zero-length segment
   * has a projection of 0 and a squared length of 0, so it returns -2.
   */
  public static float distanceSqToSegment(float[] start, float[] end, float[] point) {
    scratchA[0] = point[0] - start[0];
    scratchA[1] = point[1] - start[1];
    scratchB[0] = end[0] - start[0];
    scratchB[1] = end[1] - start[1];

    float projLen;
    if ((projLen = dot(scratchA, scratchB)) < 0.0F) return -1.0F;
    float segLenSq = lengthSquared(scratchB);
    if (projLen >= segLenSq) return -2.0F;

    float t = projLen / segLenSq;
    float dx = point[0] - (start[0] + scratchB[0] * t);
    float dy = point[1] - (start[1] + scratchB[1] * t);
    return dx * dx + dy * dy;
  }

  /**
   * Moves out toward target in place by the fraction t; out 0, target 8 and t 0.25 give 2.
   */
  public static void lerp(float[] out, float[] target, float t) {
    out[0] += (target[0] - out[0]) * t;
    out[1] += (target[1] - out[1]) * t;
  }

  public static void lerpTo(float[] from, float[] to, float t, float[] out) {
    out[0] = from[0] + (to[0] - from[0]) * t;
    out[1] = from[1] + (to[1] - from[1]) * t;
  }
}
