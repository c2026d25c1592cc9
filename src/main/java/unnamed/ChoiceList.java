/*
 * Runs a scrolling picker over GameState's missionList with a three-row window. update turns held
 * key masks into moves of focusIndex (the item), selectedIndex (the row inside the window) and
 * topIndex (the first item shown), keeping focusIndex equal to topIndex plus selectedIndex and
 * wrapping at both ends. prepareText caches the focused entry's name and description and wraps the
 * description into lines. These caches are cleared only when consumeReset reports true, so they
 * refill on the next prepareText call. paint draws the highlight, row frames, scroll arrows,
 * names, a separator and the wrapped text through the shared MenuPanel, whose text scroll is
 * rewound on every move.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ChoiceList {

    public int visibleRows = 3;
    public String selectedName;
    /**
     * Row of the focused item inside the window, from 0 to visibleRows - 1; paint uses it to place
     * the highlight and the recoloured name.
     */
    public int selectedIndex;
    public int focusIndex;
    public int itemCount;
    public int topIndex;
    public String[] detailLines;
    private InputState keyInput;
    public String detailText;
    public MenuPanel menu;

    public ChoiceList(MenuPanel menu) {
        this.keyInput = InputState.getInstance();
        this.menu = menu;
    }

    /**
     * itemCount must match the list size, because paintItems and prepareText index missionList
     * with topIndex and focusIndex.
     */
    public final void reset() {
        this.itemCount = GameState.getInstance().missionList.size();
        this.menu.scrollIndex = 0;
        this.menu.scrollOffset = 0;
    }

    public final void update() {
        // This mask closes the panel and homes the cursor, but the move checks below still run in
        // the same call.
        if (this.keyInput.isHeld(262144)) {
            this.menu.active = false;
            this.focusIndex = 0;
            this.topIndex = 0;
            this.selectedIndex = 0;
        }
        if (this.keyInput.isHeld(4096) || this.keyInput.isHeld(4)) {
            this.menu.scrollIndex = 0;
            this.menu.scrollOffset = 0;
            if (this.itemCount > 0) {
                // Stepping back from the first item wraps to the last. With 5 items and 3 rows
                // that gives focusIndex 4, topIndex 5 - 1 - 2 = 2 and selectedIndex 2.
                if (this.focusIndex > 0) {
                    this.focusIndex--;
                    if (this.selectedIndex > 0) {
                        this.selectedIndex--;
                    } else {
                        this.selectedIndex = 0;
                        if (this.topIndex > 0) {
                            this.topIndex--;
                        }
                    }
                } else if (this.itemCount < this.visibleRows) {
                    this.focusIndex = (byte) (this.itemCount - 1);
                    this.topIndex = 0;
                    this.selectedIndex = (byte) (this.itemCount - 1);
                } else {
                    this.focusIndex = (byte) (this.itemCount - 1);
                    this.topIndex = (byte) (this.itemCount - 1 - (this.visibleRows - 1));
                    this.selectedIndex = (byte) (this.visibleRows - 1);
                }
            }
        }
        if (this.keyInput.isHeld(8192) || this.keyInput.isHeld(256)) {
            this.menu.scrollIndex = 0;
            this.menu.scrollOffset = 0;
            if (this.itemCount > 0) {
                if (this.focusIndex < this.itemCount - 1) {
                    this.focusIndex++;
                    if (this.selectedIndex < this.visibleRows - 1) {
                        this.selectedIndex++;
                    } else {
                        this.selectedIndex = (byte) (this.visibleRows - 1);
                        // The window scrolls only once the focus has passed the last row, and
                        // topIndex stops at itemCount - visibleRows. With 5 items, focus 2 on row
                        // 2 moves to 3 and topIndex goes from 0 to 1, so 1 + 2 = 3.
                        if (this.focusIndex > this.visibleRows - 1) {
                            if (this.topIndex < this.itemCount - this.visibleRows) {
                                this.topIndex++;
                            }
                        }
                    }
                } else {
                    // Stepping past the last item wraps to the first.
                    this.focusIndex = 0;
                    this.topIndex = 0;
                    this.selectedIndex = 0;
                }
            }
        }
        if (this.keyInput.consumeReset()) {
            this.detailText = null;
            this.selectedName = null;
            this.detailLines = null;
        }
        // Input is cleared at the end of every call, whatever was handled.
        InputState.clearAll();
    }

    public final void prepareText() {
        // An empty list closes the panel and leaves the caches as they were.
        if (this.itemCount == 0) {
            this.menu.active = false;
            return;
        }
        if (GameState.getInstance().missionList.size() > 0) {
            if (this.selectedName == null) {
                this.selectedName = ((SaveSlotInfo) GameState.getInstance().missionList.elementAt(this.focusIndex)).name;
            }
            if (this.detailText == null) {
                this.detailText = ((SaveSlotInfo) GameState.getInstance().missionList.elementAt(this.focusIndex)).description;
            }
        }
        // The wrap width is the 176-pixel screen minus four widths of the measuring glyph, in step
        // with the width paint passes to drawScrollingText.
        int lineWidth = 176 - 4 * Draw.font.stringWidth("\u54c8");
        if (this.detailLines == null) {
            this.detailLines = Draw.wrapText(this.detailText, lineWidth);
        }
    }

    public final void paint(Graphics g, int y) {
        int listY = y + 5;
        if (this.menu.active) {
            if (this.itemCount > 0) {
                g.setColor(65535);
                // The highlight starts one pixel above the row and is 26 pixels tall, framing the
                // 22-pixel row box on the 23-pixel pitch.
                g.fillRoundRect(18, listY - 1 + this.selectedIndex * 23, 140, 26, 8, 8);
            }
        }
        for (int i = 0; i < this.visibleRows; i++) {
            GameState.getInstance();
            GameState.drawFrame(g, this.menu.cornerImage1, this.menu.cornerImage1, null, true, 20, listY + i * 23, 136, 22, 1, 1, 1, 806761, 34443);
        }
        // The upper arrow depends on focusIndex alone and appears once the focus is past the fifth
        // item.
        if (this.focusIndex > 4) {
            Draw.drawRegion(g, this.menu.arrowRight, 0, 0, this.menu.arrowRight.getWidth(), this.menu.arrowRight.getHeight(), 0, 88, listY - this.menu.blinkFrame(), 33);
        }
        // The lower arrow needs at least one item after the focus and more than five items in all.
        if (this.itemCount - (this.focusIndex + 1) > 0) {
            if (this.itemCount > 5) {
                Draw.drawRegion(g, this.menu.arrowRight, 0, 0, this.menu.arrowRight.getWidth(), this.menu.arrowRight.getHeight(), 3, 88, listY + this.visibleRows * 23 + this.menu.blinkFrame(), 17);
            }
        }
        this.paintItems(g, 30, listY + 2, 23, this.visibleRows);
        // >> binds looser than -, so this is (88 - corner width) / 4 + 1. A corner 8 pixels wide
        // gives 21 segments, drawn inward from both screen edges at y 118.
        int segmentCount = (88 - this.menu.cornerImage1.getWidth() >> 2) + 1;
        for (int i = 0; i < segmentCount; i++) {
            Draw.drawRegion(g, this.menu.frameLine, 0, 0, this.menu.frameLine.getWidth(), this.menu.frameLine.getHeight(), 3, this.menu.cornerImage1.getWidth() + i * this.menu.frameLine.getWidth(), 118, 20);
            Draw.drawRegion(g, this.menu.frameLine, 0, 0, this.menu.frameLine.getWidth(), this.menu.frameLine.getHeight(), 3, 176 - this.menu.cornerImage1.getWidth() - i * this.menu.frameLine.getWidth(), 118, 24);
        }
        if (this.selectedName != null) {
            if (this.detailLines != null) {
                this.menu.drawScrollingText(g, this.detailLines, Draw.font.stringWidth("\u54c8\u54c8"), 123, 176 - Draw.font.stringWidth("\u54c8\u54c8\u54c8\u54c8"), 2, 3, 16777215);
            }
        }
        // drawArrows gets opposite flags depending on Config.debug.
        if (Config.debug) {
            this.menu.drawArrows(g, true, false);
        } else {
            this.menu.drawArrows(g, false, true);
        }
    }

    /**
     * Walks from topIndex to the end of the list, with k as the row offset, then redraws
     * selectedName on the highlighted row in a second colour. prepareText must have filled
     * selectedName for the focused item first.
     */
    private void paintItems(Graphics g, int x, int y, int itemSpacing, int visibleCount) {
        if (this.itemCount > 0) {
            g.setColor(16777215);
            int k = 0;
            for (int i = this.topIndex; i < this.itemCount; i++) {
                String displayText = ((SaveSlotInfo) GameState.getInstance().missionList.elementAt(i)).name;
                // only rows inside the visible window are drawn
                if (i < this.topIndex + visibleCount && k < visibleCount) {
                    g.drawString(displayText, x, y + k * itemSpacing + Config.textOffset, 20);
                }
                ++k;
            }
            g.setColor(255);
            g.drawString(this.selectedName, x, y + this.selectedIndex * itemSpacing + Config.textOffset, 20);
        }
    }
}
