/*
 * Draws and runs a vertical menu of up to 15 rows, each a plain entry (type 0), a toggle box (type
 * 1) or a 0–5 level bar (type 2), below an optional header sprite, selector sprite or wrapped text
 * block. addItem stores a row and widens the list, and layout turns the screen metrics into the
 * fields that render paints from. update moves a timer through stages: 0 animates the content in,
 * 1 accepts keys through handleKey, and 2 animates it out and then passes the pending key to
 * owner.onMenuItem. Once phase is past 2, render paints no content. Row changes made in stage 1
 * are reported to owner as they happen.
 */
package racer2;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

public final class MenuScreen extends engine.GameScreen {
    /**
     * Left edge of the list box. layout centres it and moves it left when a scrollbar is needed.
     */
    public int listX = 0;
    public int listY = 0;
    public int listWidth = 0;
    public int listHeight = 0;
    public int titleHeight = 0;
    /**
     * Top of the header, selector or text block: one share of the free vertical space when such a
     * block exists, otherwise 0.
     */
    public int contentOffset = 0;
    /**
     * Gap before the label text. addItem widens it only while it still holds 2, so a checkbox
     * column or an itemControl width is added once at most.
     */
    public int indent = 2;
    /**
     * Added to the header or selector height when layout computes titleHeight.
     */
    public int extraSpace = 0;
    public int cursor = 0;
    /**
     * labels, values and types are parallel per-row arrays, and addItem keeps itemCount within
     * their length of 15.
     */
    public String[] labels = new String[15];
    public int[] values = new int[15];
    public int[] types = new int[15];
    public int itemCount = 0;
    public int visibleRows = 0;
    /**
     * Index of the first row shown. render and handleKey keep cursor within scrollOffset to
     * scrollOffset + visibleRows - 1.
     */
    public int scrollOffset = 0;
    public Sprite selector = null;
    /**
     * When set, frame i of this sprite is painted at the start of row i.
     */
    public Sprite itemControl = null;
    public Sprite header = null;
    public RacerMain owner = null;
    /**
     * Chooses between the tinted side bars and a plain background fill.
     */
    private boolean animated;
    /**
     * Stage of the menu: 0 slides in, 1 is interactive, 2 slides out, and above 2 is finished.
     */
    int phase = 0;
    int phaseTime = 0;
    int phaseDuration = 1200;
    /**
     * Key code that started stage 2, handed to owner when that stage ends.
     */
    private int pendingKey;
    /**
     * Lets key bit 16384 close the menu without choosing an entry.
     */
    private boolean closable;
    /**
     * Wrapped text from setText. It adds to the title height but is drawn only in stage 1.
     */
    private String[] lines;

    public MenuScreen(boolean animated, boolean closable) {
        super(false);
        this.animated = animated;
        this.closable = closable;
    }

    /**
     * Does not rerun layout, so relayout or addItem must follow for the text height to be counted.
     */
    public final void setText(String text) {
        lines = engine.MainCanvas.wrapText(text, engine.GameScreen.screenWidth, false);
    }

    /**
     * The frame rule matches the one at the end of handleKey: while the cursor row's value is 0
     * the frame is the cursor index, otherwise it is the last frame. Does not rerun layout.
     */
    public final void setSelector(Sprite sel) {
        this.selector = sel;
        if (values[cursor] == 0) {
            sel.setFrame(cursor);
        } else {
            sel.setFrame(sel.getFrameSequenceLength() - 1);
        }
    }

    /**
     * Returns the new row index, or -1 when the label is null or all 15 rows are used. Level
     * values are clamped to 0..5. The first toggle or level row sets indent to checkboxSize + 4
     * and widens the list by the same amount, so with checkboxSize 10 indent becomes 14.
     */
    public final int addItem(String label, int type, int value) {
        int w;
        if (label != null && itemCount < 15) {
            labels[itemCount] = label;
            types[itemCount] = type;
            if (type == 2) {
                if (value > 5) {
                    value = 5;
                }
                if (value < 0) {
                    value = 0;
                }
            }
            values[itemCount] = value;
            itemCount = itemCount + 1;
            if (indent == 2 && (type == 1 || type == 2)) {
                indent = engine.GameScreen.checkboxSize + 4;
                listWidth = listWidth + indent;
            }
            // Called with a null Graphics; the return value is taken as the label width.
            w = engine.GameScreen.drawText(null, label, 0, 0, 0);
            // itemControl adds its width only when it is set before a row is added and no checkbox
            // column has widened indent yet.
            if (itemControl != null && indent == 2) {
                indent += itemControl.getWidth() + 3;
            }
            // The list is widened to fit this label, e.g. width 60 on a 240-pixel screen with
            // indent 14 gives 60 + 10 + 14 + 2 = 86.
            if (w + engine.GameScreen.screenWidth / 24 + indent + 2 > listWidth) {
                listWidth = w + engine.GameScreen.screenWidth / 24 + indent + 2;
            }
            layout();
            return itemCount - 1;
        }
        return -1;
    }

    /**
     * Needed after the header, selector, text or extraSpace changes, because only addItem calls
     * layout itself.
     */
    public final void relayout() {
        layout();
    }

    public final void clearHeader() {
        header = null;
    }

    /**
     * n is the number of equal gaps that share the unused height. With a title there are 3: above
     * it, between it and the list, and below the list. Without one there are 2.
     */
    private void layout() {
        int pad = 0;
        int g = engine.GameScreen.rowPaddingTop + engine.GameScreen.rowPaddingBottom;
        int n;
        if (header != null) {
            titleHeight = header.getHeight() + extraSpace;
            n = 3;
        } else if (selector != null) {
            titleHeight = selector.getHeight() + extraSpace;
            n = 3;
        } else if (lines != null) {
            titleHeight = lines.length * engine.GameScreen.lineHeight;
            n = 3;
        } else {
            titleHeight = 0;
            n = 2;
        }
        listX = (engine.GameScreen.screenWidth - listWidth) / 2;
        // Example: screen height 320, status bar 20, spacing 8, n 3 and title 40 leave 320 - 20 +
        // 8 - 24 - 40 = 244 for the list.
        listHeight = engine.GameScreen.screenHeight - engine.GameScreen.statusBarHeight + engine.GameScreen.spacing - n * engine.GameScreen.spacing - titleHeight;
        // With row padding g = 4 and lineHeight 20, (244 - 4) / 20 gives 12 visible rows.
        visibleRows = (listHeight - g) / engine.GameScreen.lineHeight;
        if (itemCount > visibleRows) {
            listHeight = visibleRows * engine.GameScreen.lineHeight + g;
            // With 15 rows in the example, listHeight shrinks to 12 * 20 + 4 = 244, and the list
            // moves left to make room for the scrollbar drawn to its right.
            listX = listX - (engine.GameScreen.spacing + engine.GameScreen.scrollbarWidth - 2);
        } else {
            visibleRows = itemCount;
            listHeight = itemCount * engine.GameScreen.lineHeight + g;
        }
        // In the example, (320 - 20 + 8 - 244 - 40) / 3 = 8, so the title starts at 8 and the list
        // at 40 + 16 = 56.
        int free = (engine.GameScreen.screenHeight - engine.GameScreen.statusBarHeight + engine.GameScreen.spacing - listHeight - titleHeight) / n;
        if (n == 3) {
            contentOffset = free;
            listY = titleHeight + 2 * free;
        } else {
            contentOffset = 0;
            listY = free;
        }
    }

    /**
     * Redraws are requested only in the animated stages 0 and 2; stage 1 redraws come from
     * handleKey.
     */
    public final void update() {
        phaseTime = (int) (phaseTime + engine.GameScreen.frameDelta);
        switch (phase) {
            case 0:
                if (phaseTime >= phaseDuration) {
                    phase = 1;
                    phaseTime = 0;
                }
                super.requestRedraw();
                return;
            case 1:
                // Holding phaseTime at 0 here means that when handleKey switches to stage 2, which
                // does not reset the timer, the exit animation starts from zero.
                phaseTime = 0;
                return;
            case 2:
                if (phaseTime >= phaseDuration) {
                    // owner hears about the chosen entry or the close key only here, once the exit
                    // animation is over. phase then moves past 2, so the call happens once.
                    owner.onMenuItem(cursor, pendingKey, true);
                    phase++;
                }
                super.requestRedraw();
                return;
            default:
                return;
        }
    }

    public final void render(Graphics g) {
        // Brings the cursor row back into view if layout has reduced visibleRows below the
        // cursor's position.
        if (cursor - scrollOffset >= visibleRows) {
            scrollOffset = cursor - visibleRows + 1;
        }
        if (animated) {
            switch (phase) {
                case 0:
                    // The tint goes up from 0 to 100 over stage 0 and back down in stage 2, e.g.
                    // phaseTime 300 of 1200 gives 25.
                    SplashScreen.drawSideBarsTinted(g, (100 * phaseTime) / phaseDuration);
                    break;
                case 1:
                    SplashScreen.drawSideBars(g);
                    break;
                case 2:
                    SplashScreen.drawSideBarsTinted(g, 100 - ((100 * phaseTime) / phaseDuration));
                    break;
            }
        } else {
            g.setColor(engine.GameScreen.backgroundColor);
            g.fillRect(0, 0, engine.GameScreen.screenWidth, engine.GameScreen.screenHeight);
        }
        if (phase > 2) {
            return;
        }
        int y;
        if (header != null) {
            y = contentOffset;
            switch (phase) {
                case 0:
                    // The offset is a cube that decays from 1 to 0, times the header height plus
                    // contentOffset, times a sine of the elapsed fraction. The sine term is zero
                    // at the start and the cube is zero at the end, so the header begins and ends
                    // stage 0 at contentOffset and swings in between.
                    y = contentOffset - (engine.FixedMath.toInt(engine.FixedMath.mul(engine.FixedMath.mul(engine.FixedMath.pow(engine.FixedMath.div(phaseDuration - phaseTime, phaseDuration), 3L), engine.FixedMath.toFixed(header.getHeight() + contentOffset)),
                            engine.FixedMath.sin(engine.FixedMath.mul(514730L, engine.FixedMath.div(phaseTime, phaseDuration))))));
                    break;
                case 2:
                    // Same decaying swing, but based on -height: at both ends of stage 2 the
                    // header sits just above the screen.
                    y = -header.getHeight() + (engine.FixedMath.toInt(engine.FixedMath.mul(engine.FixedMath.mul(engine.FixedMath.pow(engine.FixedMath.div(phaseDuration - phaseTime, phaseDuration), 3L), engine.FixedMath.toFixed(header.getHeight() + contentOffset)),
                            engine.FixedMath.sin(engine.FixedMath.mul(514730L, engine.FixedMath.div(phaseTime, phaseDuration))))));
                    break;
            }
            header.setPosition((engine.GameScreen.screenWidth - header.getWidth()) / 2, y);
            header.paint(g);
        } else if (selector != null) {
            y = contentOffset;
            switch (phase) {
                case 0:
                    y = contentOffset - (engine.FixedMath.toInt(engine.FixedMath.mul(engine.FixedMath.mul(engine.FixedMath.pow(engine.FixedMath.div(phaseDuration - phaseTime, phaseDuration), 3L), engine.FixedMath.toFixed(selector.getHeight() + contentOffset)),
                            engine.FixedMath.sin(engine.FixedMath.mul(514730L, engine.FixedMath.div(phaseTime, phaseDuration))))));
                    break;
                case 2:
                    y = ((-selector.getHeight()) - 1) + (engine.FixedMath.toInt(engine.FixedMath.mul(engine.FixedMath.mul(engine.FixedMath.pow(engine.FixedMath.div(phaseDuration - phaseTime, phaseDuration), 3L), engine.FixedMath.toFixed(selector.getHeight() + contentOffset)),
                            engine.FixedMath.sin(engine.FixedMath.mul(308838L, engine.FixedMath.div(phaseTime, phaseDuration))))));
                    break;
            }
            // The two rectangles, each one pixel larger than the sprite in one direction, form a
            // border with cut corners behind the selector.
            g.setColor(16777215);
            g.fillRect((engine.GameScreen.screenWidth / 2) - (selector.getWidth() / 2) - 1, y, selector.getWidth() + 2, selector.getHeight());
            g.fillRect((engine.GameScreen.screenWidth / 2) - (selector.getWidth() / 2), y - 1, selector.getWidth(), selector.getHeight() + 2);
            selector.setPosition((engine.GameScreen.screenWidth - selector.getWidth()) / 2, y);
            selector.paint(g);
        } else if (lines != null) {
            y = contentOffset;
            switch (phase) {
                case 1:
                    for (int i = 0; i < lines.length; i++) {
                        engine.GameScreen.drawText(g, lines[i], engine.GameScreen.screenWidth / 2, y, 17);
                        y = y + engine.GameScreen.lineHeight;
                    }
                    break;
            }
        }
        if (phase == 1) {
            if (itemCount > visibleRows) {
                g.setColor(engine.GameScreen.scrollbarColor);
                g.fillRect(listX + listWidth + engine.GameScreen.spacing, listY, engine.GameScreen.scrollbarWidth, listHeight);
                // The thumb is listHeight / itemCount tall and steps by that amount per row. With
                // 244 and 15 rows that is 16, so row 14 would end 4 pixels short of the bottom;
                // the last row is therefore pinned to the bottom edge.
                int thumbY = listY + (cursor * (listHeight / itemCount));
                if (cursor == itemCount - 1) {
                    thumbY = (listY + listHeight) - (listHeight / itemCount);
                }
                g.setColor(engine.GameScreen.highlightColor);
                g.fillRect(listX + listWidth + engine.GameScreen.spacing, thumbY, engine.GameScreen.scrollbarWidth, listHeight / itemCount);
                g.setColor(engine.GameScreen.foregroundColor);
                g.drawRect(listX + listWidth + engine.GameScreen.spacing, thumbY, engine.GameScreen.scrollbarWidth, listHeight / itemCount);
                g.drawRect(listX + listWidth + engine.GameScreen.spacing, listY, engine.GameScreen.scrollbarWidth, listHeight);
            }
            g.setColor(engine.GameScreen.highlightColor);
            // Highlight box for the cursor row, placed relative to scrollOffset.
            g.fillRect(listX + 1, listY + 1 + ((cursor - scrollOffset) * engine.GameScreen.lineHeight), listWidth - 2, engine.GameScreen.lineHeight + engine.GameScreen.rowPaddingBottom);
            g.setColor(engine.GameScreen.highlightBorderColor);
            g.drawRect(listX + 1, listY + 1 + ((cursor - scrollOffset) * engine.GameScreen.lineHeight), listWidth - 2, engine.GameScreen.lineHeight + engine.GameScreen.rowPaddingBottom);
        }
        if (labels != null) {
            g.setColor(engine.GameScreen.foregroundColor);
            for (int i2 = 0; i2 < visibleRows; i2++) {
                // Base x of the label text; stages 0 and 2 move rows away from it and clamp them
                // back to it.
                int xPos = listX + 2 + indent;
                if (i2 + scrollOffset < labels.length) {
                    if (phase == 0) {
                        xPos += engine.GameScreen.screenWidth + (visibleRows * 15);
                        // Each row starts screenWidth + visibleRows * 15 to the right and moves
                        // left as time passes. Upper rows get a larger head start, so they arrive
                        // first. With width 240, 10 rows and base 20, row 0 starts at 260 and row
                        // 9 at 395, and both end clamped to 20.
                        int pos = xPos - ((engine.GameScreen.screenWidth + (visibleRows * 15)) * phaseTime / phaseDuration) - ((visibleRows - i2) * 15);
                        if (pos < listX + 2 + indent) {
                            pos = listX + 2 + indent;
                        }
                        xPos = pos;
                    } else if (phase == 2) {
                        // Rows move left over the list width, base and stagger. Lower rows are
                        // held back by 15 pixels each, so upper rows leave first, and at the end
                        // every row lies at least listWidth + 15 left of zero.
                        int pos = xPos - (((visibleRows * 15) + listX + 2 + indent + listWidth) * phaseTime / phaseDuration) + (i2 * 15);
                        if (pos > listX + 2 + indent) {
                            pos = listX + 2 + indent;
                        }
                        xPos = pos;
                    }
                    if (itemControl != null) {
                        itemControl.setPosition(xPos - indent + 2, listY + (i2 * engine.GameScreen.lineHeight) + engine.GameScreen.rowPaddingTop + 2);
                        itemControl.setFrame(i2 + scrollOffset);
                        itemControl.paint(g);
                        g.setColor(0);
                        // One-pixel outline around the control sprite.
                        g.drawRect(((xPos + 1) - indent), listY + (i2 * engine.GameScreen.lineHeight) + engine.GameScreen.rowPaddingTop + 1, itemControl.getWidth() + 1, itemControl.getHeight() + 1);
                    }
                    if (labels[i2 + scrollOffset] != null) {
                        engine.GameScreen.drawText(g, labels[i2 + scrollOffset], (xPos), listY + (i2 * engine.GameScreen.lineHeight) + engine.GameScreen.rowPaddingTop, 20);
                    }
                }
                if (types[i2 + scrollOffset] == 1) {
                    g.setColor(16777215);
                    // Toggle rows show a square of checkboxSize at the left of the indent.
                    g.fillRect((xPos - indent), listY + (i2 * engine.GameScreen.lineHeight) + 2 + engine.GameScreen.rowPaddingTop, engine.GameScreen.checkboxSize, engine.GameScreen.checkboxSize);
                    g.setColor(0);
                    g.drawRect((xPos - indent), listY + (i2 * engine.GameScreen.lineHeight) + 2 + engine.GameScreen.rowPaddingTop, engine.GameScreen.checkboxSize, engine.GameScreen.checkboxSize);
                    if (values != null && i2 + scrollOffset < values.length && values[i2 + scrollOffset] != 0) {
                        // The tick runs 2 pixels down-right and then 4 up-right. It is drawn three
                        // times, one pixel lower each time, to make it 3 pixels thick.
                        int x1 = (xPos - indent) + 2;
                        int y1 = (listY + (i2 * engine.GameScreen.lineHeight) + 6 + engine.GameScreen.rowPaddingTop);
                        int x2 = x1 + 2;
                        int y2 = y1 + 2;
                        int x3 = x2 + 4;
                        int y3 = y2 - 4;
                        g.setColor(0);
                        g.drawLine(x1, y1, x2, y2);
                        g.drawLine(x2, y2, x3, y3);
                        g.drawLine(x1, y1 + 1, x2, y2 + 1);
                        g.drawLine(x2, y2 + 1, x3, y3 + 1);
                        g.drawLine(x1, y1 + 2, x2, y2 + 2);
                        g.drawLine(x2, y2 + 2, x3, y3 + 2);
                    }
                } else if (types[i2 + scrollOffset] == 2) {
                    // One bar per level, 2 pixels wide and 2(k+1) high, all bottom-aligned, so
                    // value 3 draws bars of heights 2, 4 and 6.
                    for (int k = 0; k < values[i2 + scrollOffset]; k++) {
                        g.setColor(16777215);
                        g.fillRect((xPos - indent) + (k * 2), (listY + (i2 * engine.GameScreen.lineHeight) + 2 + engine.GameScreen.rowPaddingTop + engine.GameScreen.checkboxSize) - (k + 1) * 2, 2, (k + 1) * 2);
                        g.setColor(0);
                        g.drawRect((xPos - indent) + (k * 2), (listY + (i2 * engine.GameScreen.lineHeight) + 2 + engine.GameScreen.rowPaddingTop + engine.GameScreen.checkboxSize) - (k + 1) * 2, 2, (k + 1) * 2);
                    }
                    // Arrows appear only on the cursor row in stage 1. The left one shows while
                    // the value can still drop (above 1, the floor handleKey keeps) and the right
                    // one while it is below 5.
                    if (i2 + scrollOffset == cursor && phase == 1) {
                        if (values != null && i2 + scrollOffset < values.length && values[i2 + scrollOffset] > 1) {
                            drawArrow(g, listX - 4, listY + (i2 * engine.GameScreen.lineHeight) + 2 + engine.GameScreen.rowPaddingTop + (engine.GameScreen.checkboxSize / 2), 8);
                        }
                        if (values != null && i2 + scrollOffset < values.length && values[i2 + scrollOffset] < 5) {
                            drawArrow(g, listX + listWidth + 4, listY + (i2 * engine.GameScreen.lineHeight) + 2 + engine.GameScreen.rowPaddingTop + (engine.GameScreen.checkboxSize / 2), 4);
                        }
                    }
                }
            }
        }
    }

    /**
     * Types 16 and 32 draw triangles pointing up and down, and types 4 and 8 draw triangles
     * pointing right and left; any other type draws nothing. Each is filled line by line and then
     * outlined. The size is 9 by 6, or 13 by 8 on screens wider than 200 pixels.
     */
    private static void drawArrow(Graphics g, int x, int y, int type) {
        int x1;
        int y1;
        int color = 16777215;
        int h = 9;
        int w = 6;
        if (engine.GameScreen.screenWidth > 200) {
            h = 13;
            w = 8;
        }
        if (type == 16 || type == 32) {
            x1 = x - ((h - 1) / 2) - 1;
            y1 = (y - (w / 2)) + 1;
            g.setColor(color);
            int i;
            if (type == 32) {
                for (i = 1; i < w - 1; i++) {
                    g.drawLine(x1 + i, y1 + i, x1 + h - i, y1 + i);
                }
                g.setColor(0);
                g.drawLine(x1, y1, x1 + 1 + (h / 2), y1 + w - 1);
                g.drawLine(x1 + h + 1, y1, x1 + 1 + (h / 2), y1 + w - 1);
            } else {
                y1 = y + (w / 2) - 1;
                for (i = 1; i < w - 1; i++) {
                    g.drawLine(x1 + i, y1 - i, x1 + h - i, y1 - i);
                }
                g.setColor(0);
                g.drawLine(x1, y1, x1 + 1 + (h / 2), (y1 - w) + 1);
                g.drawLine(x1 + h + 1, y1, x1 + 1 + (h / 2), (y1 - w) + 1);
            }
            g.drawLine(x1, y1, x1 + h, y1);
        } else if (type == 4 || type == 8) {
            x1 = (x - (w / 2)) + 1;
            y1 = y - ((h - 1) / 2) - 1;
            g.setColor(color);
            int i2;
            if (type == 4) {
                for (i2 = 1; i2 < w - 1; i2++) {
                    g.drawLine(x1 + i2, y1 + i2, x1 + i2, (y1 + h) - i2);
                }
                g.setColor(0);
                g.drawLine(x1 + w - 1, (y1 + 1) + (h / 2), x1, y1);
                g.drawLine(x1, (y1 + h) + 1, x1 + w - 1, (y1 + 1) + (h / 2));
            } else {
                x1 = (x + (w / 2)) - 1;
                for (i2 = 1; i2 < w - 1; i2++) {
                    g.drawLine(x1 - i2, y1 + i2, x1 - i2, (y1 + h) - i2);
                }
                g.setColor(0);
                g.drawLine(x1, y1, (x1 - w) + 1, (y1 + 1) + (h / 2));
                g.drawLine(x1, (y1 + h) + 1, (x1 - w) + 1, (y1 + 1) + (h / 2));
            }
            g.drawLine(x1, y1, x1, y1 + h);
        }
    }

    /**
     * Keys are ignored outside stage 1. Each branch tests one key bit, and the first bit matched
     * is the only one acted on.
     */
    public final void handleKey(int keyCode, int mode) {
        if (phase == 1) {
            if ((keyCode & 64) != 0) { // Bottom
                cursor++;
                if (cursor >= itemCount) {
                    cursor = 0;
                    // Wrapping to the top also resets the scroll.
                    scrollOffset = 0;
                }
                if (cursor - scrollOffset >= visibleRows) {
                    // Moving one row down scrolls by one row at most.
                    scrollOffset++;
                }
                if (types[cursor] != 2) {
                    // Moving onto a toggle or plain row reports it with its value; level rows are
                    // not reported while navigating.
                    owner.onMenuItem(cursor, values[cursor], false);
                }
            } else if ((keyCode & 2) != 0) { // Top
                cursor--;
                if (cursor < 0) {
                    cursor = itemCount - 1;
                    // Wrapping to the bottom shows the last visibleRows rows, e.g. 15 rows with 12
                    // visible gives scrollOffset 3. When all rows fit, visibleRows equals
                    // itemCount and the offset is 0.
                    scrollOffset = cursor - visibleRows + 1;
                }
                if (cursor - scrollOffset < 0) {
                    scrollOffset--;
                }
                if (types[cursor] != 2) {
                    owner.onMenuItem(cursor, values[cursor], false);
                }
            } else if ((keyCode & 32) != 0) { // Right
                switch (types[cursor]) {
                    case 0:
                        // A plain row whose value is 2 passes the raw key code to owner instead of
                        // a value.
                        if (values[cursor] == 2) {
                            owner.onMenuItem(cursor, keyCode, false);
                        }
                        break;
                    case 2:
                        values[cursor] = values[cursor] + 1;
                        // At 5 the value stays put and nothing is reported.
                        if (values[cursor] > 5) {
                            values[cursor] = 5;
                        } else {
                            owner.onMenuItem(cursor, values[cursor], false);
                        }
                        break;
                }
            } else if ((keyCode & 4) != 0) { // Left
                switch (types[cursor]) {
                    case 0:
                        if (values[cursor] == 2) {
                            owner.onMenuItem(cursor, keyCode, false);
                        }
                        break;
                    case 2:
                        values[cursor] = values[cursor] - 1;
                        // Below 1 the step is undone, so a value of 0 stays as the owner has it.
                        if (values[cursor] < 1) {
                            values[cursor] = values[cursor] + 1;
                        } else {
                            owner.onMenuItem(cursor, values[cursor], false);
                        }
                        break;
                }
            } else if ((keyCode & 256) != 0 || (keyCode & 8192) != 0) { // Central, Action
                switch (types[cursor]) {
                    case 0:
                        // Only plain rows with value 0 close the menu. owner is called later, from
                        // update, once the exit animation has run.
                        if (values[cursor] == 0) {
                            phase = 2;
                            pendingKey = keyCode;
                        }
                        break;
                    case 1:
                        // Toggles between 0 and 1 and reports the change with the flag true.
                        if (values[cursor] != 0) {
                            values[cursor] = 0;
                        } else {
                            values[cursor] = 1;
                        }
                        if (types[cursor] != 2) {
                            owner.onMenuItem(cursor, values[cursor], true);
                        }
                        break;
                }
            } else if ((keyCode & 16384) != 0) {
                // Without closable this key does nothing.
                if (closable) {
                    phase = 2;
                    pendingKey = keyCode;
                }
            }
            // Keeps the selector frame in step with the cursor row, following the same rule as
            // setSelector.
            if (selector != null) {
                if (values[cursor] == 0) {
                    selector.setFrame(cursor);
                } else {
                    selector.setFrame(selector.getFrameSequenceLength() - 1);
                }
            }
            super.requestRedraw();
        }
    }
}
