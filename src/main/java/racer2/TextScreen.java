/*
 * Shows wrapped text or a centred image, with a selection moved by keys and by held-key repeat.
 * When animated, phase 0 fades side bars in, phase 1 takes keys, phase 2 fades out after a
 * confirming key, and phase 3 stops once that key has gone to owner. Other keys reach owner at
 * once, flagged false.
 */
package racer2;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Menu or text screen with an optional fade-in and fade-out, a scrollable selection
 * with key repeat, and an optional centred image. Key presses are forwarded to the owner
 * via onMenuItem().
 */
public final class TextScreen extends engine.GameScreen {
    public int selectedIndex;
    public int textScroll;
    public long lastKeyTime;
    public int keyRepeatDelay;
    private String[] lines;
    /**
     * Phase 0 is fade-in, 1 interactive, 2 fade-out, 3 finished; phaseTime counts time within the
     * phase.
     */
    int phase;
    int phaseTime;
    int phaseDuration;
    /**
     * Confirming key held back until the fade-out ends.
     */
    private int pendingKey;
    public RacerMain owner;
    private boolean animated;
    Image image;
    private boolean paused;

    public TextScreen(boolean animated) {
        super(false);
        selectedIndex = 0;
        textScroll = 0;
        lastKeyTime = gameTime;
        keyRepeatDelay = 300;
        lines = null;
        phase = 0;
        phaseTime = 0;
        phaseDuration = 1200;
        owner = null;
        this.animated = animated;
        if (!animated) {
            // Without animation the fade-in is skipped.
            phase = 1;
        }
    }

    public final void setImage(Image img) {
        // With animation off, render draws the image rather than side bars, and phase 2 ends on
        // the next update.
        image = img;
        animated = false;
    }

    public final void setText(String text, int scroll) {
        if (text != null) {
            // Null text keeps the previous lines; the scroll is applied either way.
            lines = engine.MainCanvas.wrapText(text, engine.GameScreen.screenWidth, true);
        }
        textScroll = scroll;
    }

    public final void handleKey(int keyCode, int action) {
        // Keys are ignored outside phase 1.
        if (phase == 1) {
            if ((keyCode & 0x40) != 0) {
                selectedIndex++;
            } else if ((keyCode & 2) != 0) {
                selectedIndex--;
                if (selectedIndex < 0) {
                    selectedIndex = 0;
                }
            }
            if (owner != null && !paused) {
                // 0x2000, 0x4000, or 0x100 when there is no text, starts the fade-out, and owner
                // gets the key later with true.
                if ((keyCode & 0x2000) != 0 || (keyCode & 0x4000) != 0 || ((keyCode & 0x100) != 0 && lines == null)) {
                    pendingKey = keyCode;
                    phase = 2;
                } else {
                    owner.onMenuItem(0, keyCode, false);
                }
            }
            lastKeyTime = gameTime;
            requestRedraw();
        }
    }

    public final void update() {
        // Repeats every keyRepeatDelay while bit 0x40 or bit 2 is held; lastKeyTime resets even
        // with no key held.
        if (gameTime - lastKeyTime > keyRepeatDelay) {
            if ((engine.GameScreen.keyStates & 0x40) != 0) {
                selectedIndex++;
                requestRedraw();
            } else if ((engine.GameScreen.keyStates & 2) != 0) {
                selectedIndex--;
                if (selectedIndex < 0) {
                    selectedIndex = 0;
                }
                requestRedraw();
            }
            lastKeyTime = gameTime;
        }
        phaseTime = (int) (phaseTime + engine.GameScreen.frameDelta);
        switch (phase) {
            case 0:
                if (phaseTime >= phaseDuration) {
                    phase = 1;
                    phaseTime = 0;
                }
                requestRedraw();
                return;
            case 1:
                phaseTime = 0;
                return;
            case 2:
                // Moves to phase 3 and calls owner once with the held key and true.
                if (phaseTime >= phaseDuration || !animated || lines == null) {
                    phase++;
                    owner.onMenuItem(0, pendingKey, true);
                }
                requestRedraw();
                return;
            default:
                return;
        }
    }

    public final void render(Graphics g) {
        if (animated) {
            switch (phase) {
                case 0:
                    // Tint percent: 600 of 1200 gives 50, reversed during the fade-out.
                    SplashScreen.drawSideBarsTinted(g, (phaseTime * 100) / phaseDuration);
                    break;
                case 1:
                    SplashScreen.drawSideBars(g);
                    break;
                case 2:
                    SplashScreen.drawSideBarsTinted(g, 100 - ((phaseTime * 100) / phaseDuration));
                    break;
            }
        } else {
            g.setColor(engine.GameScreen.backgroundColor);
            g.fillRect(0, 0, engine.GameScreen.screenWidth, engine.GameScreen.screenHeight);
            if (image != null) {
                // Anchor 3 equals Graphics.HCENTER | Graphics.VCENTER, centring the image.
                engine.GameScreen.drawRegion(g, image, 0, 0, image.getWidth(), image.getHeight(),
                          engine.GameScreen.screenWidth / 2, engine.GameScreen.screenHeight / 2, 3);
            }
        }
        if (phase == 1 && lines != null) {
            // The selection is replaced by what drawTextBox returns; handleKey and update only
            // clamp it at zero.
            selectedIndex = drawTextBox(g, lines, selectedIndex, 0, 0, 0, 0, textScroll, false);
        }
    }

    /**
     * While paused, key presses still move the selection but are not dispatched to the owner.
     */
    public final void setPaused(boolean paused) {
        this.paused = paused;
    }
}
