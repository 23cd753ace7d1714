import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The shipped data: every level the career reaches loads with its art and builds its nodes, and
 * the text table holds every text the game shows.
 */
public class DataTest
{
    @Test
    public void everyCareerLevelLoadsAndBuildsItsNodes() throws Exception
    {
        Emulator.init();
        RaceScreen race = new RaceScreen(null);
        RaceScreen.carMode = 3;
        for(int group = 0; group < GameView.groups.length; group++)
            for(int stage = 0; stage < GameView.groups[group].length; stage++)
            {
                RaceScreen.levelIndex = GameView.groups[group][stage];
                RaceScreen.backgroundIndex = GameView.levelBackgrounds[RaceScreen.levelIndex];
                race.loadTrack();
                assertTrue(race.trackLength > 100);
                assertEquals(race.trackLength - 1, RaceScreen.track.nodes.length);
                // The grid stands on the track: each kart is on a segment, inside its edges.
                for(int i = 0; i < race.racers.length; i++)
                {
                    Kart kart = race.racers[i];
                    Wheel node = RaceScreen.track.nodes[kart.segIndex];
                    float dx = kart.position[0] - node.centerX();
                    float dz = kart.position[2] - node.centerZ();
                    assertTrue("level " + RaceScreen.levelIndex, dx * dx + dz * dz < 100 * 100);
                }
            }
    }

    @Test
    public void textTableHoldsTheShownTexts() throws Exception
    {
        Emulator.init();
        java.lang.reflect.Method load = Game.class.getDeclaredMethod("loadTexts");
        load.setAccessible(true);
        load.invoke(null);
        int[] ids = {71, 72, 73, 87, 92, 93, 94, 95, 96, 117, 125, Game.TEXT_LOADING, Game.TEXT_FINALE};
        for(int i = 0; i < ids.length; i++)
            assertTrue("text " + ids[i], Game.textTable[ids[i]].trim().length() > 0);
    }
}
