/*
 * Wraps an M3G Appearance whose compositing mode is picked from shared CompositingMode objects
 * built once in the static block, plus a polygon mode created on demand. setMode swaps a shared
 * mode in, and setAlphaCutoff first copies it so the threshold change stays local to this
 * appearance. getProperty reads the current compositing settings back as integers, and
 * setCullFlags decodes a packed bit field into culling, winding, shading and perspective settings.
 */
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.PolygonMode;

public class RenderStyle {
    /**
     * The static modes are shared by every RenderStyle, so they must not be edited through any one
     * appearance.
     */
    private static CompositingMode modeFullAlpha;
    private static CompositingMode modeAlphaAdd;
    private static CompositingMode modeModulate;
    private static CompositingMode modeDepthOffset;
    private static CompositingMode modeNoBlend;
    private static CompositingMode modeNoDepth;
    Appearance appearance;
    private PolygonMode polygonMode;
    /**
     * True once the appearance holds its own copy of the compositing mode, which setAlphaCutoff
     * may then change in place.
     */
    private boolean modeOwned;

    static {
        modeNoBlend = new CompositingMode();
        modeNoBlend.setBlending(68);
        modeFullAlpha = new CompositingMode();
        modeFullAlpha.setBlending(64);
        modeFullAlpha.setAlphaThreshold(1.0F);
        modeFullAlpha.setColorWriteEnable(true);
        modeFullAlpha.setAlphaWriteEnable(false);
        modeFullAlpha.setDepthTestEnable(true);
        modeFullAlpha.setDepthWriteEnable(true);
        modeAlphaAdd = new CompositingMode();
        modeAlphaAdd.setBlending(65);
        modeAlphaAdd.setAlphaThreshold(0.5F);
        modeAlphaAdd.setColorWriteEnable(true);
        modeAlphaAdd.setAlphaWriteEnable(false);
        modeAlphaAdd.setDepthTestEnable(true);
        modeAlphaAdd.setDepthWriteEnable(true);
        modeModulate = new CompositingMode();
        modeModulate.setBlending(66);
        modeModulate.setAlphaThreshold(1.0F);
        modeModulate.setColorWriteEnable(true);
        modeModulate.setAlphaWriteEnable(false);
        modeModulate.setDepthTestEnable(true);
        modeModulate.setDepthWriteEnable(true);
        modeDepthOffset = new CompositingMode();
        modeDepthOffset.setBlending(64);
        modeDepthOffset.setAlphaThreshold(1.0F);
        modeDepthOffset.setColorWriteEnable(true);
        modeDepthOffset.setAlphaWriteEnable(false);
        modeDepthOffset.setDepthTestEnable(true);
        modeDepthOffset.setDepthWriteEnable(true);
        // Only this mode carries a depth offset; its other settings match modeFullAlpha.
        modeDepthOffset.setDepthOffset(1.0f, 5.0f);
        modeNoDepth = new CompositingMode();
        // This mode keeps the library's default blending and threshold and changes only the depth
        // test and depth write.
        modeNoDepth.setDepthTestEnable(false);
        modeNoDepth.setDepthWriteEnable(false);
        new CompositingMode();
    }

    public RenderStyle() {
        appearance = new Appearance();
        setMode(0);
    }

    /**
     * Indices 0 to 5 select a shared mode; any other index only logs an error and keeps the
     * current mode, yet modeOwned is still cleared, so a later cutoff change copies that mode
     * again instead of editing it.
     */
    public final void setMode(int index) {
        switch (index) {
            case 0:
                appearance.setCompositingMode(modeNoBlend);
                break;
            case 1:
                appearance.setCompositingMode(modeFullAlpha);
                break;
            case 2:
                appearance.setCompositingMode(modeDepthOffset);
                break;
            case 3:
                appearance.setCompositingMode(modeNoDepth);
                break;
            case 4:
                appearance.setCompositingMode(modeModulate);
                break;
            case 5:
                appearance.setCompositingMode(modeAlphaAdd);
                break;
            default:
                System.err.println(new StringBuffer().append("S3dAppearance.setMode has unknown mode '").append(index).append("'").toString());
                break;
        }
        modeOwned = false;
    }

    public final void bindTexture(int unit, RenderSlot texture) {
        appearance.setTexture(0, texture.getTexture());
    }

    /**
     * Creates the polygon mode once and attaches it, so later flag calls edit that same object.
     */
    private void ensurePolygonMode() {
        if (polygonMode == null) {
            polygonMode = new PolygonMode();
            appearance.setPolygonMode(polygonMode);
        }
    }

    public final void setAlphaCutoff(int cutoff) {
        // The first cutoff change after setMode clones every compositing setting into a private
        // mode, because editing the shared static one would change every style that uses it.
        if (!modeOwned) {
            CompositingMode cm = new CompositingMode();
            CompositingMode oc = appearance.getCompositingMode();
            cm.setAlphaThreshold(oc.getAlphaThreshold());
            cm.setBlending(oc.getBlending());
            cm.setDepthOffset(oc.getDepthOffsetFactor(), oc.getDepthOffsetUnits());
            cm.setAlphaWriteEnable(oc.isAlphaWriteEnabled());
            cm.setColorWriteEnable(oc.isColorWriteEnabled());
            cm.setDepthTestEnable(oc.isDepthTestEnabled());
            cm.setDepthWriteEnable(oc.isDepthWriteEnabled());
            appearance.setCompositingMode(cm);
            modeOwned = true;
        }
        // The cutoff is on a 0..255 scale, clamped to it.
        int c = cutoff;
        if (c < 0) {
            c = 0;
        }
        if (c > 255) {
            c = 255;
        }
        // For example, a cutoff of 300 is clamped to 255 and becomes threshold 1.0; 51 becomes
        // 0.2.
        appearance.getCompositingMode().setAlphaThreshold(c / 255.0f);
    }

    /**
     * Types 0 to 7 read blending, the alpha threshold scaled back to 0..255, the four write and
     * test flags as 1 or 0, and the depth offset factor and units truncated to int; other types
     * return -1.
     */
    public final int getProperty(int type) {
        switch (type) {
            case 0:
                return appearance.getCompositingMode().getBlending();
            case 1:
                return (int)(appearance.getCompositingMode().getAlphaThreshold() * 255.0f);
            case 2:
                return appearance.getCompositingMode().isColorWriteEnabled() ? 1 : 0;
            case 3:
                return appearance.getCompositingMode().isAlphaWriteEnabled() ? 1 : 0;
            case 4:
                return appearance.getCompositingMode().isDepthTestEnabled() ? 1 : 0;
            case 5:
                return appearance.getCompositingMode().isDepthWriteEnabled() ? 1 : 0;
            case 6:
                return (int)appearance.getCompositingMode().getDepthOffsetFactor();
            case 7:
                return (int)appearance.getCompositingMode().getDepthOffsetUnits();
            default:
                return -1;
        }
    }

    /**
     * The flag word holds independent fields, bits 0-1 for culling, 2-3 for winding and 4-5 for
     * shading; a zero field leaves that setting unchanged and creates no polygon mode.
     */
    public final void setCullFlags(int flags) {
        if ((flags & 3) != 0) {
            int cullMode = flags & 3;
            ensurePolygonMode();
            switch (cullMode) {
                case 1:
                    polygonMode.setCulling(160);
                    break;
                case 2:
                    polygonMode.setCulling(161);
                    break;
                case 3:
                    polygonMode.setCulling(162);
                    break;
                default:
                    System.err.println(new StringBuffer().append("S3dAppearance.setCullMode has unknown mode '").append(cullMode).append("'").toString());
                    break;
            }
        }
        if ((flags & 12) != 0) {
            int windingMode = flags & 12;
            ensurePolygonMode();
            // Winding values 8 and 12 both take the second winding.
            if (windingMode == 4) {
                polygonMode.setWinding(168);
            } else {
                polygonMode.setWinding(169);
            }
        }
        if ((flags & 48) != 0) {
            int shadeMode = flags & 48;
            ensurePolygonMode();
            // Shading values 32 and 48 both take the second shading mode.
            if (shadeMode == 16) {
                polygonMode.setShading(164);
            } else {
                polygonMode.setShading(165);
            }
        }
        // Mask 240 also covers the shading bits, so any shading request disables perspective
        // correction too; nothing here turns it back on.
        if ((flags & 240) != 0) {
            ensurePolygonMode();
            polygonMode.setPerspectiveCorrectionEnable(false);
        }
    }
}
