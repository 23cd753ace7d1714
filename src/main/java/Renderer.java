import javax.microedition.lcdui.Graphics;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Group;

// M3G renderer.
//
// Holds the Graphics3D instance (depth range 0..1), a root group,
// the viewport setup and three background presets (depth-only, color-only, both).
public class Renderer
{
    public static Graphics3D graphics3D = null;
    private static Group      root;
    private static Background depthOnlyBackground;
    private static Background colorBackground;
    private static Background clearBackground;
    private static int        clearColor     = 139474;
    private static int        targetFlags    = 0;
    // Static initializer: get the Graphics3D instance, set depth range
    // (0..1), create the root group and reset lights
    static
    {
        graphics3D = Graphics3D.getInstance();
        graphics3D.setDepthRange(0.0F, 1.0F);
        root = new Group();
        graphics3D.resetLights();
    }

    // Clear the camera and reset lights.
    public static void resetCamera()
    {
        // With the camera cleared, a CameraRig must apply a camera again before the next render.
        graphics3D.setCamera(null, null);
        graphics3D.resetLights();
    }

    // Frame start:
    // 1. Bind render target (graphics context) with depth buffer
    // 2. Apply viewport rect
    // 3. Let the rig apply its camera
    public static void beginFrame(Graphics gfx, CameraRig rig)
    {
        // Every bind must be matched by endFrame before the next beginFrame. Graphics3D allows one
        // bound target at a time.
        graphics3D.bindTarget(gfx, true, targetFlags);
        graphics3D.setViewport(RenderQueue.viewX, RenderQueue.viewY, RenderQueue.viewWidth, RenderQueue.viewHeight);
        rig.apply(graphics3D);
    }

    // Clear with one of the background presets:
    //   0=none, 1=depth-only, 2=color-only, 3=both
    public static void clear(int state) {
        switch(state)
        {
            case 0:
                return;
            case 1:
                // Depth-only clear: keep color, reset depth
                if(depthOnlyBackground == null)
                {
                    depthOnlyBackground = new Background();
                    depthOnlyBackground.setColorClearEnable(false);
                }
                graphics3D.clear(depthOnlyBackground);
                return;
            case 2:
                // Color-only clear: reset color, keep depth
                if(colorBackground == null)
                {
                    colorBackground = new Background();
                    colorBackground.setDepthClearEnable(false);
                    // clearColor is copied when the preset is first built, so later changes would
                    // not reach it.
                    colorBackground.setColor(clearColor);
                }

                graphics3D.clear(colorBackground);
                return;
            case 3:
                // Full clear: reset both color and depth
                if(clearBackground == null)
                {
                    clearBackground = new Background();
                    // Color and depth clearing both stay at the Background defaults (enabled).
                    clearBackground.setColor(clearColor); // global clearColor
                }

                graphics3D.clear(clearBackground);
                break;
        }
    }

    // Render the root group.
    public static void renderRoot() {
        graphics3D.render(root, null);
    }

    // Frame end: release the render target.
    public static void endFrame()
    {
        // Must follow beginFrame. Drawing through Graphics on this target should wait until after
        // this call.
        graphics3D.releaseTarget();
    }
}
