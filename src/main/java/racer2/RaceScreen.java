/*
 * Runs one race: it loads a track with its waypoint, target-point and start-box tables, places one
 * or four cars on a start grid, and then steps a small state machine every frame (start lights,
 * racing, finish wind-down, results, text boxes when raceIndex is 0, and a three-second
 * countdown). update steers the player car, which is always cars[lastCarIndex], from key bits and
 * calls advance. advance moves the clocks, ranks the cars, counts waypoints and laps, respawns
 * stuck or off-course cars and pushes colliding cars apart. render draws a HUD strip and a track
 * view whose camera follows the player; during the first 5000 ms of raceTimer, spins, the finish
 * and the results, that view is zoomed through an off-screen buffer. Many fields are static and
 * read by the static drawIcon, so a second instance would overwrite them, and releaseResources
 * clears the images so that the next constructor reloads them.
 */
package racer2;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import javax.microedition.lcdui.game.Sprite;
import engine.FixedMath;
import engine.GameScreen;
import engine.ImageScaler;
import engine.MainCanvas;

public final class RaceScreen extends GameScreen {
    /**
     * HUD and track-view rectangles in screen pixels, fixed by the static initializer; render
     * clips to each one and translates so that drawHud and drawTrackView draw from their own
     * origin.
     */
    static int hudX;
    static int hudY;
    static int hudHeight;
    static int trackViewX;
    static int trackViewY;
    static int viewWidth;
    static int viewHeight;
    /**
     * raceClock value when each car last reached its next waypoint or was respawned; the 2500 ms
     * wrong-way scan and the 15000 ms hint both measure from the player's entry.
     */
    final long[] carTimes;
    /**
     * Times each car has reached waypoint 0. The first pass from the grid makes it 1, so a race of
     * totalLaps laps ends once the player's count exceeds totalLaps.
     */
    final int[] carLaps;
    /**
     * Place of each car counted from 1, rewritten on every racing step by the ranking loop. It is
     * static so the static drawIcon can pick the rank picture; cars that tie on laps, waypoint and
     * distance share a place.
     */
    static int[] carPlaces;
    /**
     * Waypoints reached by each car, never wrapped; taken modulo waypoints.length it gives the
     * waypoint the car must reach next, so 23 reached on a 10-waypoint track means waypoint 3 is
     * next.
     */
    final int[] carCheckpoints;
    /**
     * Index into targetPoints of the point each car steers toward through aimAt.
     */
    final int[] carTargets;
    final Car[] cars;
    /**
     * Each AI car's position at the last two-second sample, compared in advance to find a car that
     * has barely moved.
     */
    final long[][] carPrevPositions;
    long lastCheckTime;
    /**
     * Pending respawn per car, set by markForReset and applied by respawnCar at the start of the
     * ranking loop, which only runs in state 2.
     */
    boolean[] carResetFlags;
    /**
     * Index of the player's car and of the last car: 3 (four cars) when raceIndex is positive,
     * otherwise 0 (a single car). It is static because drawIcon and the array sizes read it.
     */
    static int lastCarIndex;
    boolean reverseDirection;
    /**
     * 1 start lights, 2 racing, 3 after the finish, 4 text box, 5 and 20 leaving the screen, 6
     * results, 7 three-second countdown, as handled in update, advance, render and handleKey.
     */
    int raceState = 1;
    static TileMap track;
    /**
     * Milliseconds since the lights began, still counting during the race; it times the lights
     * (1800 and 5000 ms), the opening zoom and the bobbing marker.
     */
    long raceTimer;
    long totalTime;
    static boolean running;
    /**
     * Rows of x, y, width and height in tiles; advance tests the next one with a 10 px margin, and
     * respawnCar places cars at their centres.
     */
    byte[][] waypoints;
    /**
     * Rows of x and y in tiles that cars steer to in order, wrapping back to the first.
     */
    byte[][] targetPoints;
    /**
     * Rows of four bytes as read from the track file; the wide copy grows by one tile on both
     * sides along one axis, chosen by a flag in the file.
     */
    public static byte[][] startBoxes;
    public static byte[][] startBoxesWide;
    /**
     * Milliseconds since the player last reached waypoint 0; after the finish it times the 5000 ms
     * wind-down that leads to the results.
     */
    long lapTime;
    /**
     * The player's completed lap durations, lap 1 at index 0, sized to totalLaps in resetRace.
     */
    long[] lapTimes;
    /**
     * Race clock in ms, started when the player first reaches waypoint 0 and reset in resetRace.
     */
    static long raceClock;
    /**
     * Player speed divided by 3800, set in drawTrackView and read by drawIcon for the width of the
     * speed bar.
     */
    static long speedLevel;
    /**
     * Start grid origin in tiles and the facing (0 to 3), all read from the track file.
     */
    byte startX;
    byte startDirection;
    byte startY;
    /**
     * Lap count taken from RacerMain.trackLaps for the current track.
     */
    byte totalLaps;
    /**
     * Scratch values of the ranking loop, kept as fields.
     */
    int currentWaypoint;
    int otherWaypoint;
    long deltaX;
    long deltaY;
    long distanceToWaypoint;
    long otherDistance;
    /**
     * Top-left of the visible world area in pixels, smoothed in drawWorld.
     */
    static int cameraX;
    static int cameraY;
    static int scrollOffsetX;
    static int scrollOffsetY;
    /**
     * Images shared across race screens; they are loaded in the constructor or loadTrack only when
     * null, and releaseResources clears them again.
     */
    static Image mapImage;
    static Image hudIcons;
    static Image hudDigits;
    static Image hudBar;
    static Image hudMarkers;
    static Image countdownImage;
    static Image rankImage;
    static Image finishImage;
    /**
     * Shared scratch buffer for formatTime and for the lap and place texts in drawHud; its
     * contents last only until the next use.
     */
    static final StringBuffer timeBuffer;
    /**
     * Values the HUD showed last time; drawHud redraws a panel only when its value has changed or
     * redrawAll is set.
     */
    long lastDrawnTime;
    int lastDrawnRank;
    int lastDrawnLap;
    boolean redrawAll = true;
    /**
     * gameTime when state 7 began; the countdown shows 3, 2, 1 from it, and update switches to
     * racing after 3000 ms.
     */
    long countdownStart;
    /**
     * Minimap pixels per track pixel, scaled by 1024; set in loadTrack.
     */
    int mapScale;
    int mapOffsetX;
    /**
     * Sum of the player's completed laps, recomputed at each lap line; it is the race time that
     * recordBestTime records.
     */
    long totalLapTime;
    /**
     * Off-screen frame that drawWorld paints into for zoomed views, plus a second image passed to
     * ImageScaler with it.
     */
    Image offscreenBuffer;
    Image offscreenCopy;
    private int raceIndex;
    /**
     * Makes the start music trigger only once per race; cleared in resetRace.
     */
    boolean lightsMusicStarted;
    public RacerMain midlet;
    int lightsMusicId;
    int gameMusicId;
    int endMusicId;
    /**
     * First visible line of the state 4 text box, moved by the up and down keys and replaced by
     * what drawTextBox returns.
     */
    private int firstLine;
    /**
     * Scratch values of the collision push, kept as fields.
     */
    int collisionDirection;
    long speedDiffX;
    long speedDiffY;
    long collisionImpulse;
    /**
     * lapTime when the player was last caught off course; the off-course messages stay up for 3000
     * ms after it.
     */
    long lapTimeAtCheck;
    /**
     * Flags for the respawn and wrong-way messages, cleared whenever the player reaches a waypoint
     * or is respawned.
     */
    boolean putBack;
    boolean wrongWay;
    /**
     * Set when quitToMenu paused the music, so that onShow resumes it instead of starting the game
     * music again.
     */
    private boolean musicPaused;

    public RaceScreen(int raceIndex) {
        super(true);
        new Command(RacerMain.texts[4], Command.CANCEL, 0);
        this.putBack = false;
        this.wrongWay = false;
        this.raceIndex = raceIndex;
        // A positive raceIndex races four cars and any other value a single car; lastCarIndex must
        // be set before the arrays below are sized from it.
        if (raceIndex > 0) {
            lastCarIndex = 3;
        } else {
            lastCarIndex = 0;
        }
        carTimes = new long[lastCarIndex + 1];
        carLaps = new int[lastCarIndex + 1];
        carPlaces = new int[lastCarIndex + 1];
        carCheckpoints = new int[lastCarIndex + 1];
        carTargets = new int[lastCarIndex + 1];
        cars = new Car[lastCarIndex + 1];
        carPrevPositions = new long[lastCarIndex + 1][2];
        // loadTrack must run before resetRace, which reads totalLaps and the start grid that
        // loadTrack sets.
        loadTrack();
        System.gc();
        resetRace();
        // These images are static and survive between screens until releaseResources clears them;
        // the null checks load each one only when it is missing.
        if (hudIcons == null) {
            hudIcons = RacerMain.resources.loadImage(10);
        }
        if (hudDigits == null) {
            hudDigits = RacerMain.resources.loadImage(113);
        }
        if (hudBar == null) {
            hudBar = RacerMain.resources.loadImage(114);
        }
        if (hudMarkers == null) {
            hudMarkers = RacerMain.resources.loadImage(115);
        }
        if (countdownImage == null) {
            countdownImage = RacerMain.resources.loadImage(110);
        }
        if (rankImage == null) {
            rankImage = RacerMain.resources.loadImage(111);
        }
        if (finishImage == null) {
            finishImage = RacerMain.resources.loadImage(112);
        }
        System.gc();
        // Full-screen buffers for the zoomed views in drawTrackView.
        this.offscreenBuffer = Image.createImage(GameScreen.screenWidth, GameScreen.screenHeight);
        this.offscreenCopy = Image.createImage(GameScreen.screenWidth, GameScreen.screenHeight);
        // Whether lightsMusicId is positive decides, in advance and setState, which track plays
        // when racing begins.
        this.lightsMusicId = SoundManager.loadSound("/ampel.mid", (byte) 4);
        this.gameMusicId = SoundManager.loadSound("/ingame.mid", (byte) 4);
        this.endMusicId = SoundManager.loadSound("/ending.mid", (byte) 4);
        SoundManager.prefetchSound(lightsMusicId, 1);
        SoundManager.prefetchSound(gameMusicId, 1);
    }

    /**
     * Puts every car on the start grid and clears the clocks, lap data and flags; the constructor
     * calls it after loadTrack.
     */
    final void resetRace() {
        int i;
        raceTimer = 0L;
        raceClock = 0L;
        gameTime = 0L;
        totalLapTime = 0L;
        musicPaused = false;
        putBack = false;
        wrongWay = false;
        // lapTimes is sized from totalLaps, so the track must already be loaded.
        lapTimes = new long[totalLaps];
        carResetFlags = new boolean[lastCarIndex + 1];
        Image carSheet = RacerMain.resources.loadImage(116);
        for (i = 0; i <= lastCarIndex; i++) {
            Sprite sprite;
            sprite = new Sprite(carSheet, 8, 8);
            sprite.defineReferencePixel(4, 4);
            // Cars are created once per slot; later resets reuse them and only reset their state
            // below.
            if (cars[i] == null) {
                Image carImage;
                // With four cars each slot gets its own image, 100 to 103; a single car uses 103,
                // the image the player gets when there are four.
                if (lastCarIndex > 0) {
                    carImage = RacerMain.resources.loadImage(100 + i);
                } else {
                    carImage = RacerMain.resources.loadImage(103);
                }
                cars[i] = new Car(carImage, sprite);
            }
            // This placement only survives when startDirection is outside 0 to 3, because the
            // switch below overwrites posX and posY.
            if (!reverseDirection) {
                cars[i].posY = (startY + i * 2 + 1 << 3) + 4 << 10;
                cars[i].posX = (startX << 3) + (1 - i % 2) * 24 << 10;
                cars[i].headingAngle = 16384L;
            } else {
                cars[i].posY = (startY - i * 2 - 1 << 3) + 4 << 10;
                cars[i].posX = (startX << 3) + i % 2 * 24 << 10;
                cars[i].headingAngle = 49152L;
            }
            cars[i].inStartBox = false;
            carPlaces[i] = i + 1;
            // grid positions depend on the direction the start line faces
            switch (startDirection) {
                // Positions are tiles shifted by 13 (8 px tiles, 10 fraction bits), with pixel
                // offsets scaled by 1024. For direction 0 and startX 10, car 0 sits at x 74 px and
                // car 1 at 66 px with its y three tiles further on; cars 2 and 3 sit three tiles
                // further back.
                case 0: {
                    cars[i].posX = (startX - i / 2 * 3 - i % 2 << 13) - 6144;
                    cars[i].posY = startY + i % 2 * 3 << 13;
                    break;
                }
                case 1: {
                    cars[i].posX = (startX + i % 2 * 3 << 13) + 1024;
                    cars[i].posY = (startY + i / 2 * 3 + i % 2 << 13) + 14336;
                    break;
                }
                case 2: {
                    cars[i].posX = (startX + i / 2 * 3 + i % 2 << 13) + 14336;
                    cars[i].posY = startY - i % 2 * 3 + 1 << 13;
                    break;
                }
                case 3: {
                    cars[i].posX = startX - i % 2 * 3 + 1 << 13;
                    cars[i].posY = (startY - i / 2 * 3 - i % 2 << 13) - 6144;
                    break;
                }
            }
            // The facing becomes 0, 16, 32 or 48 for directions 0 to 3.
            cars[i].setHeading(startDirection << 4);
            cars[i].velX = 0L;
            cars[i].velY = 0L;
            cars[i].spinActive = false;
            cars[i].setTurn(0);
            cars[i].update(0L);
            carTimes[i] = 0L;
            cars[i].recentlyHit = false;
            cars[i].lastHitTime = 0L;
            // 1024 is the base throttle; advance raises or lowers the AI throttles from it
            // according to place.
            cars[i].throttle = 1024L;
            // soundEnabled is set only on the player car.
            if (i == lastCarIndex) {
                cars[i].soundEnabled = true;
            }
            carCheckpoints[i] = 0;
            carLaps[i] = 0;
            carTargets[i] = 0;
            carTimes[i] = 0L;
        }
        // Centre the camera on the player, so the first smoothing step in drawWorld starts from
        // there.
        cameraX = ((int) (cars[lastCarIndex].posX >> 10) - viewWidth / 2);
        cameraY = (int) (cars[lastCarIndex].posY >> 10) - viewHeight / 2;
        // Any nonzero raceIndex starts with the lights; raceIndex 0 first opens the text box for
        // checkpoint 0.
        if (this.raceIndex != 0) {
            this.raceState = 1;
        } else {
            setState(4);
        }
        this.redrawAll = true;
        this.lightsMusicStarted = false;
    }

    private void loadTrack() {
        // Any IOException stops reading at that point and is ignored, so fields not yet read keep
        // their earlier values.
        try {
            final InputStream tileIn = this.getClass().getResourceAsStream("/tile.dat");
            final DataInputStream stream = new DataInputStream(tileIn);
            // tile.dat holds a short count, then one flag byte per tile index.
            final short tileCount = stream.readShort();
            final byte[] tileFlags = new byte[tileCount];
            for (int i = 0; i < tileCount; ++i) {
                tileFlags[i] = stream.readByte();
            }
            stream.close();
            final InputStream trackIn = this.getClass().getResourceAsStream("/track" + RacerMain.currentTrack + ".dat");
            final DataInputStream trackStream = new DataInputStream(trackIn);
            System.gc();
            // Sizes are single signed bytes, so only 1 to 127 columns or rows read as intended.
            final byte cols = trackStream.readByte();
            final byte rows = trackStream.readByte();
            track = new TileMap(GameScreen.screenWidth, GameScreen.screenHeight);
            track.setSize(cols, rows);
            TileMap.setTileSheet(RacerMain.resources.loadImage(200));
            TileMap.mapData = new short[cols][rows];
            if (mapImage == null) {
                mapImage = RacerMain.resources.loadImage(400 + this.raceIndex);
            }
            // Minimap pixels per track pixel times 1024: the image width times 128, divided by the
            // columns, since tiles are 8 px. A 40 px map of an 80-column track gives 64, so a car
            // at pixel 320 maps to 320 * 64 >> 10 = 20, halfway across.
            this.mapScale = (mapImage.getWidth() << 7) / cols;
            for (int row = 0; row < rows; ++row) {
                for (int col = 0; col < cols; ++col) {
                    // Indexes must stay below 4096 to keep clear of the flags; index 37 with flag
                    // 2 is stored as 37 + 8192 = 8229.
                    final short tileIndex = trackStream.readShort();
                    // tile flags are stored above the tile index
                    TileMap.mapData[col][row] = (short) (tileIndex + (tileFlags[tileIndex] << 12));
                }
            }
            System.gc();
            // Counts are signed bytes too; each waypoint row is x, y, width, height.
            final byte waypointCount = trackStream.readByte();
            this.waypoints = new byte[waypointCount][4];
            for (int i = 0; i < waypointCount; ++i) {
                for (int j = 0; j < 4; ++j) {
                    this.waypoints[i][j] = trackStream.readByte();
                }
            }
            final byte targetCount = trackStream.readByte();
            this.targetPoints = new byte[targetCount][2];
            for (int i = 0; i < targetCount; ++i) {
                for (int j = 0; j < 2; ++j) {
                    this.targetPoints[i][j] = trackStream.readByte();
                }
            }
            final byte startBoxCount = trackStream.readByte();
            RaceScreen.startBoxes = new byte[startBoxCount][4];
            RaceScreen.startBoxesWide = new byte[startBoxCount][4];
            for (int i = 0; i < startBoxCount; ++i) {
                for (int j = 0; j < 4; ++j) {
                    RaceScreen.startBoxes[i][j] = trackStream.readByte();
                    RaceScreen.startBoxesWide[i][j] = RaceScreen.startBoxes[i][j];
                }
                // The flag picks the axis to widen: false moves entry 1 back one tile and adds two
                // to entry 3, true does the same to entries 0 and 2. Row {5, 10, 2, 1} with false
                // becomes {5, 9, 2, 3}.
                if (!trackStream.readBoolean()) {
                    --RaceScreen.startBoxesWide[i][1];
                    RaceScreen.startBoxesWide[i][3] += 2;
                }
                else {
                    --RaceScreen.startBoxesWide[i][0];
                    RaceScreen.startBoxesWide[i][2] += 2;
                }
            }
            this.startX = trackStream.readByte();
            this.startY = trackStream.readByte();
            this.startDirection = trackStream.readByte();
            // This byte is read and discarded.
            trackStream.readByte();
            this.totalLaps = RacerMain.trackLaps[RacerMain.currentTrack];
            trackStream.close();
        }
        catch (IOException ex) {}
    }

    /**
     * Moves the camera toward the player and paints the tiles and cars in world coordinates;
     * drawTrackView calls it with either the screen graphics or the off-screen graphics.
     */
    private void drawWorld(final Graphics graphics) {
        final int prevCameraX = cameraX;
        // The camera target is the player's pixel position minus half the view, plus a velocity
        // lead of velX >> 11. Blending one part target with two parts old position closes a third
        // of the gap each frame: previous 100 and target 130 give 110.
        cameraX = (int) (cars[lastCarIndex].posX >> 10) - viewWidth / 2;
        cameraX = (cameraX + (int) (cars[lastCarIndex].velX >> 11) + 2 * prevCameraX) / 3;
        // Clamp to the track so the view never shows past its edges.
        if (cameraX < 0) {
            cameraX = 0;
        }
        if (cameraX + viewWidth >= track.width) {
            cameraX = track.width - viewWidth - 1;
        }
        // How far the car sits from the view centre after smoothing and clamping. drawTrackView uses
        // it to centre zooms on the car.
        scrollOffsetX = (int) (cars[lastCarIndex].posX >> 10) - viewWidth / 2 - cameraX;
        final int prevCameraY = cameraY;
        cameraY = (int) (cars[lastCarIndex].posY >> 10) - viewHeight / 2;
        cameraY = (cameraY + (int) (cars[lastCarIndex].velY >> 11) + 2 * prevCameraY) / 3;
        if (cameraY < 0) {
            cameraY = 0;
        }
        if (cameraY + viewHeight >= track.height) {
            cameraY = track.height - viewHeight - 1;
        }
        scrollOffsetY = (int) (cars[lastCarIndex].posY >> 10) - viewHeight / 2 - cameraY;
        graphics.translate(-cameraX, -cameraY);
        TileMap.paint(graphics);
        // Cars outside the view (a 16 px box from tileX, tileY) are skipped; drawing from the
        // highest index down puts car 0 on top.
        for (int i = cars.length - 1; i >= 0; --i) {
            if (cars[i].tileX < cameraX + viewWidth && cars[i].tileY < cameraY + viewHeight && cars[i].tileX + 16 > cameraX && cars[i].tileY + 16 > cameraY) {
                cars[i].draw(graphics);
            }
        }
        // During the lights a marker bobs over the player, cycling from 0 to 4 px down every 500
        // ms.
        if (this.raceState == 1) {
            drawIcon(graphics, (int) (cars[lastCarIndex].posX >> 10), (int) (cars[lastCarIndex].posY >> 10) - 15 + (int) (this.raceTimer / 100L % 5L), 3, (byte) 17);
        }
        // Undo the translation so the caller gets the graphics back unchanged.
        graphics.translate(cameraX, cameraY);
    }

    /**
     * Draws nothing until startRace sets running. The HUD and the track view are each drawn under
     * their own clip and origin; states 6, 4 and 7 then add the results, a text box or the
     * countdown number on top.
     */
    public final void render(final Graphics graphics) {
        if (!RaceScreen.running) {
            return;
        }
        graphics.setClip(RaceScreen.hudX, RaceScreen.hudY, viewWidth, RaceScreen.hudHeight);
        graphics.translate(RaceScreen.hudX, RaceScreen.hudY);
        drawHud(graphics);
        graphics.translate(-RaceScreen.hudX, -RaceScreen.hudY);
        graphics.setClip(RaceScreen.trackViewX, RaceScreen.trackViewY, viewWidth, viewHeight);
        graphics.translate(RaceScreen.trackViewX, RaceScreen.trackViewY);
        drawTrackView(graphics);
        graphics.translate(-RaceScreen.trackViewX, -RaceScreen.trackViewY);
        // Results: separator lines, the finish picture for places 1 to 3, the rank picture, the
        // total time and the best lap.
        if (this.raceState == 6) {
            graphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
            graphics.setColor(16777215);
            graphics.drawLine(viewWidth / 2 - 40, viewHeight / 2 + RaceScreen.hudHeight / 2 + 2 * GameScreen.fontHeight + 4, viewWidth / 2 + 38, viewHeight / 2 + RaceScreen.hudHeight / 2 + 2 * GameScreen.fontHeight + 4);
            graphics.setColor(0);
            graphics.drawLine(viewWidth / 2 - 39, viewHeight / 2 + RaceScreen.hudHeight / 2 + 2 * GameScreen.fontHeight + 5, viewWidth / 2 + 39, viewHeight / 2 + RaceScreen.hudHeight / 2 + 2 * GameScreen.fontHeight + 5);
            if (carPlaces[lastCarIndex] <= 3) {
                drawRegion(graphics, RaceScreen.finishImage, 0, 0, RaceScreen.finishImage.getWidth(), RaceScreen.finishImage.getHeight(), viewWidth / 2, viewHeight / 2 + RaceScreen.hudHeight / 2 - GameScreen.fontHeight * 7 / 10 + 20, 33);
            }
            drawIcon(graphics, viewWidth / 2, viewHeight / 2 + RaceScreen.hudHeight / 2 - GameScreen.fontHeight * 7 / 10, 33, (byte) 16);
            drawText(graphics, RacerMain.texts[66], viewWidth / 2, viewHeight / 2 + RaceScreen.hudHeight / 2, 3);
            drawText(graphics, RacerMain.texts[25], viewWidth / 2, viewHeight / 2 + RaceScreen.hudHeight / 2 + 3 * GameScreen.fontHeight + 2, 3);
            // Finds the fastest lap; on equal times the earliest lap wins.
            int best = 0;
            for (int j = 0; j < this.lapTimes.length; ++j) {
                if (this.lapTimes[j] < this.lapTimes[best]) {
                    best = j;
                }
            }
            drawText(graphics, RacerMain.texts[68] + "  " + formatTime(this.totalLapTime), viewWidth / 2, viewHeight / 2 + RaceScreen.hudHeight / 2 + GameScreen.fontHeight + 6, 3);
            drawText(graphics, RacerMain.texts[83], viewWidth / 2, viewHeight / 2 + RaceScreen.hudHeight / 2 + 3 * GameScreen.fontHeight + 2, 3);
            drawText(graphics, RacerMain.texts[67] + " " + (best + 1) + "  " + formatTime(this.lapTimes[best]), viewWidth / 2, viewHeight / 2 + RaceScreen.hudHeight / 2 + 4 * GameScreen.fontHeight + 4, 3);
            // Equality with the first best-times slot means a new record, and a tie counts too,
            // because recordBestTime only inserts strictly smaller times.
            if (this.totalLapTime == RacerMain.bestTimes[RacerMain.currentTrack][0]) {
                drawText(graphics, RacerMain.texts[82], viewWidth / 2, viewHeight / 2 + RaceScreen.hudHeight / 2 - GameScreen.fontHeight - 2, 3);
                return;
            }
        }
        else {
            if (this.raceState == 4) {
                GameScreen.scrollThumbColor = 77179;
                GameScreen.scrollTrackColor = 3180272;
                // Shows the text for the number of waypoints the player has reached, starting at
                // texts[73]; drawTextBox's return becomes the new first line.
                this.firstLine = drawTextBox(graphics, MainCanvas.wrapText(RacerMain.texts[73 + this.carCheckpoints[lastCarIndex]], viewWidth * 3 / 4, true), this.firstLine, viewWidth / 8, viewHeight / 8 + RaceScreen.hudHeight, 3 * viewWidth / 4, 3 * viewHeight / 4, 17, true);
                return;
            }
            if (this.raceState == 7) {
                // Counts 3, 2, 1 from countdownStart: 1500 ms elapsed shows 2.
                drawText(graphics, "" + (3L - (gameTime - this.countdownStart) / 1000L), viewWidth / 2, viewHeight / 2 + RaceScreen.hudHeight / 2, 3);
            }
        }
    }

    /**
     * Draws a scrollbar beside a list box showing filled visible lines out of total, with the
     * thumb at line cursor; nothing is drawn when everything fits. When highlighted, a two-part
     * gradient and a border are drawn first.
     */
    public final void drawBar(final Graphics graphics, final int cursor, final int total, final int filled, final int x, final int y, final int offsetY, final int width, final int height, final boolean highlighted) {
        if (highlighted) {
            fillGradient(graphics, x, y, width / 2, height, 77179, 3180272, 3, 4);
            fillGradient(graphics, x + width / 2, y, width / 2, height, 77179, 3180272, 3, 8);
            graphics.setColor(GameScreen.borderColor);
            graphics.drawRect(x - 1, y, width, height - 1);
        }
        if (filled < total) {
            final int barX = x + width - (GameScreen.boxMargin + GameScreen.scrollbarWidth);
            final int barY = y + (offsetY + GameScreen.boxMargin + GameScreen.boxPaddingTop);
            // Track height is the height of the visible lines less the padding; thumb length and
            // position scale by barH - 2 over total. With total 10, filled 4, lineHeight 12 and
            // paddings of 2, barH is 44, the thumb is 17 px, and cursor 3 puts it 13 px below
            // barY.
            final int barH = filled * GameScreen.lineHeight - GameScreen.boxPaddingTop - GameScreen.boxPaddingBottom;
            int filledH = filled * (barH - 2) / total + 1;
            final int cursorY = cursor * (barH - 2) / total + barY + 1;
            // An exact division drops the extra pixel added above.
            if (filled * (barH - 2) % total == 0) {
                --filledH;
            }
            if (highlighted) {
                graphics.setColor(GameScreen.highlightTrackColor);
            }
            else {
                graphics.setColor(GameScreen.scrollTrackColor);
            }
            graphics.fillRect(barX, barY, GameScreen.scrollbarWidth, barH);
            if (highlighted) {
                graphics.setColor(GameScreen.highlightThumbColor);
            }
            else {
                graphics.setColor(GameScreen.scrollThumbColor);
            }
            graphics.fillRect(barX + 1, cursorY, GameScreen.scrollbarWidth - 2, filledH);
        }
    }

    /**
     * Handles key presses by state: bits carries action bits and keyCode the raw key.
     */
    public final void handleKey(final int bits, final int keyCode) {
        if (this.raceState == 2) {
            // 42 is the star key code; it asks for the player car to be put back at its last
            // waypoint.
            if (keyCode == 42) {
                this.markForReset(lastCarIndex);
            }
            // Bit 0x4000 leaves the running race through quitToMenu.
            if ((bits & 0x4000) != 0x0) {
                quitToMenu();
                return;
            }
        }
        else {
            if (this.raceState == 6) {
                // Either bit leaves the results: a first place goes through state 5, any other
                // place through state 20.
                if ((bits & 0x4000) != 0x0 || (bits & 0x100) != 0x0) {
                    RacerMain.raceActive = false;
                    if (carPlaces[lastCarIndex] == 1) {
                        setState(5);
                        return;
                    }
                    setState(20);
                    return;
                }
            }
            else if (this.raceState == 4) {
                if ((bits & 0x2000) != 0x0) {
                    // A completed lap (a nonzero multiple of the waypoint count) ends the
                    // single-car run, checkpoint 0 starts the lights, and otherwise a countdown
                    // resumes the race.
                    if (this.carCheckpoints[lastCarIndex] > 0 && this.carCheckpoints[lastCarIndex] % this.waypoints.length == 0) {
                        RacerMain.raceActive = false;
                        setState(20);
                        return;
                    }
                    if (this.carCheckpoints[lastCarIndex] == 0) {
                        setState(1);
                        return;
                    }
                    setState(7);
                }
                else if ((bits & 0x2) != 0x0) {
                    // Bits 0x2 and 0x40 scroll the text up or down by one line.
                    --this.firstLine;
                }
                else if ((bits & 0x40) != 0x0) {
                    ++this.firstLine;
                }
            }
        }
    }

    /**
     * quitToMenu acts only in state 2, so this only leaves a race in progress; during the lights
     * nothing happens.
     */
    public final void pauseIfRacing() {
        if (this.raceState != 1) {
            quitToMenu();
        }
    }

    /**
     * Marks the tile map for a full repaint and asks for a redraw.
     */
    public final void restart() {
        TileMap.invalidate();
        this.requestRedraw();
    }

    /**
     * Must be called before anything is drawn or simulated: render and update return early until
     * running is set.
     */
    public final void startRace() {
        TileMap.invalidate();
        this.redrawAll = true;
        RaceScreen.running = true;
    }

    /**
     * Runs once per frame: it steers the player from the held keys and advances the race, except
     * in states 4 and 7, where the simulation is frozen and state 7 only waits out its 3000 ms.
     */
    public final void update() {
        if (RaceScreen.running) {
            if (this.raceState != 4 && this.raceState != 7) {
                // Bit 0x4 turns by +20 and bit 0x20 by -20, the values GameCanvas uses for left
                // and right; left wins when both are held.
                if ((GameScreen.keyStates & 0x4) == 0x4) {
                    cars[lastCarIndex].setTurn(20);
                }
                else if ((GameScreen.keyStates & 0x20) == 0x20) {
                    cars[lastCarIndex].setTurn(-20);
                }
                else {
                    cars[lastCarIndex].setTurn(0);
                }
                // long frames are simulated in two halves
                if (GameScreen.frameDelta < 75L) {
                    this.advance(GameScreen.frameDelta);
                    return;
                }
                // Each half is frameDelta / 2, so an odd delta loses a millisecond: 121 ms runs as
                // two 60 ms steps.
                this.advance(GameScreen.frameDelta / 2L);
                this.advance(GameScreen.frameDelta / 2L);
            }
            else if (this.raceState == 7 && gameTime - this.countdownStart > 3000L) {
                this.raceState = 2;
            }
        }
    }

    /**
     * Steps the race by delta ms. In the racing and finished states it moves the clocks,
     * waypoints, laps, AI targets, cars and collisions; state 1 runs the lights; state 6 only
     * forces HUD repaints.
     */
    private void advance(final long delta) {
        if (this.raceState == 2 || this.raceState == 3) {
            this.raceTimer += delta;
            this.totalTime += delta;
            this.lapTime += delta;
            // raceClock waits for the player's first pass of waypoint 0, so the clock starts on
            // the start line.
            if (this.carLaps[lastCarIndex] > 0) {
                RaceScreen.raceClock += delta;
            }
            if (this.raceState == 2) {
                // rank each car by laps, then waypoint, then distance to that waypoint
                for (int i = 0; i <= lastCarIndex; ++i) {
                    // Pending respawns are applied here, before the car is ranked; in state 3
                    // neither this loop nor respawnCar runs.
                    this.respawnCar(i);
                    int ahead = 1;
                    // Distance is measured to the centre of the car's next waypoint; the squares
                    // are shifted back by 10 to keep the fixed-point scale.
                    this.currentWaypoint = this.carCheckpoints[i] % this.waypoints.length;
                    this.deltaX = (this.waypoints[this.currentWaypoint][0] + this.waypoints[this.currentWaypoint][2] / 2 << 13) - cars[i].posX;
                    this.deltaY = (this.waypoints[this.currentWaypoint][1] + this.waypoints[this.currentWaypoint][3] / 2 << 13) - cars[i].posY;
                    this.distanceToWaypoint = Car.sqrt((this.deltaX * this.deltaX >> 10) + (this.deltaY * this.deltaY >> 10));
                    // Each other car that is ahead adds one place: it has more laps, or on the
                    // same lap a later next waypoint, or on the same waypoint a shorter distance.
                    // A next waypoint of 0 counts as furthest, since such a car has passed every
                    // other one. With 8 waypoints, next 0 beats next 5, and next 5 beats next 3.
                    for (int j = 0; j <= lastCarIndex; ++j) {
                        if (j != i) {
                            if (this.carLaps[i] == this.carLaps[j]) {
                                this.otherWaypoint = this.carCheckpoints[j] % this.waypoints.length;
                                if (this.currentWaypoint == this.otherWaypoint) {
                                    this.deltaX = (this.waypoints[this.otherWaypoint][0] + this.waypoints[this.otherWaypoint][2] / 2 << 13) - cars[j].posX;
                                    this.deltaY = (this.waypoints[this.otherWaypoint][1] + this.waypoints[this.otherWaypoint][3] / 2 << 13) - cars[j].posY;
                                    this.otherDistance = Car.sqrt((this.deltaX * this.deltaX >> 10) + (this.deltaY * this.deltaY >> 10));
                                    if (this.distanceToWaypoint > this.otherDistance) {
                                        ++ahead;
                                    }
                                }
                                else if (this.currentWaypoint < this.otherWaypoint && this.currentWaypoint != 0) {
                                    ++ahead;
                                }
                                else if (this.currentWaypoint > this.otherWaypoint && this.otherWaypoint == 0) {
                                    ++ahead;
                                }
                            }
                            else if (this.carLaps[i] < this.carLaps[j]) {
                                ++ahead;
                            }
                        }
                    }
                    carPlaces[i] = ahead;
                }
            }
            // A car reaches its next waypoint when its pixel position is within 10 px of the
            // waypoint's tile rectangle. For waypoint {10, 4, 2, 3} that means x between 70 and
            // 106 and y between 22 and 66, both exclusive.
            for (int i = 0; i <= lastCarIndex; ++i) {
                final int wp = this.carCheckpoints[i] % this.waypoints.length;
                if ((int) (cars[i].posX >> 10) + 10 > this.waypoints[wp][0] << 3 && (int) (cars[i].posX >> 10) - 10 < this.waypoints[wp][0] + this.waypoints[wp][2] << 3 && (int) (cars[i].posY >> 10) + 10 > this.waypoints[wp][1] << 3 && (int) (cars[i].posY >> 10) - 10 < this.waypoints[wp][1] + this.waypoints[wp][3] << 3) {
                    // Reaching waypoint 0 counts a lap.
                    if (this.carCheckpoints[i] % this.waypoints.length == 0) {
                        ++this.carLaps[i];
                        if (i == lastCarIndex) {
                            // The first pass only starts lap 1; each later pass stores the
                            // finished lap at index laps - 2. With 3 laps, the fourth pass stores
                            // index 2 and enters state 3.
                            if (this.carLaps[i] > 1) {
                                this.lapTimes[this.carLaps[i] - 2] = this.lapTime;
                            }
                            this.lapTime = 0L;
                            this.totalLapTime = 0L;
                            // The sum runs over every slot; laps not yet driven are still 0.
                            for (int j = 0; j < this.totalLaps; ++j) {
                                this.totalLapTime += this.lapTimes[j];
                            }
                            if (this.carLaps[lastCarIndex] > this.totalLaps && this.raceState == 2) {
                                this.setState(3);
                            }
                        }
                    }
                    ++this.carCheckpoints[i];
                    this.carTimes[i] = RaceScreen.raceClock;
                    // AI throttle follows the player's place: cars ahead slow down (970 - 30i, so
                    // car 1 gets 940), cars more than one place behind speed up (1050 + 30i, so
                    // car 2 gets 1110), and the rest return to 1024.
                    if (i < lastCarIndex) {
                        if (carPlaces[i] < carPlaces[lastCarIndex]) {
                            cars[i].throttle = 970 - i * 30;
                        }
                        else if (carPlaces[i] > carPlaces[lastCarIndex] + 1) {
                            cars[i].throttle = 1050 + i * 30;
                        }
                        else {
                            cars[i].throttle = 1024L;
                        }
                    }
                    else {
                        this.putBack = false;
                        this.wrongWay = false;
                        // With raceIndex 0, every waypoint opens the text box for the next
                        // message.
                        if (this.raceIndex == 0) {
                            this.setState(4);
                        }
                    }
                }
            }
            if (RaceScreen.raceClock - this.carTimes[lastCarIndex] > 2500L) {
                // Runs once more than 2500 ms have passed since the player's last waypoint. It
                // scans from the waypoint after the next one up to three short of a full lap.
                // Example: with 10 waypoints and 12 reached it checks absolute 13 to 19, i.e.
                // waypoints 3 to 9. Inside one more than half a lap ahead, only wrongWay is
                // set. Inside a nearer one, the car is respawned at its last passed waypoint.
                for (int i = this.carCheckpoints[lastCarIndex] + 1; i <= this.carCheckpoints[lastCarIndex] + this.waypoints.length - 3; ++i) {
                    final int wp = i % this.waypoints.length;
                    if ((int) (cars[lastCarIndex].posX >> 10) + 10 > this.waypoints[wp][0] << 3 && (int) (cars[lastCarIndex].posX >> 10) - 10 < this.waypoints[wp][0] + this.waypoints[wp][2] << 3 && (int) (cars[lastCarIndex].posY >> 10) + 10 > this.waypoints[wp][1] << 3 && (int) (cars[lastCarIndex].posY >> 10) - 10 < this.waypoints[wp][1] + this.waypoints[wp][3] << 3) {
                        // lapTimeAtCheck times the on-screen message, which drawTrackView shows
                        // for 3000 ms.
                        this.lapTimeAtCheck = this.lapTime;
                        if (i - this.carCheckpoints[lastCarIndex] > this.waypoints.length / 2) {
                            this.wrongWay = true;
                        }
                        else {
                            // Only the respawn request is made here; respawnCar applies it on the
                            // next racing step.
                            this.markForReset(lastCarIndex);
                            TileMap.invalidate();
                            this.putBack = true;
                        }
                    }
                }
            }
            // Every 2000 ms of gameTime, an AI car that moved less than 2 px in combined x and y
            // (2048 in position units) since the last sample is respawned. The player car is never
            // checked.
            if (gameTime - this.lastCheckTime > 2000L) {
                for (int i = 0; i < lastCarIndex; ++i) {
                    if (FixedMath.abs(this.carPrevPositions[i][0] - cars[i].posX) + FixedMath.abs(this.carPrevPositions[i][1] - cars[i].posY) < 2048L) {
                        this.markForReset(i);
                    }
                    this.carPrevPositions[i][0] = cars[i].posX;
                    this.carPrevPositions[i][1] = cars[i].posY;
                }
                this.lastCheckTime = gameTime;
            }
            for (int i = 0; i <= lastCarIndex; ++i) {
                // A target point counts as reached inside a box three tiles on each side of it
                // (exclusive); the index then wraps, so target 4 of 5 becomes 0.
                if ((int) (cars[i].posX >> 10) > this.targetPoints[this.carTargets[i]][0] - 3 << 3 && (int) (cars[i].posX >> 10) < this.targetPoints[this.carTargets[i]][0] + 3 << 3 && (int) (cars[i].posY >> 10) > this.targetPoints[this.carTargets[i]][1] - 3 << 3 && (int) (cars[i].posY >> 10) < this.targetPoints[this.carTargets[i]][1] + 3 << 3) {
                    this.carTargets[i] = ++this.carTargets[i] % this.targetPoints.length;
                }
                // AI cars always steer by the target points; the player's car does too after the
                // finish (state 3).
                if (i < lastCarIndex || this.raceState == 3) {
                    cars[i].aimAt(this.targetPoints[this.carTargets[i]][0], this.targetPoints[this.carTargets[i]][1]);
                }
                // Cars run at three quarters speed when raceIndex is 0: a 40 ms step moves them 30
                // ms.
                if (this.raceIndex != 0) {
                    cars[i].update(delta);
                }
                else {
                    cars[i].update(delta * 3L / 4L);
                }
                // Each pair is tested once, with j above i.
                for (int j = i + 1; j <= lastCarIndex; ++j) {
                    if (cars[i].collidesWith(cars[j])) {
                        if (i == lastCarIndex || j == lastCarIndex) {
                            RacerMain.onPlayerCollision();
                        }
                        // push both cars apart along the line between them
                        this.collisionDirection = cars[i].computeAngle(cars[j].posX, cars[j].posY);
                        // The push grows with the pair's speed difference, never drops below
                        // 100000 and is scaled by delta; the opposite signs move the two cars
                        // apart along the angle from car i to car j.
                        this.speedDiffX = Math.abs(cars[i].velX - cars[j].velX);
                        this.speedDiffY = Math.abs(cars[i].velY - cars[j].velY);
                        this.collisionImpulse = Car.sqrt(this.speedDiffX * this.speedDiffX + this.speedDiffY * this.speedDiffY);
                        if (this.collisionImpulse < 100000L) {
                            this.collisionImpulse = 100000L;
                        }
                        cars[i].velX -= (delta * Car.cosTable[this.collisionDirection] * this.collisionImpulse >> 14) / 7L;
                        cars[i].velY += (delta * Car.sinTable[this.collisionDirection] * this.collisionImpulse >> 14) / 7L;
                        cars[j].velX += (delta * Car.cosTable[this.collisionDirection] * this.collisionImpulse >> 14) / 7L;
                        cars[j].velY -= (delta * Car.sinTable[this.collisionDirection] * this.collisionImpulse >> 14) / 7L;
                    }
                }
            }
            // After the finish the race runs on for 5000 ms of lapTime before the results open.
            if (this.raceState == 3 && this.lapTime > 5000L) {
                this.setState(6);
            }
        }
        else if (this.raceState == 1) {
            this.raceTimer += delta;
            // The flag lets the start music begin only once, 1800 ms into the lights. If the lights
            // music id is not positive, the game music starts here instead, and setState(2) then
            // does not start it again.
            if (!this.lightsMusicStarted && this.raceTimer > 1800L) {
                this.lightsMusicStarted = true;
                if (RacerMain.musicEnabled) {
                    if (this.lightsMusicId > 0) {
                        SoundManager.playSound(this.lightsMusicId, 1);
                    }
                    else {
                        SoundManager.playSound(this.gameMusicId, 1);
                    }
                }
            }
            // After 5000 ms the lights end and racing begins.
            if (this.raceTimer > 5000L) {
                this.setState(2);
            }
        }
        else if (this.raceState == 6) {
            // Keeps drawHud repainting every panel on the results screen.
            this.redrawAll = true;
        }
    }

    /**
     * Requests a respawn unless the car's recentlyHit flag is set; respawnCar sets that flag, so a
     * car just put back ignores further requests while the flag stays set.
     */
    private void markForReset(final int idx) {
        if (this.cars[idx].recentlyHit) {
            return;
        }
        this.carResetFlags[idx] = true;
    }

    /**
     * Applies a pending respawn: it places the car at the centre of its last passed waypoint, aims
     * it at the target point after the nearest one, and clears its motion and spin.
     */
    private void respawnCar(final int idx) {
        if (!this.carResetFlags[idx]) {
            return;
        }
        this.carResetFlags[idx] = false;
        // put the car back at the centre of the last waypoint it passed
        final byte[] point = this.waypoints[(this.carCheckpoints[idx] - 1 + this.waypoints.length) % this.waypoints.length];
        // The centre is taken in tiles, with odd widths rounded down, then shifted by 13 into
        // position units.
        this.cars[idx].posX = point[0] + point[2] / 2 << 13;
        this.cars[idx].posY = point[1] + point[3] / 2 << 13;
        long dist = 0L;
        long d = 1L;
        int bestIdx = 0;
        // Finds the nearest target point by tile distance |dx| + |dy|; dist 0 marks that nothing
        // is chosen yet, and an exact hit ends the search.
        for (int j = 0; j < this.targetPoints.length && d != 0L; ++j) {
            d = Math.abs(this.targetPoints[j][0] - (this.cars[idx].posX >> 13)) + Math.abs(this.targetPoints[j][1] - (this.cars[idx].posY >> 13));
            if (dist == 0L || d < dist) {
                dist = d;
                bestIdx = j;
            }
        }
        if (this.targetPoints.length > 0) {
            final int next;
            // The car heads for the point after the nearest one, wrapping, so nearest 5 of 6 gives
            // 0; computeAngle's result shifted by 10 becomes the heading.
            this.carTargets[idx] = (next = ++bestIdx % this.targetPoints.length);
            this.cars[idx].headingAngle = this.cars[idx].computeAngle(this.targetPoints[next][0] << 13, this.targetPoints[next][1] << 13) << 10;
        }
        this.cars[idx].velX = 0L;
        this.cars[idx].velY = 0L;
        // Resetting carTimes restarts both the 2500 ms wrong-way wait and the 15000 ms hint.
        this.carTimes[idx] = RaceScreen.raceClock;
        this.cars[idx].lastHitTime = RaceScreen.raceClock;
        this.cars[idx].trailDrawn = false;
        this.cars[idx].recentlyHit = true;
        this.cars[idx].spinActive = false;
        this.cars[idx].spinStep = 0;
        this.cars[idx].elapsed = 0;
        // Clears the player's messages and repaints the tiles after the jump.
        if (idx == lastCarIndex) {
            this.putBack = false;
            this.wrongWay = false;
            TileMap.invalidate();
        }
    }

    /**
     * Leaves only a running race: it pauses the music, records that it did, and passes menu item
     * 20 to the midlet.
     */
    private void quitToMenu() {
        if (this.raceState == 2) {
            if (RacerMain.musicEnabled) {
                this.musicPaused = true;
                SoundManager.pauseCurrent();
            }
            this.midlet.onMenuItem(20, 8192, true);
        }
    }

    /**
     * When the screen is shown, resumes music paused by quitToMenu, or else starts the game music
     * with a count of -1, where one-shot plays pass 1.
     */
    public final void onShow() {
        if (RacerMain.musicEnabled) {
            if (this.musicPaused) {
                this.musicPaused = false;
                SoundManager.playPending();
            }
            else {
                SoundManager.playSound(this.gameMusicId, -1);
            }
        }
    }

    /**
     * Runs the entry action of the new state, then stores it; commands are cleared each time so
     * that state 4 can add its own.
     */
    private void setState(final int state) {
        System.gc();
        MainCanvas.clearCommands();
        switch (state) {
            case 2: {
                if (RacerMain.musicEnabled && this.lightsMusicId > 0) {
                    SoundManager.playSound(this.gameMusicId, -1);
                    break;
                }
                break;
            }
            case 3: {
                // A first place marks this race as won. Target index 0 makes the player's
                // autopilot head for the first target point.
                if (carPlaces[lastCarIndex] == 1 && !RacerMain.racesWon[this.raceIndex]) {
                    RacerMain.racesWon[this.raceIndex] = true;
                }
                this.carTargets[lastCarIndex] = 0;
                if (RacerMain.musicEnabled) {
                    SoundManager.stopAll();
                    SoundManager.playSound(this.endMusicId, 1);
                    break;
                }
                break;
            }
            case 4: {
                this.firstLine = 0;
                // The OK label depends on whether the player has reached exactly one lap's worth
                // of waypoints.
                if (this.carCheckpoints[lastCarIndex] == this.waypoints.length) {
                    MainCanvas.instance.addCommand(new Command(RacerMain.texts[19], Command.OK, 0));
                    break;
                }
                MainCanvas.instance.addCommand(new Command(RacerMain.texts[17], Command.OK, 0));
                break;
            }
            case 5: {
                // States 5 and 20 release the race and return to the midlet with different menu
                // items; handleKey picks 5 after a first place.
                SoundManager.stopAll();
                this.releaseResources();
                this.midlet.onMenuItem(19, 8192, true);
                break;
            }
            case 6: {
                // The best-time table is updated and saved before the results are drawn, so render
                // can compare totalLapTime with slot 0. countdownImage is only drawn in state 3,
                // so it is dropped here.
                this.recordBestTime();
                RacerMain.saveRecords();
                RaceScreen.countdownImage = null;
                // raceState is set before requestRedraw so that the repaint already sees state 6.
                this.raceState = state;
                this.requestRedraw();
                break;
            }
            case 7: {
                this.countdownStart = gameTime;
                break;
            }
            case 20: {
                SoundManager.stopAll();
                this.releaseResources();
                this.midlet.onMenuItem(4, 8192, true);
                break;
            }
            default:
                break;
        }
        // For states 5 and 20, releaseResources has already cleared running, so no redraw is
        // requested.
        this.raceState = state;
        if (RaceScreen.running) {
            this.requestRedraw();
        }
    }

    /**
     * Clearing running stops render and update. The images nulled here reload through the
     * constructor's null checks on the next race.
     */
    final void releaseResources() {
        RaceScreen.running = false;
        TileMap.tileSheet = null;
        RaceScreen.hudIcons = null;
        RaceScreen.hudDigits = null;
        RaceScreen.hudBar = null;
        RaceScreen.hudMarkers = null;
        RaceScreen.countdownImage = null;
        RaceScreen.rankImage = null;
        RaceScreen.mapImage = null;
        // After the tables are dropped, advance and respawnCar cannot run on this screen; clearing
        // running first keeps update from calling them. finishImage is not cleared and stays
        // loaded.
        this.waypoints = null;
        this.targetPoints = null;
        System.gc();
    }

    /**
     * Inserts totalLapTime into the current track's best-time list at the first slot it beats,
     * pushes later entries down and drops the last; it then keeps the best single lap in slot 0 of
     * bestLaps. Every row is taken to be as long as row 0.
     */
    private void recordBestTime() {
        int pos = -1;
        // Scanning downward leaves pos at the smallest beaten index. With [50000, 60000, 70000]
        // and 55000, pos is 1 and the list becomes [50000, 55000, 60000].
        for (int i = RacerMain.bestTimes[0].length - 1; i >= 0; --i) {
            if (this.totalLapTime < RacerMain.bestTimes[RacerMain.currentTrack][i]) {
                pos = i;
            }
        }
        // A time that beats no entry also leaves the best lap unchanged.
        if (pos == -1) {
            return;
        }
        long carry = this.totalLapTime;
        for (int i = pos; i < RacerMain.bestTimes[0].length; ++i) {
            final long temp = RacerMain.bestTimes[RacerMain.currentTrack][i];
            RacerMain.bestTimes[RacerMain.currentTrack][i] = carry;
            carry = temp;
        }
        int best = 0;
        // Fastest lap, with the earliest winning ties, as in render.
        for (int i = 0; i < this.lapTimes.length; ++i) {
            if (this.lapTimes[i] < this.lapTimes[best]) {
                best = i;
            }
        }
        if (this.lapTimes[best] < RacerMain.bestLaps[RacerMain.currentTrack][0]) {
            RacerMain.bestLaps[RacerMain.currentTrack][0] = this.lapTimes[best];
        }
    }

    /**
     * Draws one fixed region of a HUD image chosen by type. The anchor uses Graphics bits (1
     * horizontal centre, 2 vertical centre, 8 right, 32 bottom) to shift x and y by the region
     * size, and the region is then drawn with top-left anchoring. Unknown types and a missing
     * image draw nothing.
     */
    private static void drawIcon(final Graphics graphics, int x, int y, final int anchor, final byte type) {
        int srcX = 0;
        int srcY = 0;
        int w = 0;
        int h = 0;
        Image icon = null;
        switch (type) {
            case 1: {
                h = 8;
                w = 5;
                srcX = 5;
                srcY = 30;
                icon = RacerMain.iconImage;
                break;
            }
            case 2: {
                h = 8;
                w = 5;
                srcX = 0;
                srcY = 30;
                icon = RacerMain.iconImage;
                break;
            }
            case 3: {
                h = 15;
                w = 19;
                srcX = 0;
                srcY = 0;
                icon = RacerMain.iconImage;
                break;
            }
            case 4: {
                h = 15;
                w = 19;
                srcX = 0;
                srcY = 15;
                icon = RacerMain.iconImage;
                break;
            }
            case 5: {
                h = 13;
                w = 57;
                srcX = 0;
                srcY = 0;
                icon = RaceScreen.hudDigits;
                break;
            }
            case 9: {
                w = 12;
                h = 30;
                srcX = 0;
                srcY = 0;
                icon = RaceScreen.hudMarkers;
                break;
            }
            // Types 10 to 12 are 6 by 5 regions, offset 3 px right and 4, 12 or 20 px down, so
            // they sit inside the 12 by 30 region of type 9 drawn at the same point.
            case 10: {
                w = 6;
                h = 5;
                srcX = 12;
                srcY = 0;
                icon = RaceScreen.hudMarkers;
                x += 3;
                y += 4;
                break;
            }
            case 11: {
                w = 6;
                h = 5;
                srcX = 12;
                srcY = 5;
                icon = RaceScreen.hudMarkers;
                x += 3;
                y += 12;
                break;
            }
            case 12: {
                w = 6;
                h = 5;
                srcX = 12;
                srcY = 10;
                icon = RaceScreen.hudMarkers;
                x += 3;
                y += 20;
                break;
            }
            case 15: {
                h = 13;
                // Width grows with speedLevel from 10 up to 45: speedLevel 20 gives 30.
                if ((w = 10 + (int) (RaceScreen.speedLevel)) > 45) {
                    w = 45;
                }
                srcX = 0;
                srcY = 0;
                icon = RaceScreen.hudBar;
                break;
            }
            case 16: {
                w = 51;
                h = 51;
                // The rank image has one 51 px row per place, so place 2 starts at y 51. Place 4
                // shows only 20 px, moved up 12.
                if (RaceScreen.carPlaces[RaceScreen.lastCarIndex] == 4) {
                    h = 20;
                    y -= 12;
                }
                srcX = 0;
                srcY = (RaceScreen.carPlaces[RaceScreen.lastCarIndex] - 1) * 51;
                icon = RaceScreen.rankImage;
                break;
            }
            case 17: {
                h = 7;
                w = 11;
                srcX = 0;
                srcY = 0;
                icon = RaceScreen.hudIcons;
                break;
            }
            case 18: {
                h = 5;
                w = 10;
                srcX = 1;
                srcY = 7;
                icon = RaceScreen.hudIcons;
                break;
            }
            default:
                break;
        }
        if ((anchor & 0x20) != 0x0) {
            y -= h;
        }
        else if ((anchor & 0x2) != 0x0) {
            y -= h / 2;
        }
        if ((anchor & 0x1) != 0x0) {
            x -= w / 2;
        }
        else if ((anchor & 0x8) != 0x0) {
            x -= w;
        }
        if (icon == null) {
            return;
        }
        drawRegion(graphics, icon, srcX, srcY, w, h, x, y, 20);
    }

    /**
     * Formats milliseconds as minutes, seconds and hundredths, with no limit on minutes: 83456
     * gives 1'23"45. It reuses timeBuffer, so it must not be called while other text is being
     * built in that buffer.
     */
    static String formatTime(final long time) {
        RaceScreen.timeBuffer.setLength(0);
        RaceScreen.timeBuffer.append(time / 60000L);
        RaceScreen.timeBuffer.append('\'');
        RaceScreen.timeBuffer.append(time / 10000L % 6L);
        RaceScreen.timeBuffer.append(time / 1000L % 10L);
        RaceScreen.timeBuffer.append('\"');
        RaceScreen.timeBuffer.append(time / 100L % 10L);
        RaceScreen.timeBuffer.append(time / 10L % 10L);
        return RaceScreen.timeBuffer.toString();
    }

    /**
     * Draws the lap, time and place panels, each repainted only when its value changed unless
     * redrawAll is set. The blocks must keep this order: the first sets redrawAll outside racing,
     * and the last clears it.
     */
    private void drawHud(final Graphics graphics) {
        long lapTime = this.totalLapTime;
        // While racing, in a text box or counting down, the running clock is shown before the
        // first lap ends and again from 2500 ms after each lap line; in between, the sum of
        // completed laps stays on screen, and other states always show the sum. A lap line at
        // 62000 ms shows 62000 until the clock passes 64500.
        if ((this.carLaps[lastCarIndex] <= 1 || RaceScreen.raceClock - lapTime > 2500L) && (this.raceState == 2 || this.raceState == 4 || this.raceState == 7)) {
            lapTime = RaceScreen.raceClock;
        }
        if (this.redrawAll || this.raceState != 2) {
            fillGradient(graphics, 0, 0, viewWidth, RaceScreen.hudHeight, 3180272, 77179, 2, 16);
            graphics.setColor(0);
            // The border line goes on the edge that meets the track view.
            if (RaceScreen.hudY < RaceScreen.trackViewY) {
                graphics.drawLine(0, RaceScreen.hudHeight - 1, viewWidth, RaceScreen.hudHeight - 1);
            }
            else {
                graphics.drawLine(0, 0, viewWidth, 0);
            }
            this.redrawAll = true;
        }
        if (this.redrawAll || this.lastDrawnLap != this.carLaps[lastCarIndex]) {
            fillGradient(graphics, 3, 0, 20, RaceScreen.hudHeight - 1, 3180272, 77179, 2, 16);
            this.lastDrawnLap = this.carLaps[lastCarIndex];
            RacerMain.drawSmallText(graphics, RacerMain.texts[89], 3, 1, 20);
            RaceScreen.timeBuffer.setLength(0);
            // The lap number stops at totalLaps after the finish.
            if (this.carLaps[lastCarIndex] <= this.totalLaps) {
                RaceScreen.timeBuffer.append(this.carLaps[lastCarIndex]);
            }
            else {
                RaceScreen.timeBuffer.append(this.totalLaps);
            }
            RaceScreen.timeBuffer.append('/');
            RaceScreen.timeBuffer.append(this.totalLaps);
            drawText(graphics, RaceScreen.timeBuffer.toString(), 3, 6, 20);
        }
        // gameTime changes on nearly every frame, so the time panel repaints almost always.
        if (this.redrawAll || this.lastDrawnTime != gameTime) {
            fillGradient(graphics, viewWidth / 2 - 3 * GameScreen.charWidth - 3, 0, 51, RaceScreen.hudHeight - 1, 3180272, 77179, 2, 16);
            this.lastDrawnTime = gameTime;
            RacerMain.drawSmallText(graphics, RacerMain.texts[90], viewWidth / 2 - 3 * GameScreen.charWidth - 3, 1, 20);
            drawText(graphics, formatTime(lapTime), viewWidth / 2 - 3 * GameScreen.charWidth - 3, 6, 20);
        }
        if (this.redrawAll || this.lastDrawnRank != carPlaces[lastCarIndex]) {
            fillGradient(graphics, viewWidth - 4 * GameScreen.charWidth, 0, 22, RaceScreen.hudHeight - 1, 3180272, 77179, 2, 16);
            this.lastDrawnRank = carPlaces[lastCarIndex];
            RacerMain.drawSmallText(graphics, RacerMain.texts[91], viewWidth - 4 * GameScreen.charWidth, 1, 20);
            RaceScreen.timeBuffer.setLength(0);
            RaceScreen.timeBuffer.append(carPlaces[lastCarIndex]);
            RaceScreen.timeBuffer.append('/');
            RaceScreen.timeBuffer.append(RaceScreen.lastCarIndex + 1);
            drawText(graphics, RaceScreen.timeBuffer.toString(), viewWidth - 4 * GameScreen.charWidth, 6, 20);
            this.redrawAll = false;
        }
    }

    /**
     * Draws the world and the overlays for the current state. In the zoomed cases the world goes
     * to the off-screen buffer, and a rectangle inset by zoomW and zoomH on each side and shifted
     * by zoomX and zoomY toward the player is scaled to the full view; larger insets mean a closer
     * zoom.
     */
    private void drawTrackView(final Graphics graphics) {
        int zoomW = 0;
        int zoomH = 0;
        int zoomX = 0;
        int zoomY = 0;
        boolean zoomed = false;
        // zoomed views render the world off-screen first and scale it in
        if (this.raceTimer < 5000L) {
            zoomed = true;
            this.drawWorld(this.offscreenBuffer.getGraphics());
            long scale;
            // The opening zoom eases out as raceTimer nears 5000: the scale is (5000 - raceTimer)
            // / 2500 in FixedMath units, falling from 2 to 0, so the inset reaches zero when the
            // lights end.
            scale = FixedMath.div(5000L - this.raceTimer, 2500L);
            zoomW = FixedMath.toInt(scale * (GameScreen.screenWidth / 4) + 65536L >> 1);
            zoomH = FixedMath.toInt(scale * (RaceScreen.viewHeight / 4) + 65536L >> 1);
            zoomX = FixedMath.toInt(scale * scrollOffsetX + 65536L >> 1);
            zoomY = FixedMath.toInt(scale * scrollOffsetY + 65536L >> 1);
        }
        else if (cars[lastCarIndex].spinActive) {
            zoomed = true;
            this.drawWorld(this.offscreenBuffer.getGraphics());
            // A spin zooms in and out along a sine of spinTime; the one-way spin uses a longer
            // period and larger insets (a quarter of the size rather than a fifth).
            final long spin = cars[lastCarIndex].spinTime;
            if (cars[lastCarIndex].oneWaySpin) {
                long scale;
                scale = FixedMath.sin(FixedMath.mul(FixedMath.div(spin, 830), 205892L)) * 2L;
                zoomW = FixedMath.toInt(scale * (GameScreen.screenWidth / 4) + 65536L >> 1);
                zoomH = FixedMath.toInt(scale * (RaceScreen.viewHeight / 4) + 65536L >> 1);
                zoomX = FixedMath.toInt(scale * scrollOffsetX + 65536L >> 1);
                zoomY = FixedMath.toInt(scale * scrollOffsetY + 65536L >> 1);
            }
            else {
                long scale;
                scale = FixedMath.sin(FixedMath.mul(FixedMath.div(spin, 415), 205892L)) * 2L;
                zoomW = FixedMath.toInt(scale * (GameScreen.screenWidth / 5) + 65536L >> 1);
                zoomH = FixedMath.toInt(scale * (RaceScreen.viewHeight / 5) + 65536L >> 1);
                zoomX = FixedMath.toInt(scale * scrollOffsetX + 65536L >> 1);
                zoomY = FixedMath.toInt(scale * scrollOffsetY + 65536L >> 1);
            }
        }
        else if (this.raceState == 3) {
            zoomed = true;
            this.drawWorld(this.offscreenBuffer.getGraphics());
            long scale;
            // After the finish the zoom grows with lapTime over the 5000 ms wind-down.
            scale = FixedMath.div(lapTime, 5000L) * 2L;
            zoomW = FixedMath.toInt(scale * (GameScreen.screenWidth / 4) + 65536L >> 1);
            zoomH = FixedMath.toInt(scale * (RaceScreen.viewHeight / 4) + 65536L >> 1);
            zoomX = FixedMath.toInt(scale * scrollOffsetX + 65536L >> 1);
            zoomY = FixedMath.toInt(scale * scrollOffsetY + 65536L >> 1);
        }
        else if (this.raceState == 6) {
            zoomed = true;
            this.drawWorld(this.offscreenBuffer.getGraphics());
            // The results keep one fixed zoom.
            final long scale = 131072L;
            zoomW = FixedMath.toInt(scale * (GameScreen.screenWidth / 4) + 65536L >> 1);
            zoomH = FixedMath.toInt(scale * (RaceScreen.viewHeight / 4) + 65536L >> 1);
            zoomX = FixedMath.toInt(scale * scrollOffsetX + 65536L >> 1);
            zoomY = FixedMath.toInt(scale * scrollOffsetY + 65536L >> 1);
        }
        if (zoomed) {
            // Only the near edges are clamped, so the inset rectangle never starts left of or
            // above the buffer.
            if (zoomW + zoomX < 0) {
                zoomX = -zoomW;
            }
            if (zoomH + zoomY < 0) {
                zoomY = -zoomH;
            }
            ImageScaler.drawScaled(graphics, this.offscreenBuffer, this.offscreenCopy, zoomW + zoomX, zoomH + zoomY, GameScreen.screenWidth - 2 * zoomW, RaceScreen.viewHeight - 2 * zoomH, 0, 0, GameScreen.screenWidth, RaceScreen.viewHeight);
        }
        else {
            this.drawWorld(graphics);
        }
        if (this.raceState == 2) {
            // Racing overlay: the minimap at bottom left, the car dots, the speed panel and at
            // most one message.
            drawRegion(graphics, RaceScreen.mapImage, 0, 0, RaceScreen.mapImage.getWidth(), RaceScreen.mapImage.getHeight(), 2, RaceScreen.viewHeight - 2, 36);
            final int height = RaceScreen.mapImage.getHeight();
            // With four cars, each AI dot is a black plus with a coloured 3 px centre; the
            // player's dot is drawn last so it lies on top.
            if (RaceScreen.lastCarIndex > 0) {
                graphics.setColor(0);
                graphics.fillRect(this.mapOffsetX + 1 + (cars[0].tileX * this.mapScale >> 10), RaceScreen.viewHeight - height - 1 + (cars[0].tileY * this.mapScale >> 10) - 1, 3, 5);
                graphics.fillRect(this.mapOffsetX + 1 + (cars[0].tileX * this.mapScale >> 10) - 1, RaceScreen.viewHeight - height - 1 + (cars[0].tileY * this.mapScale >> 10), 5, 3);
                graphics.setColor(16759552);
                graphics.fillRect(this.mapOffsetX + 1 + (cars[0].tileX * this.mapScale >> 10), RaceScreen.viewHeight - height - 1 + (cars[0].tileY * this.mapScale >> 10), 3, 3);
                graphics.setColor(0);
                graphics.fillRect(this.mapOffsetX + 1 + (cars[1].tileX * this.mapScale >> 10), RaceScreen.viewHeight - height - 1 + (cars[1].tileY * this.mapScale >> 10) - 1, 3, 5);
                graphics.fillRect(this.mapOffsetX + 1 + (cars[1].tileX * this.mapScale >> 10) - 1, RaceScreen.viewHeight - height - 1 + (cars[1].tileY * this.mapScale >> 10), 5, 3);
                graphics.setColor(6553360);
                graphics.fillRect(this.mapOffsetX + 1 + (cars[1].tileX * this.mapScale >> 10), RaceScreen.viewHeight - height - 1 + (cars[1].tileY * this.mapScale >> 10), 3, 3);
                graphics.setColor(0);
                graphics.fillRect(this.mapOffsetX + 1 + (cars[2].tileX * this.mapScale >> 10), RaceScreen.viewHeight - height - 1 + (cars[2].tileY * this.mapScale >> 10) - 1, 3, 5);
                graphics.fillRect(this.mapOffsetX + 1 + (cars[2].tileX * this.mapScale >> 10) - 1, RaceScreen.viewHeight - height - 1 + (cars[2].tileY * this.mapScale >> 10), 5, 3);
                graphics.setColor(12303291);
                graphics.fillRect(this.mapOffsetX + 1 + (cars[2].tileX * this.mapScale >> 10), RaceScreen.viewHeight - height - 1 + (cars[2].tileY * this.mapScale >> 10), 3, 3);
            }
            graphics.setColor(0);
            graphics.fillRect(this.mapOffsetX + 1 + (cars[lastCarIndex].tileX * this.mapScale >> 10), RaceScreen.viewHeight - height - 1 + (cars[lastCarIndex].tileY * this.mapScale >> 10) - 1, 3, 5);
            graphics.fillRect(this.mapOffsetX + 1 + (cars[lastCarIndex].tileX * this.mapScale >> 10) - 1, RaceScreen.viewHeight - height - 1 + (cars[lastCarIndex].tileY * this.mapScale >> 10), 5, 3);
            graphics.setColor(16715776);
            graphics.fillRect(this.mapOffsetX + 1 + (cars[lastCarIndex].tileX * this.mapScale >> 10), RaceScreen.viewHeight - height - 1 + (cars[lastCarIndex].tileY * this.mapScale >> 10), 3, 3);
            // speedLevel is the player's speed divided by 3800, read by drawIcon type 15.
            RaceScreen.speedLevel = Car.sqrt(cars[lastCarIndex].velX * cars[lastCarIndex].velX + cars[lastCarIndex].velY * cars[lastCarIndex].velY) / 3800L;
            drawIcon(graphics, viewWidth - 57, RaceScreen.viewHeight, 36, (byte) 5);
            drawIcon(graphics, viewWidth - 57, RaceScreen.viewHeight, 36, (byte) 15);
            drawIcon(graphics, viewWidth - 1, RaceScreen.viewHeight - 2, 40, (byte) 18);
            // Messages share one spot by priority: put back, then wrong way (each for 3000 ms of
            // lapTime after the check), then a two-line hint once 15000 ms pass without reaching a
            // waypoint.
            if (this.putBack && lapTime - this.lapTimeAtCheck < 3000L) {
                drawText(graphics, RacerMain.texts[69], viewWidth / 2, RaceScreen.viewHeight / 2 - 20, 3);
            }
            else if (this.wrongWay && lapTime - this.lapTimeAtCheck < 3000L) {
                drawText(graphics, RacerMain.texts[70], viewWidth / 2, RaceScreen.viewHeight / 2 - 20, 3);
            }
            else if (RaceScreen.raceClock - this.carTimes[lastCarIndex] > 15000L) {
                drawText(graphics, RacerMain.texts[71], viewWidth / 2, RaceScreen.viewHeight / 2 - 20, 3);
                drawText(graphics, RacerMain.texts[72], viewWidth / 2, RaceScreen.viewHeight / 2 - 30, 3);
            }
            return;
        }
        if (this.raceState == 1) {
            graphics.setColor(16777215);
            // The light housings slide in from above for 2000 ms: y is raceTimer * viewHeight /
            // 4000 - 14 and reaches viewHeight / 2 - 14 at 2000 ms, the fixed spot used
            // afterwards. With viewHeight 160, 1000 ms puts them at 26.
            if (this.raceTimer < 2000L) {
                drawIcon(graphics, 5, (int) (this.raceTimer * RaceScreen.viewHeight / 4000L) - 14, 20, (byte) 9);
                drawIcon(graphics, 16, (int) (this.raceTimer * RaceScreen.viewHeight / 4000L) - 14, 20, (byte) 9);
                drawIcon(graphics, 27, (int) (this.raceTimer * RaceScreen.viewHeight / 4000L) - 14, 20, (byte) 9);
                drawIcon(graphics, viewWidth - 20, (int) (this.raceTimer * RaceScreen.viewHeight / 4000L) - 14, 20, (byte) 9);
                drawIcon(graphics, viewWidth - 31, (int) (this.raceTimer * RaceScreen.viewHeight / 4000L) - 14, 20, (byte) 9);
                drawIcon(graphics, viewWidth - 42, (int) (this.raceTimer * RaceScreen.viewHeight / 4000L) - 14, 20, (byte) 9);
                return;
            }
            if (this.raceTimer < 5000L) {
                drawIcon(graphics, 5, RaceScreen.viewHeight / 2 - 14, 20, (byte) 9);
                drawIcon(graphics, 16, RaceScreen.viewHeight / 2 - 14, 20, (byte) 9);
                drawIcon(graphics, 27, RaceScreen.viewHeight / 2 - 14, 20, (byte) 9);
                drawIcon(graphics, viewWidth - 20, RaceScreen.viewHeight / 2 - 14, 20, (byte) 9);
                drawIcon(graphics, viewWidth - 31, RaceScreen.viewHeight / 2 - 14, 20, (byte) 9);
                drawIcon(graphics, viewWidth - 42, RaceScreen.viewHeight / 2 - 14, 20, (byte) 9);
                // One lamp per second: type 10 until 3000 ms, 11 until 4000 and 12 until 5000,
                // each one lower in the housing.
                if (this.raceTimer < 3000L) {
                    drawIcon(graphics, 5, RaceScreen.viewHeight / 2 - 14, 20, (byte) 10);
                    drawIcon(graphics, 16, RaceScreen.viewHeight / 2 - 14, 20, (byte) 10);
                    drawIcon(graphics, 27, RaceScreen.viewHeight / 2 - 14, 20, (byte) 10);
                    drawIcon(graphics, viewWidth - 20, RaceScreen.viewHeight / 2 - 14, 20, (byte) 10);
                    drawIcon(graphics, viewWidth - 31, RaceScreen.viewHeight / 2 - 14, 20, (byte) 10);
                    drawIcon(graphics, viewWidth - 42, RaceScreen.viewHeight / 2 - 14, 20, (byte) 10);
                    return;
                }
                if (this.raceTimer < 4000L) {
                    drawIcon(graphics, 5, RaceScreen.viewHeight / 2 - 14, 20, (byte) 11);
                    drawIcon(graphics, 16, RaceScreen.viewHeight / 2 - 14, 20, (byte) 11);
                    drawIcon(graphics, 27, RaceScreen.viewHeight / 2 - 14, 20, (byte) 11);
                    drawIcon(graphics, viewWidth - 20, RaceScreen.viewHeight / 2 - 14, 20, (byte) 11);
                    drawIcon(graphics, viewWidth - 31, RaceScreen.viewHeight / 2 - 14, 20, (byte) 11);
                    drawIcon(graphics, viewWidth - 42, RaceScreen.viewHeight / 2 - 14, 20, (byte) 11);
                    return;
                }
                if (this.raceTimer < 5000L) {
                    drawIcon(graphics, 5, RaceScreen.viewHeight / 2 - 14, 20, (byte) 12);
                    drawIcon(graphics, 16, RaceScreen.viewHeight / 2 - 14, 20, (byte) 12);
                    drawIcon(graphics, 27, RaceScreen.viewHeight / 2 - 14, 20, (byte) 12);
                    drawIcon(graphics, viewWidth - 20, RaceScreen.viewHeight / 2 - 14, 20, (byte) 12);
                    drawIcon(graphics, viewWidth - 31, RaceScreen.viewHeight / 2 - 14, 20, (byte) 12);
                    drawIcon(graphics, viewWidth - 42, RaceScreen.viewHeight / 2 - 14, 20, (byte) 12);
                    return;
                }
            }
        }
        else if (this.raceState == 3) {
            // After the finish the image slides right: its right edge moves from 0 to viewWidth
            // plus its width plus 5 over 5000 ms, so it crosses fully, while y wobbles by a sine
            // entry divided by 40. At 2500 ms with a 128 px view and a 60 px image, x is 96.
            graphics.drawImage(RaceScreen.countdownImage, (int) (lapTime * (viewWidth + RaceScreen.countdownImage.getWidth() + 5) / 5000L), RaceScreen.viewHeight / 2 + Car.sinTable[(int) (lapTime / 20L) % 64] / 40, 10);
        }
    }

    static {
        // A 20 px HUD strip on top, with the track view below it. These sizes read GameScreen's
        // screen size when the class loads, so that size must be set first.
        RaceScreen.hudX = 0;
        RaceScreen.hudY = 0;
        RaceScreen.hudHeight = 20;
        RaceScreen.trackViewX = 0;
        RaceScreen.trackViewY = RaceScreen.hudHeight;
        RaceScreen.viewWidth = GameScreen.screenWidth;
        RaceScreen.viewHeight = GameScreen.screenHeight - RaceScreen.hudHeight;
        RaceScreen.lastCarIndex = 0;
        // Empty tables until loadTrack replaces them.
        RaceScreen.startBoxes = new byte[0][];
        RaceScreen.startBoxesWide = new byte[0][];
        timeBuffer = new StringBuffer(30);
    }
}
