package engine;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Base class of every screen. MainCanvas calls update() once a frame, render() when a redraw is
 * due, handleKey() on each key press and onShow() / onHide() when the screen is made current or
 * replaced. The statics hold the frame timing, the held keys and the layout figures of the
 * engine's font.
 */
public abstract class GameScreen {
    public static int screenWidth;
    public static int screenHeight;
    /** Milliseconds since the last frame, and summed over all frames. */
    public static long frameDelta;
    public static long gameTime;
    /** Key bits held now: 2 up, 4 left, 32 right, 64 down, 256 fire, 0x2000 OK, 0x4000 back. */
    public static int keyStates;

    public static final Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    public static final int fontHeight = font.getHeight();
    public static final int charWidth = font.charWidth('0');
    public static final int rowPaddingTop = 2;
    public static final int rowPaddingBottom = 2;
    public static final int lineHeight = fontHeight + rowPaddingTop + rowPaddingBottom;
    public static final int lineSpacing = fontHeight + 2;
    public static final int checkboxSize = fontHeight - 2;
    public static final int spacing = 4;
    public static final int statusBarHeight = lineHeight;
    public static final int scrollbarWidth = 5;
    public static final int boxMargin = 4;
    public static final int boxPaddingTop = 2;
    public static final int boxPaddingBottom = 2;

    public static final int backgroundColor = 0x012D7B;
    public static final int foregroundColor = 0xFFFFFF;
    public static final int highlightColor = 0xE07000;
    public static final int highlightBorderColor = 0xFFFFFF;
    public static final int scrollbarColor = 0x606060;
    public static final int borderColor = 0xFFFFFF;
    public static final int highlightTrackColor = 0x012D7B;
    public static final int highlightThumbColor = 0xFFFFFF;
    public static int scrollTrackColor = 0x606060;
    public static int scrollThumbColor = 0xFFFFFF;

    /** Cleared by the screen to end itself; MainCanvas then hands over to the program. */
    public boolean running = true;
    /** Continuous screens are redrawn every frame, the others only after requestRedraw(). */
    final boolean continuous;
    boolean redraw = true;

    public GameScreen(boolean continuous) {
        this.continuous = continuous;
    }

    public final void requestRedraw() {
        redraw = true;
    }

    public abstract void update();

    public abstract void render(Graphics g);

    public abstract void handleKey(int bits, int keyCode);

    public void onShow() {
    }

    public void onHide() {
    }

    /** Draws s in the engine's font and colour; with a null Graphics it only measures. */
    public static int drawText(Graphics g, String s, int x, int y, int anchor) {
        if (g != null) {
            // Text takes no VCENTER anchor, so it is turned into TOP half a line higher.
            if ((anchor & Graphics.VCENTER) != 0) {
                anchor = anchor & ~Graphics.VCENTER | Graphics.TOP;
                y -= fontHeight / 2;
            }
            g.setFont(font);
            g.setColor(foregroundColor);
            g.drawString(s, x, y, anchor);
        }
        return font.stringWidth(s);
    }

    public static void drawRegion(Graphics g, Image image, int sx, int sy, int w, int h, int x, int y, int anchor) {
        if (w > 0 && h > 0) {
            g.drawRegion(image, sx, sy, w, h, Sprite.TRANS_NONE, x, y, anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
        }
    }

    /**
     * colorA at the edge named by edge (4 left, 8 right, 16 top), blending to colorB at the
     * opposite edge in bands step pixels wide.
     */
    public static void fillGradient(Graphics g, int x, int y, int w, int h, int colorA, int colorB, int step, int edge) {
        int size = edge == 16 ? h : w;
        for (int i = 0; i < size; i += step) {
            int band = Math.min(step, size - i);
            g.setColor(mix(colorA, colorB, i, size));
            if (edge == 16) {
                g.fillRect(x, y + i, w, band);
            } else if (edge == 4) {
                g.fillRect(x + i, y, band, h);
            } else {
                g.fillRect(x + w - i - band, y, band, h);
            }
        }
    }

    /** The colour at percent brightness: 0 is black, 100 leaves it unchanged. */
    public static int fadeColor(int color, int percent) {
        return mix(0, color, percent, 100);
    }

    private static int mix(int a, int b, int part, int whole) {
        int result = 0;
        for (int shift = 0; shift <= 16; shift += 8) {
            int ca = a >> shift & 0xFF;
            int cb = b >> shift & 0xFF;
            result |= (ca + (cb - ca) * part / whole) << shift;
        }
        return result;
    }

    /**
     * Draws the lines that fit from line first in the box and returns first kept within the
     * lines. Width or height 0 means the whole screen.
     */
    public int drawTextBox(Graphics g, String[] lines, int first, int x, int y, int w, int h, int anchor, boolean highlighted) {
        if (w == 0) {
            x = 0;
            w = screenWidth;
        }
        if (h == 0) {
            y = 0;
            h = screenHeight;
        }
        int visible = Math.min(lines.length, (h - 2 * boxMargin) / lineHeight);
        first = Math.max(0, Math.min(first, lines.length - visible));
        int offsetY = (h - 2 * boxMargin - visible * lineHeight) / 2;
        drawBar(g, first, lines.length, visible, x, y, offsetY, w, h, highlighted);
        int textX = x + boxMargin;
        anchor &= Graphics.HCENTER | Graphics.RIGHT;
        if (anchor == Graphics.HCENTER) {
            textX = x + w / 2;
        } else if (anchor == Graphics.RIGHT) {
            textX = x + w - 2 * boxMargin - scrollbarWidth;
        } else {
            anchor = Graphics.LEFT;
        }
        for (int i = 0; i < visible; i++) {
            drawText(g, lines[first + i], textX, y + boxMargin + offsetY + i * lineHeight + rowPaddingTop, anchor | Graphics.TOP);
        }
        return first;
    }

    /** Draws a plain scroll bar when not all lines fit; a screen may draw its own box instead. */
    public void drawBar(Graphics g, int first, int total, int visible, int x, int y, int offsetY, int w, int h, boolean highlighted) {
        if (visible < total) {
            int barH = visible * lineHeight;
            g.setColor(scrollTrackColor);
            g.fillRect(x + w - boxMargin - scrollbarWidth, y + boxMargin + offsetY, scrollbarWidth, barH);
            g.setColor(scrollThumbColor);
            g.fillRect(x + w - boxMargin - scrollbarWidth, y + boxMargin + offsetY + first * barH / total, scrollbarWidth, visible * barH / total);
        }
    }
}
