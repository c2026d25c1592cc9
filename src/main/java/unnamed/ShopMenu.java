/*
 * Lets the player browse each party member's waypoint list and read its details. update turns held
 * key masks into member changes and cursor moves, and each move rewinds the shared MenuPanel text
 * scroll. prepareText reloads itemCount for the current member and fills the name, text and
 * wrapped-line caches from the selected entry. paint draws the member picture with blinking side
 * arrows, the list window, a stat strip and the wrapped text, and runs a clip reveal when the
 * member changes. The caches are dropped only when consumeReset reports true, so a new selection
 * shows its text after that and the next prepareText call.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Two-level list: memberIndex picks a party member, selected picks one of its waypoints.
 * cursorRow is the row in the window and scrollTop the first shown item, so selected equals
 * scrollTop plus cursorRow.
 */
public final class ShopMenu {

    /**
     * Index into GameState.party. paint and prepareText both read it, so it must stay below
     * party.length.
     */
    private byte memberIndex;
    public int visibleRows = 3;
    private InputState keyInput;
    public String selectedName;
    public byte selected;
    public byte cursorRow;
    public int scrollTop;
    /**
     * Top of the member picture, recomputed at the start of each paint as y + 3.
     */
    public int menuY;
    public int itemCount;
    public String[] detailLines;
    public String detailText;
    public MenuPanel menu;
    /**
     * -1 means no baseline member yet; any other value is the member whose picture is being
     * replaced.
     */
    public int lastIndex = -1;
    /**
     * Half-size of the reveal clip in pixels. It grows by 5 per frame and returns to 0 when the
     * reveal ends.
     */
    public int animStep = 0;
    /**
     * Blink offset that is added to one side arrow and subtracted from the other. It is 0 while
     * the panel is inactive, so the arrows then stay still.
     */
    public int arrowOffset = 0;
    /**
     * Left edge of the member picture; the list, the stat icon and the attribute bar are all
     * placed relative to it.
     */
    public int menuX = 10;

    public ShopMenu(MenuPanel menu) {
        this.keyInput = InputState.getInstance();
        this.menu = menu;
    }

    /**
     * Only rewinds the panel's text scroll; the item count is refreshed in prepareText instead.
     */
    public final void reset() {
        this.menu.scrollIndex = 0;
        this.menu.scrollOffset = 0;
    }

    public final void update() {
        // Closes the panel and homes the cursor; the remaining checks still run in this call.
        if (this.keyInput.isHeld(262144)) {
            this.menu.active = false;
            this.selected = 0;
            this.scrollTop = 0;
            this.cursorRow = 0;
        }
        // Cycles party members backwards with wrap. The cursor resets only when there is more
        // than one member.
        if (this.keyInput.isHeld(16384) || this.keyInput.isHeld(16)) {
            this.menu.scrollIndex = 0;
            this.menu.scrollOffset = 0;
            if (this.memberIndex > 0) {
                this.memberIndex = (byte) (this.memberIndex - 1);
            } else {
                this.memberIndex = (byte) (GameState.party.length - 1);
            }
            if (GameState.party.length > 1) {
                this.selected = 0;
                this.scrollTop = 0;
                this.cursorRow = 0;
            }
        }
        // Cycles party members forward, wrapping from the last to index 0.
        if (this.keyInput.isHeld(32768) || this.keyInput.isHeld(64)) {
            this.menu.scrollIndex = 0;
            this.menu.scrollOffset = 0;
            if (this.memberIndex < GameState.party.length - 1) {
                this.memberIndex = (byte) (this.memberIndex + 1);
            } else {
                this.memberIndex = 0;
            }
            if (GameState.party.length > 1) {
                this.selected = 0;
                this.scrollTop = 0;
                this.cursorRow = 0;
            }
        }
        // Stepping back from item 0 wraps to the last. With 5 items that gives selected 4,
        // scrollTop 5 - 1 - 2 = 2 and cursorRow 2.
        if (this.keyInput.isHeld(4096) || this.keyInput.isHeld(4)) {
            this.menu.scrollIndex = 0;
            this.menu.scrollOffset = 0;
            if (this.selected > 0) {
                this.selected = (byte) (this.selected - 1);
                if (this.cursorRow > 0) {
                    this.cursorRow = (byte) (this.cursorRow - 1);
                } else {
                    this.cursorRow = 0;
                    if (this.scrollTop > 0) {
                        this.scrollTop--;
                    }
                }
            } else if (this.itemCount < this.visibleRows) {
                this.selected = (byte) (this.itemCount - 1);
                this.scrollTop = 0;
                this.cursorRow = (byte) (this.itemCount - 1);
            } else {
                this.selected = (byte) (this.itemCount - 1);
                this.scrollTop = (byte) (this.itemCount - 1 - (this.visibleRows - 1));
                this.cursorRow = (byte) (this.visibleRows - 1);
            }
        }
        if (this.keyInput.isHeld(8192) || this.keyInput.isHeld(256)) {
            this.menu.scrollIndex = 0;
            this.menu.scrollOffset = 0;
            if (this.selected < this.itemCount - 1) {
                this.selected = (byte) (this.selected + 1);
                if (this.cursorRow < this.visibleRows - 1) {
                    this.cursorRow = (byte) (this.cursorRow + 1);
                } else {
                    this.cursorRow = (byte) (this.visibleRows - 1);
                    // The window scrolls only after the cursor has passed the last row, and
                    // scrollTop is capped at itemCount - visibleRows. With 4 items, selected 2 on
                    // row 2 goes to 3 and scrollTop goes from 0 to 1.
                    if (this.selected > this.visibleRows - 1) {
                        if (this.scrollTop < this.itemCount - this.visibleRows) {
                            this.scrollTop += 1;
                        }
                    }
                }
            } else {
                // Stepping past the last item wraps to the first.
                this.selected = 0;
                this.scrollTop = 0;
                this.cursorRow = 0;
            }
        }
        // This is the only place the caches are dropped, so prepareText refills them from the
        // current selection on its next call.
        if (this.keyInput.consumeReset()) {
            this.detailLines = null;
            this.detailText = null;
            this.selectedName = null;
        }
        InputState.clearAll();
    }

    /**
     * itemCount is refreshed from the current member on every call, so a member change takes effect
     * here. The text is the name, a comma, then the description.
     */
    public final void prepareText() {
        this.itemCount = GameState.party[this.memberIndex].waypoints.size();
        // With no waypoints nothing is loaded, and any old caches stay as they were.
        if (this.itemCount > 0) {
            if (this.selectedName == null) {
                this.selectedName = ((ItemData2) GameState.party[this.memberIndex].waypoints.elementAt(this.selected)).name;
            }
            if (this.detailText == null) {
                this.detailText = this.selectedName + "," + ((ItemData2) GameState.party[this.memberIndex].waypoints.elementAt(this.selected)).description;
            }
            // The wrap width is the 176-pixel screen minus four widths of the measuring glyph.
            int lineWidth = 176 - 4 * Draw.font.stringWidth("\u54c8");
            if (this.detailLines == null) {
                this.detailLines = Draw.wrapText(this.detailText, lineWidth);
            }
        }
    }

    public final void paint(Graphics g, int y) {
        int j;
        this.menuY = y + 3;
        if (this.menu.active) {
            this.arrowOffset = this.menu.blinkFrame();
        } else {
            this.arrowOffset = 0;
        }
        // Both arrows sit under the picture, 10 pixels to either side of its centre. The blink
        // offset moves them in opposite directions.
        Draw.drawImage(g, this.menu.arrowLeft, this.menuX + (this.menu.itemImages[this.memberIndex].getWidth() >> 1) - 10 + this.arrowOffset, this.menuY + this.menu.itemImages[this.memberIndex].getHeight() + 5, 24);
        Draw.drawRegion(g, this.menu.arrowLeft, 0, 0, this.menu.arrowLeft.getWidth(), this.menu.arrowLeft.getHeight(), 2, this.menuX + (this.menu.itemImages[this.memberIndex].getWidth() >> 1) + 10 - this.arrowOffset, this.menuY + this.menu.itemImages[this.memberIndex].getHeight() + 5, 20);
        // The list begins 10 pixels right of the picture, so its x changes with the member's image
        // width.
        int listX = this.menuX + 10 + this.menu.itemImages[this.memberIndex].getWidth();
        int listY = y + 10;
        if (this.menu.active) {
            // The scroll arrows show while items are hidden above or below the window, and only
            // while the panel is active.
            if (this.scrollTop > 0) {
                Draw.drawRegion(g, this.menu.arrowRight, 0, 0, this.menu.arrowRight.getWidth(), this.menu.arrowRight.getHeight(), 0, listX + 44, listY - this.menu.blinkFrame(), 33);
            }
            if (this.scrollTop + this.visibleRows < this.itemCount) {
                if (this.itemCount > this.visibleRows) {
                    Draw.drawRegion(g, this.menu.arrowRight, 0, 0, this.menu.arrowRight.getWidth(), this.menu.arrowRight.getHeight(), 3, listX + 44, listY + this.visibleRows * 23 + this.menu.blinkFrame(), 17);
                }
            }
            g.setColor(65535);
            if (this.itemCount > 0) {
                // The highlight follows cursorRow on the 23-pixel pitch and reaches 2 pixels
                // outside the 88-wide row frame.
                g.fillRoundRect(listX - 2, listY - 2 + this.cursorRow * 23, 92, 26, 8, 8);
            }
        }
        for (j = 0; j < this.visibleRows; ++j) {
            GameState.getInstance();
            GameState.drawFrame(g, this.menu.cornerImage1, this.menu.cornerImage1, null, true, listX, listY + j * 23, 88, 22, 1, 1, 1, 806761, 34443);
        }
        this.paintItems(g, GameState.party[this.memberIndex], listX + 10, listY + 2, 23, this.visibleRows);
        // j is reused as the separator segment count, ((88 - corner width) >> 2) + 1.
        j = (88 - this.menu.cornerImage1.getWidth() >> 2) + 1;
        // The separator and stat row sit 40 pixels below the last list row, and the icon's bottom
        // is 5 pixels above them.
        int statY = listY + this.visibleRows * 23 + 40;
        int textOffset = statY - 5;
        int offsetA = 0;
        int offsetB = 0;
        int regionWidth = this.menu.spareImage.getWidth();
        // spareImage is treated as 10 equal-height strips, and strip 4 is drawn as the icon beside
        // the attribute bar.
        int regionHeight = this.menu.spareImage.getHeight() / 10;
        Draw.drawRegion(g, this.menu.spareImage, 0, regionHeight * 4, regionWidth, regionHeight, 0, this.menuX + 10, textOffset, 36);
        this.menu.drawAttrBar(g, GameState.party[this.memberIndex], this.menuX + 40, textOffset, 24, 36);
        for (int i = 0; i < j; ++i) {
            Draw.drawRegion(g, this.menu.frameLine, 0, 0, this.menu.frameLine.getWidth(), this.menu.frameLine.getHeight(), 3, this.menu.cornerImage1.getWidth() + i * this.menu.frameLine.getWidth(), statY, 20);
            Draw.drawRegion(g, this.menu.frameLine, 0, 0, this.menu.frameLine.getWidth(), this.menu.frameLine.getHeight(), 3, 176 - this.menu.cornerImage1.getWidth() - i * this.menu.frameLine.getWidth(), statY, 24);
        }
        if (this.selectedName != null) {
            if (this.detailLines != null) {
                this.menu.drawScrollingText(g, this.detailLines, Draw.font.stringWidth("\u54c8\u54c8"), statY + 5, 176 - Draw.font.stringWidth("\u54c8\u54c8\u54c8\u54c8"), 2, 2, 16777215);
            }
        }
        // Both arrow flags are always true on this panel.
        this.menu.drawArrows(g, true, true);
        // when the member changes, the previous picture stays until the clip reveal of the new one completes
        int current = this.memberIndex;
        // On the first paint, or after a finished reveal, the current member becomes the baseline
        // and nothing animates.
        if (this.lastIndex == -1) {
            this.lastIndex = current;
        }
        if (this.lastIndex != current) {
            Draw.drawImage(g, this.menu.itemImages[this.lastIndex], this.menuX, this.menuY, 20);
            // The clip grows 5 pixels per frame, twice as wide and three times as tall, until
            // animStep reaches half the new image's width. A 60-pixel image takes 6 growing frames.
            // The clip stays in force for the final draw, so the new picture shows only inside it.
            if (this.animStep < this.menu.itemImages[current].getWidth() >> 1) {
                g.setClip(this.menuX + 15, this.menuY + 30, this.animStep * 2, this.animStep * 3);
                this.animStep += 5;
            } else {
                // Resetting to -1 makes the next frame adopt the current member as the baseline.
                this.lastIndex = -1;
                this.animStep = 0;
            }
        }
        Draw.drawImage(g, this.menu.itemImages[this.memberIndex], this.menuX, this.menuY, 20);
    }

    /**
     * Walks from scrollTop to the end of the member's waypoints, with k as the row offset. It then
     * repaints selectedName, filled by prepareText, on cursorRow in a second colour.
     */
    private void paintItems(Graphics g, Actor hero, int x, int y, int itemSpacing, int visibleCount) {
        if (this.itemCount > 0) {
            g.setColor(16777215);
            int k = 0;
            for (int i = this.scrollTop; i < this.itemCount; i++) {
                String displayText = ((ItemData2) hero.waypoints.elementAt(i)).name;
                // only rows inside the visible window are drawn
                if (i < this.scrollTop + visibleCount && k < visibleCount) {
                    g.drawString(displayText, x, y + k * itemSpacing + Config.textOffset, 20);
                }
                ++k;
            }
            g.setColor(255);
            g.drawString(this.selectedName, x, y + this.cursorRow * itemSpacing + Config.textOffset, 20);
        }
    }
}
