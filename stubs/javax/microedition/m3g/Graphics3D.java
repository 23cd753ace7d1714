// Stand-in for JSR 184 (M3G), which no registry serves: keeps the values set on it; draws nothing.
package javax.microedition.m3g;

public class Graphics3D {
    private static Graphics3D instance;
    private Object target;
    private boolean depthBuffer;
    private int hints;
    private int viewportX, viewportY, viewportWidth, viewportHeight;
    private float depthNear = 0, depthFar = 1;
    private Camera camera;
    private Transform cameraTransform;

    private Graphics3D() {
    }

    public static Graphics3D getInstance() {
        if (instance == null) {
            instance = new Graphics3D();
        }
        return instance;
    }

    /**
     * Rebinding just overwrites, while JSR 184 throws IllegalStateException when a target is
     * already bound.
     */
    public void bindTarget(Object target, boolean depthBuffer, int hints) {
        this.target = target;
        this.depthBuffer = depthBuffer;
        this.hints = hints;
    }

    public void releaseTarget() {
        target = null;
    }

    public void setViewport(int x, int y, int width, int height) {
        viewportX = x;
        viewportY = y;
        viewportWidth = width;
        viewportHeight = height;
    }

    public void setDepthRange(float near, float far) {
        depthNear = near;
        depthFar = far;
    }

    public void setCamera(Camera camera, Transform transform) {
        this.camera = camera;
        this.cameraTransform = transform;
    }

    public void resetLights() {
    }

    public void clear(Background background) {
    }

    /**
     * Does nothing, even with no target bound, where JSR 184 throws IllegalStateException.
     */
    public void render(Node node, Transform transform) {
    }

    public void render(VertexBuffer vertices, IndexBuffer triangles, Appearance appearance, Transform transform) {
    }
}
