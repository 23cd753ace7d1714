import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The race's end through RaceScreen's own rules into Progression: in the trial a win keeps the
 * stage; with a full version (set here, by the test alone) it unlocks and advances, and the last
 * level leads to the finale.
 */
public class CareerTest
{
    static RaceScreen race;

    /**
     * Loads the current stage as Game does for state 300, wins it and runs the result's 45 updates.
     */
    static void winCurrentStage() throws Exception
    {
        RaceScreen.levelIndex = GameView.groups[Progression.chapterIndex][Progression.stageIndex];
        RaceScreen.gameMode = 0;
        RaceScreen.carMode = 3;
        race.loadTrack();
        race.state = 0;
        race.introActive = false;
        race.countdownActive = false;
        race.player.lap = race.lapCount + 1;
        Progression.state = 0;
        race.update();
        assertEquals(3, race.state);
        assertEquals(1, RaceScreen.finishPlace);
        for(int i = 0; i < 45; i++)
            race.update();
    }

    @Test
    public void trialKeepsTheStageAndFullVersionAdvancesToTheFinale() throws Exception
    {
        Main main = Emulator.start();
        race = new RaceScreen(null);

        winCurrentStage();
        assertEquals(300, Progression.state);
        assertEquals(0, Progression.chapterIndex);
        assertEquals(0, Progression.stageIndex);
        assertTrue(Progression.isLocked(GameView.nextLevels[GameView.groups[0][0]]));

        main.display.game = new GameEngine()
        {
            public boolean isFullVersion()
            {
                return true;
            }
        };
        winCurrentStage();
        assertEquals(300, Progression.state);
        assertEquals(1, Progression.stageIndex);
        assertFalse(Progression.isLocked(GameView.nextLevels[GameView.groups[0][0]]));
        assertTrue(Progression.unlockPending);

        // The last stage of a group moves on to the next group.
        Progression.stageIndex = GameView.groups[0].length - 1;
        winCurrentStage();
        assertEquals(1, Progression.chapterIndex);
        assertEquals(0, Progression.stageIndex);

        Progression.chapterIndex = GameView.groups.length - 1;
        winCurrentStage();
        assertEquals(400, Progression.state);
        assertEquals(0, Progression.chapterIndex);
        assertEquals(0, Progression.stageIndex);
    }
}
