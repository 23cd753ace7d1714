/*
 * Acts as the full-screen game canvas and also holds the game's static data tables. Each key press
 * becomes a one-bit action flag in mapKeyToAction: keyPressed passes that flag to Game.pressKey,
 * and keyReleased clears the same bit from Game.keyStates, so both rely on mapKeyToAction giving a
 * key the same bit each time. Touches near the bottom edge are turned into key codes and sent down
 * the same press path. hideNotify and showNotify set GameEngine's hidden and suspended flags, and
 * the static helpers pass sound, platform-request and drawing calls on to SoundPlayer, the MIDlet,
 * Graphics and Nokia's DirectGraphics.
 */
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.midlet.MIDlet;

public class GameView extends GameCanvas implements Drawable {
    public static boolean bitmapFontsOn;
    /**
     * Plain system fonts in small, medium and large order, so an index from 0 to 2 picks the size.
     */
    public final static Font fonts[] = new Font[]
            {
                    Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL),
                    Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM),
                    Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE)};
    public final static int fontOffsets[] = new int[]
            {-1, 0, -1, -1, -1, -2};
    /**
     * Ten consecutive ids, so entry i is 65536 + i; for example, entry 9 is 65545.
     */
    public final static int fontResourceIds[] =
            {
                    65536,
                    65537,
                    65538,
                    65539,
                    65540,
                    65541,
                    65542,
                    65543,
                    65544,
                    65545};
    public static int fontSlotModes[] = new int[]
            {0, 0, 0, 0, 0};

    /**
     * Five pairs, the same count as fontSlotModes has entries; the first value of each pair lies
     * from 0 to 4 and the second is always -1.
     */
    public final static int fontSlotStyles[] =
            {2, -1,
                    1, -1,
                    0, -1,
                    3, -1,
                    4, -1};

    /**
     * Eight entries, the same count as topSpeeds, accelerations, gearRatios and spriteOffsets.
     */
    public final static String brandNames[] =
            {"Subaru",
                    "Cc4",
                    "Bah",
                    "Cli",
                    "Att",
                    "McB",
                    "Mc",
                    "Evx"};

    /**
     * brandNames has 8 entries and carHalfExtents 16.
     */
    public final static int carHalfExtents[] =
            {9184, 26005,
                    9540, 27468,
                    11053, 24114,
                    9684, 25842,
                    10281, 26093,
                    8146, 20298,
                    8146, 20298,
                    9884, 26005};

    public final static int skidMarkColors[] =
            {-1606138812,
                    -1604233677,
                    -1600950176,
                    -1598659782,
                    -1604362915, -1604362915};

    /**
     * Six entries, as in skidMarkColors and rearViewColors; levelBackgrounds holds values from 0
     * to 5, which stay within this length.
     */
    public final static int groundColors[] =
            {13621223,
                    6381606,
                    9992536,
                    11952954,
                    5606059,
                    13348474};

    public final static int rearViewColors[] =
            {13029854,
                    16639193,
                    16115402,
                    11522277,
                    12640750,
                    9347518};

    /**
     * levelRewards, pathOrder, altOrder, mirrorOrder and nextLevels each hold 0 to 7 exactly once.
     */
    static int[] levelRewards = new int[]
            {1, 7, 2, 0, 4, 3, 6, 5};


    /**
     * Entries 4 to 7 equal their own index, and only the first four are reordered: index 0 holds
     * 3, and indices 1 to 3 hold 0 to 2.
     */
    public final static int pathOrder[] =
            {3, 0, 1, 2, 4, 5, 6, 7};
    public final static int pairA[] =
            {4, 7};
    /**
     * Also keeps entries 4 to 7 in place and reorders the first four as 1, 3, 0, 2.
     */
    public final static int altOrder[] =
            {1, 3, 0, 2, 4, 5, 6, 7};
    public final static int pairB[] =
            {5, 6};
    /**
     * Keeps 0 and 2 in place and swaps 1 with 3, leaving 4 to 7 unchanged.
     */
    public final static int mirrorOrder[] =
            {0, 3, 2, 1, 4, 5, 6, 7};
    public final static int quad[] =
            {1, 2, 0, 3};
    /**
     * tripA, tripB and pairC together hold each value from 0 to 7 exactly once: 3, 4 and 7 here,
     * then 0, 1 and 5, then 2 and 6.
     */
    public final static int tripA[] =
            {3, 4, 7};
    public final static int tripB[] =
            {0, 1, 5};
    public final static int pairC[] =
            {2, 6};
    /**
     * Three rows of three values, all within 0 to 7, the index range of brandNames.
     */
    public final static int rivalCarChoices[][] =
            {{4, 7, 3},
                    {5, 1, 3},
                    {0, 6, 1}};
    public final static int singleRivalCars[] =
            {4, 5, 2};
    public final static int tripD[] =
            {4, 7, 1};
    /**
     * Each row rises in even steps: the first by 42 (47, 89, 131, 173), the second by 36, and the
     * third by 24 until a final step of 30.
     */
    public final static int bonusCheckpoints[][] =
            {{47, 89, 131, 173},
                    {42, 78, 114, 150},
                    {24, 48, 72, 102}};

    /**
     * Three rows, as in bonusCheckpoints, but with five entries per row against its four.
     */
    public final static int bonusTimes[][] =
            {
                    {180, 145, 100, 120, 60},
                    {130, 95, 100, 105, 100},
                    {120, 100, 100, 130, 120}};

    public final static int baseSlots[] =
            {0, 3, 6};
    public final static int offsetSlots[] =
            {3, 2, 5};
    /**
     * Runs from 5 to 12 with 10 and 11 swapped, at indices 5 and 6.
     */
    public final static int indexMap[] =
            new int[]{5, 6, 7, 8, 9, 11, 10, 12};
    /**
     * Seven values from 24 to 31, skipping 28.
     */
    public final static int rangeA[] =
            {24, 25, 26, 27, 29, 30, 31};
    public final static int rangeB[] =
            {19, 15, 16, 17, 14, 21, 23, 22};
    public final static int cycle[] =
            {4, 1, 2, 3, 0, 5, 6, 4};
    public final static int levelBackgrounds[] =
            {0, 1, 2, 3, 4, 4, 5, 0};
    public final static int groups[][] =
            {{5, 1, 4, 0}, {2, 3, 7}, {6}};
    /**
     * Following it from 0 gives 0, 2, 3, 7, 6, 5, 1, 4 and then 0 again, so repeated steps visit
     * every index before returning to the start.
     */
    public final static int nextLevels[] =
            {2, 4, 3, 7, 0, 1, 5, 6};
    /**
     * Not final: all eight entries start at -1, while bestAverageSpeeds starts at 0.
     */
    public static int bestTimes[] =
            new int[]{-1, -1, -1, -1, -1, -1, -1, -1};
    public static int bestAverageSpeeds[] =
            new int[]{0, 0, 0, 0, 0, 0, 0, 0};
    /**
     * flagsB starts as the exact opposite of flagsA; in each array, only index 5 differs from the
     * rest.
     */
    static boolean[] flagsA =
            new boolean[]{true, true, true, true, true, false, true, true};
    public static boolean[] flagsB =
            new boolean[]{false, false, false, false, false, true, false, false};
    /**
     * Nine entries, one more than flagsA and flagsB, with only index 3 false.
     */
    static boolean[] flagsC =
            new boolean[]{true, true, true, false, true, true, true, true, true};

    final static int tierTable[] =
            new int[]{2, 3, 0, 0, 1, 1, 1, 2, 1, 2, 1, 2, 1, 1, 2, 3};
    /**
     * buttonIds continues this numbering, so the two arrays together cover 118 to 124 without
     * gaps.
     */
    public final static int iconIds[] =
            new int[]{118, 119, 120};
    public final static int buttonIds[] =
            new int[]{121, 122, 123, 124};
    public final static int levelFlags[] =
            new int[]{18, 16, 24, 24, 1, 17, 17, 2};
    public final static int spriteOffsets[] =
            new int[]{25, 27, 26, 25, 38, 28, 31, 35};
    /**
     * Not final, and its rows differ in length: row 2 holds one value and every other row holds
     * three.
     */
    public static int[][] levelRivalCars =
            {{1, 4, 7},
                    {7, 4, 3},
                    {2},
                    {0, 4, 1},
                    {7, 4, 3},
                    {3, 7, 4},
                    {0, 6, 4},
                    {6, 4, 7}};
    /**
     * widthTable and heightTable both hold 24 entries, so any index valid for one is valid for the
     * other.
     */
    public final static int widthTable[] =
            new int[]{8, 10, 8, 8, 9, 6, 8, 10, 8, 5, 7, 10, 6, 9, 9, 8, 8, 8, 9, 9, 7, 7, 8, 8};

    public final static int heightTable[] =
            new int[]{8, 7, 5, 6, 4, 6, 8, 6, 6, 4, 6, 9, 7, 8, 9, 8, 5, 7, 9, 6, 7, 6, 7, 8};
    public final static int topSpeeds[] =
            new int[]{210, 204, 200, 180, 183, 200, 204, 184};
    public final static int accelerations[] =
            new int[]{19, 23, 24, 20, 23, 20, 22, 20};

    /**
     * Handling ratings on a /10 scale, the same for every car: steering limit, turn rate and brake
     * (grip).
     */
    public final static int handlingRatings[] =
            new int[]{20, 30, 10};

    /**
     * Rows hold five or six values, and each row falls from first to last. Rows 0, 1 and 7 start
     * at that index's topSpeeds entry (210, 204, 184), and the other rows start below it.
     */
    public final static int gearRatios[][] =
            {
                    {210, 173, 140, 107, 71, 34},
                    {204, 178, 150, 124, 86, 53},
                    {170, 146, 110, 72, 30},
                    {175, 129, 116, 85, 62, 39},
                    {180, 111, 94, 61, 33},
                    {188, 176, 130, 100, 80, 38},
                    {200, 162, 136, 103, 76, 32},
                    {184, 131, 94, 59, 24}};

    /**
     * Each timing array has an even length and reads as pairs. Here every pair starts with 515; in
     * standardTimings, longTimings, repeatTimings, stutterTimings and mixedTimings every pair
     * starts with 180.
     */
    public final static int longPauseTimings[] = new int[]{515, 25, 515, 72, 515, 17, 515, 4, 515, 37};

    /**
     * repeatTimings holds these same fourteen values in the same order.
     */
    public final static int standardTimings[] = new int[]{180, 23, 180, 14, 180, 8, 180, 21, 180, 50, 180, 2, 180, 5};
    /**
     * Ends with a pair that starts with 168 instead of 180, as closingTimings does.
     */
    public final static int extendedTimings[] = new int[]{180, 23, 180, 6, 180, 8, 180, 128, 180, 2, 180, 5, 168, 120};

    /**
     * Every pair here starts with 201.
     */
    public final static int alternateTimings[] = new int[]{201, 9, 201, 2, 201, 104, 201, 2, 201, 11, 201, 36, 201, 3, 201, 5};
    public final static int longTimings[] = new int[]{180, 25, 180, 14, 180, 8, 180, 21, 180, 51, 180, 4, 180, 52, 180, 26, 180, 3, 180, 7};
    public final static int repeatTimings[] = new int[]{180, 23, 180, 14, 180, 8, 180, 21, 180, 50, 180, 2, 180, 5};
    public final static int stutterTimings[] = new int[]{180, 25, 180, 14, 180, 8, 180, 21, 180, 2, 180, 21, 180, 2, 180, 21, 180, 2, 180, 21, 180, 4, 180, 5};
    public final static int mixedTimings[] = new int[]{180, 25, 180, 7, 180, 8, 180, 21, 180, 28, 180, 4, 180, 51, 180, 7};
    public final static int closingTimings[] = new int[]{180, 26, 180, 2, 180, 125, 180, 2, 180, 4, 180, 15, 168, 117};
    /**
     * Unlike the other arrays, pairs here start with three different values: 222, 74 and 145.
     */
    public final static int variedTimings[] = new int[]{222, 20, 222, 5, 222, 2, 74, 80, 145, 80, 222, 2, 222, 5, 74, 16};
    /**
     * Every pair starts with 136 except the last, which starts with 73.
     */
    public final static int shortTimings[] = new int[]{136, 102, 136, 12, 136, 2, 136, 35, 136, 53, 73, 9};

    public GameView() {
        // Passing false keeps key events flowing to keyPressed and keyReleased, rather than
        // leaving input only to getKeyStates polling.
        super(false);
        // Full-screen mode hides the title and any command area, so the canvas gets the whole
        // display.
        setFullScreenMode(true);
    }

    public static int soundCommand(int id) {
        // Same as runSoundCommand with track 0; track matters only for id 3.
        return runSoundCommand(id, 0);
    }

    /**
     * Returns 1 only for id 2 while SoundPlayer reports that it is playing. Ids 0, 1 and 3 act and
     * return 0, and any other id does nothing and returns 0.
     */
    public static int runSoundCommand(int id, int track) {
        switch (id) {
            case 0:
                SoundPlayer.preload();
                break;
            case 1:
                SoundPlayer.stop();
                break;
            case 2:
                if (SoundPlayer.isPlaying())
                    return 1;
                else
                    return 0;
            case 3:
                SoundPlayer.play(track);
                break;
        }
        return 0;
    }

    /**
     * Opcode 0 passes text to the MIDlet's platformRequest and lets its
     * ConnectionNotFoundException propagate. Opcode 1 sets bitmapFontsOn, and any other opcode
     * does nothing. Returns 0 whenever it returns normally.
     */
    public static int runTextCommand(int opcode, final String text) throws ConnectionNotFoundException {
        switch (opcode) {
            case 0:
                ((MIDlet) GameEngine.midlet).platformRequest(text);
                break;
            case 1: {
                // Only the exact text "1" turns the bitmap fonts on; any other text turns them off,
                // and null throws.
                bitmapFontsOn = text.equals("1");
            }
            break;
        }
        return 0;
    }

    /**
     * Vibrates the display of Main.instance for 300 ms whatever kind is passed, and only while
     * GameEngine.vibrationOn is set.
     */
    public static void vibrate(int kind) {
        if (GameEngine.vibrationOn) {
            Display.getDisplay(Main.instance).vibrate(300);
        }
    }

    @Override
    public void hideNotify() {
        // Sets both flags; showNotify clears only suspended, so hidden stays true after the canvas
        // comes back.
        GameEngine.hidden = true;
        GameEngine.suspended = true;
    }

    @Override
    public void showNotify() {
        GameEngine.suspended = false;
    }

    /**
     * Only touches with y greater than 320 minus the soft-key height count. There, x below the
     * soft-key width sends -6, x above 240 minus that width sends -7, and x from 116 to 124 sends
     * KEY_NUM0; every other touch is ignored. For example, with a width of 40, x = 20 gives -6 and
     * x = 210 gives -7.
     */
    public void pointerPressed(int x, int y) {
        if (y > 320 - GameEngine.getSoftKeyHeight()) {
            if (x < GameEngine.getSoftKeyWidth())
                keyPressed(-6);
            else if (x > 240 - GameEngine.getSoftKeyWidth())
                keyPressed(-7);
            else if (x > 115 && x < 125)
                keyPressed(Canvas.KEY_NUM0);
        }

    }

    /**
     * Checks fixed codes first, so the 5 key returns 16 before the device's game-action mapping is
     * consulted. -6 and -7, the codes pointerPressed sends, give 64 and 128, swapped while
     * GameEngine.swapSoftKeys is set. Every result is a single bit, which lets keyReleased clear
     * one key with a mask.
     */
    public final int mapKeyToAction(int keyCode) {
        if (keyCode == Canvas.KEY_NUM5)
            return 16;
        if (keyCode == -6) {
            if (GameEngine.swapSoftKeys)
                return 128;
            else
                return 64;
        }
        if (keyCode == -7) {
            if (GameEngine.swapSoftKeys)
                return 64;
            else
                return 128;
        }
        if (keyCode == Canvas.KEY_NUM2)
            return 1;
        if (keyCode == Canvas.KEY_NUM8)
            return 2;
        if (keyCode == Canvas.KEY_NUM4)
            return 4;
        if (keyCode == Canvas.KEY_NUM6)
            return 8;
        if (keyCode == Canvas.KEY_NUM1)
            return 256;
        if (keyCode == Canvas.KEY_NUM3)
            return 512;
        if (keyCode == Canvas.KEY_NUM7)
            return 1024;
        if (keyCode == Canvas.KEY_NUM9)
            return 2048;
        if (keyCode == Canvas.KEY_STAR)
            return 4096;
        if (keyCode == Canvas.KEY_POUND)
            return 8192;
        if (keyCode == Canvas.KEY_NUM0)
            return 16384;

        // Only keys not matched above reach getGameAction, whose mapping depends on the device;
        // its arrows and fire give the same bits as 2, 8, 4, 6 and 5.
        switch (getGameAction(keyCode)) {
            case Canvas.DOWN:
                return 2;
            case Canvas.UP:
                return 1;
            case Canvas.LEFT:
                return 4;
            case Canvas.RIGHT:
                return 8;
            case Canvas.FIRE:
                return 16;
        }
        // 0x8000 is the bit above KEY_NUM0's 16384, so a key with no mapping still gets a flag of
        // its own instead of 0.
        return 0x00008000;
    }

    public void paint(Graphics g) {
        // The game draws into the off-screen buffer from its thread. This only shows that buffer,
        // for hosts such as MicroEmulator whose flushGraphics repaints through paint.
        super.paint(g);
    }

    protected void keyPressed(int keyCode) {
        // Game.pressKey receives the bit from mapKeyToAction, which is 0x8000 for a key with no
        // mapping.
        Game.pressKey(mapKeyToAction(keyCode));
    }

    protected void keyReleased(int keyCode) {
        // Clears only this key's bit, so the bits of other keys still held stay set.
        Game.keyStates &= ~mapKeyToAction(keyCode);
    }

    /**
     * The canvas's own off-screen graphics, which Game draws into from its thread.
     */
    final Graphics graphics() {
        return getGraphics();
    }

    /**
     * Fills a four-point shape as two triangles that share the edge from (x1, y1) to (x2, y2), so
     * points 0 and 3 have to be opposite corners for the whole shape to be covered.
     */
    public static void drawTriangles(Graphics g, int x0, int y0, int x1, int y1, int x2, int y2, int x3, int y3) {
        g.fillTriangle(x0, y0, x1, y1, x2, y2);
        g.fillTriangle(x1, y1, x2, y2, x3, y3);
    }

    public static void drawTriangle(Graphics g, int x0, int y0, int x1, int y1, int x2, int y2) {
        g.fillTriangle(x0, y0, x1, y1, x2, y2);
    }

    public static void drawRgbImage(Graphics g, Object rgb, int offset, int scanlength, int x, int y, int width, int height, boolean processAlpha) {
        // rgb has to be an int[], or the cast throws ClassCastException.
        g.drawRGB((int[]) rgb, 0, scanlength, x, y, width, height, true);
    }

    public static void fillRectColor(Graphics g, int x, int y, int width, int height, int color) {
        // setARGBColor takes the top byte as alpha, unlike Graphics.setColor, and the fillRect
        // below uses that colour.
        DirectUtils.getDirectGraphics(g).setARGBColor(color);
        g.fillRect(x, y, width, height);
    }

}
