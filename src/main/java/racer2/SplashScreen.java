/*
 * Plays the intro as timed phases driven by update: a logo fades up from black and back while the
 * title images and sounds load, side bars fade in, a car image drops in, a title image rises in,
 * and a key press sends both away while the bars fade out. render only reads phase, phaseTimer and
 * fadeLevel to draw the current step, and handleKey only moves the waiting phase on. The last
 * phase releases sounds and the title resource and clears running. The two static side-bar
 * painters also supply MenuPanel's background.
 */
package racer2;

import engine.FixedMath;
import engine.GameScreen;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class SplashScreen extends GameScreen implements PlayerListener {
    /**
     * 0 load, 1 logo up, 2 logo down, 3 bars in, 4 car in, 5 title in, 6 wait, 7 all out, 8 clean
     * up; update has no case for 6, so only handleKey leaves it.
     */
    private int phase = 0;
    private int phaseTimer = 0;
    /**
     * Used directly as the fill colour in phases 1 and 2, stepped by 460551 per tick and held
     * within 0..16777215.
     */
    private int fadeLevel = 0;
    private boolean musicStarted = false;
    /**
     * Cleared when phase 7 ends, so render draws nothing once cleanup begins.
     */
    private boolean drawing = true;
    Image logo;
    Image carImage;
    Image titleImage;
    private int motorSound;
    private int titleMusic;
    /**
     * Both read screenHeight once, when the screen is constructed.
     */
    int carStartY = GameScreen.screenHeight / 4;
    int titleEndY = 2 * GameScreen.screenHeight / 3;

    public SplashScreen() {
        super(false);
    }

    public final void onHide() {
    }

    public final void handleKey(int key, int type) {
        // A mask with bits 4, 32, 2 and 64 all set is ignored.
        if ((key & 4) == 4 && (key & 32) == 32 && (key & 2) == 2 && (key & 64) == 64) return;

        // Keys before the wait phase are dropped, so the intro cannot be cut short.
        if (phase != 6) return;
        // Resetting the timer makes phase 7's swing-out start from its beginning.
        phaseTimer = 0;
        fadeLevel = 0;
        phase++;
    }

    /**
     * Left gradient, solid middle strip and right gradient over the full height; the two gradients
     * differ only in their last argument.
     */
    public static void drawSideBars(Graphics g) {
        GameScreen.fillGradient(g, 0, 0, GameScreen.screenWidth / 2 - GameScreen.screenWidth / 12, GameScreen.screenHeight, 77179, 3180272, 2, 4);
        g.setColor(3180272);
        g.fillRect(GameScreen.screenWidth / 2 - GameScreen.screenWidth / 12, 0, GameScreen.screenWidth / 6, GameScreen.screenHeight);
        GameScreen.fillGradient(g, GameScreen.screenWidth / 2 + GameScreen.screenWidth / 12, 0, GameScreen.screenWidth / 2 - GameScreen.screenWidth / 12, GameScreen.screenHeight, 77179, 3180272, 2, 8);
    }

    /**
     * Same layout as drawSideBars with both colours passed through fadeColor by tintLevel;
     * MenuPanel and phases 3 and 7 pass values from 0 to 100.
     */
    public static void drawSideBarsTinted(Graphics g, int tintLevel) {
        int bgColor = GameScreen.fadeColor(3180272, tintLevel);
        int edgeColor = GameScreen.fadeColor(77179, tintLevel);

        GameScreen.fillGradient(g, 0, 0, GameScreen.screenWidth / 2 - GameScreen.screenWidth / 12, GameScreen.screenHeight, edgeColor, bgColor, 2, 4);
        g.setColor(bgColor);
        g.fillRect(GameScreen.screenWidth / 2 - GameScreen.screenWidth / 12, 0, GameScreen.screenWidth / 6, GameScreen.screenHeight);
        GameScreen.fillGradient(g, GameScreen.screenWidth / 2 + GameScreen.screenWidth / 12, 0, GameScreen.screenWidth / 2 - GameScreen.screenWidth / 12, GameScreen.screenHeight, edgeColor, bgColor, 2, 8);
    }

    public final void render(Graphics g) {
        if (drawing) {
            // Black until the logo has been loaded.
            if (phase < 1) {
                g.setColor(0);
                g.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
                return;
            }
            if (phase < 3) {
                if (fadeLevel > 16777215) {
                    fadeLevel = 16777215;
                }
                g.setColor(fadeLevel);
                g.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
                if (logo != null) {
                    GameScreen.drawRegion(g, logo, 0, 0, logo.getWidth(), logo.getHeight(), GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, 3);
                    return;
                }
                return;
            }
            if (phase < 4) {
                // The bars brighten over 1200 ms; phaseTimer 600 gives level 50.
                drawSideBarsTinted(g, phaseTimer * 100 / 1200);
                return;
            }
            if (phase < 8) {
                if (phase < 7) {
                    drawSideBars(g);
                } else {
                    // Reverse of phase 3, running while the images leave.
                    drawSideBarsTinted(g, 100 - phaseTimer * 100 / 1200);
                }

                // images swing in and out with a cubic-damped cosine over 1200 ms
                int titleY;
                int carY = titleY = 0;
                // carY holds the car's vertical centre. At phaseTimer 0 the cubed factor and the
                // cosine are both one, giving carStartY - (h / 2 + carStartY) = -h / 2. At 1200
                // the factor is zero, leaving carStartY.
                if (phase < 5) {
                    carY = carStartY - FixedMath.toInt(
                            FixedMath.mul(
                                    FixedMath.mul(
                                            FixedMath.pow(
                                                    FixedMath.div(1200 - phaseTimer, 1200L),
                                                    3L
                                            ),
                                            FixedMath.toFixed(carImage.getHeight() / 2 + carStartY)
                                    ),
                                    FixedMath.cos(
                                            FixedMath.mul(
                                                    514730L,
                                                    FixedMath.div(phaseTimer, 1200L)
                                            )
                                    )
                            )
                    );
                } else if (phase < 7) {
                    // The car rests at carStartY through the title's entry and the wait.
                    carY = carStartY;
                } else if (phase < 8) {
                    // Runs from carStartY at time 0 to -h / 2 at 1200, fully above the screen.
                    carY = -carImage.getHeight() / 2 + FixedMath.toInt(
                            FixedMath.mul(
                                    FixedMath.mul(
                                            FixedMath.pow(FixedMath.div(1200 - phaseTimer, 1200L), 3L), FixedMath.toFixed(carImage.getHeight() / 2 + carStartY)),
                            FixedMath.cos(FixedMath.mul(205892L, FixedMath.div(phaseTimer, 1200L)))
                            ));
                }

                GameScreen.drawRegion(g, carImage, 0, 0, carImage.getWidth(), carImage.getHeight(), GameScreen.screenWidth / 2, carY, 3);

                if (phase >= 5) {
                    if (phase < 6) {
                        // Starts at 2 * titleEndY + h / 2 and settles at titleEndY.
                        titleY = titleEndY + FixedMath.toInt(FixedMath.mul(FixedMath.mul(FixedMath.pow(FixedMath.div(1200 - phaseTimer, 1200L), 3L), FixedMath.toFixed(titleImage.getHeight() / 2 + titleEndY)), FixedMath.cos(FixedMath.mul(514730L, FixedMath.div(phaseTimer, 1200L)))));
                        // Overshoot above titleEndY is cut to a third, so 30 pixels above becomes
                        // 10.
                        if (titleY < titleEndY) titleY = titleEndY - (titleEndY - titleY) / 3;
                    } else if (phase < 7) {
                        titleY = titleEndY;
                    } else {
                        // Equals titleEndY at 0, since titleEndY is two thirds of screenHeight, and
                        // ends at 4 * screenHeight / 3 + h / 2.
                        titleY = 4 * GameScreen.screenHeight / 3 + titleImage.getHeight() / 2 - FixedMath.toInt(FixedMath.mul(FixedMath.mul(FixedMath.pow(FixedMath.div(1200 - phaseTimer, 1200L), 3L), FixedMath.toFixed(titleImage.getHeight() / 2 + titleEndY)), FixedMath.cos(FixedMath.mul(205892L, FixedMath.div(phaseTimer, 1200L)))));
                    }
                    GameScreen.drawRegion(g, titleImage, 0, 0, titleImage.getWidth(), titleImage.getHeight(), GameScreen.screenWidth / 2, titleY, 3);
                }

                // The prompt text is shown only while waiting for a key.
                if (phase == 6) {
                    GameScreen.drawText(g, RacerMain.texts[8], GameScreen.screenWidth / 2, GameScreen.screenHeight - 5, 33);
                }
            }
        }
    }

    public final void update() {
        try {
            // The timer adds frame time in every phase; each phase resets it when moving on.
            phaseTimer = (int) (phaseTimer + GameScreen.frameDelta);
            switch (phase) {
                case 0:
                    // Any exception below ends the call quietly. phase++ comes after each load, so
                    // a load that throws leaves the phase unchanged for the next update.
                    logo = RacerMain.resources.loadImage(2);
                    if (RacerMain.soundEnabled) {
                        this.motorSound = SoundManager.loadSound("/motor.wav", (byte) 0);
                    }
                    phase++;
                    break;
                case 1:
                    // The fade steps once per 10 ms or more of frame time and then resets the
                    // timer; 37 steps take fadeLevel past the top value.
                    if (phaseTimer > 10) {
                        fadeLevel += 460551;
                        if (fadeLevel > 16777215) {

                            // load the title assets, then keep the logo up for at least 1.5 s in total
                            long startTime = System.currentTimeMillis();
                            // musicStarted stops the loads and the sound start from repeating.
                            if (!musicStarted) {
                                requestRedraw();
                                carImage = RacerMain.resources.loadImage(3);
                                titleImage = RacerMain.resources.loadImage(4);
                                if (RacerMain.soundEnabled) {
                                    SoundManager.playSound(motorSound, 1);
                                    titleMusic = SoundManager.loadSound("/title.mid", (byte) 4);
                                    SoundManager.queueSound(titleMusic, -1);
                                }
                                musicStarted = true;
                            }
                            fadeLevel = 16777215;
                            phase++;
                            requestRedraw();
                            // Reused to hold the loading time; loading that took 1200 ms leads to
                            // a 300 ms sleep.
                            phaseTimer = (int) (System.currentTimeMillis() - startTime);
                            if (phaseTimer < 1500) {
                                Thread.sleep(1500 - phaseTimer);
                            }
                        }
                        requestRedraw();
                        Thread.yield();
                        // Also clears the time measured above, so phase 2 starts counting from 0.
                        phaseTimer = 0;
                    }
                    break;
                case 2:
                    if (phaseTimer > 10) {
                        // Steps down at the same rate as the fade-up; the logo is dropped once the
                        // fill reaches black.
                        fadeLevel -= 460551;
                        if (fadeLevel < 0) {
                            fadeLevel = 0;
                            logo = null;
                            phase++;
                        }
                        requestRedraw();
                        Thread.yield();
                        phaseTimer = 0;
                    }
                    break;
                case 3:
                    // Phases 3, 4, 5 and 7 each last just over 1200 ms, the same span render's
                    // formulas use.
                    if (phaseTimer > 1200) {
                        phaseTimer = 0;
                        phase++;
                    }

                    requestRedraw();
                    break;
                case 4:
                    if (phaseTimer > 1200) {
                        phaseTimer = 0;
                        phase++;
                    }

                    requestRedraw();
                    break;
                case 5:
                    if (phaseTimer > 1200) {
                        phaseTimer = 0;
                        phase++;
                    }

                    requestRedraw();
                    break;
                case 7:
                    if (phaseTimer > 1200) {
                        // Clearing drawing before cleanup keeps render from touching the images
                        // that phase 8 drops.
                        drawing = false;
                        phaseTimer = 0;
                        phase++;
                    }

                    requestRedraw();
                    break;
                case 8:
                    titleImage = null;
                    // Sounds are released only when sound is enabled, the same condition under
                    // which they were loaded.
                    if (RacerMain.soundEnabled) {
                        SoundManager.stopAll();
                        SoundManager.releaseSound(motorSound);
                        SoundManager.releaseSound(titleMusic);
                    }
                    RacerMain.resources.unload(4);
                    super.running = false;
                    break;
            }
            return;
        } catch (Exception e) {
            return;
        }
    }

    public final void playerUpdate(Player player, String event, Object eventData) {
    }
}
