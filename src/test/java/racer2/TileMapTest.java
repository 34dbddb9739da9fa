/*
 * Checks that the tile map's wrapping off-screen buffer redraws only the columns and rows that
 * scroll into view, and that a line crossing the buffer's edge wraps. map() builds a two-tile
 * sheet and a 60 by 60 map of tile 0, resets the camera, then invalidates and paints, so each test
 * starts from a fully drawn buffer of colour A. Pixels are then read straight from TileMap.buffer.
 */
package racer2;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;


public class TileMapTest {
    private static final int A = 0x00FF00;
    private static final int B = 0x0000FF;

    /**
     * Reads one pixel of the shared buffer and masks off the alpha byte so it compares equal to
     * the plain RGB constants.
     */
    private static int pixel(int x, int y) {
        int[] rgb = new int[1];
        TileMap.buffer.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }

    /** A 60 by 60 map of tile 0 (colour A) on a 176 by 200 view; tile 1 is colour B. */
    private static Graphics map() {
        Game.start();
        Image sheet = Image.createImage(16, 8);
        Graphics g = sheet.getGraphics();
        g.setColor(A);
        g.fillRect(0, 0, 8, 8);
        g.setColor(B);
        g.fillRect(8, 0, 8, 8);
        TileMap.setTileSheet(sheet);
        new TileMap(176, 200).setSize(60, 60);
        // Replacing mapData after setSize leaves every tile at 0, which is colour A.
        TileMap.mapData = new short[60][60];
        RaceScreen.cameraX = 0;
        RaceScreen.cameraY = 0;
        // Invalidating first makes the next paint draw the whole buffer, not just scrolled-in
        // strips.
        TileMap.invalidate();
        Graphics screen = Image.createImage(176, 200).getGraphics();
        TileMap.paint(screen);
        return screen;
    }

    @Test
    public void onlyColumnsAndRowsThatScrollInAreRedrawn() {
        Graphics screen = map();
        // Every tile becomes 1 without invalidating, so any slot still showing A was not redrawn.
        for (int i = 0; i < 60; i++) {
            for (int j = 0; j < 60; j++) {
                TileMap.mapData[i][j] = 1;
            }
        }
        // 8 pixels is one tile width, so exactly one new column scrolls in.
        RaceScreen.cameraX = 8;
        TileMap.paint(screen);
        // viewCols is 24: column 24 lands in slot 0, column 1 keeps slot 1 as it was
        assertEquals(B, pixel(4, 40));
        assertEquals(A, pixel(12, 40));
        RaceScreen.cameraY = 8;
        TileMap.paint(screen);
        // viewRows is 27: row 27 lands in slot 0
        assertEquals(B, pixel(44, 4));
        assertEquals(A, pixel(44, 12));
        // A full redraw now repaints slot 1 as well, turning it to B.
        TileMap.invalidate();
        TileMap.paint(screen);
        assertEquals(B, pixel(44, 12));
    }

    @Test
    public void aWrappedLineCrossingTheBufferEdgeIsDrawnFromItsShortEnd() {
        map();
        TileMap.bufferGraphics.setColor(B);
        // the buffer is 192 wide: 190 to 196 draws from -2 to 4
        TileMap.drawWrappedLine(190, 20, 196, 20);
        assertEquals(B, pixel(0, 20));
        assertEquals(B, pixel(4, 20));
        // x 5 stays A, so the wrapped line stops at x 4 inclusive.
        assertEquals(A, pixel(5, 20));
        // x 190 keeps colour A: only the shifted copy from -2 to 4 is drawn.
        assertEquals(A, pixel(190, 20));
    }
}
