/*
 * Runs a look-at camera for M3G rendering. The position lives in the translation column of a
 * row-major view matrix, at indices 3, 7 and 11. setPosition and setTarget only mark the matrix
 * dirty; apply and worldToScreen rebuild the rotation from position, target and up before using
 * it. The perspective projection comes from the field of view, the near and far planes and the
 * RenderQueue view aspect, and only setFov, setNear and the constructor recompute it.
 * worldToScreen uses the same matrices to turn a world point into a pixel inside the RenderQueue
 * viewport.
 */
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Transform;

public class CameraRig {
    /**
     * Vertical field of view in degrees, as M3G setPerspective expects.
     */
    private float fovY;
    private float nearPlane;
    private float farPlane;
    private Transform viewTransform;
    private boolean dirty;
    private Camera camera;
    /**
     * A copy of the camera's projection, kept so worldToScreen can project points without M3G
     * rendering.
     */
    private Transform projectionTransform = new Transform();

    private float[] target = new float[3];
    private float[] up = new float[]{0,1,0};
    private float[] viewMatrix = new float[]{1,0,0,0, 0,1,0,0, 0,0,1,0, 0,0,0,1};
    {viewMatrix[0] = 1; viewMatrix[1] = 0; viewMatrix[2] = 0;  viewMatrix[3] = 0;
     viewMatrix[4] = 0; viewMatrix[5] = 1; viewMatrix[6] = 0;  viewMatrix[7] = 0;
     viewMatrix[8] = 0; viewMatrix[9] = 0; viewMatrix[10]= 1;  viewMatrix[11]= 0;
     viewMatrix[12]= 0; viewMatrix[13]= 0; viewMatrix[14]= 0;  viewMatrix[15]= 1;}
    /** viewMatrix without its position, for worldToScreen, which subtracts the position itself. */
    private float[] rotationMatrix = new float[16];
    /**
     * Scratch axes reused by each rebuild of the view matrix.
     */
    private float[] zAxis = new float[3],
                    xAxis = new float[3],
                    yAxis = new float[3];

    /**
     * By default the camera sits at the origin looking down -Z, with a 60-degree view, near 1 and
     * far 9600.
     */
    public CameraRig() {
        camera = new Camera();
        viewTransform = new Transform();

        target[0] = 0; target[1] = 0; target[2] = -1;
        up[0] = 0; up[1] = 1; up[2] = 0;

        dirty = true;
        fovY = 60f;
        nearPlane = 1;
        farPlane  = 9600;
        updateProjection();
    }

    public final void setFov(float f) {
        fovY = f;
        updateProjection();
    }

    public final void setNear(float f) {
        nearPlane = f;
        updateProjection();
    }

    protected final void updateProjection() {
        // The float cast keeps the fraction: a 240 by 320 view gives 0.75 rather than 0.
        final float screenAspect = (float) RenderQueue.viewWidth / RenderQueue.viewHeight;
        camera.setPerspective(fovY, screenAspect, nearPlane, farPlane);
        camera.getProjection(projectionTransform);
    }

    /**
     * The matrix is rebuilt lazily and then passed as the camera-to-world transform.
     */
    public final void apply(Graphics3D graphics3D) {
        if (dirty) {
            updateViewMatrix();
            dirty = false;
        }

        viewTransform.set(viewMatrix);
        graphics3D.setCamera(camera, viewTransform);
    }

    /**
     * point needs four floats with point[3] = 1. Afterwards point[0] and point[1] are pixels and
     * point[2] is depth after the divide.
     */
    public final void worldToScreen(float[] point) {
        if (dirty) {
            updateViewMatrix();
            dirty = false;
        }

        // The camera position is subtracted first, so only the inverse rotation remains to apply.
        point[0] -= viewMatrix[3];
        point[1] -= viewMatrix[7];
        point[2] -= viewMatrix[11];

        System.arraycopy(viewMatrix, 0, rotationMatrix, 0, 16);
        rotationMatrix[3] = rotationMatrix[7] = rotationMatrix[11] = 0;
        viewTransform.set(rotationMatrix);
        viewTransform.transpose(); // The transpose of a rotation is its inverse: world to camera.

        // Both transforms act on all four components in place, which is why point[3] must start at
        // 1.
        viewTransform.transform(point);
        projectionTransform.transform(point);

        // The perspective divide by w maps visible points into the -1..1 range.
        point[0] /= point[3];
        point[1] /= point[3];
        point[2] /= point[3];

        // For example, a view 240 wide at viewX 0 maps x = 0.5 to 0.5 * 120 + 120 = 180.
        point[0] *=  (RenderQueue.viewWidth / 2);
        point[0] += (RenderQueue.viewX + (RenderQueue.viewWidth / 2));

        // Negated because screen y grows downwards: y = 1 maps to the top edge, viewY.
        point[1] *= -(RenderQueue.viewHeight / 2);
        point[1] += (RenderQueue.viewY + (RenderQueue.viewHeight / 2));
    }

    public final void setPosition(float x, float y, float z, int mask) {
        // Multiplying by zero means the old translation is replaced outright, not offset.
        viewMatrix[3] = viewMatrix[3] * 0.0f + x;
        viewMatrix[7] = viewMatrix[7] * 0.0f + y;
        viewMatrix[11] = viewMatrix[11] * 0.0f + z;
        dirty = true;
    }

    public final void getPosition(float[] out) {
        out[0] = viewMatrix[3];
        out[1] = viewMatrix[7];
        out[2] = viewMatrix[11];
    }

    public final void setTarget(float x, float y, float z) {
        target[0] = x;
        target[1] = y;
        target[2] = z;

        dirty = true;
    }

    /**
     * Forward points from the position to the target. Right is forward cross up, and the true up
     * is right cross forward. The columns hold right, up and minus forward, because the camera
     * looks down its own -Z.
     */
    private void updateViewMatrix() {
        zAxis[0] = target[0] - viewMatrix[3];
        zAxis[1] = target[1] - viewMatrix[7];
        zAxis[2] = target[2] - viewMatrix[11];
        Vec3Math.normalize(zAxis);

        Vec3Math.cross(zAxis, up, xAxis);
        Vec3Math.normalize(xAxis);
        // No normalize is needed: the cross product of two perpendicular unit vectors is already
        // unit length.
        Vec3Math.cross(xAxis, zAxis, yAxis);

        viewMatrix[0] = xAxis[0];
        viewMatrix[4] = xAxis[1];
        viewMatrix[8] = xAxis[2];

        viewMatrix[1] = yAxis[0];
        viewMatrix[5] = yAxis[1];
        viewMatrix[9] = yAxis[2];

        viewMatrix[2] = -zAxis[0];
        viewMatrix[6] = -zAxis[1];
        viewMatrix[10] = -zAxis[2];
    }
}
