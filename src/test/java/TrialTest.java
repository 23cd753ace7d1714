import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/**
 * The trial form's commands, and the 5 minutes of play, counted on a resume's path too, running out
 * into the warning form, which every return of the race leads back to, and Exit.
 */
public class TrialTest
{
    static Command command(String name) throws Exception
    {
        Field f = TrialMenu.class.getDeclaredField(name);
        f.setAccessible(true);
        return (Command)f.get(Emulator.midlet.display);
    }

    @Test
    public void buyStaysUnpaidAndTheTrialClockHoldsOnEveryPath() throws Exception
    {
        Main main = Emulator.start();
        MIDletAccess access = MIDletBridge.getMIDletAccess(main);
        final Display display = Emulator.display();
        assertTrue(Emulator.waitFor(() -> display.getCurrent() instanceof Form, 5));
        Form trial = (Form)display.getCurrent();
        assertEquals("\u8a66\u7528\u7248", trial.getTitle());

        main.display.commandAction(command("buyCommandMain"), trial);
        assertTrue(Emulator.waitFor(() -> display.getCurrent() instanceof Alert, 5));
        assertFalse(main.display.game.isFullVersion());

        // A resume before Try brings the race, and the clock counts its play.
        access.pauseApp();
        Thread.sleep(500);
        assertEquals("no play, no time", 0, GameEngine.playedMillis);
        access.startApp();
        assertTrue(Emulator.waitFor(() -> Game.frameCount > 15, 30));
        assertTrue("the clock counts after a resume", GameEngine.playedMillis > 500);

        // The test alone moves the clock on, to half a second before the end of the trial.
        GameEngine.playedMillis = GameEngine.TRIAL_MILLIS - 500;
        assertTrue(Emulator.waitFor(() -> display.getCurrent() instanceof Form, 5));
        final Form warning = (Form)display.getCurrent();
        assertEquals("\u6ce8\u610f!", warning.getTitle());
        int frames = Game.frameCount;
        Thread.sleep(500);
        assertEquals("the game stops under the warning", frames, Game.frameCount);

        // A resume after the 5 minutes brings the canvas back, which goes back to a warning.
        access.pauseApp();
        access.startApp();
        assertTrue(Emulator.waitFor(() -> display.getCurrent() instanceof Form && display.getCurrent() != warning
                && ((Form)display.getCurrent()).getTitle().equals(warning.getTitle()), 10));
        frames = Game.frameCount;
        Thread.sleep(1000);
        assertEquals("no play after the 5 minutes", frames, Game.frameCount);

        Form again = (Form)display.getCurrent();
        main.display.commandAction(command("buyCommandWarning"), again);
        assertTrue(Emulator.waitFor(() -> display.getCurrent() instanceof Alert, 5));
        assertFalse(main.display.game.isFullVersion());

        assertSame(main, MIDletBridge.getCurrentMIDlet());
        main.display.commandAction(command("exitCommand"), again);
        assertFalse(Game.running);
        assertEquals("the MIDlet has ended", null, MIDletBridge.getCurrentMIDlet());
    }
}
