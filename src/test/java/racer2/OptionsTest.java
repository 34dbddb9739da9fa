/*
 * From the main menu opens Options and works its rows in order: the sound checkbox, the music
 * checkbox, and the volume bar. It checks the static flags in RacerMain and SoundManager.volume
 * after each key, then that back returns to a fresh four-item main menu.
 */
package racer2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class OptionsTest {
    @Test
    public void checkboxesSetSoundAndMusicTheVolumeBarStaysInItsRangeAndBackReturns() {
        MenuScreen main = Game.mainMenu();
        Game.choose(main, 2);
        MenuScreen options = Game.menu();
        assertTrue(RacerMain.soundEnabled);
        // The cursor starts on the sound box, and fire clears it.
        Game.press(Game.FIRE);
        assertFalse(RacerMain.soundEnabled);
        Game.press(Game.DOWN);
        // OK toggles a checkbox the same way fire does.
        Game.press(Game.OK);
        assertFalse(RacerMain.musicEnabled);
        Game.press(Game.FIRE);
        assertTrue(RacerMain.musicEnabled);
        Game.press(Game.DOWN);
        assertEquals(5, options.values[2]);
        Game.press(Game.RIGHT);
        assertEquals(5, options.values[2]);
        assertEquals(100, SoundManager.volume);
        // Five lefts from 5 stop at 1, not 0; volume is the bar value times 20, so 1 gives 20 and
        // 2 gives 40.
        for (int i = 0; i < 5; i++) {
            Game.press(Game.LEFT);
        }
        assertEquals(1, options.values[2]);
        assertEquals(20, SoundManager.volume);
        Game.press(Game.RIGHT);
        assertEquals(40, SoundManager.volume);
        Game.press(Game.BACK);
        assertNotSame(options, Game.menu());
        assertEquals(4, Game.menu().itemCount);
    }
}
