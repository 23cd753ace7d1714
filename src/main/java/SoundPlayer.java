import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

// Manages music and effect playback via MMAPI Player instances.
// Preload all players at startup; play on demand.
public class SoundPlayer
{
    private static Player[] players;
    private static Player   currentPlayer;
    static int              currentIndex;
    private static int[]    trackIds     = new int[] {65558, 65554, 65557, 65556, 65555, 65546, 65559, 65550, 65549, 65552, 65547, 65548, 65551, 65553};
    private static boolean[] loopFlags   = new boolean[] {false, false, false, false, false, false, false, false, false, false, false, false, false, false};
    private static int[]    trackMap     = new int[] {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13};
    private static int[]    priorities   = new int[] {3, 0, 1, 1, 0, 2, 2, 2, 0, 2, 2, 0, 1, 1};

    // Preloads all sound players from resource data into memory.
    // Each Player is realized and prefetched.
    // Catches exceptions — on any failure, silently stops loading
    public static void preload()
    {
        try
        {
            players = new Player[trackIds.length];
            for(int i = 0; i < players.length; i++)
            {
                // Entries 0 to 11 are MIDI and entries 12 and 13 are WAV, so trackIds must keep
                // that order.
                players[i] = Manager.createPlayer(new ByteArrayInputStream(Resources.readResourceById(trackIds[i])), i < 12 ? "audio/midi" : "audio/wav");
                players[i].realize();
                players[i].prefetch();
            }
            // Reached only if every player loaded. An earlier failure leaves currentIndex at 0 and
            // the later players null.
            currentIndex = -1;
        }
        catch(Exception e) { }
    }

    // Play a track by index. Looks up track→player mapping; skips if a higher-priority track is
    // already playing (priorities[currentIndex] > priorities[track] means current is important);
    // kills prior playback and starts new player
    public static void play(int trackIndex) {
        int track = trackMap[trackIndex];

        // A strictly higher priority value keeps playing, and an equal one is replaced. Example:
        // track 0 (priority 3) playing blocks track 1 (priority 0). A skipped request leaves
        // musicTrack unchanged.
        if(currentIndex >= 0 && priorities[currentIndex] > priorities[track] && isPlaying())
            return;
        // Only looping tracks or track 0 are remembered for ensurePlaying. Every loopFlag is
        // false, so only track 0 is ever remembered.
        GameSettings.musicTrack = !loopFlags[track] && track != 0 ? -1 : track;
        // musicTrack is updated even when sound is off or paused, so ensurePlaying can restart the
        // track later.
        if(GameSettings.soundEnabled && !GameSettings.soundPaused) {
            try {
                stop();
                currentIndex = track;
                (currentPlayer = players[track]).setLoopCount(loopFlags[track] ? -1 : 1);
                // Players are reused after stop, so each start rewinds to the beginning.
                currentPlayer.setMediaTime(0L);
                currentPlayer.start();
            }
            catch(Exception e) {
                return;
            }
        }
        return;
    }

    // Stop and release current player.
    public static void stop() {
        try {
            if(currentPlayer != null) {
                currentPlayer.stop();
                // Cleared only if stop succeeded. The player is stopped, not closed, so it stays
                // prefetched for the next play.
                currentPlayer = null;
            }
        }
        catch(Exception e) {
            return;
        }
    }

    // Check whether music should be running (soundEnabled, musicTrack != -1).
    // If not, return true. If it should but isn't, restart the last track
    // and return whether it's now playing.
    public static boolean ensurePlaying() {
        int track = GameSettings.musicTrack;
        if(GameSettings.soundEnabled && track != -1 && !isPlaying()) {
            play(track);
            return isPlaying();
        }
        return true;
    }

    // Check whether a player is currently active and in STARTED state (400)
    static boolean isPlaying() {
        if(currentPlayer != null && currentPlayer.getState() == Player.STARTED) {
            return true;
        }
        return false;
    }
}
