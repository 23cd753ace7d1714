/*
 * MIDlet entry point holding a static self reference. Each start builds a new TrialMenu; initGame
 * creates the Game engine once and resumes it afterwards, while pause and destroy act on Game's
 * static state.
 */
import javax.microedition.midlet.MIDlet;

public class Main extends MIDlet {
    public static Main instance;
    private boolean engineCreated;
    private Game engine;
    public TrialMenu display;
    private boolean started;

    public Main() {
        started = false;
        engineCreated = false;
        instance = this;
    }

    protected void startApp() {
        display = new TrialMenu();
        // The first start returns before initGame; only later starts reach it and resume the
        // engine.
        if (!started) {
            started = true;
            return;
        }
        initGame();
    }

    public final void initGame() {
        if (!engineCreated) {
            engineCreated = true;
            engine = new Game(this);
        } else {
            engine.resume();
        }
    }

    protected void pauseApp() {
        if (engine != null) {
            Game.paused = true;
        }
    }

    protected void destroyApp(boolean unconditional) {
        Game.shutdown(0);
        display.game.stop();
        Game.running = false;
    }
}
