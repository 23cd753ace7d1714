// Stand-in for the trial and billing service, which no registry serves: it always answers
// unpaid. Its clock starts with the first attachMidlet and counts the time the race's canvas is
// shown; after 5 minutes it shows TrialMenu's warning form, and again at every return of the canvas.
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

public class GameEngine implements Runnable
{
    public static Object midlet;
    public static boolean vibrationOn = true;
    public static boolean hidden;
    /**
     * True while the race's canvas is not shown: before its first showNotify and after each
     * hideNotify.
     */
    public static boolean suspended = true;
    public static boolean swapSoftKeys;
    static final long TRIAL_MILLIS = 5 * 60 * 1000L;
    /**
     * Play time used so far; it counts while the race's canvas is shown.
     */
    static long playedMillis;
    private static Thread clock;
    private Form currentForm;
    private static boolean stopped;

    public void attachMidlet(MIDlet m)
    {
        midlet = m;
        prepareGame();
    }

    public boolean isFullVersion()
    {
        return false;
    }

    public void setCurrentForm(Form form)
    {
        currentForm = form;
    }

    /**
     * Starts the trial's play clock, once.
     */
    public void prepareGame()
    {
        if(clock == null)
        {
            clock = new Thread(this);
            clock.start();
        }
    }

    public void run()
    {
        long last = System.currentTimeMillis();
        while(!stopped)
        {
            try
            {
                Thread.sleep(20L);
            }
            catch(InterruptedException e) { }
            long now = System.currentTimeMillis();
            if(!suspended)
            {
                playedMillis += now - last;
                if(playedMillis >= TRIAL_MILLIS)
                {
                    suspended = true;
                    Main.instance.display.showWarningScreen();
                }
            }
            last = now;
        }
    }

    /**
     * No payment can be made here: the game stays the trial, and the player is told so.
     */
    public void purchase()
    {
        Alert alert = new Alert("\u8cfc\u8cb7", "\u8cfc\u8cb7\u672a\u5b8c\u6210.", null, AlertType.ERROR);
        Display.getDisplay((MIDlet)midlet).setCurrent(alert, currentForm);
    }

    public void stop()
    {
        stopped = true;
    }

    public static int getSoftKeyWidth()
    {
        return 60;
    }

    public static int getSoftKeyHeight()
    {
        return 20;
    }
}
