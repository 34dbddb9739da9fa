/*
 * Keeps a scrolling tile background in an off-screen buffer slightly larger than the screen, where
 * each tile sits at its map position modulo the buffer size, so the buffer wraps in both
 * directions. paint compares the camera's tile range with the range recorded on the previous call,
 * draws into the buffer only the columns and rows that came into view, then copies the buffer to
 * the screen in four pieces around one corner point. setTileSheet and mapData must be set before
 * paint, and invalidate makes the next paint redraw the whole view. All drawing state is static,
 * so every instance shares one buffer.
 */
package racer2;

import engine.GameScreen;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMap {
    public static short[][] mapData;
    public static Image tileSheet;
    public static Image buffer;
    public static Graphics bufferGraphics;

    public static int viewCols;
    public static int viewRows;
    public static int viewPixelW;
    public static int viewPixelH;

    /**
     * Tile range drawn by the previous paint; end values are exclusive and clamped to the map
     * size.
     */
    public static int lastStartCol;
    public static int lastStartRow;
    public static int lastEndCol;
    public static int lastEndRow;

    public static int tilesPerRow;

    /**
     * Map size in pixels, set by setSize; paint does not read it.
     */
    int width;
    int height;

    /**
     * While set, the next paint draws every visible tile once.
     */
    static boolean dirty = true;

    /**
     * Endpoints of the last line passed to drawWrappedLine, in buffer coordinates.
     */
    static int wrapX1;
    static int wrapY1;
    static int wrapX2;
    static int wrapY2;

    public TileMap(int screenWidth, int screenHeight) throws NullPointerException, IllegalArgumentException {
        // One or two spare tiles cover partial tiles at the edges; width 240 gives 32 columns and
        // 250 gives 34.
        viewCols = screenWidth % 8 == 0 ? screenWidth / 8 + 2 : screenWidth / 8 + 3;
        viewRows = screenHeight % 8 == 0 ? screenHeight / 8 + 2 : screenHeight / 8 + 3;
        viewPixelW = viewCols * 8;
        viewPixelH = viewRows * 8;
        buffer = Image.createImage(viewPixelW, viewPixelH);
        bufferGraphics = buffer.getGraphics();
    }

    public final void setSize(int col, int row) {
        this.width = col * 8;
        this.height = row * 8;
        // A range covering the whole map means a later non-dirty paint finds no new columns or
        // rows.
        lastStartCol = 0;
        lastStartRow = 0;
        lastEndCol = col;
        lastEndRow = row;
    }

    public static void invalidate() {
        dirty = true;
    }

    // The buffer wraps around in both directions; only tile columns and rows
    // that scrolled into view since the last call are redrawn into it.
    public static void paint(Graphics g) throws NullPointerException {
        // mapData is indexed [column][row], so its length counts columns and [0].length counts
        // rows.
        int tileCol = RaceScreen.cameraX / 8;
        int tileRow = RaceScreen.cameraY / 8;

        int endCol = tileCol + viewCols;
        int endRow = tileRow + viewRows;

        if (endCol > mapData.length) endCol = mapData.length;
        if (endRow > mapData[0].length) endRow = mapData[0].length;

        int col;

        // A step left draws only the columns before the old start, and a step right only those
        // after the old end; with no horizontal move the test below fails and no columns are
        // drawn.
        if (!dirty) {
            if (tileCol < lastStartCol) {
                endCol = lastStartCol;
            } else if (endCol > lastEndCol) {
                tileCol = lastEndCol;
            }
        } else {
            // Offsetting the recorded range by one makes the test below pass, so every column of
            // the view is drawn.
            lastStartCol = tileCol + 1;
            lastEndCol = endCol + 1;
            dirty = false;
        }

        if (tileCol != lastStartCol && endCol != lastEndCol) {
            for (col = tileCol; col < endCol; col++) {
                int destX = col % viewCols * 8;
                for (int row = tileRow; row < endRow; row++) {
                    int destY = row % viewRows * 8;

                    // The low 12 bits pick the tile; tilesPerRow 16 and id 35 give the source
                    // point 24, 16.
                    int tileId = mapData[col][row] & 0xFFF;

                    int srcX = tileId % tilesPerRow * 8;
                    int srcY = tileId / tilesPerRow * 8;

                    GameScreen.drawRegion(bufferGraphics, tileSheet, srcX, srcY, 8, 8, destX, destY, 0);
                }
            }
        }

        // The row pass skips the columns just drawn: after a step left it starts at the old start
        // column, after a step right it stops at the old end, and after a dirty redraw its column
        // range is empty.
        if (tileCol < lastStartCol) {
            tileCol = endCol;
            endCol = RaceScreen.cameraX / 8 + viewCols;
            if (endCol > mapData.length) endCol = mapData.length;
        } else if (endCol > lastEndCol) {
            endCol = tileCol;
            tileCol = RaceScreen.cameraX / 8;
        }

        if (tileRow < lastStartRow) {
            endRow = lastStartRow;
        } else if (endRow > lastEndRow) {
            tileRow = lastEndRow;
        }

        if (endCol > mapData.length) endCol = mapData.length;
        if (endRow > mapData[0].length) endRow = mapData[0].length;

        if (tileRow != lastStartRow && endRow != lastEndRow) {
            for (int row = tileRow; row < endRow; row++) {
                int destY = row % viewRows * 8;

                for (col = tileCol; col < endCol; col++) {
                    int destX = col % viewCols * 8;
                    short tileId = mapData[col][row];

                    int srcX = (tileId & 0xFFF) % tilesPerRow * 8;
                    int srcY = (tileId & 0xFFF) / tilesPerRow * 8;

                    GameScreen.drawRegion(bufferGraphics, tileSheet, srcX, srcY, 8, 8, destX, destY, 0);
                }
            }
        }

        lastStartCol = RaceScreen.cameraX / 8;
        lastStartRow = RaceScreen.cameraY / 8;
        lastEndCol = lastStartCol + viewCols;
        lastEndRow = lastStartRow + viewRows;

        if (lastEndCol > mapData.length) lastEndCol = mapData.length;
        if (lastEndRow > mapData[0].length) lastEndRow = mapData[0].length;

        // The tile-aligned camera position minus the buffer position of the first tile, plus one
        // buffer width; cameraX 100 with 32 columns gives 96 - 96 + 256 = 256.
        int offsetX = RaceScreen.cameraX - RaceScreen.cameraX % 8 - lastStartCol % viewCols * 8 + viewPixelW;
        int offsetY = RaceScreen.cameraY - RaceScreen.cameraY % 8 - lastStartRow % viewRows * 8 + viewPixelH;

        GameScreen.drawRegion(g, buffer, 0, 0, viewPixelW, viewPixelH, offsetX, offsetY, 40);
        GameScreen.drawRegion(g, buffer, offsetX % viewPixelW, 0, viewPixelW - offsetX % viewPixelW, viewPixelH, offsetX, offsetY, 36);
        GameScreen.drawRegion(g, buffer, 0, offsetY % viewPixelH, viewPixelW, viewPixelH - offsetY % viewPixelH, offsetX, offsetY, 24);
        GameScreen.drawRegion(g, buffer, offsetX % viewPixelW, offsetY % viewPixelH, viewPixelW - offsetX % viewPixelW, viewPixelH - offsetY % viewPixelH, offsetX, offsetY, 20);
    }

    public static void setTileSheet(Image image) throws NullPointerException, IllegalArgumentException {
        // The sheet is read as rows of 8-pixel tiles.
        tilesPerRow = image.getWidth() / 8;
        image.getHeight();
        tileSheet = image;
    }

    public static void drawWrappedLine(int x1, int y1, int x2, int y2) {
        wrapX1 = x1 % viewPixelW;
        wrapY1 = y1 % viewPixelH;
        wrapX2 = x2 % viewPixelW;
        wrapY2 = y2 % viewPixelH;
        // When the endpoints fall in different buffer-width blocks, the first point is shifted by
        // one buffer width so the line crosses the seam; viewPixelW 256, x1 250 and x2 260 draw
        // from -6 to 4. Only one axis is adjusted per call.
        if (x1 / viewPixelW != x2 / viewPixelW) {
            if (wrapX2 < wrapX1) {
                bufferGraphics.drawLine(wrapX1 - viewPixelW, wrapY1, wrapX2, wrapY2);
                return;
            }

            bufferGraphics.drawLine(wrapX1 + viewPixelW, wrapY1, wrapX2, wrapY2);
            return;
        }

        if (y1 / viewPixelH != y2 / viewPixelH) {
            if (wrapY2 < wrapY1) {
                bufferGraphics.drawLine(wrapX1, wrapY1 - viewPixelH, wrapX2, wrapY2);
                return;
            }

            bufferGraphics.drawLine(wrapX1, wrapY1 + viewPixelH, wrapX2, wrapY2);
            return;
        }

        bufferGraphics.drawLine(wrapX1, wrapY1, wrapX2, wrapY2);
    }
}
