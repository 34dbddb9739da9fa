/*
 * Checks FixedMath's 16.16 fixed-point results, where 65536 stands for one, against the figures
 * the intro and the menu panel animate with. It also checks MainCanvas.wrapText line breaking in
 * the game's font.
 */
package racer2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import engine.FixedMath;
import engine.GameScreen;
import engine.MainCanvas;

public class EngineTest {
    @Test
    public void fixedMathGivesTheWorkedExamplesOfTheIntroAndThePanel() {
        // SplashScreen: the car (32 high, resting at 55) starts at -16 and settles at 55
        for (int t = 0; t <= 1200; t += 1200) {
            // The loop runs only for t = 0 and t = 1200. At 0 the factor (1)^3 * 71 * cos(0) gives
            // 55 - 71 = -16, and at 1200 the factor is 0, giving 55.
            int x = 55 - FixedMath.toInt(FixedMath.mul(FixedMath.mul(FixedMath.pow(FixedMath.div(1200 - t, 1200L), 3L),
                    FixedMath.toFixed(16 + 55)), FixedMath.cos(FixedMath.mul(514730L, FixedMath.div(t, 1200L)))));
            assertEquals(t == 0 ? -16 : 55, x);
        }
        // The third argument allows an error of 2 units of 1/65536.
        assertEquals(-65536, FixedMath.cos(205887), 2);
        assertEquals(65536, FixedMath.sin(FixedMath.mul(514730L, 65536)), 2);
        // MenuPanel: width 240 at 100 of 400 gives 180
        assertEquals(180, FixedMath.toInt(240 * (65536L - FixedMath.div(100, 400))));
        // 600 / 1200 is 0.5, and 0.5 cubed is 0.125, or 8192.
        assertEquals(8192, FixedMath.pow(FixedMath.div(600, 1200), 3));
        assertEquals(3, FixedMath.abs(-3));
    }

    @Test
    public void wrapTextKeepsLinesWithinTheWidthAndHonoursBreaksOnlyWhenAsked() {
        Game.start();
        String text = "the cars always accelerate and the player steers round the track";
        // The width is exactly that of three words, so several lines are forced and each must fit.
        int width = GameScreen.font.stringWidth("the cars always");
        String[] lines = MainCanvas.wrapText(text, width, false);
        StringBuffer joined = new StringBuffer();
        for (int i = 0; i < lines.length; i++) {
            assertTrue(lines[i], GameScreen.font.stringWidth(lines[i]) <= width);
            joined.append(i > 0 ? " " : "").append(lines[i]);
        }
        // Rejoining with single spaces must rebuild the text, so breaks fall only at spaces and
        // drop them.
        assertEquals(text, joined.toString());
        assertTrue(lines.length > 3);
        assertArrayEquals(new String[]{"one", "two three"}, MainCanvas.wrapText("one\ntwo three", 500, true));
        // Without the flag a newline is treated like a space.
        assertArrayEquals(new String[]{"one two three"}, MainCanvas.wrapText("one\ntwo three", 500, false));
    }
}
