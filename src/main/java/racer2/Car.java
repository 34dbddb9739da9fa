/*
 * Simulates one car on a tile map, with 10 fractional bits throughout. update turns throttle,
 * surface acceleration and drag into velocity. It then moves the car in two half steps, one axis
 * at a time, against the track edges and type-5 tiles, and updates the heading, hit rectangle,
 * spin and dust particles. The surface type comes from bits 12 to 15 of TileMap.mapData at 8-pixel
 * tiles, and the type under the car sets accel and drag for the next update. Start boxes from
 * RaceScreen limit the car to one axis and hide the part of its sprite inside the box. draw relies
 * on the tileX, tileY, heading and hit offsets left by the last update.
 */
package racer2;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * A car on the track. Positions and velocities are fixed point with 10 fractional bits.
 */
public final class Car {
    /**
     * 64 steps make a full turn, and 1024 stands for 1.0; index 16 gives 1024, and because update
     * negates the sine, headings 1 to 31 move the car up the screen.
     */
    static final short[] sinTable = {0, 100, 199, 297, 391, 482, 568, 649, 724, 791, 851, 903, 946, 979, 1004, 1019, 1024,
                        1019, 1004, 979, 946, 903, 851, 791, 724, 649, 568, 482, 391,
                        297, 199, 100, 0, -100, -199, -297, -391, -482, -568, -649, -724,
                        -791, -851, -903, -946, -979, -1004, -1019, -1024, -1019, -1004,
                        -979, -946, -903, -851, -791, -724, -649, -568, -482, -391, -297,
                        -199, -100};
    /**
     * Cosine for the same 64 steps, so one heading indexes both tables.
     */
    static final short[] cosTable = {1024, 1019, 1004, 979, 946, 903, 851, 791, 724, 649, 568, 482, 391,
                         297, 199, 100, 0, -100, -199, -297, -391, -482, -568, -649,
                         -724, -791, -851, -903, -946, -979, -1004, -1019, -1024,
                         -1019, -1004, -979, -946, -903, -851, -791, -724, -649, -568,
                         -482, -391, -297, -199, -100, 0, 100, 199, 297, 391, 482,
                         568, 649, 724, 791, 851, 903, 946, 979, 1004, 1019};
    /**
     * Whole step from 0 to 63, taken from headingAngle at the end of each update.
     */
    int heading = 0;
    /**
     * Added to headingAngle as turnRate * dt times a multiplier from 1 to 4; aimAt and the spins
     * use ±20, and 0 lets the heading settle.
     */
    int turnRate;
    /**
     * Time since the turn rate last changed (setTurn resets it); it drives the turn multiplier and
     * the particle and trail gates, and is worn down in chunks of 100 while not turning.
     */
    int elapsed;
    /**
     * Heading in steps with 10 fractional bits, so 65536 is a full turn.
     */
    long headingAngle;
    /**
     * Fixed-point pixels per 1000 time units, since each update moves the position by velX * dt /
     * 1000 in total.
     */
    long velX;
    long velY;
    /**
     * Fixed-point pixel of the car's centre; >> 10 gives the pixel and / 8 the map tile.
     */
    long posX;
    long posY;
    /**
     * One row per surface type; column 0 becomes accel and column 1 becomes drag at the end of
     * update.
     */
    static final long[][] surfaceParams = {{300, 60}, {120, 50}, {200, 50}, {60, 23},
                               {100, 30}, {100, 100}, {220, 56}, {60, 15}, {60, 50}, {60, 15}};
    /**
     * Trail colour per surface type, looked up for the tile under the previous trail point.
     */
    static final int[] surfaceColors = {2236962, 7362354, 5257248, 8178943, 16764711, 16711680, 6710886, 0, 2236962, 0};
    /**
     * Scales accel, where 1024 means full thrust.
     */
    long throttle = 1024;
    long accel = 0;
    long drag = 0;
    /**
     * Drag times squared speed, recomputed in each update and shared between the axes.
     */
    long dragForce;
    /**
     * Last heading difference from aimAt, in steps from 0 to 63.
     */
    int angleToTarget = 0;
    public boolean soundEnabled = false;
    /**
     * True once draw has stored a pair of trail points it can join; cleared whenever the car stops
     * turning or is in a start box.
     */
    boolean trailDrawn = false;
    /**
     * x and y of the left and then the right trail point, in whole pixels.
     */
    int[] prevTrail = new int[4];
    int[] curTrail = new int[4];
    /**
     * Race-clock time of the last hit; together with recentlyHit it slows update and makes draw
     * blink for 1200.
     */
    long lastHitTime = 0;
    boolean recentlyHit = false;
    /**
     * True while the car is within a start box's wide area; hitBox is then the inner box and
     * otherHitBox the wide one, each holding x, y, width and height in 8-pixel tiles.
     */
    boolean inStartBox = false;
    private byte[] hitBox;
    private byte[] otherHitBox;
    /**
     * True when the wide box's top row is above the inner box's, so the car travels vertically
     * through it and x is clamped; false clamps y instead.
     */
    boolean fromAbove = false;
    /**
     * Eight slots of x and y (fixed-point pixels), vx and vy (per 1000 time units), age + 1 (0
     * marks a free slot) and kind (the frame group in effects).
     */
    long[][] particles = new long[8][6];
    int particleIndex = 0;
    /**
     * Age in time units after which a particle slot is freed.
     */
    int particleLife = 450;
    int emitTimer = 0;
    /**
     * Minimum gap between emissions, counted by emitTimer.
     */
    int emitInterval = 75;
    int surfaceType;
    /**
     * While spinActive is set, setTurn and aimAt do nothing; oneWaySpin keeps one direction,
     * otherwise spinStep counts three flips.
     */
    boolean spinActive;
    boolean oneWaySpin;
    int spinStep = 0;
    long spinTime;
    /**
     * Last nonzero rate given to setTurn, restored as the turn rate when a spin starts.
     */
    int baseTurn;
    private Sprite effects;
    Image sprites;
    /**
     * Maps frame index to a 16-pixel cell in sprites, laid out framesPerRow cells to a row.
     */
    int[] frameMap = null;
    int frameIndex = 0;
    int framesPerRow = 0;
    /**
     * Hit rectangle relative to tileX and tileY: the offsets are the left and top edges, while
     * hitWidth and hitHeight are used as the right and bottom edges, not as sizes.
     */
    int hitOffsetX = 2;
    int hitOffsetY = 2;
    int hitWidth = 14;
    int hitHeight = 14;
    /**
     * Top-left pixel of the 16-pixel sprite, 8 pixels up and left of the centre.
     */
    int tileX;
    int tileY;

    public Car(Image sprites, Sprite effects) {
        // Identity map of 16 frames in a single column, so frame n is read from y = 16n.
        this.frameMap = new int[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15};
        this.framesPerRow = 1;
        this.sprites = sprites;
        this.effects = effects;
    }

    /**
     * Order matters: velocity is set before the move, and the surface read after the move picks
     * accel and drag for the next call; the hit rectangle and frame follow from the wrapped
     * heading.
     */
    final void update(long dt) {
        if (recentlyHit && RaceScreen.raceClock - lastHitTime < 1200) {
            // For 1200 time units after a hit the step shrinks to three quarters, e.g. dt 40
            // becomes 30.
            dt = dt * 3 / 4;
        }

        // Each axis is clamped to ±108000 on its own, so the diagonal speed can go beyond that.
        if (velX > 108000) {
            velX = 108000;
        } else if (velX < -108000) {
            velX = -108000;
        }

        if (velY > 108000) {
            velY = 108000;
        } else if (velY < -108000) {
            velY = -108000;
        }

        elapsed = (int) (elapsed + dt);
        // velX * velX >> 10 keeps 10 fractional bits, so the sum is speed squared; multiplying by
        // drag and shifting again scales it by drag / 1024.
        dragForce = (drag * (
            (velX * velX >> 10) +
            (velY * velY >> 10)
        )) >> 10;

        // Thrust along the heading, minus the part of dragForce given by velX / (|velX| + |velY|);
        // the +1 avoids division by zero at rest. With velX 3000 and velY 1000, three quarters of
        // the drag opposes x.
        velX = velX + dt * (
            ((accel * throttle >> 10) * cosTable[heading] >> 10) -
            (dragForce * velX / (Math.abs(velX) + Math.abs(velY) + 1) >> 10)
        );
        // Uses the negated sine, so positive sines push the car up the screen.
        velY = velY + dt * (
            ((accel * throttle >> 10) * -sinTable[heading] >> 10) -
            (dragForce * velY / (Math.abs(velX) + Math.abs(velY) + 1) >> 10)
        );

        // Two half moves of velX * dt / 2000 each; x is moved and checked before y, so stopping
        // one axis leaves the other free to slide.
        for (int subStep = 0; subStep < 2; subStep++) {
            posX += velX * dt / 2000;
            // The shift applies to width - 16, keeping the centre 16 pixels inside the right edge.
            if (posX >= RaceScreen.track.width - 16 << 10) {
                posX = RaceScreen.track.width - 16 << 10;
                velX = 0;
                if (soundEnabled) RacerMain.playBump();
            }
            // 16384 is 16 pixels, the same margin on the left.
            if (posX <= 16384) {
                posX = 16384;
                velX = 0;
                if (soundEnabled) RacerMain.playBump();
            }

            // Surface under the centre pixel: map tile is pixel / 8, and the type is bits 12 to
            // 15.
            surfaceType = (TileMap.mapData[((int)posX >> 10) / 8][((int)posY >> 10) / 8] >> 12) & 0x0F;
            if (!inStartBox) {
                // A type-5 tile pushes the car one pixel along x and stops x motion, with the
                // direction set by the parity of pixel / 4: pixel 40 gives 10, so it moves to 39;
                // pixel 44 gives 11, so it moves to 45.
                if (surfaceType == 5) {
                    if ((posX >> 12) % 2L == 0L) {
                        posX -= 1024;
                        if (soundEnabled) RacerMain.playBump();
                    } else {
                        posX += 1024;
                        if (soundEnabled) RacerMain.playBump();
                    }
                    velX = 0;
                    surfaceType = (TileMap.mapData[((int)posX >> 10) / 8][((int)posY >> 10) / 8] >> 12) & 0x0F;
                }
            } else if (fromAbove) {
                // Entered from above, x stays between (box x + 1) * 8 and (box x + width) * 8
                // pixels; box x 3 with width 4 gives 32 to 56.
                if (posX >= hitBox[0] + hitBox[2] << 13) {
                    posX = hitBox[0] + hitBox[2] << 13;
                    velX = 0;
                    if (soundEnabled) RacerMain.playBump();
                }
                if (posX <= hitBox[0] + 1 << 13) {
                    posX = hitBox[0] + 1 << 13;
                    velX = 0;
                    if (soundEnabled) RacerMain.playBump();
                }
            }

            // y then gets the same half move and checks as x.
            posY += velY * dt / 2000;
            if (posY >= RaceScreen.track.height - 16 << 10) {
                posY = RaceScreen.track.height - 16 << 10;
                velY = 0;
                if (soundEnabled) RacerMain.playBump();
            }
            if (posY <= 16384) {
                posY = 16384;
                velY = 0;
                if (soundEnabled) RacerMain.playBump();
            }

            surfaceType = (TileMap.mapData[((int)posX >> 10) / 8][((int)posY >> 10) / 8] >> 12) & 0x0F;
            if (!inStartBox) {
                if (surfaceType == 5) {
                    if ((posY >> 12) % 2L == 0L) {
                        posY -= 1024;
                        if (soundEnabled) RacerMain.playBump();
                    } else {
                        posY += 1024;
                        if (soundEnabled) RacerMain.playBump();
                    }
                    velY = 0;
                    surfaceType = (TileMap.mapData[((int)posX >> 10) / 8][((int)posY >> 10) / 8] >> 12) & 0x0F;
                }
            } else if (!fromAbove) {
                if (posY >= hitBox[1] + hitBox[3] << 13) {
                    posY = hitBox[1] + hitBox[3] << 13;
                    velY = 0;
                    if (soundEnabled) RacerMain.playBump();
                }
                if (posY <= hitBox[1] + 1 << 13) {
                    posY = hitBox[1] + 1 << 13;
                    velY = 0;
                    if (soundEnabled) RacerMain.playBump();
                }
            }
        }

        for (int i = 0; i < particles.length; i++) {
            // Live particles age by dt, are freed past particleLife, and otherwise drift by
            // velocity * dt / 1000.
            if (particles[i][4] > 0) {
                particles[i][4] += dt;
                if (particles[i][4] > particleLife) {
                    particles[i][4] = 0;
                } else {
                    particles[i][0] += particles[i][2] * dt / 1000;
                    particles[i][1] += particles[i][3] * dt / 1000;
                }
            }
        }

        tileX = ((int)posX >> 10) - 8;
        tileY = ((int)posY >> 10) - 8;

        emitTimer = (int) (emitTimer + dt);
        // Types 2, 3 and 4 emit at once, types 0, 1 and 6 only after a turn has been held for
        // 1000; nothing is emitted while overlapping a start box's inner area.
        if (emitTimer > emitInterval &&
            (surfaceType == 3 || surfaceType == 2 || surfaceType == 4 ||
             elapsed >= 1000 && (surfaceType == 1 || surfaceType == 0 || surfaceType == 6)) &&
            (!inStartBox || !overlaps(hitBox))) {

            // Emits two particles into consecutive slots, so one lands in an even slot and one in
            // an odd slot.
            for (int i = 0; i < 2; i++) {
                particleIndex++;
                particleIndex = particleIndex % particles.length;

                if (particleIndex % 2 == 0) {
                    // Even slots start 6 pixels behind the car along heading + 4 steps (22.5
                    // degrees to one side), odd slots along heading + 60 (the other side); cos * 6
                    // reaches 6144, which is 6 pixels.
                    particles[particleIndex][0] = (int)posX - cosTable[(heading + 4) % 64] * 6;
                    particles[particleIndex][1] = (int)posY + sinTable[(heading + 4) % 64] * 6;
                } else {
                    particles[particleIndex][0] = (int)posX - cosTable[(heading + 60) % 64] * 6;
                    particles[particleIndex][1] = (int)posY + sinTable[(heading + 60) % 64] * 6;
                }
                particles[particleIndex][4] = 1;

                // On types 3 and 4 (kinds 1 and 2) the particle moves back at 1/64 of the car's
                // velocity, plus up to 8 pixels per 1000 sideways at heading ±12 steps.
                if (surfaceType == 3 || surfaceType == 4) {
                    if (surfaceType == 3) {
                        particles[particleIndex][5] = 1;
                    } else {
                        particles[particleIndex][5] = 2;
                    }
                    if (particleIndex % 2 == 0) {
                        particles[particleIndex][2] = -velX / 64 - cosTable[(heading + 12) % 64] * 8;
                        particles[particleIndex][3] = -velY / 64 + sinTable[(heading + 12) % 64] * 8;
                    } else {
                        particles[particleIndex][2] = -velX / 64 - cosTable[(heading + 52) % 64] * 8;
                        particles[particleIndex][3] = -velY / 64 + sinTable[(heading + 52) % 64] * 8;
                    }
                } else {
                    // Otherwise the kind is 3 on types 1 and 2 and 0 elsewhere, and the particle
                    // moves back at a quarter of the car's velocity.
                    if (surfaceType != 2 && surfaceType != 1) {
                        particles[particleIndex][5] = 0;
                    } else {
                        particles[particleIndex][5] = 3;
                    }
                    particles[particleIndex][2] = -velX / 4;
                    particles[particleIndex][3] = -velY / 4;
                }
            }
            emitTimer = 0;
        }

        if (!inStartBox) {
            for (int i = 0; i < RaceScreen.startBoxes.length; i++) {
                // The car enters a start box when it overlaps the wide area but not the inner one;
                // the first matching box wins.
                if (overlaps(RaceScreen.startBoxesWide[i]) &&
                    !overlaps(RaceScreen.startBoxes[i])) {
                    inStartBox = true;
                    hitBox = RaceScreen.startBoxes[i];
                    otherHitBox = RaceScreen.startBoxesWide[i];
                    if (otherHitBox[1] < hitBox[1]) {
                        fromAbove = true;
                    } else {
                        fromAbove = false;
                    }
                    // Setting i to the length ends the scan.
                    i = RaceScreen.startBoxes.length;
                }
            }
            if (surfaceType == 8) {
                if (soundEnabled) RacerMain.playBump();
            }
        } else if (!overlaps(otherHitBox)) {
            inStartBox = false;
        }

        if (turnRate != 0) {
            // Capping at 1500 makes the multiplier elapsed / 500 + 1 run from 1 to 4; rate 20,
            // elapsed 700 and dt 40 add 2 * 20 * 40 = 1600, about 1.56 steps.
            if (elapsed >= 1500) {
                elapsed = 1500;
            }
            headingAngle += (elapsed / 500 + 1) * turnRate * dt;
        } else {
            // Snap the heading towards the nearest multiple of 8 steps
            while (elapsed >= 100) {
                elapsed -= 100;
                // Each full 100 of elapsed moves half a step: step mod 8 of 1 to 3 goes down, 4 to
                // 7 goes up, and 0 stays. Step 5 gains 512 per 100 until it reaches 8; a remainder
                // under 100 is kept.
                if ((4L + (headingAngle >> 10)) % 8L > 4L) {
                    headingAngle -= 512;
                } else if ((4L + (headingAngle >> 10)) % 8L < 4L) {
                    headingAngle += 512;
                }
            }
            trailDrawn = false;
        }

        // Wraps into [0, 64 << 10).
        while (headingAngle >> 10 >= 64L) {
            headingAngle -= 65536;
        }
        while (headingAngle >> 10 < 0L) {
            headingAngle += 65536;
        }
        heading = (int)(headingAngle >> 10);

        // (heading + 4) % 32 / 8 picks one of four shapes per 8-step sector, and opposite headings
        // share a shape: heading 0 gives x 0 to 16, y 4 to 12; heading 16 gives x 3 to 12, y 1 to
        // 14.
        switch ((heading + 4) % 32 / 8) {
            case 0:
                hitOffsetX = 0;
                hitOffsetY = 4;
                hitWidth = 16;
                hitHeight = 12;
                break;
            case 1:
                hitOffsetX = 1;
                hitOffsetY = 2;
                hitWidth = 15;
                hitHeight = 13;
                break;
            case 2:
                hitOffsetX = 3;
                hitOffsetY = 1;
                hitWidth = 12;
                hitHeight = 14;
                break;
            case 3:
                hitOffsetX = 1;
                hitOffsetY = 2;
                hitWidth = 15;
                hitHeight = 13;
        }

        // 16 frames of 4 steps each, rounded so frame k covers steps 4k - 3 to 4k, then shifted by
        // 8; headings 0 and 63 both use frame 8.
        setFrame(((heading + 3 >> 2) + 8) % 16);

        if (spinActive) {
            spinTime += dt;
            // A one-way spin ends after 830, and the turn rate stays at baseTurn until the caller
            // changes it.
            if (oneWaySpin && spinTime > 830) {
                spinActive = false;
            }
            if (!oneWaySpin) {
                // A flipping spin reverses a ±20 turn at 103, 311 and 415, and the last flip ends
                // the spin.
                switch (spinStep) {
                    case 0:
                        if (!oneWaySpin && spinTime > 103) {
                            if (turnRate == 20) {
                                turnRate = -20;
                            } else if (turnRate == -20) {
                                turnRate = 20;
                            }
                            spinStep = 1;
                        }
                        break;
                    case 1:
                        if (!oneWaySpin && spinTime > 311) {
                            if (turnRate == 20) {
                                turnRate = -20;
                            } else if (turnRate == -20) {
                                turnRate = 20;
                            }
                            spinStep = 2;
                        }
                        break;
                    case 2:
                        if (!oneWaySpin && spinTime > 415) {
                            if (turnRate == 20) {
                                turnRate = -20;
                            } else if (turnRate == -20) {
                                turnRate = 20;
                            }
                            spinStep = 0;
                            spinActive = false;
                        }
                }
            }
        }

        if (!inStartBox) {
            if (!spinActive) {
                int tile = (TileMap.mapData[((int)posX >> 10) / 8][((int)posY >> 10) / 8] >> 12) & 0x0F;
                // Tile 7 starts a one-way spin and tile 9 a flipping one; elapsed 1500 gives the
                // largest turn multiplier.
                if (tile == 7 || tile == 9) {
                    if (tile == 7) {
                        oneWaySpin = true;
                    } else {
                        oneWaySpin = false;
                        spinStep = 0;
                    }
                    spinActive = true;
                    spinTime = 0;
                    turnRate = baseTurn;
                    elapsed = 1500;
                }
                // While spinning this is skipped, so accel and drag keep their last values.
                accel = surfaceParams[tile][0];
                drag = surfaceParams[tile][1];
                return;
            }
        } else {
            // Inside a start box, surface 0's values are used.
            accel = surfaceParams[0][0];
            drag = surfaceParams[0][1];
        }
    }

    /**
     * A box covers pixels from (x + 1) * 8 to (x + w) * 8, leaving out its first tile column and
     * row. The comparisons are strict, so touching edges do not count: box x 2, w 3 spans 24 to
     * 40.
     */
    private boolean overlaps(byte[] box) {
        return box[0] + 1 << 3 < tileX + hitWidth &&
               tileX + hitOffsetX < box[0] + box[2] << 3 &&
               box[1] + 1 << 3 < tileY + hitHeight &&
               tileY + hitOffsetY < box[1] + box[3] << 3;
    }

    /**
     * Does nothing while spinning; elapsed resets only when the rate changes, so holding one rate
     * builds up the turn multiplier.
     */
    public final void setTurn(int rate) {
        if (spinActive) {
            return;
        }
        if (turnRate != rate) {
            elapsed = 0;
            turnRate = rate;
            if (turnRate != 0) {
                baseTurn = turnRate;
            }
        }
    }

    /**
     * The target is given in 8-pixel tiles and aimed at the tile's centre pixel (tile * 8 + 4). A
     * difference of 1 to 31 steps turns by +20, 32 to 63 by -20, and 0 goes straight.
     */
    public final void aimAt(long targetX, long targetY) {
        if (spinActive) {
            return;
        }
        angleToTarget = computeAngle(4096 + (targetX << 13), 4096 + (targetY << 13));
        angleToTarget -= heading;
        angleToTarget = (angleToTarget + 64) % 64;
        if (angleToTarget < 32 && angleToTarget > 0) {
            setTurn(20);
        } else if (angleToTarget >= 32) {
            setTurn(-20);
        } else {
            setTurn(0);
        }
    }

    /**
     * slope is the rise (y up) over the run with 10 fractional bits, binned to 0, 4, 8, 12 or 16
     * steps, plus 32 when the target lies to the left. A target 10 pixels right and 10 up gives
     * 1024, so 8; a target straight below gives 48, straight above 16.
     */
    public final int computeAngle(long targetX, long targetY) {
        long slope;
        int angle = 0;
        if (targetX != posX) {
            slope = (posY - targetY << 10) / (targetX - posX);
            if (slope < -5147) {
                angle = 48;
            } else if (slope < -1532) {
                angle = 52;
            } else if (slope < -684) {
                angle = 56;
            } else if (slope < -203) {
                angle = 60;
            } else if (slope > 5147) {
                angle = 16;
            } else if (slope > 1532) {
                angle = 12;
            } else if (slope > 684) {
                angle = 8;
            } else if (slope > 203) {
                angle = 4;
            }
            if (targetX < posX) {
                angle = (angle + 32) % 64;
            }
        } else if (targetY > posY) {
            angle = 48;
        } else {
            angle = 16;
        }
        return angle;
    }

    static final short[] sqrtTable = {0, 320, 452, 554, 640, 715, 783, 846, 905, 960, 1011, 1061, 1108, 1153, 1197, 1239, 1280, 1319, 1357, 1394, 1431, 1466, 1500};

    /**
     * An approximate square root, piecewise linear over spans of 100 for values up to 2100.
     * pos = 150 << 10 gives 320 + (132 * 51200 / 100 >> 10) = 386.
     */
    public static final long sqrt(long pos) {
        // Integer part of the argument; negatives return 0.
        long tile = pos >> 10;
        if (tile < 0L) {
            return 0L;
        }
        if (tile < 2100L) {
            // index is at most 20, so index + 1 stays within the table, and pos fits an int below
            // 2100 << 10.
            int index = (int)tile / 100;
            return sqrtTable[index] + ((sqrtTable[index + 1] - sqrtTable[index]) * ((int)pos - (index * 100 << 10)) / 100 >> 10);
        } else if (tile < 10000L) {
            // Beyond the table: slope 220/1024 from 1500 up to 10000, then 30/1024 from 3200.
            return 1500L + ((pos >> 10) * 220 >> 10);
        } else {
            return 3200L + ((pos >> 10) * 30 >> 10);
        }
    }

    /**
     * Cars collide only when both are outside start boxes or both are in the same box object, and
     * then their hit rectangles overlap strictly.
     */
    public final boolean collidesWith(Car other) throws NullPointerException {
        if (inStartBox) {
            if (!other.inStartBox) {
                return false;
            }
            if (hitBox != other.hitBox) {
                return false;
            }
        } else if (other.inStartBox) {
            return false;
        }
        return other.tileX + other.hitOffsetX < tileX + hitWidth &&
               tileX + hitOffsetX < other.tileX + other.hitWidth &&
               other.tileY + other.hitOffsetY < tileY + hitHeight &&
               tileY + hitOffsetY < other.tileY + other.hitHeight;
    }

    /**
     * Paints the skid trail into the TileMap buffer, then the particles, then the possibly
     * blinking and clipped car sprite.
     */
    public final void draw(Graphics g) throws NullPointerException {
        int i;
        int srcX;
        int srcY;
        int drawX;
        int drawY;
        int srcH;
        int srcW;

        if (!inStartBox) {
            // update keeps elapsed under 100 whenever turnRate is 0, so trails appear only after a
            // turn is held past 600 or during a spin.
            if (elapsed > 600) {
                // A fresh trail zeroes both arrays and only stores points on this call.
                if (!trailDrawn) {
                    for (i = 0; i < 4; i++) {
                        prevTrail[i] = 0;
                        curTrail[i] = 0;
                    }
                }
                int heading4 = (heading + 4) % 64;
                // Points up to 8 pixels (1024 / 128) behind the centre, at heading ±4 steps.
                curTrail[0] = (int)(posX >> 10) - cosTable[heading4] / 128;
                curTrail[1] = (int)(posY >> 10) + sinTable[heading4] / 128;
                int heading60 = (heading + 60) % 64;
                curTrail[2] = (int)(posX >> 10) - cosTable[heading60] / 128;
                curTrail[3] = (int)(posY >> 10) + sinTable[heading60] / 128;
                // Draws only when the current left point is inside the camera, but the points are
                // stored either way.
                if (trailDrawn &&
                    curTrail[0] < RaceScreen.cameraX + RaceScreen.viewWidth &&
                    curTrail[1] < RaceScreen.cameraY + RaceScreen.viewHeight &&
                    curTrail[0] > RaceScreen.cameraX &&
                    curTrail[1] > RaceScreen.cameraY) {
                    TileMap.bufferGraphics.setClip(0, 0, TileMap.viewPixelW, TileMap.viewPixelH);
                    // Colour comes from the surface under the previous point; type 5 keeps the
                    // colour already set.
                    int surfType = (TileMap.mapData[prevTrail[0] / 8][prevTrail[1] / 8] >> 12) & 0x0F;
                    if (surfType != 5) {
                        TileMap.bufferGraphics.setColor(surfaceColors[surfType]);
                    }
                    TileMap.drawWrappedLine(prevTrail[0], prevTrail[1], curTrail[0], curTrail[1]);
                    surfType = (TileMap.mapData[prevTrail[2] / 8][prevTrail[3] / 8] >> 12) & 0x0F;
                    if (surfType != 5) {
                        TileMap.bufferGraphics.setColor(surfaceColors[surfType]);
                    }
                    TileMap.drawWrappedLine(prevTrail[2], prevTrail[3], curTrail[2], curTrail[3]);
                }
                for (i = 0; i < 4; i++) {
                    prevTrail[i] = curTrail[i];
                }
                trailDrawn = true;
            }
        } else {
            trailDrawn = false;
        }

        for (i = 0; i < particles.length; i++) {
            if (particles[i][4] > 0) {
                effects.setPosition((int)(particles[i][0] >> 10) - 3, (int)(particles[i][1] >> 10) - 2);
                // Frame is kind * 5 plus five age steps: kind 1 at age 226 gives 5 + 225 * 5 / 450
                // = 7.
                effects.setFrame((int)(particles[i][5] * 5 + (particles[i][4] - 1) * 5 / particleLife));
                effects.paint(g);
            }
        }

        // Blink for a while after a hit
        if (recentlyHit && RaceScreen.raceClock - lastHitTime < 1200 &&
            (RaceScreen.raceClock - lastHitTime) / 200 % 2 == 1) {
            return;
        }
        // recentlyHit is cleared here in draw once 1200 have passed.
        if (RaceScreen.raceClock - lastHitTime > 1200) {
            recentlyHit = false;
        }

        // Rows above the clip top are skipped by starting the source further down.
        drawY = tileY < g.getClipY() ? g.getClipY() : tileY;
        srcY = drawY - tileY;
        srcH = 16 - srcY;
        drawX = tileX;
        srcX = 0;
        srcW = 16;

        // Inside the inner box only the part outside is drawn; entered from above, with box y 5
        // (top edge 48) and tileY 40, the first 8 rows show. A sprite wholly inside is not drawn.
        if (inStartBox && overlaps(hitBox)) {
            if (fromAbove) {
                if (tileY <= hitBox[1] + 1 << 3) {
                    srcY = 0;
                    drawY = tileY;
                    srcH = (hitBox[1] + 1 << 3) - tileY;
                } else if (tileY + 16 >= hitBox[1] + hitBox[3] << 3) {
                    drawY = hitBox[1] + hitBox[3] << 3;
                    srcY = (hitBox[1] + hitBox[3] << 3) - tileY;
                    srcH = 16 - srcY;
                } else {
                    return;
                }
            } else if (tileX <= hitBox[0] + 1 << 3) {
                srcX = 0;
                drawX = tileX;
                srcW = (hitBox[0] + 1 << 3) - tileX;
            } else if (tileX + 16 >= hitBox[0] + hitBox[2] << 3) {
                drawX = hitBox[0] + hitBox[2] << 3;
                srcX = (hitBox[0] + hitBox[2] << 3) - tileX;
                srcW = 16 - srcX;
            } else {
                return;
            }
        } else if (tileY < RaceScreen.cameraY + 1) {
            drawY = RaceScreen.cameraY + 1;
            srcY = RaceScreen.cameraY - tileY + 1;
            if ((srcH = 16 - srcY) < 0) {
                return;
            }
        }

        // Source cell from frameMap; anchor 20 equals Graphics.TOP | Graphics.LEFT.
        engine.GameScreen.drawRegion(g, sprites, frameMap[frameIndex] % framesPerRow * 16 + srcX,
                      frameMap[frameIndex] / framesPerRow * 16 + srcY, srcW, srcH,
                      drawX, drawY, 20);
    }

    private void setFrame(int index) {
        // The index must fall within frameMap.
        if (index < 0 || index >= frameMap.length) {
            throw new IndexOutOfBoundsException();
        }
        frameIndex = index;
    }

    public final void setHeading(int angle) {
        // Whole steps to fixed point; heading catches up, wrapped, on the next update.
        headingAngle = angle << 10;
    }
}
