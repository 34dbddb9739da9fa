/*
 * After racing level 4 and quitting, opens the records panel from main-menu item 1. It checks that
 * the panel starts on the last level raced and wraps between 1 and 5 without showing level 0.
 */
package racer2;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class RecordsPanelTest {
    @Test
    public void opensOnTheLastLevelRacedSkipsLevelZeroAndBackReturns() {
        MenuScreen main = Game.mainMenu();
        Game.race(main, 4);
        Game.press(Game.BACK);
        Game.choose(Game.menu(), 1);
        main = Game.menu();
        assertEquals(4, RacerMain.lastLevel);
        Game.choose(main, 1);
        assertEquals(4, Game.panel().currentLevel);
        assertEquals(5, Game.slide(Game.RIGHT));
        // Right from 5 wraps to 1, and left from 1 wraps back to 5.
        assertEquals(1, Game.slide(Game.RIGHT));
        assertEquals(5, Game.slide(Game.LEFT));
        Game.press(Game.BACK);
        assertEquals(4, Game.menu().itemCount);
    }
}
