/*
 * Wraps an M3G Transform and builds transforms through static helpers. scale, translate and rotate
 * post-multiply, so when a point is transformed, each new step applies before the ones already in
 * the matrix. Instances come only from create, since the constructor is private.
 */
import javax.microedition.m3g.Transform;

public class Matrix {
    public Transform t = new Transform();
    private static float scratchElements[] = new float[]{
            0.0F, 0.0F, 0.0F, 0.0F,
            0.0F, 0.0F, 0.0F, 0.0F,
            0.0F, 0.0F, 0.0F, 0.0F,
            0.0F, 0.0F, 0.0F, 0.0F
    };

    private Matrix() {

    }

    public final void copyFrom(Matrix source) {
        t.set(source.t);
    }

    public final void scale(float x, float y, float z) {
        t.postScale(x, y, z);
    }

    public static Matrix create() {
        return new Matrix();
    }

    public static void setIdentity(Matrix matrix)
    {
        matrix.t.setIdentity();
    }

    public static void copyTransform(Matrix matrix, Matrix source) {
        matrix.t.set(source.t);
    }

    public static void translate(Matrix matrix, float x, float y, float z) {
        matrix.t.postTranslate(x, y, z);
    }

    /**
     * Transform.postRotate takes the angle in degrees, around the axis (x, y, z).
     */
    public static void rotate(Matrix matrix, float angle, int x, int y, int z) {
        matrix.t.postRotate(angle, x, y, z);
    }

    // only the y component of the translation column is changed
    public static void translateY(Matrix matrix, float x, float y, float z) {
        // scratchElements is shared scratch space, so calls must not overlap.
        matrix.t.get(scratchElements);
        scratchElements[7] += y;
        matrix.t.set(scratchElements);
    }

}
