/*
 * Mission list panel of the menu, showing the NameEntry items of GameData's missionList in a
 * five-row window with a highlighted cursor and a wrapped description below. refreshCount sets
 * itemCount from the list. handleInput moves the cursor and window and drops the cached selection
 * text whenever a key is pressed. prepareText then refills that text lazily from the entry at
 * cursor. paint draws the row boxes, highlight, arrows, names and description. itemCount must be
 * refreshed before the other methods, because they test it rather than the list.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class MessageList {
    public int rowCount = 5;
    public int itemCount;
    /**
     * firstRow is the item shown in the top row and cursorRow the cursor's screen row. handleInput
     * keeps cursor equal to firstRow plus cursorRow in every branch.
     */
    public int firstRow;
    public int cursorRow;
    public int cursor;
    public String selectedName;
    public String detailText;
    public String[] detailLines;
    public MainMenu menu;
    private KeyInput keyInput = KeyInput.getInstance();

    public MessageList(MainMenu menu) {
        this.menu = menu;
    }

    public final void refreshCount() {
        itemCount = GameData.getInstance().missionList.size();
    }

    public final void handleInput() {
        // Key code 262144 closes the list and resets the position to the first item.
        if (keyInput.isPressed(262144)) {
            menu.menuOpen = false;
            cursor = 0;
            firstRow = 0;
            cursorRow = 0;
        }

        // Moves the cursor back, scrolling the window once it is on the top row. From the first
        // item it wraps to the last; for example, eight items give cursor 7, firstRow 3 and
        // cursorRow 4.
        if (keyInput.isPressed(4096) || keyInput.isPressed(4)) {
            menu.scrollIndex = 0;
            menu.scrollOffset = 0;
            // With an empty list neither move branch changes anything.
            if (itemCount > 0) {
                if (cursor > 0) {
                    --cursor;
                    if (cursorRow > 0) {
                        --cursorRow;
                    } else {
                        cursorRow = 0;
                        if (firstRow > 0) {
                            --firstRow;
                        }
                    }
                } else if (itemCount < rowCount) {
                    cursor = (byte) (itemCount - 1);
                    firstRow = 0;
                    cursorRow = (byte) (itemCount - 1);
                } else {
                    cursor = (byte) (itemCount - 1);
                    firstRow = (byte) (itemCount - 1 - (rowCount - 1));
                    cursorRow = (byte) (rowCount - 1);
                }
            }
        }

        // Moves the cursor forward, scrolling the window only from the bottom row. For example,
        // with eight items and cursor 4 on the bottom row, the cursor becomes 5 and firstRow 1.
        // From the last item it wraps to the top.
        if (keyInput.isPressed(8192) || keyInput.isPressed(256)) {
            menu.scrollIndex = 0;
            menu.scrollOffset = 0;
            if (itemCount > 0) {
                if (cursor < itemCount - 1) {
                    ++cursor;
                    if (cursorRow < rowCount - 1) {
                        ++cursorRow;
                    } else {
                        cursorRow = (byte) (rowCount - 1);
                        if (cursor > rowCount - 1 && firstRow < itemCount - rowCount) {
                            ++firstRow;
                        }
                    }
                } else {
                    cursor = 0;
                    firstRow = 0;
                    cursorRow = 0;
                }
            }
        }

        // Clearing the cached text makes prepareText read the entry now under the cursor.
        if (keyInput.anyKeyPressed()) {
            detailLines = null;
            detailText = null;
            selectedName = null;
        }
        // Clearing the keys afterwards keeps one press from being handled again on the next call.
        KeyInput.clearKeys();
    }

    /**
     * With no items the menu closes and no wrapping is attempted.
     */
    public final void prepareText() {
        if (itemCount == 0) {
            menu.menuOpen = false;
            return;
        }
        if (GameData.getInstance().missionList.size() > 0) {
            if (selectedName == null) {
                selectedName = ((NameEntry) GameData.getInstance().missionList.elementAt(cursor)).name;
            }
            if (detailText == null) {
                detailText = ((NameEntry) GameData.getInstance().missionList.elementAt(cursor)).description;
            }
        }
        // The wrap width equals the text width paint passes to drawScrollingText: 240 minus the
        // width of four glyphs.
        int maxWidth = 240 - 4 * ImageUtil.font.stringWidth("哈");
        if (detailLines == null) {
            detailLines = ImageUtil.wrapText(detailText, maxWidth);
        }
    }

    public final void paint(Graphics g, int y) {
        int bottomY;
        int listY = y + 15 + 18;
        if (menu.menuOpen && itemCount > 0) {
            g.setColor(65535);
            // The highlight is 26 px high and sits 2 px left of and 1 px above the 22 px row
            // boxes, which are spaced 23 px apart.
            g.fillRoundRect(38, listY - 1 + cursorRow * 23, 164, 26, 8, 8);
        }

        int row;
        for (row = 0; row < rowCount; ++row) {
            GameData.getInstance();
            GameData.drawFrame(g, menu.cornerTopLeft, menu.cornerTopLeft, null, true, 40, listY + row * 23, 160, 22, 1, 1, 1, 806761, 34443);
        }

        // The up arrow shows while items are scrolled out above; the down one tests against a
        // fixed page of five rows rather than rowCount.
        if (firstRow > 0) {
            ImageUtil.drawRegion(g, menu.arrowUp, 0, 0, menu.arrowUp.getWidth(), menu.arrowUp.getHeight(), 0, 120, listY - menu.getBlinkFrame(), 33);
        }

        if (itemCount - (cursor + 1) > 0 && itemCount > 5) {
            ImageUtil.drawRegion(g, menu.arrowUp, 0, 0, menu.arrowUp.getWidth(), menu.arrowUp.getHeight(), 3, 120, listY + rowCount * 23 + menu.getBlinkFrame(), 17);
        }

        this.drawItems(g, 50, listY + 2, 23, rowCount);
        // The description block starts at a fixed y + 180, below the list's bottom edge at y + 148
        // with five rows.
        bottomY = y + 2 + 18 + 160;
        menu.drawTitle(g, 15, y + 2, false);
        menu.drawTitle(g, 225, y + 2, true);
        // Reuses row as the number of line segments per side: (120 minus the corner width) shifted
        // right by two, plus one. A corner 8 px wide gives 29.
        row = (120 - menu.cornerTopLeft.getWidth() >> 2) + 1;

        for (int i = 0; i < row; ++i) {
            ImageUtil.drawRegion(g, menu.frameLine, 0, 0, menu.frameLine.getWidth(), menu.frameLine.getHeight(), 3, menu.cornerTopLeft.getWidth() + i * menu.frameLine.getWidth(), bottomY, 20);
            ImageUtil.drawRegion(g, menu.frameLine, 0, 0, menu.frameLine.getWidth(), menu.frameLine.getHeight(), 3, 240 - menu.cornerTopLeft.getWidth() - i * menu.frameLine.getWidth(), bottomY, 24);
        }

        if (selectedName != null && detailLines != null) {
            menu.drawScrollingText(g, detailLines, ImageUtil.font.stringWidth("哈哈"), bottomY + 5, 240 - ImageUtil.font.stringWidth("哈哈哈哈"), 10, 3, 16777215);
        }

        // The mirrored setting decides which side arrow is drawn.
        if (Config.mirrored) {
            menu.drawSideArrows(g, true, false);
        } else {
            menu.drawSideArrows(g, false, true);
        }
    }

    /**
     * Walks from firstRow to the end of the list but draws only the visibleRows names in the
     * window. It then redraws selectedName in colour 255 on the cursor's row as the highlight.
     */
    private void drawItems(Graphics g, int x, int y, int rowHeight, int visibleRows) {
        if (itemCount > 0) {
            g.setColor(16777215);
            int index = firstRow;

            for (int line = 0; index < itemCount; ++line) {
                String name = ((NameEntry) GameData.getInstance().missionList.elementAt(index)).name;
                if (index >= firstRow && index < firstRow + visibleRows) {
                    if (line < visibleRows) {
                        g.drawString(name, x, y + line * rowHeight + Config.textOffsetY, 20);
                    }
                }
                ++index;
            }
            g.setColor(255);
            g.drawString(selectedName, x, y + cursorRow * rowHeight + Config.textOffsetY, 20);
        }
    }
}
