package engine;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The full-screen canvas and its game loop. Key presses become GameScreen key bits and are handed
 * to the current screen on the loop's thread, before its update.
 */
public class MainCanvas extends Canvas implements Runnable, CommandListener {
    public static MainCanvas instance;
    public static Display display;
    public static GameScreen screen;
    private static final Vector commands = new Vector();
    private final Vector keyQueue = new Vector();
    private final Image buffer;

    public MainCanvas(Display display) {
        instance = this;
        MainCanvas.display = display;
        setFullScreenMode(true);
        GameScreen.screenWidth = getWidth();
        GameScreen.screenHeight = getHeight();
        buffer = Image.createImage(GameScreen.screenWidth, GameScreen.screenHeight);
        setCommandListener(this);
        display.setCurrent(this);
    }

    /** Makes s the current screen: the old one's onHide, then s's onShow. The first starts the loop. */
    public final void setScreen(GameScreen s) {
        GameScreen old = screen;
        if (old != null) {
            old.onHide();
        }
        screen = s;
        s.redraw = true;
        s.onShow();
        if (old == null) {
            new Thread(this).start();
        }
    }

    /** Called each frame while the current screen has cleared running. */
    protected void screenEnded(GameScreen s) {
    }

    /** The loop ends once another canvas has replaced this one (the MIDlet started again). */
    public final void run() {
        long last = System.currentTimeMillis();
        while (instance == this) {
            long now = System.currentTimeMillis();
            GameScreen.frameDelta = now - last;
            GameScreen.gameTime += GameScreen.frameDelta;
            last = now;
            try {
                while (!keyQueue.isEmpty()) {
                    int[] key = (int[]) keyQueue.elementAt(0);
                    keyQueue.removeElementAt(0);
                    screen.handleKey(key[0], key[1]);
                }
                if (!screen.running) {
                    screenEnded(screen);
                } else {
                    screen.update();
                }
                if (screen.continuous || screen.redraw) {
                    screen.redraw = false;
                    repaint();
                    serviceRepaints();
                }
            } catch (RuntimeException e) {
                Log.error("frame", e);
            }
            try {
                Thread.sleep(Math.max(5, 40 - (System.currentTimeMillis() - now)));
            } catch (InterruptedException e) {
            }
        }
    }

    protected final void paint(Graphics g) {
        if (screen != null) {
            Graphics b = buffer.getGraphics();
            b.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
            screen.render(b);
        }
        g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    protected final void keyPressed(int keyCode) {
        int bits = keyBits(keyCode);
        GameScreen.keyStates |= bits;
        keyQueue.addElement(new int[]{bits, keyCode});
    }

    protected final void keyReleased(int keyCode) {
        GameScreen.keyStates &= ~keyBits(keyCode);
    }

    /** Game actions give 1 << action; the soft keys -6 and -7 give back and OK. */
    private int keyBits(int keyCode) {
        if (keyCode == -6) {
            return 0x4000;
        }
        if (keyCode == -7) {
            return 0x2000;
        }
        try {
            int action = getGameAction(keyCode);
            return action == 0 ? 0 : 1 << action;
        } catch (IllegalArgumentException e) {
            return 0;
        }
    }

    public final void addCommand(Command c) {
        super.addCommand(c);
        commands.addElement(c);
    }

    public static void clearCommands() {
        for (int i = 0; i < commands.size(); i++) {
            instance.removeCommand((Command) commands.elementAt(i));
        }
        commands.removeAllElements();
    }

    /** An OK command gives the OK bit; BACK, CANCEL, EXIT and STOP the back bit. */
    public final void commandAction(Command c, Displayable d) {
        int bits = c.getCommandType() == Command.OK ? 0x2000 : 0x4000;
        keyQueue.addElement(new int[]{bits, 0});
    }

    /**
     * text split into lines no wider than width in the engine's font; with keepBreaks a '\n'
     * also ends a line, otherwise it counts as a space.
     */
    public static String[] wrapText(String text, int width, boolean keepBreaks) {
        Vector lines = new Vector();
        String line = "";
        int i = 0;
        while (i < text.length()) {
            int end = i;
            while (end < text.length() && text.charAt(end) != ' ' && text.charAt(end) != '\n') {
                end++;
            }
            String word = text.substring(i, end);
            String joined = line.length() == 0 ? word : line + " " + word;
            if (line.length() > 0 && GameScreen.font.stringWidth(joined) > width) {
                lines.addElement(line);
                line = word;
            } else {
                line = joined;
            }
            if (keepBreaks && end < text.length() && text.charAt(end) == '\n') {
                lines.addElement(line);
                line = "";
            }
            i = end + 1;
        }
        if (line.length() > 0) {
            lines.addElement(line);
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }
}
