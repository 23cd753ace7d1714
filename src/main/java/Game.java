import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

/**
 * The engine: shows the GameView canvas and runs the game thread, which loads the text table and
 * sounds, builds the RaceScreen and then runs 15 ticks a second. Each tick reads the keys,
 * updates the race and paints it into the canvas's own graphics; Progression's states choose the
 * race that is loaded.
 */
public class Game implements Runnable
{
    public static Object midlet;
    public static boolean running;
    public static boolean paused;
    /**
     * The held keys, one bit an action in the layout of GameView.mapKeyToAction.
     */
    public static int keyStates;
    public static int frameCount;
    /**
     * Counts 0 to 100 over the first ticks of the result; RaceScreen shows the result text at 100.
     */
    public static int fadePercent;
    public static boolean alternateHud;
    /**
     * Drawn for '@' in a text; no text of the table uses it, so it stays unset.
     */
    public static SpriteImage iconSprite;
    public static String[] textTable = new String[0];

    /**
     * Ids of the texts the engine itself shows.
     */
    static final int TEXT_LOADING = 126;
    static final int TEXT_FINALE = 127;
    private static final int TICK_MILLIS = 1000 / 15;
    private static final int LOADING_STEPS = 16;
    private static final int FINALE_TICKS = 75;

    private static Game instance;
    private static Random random = new Random();
    private static int pressedKeys;
    private static int newKeys;
    private static int loadingSteps;

    private GameView view;
    private Graphics graphics;
    private RaceScreen screen;

    public Game(Main main)
    {
        instance = this;
        midlet = main;
        view = new GameView();
        graphics = view.graphics();
        Display.getDisplay(main).setCurrent(view);
        running = true;
        new Thread(this).start();
    }

    /**
     * Shows the canvas again after the MIDlet was paused, and lets the loop go on.
     */
    final void resume()
    {
        paused = false;
        // Shown after the display's pending changes (startApp's trial form), so the canvas's
        // showNotify comes last.
        final Display display = Display.getDisplay(Main.instance);
        display.callSerially(new Runnable()
        {
            public void run()
            {
                display.setCurrent(view);
            }
        });
    }

    public void run()
    {
        try
        {
            loadTexts();
            for(int slot = 0; slot < 5; slot++)
                BitmapFont.load(slot);
            GameView.soundCommand(0);
            screen = new RaceScreen(this);
            Progression.changeState(300);
            while(running)
            {
                long start = System.currentTimeMillis();
                if(paused || GameEngine.suspended)
                {
                    Thread.sleep(100L);
                    continue;
                }
                if(Progression.state != 0)
                    enterState();
                else
                    tick();
                long rest = TICK_MILLIS - (System.currentTimeMillis() - start);
                Thread.sleep(rest > 1L ? rest : 1L);
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
            running = false;
        }
    }

    private void tick()
    {
        newKeys = pressedKeys;
        pressedKeys = 0;
        screen.update();
        if(screen.state == 3)
            fadePercent = fadePercent < 100 ? fadePercent + 10 : 100;
        else
            fadePercent = 0;
        if(RaceScreen.track != null && Progression.state == 0)
        {
            screen.paint(graphics);
            view.flushGraphics();
        }
        frameCount++;
    }

    /**
     * 300 loads the race of the current career stage; 400 shows the finale text, then starts the
     * first stage again.
     */
    private void enterState() throws Exception
    {
        int state = Progression.state;
        Progression.state = 0;
        if(state == 300)
        {
            RaceScreen.levelIndex = GameView.groups[Progression.chapterIndex][Progression.stageIndex];
            RaceScreen.gameMode = 0;
            RaceScreen.carMode = 3;
            RaceScreen.playerCar = RaceScreen.selectedCar;
            RaceScreen.backgroundIndex = GameView.levelBackgrounds[RaceScreen.levelIndex];
            Progression.unlockPending = false;
            loadingSteps = 0;
            loadingStep();
            screen.loadTrack();
            clearInput();
        } else
        if(state == 400)
        {
            for(int i = 0; i < FINALE_TICKS && running && !isKeyPressed(16); i++)
            {
                newKeys = pressedKeys;
                pressedKeys = 0;
                fillBackground(graphics, 0);
                graphics.setColor(0xFFFFFF);
                BitmapFont.drawWrapped(4, graphics, textTable[TEXT_FINALE], 120, 160, 200, Graphics.HCENTER | Graphics.VCENTER);
                view.flushGraphics();
                Thread.sleep(TICK_MILLIS);
            }
            Progression.changeState(300);
        }
    }

    private static void loadTexts() throws Exception
    {
        String all = new String(Resources.readResource("text"), "UTF-8");
        Vector lines = new Vector();
        // One text a line: its id, a tab, then the text.
        int max = 0;
        for(int from = 0; from < all.length(); )
        {
            int end = all.indexOf('\n', from);
            if(end < 0)
                end = all.length();
            String line = all.substring(from, end);
            int tab = line.indexOf('\t');
            if(tab > 0)
            {
                lines.addElement(line);
                max = Math.max(max, Integer.parseInt(line.substring(0, tab)));
            }
            from = end + 1;
        }
        String[] table = new String[max + 1];
        for(int i = 0; i < table.length; i++)
            table[i] = "";
        for(int i = 0; i < lines.size(); i++)
        {
            String line = (String)lines.elementAt(i);
            int tab = line.indexOf('\t');
            table[Integer.parseInt(line.substring(0, tab))] = line.substring(tab + 1);
        }
        textTable = table;
    }

    public static void shutdown(int code)
    {
        running = false;
        GameView.runSoundCommand(1, 0);
    }

    /**
     * Called by GameView.keyPressed with the key's action bit.
     */
    static void pressKey(int bits)
    {
        keyStates |= bits;
        pressedKeys |= bits;
    }

    /**
     * True when a key of the mask went down since the tick before this one.
     */
    public static boolean isKeyPressed(int mask)
    {
        return (newKeys & mask) != 0;
    }

    public static void clearInput()
    {
        keyStates = 0;
        pressedKeys = 0;
        newKeys = 0;
    }

    /**
     * 0 to n - 1; 0 when n is 0 or less.
     */
    public static int randomInt(int n)
    {
        if(n <= 0)
            return 0;
        return (random.nextInt() >>> 1) % n;
    }

    /**
     * -(n - 1) to n - 1, with the sign of the random number; 0 when n is 0 or less.
     */
    public static int randomRange(int n)
    {
        if(n <= 0)
            return 0;
        return random.nextInt() % n;
    }

    public static void collectGarbage()
    {
        System.gc();
    }

    /**
     * Draws the loading bar one step further.
     */
    public static void loadingStep()
    {
        Game game = instance;
        if(game == null)
            return;
        loadingSteps++;
        Graphics g = game.graphics;
        fillBackground(g, 0);
        g.setColor(0xFFFFFF);
        BitmapFont.drawText(2, g, textTable.length > TEXT_LOADING ? textTable[TEXT_LOADING] : "", 120, 150, Graphics.HCENTER | Graphics.TOP | 32);
        g.drawRect(40, 155, 160, 10);
        g.fillRect(42, 157, 157 * Math.min(loadingSteps, LOADING_STEPS) / LOADING_STEPS, 7);
        game.view.flushGraphics();
    }

    /**
     * Stops the sound if it is the given one.
     */
    public static void stopSound(int id)
    {
        if(SoundPlayer.currentIndex == id)
            GameView.runSoundCommand(1, 0);
    }

    public static void fillBackground(Graphics g, int color)
    {
        g.setClip(0, 0, 240, 320);
        g.setColor(color);
        g.fillRect(0, 0, 240, 320);
    }

    /**
     * Marks the centre band of the touch strip, which GameView.pointerPressed reads as the view
     * key 0.
     */
    public static void drawOverlay(Graphics g, int anchor)
    {
        g.setColor(0xFFFFFF);
        BitmapFont.drawText(2, g, "0", 117, 320 - GameEngine.getSoftKeyHeight(), anchor);
    }

    /**
     * Splits at spaces and line breaks into lines no wider than width in the font slot; a word
     * wider than width gets a line of its own.
     */
    public static String[] wrapText(String s, int width, int fontSlot)
    {
        Vector lines = new Vector();
        String line = "";
        int from = 0;
        while(from <= s.length())
        {
            int end = from;
            while(end < s.length() && s.charAt(end) != ' ' && s.charAt(end) != '\n')
                end++;
            String word = s.substring(from, end);
            String joined = line.length() == 0 ? word : line + " " + word;
            if(line.length() > 0 && BitmapFont.getStringWidth(fontSlot, joined) > width)
            {
                lines.addElement(line);
                joined = word;
            }
            line = joined;
            if(end < s.length() && s.charAt(end) == '\n')
            {
                lines.addElement(line);
                line = "";
            }
            from = end + 1;
        }
        if(line.length() > 0 || lines.size() == 0)
            lines.addElement(line);
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    /**
     * Returns a copy of the PNG with its PLTE chunk's colours replaced by the palette's RGB
     * triples, the chunk's CRC computed anew. Without a PLTE chunk the image is returned as it is.
     */
    public static byte[] applyPalette(byte[] image, byte[] palette)
    {
        byte[] out = new byte[image.length];
        System.arraycopy(image, 0, out, 0, image.length);
        // Chunks follow the 8-byte signature: length, type, data, CRC of type and data.
        for(int pos = 8; pos + 12 <= out.length; )
        {
            int length = (out[pos] & 0xFF) << 24 | (out[pos + 1] & 0xFF) << 16 | (out[pos + 2] & 0xFF) << 8 | out[pos + 3] & 0xFF;
            if(out[pos + 4] == 'P' && out[pos + 5] == 'L' && out[pos + 6] == 'T' && out[pos + 7] == 'E')
            {
                System.arraycopy(palette, 0, out, pos + 8, Math.min(length, palette.length));
                int crc = crc32(out, pos + 4, length + 4);
                for(int i = 0; i < 4; i++)
                    out[pos + 8 + length + i] = (byte)(crc >>> 24 - 8 * i);
                break;
            }
            pos += length + 12;
        }
        return out;
    }

    private static int crc32(byte[] data, int off, int len)
    {
        int crc = -1;
        for(int i = off; i < off + len; i++)
        {
            crc ^= data[i] & 0xFF;
            for(int k = 0; k < 8; k++)
                crc = (crc & 1) != 0 ? crc >>> 1 ^ 0xEDB88320 : crc >>> 1;
        }
        return ~crc;
    }
}
