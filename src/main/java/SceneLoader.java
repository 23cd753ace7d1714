public class SceneLoader {
    private static String[] resourceNames = new String[]{"london1", "common"};
    private static RenderSlot[] meshes = new RenderSlot[resourceNames.length];
    private static int activeIndex = 0;
    private static int loopCount = 0;
    private static int stepCount = 0;
    private static int[] boneIndices = new int[18];
    private static RenderSlot rootNode;
    private static Matrix cameraTransform;
    private static RenderStyle[] anims;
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
        // Any exception ends loading at that step; only its message is printed and later fields
        // stay null.
        try {
            for (; i < SceneLoader.resourceNames.length; ++i) {
                meshes[i] = RenderSlot.acquireRenderSlot();
                meshes[i].initSprite(resourceNames[i], uvCoords, 2);
            }

            rootNode = RenderSlot.acquireRenderSlot();
            cameraTransform = Matrix.create();
            cameraTransform.scale(32F, 32F, 32F);
            anims = new RenderStyle[2];
            // Both styles are built from meshes[0], not meshes[1].
            anims[0] = RenderQueue.createStyle(meshes[0]);
            anims[1] = RenderQueue.createAlphaStyle(meshes[0]);

            for (int idx = 4; idx < 11; ++idx) {
                // Fills slots 4 to 10 from properties 1 to 7; the other slots stay 0.
                boneIndices[idx] = anims[0].getProperty(idx - 3);
            }

            rootNode.initFrame(meshes[0], anims[0], 0);
        } catch (Exception exception) {
            System.out.println(exception.getMessage());
        }
    }
}
