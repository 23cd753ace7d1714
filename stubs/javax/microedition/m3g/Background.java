// Stand-in for JSR 184 (M3G), which no registry serves: keeps the values set on it; draws nothing.
package javax.microedition.m3g;

public class Background extends Object3D {
    private int color; // 0x00000000, the JSR 184 default
    private boolean colorClear = true;
    private boolean depthClear = true;

    public void setColor(int argb) {
        color = argb;
    }

    public void setColorClearEnable(boolean enable) {
        colorClear = enable;
    }

    public void setDepthClearEnable(boolean enable) {
        depthClear = enable;
    }
}
