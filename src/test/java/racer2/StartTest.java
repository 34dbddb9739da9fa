/*
 * Watches the intro from boot, checking that its private phase only rises and that each of phases
 * 1 to 6 is seen. It then checks that the intro holds phase 6 until a key arrives, after which it
 * stops running and the four-item main menu appears.
 */
package racer2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import engine.MainCanvas;

public class StartTest {
    @Test
    public void introRunsItsPhasesWaitsForAKeyAndEndsInTheMainMenu() {
        Game.start();
        for (long end = Game.deadline(10); !(MainCanvas.screen instanceof SplashScreen); ) {
            Game.tick(end, "the intro");
        }
        SplashScreen splash = (SplashScreen) MainCanvas.screen;
        int last = 0;
        int seen = 0;
        // Phases are sampled every 20 ms, so a phase lasting less than that can be missed and fail
        // the mask check.
        for (long end = Game.deadline(30); last < 6; ) {
            int phase = (Integer) Game.field(splash, "phase");
            assertTrue("phase " + phase + " after " + last, phase >= last);
            seen |= 1 << phase;
            last = phase;
            Game.tick(end, "phase 6");
        }
        // 126 is binary 1111110, bits 1 to 6; phase 0 need not be seen.
        assertEquals("phases 1 to 6", 126, seen & 126);
        // Two idle seconds show that phase 6 waits for a key rather than ending on a timer.
        Game.sleep(2000);
        assertEquals(6, Game.field(splash, "phase"));
        assertSame(splash, MainCanvas.screen);
        Game.press(Game.FIRE);
        MenuScreen menu = Game.menu();
        assertFalse(splash.running);
        assertEquals(4, menu.itemCount);
    }
}
