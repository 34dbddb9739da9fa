/*
 * Runs a whole level-1 race through the real game loop, with the test steering the player's car
 * toward its next target point every poll. It then checks the laps, waits for the results state,
 * and checks that the new time entered the best-time table and was written to the record store.
 * Fire then leaves for the winner's text screen or the menu.
 */
package racer2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

import engine.MainCanvas;

public class RaceTest {
    @Test
    public void lightsRaceAndResultsWithTheTimeRecordedInOrderAndSaved() throws Exception {
        MenuScreen main = Game.mainMenu();
        // With three best times seeded, the new time must land in the middle, giving {1000, time,
        // 599990} with the last entry dropped.
        RacerMain.bestTimes[1] = new long[]{1000, 599990, 599990};
        Game.choose(main, 0);
        Game.panel();
        Game.press(Game.FIRE);
        for (long end = Game.deadline(10); !(MainCanvas.screen instanceof RaceScreen); ) {
            Game.tick(end, "the race");
        }
        RaceScreen race = (RaceScreen) MainCanvas.screen;
        assertEquals("start lights", 1, race.raceState);
        Game.racing(10);
        // tick sleeps 20 ms, so steering is re-aimed about every 20 ms; the 150 s deadline covers
        // the whole race.
        for (long end = Game.deadline(150); race.raceState == 2; ) {
            Game.steer(race);
            Game.tick(end, "the finish");
        }
        // Releasing both keys keeps them from staying held for later tests in the same JVM.
        Game.up(Game.LEFT);
        Game.up(Game.RIGHT);
        assertEquals(4, race.carLaps[3]);
        for (int i = 0; i < 3; i++) {
            assertTrue("computer car " + i + " laps " + race.carLaps[i], race.carLaps[i] >= 3);
        }
        for (long end = Game.deadline(10); race.raceState != 6; ) {
            Game.tick(end, "the results");
        }
        assertArrayEquals(new long[]{1000, race.totalLapTime, 599990}, RacerMain.bestTimes[1]);
        RecordStore store = RecordStore.openRecordStore("records", false);
        // Record 1 is searched for the time as DataOutputStream's 8 big-endian bytes.
        assertTrue("saved", contains(store.getRecord(1), race.totalLapTime));
        Game.press(Game.FIRE);
        for (long end = Game.deadline(5); MainCanvas.screen == race; ) {
            Game.tick(end, "the race to end");
        }
        Class<?> next = RaceScreen.carPlaces[3] == 1 ? TextScreen.class : MenuScreen.class;
        assertEquals(next, MainCanvas.screen.getClass());
    }

    private static boolean contains(byte[] data, long value) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new DataOutputStream(bytes).writeLong(value);
        // ISO-8859-1 maps each byte to one char, so the substring search is a byte search.
        return new String(data, "ISO-8859-1").contains(new String(bytes.toByteArray(), "ISO-8859-1"));
    }
}
