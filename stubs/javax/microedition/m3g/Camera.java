// Stand-in for JSR 184 (M3G), which no registry serves: keeps the values set on it; draws nothing.
package javax.microedition.m3g;

public class Camera extends Node {
    private final float[] projection = {1,0,0,0, 0,1,0,0, 0,0,1,0, 0,0,0,1};

    /** Builds the OpenGL-style perspective matrix that JSR 184 specifies (row-major). */
    public void setPerspective(float fovy, float aspectRatio, float near, float far) {
        float h = (float) (1.0 / Math.tan(Math.toRadians(fovy) / 2.0));
        float w = h / aspectRatio;
        for (int i = 0; i < 16; i++) {
            projection[i] = 0;
        }
        projection[0] = w;
        projection[5] = h;
        projection[10] = (near + far) / (near - far);
        projection[11] = 2 * near * far / (near - far);
        projection[14] = -1;
    }

    /** Copies the projection matrix into transform and returns 50 (Camera.PERSPECTIVE). */
    public int getProjection(Transform transform) {
        transform.set(projection);
        return 50;
    }
}
