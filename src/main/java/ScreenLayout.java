public class ScreenLayout {
    static int cellSize = 12;
    static int itemSize = cellSize;
    static int speed = 1;
    static int difficulty = 2;
    static int score = 0;

    static boolean enabled = true;
    static boolean fullscreen = false;
    static boolean paused = false;

    static int headerHeight = 30;
    static int screenWidth = 240;
    /**
     * Evaluates to 270 once at class load. A later change to headerHeight leaves it unchanged.
     */
    static int contentHeight = 320 - headerHeight - 20;
}
