// Stand-in for JSR 184 (M3G), which no registry serves: keeps the values set on it; draws nothing.
package javax.microedition.m3g;

public class PolygonMode extends Object3D {
    private int culling = 160;  // CULL_BACK, the JSR 184 default
    private int winding = 168;  // WINDING_CCW
    private int shading = 165;  // SHADE_SMOOTH
    private boolean perspectiveCorrection;

    public void setCulling(int mode) {
        culling = mode;
    }

    public void setWinding(int mode) {
        winding = mode;
    }

    public void setShading(int mode) {
        shading = mode;
    }

    public void setPerspectiveCorrectionEnable(boolean enable) {
        perspectiveCorrection = enable;
    }
}
