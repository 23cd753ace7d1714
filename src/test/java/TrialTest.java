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
import org.microemu.MIDletBridge;

/**
 * The trial form's commands, and the 5 minutes of play running out into the warning form and Exit.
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
    public void buyStaysUnpaidTryPlaysAndExpiryEndsInExit() throws Exception
    {
        Main main = Emulator.start();
        final Display display = Emulator.display();
        assertTrue(Emulator.waitFor(() -> display.getCurrent() instanceof Form, 5));
        Form trial = (Form)display.getCurrent();
        assertEquals("\u8a66\u7528\u7248", trial.getTitle());

        main.display.commandAction(command("buyCommandMain"), trial);
        assertTrue(Emulator.waitFor(() -> display.getCurrent() instanceof Alert, 5));
        assertFalse(main.display.game.isFullVersion());

        main.display.commandAction(command("trialCommand"), trial);
        assertTrue(Emulator.waitFor(() -> Game.frameCount > 0, 30));

        // The test alone moves the clock on, to half a second before the end of the trial.
        GameEngine.playedMillis = GameEngine.TRIAL_MILLIS - 500;
        assertTrue(Emulator.waitFor(() -> display.getCurrent() instanceof Form, 5));
        Form warning = (Form)display.getCurrent();
        assertEquals("\u6ce8\u610f!", warning.getTitle());
        int frames = Game.frameCount;
        Thread.sleep(500);
        assertEquals("the game stops under the warning", frames, Game.frameCount);

        main.display.commandAction(command("buyCommandWarning"), warning);
        assertTrue(Emulator.waitFor(() -> display.getCurrent() instanceof Alert, 5));
        assertFalse(main.display.game.isFullVersion());

        assertSame(main, MIDletBridge.getCurrentMIDlet());
        main.display.commandAction(command("exitCommand"), warning);
        assertFalse(Game.running);
        assertEquals("the MIDlet has ended", null, MIDletBridge.getCurrentMIDlet());
    }
}
