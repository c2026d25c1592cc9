package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Spell list for the party member at memberIndex, shown beside that member's portrait. It
 * scrolls like MessageList, but cursor and cursorRow are bytes.
 */
public final class ItemGrid {
    public int rowCount = 5;
    public int topRow;
    public byte cursor;
    public byte cursorRow;
    public int count;
    public String selectedName;
    public String detailText;
    public String[] detailLines;
    public boolean useSplitImages;
    private byte memberIndex;
    public MainMenu menu;
    private KeyInput keyInput = KeyInput.getInstance();
    public int posX = 10;
    public int posY;
    public int arrowOffset = 0;
    public int lastIndex = -1;
    public int animStep = 0;

    public ItemGrid(MainMenu menu) {
        this.menu = menu;
    }

    public final void update() {
        if (this.keyInput.isPressed(262144)) {
            this.menu.menuOpen = false;
            this.cursor = 0;
            this.topRow = 0;
            this.cursorRow = 0;
        }

        if (this.keyInput.isPressed(16384) || this.keyInput.isPressed(16)) {
            this.menu.scrollIndex = 0;
            this.menu.scrollOffset = 0;
            if (this.memberIndex > 0) {
                --this.memberIndex;
            } else {
                // Wraps to the last party member.
                this.memberIndex = (byte) (GameData.party.length - 1);
            }
            // With a single party member the selection does not change, so the cursor is kept.
            if (GameData.party.length > 1) {
                this.cursor = 0;
                this.topRow = 0;
                this.cursorRow = 0;
            }
        }


        if (this.keyInput.isPressed(32768) || this.keyInput.isPressed(64)) {
            this.menu.scrollIndex = 0;
            this.menu.scrollOffset = 0;
            if (this.memberIndex < GameData.party.length - 1) {
                ++this.memberIndex;
            } else {
                this.memberIndex = 0;
            }
            if (GameData.party.length > 1) {
                this.cursor = 0;
                this.topRow = 0;
                this.cursorRow = 0;
            }
        }

        // Moves the cursor back. From the first spell it wraps to the last one, pinning it to the
        // bottom row once the list is longer than one page.
        if (this.keyInput.isPressed(4096) || this.keyInput.isPressed(4)) {
            this.menu.scrollIndex = 0;
            this.menu.scrollOffset = 0;
            if (this.cursor > 0) {
                --this.cursor;
                if (this.cursorRow > 0) {
                    --this.cursorRow;
                } else {
                    this.cursorRow = 0;
                    if (this.topRow > 0) {
                        --this.topRow;
                    }
                }
            } else if (this.count < this.rowCount) {
                this.cursor = (byte) (this.count - 1);
                this.topRow = 0;
                this.cursorRow = (byte) (this.count - 1);
            } else {
                this.cursor = (byte) (this.count - 1);
                this.topRow = (byte) (this.count - 1 - (this.rowCount - 1));
                this.cursorRow = (byte) (this.rowCount - 1);
            }
        }

        // Moves the cursor forward, scrolling only from the bottom row, and wraps to the first
        // spell after the last.
        if (this.keyInput.isPressed(8192) || this.keyInput.isPressed(256)) {
            this.menu.scrollIndex = 0;
            this.menu.scrollOffset = 0;
            if (this.cursor < this.count - 1) {
                ++this.cursor;
                if (this.cursorRow < this.rowCount - 1) {
                    ++this.cursorRow;
                } else {
                    this.cursorRow = (byte) (this.rowCount - 1);
                    if (this.cursor > this.rowCount - 1 && this.topRow < this.count - this.rowCount) {
                        ++this.topRow;
                    }
                }
            } else {
                this.cursor = 0;
                this.topRow = 0;
                this.cursorRow = 0;
            }
        }

        if (this.keyInput.anyKeyPressed()) {
            this.detailLines = null;
            this.detailText = null;
            this.selectedName = null;
        }
        KeyInput.clearKeys();
    }

    /**
     * count is recomputed on every call. The detail text is the name, a comma and the
     * description, wrapped to the text width.
     */
    public final void refreshItems() {
        this.count = GameData.party[this.memberIndex].magics.size();
        if (this.count > 0) {
            if (this.selectedName == null) {
                this.selectedName = ((ItemData) GameData.party[this.memberIndex].magics.elementAt(this.cursor)).name;
            }
            if (this.detailText == null) {
                this.detailText = this.selectedName + "," + ((ItemData) GameData.party[this.memberIndex].magics.elementAt(this.cursor)).description;
            }
            int maxWidth = 240 - 4 * ImageUtil.font.stringWidth("哈");
            if (this.detailLines == null) {
                this.detailLines = ImageUtil.wrapText(this.detailText, maxWidth);
            }
        }
    }

    public final void paint(Graphics g, int y) {
        this.posY = y;
        int listX;
        if (this.menu.menuOpen) {
            // While the menu is open, the blink frame pushes the two arrows beside the portrait
            // toward and away from each other.
            this.arrowOffset = this.menu.getBlinkFrame();
        } else {
            this.arrowOffset = 0;
        }

        ImageUtil.drawImage(g, this.menu.arrowLeft, this.posX + 15 + (this.menu.portraits[this.memberIndex].getWidth() >> 1) - 25 + this.arrowOffset, y + 30 + this.menu.portraits[this.memberIndex].getHeight() + 5, 24);
        ImageUtil.drawRegion(g, this.menu.arrowLeft, 0, 0, this.menu.arrowLeft.getWidth(), this.menu.arrowLeft.getHeight(), 2, this.posX + 15 + (this.menu.portraits[this.memberIndex].getWidth() >> 1) + 25 - this.arrowOffset, y + 30 + this.menu.portraits[this.memberIndex].getHeight() + 5, 20);
        // The list starts 30 px to the right of the portrait.
        listX = this.posX + 30 + this.menu.portraits[this.memberIndex].getWidth();
        y += 10;
        if (this.menu.menuOpen) {
            if (this.topRow > 0) {
                ImageUtil.drawRegion(g, this.menu.arrowUp, 0, 0, this.menu.arrowUp.getWidth(), this.menu.arrowUp.getHeight(), 0, listX + 60, y - this.menu.getBlinkFrame(), 33);
            }

            if (this.count - (this.cursor + 1) > 0 && this.count > 5) {
                ImageUtil.drawRegion(g, this.menu.arrowUp, 0, 0, this.menu.arrowUp.getWidth(), this.menu.arrowUp.getHeight(), 3, listX + 60, y + this.rowCount * 23 + this.menu.getBlinkFrame(), 17);
            }

            g.setColor(65535);
            if (this.count > 0) {
                g.fillRoundRect(listX - 2, y - 2 + this.cursorRow * 23, 124, 26, 8, 8);
            }
        }

        int row;
        for (row = 0; row < this.rowCount; ++row) {
            GameData.getInstance();
            GameData.drawFrame(g, this.menu.cornerTopLeft, this.menu.cornerTopLeft, null, true, listX, y + row * 23, 120, 22, 1, 1, 1, 806761, 34443);
        }

        this.drawList(g, GameData.party[this.memberIndex], listX + 10, y + 2, 23, this.rowCount);
        row = (120 - this.menu.cornerTopLeft.getWidth() >> 2) + 1;
        // This places the bar 40 px below the last row. With rowCount 5 that is 155 px below the
        // list top.
        int labelY = y = y + this.rowCount * 23 + 40;
        int width = 0;
        int height = 0;
        int index;
        // useSplitImages picks the source of the cells: separate frames, or one vertical strip cut
        // into 10 equal cells. Both branches draw cell 4.
        if (this.useSplitImages) {
            width = this.menu.labelFrames[0].getWidth();
            height = this.menu.labelFrames[0].getHeight();
        } else {
            width = this.menu.labelStrip.getWidth();
            height = this.menu.labelStrip.getHeight() / 10;
        }

        if (this.useSplitImages) {
            ImageUtil.drawImage(g, this.menu.labelFrames[4], this.posX + 10, labelY, 36);
        } else {
            ImageUtil.drawRegion(g, this.menu.labelStrip, 0, 4 * height, width, height, 0, this.posX + 10, labelY, 36);
        }

        this.menu.drawAttributes(g, GameData.party[this.memberIndex], this.posX + 60, labelY, 30, 36);

        // Frame segments are drawn inward from both edges. Anchor 20 is TOP|LEFT and anchor 24 is
        // TOP|RIGHT.
        for (index = 0; index < row; ++index) {
            ImageUtil.drawRegion(g, this.menu.frameLine, 0, 0, this.menu.frameLine.getWidth(), this.menu.frameLine.getHeight(), 3, this.menu.cornerTopLeft.getWidth() + index * this.menu.frameLine.getWidth(), y, 20);
            ImageUtil.drawRegion(g, this.menu.frameLine, 0, 0, this.menu.frameLine.getWidth(), this.menu.frameLine.getHeight(), 3, 240 - this.menu.cornerTopLeft.getWidth() - index * this.menu.frameLine.getWidth(), y, 24);
        }

        if (this.selectedName != null && this.detailLines != null) {
            this.menu.drawScrollingText(g, this.detailLines, ImageUtil.font.stringWidth("哈哈"), y + 5, 240 - ImageUtil.font.stringWidth("哈哈哈哈"), 10, 3, 16777215);
        }
        this.menu.drawSideArrows(g, true, true);
        // -1 means no transition is running. The first paint adopts the current index without
        // animating.
        if (this.lastIndex == -1) {
            this.lastIndex = this.memberIndex;
        }

        // reveal the newly selected portrait over the previous one
        if (this.lastIndex != this.memberIndex) {
            ImageUtil.drawImage(g, this.menu.portraits[this.lastIndex], this.posX + 15, this.posY + 30, 20);
            // The clip grows 2 px wide and 3 px high per step, and animStep rises by 5 per paint.
            // For example, a 60 px portrait animates at 0, 5, 10, 15, 20 and 25, ending at a 50 by
            // 75 clip. The clip also limits the portrait drawn below and is not restored in this
            // method.
            if (this.animStep < this.menu.portraits[this.memberIndex].getWidth() >> 1) {
                g.setClip(this.posX + 15, this.posY + 30, this.animStep * 2, this.animStep * 3);
                this.animStep += 5;
            } else {
                this.lastIndex = -1;
                this.animStep = 0;
            }
        }
        ImageUtil.drawImage(g, this.menu.portraits[this.memberIndex], this.posX + 15, this.posY + 30, 20);
    }

    /**
     * Draws the rows of the given hero's spells in the same way as MessageList's list. The
     * selected name is then redrawn in the highlight colour.
     */
    private void drawList(Graphics g, Actor hero, int x, int y, int rowHeight, int visibleRows) {
        if (this.count > 0) {
            g.setColor(16777215);
            int index = this.topRow;

            for (int line = 0; index < this.count; ++line) {
                String name = ((ItemData) hero.magics.elementAt(index)).name;
                if (index >= this.topRow && index < this.topRow + visibleRows) {
                    if (line < visibleRows) {
                        g.drawString(name, x, y + line * rowHeight + Config.textOffsetY, 20);
                    }
                }
                ++index;
            }
            g.setColor(255);
            g.drawString(this.selectedName, x, y + this.cursorRow * rowHeight + Config.textOffsetY, 20);
        }
    }
}
