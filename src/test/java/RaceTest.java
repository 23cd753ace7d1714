/*
 * Builds a RaceScreen from static settings and steps it on the test thread, one frame per loop
 * pass. It then checks ranks, laps, elimination, the time budget, gears, walls, the chase camera,
 * slopes and projection. race writes the level, modes and car choices, builds the screen and loads
 * its track. run sets the held keys before each update and advances the frame count. start steps
 * until state 0, which is play. read reaches private fields, and across places a kart between its
 * segment's two edges. The statics carry over between tests, so every test but the projection one
 * resets them through race.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

/**
 * Race rules, run on RaceScreen without the game thread: each frame is RaceScreen.update followed
 * by Game.frameCount++, as Game.tick does, with Game.keyStates as the held keys (1 accelerate, 2
 * brake, 4 and 8 steer).
 */
public class RaceTest
{
    /**
     * The screen under test, rebuilt by race at the start of each race test.
     */
    private RaceScreen r;

    private void race(int level, int carMode, int gameMode) throws Exception
    {
        // Only the device is set up; no MIDlet or game thread runs.
        Emulator.init();
        // No MIDlet runs here, so there is no display to vibrate.
        GameEngine.vibrationOn = false;
        // The screen and its track load read these statics, so they are set before the constructor
        // runs.
        RaceScreen.levelIndex = level;
        RaceScreen.carMode = carMode;
        RaceScreen.gameMode = gameMode;
        RaceScreen.carIndex = 0;
        RaceScreen.selectedCar = 0;
        RaceScreen.playerCar = 0;
        RaceScreen.backgroundIndex = GameView.levelBackgrounds[level];
        // Built with null and no display behind it; the test drives it by calling update.
        r = new RaceScreen(null);
        r.loadTrack();
    }

    private void run(int frames, int keys)
    {
        for(int i = 0; i < frames; i++)
        {
            // Written before every frame, so each update sees exactly the given keys, whatever the
            // last frame left there.
            Game.keyStates = keys;
            r.update();
            Game.frameCount++;
        }
    }

    /** Runs the countdown out; the race itself starts on the 60th frame. */
    private void start()
    {
        // The loop is capped at 100 frames, so a countdown that never ends fails the assert
        // instead of hanging.
        for(int i = 0; i < 100 && r.state != 0; i++)
            run(1, 0);
        assertEquals(0, r.state);
    }

    private static int read(Object owner, String name) throws Exception
    {
        // A Class owner means a static field, read with a null instance, as in
        // read(RaceScreen.class, "bonusCountdown"); any other owner is read as an instance, as in
        // read(r, "gearIndex").
        Field f = (owner instanceof Class ? (Class)owner : owner.getClass()).getDeclaredField(name);
        f.setAccessible(true);
        return f.getInt(owner instanceof Class ? null : owner);
    }

    /** Where the kart is across its segment: 0 on the edge of the even points, 1 on the odd. */
    private float across(Kart k)
    {
        // The track arrays hold two points per node, the even edge then the odd edge, so segment k
        // uses points 2k to 2k+3.
        int i = k.trackIndex * 2;
        // e is twice the midpoint of the even edge, and w is twice the step from that midpoint to
        // the odd edge's.
        float ex = r.trackXs[i] + r.trackXs[i + 2], ez = r.trackZs[i] + r.trackZs[i + 2];
        float wx = r.trackXs[i + 1] + r.trackXs[i + 3] - ex, wz = r.trackZs[i + 1] + r.trackZs[i + 3] - ez;
        // Doubling the kart's position matches the doubled sums, and dividing by the squared
        // length of w gives the fraction: a kart halfway between the edge midpoints gives 0.5.
        return ((2 * k.worldX - ex) * wx + (2 * k.worldZ - ez) * wz) / (wx * wx + wz * wz);
    }

    @Test
    public void theRivalFinishesThreeLapsAndTheResultIsShown() throws Exception
    {
        race(5, 1, 1);
        Kart rival = r.racers[1];
        start();
        for(int i = 0; i < 4000 && r.state == 0; i++)
            run(1, 1);
        // State 3 is the result. The rival's lap is past lapCount, so it has finished, and the
        // player, still racing, is placed second.
        assertEquals(3, r.state);
        assertEquals(r.lapCount + 1, rival.lap);
        assertTrue(r.player.lap >= 2);
        assertEquals(2, RaceScreen.finishPlace);
        assertTrue(RaceScreen.finalTime > 0);
        // The result time is the player's own total even though the player has not finished.
        assertEquals(r.player.totalTime, RaceScreen.finalTime);
    }

    @Test
    public void ranksGoByLapsThenSegmentThenLowerHeight() throws Exception
    {
        race(5, 2, 1);
        Kart[] k = r.racers;
        // Still in the countdown, where nothing moves.
        int[][] lapSegHeight = {{1, 40, 9}, {2, 5, 9}, {1, 40, 3}, {1, 90, 9}};
        // Expected order: k[1] leads with two laps; of those on lap 1, k[3] at segment 90 is
        // second; k[0] and k[2] share segment 40, and k[2]'s smaller distanceToNext (3 against 9)
        // puts it third and k[0] fourth.
        for(int i = 0; i < 4; i++)
        {
            k[i].lap = lapSegHeight[i][0];
            k[i].trackIndex = lapSegHeight[i][1];
            k[i].distanceToNext = lapSegHeight[i][2];
        }
        // A single update recomputes the ranks from these values.
        run(1, 0);
        assertEquals(4, k[0].rank);
        assertEquals(1, k[1].rank);
        assertEquals(3, k[2].rank);
        assertEquals(2, k[3].rank);
    }

    @Test
    public void crossingTheLineAddsALapAndTheLastLapEndsACareerRace() throws Exception
    {
        race(5, 3, 0);
        // Any time beats MAX_VALUE, while a stored speed of 1000 is kept as the best speed.
        GameView.bestTimes[5] = Integer.MAX_VALUE;
        GameView.bestAverageSpeeds[5] = 1000;
        start();
        Kart p = r.player;
        // The lap count goes from 0 to 1 on the first crossing of the line after the start.
        for(int i = 0; i < 100 && p.lap == 0; i++)
            run(1, 1);
        assertEquals(1, p.lap);
        assertTrue(p.trackIndex <= 1);
        // Puts the player before the line on its last lap.
        TrackView.spawnVehicle(r.trackLength - 5);
        p.setMode(1);
        p.lap = r.lapCount;
        // A rival has already finished, so the player arrives second or later.
        r.racers[1].lap = r.lapCount + 1;
        for(int i = 0; i < 100 && r.state == 0; i++)
            run(1, 1);
        assertEquals(r.lapCount + 1, p.lap);
        assertEquals(3, r.state);
        assertEquals(p.rank, RaceScreen.finishPlace);
        assertEquals(p.totalTime, RaceScreen.finalTime);
        // The lower time replaces the stored one; the higher stored speed stays.
        assertEquals(RaceScreen.finalTime, GameView.bestTimes[5]);
        assertEquals(1000, GameView.bestAverageSpeeds[5]);
    }

    @Test
    public void theLastKartIsEliminatedWhenTheOneAheadIsALapUp() throws Exception
    {
        race(5, 2, 1);
        Kart[] k = r.racers;
        start();
        for(int i = 0; i < 200 && (k[0].lap < 1 || k[1].lap < 1 || k[2].lap < 1 || k[3].lap < 1); i++)
            run(1, 1);
        k[0].lap = k[1].lap = k[2].lap = 2;
        run(1, 1);
        assertFalse(k[3].inRace);
        assertTrue(k[0].inRace && k[1].inRace && k[2].inRace);
        float x = k[3].worldX;
        run(10, 1);
        assertEquals(x, k[3].worldX, 0f);
        // Now the player is last among the three left, behind a kart a lap up.
        k[1].lap = k[2].lap = 3;
        run(1, 1);
        assertEquals(3, r.state);
        assertEquals(3, RaceScreen.finishPlace);
    }

    @Test
    public void theTimeBudgetFallsEverySecondFrameGrowsAtCheckpointsAndEndsTheRace() throws Exception
    {
        race(5, 0, 1);
        start();
        int budget = read(RaceScreen.class, "bonusCountdown");
        run(10, 1);
        // Ten frames take 5 off the budget: one unit every second frame.
        assertEquals(budget - 5, read(RaceScreen.class, "bonusCountdown"));
        int checkpoint = GameView.bonusCheckpoints[0][0];
        // The budget is read before each frame, so once the checkpoint is reached, budget holds
        // the value just before the checkpoint frame; that frame may still take 1 off before the
        // bonus is added.
        for(int i = 0; i < 400 && r.player.trackIndex < checkpoint; i++)
        {
            budget = read(RaceScreen.class, "bonusCountdown");
            run(1, 1);
        }
        assertEquals(checkpoint, r.player.trackIndex);
        assertTrue(read(RaceScreen.class, "bonusCountdown") >= budget - 1 + GameView.bonusTimes[0][1]);
        // Parked, the player only waits for the budget to run out.
        TrackView.spawnVehicle(10);
        budget = read(RaceScreen.class, "bonusCountdown");
        int frames = 0;
        while(r.state == 0 && frames < 1000)
        {
            run(1, 0);
            frames++;
        }
        assertEquals(3, r.state);
        // At one unit per two frames, a budget of 30 runs out in about 60 frames, give or take
        // one.
        assertEquals(2 * budget, frames, 1);
    }

    @Test
    public void gearsShiftUpAbove105PercentAndDownBelow100() throws Exception
    {
        race(5, 3, 0);
        Kart p = r.player;
        int[] ratio = p.gearRatios;
        // The speed that counts as 100% at the top gear's ratio.
        int base = p.maxSpeedFixed() * ratio[ratio.length - 1];
        int[] percent = {104, 106, 101, 99};
        int[] gear = {0, 1, 1, 0};
        for(int i = 0; i < percent.length; i++)
        {
            // Dividing by the first gear's ratio makes speed times that ratio the given percent of
            // base; the long keeps base times percent from overflowing.
            p.speed = (int)((long)base * percent[i] / 100 / ratio[0]);
            r.updateGear();
            // 104% stays in gear 0, 106% shifts up to 1, 101% stays in 1 because it lies between
            // the two thresholds, and 99% shifts back down to 0.
            assertEquals("at " + percent[i] + "%", gear[i], read(r, "gearIndex"));
        }
    }

    @Test
    public void wallsTurnAGlancingKartStopAHeadOnOneAndPushItBackOntoTheTrack() throws Exception
    {
        race(5, 0, 1);
        start();
        Kart p = r.player;
        float track = RaceScreen.track.nodes[5].getHeading();
        // Into the wall of the even points (+) and of the odd points (-), at 30 and at 90 degrees.
        for(int deg = -90; deg <= 90; deg += 60)
        {
            TrackView.spawnVehicle(5);
            p.setMode(1);
            // Degrees to radians; -90 and 90 are head-on, -30 and 30 glancing.
            p.travelHeading = p.bodyHeading = track + deg * 0.017453292f;
            p.moveSpeed = 20f;
            p.events = 0;
            float speed = 0f;
            // Runs up to 20 frames, until events shows bit 1 or 2, which this test takes as the
            // wall hit.
            for(int i = 0; i < 20 && (p.events & 3) == 0; i++)
            {
                // The speed before the last frame, so the hit can be shown to slow the kart.
                speed = p.moveSpeed;
                run(1, 0);
                float a = across(p);
                // The kart must stay strictly between the two edges on every frame.
                assertTrue(deg + ": across " + a, a > 0f && a < 1f);
            }
            // Radians to degrees of the travel heading's deviation from the track.
            float off = Math.abs(MathUtil.wrapAngle(p.travelHeading - track)) * 57.29578f;
            if(Math.abs(deg) == 30)
                assertTrue(deg + ": turned to " + off, off < 29f && p.moveSpeed < speed);
            else
                assertEquals(deg + ": stopped", 0f, p.moveSpeed, 0f);
        }
        // A nose 3 units past the wall of the even points, facing it: pushed back onto the line.
        // Segment 8 runs along -z, so a kart facing its wall points along -x.
        Wheel w = RaceScreen.track.nodes[8];
        float[] a = new float[2], b = new float[2], push = new float[2];
        w.getVertex2D(9, a);
        w.getVertex2D(0, b);
        float ex = b[0] - a[0], ez = b[1] - a[1], len = (float)Math.sqrt(ex * ex + ez * ez);
        // n is the edge direction turned a quarter turn, and it points into the track.
        float nx = -ez / len, nz = ex / len, l = p.halfLength, h = p.halfWidth;
        p.bodyHeading = MathUtil.atan2(ex, ez);
        // The centre sits l - 3 inside the wall along n, so the nose at c - n·l is 3 beyond it.
        float[] c = {(a[0] + b[0]) / 2 + nx * (l - 3), (a[1] + b[1]) / 2 + nz * (l - 3)};
        // Corners at ±l along n and ±h across it: the two rear corners first, then the two front
        // ones.
        float[][] shape = {{c[0] - nx * l - nz * h, c[1] - nz * l + nx * h}, {c[0] - nx * l + nz * h, c[1] - nz * l - nx * h},
                {c[0] + nx * l + nz * h, c[1] + nz * l - nx * h}, {c[0] + nx * l - nz * h, c[1] + nz * l + nx * h}};
        assertEquals(1, w.resolveCollision(p, c, shape, push));
        // After the push the centre must be l from the wall along n, so the nose just touches the
        // wall; the tolerance is 0.1.
        assertEquals(l, (c[0] + push[0] - a[0]) * nx + (c[1] + push[1] - a[1]) * nz, 0.1f);
    }

    @Test
    public void drivingForwardIsNotReversedAndTheChaseCameraIsBehind() throws Exception
    {
        race(5, 0, 1);
        Kart p = r.player;
        start();
        float[] cam = new float[3];
        for(int i = 0; i < 2000 && r.state == 0; i++)
        {
            // The AI's input drives the player, so the lap is driven without steering by the test.
            run(1, p.computeAiInput());
            assertFalse("frame " + i, p.reversed);
            TrackView.camera.getPosition(cam);
            // The forward direction of the body heading on the x, z plane is (cos, -sin).
            float fx = (float)Math.cos(p.bodyHeading), fz = (float)-Math.sin(p.bodyHeading);
            float dx = p.worldX - cam[0], dz = p.worldZ - cam[2];
            // behind is the distance along the heading from the camera to the kart; side is the
            // sideways offset.
            float behind = dx * fx + dz * fz, side = dz * fx - dx * fz;
            // 60 behind, and one frame's travel more while the camera catches up.
            assertTrue("frame " + i + " behind " + behind, behind > 59f && behind < 60f + p.moveSpeed + 10f);
            assertTrue("frame " + i + " side " + side, Math.abs(side) < 15f);
            // The camera rides 35 above the kart, with a tolerance of 6.
            assertEquals(35f, cam[1] - p.worldY, 6f);
        }
        assertEquals("the lap was driven", 2, p.lap);
        // Turned round, it is.
        TrackView.spawnVehicle(20);
        p.setMode(1);
        // Adding pi points the kart against the track's direction.
        p.travelHeading = p.bodyHeading = RaceScreen.track.nodes[20].getHeading() + 3.1415927f;
        run(1, 0);
        assertTrue(p.reversed);
    }

    @Test
    public void aSegmentsSlopeIsItsRiseOverItsHorizontalLength() throws Exception
    {
        race(5, 0, 1);
        int checked = 0;
        for(int i = 0; i < RaceScreen.track.nodes.length; i++)
        {
            int a = i * 2, b = a + 2;
            // The shift binds looser than the addition, so this is the sum halved on the int
            // arrays: 3 + 4 >> 1 gives 3.
            float dx = (r.trackXs[b] + r.trackXs[b + 1] >> 1) - (r.trackXs[a] + r.trackXs[a + 1] >> 1);
            float dz = (r.trackZs[b] + r.trackZs[b + 1] >> 1) - (r.trackZs[a] + r.trackZs[a + 1] >> 1);
            float rise = r.trackHeights[b] - r.trackHeights[a];
            // Within 10 of the x axis the length is taken as the x run alone.
            if(Math.abs(dz) > 10 && rise != 0)
            {
                // Slope in degrees: atan of rise over the horizontal length of the midline step.
                double slope = Math.toDegrees(Math.atan(rise / Math.sqrt(dx * dx + dz * dz)));
                assertEquals("node " + i, slope, RaceScreen.track.nodes[i].getSlopeAngle(), 1e-3);
                checked++;
            }
        }
        // Ensures the filter left at least one node to check.
        assertTrue(checked > 0);
    }

    @Test
    public void aPointAheadProjectsAlikeWhereverTheCameraStands()
    {
        CameraRig atOrigin = new CameraRig(), away = new CameraRig();
        atOrigin.setTarget(0, 0, -1);
        // Both camera and point are moved by (300, 40, -500), and the camera still looks one unit
        // along -z.
        away.setPosition(300, 40, -500, 0);
        away.setTarget(300, 40, -501);
        float[] a = {10, 5, -100, 1}, b = {310, 45, -600, 1};
        atOrigin.worldToScreen(a);
        away.worldToScreen(b);
        // worldToScreen works in place on x, y, z and w, so equal arrays mean equal projections.
        assertArrayEquals(a, b, 1e-3f);
    }
}
