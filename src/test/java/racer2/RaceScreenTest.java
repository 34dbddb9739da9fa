/*
 * Builds RaceScreen objects directly and steps them by calling update, setting frame times by hand
 * instead of running the game loop. It checks that computer cars lap by themselves, how places are
 * ranked, the star key's reset to a waypoint, and time formatting. The race helper sets raceState
 * 2 after startRace, skipping the start lights.
 */
package racer2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import engine.GameScreen;

public class RaceScreenTest {
    /** A level's race, racing, built as the program builds it, but stepped by the test. */
    private static RaceScreen race(int level) {
        RacerMain.soundEnabled = false;
        Game.start();
        RacerMain.currentTrack = level;
        RaceScreen race = new RaceScreen(level);
        race.startRace();
        race.raceState = 2;
        return race;
    }

    @Test
    public void onEveryTrackTheComputerCarsLapByThemselves() {
        for (int level = 1; level <= 5; level++) {
            RaceScreen race = race(level);
            // The loop sets frameDelta and the shared gameTime itself, 40 ms per pass, as the game
            // loop would. It stops once the slowest of cars 0 to 2 has three laps, or after 90
            // simulated seconds.
            for (int t = 0; t < 90000 && Math.min(race.carLaps[0], Math.min(race.carLaps[1], race.carLaps[2])) < 3; t += 40) {
                GameScreen.frameDelta = 40;
                GameScreen.gameTime += 40;
                race.update();
            }
            for (int i = 0; i < 3; i++) {
                assertTrue("level " + level + " car " + i + " laps " + race.carLaps[i], race.carLaps[i] >= 3);
            }
            // Each level's race is released before the next one is built.
            race.releaseResources();
        }
    }

    private static void place(Car car, int x, int y) {
        car.posX = (long) x << 10;
        car.posY = (long) y << 10;
    }

    @Test
    public void placesGoByLapsThenWaypointThenDistance() {
        RaceScreen race = race(1);
        // Car 0 leads on laps alone. Car 1 beats cars 2 and 3 on waypoint, 3 against 2. Cars 2 and
        // 3 tie there, so distance to waypoint 2 decides: car 2 is 60 px from its centre and car 3
        // is 100 px.
        race.carLaps[0] = 2;
        race.carLaps[1] = race.carLaps[2] = race.carLaps[3] = 1;
        race.carCheckpoints[0] = 8;
        race.carCheckpoints[1] = 3;
        race.carCheckpoints[2] = race.carCheckpoints[3] = 2;
        place(race.cars[0], 100, 300);
        place(race.cars[1], 200, 300);
        // waypoint 2 is centred on pixel (376, 160)
        place(race.cars[2], 376, 100);
        place(race.cars[3], 376, 60);
        race.update();
        assertArrayEquals(new int[]{1, 2, 3, 4}, RaceScreen.carPlaces);
    }

    @Test
    public void starPutsThePlayerBackAtItsLastWaypointAndStalledComputerCarsToo() {
        RaceScreen race = race(1);
        race.carCheckpoints[3] = 2;
        // The star key code 42 arrives as the second argument, with no key-state bits set.
        race.handleKey(0, Game.STAR);
        race.update();
        // waypoint 1 is {32, 5, 1, 7}: its centre tile is (32, 8)
        assertEquals(32, race.cars[3].posX >> 13);
        assertEquals(8, race.cars[3].posY >> 13);
        assertTrue(race.cars[3].recentlyHit);

        Car stalled = race.cars[0];
        stalled.throttle = 0;
        stalled.velX = stalled.velY = 0;
        race.carPrevPositions[0][0] = stalled.posX;
        race.carPrevPositions[0][1] = stalled.posY;
        // The car stands still at its remembered position, and the last check is moved 2001 ms
        // into the past so the stall check falls due.
        race.lastCheckTime = GameScreen.gameTime - 2001;
        race.update();
        race.update();
        // car 0 starts on the line, so it goes back to waypoint 0, {16, 5, 1, 7}
        assertEquals(16, stalled.posX >> 13);
        assertEquals(8, stalled.posY >> 13);
        assertTrue(stalled.recentlyHit);
    }

    @Test
    public void formatTimeGivesMinutesSecondsAndHundredths() {
        assertEquals("1'23\"45", RaceScreen.formatTime(83450));
        assertEquals("0'05\"00", RaceScreen.formatTime(5000));
    }
}
