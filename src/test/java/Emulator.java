/*
 * Runs the MIDlet inside MicroEmulator with no window, for tests. init builds an EmulatorContext
 * from J2SE input, display and font objects and a NoUiDisplayComponent, then passes it to Common
 * with an in-memory record store and the default device. start runs init, then creates Main and
 * starts it through MIDletBridge the first time it is called. display and waitFor let tests read
 * the current screen and poll for a state. The ready flag and the midlet field are shared by every
 * test class in the JVM, and display reads midlet, so it is meaningful only after start.
 */
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;

import javax.microedition.lcdui.Display;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Test helper: MicroEmulator without a window, started once per JVM, and the MIDlet started
 * through it as the emulator does, up to the race after Try.
 */
public class Emulator
{
    /**
     * Set before any setup step runs, so every later call to init returns at once.
     */
    private static boolean ready;
    /**
     * The single Main for the JVM, created by start and null until then; display and
     * TrialTest.command read it.
     */
    static Main midlet;

    /**
     * Synchronized so that tests calling init and start from different threads set the emulator up
     * only once.
     */
    static synchronized void init()
    {
        if(ready)
            return;
        ready = true;
        final NoUiDisplayComponent screen = new NoUiDisplayComponent();
        // Each getter returns the same object for the life of this context, so display, input and
        // fonts stay consistent.
        EmulatorContext ctx = new EmulatorContext()
        {
            final InputMethod im = new J2SEInputMethod();
            // Built with this, so the device display is bound to this context.
            final DeviceDisplay dd = new J2SEDeviceDisplay(this);
            final FontManager fm = new J2SEFontManager();
            public DisplayComponent getDisplayComponent() { return screen; }
            public InputMethod getDeviceInputMethod() { return im; }
            public DeviceDisplay getDeviceDisplay() { return dd; }
            public FontManager getDeviceFontManager() { return fm; }
            // Resources come from the test classpath, through this anonymous class's loader.
            public InputStream getResourceAsStream(String name) { return getClass().getResourceAsStream(name); }
            // Returns false, so the MIDlet's platform requests are not carried out.
            public boolean platformRequest(String url) { return false; }
        };
        // The options ask for memory record stores, so data saved by the game does not persist
        // between JVM runs.
        new Common(ctx).initParams(new ArrayList(Arrays.asList("--rms", "memory")),
                new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false), J2SEDevice.class);
    }

    /**
     * Starts the MIDlet once per JVM; later calls return the running one.
     */
    static synchronized Main start() throws Exception
    {
        // The device is set up first, so the MIDlet finds the emulator ready when startApp runs.
        init();
        if(midlet == null)
        {
            midlet = new Main();
            // MIDlet.startApp is protected, so it is reached through the bridge's MIDletAccess, as
            // the emulator itself would do it.
            MIDletBridge.getMIDletAccess(midlet).startApp();
        }
        return midlet;
    }

    static Display display()
    {
        return Display.getDisplay(midlet);
    }

    /**
     * Waits up to the given seconds for the condition, checked every 20 ms.
     */
    static boolean waitFor(Condition c, int seconds) throws Exception
    {
        // The long multiplication keeps the deadline from overflowing: 40 seconds becomes 40000 ms
        // added to the current time.
        long end = System.currentTimeMillis() + seconds * 1000L;
        while(System.currentTimeMillis() < end)
        {
            if(c.holds())
                return true;
            Thread.sleep(20L);
        }
        // One last check after the deadline, so a condition that turns true during the final sleep
        // still counts; with 0 seconds the condition is checked exactly once.
        return c.holds();
    }

    /**
     * Lets the polled lambdas throw checked exceptions, such as the reflective field reads the
     * tests make.
     */
    interface Condition
    {
        boolean holds() throws Exception;
    }
}
