/*
 * Walks the main menu: the cursor wraps both ways, and after a choice the menu stays current while
 * it slides out. The records panel opens on the last level raced, and the exit item ends the
 * MIDlet.
 */
package racer2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

import engine.MainCanvas;

public class MainMenuTest {
    @Test
    public void upAndDownWrapAChosenItemOpensAfterTheSlideOutAndExitEndsTheMidlet() {
        MenuScreen menu = Game.mainMenu();
        // Up from item 0 wraps to 3, the last of the four items; down wraps back to 0.
        Game.press(Game.UP);
        assertEquals(3, menu.cursor);
        Game.press(Game.DOWN);
        assertEquals(0, menu.cursor);
        Game.press(Game.DOWN);
        // Item 1 is chosen, and the press returns during the slide-out, phase 2, before the panel
        // replaces the menu.
        Game.press(Game.FIRE);
        assertEquals("sliding out", 2, menu.phase);
        assertSame(menu, MainCanvas.screen);
        MenuPanel records = Game.panel();
        assertEquals(RacerMain.lastLevel, MenuPanel.currentLevel);
        Game.press(Game.BACK);
        menu = Game.menu();
        Game.choose(menu, 3);
        // Item 3 exits; the loop waits until the emulator no longer holds RacerMain as the current
        // MIDlet.
        for (long end = Game.deadline(5); MIDletBridge.getCurrentMIDlet() instanceof RacerMain; ) {
            Game.tick(end, "the MIDlet to end");
        }
        assertTrue(Game.current() != MainCanvas.instance);
    }
}
