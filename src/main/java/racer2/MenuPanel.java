/*
 * Draws a level-select or records panel that slides sideways between entries, run by a four-step
 * state in update: 0 slides the panel in over stateDuration ms, 1 waits for keys, 2 slides it out,
 * and 3 either swaps in the entry picked by cursorLevel or, when leaving, hands the saved keys to
 * the game. handleKey acts only in the waiting step and sets the direction and the next step.
 * render reads state, stateTimer and visible to place and tint everything. currentLevel and
 * cursorLevel are static, so every instance shares them and each constructor resets them.
 */
package racer2;

import engine.FixedMath;
import engine.GameScreen;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class MenuPanel extends GameScreen {
    /**
     * Receives onMenuItem calls; while it is null, the select and leave keys do nothing.
     */
    public RacerMain game = null;

    int state = 0;
    /**
     * Milliseconds spent in the current state, summed from frameDelta; render divides it by
     * stateDuration to get the slide and fade fractions.
     */
    int stateTimer = 0;
    int stateDuration = 400;

    /**
     * Key mask saved when leaving the menu and passed to game.onMenuItem once the slide-out ends.
     */
    private int pendingKeys;

    /**
     * Entry whose content is drawn. It takes cursorLevel's value only when a slide-out ends, so
     * the old entry stays on screen while it leaves.
     */
    public static int currentLevel = 0;
    /**
     * Entry picked by the keys, which changes at once. The keys wrap it within 0..5 on the level
     * panel and skip 0 on the records panel.
     */
    public static int cursorLevel = 0;

    Image levelImage;
    /**
     * True moves content leftwards: it enters from the right in state 0 and leaves to the left in
     * state 2. Going back sets it false, which mirrors both slides.
     */
    boolean slideRight = true;

    /**
     * Six-frame strip built by layout for the level panel only; frames 0..4 follow levels 1..5 and
     * frame 5 stands for level 0.
     */
    Sprite carPreview = null;
    Sprite carSprite;

    int panelGap;

    int bottomMargin = 80;

    int previewHeight = 0;

    /**
     * Marks a fading entry or exit: render tints the side bars and header only while it is set. It
     * starts true for the first slide-in, is cleared once idle, stays false for cursor moves and
     * is set again when leaving.
     */
    boolean visible = true;

    private boolean levelPanel;

    private int rowHeight = 21;

    public MenuPanel(boolean levelPanel) {
        super(false);
        this.levelPanel = levelPanel;

        // The level panel may start on level 0 only when slotZeroEnabled. The records panel
        // resumes lastLevel and never uses 0.
        if (levelPanel) {
            if (RacerMain.slotZeroEnabled) {
                currentLevel = 0;
                cursorLevel = 0;
            } else {
                currentLevel = 1;
                cursorLevel = 1;
            }
            loadLevelImage(currentLevel);
        } else {
            if (RacerMain.lastLevel > 0) {
                currentLevel = RacerMain.lastLevel;
                cursorLevel = RacerMain.lastLevel;
            } else {
                currentLevel = 1;
                cursorLevel = 1;
            }
        }

        // The shared images are cached on RacerMain, so later panels reuse them instead of loading
        // again.
        if (RacerMain.menuImage == null) {
            RacerMain.menuImage = RacerMain.resources.loadImage(6);
        }
        if (RacerMain.menuIcons == null) {
            RacerMain.menuIcons = RacerMain.resources.loadImage(8);
        }

        Image sprite = RacerMain.resources.loadImage(5);
        // Each frame is half the image wide, giving the two frames paintHeader draws at the left
        // and right ends of the header.
        carSprite = new Sprite(sprite, sprite.getWidth() / 2, sprite.getHeight());
    }

    private void loadLevelImage(int level) {
        // Levels 0 to 5 request resources 500 to 505.
        levelImage = RacerMain.resources.loadImage(500 + level);
    }

    /**
     * Must run before a level panel's first slide-out ends, because update then sets the preview
     * frame without a null check.
     */
    public final void layout() {
        if (levelPanel) {
            Image spr = RacerMain.resources.loadImage(7);
            carPreview = new Sprite(spr, spr.getWidth() / 3, spr.getHeight() / 2);
            previewHeight = carPreview.getHeight();
            int contentHeight = rowHeight + 3 * GameScreen.lineSpacing + previewHeight + GameScreen.lineSpacing + bottomMargin;
            // Leftover height split into five gaps. Example: screenHeight 320, lineSpacing 16 and
            // previewHeight 40 give 21 + 48 + 40 + 16 + 80 = 205, so the gap is 23. It goes negative
            // when the content is taller than the screen.
            panelGap = (GameScreen.screenHeight - contentHeight) / 5;

            if (currentLevel > 0) {
                carPreview.setFrame(currentLevel - 1);
            } else {
                carPreview.setFrame(5);
            }
        } else {
            // The records panel splits its leftover height into four gaps; screenHeight 320 and
            // fontHeight 16 give (320 - 21 - 96) / 4 = 50.
            panelGap = (GameScreen.screenHeight - rowHeight - 6 * GameScreen.fontHeight) / 4;
        }
    }

    public final void onHide() {
    }

    public final void handleKey(int keyMask, int unused) {
        // Keys are ignored while sliding or swapping, so one press moves exactly one entry.
        if (state != 1) return;

        if ((keyMask & 4) != 0) {
            if (levelPanel) {
                // The level panel wraps 0 back to 5; the records panel wraps 1 back to 5.
                cursorLevel = --cursorLevel < 0 ? 5 : cursorLevel;
            } else {
                cursorLevel = --cursorLevel < 1 ? 5 : cursorLevel;
            }
            slideRight = false;
            visible = false;
            state = 2;
        } else if ((keyMask & 32) != 0) {
            // Forward wraps 5 to 0, and the records panel then skips 0 to 1.
            cursorLevel = ++cursorLevel % 6;
            if (!levelPanel && cursorLevel == 0) {
                cursorLevel = 1;
            }
            slideRight = true;
            visible = false;
            state = 2;
        }

        // Bits 256 and 8192 select the current entry at once and keep this state. Bit 16384 starts
        // a fading slide-out and saves the mask for update's state 3. This branch is the only way
        // visible can be true in state 3, so the call there always has a game.
        if (game != null) {
            if ((keyMask & 256) != 0 || (keyMask & 8192) != 0) {
                game.onMenuItem(currentLevel, keyMask, true);
            } else if ((keyMask & 16384) != 0) {
                slideRight = true;
                pendingKeys = keyMask;
                state = 2;
                visible = true;
            }
        }

        // Redraws even for unused keys, since the idle state never redraws on its own.
        requestRedraw();
    }

    public final void update() {
        // The timer runs in every state; state 1 and the swap branch of state 3 reset it.
        stateTimer = (int) (stateTimer + GameScreen.frameDelta);

        switch (state) {
            case 0:
                // Once stateDuration ms have passed the panel is at rest, and the reset drops any
                // leftover time.
                if (stateTimer >= stateDuration) {
                    state = 1;
                    stateTimer = 0;
                }
                requestRedraw();
                break;

            // Idle: the timer is held at 0 and nothing is redrawn here; handleKey requests
            // redraws.
            case 1:
                visible = false;
                stateTimer = 0;
                break;

            case 2:
                if (stateTimer >= stateDuration) {
                    // The picked entry becomes the drawn one only now, after the old one is fully
                    // off screen.
                    currentLevel = cursorLevel;
                    state = 3;
                }
                requestRedraw();
                break;

            case 3:
                // visible marks leaving the menu. The state stays 3, so onMenuItem is called again
                // on each update while this panel is active.
                if (visible) {
                    game.onMenuItem(0, pendingKeys, true);
                } else {
                    // Restarting the timer makes the new entry's slide-in begin at the screen
                    // edge.
                    stateTimer = 0;
                    if (levelPanel) {
                        // The new level picture and preview frame are set between the two slides,
                        // so they are ready before the slide-in draws them.
                        loadLevelImage(currentLevel);

                        if (currentLevel > 0) {
                            carPreview.setFrame(currentLevel - 1);
                        } else {
                            carPreview.setFrame(5);
                        }
                    }
                    state = 0;
                    requestRedraw();
                }
                break;

            default:
                break;
        }
    }

    public final void render(Graphics g) {
        int x;
        int y;

        if (visible) {
            switch (state) {
                case 0:
                    // The bars fade in with the panel; stateTimer 200 of 400 gives level 50.
                    SplashScreen.drawSideBarsTinted(g, 100 * stateTimer / stateDuration);
                    break;
                case 2:
                    SplashScreen.drawSideBarsTinted(g, 100 - 100 * stateTimer / stateDuration);
                    break;
                case 3:
                    // While leaving, the bars stay at level 0 and nothing else is drawn until the
                    // game reacts.
                    SplashScreen.drawSideBarsTinted(g, 0);
                    return;
                default:
                    SplashScreen.drawSideBars(g);
                    break;
            }
        } else {
            SplashScreen.drawSideBars(g);
        }

        // horizontal slide of the panel while entering (state 0) or leaving (state 2)
        x = GameScreen.screenWidth / 2;
        switch (state) {
            case 0:
                // The offset runs from screenWidth at time 0 down to 0 at stateDuration, so with
                // slideRight x falls from 3 * screenWidth / 2 to the centre. screenWidth 240 at
                // 100 of 400 ms gives an offset of 180 and x 300.
                x = FixedMath.toInt(GameScreen.screenWidth * (65536L - FixedMath.div(stateTimer, stateDuration)));
                if (slideRight) x = GameScreen.screenWidth / 2 + x;
                else x = GameScreen.screenWidth / 2 - x;
                break;

            case 1:
                break;

            case 2:
                // Mirror of state 0: the offset grows from 0 to screenWidth. screenWidth 240 at
                // 100 of 400 ms gives 60, so x is 60 with slideRight and 180 without.
                x = FixedMath.toInt(GameScreen.screenWidth * FixedMath.div(stateTimer, stateDuration));
                if (slideRight) x = GameScreen.screenWidth / 2 - x;
                else x = GameScreen.screenWidth / 2 + x;
                break;

            default:
                // During the swap only the header is drawn. With x at -screenWidth / 2 its car
                // sprites and title are placed left of the screen, leaving the full-width bands.
                if (visible) return;
                y = panelGap;
                paintHeader(g, -GameScreen.screenWidth / 2, y);
                return;
        }

        if (levelPanel) {
            paintLevelInfo(g, x);
        } else {
            paintRecords(g, x);
        }
    }

    /**
     * Stacks the header, the best lap under texts[83] and three best times under texts[84], all
     * read for currentLevel, with a panelGap after each block.
     */
    private void paintRecords(Graphics g, int x) {
        int y = panelGap;
        int cardHeight = paintHeader(g, x, y);
        y += panelGap;
        y += cardHeight;

        // Labels use screenWidth - x and values use x, so during a slide they move in opposite
        // directions and meet at the centre at rest; screenWidth 240 and x 200 put the label at
        // 40.
        GameScreen.drawText(g, RacerMain.texts[83], GameScreen.screenWidth - x, y, 17);
        y += GameScreen.fontHeight;
        GameScreen.drawText(g, RaceScreen.formatTime(RacerMain.bestLaps[currentLevel][0]), x, y, 17);
        y += GameScreen.fontHeight + panelGap;

        GameScreen.drawText(g, RacerMain.texts[84], GameScreen.screenWidth - x, y, 17);
        for (int i = 0; i < 3; i++) {
            y += GameScreen.fontHeight;
            // Odd entries take the mirrored column, so the three times alternate sides while
            // sliding.
            int col = (i % 2 == 1) ? (GameScreen.screenWidth - x) : x;
            GameScreen.drawText(g, RaceScreen.formatTime(RacerMain.bestTimes[currentLevel][i]), col, y, 17);
        }
    }

    private void paintLevelInfo(Graphics g, int x) {
        int y = panelGap;
        int cardHeight = paintHeader(g, x, y);
        y += panelGap;
        y += cardHeight;

        if (carPreview != null) {
            g.setColor(16777215);
            // One rectangle a pixel wider on each side and one a pixel taller on each side make a
            // one-pixel border whose corner pixels stay unpainted.
            g.fillRect(GameScreen.screenWidth - x - carPreview.getWidth() / 2 - 1, y, carPreview.getWidth() + 2, previewHeight);
            g.fillRect(GameScreen.screenWidth - x - carPreview.getWidth() / 2, y - 1, carPreview.getWidth(), previewHeight + 2);
            carPreview.setPosition(GameScreen.screenWidth - x - carPreview.getWidth() / 2, y);
            carPreview.paint(g);
        }
        y += previewHeight;

        // Level 0 has no name line, but its height is still added below so the later rows keep
        // their places.
        if (currentLevel > 0) {
            GameScreen.drawText(g, RacerMain.texts[30 + currentLevel - 1], x, y, 17);
        }
        y += GameScreen.fontHeight + panelGap;

        if (levelImage != null) {
            // The picture is placed at the middle of the bottomMargin band.
            GameScreen.drawRegion(g, levelImage, 0, 0, levelImage.getWidth(), levelImage.getHeight(), x, y + bottomMargin / 2, 3);
        }
        y += panelGap + bottomMargin;

        GameScreen.drawText(g, RacerMain.texts[87], GameScreen.screenWidth - x, y, 24);
        // Level 0 shows a dash in place of a best time.
        if (currentLevel != 0) {
            GameScreen.drawText(g, RaceScreen.formatTime(RacerMain.bestTimes[currentLevel][0]), GameScreen.screenWidth - x, y, 20);
        } else {
            GameScreen.drawText(g, " -", GameScreen.screenWidth - x, y, 20);
        }
        y += GameScreen.lineSpacing;

        GameScreen.drawText(g, RacerMain.texts[88], x, y, 24);
        // raceCounts is read at currentLevel, which can be 0 here, unlike the name line above.
        GameScreen.drawText(g, "" + RacerMain.raceCounts[currentLevel], x, y, 20);
    }

    /**
     * Paints three nested bands across the full width, each inset one more pixel, as a left
     * gradient, a solid middle strip and a right gradient, faded while visible is set. It then
     * puts car frame 0 at the left end and frame 1 at the right end of the span around x, draws
     * the entry title at x, and returns rowHeight for the caller's layout.
     */
    private int paintHeader(Graphics g, int x, int y) {
        int bgColor = 16776957;
        int edgeColor = 8950690;
        int brightness = 0;

        if (visible) {
            // State 0 uses the fade-in curve; any other state uses the fade-out curve.
            if (state == 0) {
                brightness = 100 * stateTimer / stateDuration;
            } else {
                brightness = 100 - 100 * stateTimer / stateDuration;
            }
            bgColor = GameScreen.fadeColor(bgColor, brightness);
            edgeColor = GameScreen.fadeColor(edgeColor, brightness);
        }

        // The middle strip is screenWidth / 6 wide around the centre; screenWidth 240 gives
        // 100-pixel sides and a strip from 100 to 140.
        GameScreen.fillGradient(g, 0, y, GameScreen.screenWidth / 2 - GameScreen.screenWidth / 12, rowHeight, bgColor, edgeColor, 4, 4);
        g.setColor(edgeColor);
        g.fillRect(GameScreen.screenWidth / 2 - GameScreen.screenWidth / 12, y, GameScreen.screenWidth / 6, rowHeight);
        GameScreen.fillGradient(g, GameScreen.screenWidth / 2 + GameScreen.screenWidth / 12, y, GameScreen.screenWidth / 2 - GameScreen.screenWidth / 12, rowHeight, bgColor, edgeColor, 4, 8);

        bgColor = 10334153;
        edgeColor = 4405548;
        if (visible) {
            bgColor = GameScreen.fadeColor(bgColor, brightness);
            edgeColor = GameScreen.fadeColor(edgeColor, brightness);
        }

        GameScreen.fillGradient(g, 0, y + 1, GameScreen.screenWidth / 2 - GameScreen.screenWidth / 12, rowHeight - 2, bgColor, edgeColor, 4, 4);
        g.setColor(edgeColor);
        g.fillRect(GameScreen.screenWidth / 2 - GameScreen.screenWidth / 12, y + 1, GameScreen.screenWidth / 6, rowHeight - 2);
        GameScreen.fillGradient(g, GameScreen.screenWidth / 2 + GameScreen.screenWidth / 12, y + 1, GameScreen.screenWidth / 2 - GameScreen.screenWidth / 12, rowHeight - 2, bgColor, edgeColor, 4, 8);

        bgColor = 142714;
        edgeColor = 1;
        if (visible) {
            bgColor = GameScreen.fadeColor(bgColor, brightness);
            edgeColor = GameScreen.fadeColor(edgeColor, brightness);
        }

        GameScreen.fillGradient(g, 0, y + 2, GameScreen.screenWidth / 2 - GameScreen.screenWidth / 12, rowHeight - 4, bgColor, edgeColor, 2, 4);
        g.setColor(edgeColor);
        g.fillRect(GameScreen.screenWidth / 2 - GameScreen.screenWidth / 12, y + 2, GameScreen.screenWidth / 6, rowHeight - 4);
        GameScreen.fillGradient(g, GameScreen.screenWidth / 2 + GameScreen.screenWidth / 12, y + 2, GameScreen.screenWidth / 2 - GameScreen.screenWidth / 12, rowHeight - 4, bgColor, edgeColor, 2, 8);

        carSprite.setFrame(0);
        // Each sprite is centred vertically on the band.
        carSprite.setPosition(x - GameScreen.screenWidth / 2, y + rowHeight / 2 - carSprite.getHeight() / 2);
        carSprite.paint(g);

        carSprite.setFrame(1);
        carSprite.setPosition(x + GameScreen.screenWidth / 2 - carSprite.getWidth(), y + rowHeight / 2 - carSprite.getHeight() / 2);
        carSprite.paint(g);

        RacerMain.drawTitleText(g, RacerMain.texts[45 + currentLevel].toUpperCase(), x, y - 1, 17);
        return rowHeight;
    }
}
