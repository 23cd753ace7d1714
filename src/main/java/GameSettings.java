/**
 * Sound switches read by SoundPlayer.
 */
public class GameSettings
{
    public static boolean soundEnabled = true;
    public static boolean soundPaused = false;
    /**
     * The track to restart in ensurePlaying; -1 means none.
     */
    public static int musicTrack = -1;
}
