package racer2;

import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;

import javax.microedition.lcdui.Displayable;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

import engine.GameScreen;
import engine.MainCanvas;

/**
 * Test helper: starts RacerMain once per test JVM in MicroEmulator's headless host and presses
 * keys through the host's display, as a user's keys arrive.
 */
final class Game {
    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int RIGHT = -4;
    static final int FIRE = -5;
    static final int BACK = -6;
    static final int OK = -7;
    static final int STAR = 42;
    private static boolean started;

    private Game() {
    }

    /** Starts the MIDlet, once, and waits for its canvas. */
    static synchronized void start() {
        if (!started) {
            started = true;
            org.microemu.app.Headless.main(new String[]{"--rms", "memory", "--appclassloader", "system", "racer2.RacerMain"});
        }
        for (long end = deadline(10); MainCanvas.instance == null; ) {
            tick(end, "the MIDlet");
        }
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    static void down(int key) {
        display().keyPressed(key);
    }

    static void up(int key) {
        display().keyReleased(key);
    }

    /** One key press, returning once the loop has handed it to the screen, however slow the machine. */
    static void press(int key) {
        down(key);
        up(key);
        final CountDownLatch delivered = new CountDownLatch(1);
        // The host's event thread delivers keys in order, so this runs after both have arrived.
        MainCanvas.display.callSerially(new Runnable() {
            public void run() {
                delivered.countDown();
            }
        });
        Vector keyQueue = (Vector) field(MainCanvas.instance, "keyQueue");
        long end = deadline(10);
        while (delivered.getCount() > 0 || !keyQueue.isEmpty()) {
            tick(end, "the key to be taken");
        }
        // The loop's next frame begins once the screen has handled the key.
        for (long frame = GameScreen.gameTime; GameScreen.gameTime == frame; ) {
            tick(end, "the key to be handled");
        }
        sleep(60);
    }

    static Displayable current() {
        return display().getCurrent();
    }

    static long deadline(int seconds) {
        return System.currentTimeMillis() + seconds * 1000L;
    }

    /** One wait step of a polling loop; fails once the deadline has passed. */
    static void tick(long deadline, String what) {
        if (System.currentTimeMillis() > deadline) {
            fail("timed out waiting for " + what);
        }
        sleep(20);
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** A private field of owner or its superclasses, or a private static one when owner is a Class. */
    static Object field(Object owner, String name) {
        try {
            Field f = null;
            for (Class<?> c = owner instanceof Class ? (Class<?>) owner : owner.getClass(); f == null; c = c.getSuperclass()) {
                try {
                    f = c.getDeclaredField(name);
                } catch (NoSuchFieldException e) {
                    // declared by a superclass
                }
            }
            f.setAccessible(true);
            return f.get(owner);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** From the program's start: through the intro to the main menu, ready for keys. */
    static MenuScreen mainMenu() {
        start();
        for (long end = deadline(30); !(MainCanvas.screen instanceof SplashScreen) || (Integer) field(MainCanvas.screen, "phase") != 6; ) {
            tick(end, "the intro's wait for a key");
        }
        press(FIRE);
        return menu();
    }

    /** Waits for a MenuScreen to be current and to take keys. */
    static MenuScreen menu() {
        for (long end = deadline(10); !(MainCanvas.screen instanceof MenuScreen) || ((MenuScreen) MainCanvas.screen).phase != 1; ) {
            tick(end, "a menu");
        }
        return (MenuScreen) MainCanvas.screen;
    }

    /** Moves the menu's cursor down to item and chooses it with fire. */
    static void choose(MenuScreen menu, int item) {
        while (menu.cursor != item) {
            press(DOWN);
        }
        press(FIRE);
    }

    static MenuPanel panel() {
        for (long end = deadline(10); !(MainCanvas.screen instanceof MenuPanel) || ((MenuPanel) MainCanvas.screen).state != 1; ) {
            tick(end, "a panel");
        }
        return (MenuPanel) MainCanvas.screen;
    }

    /** One key on the idle panel; the level it shows once its slide has ended. */
    static int slide(int key) {
        panel();
        press(key);
        return panel().currentLevel;
    }

    /** From the main menu: the level panel, on to level, and its race started and racing. */
    static RaceScreen race(MenuScreen mainMenu, int level) {
        choose(mainMenu, 0);
        while (panel().currentLevel != level) {
            press(RIGHT);
        }
        press(FIRE);
        return racing(20);
    }

    static RaceScreen racing(int seconds) {
        for (long end = deadline(seconds); !(MainCanvas.screen instanceof RaceScreen) || ((RaceScreen) MainCanvas.screen).raceState != 2; ) {
            tick(end, "racing");
        }
        return (RaceScreen) MainCanvas.screen;
    }

    /**
     * Steers the player's car one step toward its next target point by holding left or right,
     * as Car.aimAt turns the computer cars.
     */
    static void steer(RaceScreen race) {
        Car car = race.cars[RaceScreen.lastCarIndex];
        byte[] target = race.targetPoints[race.carTargets[RaceScreen.lastCarIndex]];
        int turn = (car.computeAngle(4096 + ((long) target[0] << 13), 4096 + ((long) target[1] << 13)) - car.heading + 64) % 64;
        boolean left = turn > 0 && turn < 32;
        boolean right = turn >= 32;
        if (left != ((GameScreen.keyStates & 4) != 0)) {
            if (left) {
                down(LEFT);
            } else {
                up(LEFT);
            }
        }
        if (right != ((GameScreen.keyStates & 32) != 0)) {
            if (right) {
                down(RIGHT);
            } else {
                up(RIGHT);
            }
        }
    }
}
