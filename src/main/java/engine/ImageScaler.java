package engine;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class ImageScaler {
    private ImageScaler() {
    }

    /**
     * Draws the source rectangle of src scaled to the destination rectangle: its columns are
     * stretched into scratch one pixel column at a time, then scratch's rows onto g. Samples
     * past src's right and bottom edges repeat the last column and row.
     */
    public static void drawScaled(Graphics g, Image src, Image scratch, int sx, int sy, int sw, int sh, int dx, int dy, int dw, int dh) {
        Graphics s = scratch.getGraphics();
        int rows = Math.min(sh, src.getHeight() - sy);
        for (int x = 0; x < dw; x++) {
            s.drawRegion(src, Math.min(sx + x * sw / dw, src.getWidth() - 1), sy, 1, rows, Sprite.TRANS_NONE, x, 0, Graphics.TOP | Graphics.LEFT);
        }
        for (int y = 0; y < dh; y++) {
            g.drawRegion(scratch, 0, Math.min(y * sh / dh, rows - 1), dw, 1, Sprite.TRANS_NONE, dx, dy + y, Graphics.TOP | Graphics.LEFT);
        }
    }
}
