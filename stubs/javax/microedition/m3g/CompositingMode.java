// Stand-in for JSR 184 (M3G), which no registry serves: keeps the values set on it; draws nothing.
package javax.microedition.m3g;

public class CompositingMode extends Object3D {
    private int blending = 68; // REPLACE, the JSR 184 default
    private float alphaThreshold;
    private float depthOffsetFactor;
    private float depthOffsetUnits;
    private boolean depthTest = true;
    private boolean depthWrite = true;
    private boolean colorWrite = true;
    private boolean alphaWrite = true;

    /**
     * Keeps any mode, while JSR 184 throws IllegalArgumentException for an undefined one.
     */
    public void setBlending(int mode) {
        blending = mode;
    }

    public int getBlending() {
        return blending;
    }

    /**
     * Keeps any value, while JSR 184 throws for thresholds outside 0 to 1.
     */
    public void setAlphaThreshold(float threshold) {
        alphaThreshold = threshold;
    }

    public float getAlphaThreshold() {
        return alphaThreshold;
    }

    public void setDepthOffset(float factor, float units) {
        depthOffsetFactor = factor;
        depthOffsetUnits = units;
    }

    public float getDepthOffsetFactor() {
        return depthOffsetFactor;
    }

    public float getDepthOffsetUnits() {
        return depthOffsetUnits;
    }

    public void setDepthTestEnable(boolean enable) {
        depthTest = enable;
    }

    public boolean isDepthTestEnabled() {
        return depthTest;
    }

    public void setDepthWriteEnable(boolean enable) {
        depthWrite = enable;
    }

    public boolean isDepthWriteEnabled() {
        return depthWrite;
    }

    public void setColorWriteEnable(boolean enable) {
        colorWrite = enable;
    }

    public boolean isColorWriteEnabled() {
        return colorWrite;
    }

    public void setAlphaWriteEnable(boolean enable) {
        alphaWrite = enable;
    }

    public boolean isAlphaWriteEnabled() {
        return alphaWrite;
    }
}
