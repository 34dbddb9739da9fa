/*
 * Drives the game from the main menu through the tutorial level to its end. The test enables slot
 * zero in a submenu, picks level 0 and ticks until a RaceScreen appears. Then it ticks until the
 * screen changes: in state 4 it counts text boxes and dismisses them, and in state 2 it steers.
 */
package racer2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import engine.GameScreen;
import engine.MainCanvas;

public class TutorialTest {
    @Test
    public void oneCarATextBoxAtTheStartAndEachWaypointAndOkAfterTheLapLeaves() {
        MenuScreen main = Game.mainMenu();
        Game.choose(main, 2);
        Game.choose(Game.menu(), 3);
        // Option 3 of the menu reached through option 2 sets slot zero enabled, and the test
        // checks this before going back.
        assertTrue(RacerMain.slotZeroEnabled);
        Game.press(Game.BACK);
        Game.choose(Game.menu(), 0);
        assertEquals(0, Game.panel().currentLevel);
        Game.press(Game.FIRE);
        // Ticks until the race screen appears, failing with "the tutorial" once the deadline
        // passes.
        for (long end = Game.deadline(10); !(MainCanvas.screen instanceof RaceScreen); ) {
            Game.tick(end, "the tutorial");
        }
        RaceScreen race = (RaceScreen) MainCanvas.screen;
        assertEquals(1, race.cars.length);
        int boxes = 0;
        for (long end = Game.deadline(120); MainCanvas.screen == race; Game.tick(end, "the tutorial's end")) {
            if (race.raceState == 4) {
                // Each box's index must equal car 0's checkpoint count: the first box shows at 0
                // checkpoints, then one box appears per waypoint reached.
                assertEquals("box at waypoint", boxes++, race.carCheckpoints[0]);
                Game.up(Game.LEFT);
                Game.up(Game.RIGHT);
                Game.press(Game.OK);
                // State 7 follows the last box; after racing(5), at least 2900 game-time units
                // must have passed since the countdown started.
                if (race.raceState == 7) {
                    long countdown = race.countdownStart;
                    Game.racing(5);
                    assertTrue(GameScreen.gameTime - countdown >= 2900);
                }
            } else if (race.raceState == 2) {
                Game.steer(race);
            }
        }
        // Five boxes means the start plus four waypoints.
        assertEquals(5, boxes);
        assertFalse(RacerMain.raceActive);
        Game.menu();
    }
}
