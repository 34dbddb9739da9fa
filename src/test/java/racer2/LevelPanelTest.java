/*
 * Through the real menus, opens the level panel, slides left and right across its levels, and
 * starts a race with fire. It then checks the bookkeeping in RacerMain.
 */
package racer2;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import engine.MainCanvas;

public class LevelPanelTest {
    @Test
    public void leftAndRightWrapThroughTheLevelsAndFireStartsTheRace() {
        MenuScreen main = Game.mainMenu();
        Game.choose(main, 0);
        assertEquals("without the tutorial ticked the panel opens on level 1", 1, Game.panel().currentLevel);
        // From level 1, left goes to 0 and then wraps to 5; right from 5 wraps to 0, then 1, then
        // 2.
        assertEquals(0, Game.slide(Game.LEFT));
        assertEquals(5, Game.slide(Game.LEFT));
        assertEquals(0, Game.slide(Game.RIGHT));
        Game.slide(Game.RIGHT);
        assertEquals(2, Game.slide(Game.RIGHT));
        Game.press(Game.FIRE);
        RaceScreen race = Game.racing(20);
        assertEquals(2, RacerMain.currentTrack);
        assertEquals(1, RacerMain.raceCounts[2]);
        assertEquals(2, RacerMain.lastLevel);
        // lastCarIndex 3 makes the fourth car the one Game.steer treats as the player's.
        assertEquals(3, RaceScreen.lastCarIndex);
        assertEquals(race, MainCanvas.screen);
    }
}
