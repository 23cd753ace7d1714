/**
 * Sets up shared sprite resources in a static initializer that runs once, when the class is first
 * used. It takes one render slot per resource name, then a frame slot, a uniform 32x scale
 * transform and two styles. A failure at any step prints the exception message and skips the
 * remaining steps, leaving the later fields null.
 */
public class SceneLoader {
    private static String[] resourceNames = new String[]{"london1", "common"};
    private static RenderSlot[] spriteSheets = new RenderSlot[resourceNames.length];
    private static int activeIndex = 0;
    private static int loopCount = 0;
    private static int stepCount = 0;
    private static int[] styleProperties = new int[18];
    private static RenderSlot frameSprite;
    private static Matrix scaleTransform;
    private static RenderStyle[] styles;
    private static float[] uvCoords = new float[]{
            0, 0,
            0.5F, 0.5F,
            0.5F, 0.0F,
            1.0F, 0.5F,
            0.0F, 0.5F,
            0.5F, 1.0F,
            0.5F, 0.5F,
            1F, 1F
    };

    static {
        int i = 0;
        try {
            for (; i < SceneLoader.resourceNames.length; ++i) {
                spriteSheets[i] = RenderSlot.acquireRenderSlot();
                spriteSheets[i].initSprite(resourceNames[i], uvCoords, 2);
            }

            frameSprite = RenderSlot.acquireRenderSlot();
            scaleTransform = Matrix.create();
            scaleTransform.scale(32F, 32F, 32F);
            styles = new RenderStyle[2];
            // Both styles are built from spriteSheets[0], not spriteSheets[1].
            styles[0] = RenderQueue.createStyle(spriteSheets[0]);
            styles[1] = RenderQueue.createAlphaStyle(spriteSheets[0]);

            // Copies properties 1 to 7 of the first style into indices 4 to 10; for example, idx 4
            // takes property 1.
            for (int idx = 4; idx < 11; ++idx) {
                styleProperties[idx] = styles[0].getProperty(idx - 3);
            }

            frameSprite.initFrame(spriteSheets[0], styles[0], 0);
        } catch (Exception exception) {
            System.out.println(exception.getMessage());
        }
    }
}
