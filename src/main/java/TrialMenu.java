/*
 * Shows the start screen for the trial or the full version and then hands control to the game. In
 * the trial version the constructor puts buyCommandMain and trialCommand on trialForm, and
 * buyCommandWarning and exitCommand on warningForm. It also starts a thread running run, which
 * polls every 500 ms for the flags commandAction sets on the UI thread, then starts the game or
 * calls the engine's purchase. In the full version a blank form is shown and the game starts at
 * once. showWarningScreen switches to warningForm and restarts the polling thread if needed.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

public class TrialMenu implements Runnable, CommandListener 
{
    public GameEngine game;
    private Display display;
    private Form trialForm;
    private Form warningForm;
    private boolean startRequested;
    private boolean buyRequested;
    private boolean running;
    private Command buyCommandMain;
    private Command trialCommand;
    private Command buyCommandWarning;
    private Command exitCommand;

    /**
     * A start request clears running, so the thread leaves after this pass; a buy request keeps it
     * polling.
     */
    public void run()
    {
        while(running)
        {
            if(startRequested)
            {
                startRequested = false;
                running = false;
                TrialMenu menu = (TrialMenu)this;
                game.prepareGame();
                Main.instance.initGame();
            }
            if(buyRequested)
            {
                buyRequested = false;
                game.purchase();
            }
            try
            {
                Thread.sleep(500L);
            }
            catch(Exception e) { }
        }
    }

    public TrialMenu()
    {
        trialForm = new Form("\u8a66\u7528\u7248");
        warningForm = new Form("\u6ce8\u610f!");
        startRequested = false;
        buyRequested = false;
        running = false;
        // Command type 1 is Command.SCREEN and 7 is Command.EXIT in MIDP; both buy commands share
        // one label.
        buyCommandMain = new Command("\u8cfc\u8cb7", 1, 1);
        trialCommand = new Command("\u8a66\u73a9", 1, 1);
        buyCommandWarning = new Command("\u8cfc\u8cb7", 1, 1);
        exitCommand = new Command("\u96e2\u958b", 7, 1);
        game = new GameEngine();
        game.attachMidlet(Main.instance);
        game.isFullVersion();
        if(!game.isFullVersion())
        {
            ((Displayable) (trialForm)).addCommand(buyCommandMain);
            ((Displayable) (trialForm)).addCommand(trialCommand);
            ((Displayable) (warningForm)).addCommand(buyCommandWarning);
            ((Displayable) (warningForm)).addCommand(exitCommand);
            ((Displayable) (trialForm)).setCommandListener(this);
        }
        display = Display.getDisplay(Main.instance);
        if(!game.isFullVersion())
        {
            trialForm.append("\u591a\u8b1d\u4f7f\u7528Colin McRae DiRT\u4e4b\u8a66\u7528\u7248.\u4f60\u53ef\u4ee5\u57285\u5206\u9418\u5167\u8a66\u73a9\u8077\u696d\u6a21\u5f0f\u7684\u7b2c\u4e00\u95dc.\u5982\u6b32\u9ad4\u9a57\u904a\u6232\u4e4b\u5b8c\u5168\u7248\u672c,\u8acb\u6309\u8cfc\u8cb7\u4e26\u6309\u6307\u793a\u9032\u884c\u8cfc\u8cb7.");
            warningForm.append("\u4f60\u5df2\u7d93\u57285\u5206\u9418\u5167\u8a66\u73a9\u4e86\u8077\u696d\u6a21\u5f0f\u7684\u7b2c\u4e00\u95dc.\u5982\u6b32\u9ad4\u9a57\u904a\u6232\u4e4b\u5b8c\u5168\u7248\u672c,\u8acb\u6309\u8cfc\u8cb7\u4e26\u6309\u6307\u793a\u9032\u884c\u8cfc\u8cb7.");
            display.setCurrent(trialForm);
            game.setCurrentForm(trialForm);
            // Set before start, so the new thread's loop condition is already true.
            running = true;
            Thread t = new Thread(this);
            t.start();
        } else
        {
            // No polling thread in the full version; the game is prepared and started on the
            // calling thread.
            Form blankForm = new Form("");
            display.setCurrent(blankForm);
            game.setCurrentForm(blankForm);
            running = false;
            TrialMenu menu = (TrialMenu)this;
            game.prepareGame();
            Main.instance.initGame();
        }
    }

    public void commandAction(Command c, Displayable d)
    {
        // Dispatches on the label alone, so the shared label of both buy commands is handled by
        // one branch.
        if(c.getLabel() == "\u96e2\u958b")
        {
            // Game.shutdown runs first, then destroyApp, then notifyDestroyed tells the platform
            // the MIDlet is done.
            Game.shutdown(0);
            Main.instance.destroyApp(true);
            ((MIDlet) Game.midlet).notifyDestroyed();
        } else
        if(c.getLabel() == "\u8cfc\u8cb7")
        {
            // The purchase itself runs on the polling thread, not on this event thread.
            buyRequested = true;
        } else
        if(c.getLabel() == "\u8a66\u73a9")
            startRequested = true;
    }

    public final void showWarningScreen()
    {
        ((Displayable) (warningForm)).setCommandListener(this);
        // The polling thread ended with the start; Buy on this form needs it again.
        if(!running)
        {
            running = true;
            new Thread(this).start();
        }
        display.setCurrent(warningForm);
        game.setCurrentForm(warningForm);
    }
}
