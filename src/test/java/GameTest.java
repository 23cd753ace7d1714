/*
 * Exercises the running game from the outside and checks helpers that need no game thread. The
 * first test starts Main through Emulator, sends the Try command to the trial form, and waits for
 * RaceScreen to reach play. It then presses keys through DisplayAccess and reads the player Kart's
 * private input bits by reflection. Next it pauses the MIDlet and covers the canvas, and uses
 * framesRun, which compares Game.frameCount over time, to see the loop stop and start again. The
 * remaining tests check MathUtil's angle ranges, Game.wrapText's line breaks, and SpriteImage's
 * cell and scaled drawing on PNGs built with ImageIO.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/**
 * The engine: Try starts the race loop, held keys reach the player's kart, and the loop waits
 * while the MIDlet is paused or a screen covers the canvas; then Game's, MathUtil's and
 * SpriteImage's rules.
 */
public class GameTest
{
    /**
     * Reads Kart's private inputFlags, where the player's held keys are kept as bits.
     */
    static int inputFlags(Kart kart) throws Exception
    {
        Field f = Kart.class.getDeclaredField("inputFlags");
        f.setAccessible(true);
        return f.getInt(kart);
    }

    /**
     * Counts as running only if more than two frames pass beyond the count taken at the call, so
     * one or two frames finishing as the loop stops do not count.
     */
    static boolean framesRun(int seconds) throws Exception
    {
        final int frames = Game.frameCount;
        return Emulator.waitFor(() -> Game.frameCount > frames + 2, seconds);
    }

    @Test
    public void tryReachesPlayKeysReachKartAndLoopWaitsWhilePaused() throws Exception
    {
        Main main = Emulator.start();
        MIDletAccess access = MIDletBridge.getMIDletAccess(main);
        // The trial form has to be current before its command can be sent.
        assertTrue(Emulator.waitFor(() -> Emulator.display().getCurrent() instanceof Form, 5));
        // Calls the command handler directly with the Try command, as the soft key would.
        main.display.commandAction(TrialTest.command("trialCommand"), Emulator.display().getCurrent());
        // State 0 is play, and more than 60 frames takes the count past the countdown; loading the
        // race may take a long time, so the wait is 40 seconds.
        assertTrue("the race reaches play", Emulator.waitFor(() -> RaceScreen.instance != null
                && RaceScreen.instance.player != null && RaceScreen.instance.state == 0 && Game.frameCount > 60, 40));

        DisplayAccess keys = access.getDisplayAccess();
        // Key code -3 is the key this test treats as left.
        keys.keyPressed(-3);
        Kart player = RaceScreen.instance.player;
        // Bit 4 is the steering bit that the left key is expected to set.
        assertTrue("held left reaches the kart", Emulator.waitFor(() -> (inputFlags(player) & 4) != 0, 2));
        keys.keyReleased(-3);
        assertTrue(Emulator.waitFor(() -> (inputFlags(player) & 4) == 0, 2));

        // The 200 ms sleep lets a frame already under way finish before frames are counted.
        access.pauseApp();
        Thread.sleep(200);
        assertTrue("the loop waits while paused", !framesRun(1));
        access.startApp();
        assertTrue("the loop goes on after the resume", framesRun(5));

        // The race's displayable is kept so it can be shown again after the cover.
        Displayable view = Emulator.display().getCurrent();
        Emulator.display().setCurrent(new Form("cover"));
        // Frames are counted only after the canvas reports it is hidden, or frames drawn before
        // the switch would count.
        assertTrue(Emulator.waitFor(() -> GameEngine.suspended, 5));
        assertTrue("the loop waits under a screen", !framesRun(1));
        Emulator.display().setCurrent(view);
        assertTrue("the loop goes on when the canvas shows", framesRun(5));
    }

    @Test
    public void mathKeepsTheRangesItsCallersAssume()
    {
        float pi = (float)Math.PI;
        // atan2 gives [0, 2pi): Kart keeps headings there and resetToStart clamps to it.
        assertEquals(pi / 4, MathUtil.atan2(1, 1), 1e-5);
        assertEquals(3 * pi / 4, MathUtil.atan2(1, -1), 1e-5);
        assertEquals(5 * pi / 4, MathUtil.atan2(-1, -1), 1e-5);
        assertEquals(7 * pi / 4, MathUtil.atan2(-1, 1), 1e-5);
        // Straight down comes back as 3pi/2 inside [0, 2pi), not as -pi/2.
        assertEquals(3 * pi / 2, MathUtil.atan2(-2, 0), 1e-5);
        assertEquals(Math.atan(7.5), MathUtil.atan(7.5F), 1e-5);
        // acos of a dot product a rounding step past 1 is still an angle.
        assertEquals(0, MathUtil.acos(1.0000001F), 1e-3);
        // The same holds on the other end: a value a rounding step below -1 still gives pi.
        assertEquals(pi, MathUtil.acos(-1.0000001F), 1e-3);
        assertEquals(Math.acos(0.3), MathUtil.acos(0.3F), 1e-5);
        // An angle just past pi wraps round to the negative side: pi + 0.1 comes back as -pi +
        // 0.1.
        assertEquals(-pi + 0.1F, MathUtil.wrapAngle(pi + 0.1F), 1e-5);
        // approachAngle goes the short way round, across 0.
        assertEquals(2 * pi - 0.05F, MathUtil.approachAngle(0.05F, -0.2F, 0.1F), 1e-5);
        // The expected 5 is neither 2 + 4 nor 2 - 4: the result is held at 5.
        assertEquals(5, MathUtil.approach(2, 5, -4), 0);
        // 85 lies a quarter of the way from 90 to 70 (5 of 20), so it maps a quarter of the way
        // from 0 to 10, giving 2.5.
        assertEquals(2.5F, MathUtil.mapRange(85, 90, 70, 0, 10), 1e-5);
    }

    @Test
    public void wrapTextBreaksAtSpacesWithinTheWidth()
    {
        // Sets up only the emulator's device; the MIDlet does not have to run for the font code.
        Emulator.init();
        // The width is exactly that of "aaa bbb" in font 4, so those words fit on one line, "ccc"
        // wraps onto the next, and the newline puts "d" on a line of its own.
        String[] lines = Game.wrapText("aaa bbb ccc\nd", BitmapFont.getStringWidth(4, "aaa bbb"), 4);
        assertArrayEquals(new String[] {"aaa bbb", "ccc", "d"}, lines);
    }

    /** A PNG whose left half is one colour and right half another. */
    static SpriteImage halves(int width, int height, int left, int right) throws Exception
    {
        // With no alpha channel, columns below width / 2 get the left colour; in a 4-wide image,
        // columns 0 and 1 are left and 2 and 3 are right.
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for(int x = 0; x < width; x++)
            for(int y = 0; y < height; y++)
                image.setRGB(x, y, x < width / 2 ? left : right);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return new SpriteImage(png.toByteArray());
    }

    @Test
    public void aSplitCellDrawsItsOwnAreaAndAScreenSizedSpriteScales() throws Exception
    {
        Emulator.init();
        Image target = Image.createImage(240, 320);
        int[] pixel = new int[1];
        // In a 4 by 2 image split in two, cell 1 is the right half; drawn at 0,0, its own blue
        // must appear there, not the image's red left half. Anchor 20 is Graphics.TOP | LEFT.
        halves(4, 2, 0xFF0000, 0x0000FF).split(2)[1].draw(target.getGraphics(), 0, 0, 0, 20);
        target.getRGB(pixel, 0, 1, 0, 0, 1, 1);
        // The mask drops the alpha byte that getRGB returns.
        assertEquals(0x0000FF, pixel[0] & 0xFFFFFF);
        SpriteImage screen = halves(240, 320, 0xFF0000, 0x0000FF);
        screen.loadPixels();
        screen.setScale(512);
        screen.drawScaledCentered(target.getGraphics(), 120, 160, 3);
        // The screen-sized sprite is scaled around the point 120,160; a pixel left of that centre
        // must keep the red half and one right of it the blue.
        target.getRGB(pixel, 0, 1, 70, 230, 1, 1);
        assertEquals(0xFF0000, pixel[0] & 0xFFFFFF);
        target.getRGB(pixel, 0, 1, 170, 230, 1, 1);
        assertEquals(0x0000FF, pixel[0] & 0xFFFFFF);
    }
}
