/**
 * Holds mutable static layout and view settings. contentHeight starts at 320 - 30 - 20 = 270, and
 * kartViewRange copies viewNodeCount.
 */
public class ScreenLayout {
    static int viewNodeCount = 12;
    static int kartViewRange = viewNodeCount;
    static int extraMeshQuads = 1;
    static int farNodeCount = 2;
    static int score = 0;

    static boolean splitKartMeshes = true;
    static boolean fullscreen = false;
    static boolean paused = false;

    static int headerHeight = 30;
    static int screenWidth = 240;
    static int contentHeight = 320 - headerHeight - 20;
}
