/**
 * The career: the current stage (stageIndex within GameView.groups[chapterIndex]), which levels
 * and rewards are locked, and the state that RaceScreen asks Game to enter after a race (300 the
 * next race, 400 the finale).
 */
public class Progression
{
    public static int stageIndex;
    public static int chapterIndex;
    /**
     * Set when a win unlocks a level; the next stage's start clears it.
     */
    public static boolean unlockPending;
    /**
     * Car ids of the rivals a menu puts on the grid in carMode 2, and of the team in carModes 3
     * and 5. The career chooses none, so no rival takes the player's grid slot.
     */
    public static int[] rivalCars = {-1, -1};
    public static int[] teamCars = {-1, -1};
    /**
     * The state Game enters next; 0 while a race runs.
     */
    static int state;
    static int menu = -1;
    private static boolean[] locked = new boolean[8];
    private static boolean[] rewardLocked = new boolean[8];
    private static boolean[] marked = new boolean[8];

    static
    {
        // Only the first career level is open at the start.
        for(int i = 0; i < locked.length; i++)
        {
            locked[i] = i != GameView.groups[0][0];
            rewardLocked[i] = true;
        }
    }

    public static void returnToMenu()
    {
        GameView.runSoundCommand(1, 0);
        menu = -1;
    }

    public static void changeState(int newState)
    {
        state = newState;
    }

    /**
     * After the last level the career starts again from its first stage.
     */
    public static void prepareFinale()
    {
        stageIndex = 0;
        chapterIndex = 0;
    }

    public static void openMenu(int id, int a, int b, int c)
    {
        menu = id;
    }

    public static boolean isLocked(int level)
    {
        return locked[level];
    }

    public static void setLocked(int level, boolean value)
    {
        locked[level] = value;
    }

    public static void setRewardLocked(int reward, boolean value)
    {
        rewardLocked[reward] = value;
    }

    public static void markLevel(int level, boolean value)
    {
        marked[level] = value;
    }
}
