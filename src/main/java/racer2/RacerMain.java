/*
 * Starts the game, keeps its records and options, and steers between its screens. startApp reads
 * the texts and the saved records, then builds the canvas, whose screenEnded hook turns a finished
 * screen into a new main menu and whose hideNotify pauses a running race. Each report to
 * onMenuItem is branched on the current screen to build and show the next menu, panel, race, pause
 * menu or victory screen. The statics are shared with the other screens, and saveRecords and
 * loadRecords move them to and from one record in the same field order.
 */
package racer2;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import engine.GameScreen;
import engine.MainCanvas;

/**
 * The MIDlet: holds the game's shared state and records, and joins its screens. Every screen
 * reports to onMenuItem, which acts on whichever screen is current.
 */
public final class RacerMain extends MIDlet {
    static Resources resources;
    static String[] texts;
    static boolean soundEnabled = true;
    static boolean musicEnabled = true;
    /** The level panel offers level 0, the tutorial, only when set. */
    static boolean slotZeroEnabled;
    /**
     * Set by startRace and cleared only when the pause menu's quit item is chosen; pauseApp checks
     * it because race stays null until the first race starts.
     */
    static boolean raceActive;
    /** The last level raced, never 0; the records panel opens on it. */
    static int lastLevel = 1;
    static int currentTrack;
    /** Laps of each level's race; the tutorial has one. */
    static final byte[] trackLaps = {1, 3, 3, 3, 3, 3};
    /**
     * Both menu images are loaded by the first showMainMenu and reused by every later main menu.
     */
    static Image menuImage;
    static Image menuIcons;
    static Image iconImage;
    /** Records in milliseconds per level 0 to 5, high enough at first that any race beats them. */
    static final long[][] bestTimes = new long[6][3];
    static final long[][] bestLaps = new long[6][1];
    /**
     * Raised by startRace at every start, the tutorial included.
     */
    static final int[] raceCounts = new int[6];
    static final boolean[] racesWon = new boolean[6];

    private static final Font titleFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
    private static final Font smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    /**
     * onMenuItem tells screens apart by comparing these references with the current screen, so
     * each show method stores the screen it builds here before making it current.
     */
    private MainCanvas canvas;
    private MenuScreen mainMenu;
    private MenuScreen optionsMenu;
    private MenuScreen pauseMenu;
    private MenuPanel panel;
    private RaceScreen race;
    private TextScreen victory;

    static {
        // The chained assignment gives all four records of a level 599990 ms, which is 9 min 59.99
        // s.
        for (int t = 0; t < 6; t++) {
            bestTimes[t][0] = bestTimes[t][1] = bestTimes[t][2] = bestLaps[t][0] = 599990L;
        }
    }

    protected void startApp() {
        // A second call comes after a pause and only resumes.
        if (canvas != null) {
            return;
        }
        // A failed read is logged and startup goes on.
        try {
            texts = readTexts();
        } catch (IOException e) {
            engine.Log.error("texts", e);
        }
        // Also restores the options, the volume and lastLevel, so it runs before any menu reads
        // them.
        loadRecords();
        new SoundManager();
        resources = new Resources();
        // hideNotify passes the canvas losing the display on to pauseApp. screenEnded lets any
        // screen that clears running, the splash first, give way to a new main menu; that menu is
        // running, so the hand-over happens once.
        canvas = new MainCanvas(Display.getDisplay(this)) {
            protected void hideNotify() {
                pauseApp();
            }

            protected void screenEnded(GameScreen s) {
                showMainMenu();
            }
        };
        iconImage = resources.loadImage(9);
        // The first setScreen also starts the canvas's game loop thread.
        canvas.setScreen(new SplashScreen());
    }

    protected void pauseApp() {
        if (raceActive) {
            race.pauseIfRacing();
        }
    }

    protected void destroyApp(boolean unconditional) {
        // Also called by the main menu's exit item before notifyDestroyed.
        saveRecords();
    }

    /**
     * What every screen reports, keyed on the current one: menu items with their value or key
     * (done once chosen), the panels' level and keys, the race's next screen (20 pause, 19 won,
     * 4 main menu) and the text screen's keys.
     */
    public final void onMenuItem(int item, int value, boolean done) {
        GameScreen current = MainCanvas.screen;
        if (current == mainMenu) {
            // Only a chosen item acts; moves of the selection are ignored.
            if (!done) {
                return;
            }
            // Items 0 and 1 open the level panel with true and false, item 2 the options, and any
            // higher item exits.
            if (item == 0) {
                showPanel(new MenuPanel(true));
            } else if (item == 1) {
                showPanel(new MenuPanel(false));
            } else if (item == 2) {
                showOptions();
            } else {
                destroyApp(true);
                notifyDestroyed();
            }
        } else if (current == optionsMenu) {
            // A choice made with the back bit saves the options together with the records and
            // leaves; other reports fall through and set the option given by item from value.
            if (done && (value & 0x4000) != 0) {
                saveRecords();
                showMainMenu();
            } else if (item == 0) {
                soundEnabled = value != 0;
            } else if (item == 1) {
                musicEnabled = value != 0;
            } else if (item == 2) {
                SoundManager.setVolume(value);
            } else {
                slotZeroEnabled = value != 0;
            }
        } else if (current == panel) {
            // On the panel item is the level and value the key bits; any key without the back bit
            // starts that level.
            if ((value & 0x4000) != 0) {
                showMainMenu();
            } else {
                startRace(item);
            }
        } else if (current == pauseMenu) {
            if (!done) {
                return;
            }
            // Only item 1 chosen without the back bit quits: sound stops, the race's resources are
            // released and raceActive is cleared. Item 0, or back on either item, makes the race
            // current again and calls its restart.
            if (item == 1 && (value & 0x4000) == 0) {
                SoundManager.stopAll();
                race.releaseResources();
                raceActive = false;
                showMainMenu();
            } else {
                canvas.setScreen(race);
                race.restart();
            }
        } else if (current == race) {
            if (item == 20) {
                pauseMenu = new MenuScreen(false, true);
                pauseMenu.owner = this;
                pauseMenu.addItem(texts[20], 0, 0);
                pauseMenu.addItem(texts[21], 0, 0);
                canvas.setScreen(pauseMenu);
            } else if (item == 19) {
                // The victory screen is not animated and has text, so TextScreen ends it only on
                // OK or back, and reports that with done set.
                victory = new TextScreen(false);
                victory.owner = this;
                victory.setImage(resources.loadImage(112));
                victory.setText(texts[22], Graphics.HCENTER);
                canvas.setScreen(victory);
            } else {
                // Any other report, 4 included, goes back to the main menu.
                showMainMenu();
            }
        } else if (current == victory && done) {
            showMainMenu();
        }
    }

    private void showMainMenu() {
        if (menuImage == null) {
            menuImage = resources.loadImage(6);
        }
        if (menuIcons == null) {
            menuIcons = resources.loadImage(8);
        }
        // A new menu is built each time, with texts 10 to 13 as its items; item 3 is the exit item
        // onMenuItem checks for.
        mainMenu = new MenuScreen(true, false);
        mainMenu.owner = this;
        mainMenu.header = new Sprite(menuImage);
        // One square icon per item, stacked.
        mainMenu.itemControl = new Sprite(menuIcons, menuIcons.getWidth(), menuIcons.getWidth());
        for (int i = 0; i < 4; i++) {
            mainMenu.addItem(texts[10 + i], 0, 0);
        }
        canvas.setScreen(mainMenu);
    }

    private void showOptions() {
        optionsMenu = new MenuScreen(false, true);
        optionsMenu.owner = this;
        optionsMenu.addItem(texts[14], 1, soundEnabled ? 1 : 0);
        optionsMenu.addItem(texts[15], 1, musicEnabled ? 1 : 0);
        // Volume is shown as volume / 20, so a volume of 60 starts at 3, and the menu's value for
        // this item goes straight to setVolume.
        optionsMenu.addItem(texts[16], 2, SoundManager.volume / 20);
        optionsMenu.addItem(texts[18], 1, slotZeroEnabled ? 1 : 0);
        canvas.setScreen(optionsMenu);
    }

    private void showPanel(MenuPanel p) {
        panel = p;
        panel.game = this;
        // layout runs before the panel becomes current and is first drawn.
        panel.layout();
        canvas.setScreen(panel);
    }

    private void startRace(int level) {
        currentTrack = level;
        // lastLevel skips level 0 so it never names the tutorial.
        raceCounts[level]++;
        if (level > 0) {
            lastLevel = level;
        }
        raceActive = true;
        race = new RaceScreen(level);
        // midlet is set before setScreen and startRace is called after it, so the race's onShow
        // runs before startRace.
        race.midlet = this;
        canvas.setScreen(race);
        race.startRace();
    }

    /** One text a line, in UTF-8. */
    private static String[] readTexts() throws IOException {
        Reader in = new InputStreamReader(RacerMain.class.getResourceAsStream("/texts.txt"), "UTF-8");
        Vector lines = new Vector();
        StringBuffer line = new StringBuffer();
        // Each '\n' closes a text, so texts[i] is line i counted from 0; characters after the last
        // '\n' are not kept, and a '\r' stays in its text.
        for (int c = in.read(); c != -1; c = in.read()) {
            if (c == '\n') {
                lines.addElement(line.toString());
                line.setLength(0);
            } else {
                line.append((char) c);
            }
        }
        in.close();
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    /** Writes the records and the options to the record store. */
    static void saveRecords() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // Per level three longs, one long, an int and a boolean, 37 bytes, so 222 for six
            // levels, then three booleans and two ints, 233 bytes in all; loadRecords reads the
            // same fields in the same order.
            for (int t = 0; t < 6; t++) {
                for (int i = 0; i < 3; i++) {
                    out.writeLong(bestTimes[t][i]);
                }
                out.writeLong(bestLaps[t][0]);
                out.writeInt(raceCounts[t]);
                out.writeBoolean(racesWon[t]);
            }
            out.writeBoolean(soundEnabled);
            out.writeBoolean(musicEnabled);
            out.writeBoolean(slotZeroEnabled);
            // Saved as the step volume / 20, the form loadRecords passes back to setVolume.
            out.writeInt(SoundManager.volume / 20);
            out.writeInt(lastLevel);
            byte[] data = bytes.toByteArray();
            RecordStore store = RecordStore.openRecordStore("records", true);
            // The whole state is one record: the first save adds it, which gives it id 1 in a new
            // store, and later saves overwrite id 1.
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
            engine.Log.error("saveRecords", e);
        }
    }

    private static void loadRecords() {
        try {
            // The store is created if absent; an empty store leaves the defaults from the static
            // block.
            RecordStore store = RecordStore.openRecordStore("records", true);
            if (store.getNumRecords() > 0) {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
                for (int t = 0; t < 6; t++) {
                    for (int i = 0; i < 3; i++) {
                        bestTimes[t][i] = in.readLong();
                    }
                    bestLaps[t][0] = in.readLong();
                    raceCounts[t] = in.readInt();
                    racesWon[t] = in.readBoolean();
                }
                soundEnabled = in.readBoolean();
                musicEnabled = in.readBoolean();
                slotZeroEnabled = in.readBoolean();
                SoundManager.setVolume(in.readInt());
                lastLevel = in.readInt();
            }
            store.closeRecordStore();
        } catch (Exception e) {
            // A failure partway leaves the fields read so far in place and the rest at their
            // defaults.
            engine.Log.error("loadRecords", e);
        }
    }

    static void drawTitleText(Graphics g, String s, int x, int y, int anchor) {
        drawInFont(g, titleFont, s, x, y, anchor);
    }

    static void drawSmallText(Graphics g, String s, int x, int y, int anchor) {
        drawInFont(g, smallFont, s, x, y, anchor);
    }

    /**
     * Unlike GameScreen.drawText, it returns no width and hands the anchor to drawString
     * unchanged.
     */
    private static void drawInFont(Graphics g, Font font, String s, int x, int y, int anchor) {
        g.setFont(font);
        g.setColor(GameScreen.foregroundColor);
        g.drawString(s, x, y, anchor);
    }

    /** A car hit a barrier or a bump surface: a short buzz. */
    static void playBump() {
        SoundManager.vibrate(30);
    }

    /** The player's car touched another: a longer buzz. */
    static void onPlayerCollision() {
        SoundManager.vibrate(150);
    }
}
