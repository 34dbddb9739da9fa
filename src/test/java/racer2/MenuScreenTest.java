/*
 * Builds a twelve-item MenuScreen directly, outside the menu flow, and drives handleKey with
 * key-state bit 64, which moves down, and bit 2, which moves up. It checks that the scroll offset
 * keeps the cursor within the visible rows, including wraps at both ends.
 */
package racer2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;


public class MenuScreenTest {
    @Test
    public void aLongListScrollsWithTheCursorAndWrapsToItsLastPage() {
        Game.start();
        MenuScreen menu = new MenuScreen(false, false);
        menu.owner = (RacerMain) MIDletBridge.getCurrentMIDlet();
        for (int i = 0; i < 12; i++) {
            menu.addItem("item " + i, 0, 0);
        }
        // Phase 1 is the state in which a menu takes keys, the same state Game.menu waits for.
        menu.phase = 1;
        int rows = menu.visibleRows;
        assertTrue("rows " + rows, rows > 1 && rows < 12);
        for (int i = 0; i < rows; i++) {
            menu.handleKey(64, 0);
        }
        // Going down rows times from 0 lands one past the first page, so the view scrolls by
        // exactly one.
        assertEquals(rows, menu.cursor);
        assertEquals(1, menu.scrollOffset);
        for (int i = 0; i < rows; i++) {
            menu.handleKey(2, 0);
        }
        assertEquals(0, menu.scrollOffset);
        menu.handleKey(2, 0);
        assertEquals(11, menu.cursor);
        // Up from item 0 wraps to 11 and shows the last page: with 5 rows the offset is 12 - 5 =
        // 7.
        assertEquals(12 - rows, menu.scrollOffset);
        menu.handleKey(64, 0);
        assertEquals(0, menu.cursor);
        assertEquals(0, menu.scrollOffset);
    }
}
