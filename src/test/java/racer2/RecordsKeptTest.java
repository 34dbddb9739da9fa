/*
 * Changes two options, races level 3, quits and exits the MIDlet. It then overwrites the static
 * fields in RacerMain by hand and restarts the MIDlet on the same in-memory record store. The new
 * start must read back the saved sound flag, slotZeroEnabled, race count and last level.
 */
package racer2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;

import engine.MainCanvas;

public class RecordsKeptTest {
    @Test
    public void recordsAndOptionsOfOneRunAreReadByTheNextStart() {
        MenuScreen main = Game.mainMenu();
        Game.choose(main, 2);
        MenuScreen options = Game.menu();
        // Fire on the first row clears sound; the row at item 3 is then chosen as well.
        Game.press(Game.FIRE);
        Game.choose(options, 3);
        Game.press(Game.BACK);
        Game.race(Game.menu(), 3);
        Game.press(Game.BACK);
        Game.choose(Game.menu(), 1);
        Game.choose(Game.menu(), 3);
        for (long end = Game.deadline(5); MIDletBridge.getCurrentMIDlet() instanceof RacerMain; ) {
            Game.tick(end, "the MIDlet to end");
        }
        MainCanvas first = MainCanvas.instance;
        // These statics outlive the MIDlet in the JVM, so they are set opposite to what was saved;
        // only a reload from the store can restore the asserted values.
        RacerMain.soundEnabled = true;
        RacerMain.slotZeroEnabled = false;
        RacerMain.raceCounts[3] = 0;
        RacerMain.lastLevel = 1;
        // The host starts the MIDlet again, with the same record store.
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        // The wait needs both a new canvas instance and its intro screen.
        for (long end = Game.deadline(10); MainCanvas.instance == first || !(MainCanvas.screen instanceof SplashScreen); ) {
            Game.tick(end, "the next start");
        }
        assertNotSame(first, MainCanvas.instance);
        assertFalse(RacerMain.soundEnabled);
        assertTrue(RacerMain.slotZeroEnabled);
        assertEquals(1, RacerMain.raceCounts[3]);
        assertEquals(3, RacerMain.lastLevel);
    }
}
