/*
 * Draws and drives MainMenu's party status page, where one member's unspent points, kept in
 * dodgeRate, are moved into attack, defense and speed. update reads keys and steps a phase
 * machine: phase 0 picks the member, and phases 1 to 3 move points between dodgeRate and one
 * pending count each. Confirming spends them through applyPending, while cancelling or returning
 * to phase 0 puts them back. paint draws the portrait and its arrows, then calls drawStatusBars,
 * which draws the attribute line and calls drawStats. All images and the blink timing come from
 * the shared MainMenu, and init must run before the first paint because the labels are cut from
 * labelStrip.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class MenuPanel
{
    private KeyInput keyInput;
    public MainMenu menu;
    private boolean useSplitImages;
    /**
     * Index into both GameData.party and menu.portraits, so the two arrays must line up.
     */
    private byte selectedIndex;
    // 0 selects the character, 1-3 pick the stat that receives the pending points
    private byte phase;
    /**
     * Each pending point was taken from the selected member's dodgeRate, so dodgeRate plus the
     * three pending counts stays fixed until applyPending spends them.
     */
    private int pendingAttack;
    private int pendingDefense;
    private int pendingSpeed;
    public int arrowOffset = 0;
    /**
     * Portrait that was shown before the current selection while the wipe runs; -1 when no wipe is
     * running.
     */
    public int lastIndex = -1;
    /**
     * Grows by 5 on each paint during the wipe. The new portrait's clip is twice this wide and
     * three times this tall.
     */
    public int animStep = 0;
    public int barsX;
    public int baseY;
    public int baseX;
    
    public MenuPanel(final MainMenu menu) {
        this.keyInput = KeyInput.getInstance();
        this.baseX = 10;
        this.menu = menu;
    }
    
    private void loadElements() {
        this.menu.labelStrip = ImageUtil.loadImage("/sys/menuElements/list1.ps");
    }
    
    public final void init() {
        this.loadElements();
    }
    
    public final void update() {
        // Each case ends with break, so only the current phase's keys are handled. A phase set
        // inside a case is still seen by the confirm, cancel and refund tests after the switch in
        // the same call.
        switch (this.phase) {
            case 0: {
                // Any of these keys enters phase 1, the attack row. Three of them are tested again
                // after the switch, where, with phase now nonzero, they run applyPending and set
                // phase back to 0 in the same call.
                if (this.keyInput.isPressed(8192) || this.keyInput.isPressed(256) || this.keyInput.isPressed(65536) || this.keyInput.isPressed(32) || this.keyInput.isPressed(131072)) {
                    this.phase = 1;
                }
                // Clears menuOpen to leave the page. The selection is kept for the next time the
                // page opens.
                if (this.keyInput.isPressed(262144) || this.keyInput.isPressed(4096) || this.keyInput.isPressed(4)) {
                    this.menu.menuOpen = false;
                }
                if (this.keyInput.isPressed(16384) || this.keyInput.isPressed(16)) {
                    // Moving up or left wraps from the first party member to the last;
                    // GameData.party must not be empty.
                    if (this.selectedIndex > 0) {
                        --this.selectedIndex;
                    }
                    else {
                        this.selectedIndex = (byte)(GameData.party.length - 1);
                    }
                }
                // Moving down or right wraps from the last member back to index 0.
                if (this.keyInput.isPressed(32768) || this.keyInput.isPressed(64)) {
                    if (this.selectedIndex < GameData.party.length - 1) {
                        ++this.selectedIndex;
                        break;
                    }
                    this.selectedIndex = 0;
                    break;
                }
                else {
                    break;
                }
            }
            case 1: {
                if (this.keyInput.isPressed(8192) || this.keyInput.isPressed(256) || this.keyInput.isPressed(65536) || this.keyInput.isPressed(32) || this.keyInput.isPressed(131072)) {
                    this.phase = 2;
                }
                // Going back to selection also triggers the refund branch below in the same call,
                // so any pending points return to the pool at once.
                if (this.keyInput.isPressed(4096) || this.keyInput.isPressed(4)) {
                    this.phase = 0;
                }
                // A press moves one point from the pool into pendingAttack only while the pool is
                // above zero, and the opposite key moves it back only while pendingAttack is above
                // zero. With a pool of 3, three presses give pending 3 and pool 0, and a fourth
                // press does nothing.
                if ((this.keyInput.isPressed(32768) || this.keyInput.isPressed(64)) && GameData.party[this.selectedIndex].dodgeRate > 0) {
                    ++this.pendingAttack;
                    --GameData.party[this.selectedIndex].dodgeRate;
                }
                if ((this.keyInput.isPressed(16384) || this.keyInput.isPressed(16)) && this.pendingAttack > 0) {
                    --this.pendingAttack;
                    ++GameData.party[this.selectedIndex].dodgeRate;
                    break;
                }
                break;
            }
            case 2: {
                // Only two keys advance to the speed row here, against five in phases 0 and 1.
                if (this.keyInput.isPressed(8192) || this.keyInput.isPressed(256)) {
                    this.phase = 3;
                }
                // Back to the attack row. pendingDefense is kept, so it can still be confirmed or
                // refunded later.
                if (this.keyInput.isPressed(4096) || this.keyInput.isPressed(4)) {
                    this.phase = 1;
                }
                if ((this.keyInput.isPressed(32768) || this.keyInput.isPressed(64)) && GameData.party[this.selectedIndex].dodgeRate > 0) {
                    ++this.pendingDefense;
                    --GameData.party[this.selectedIndex].dodgeRate;
                }
                if ((this.keyInput.isPressed(16384) || this.keyInput.isPressed(16)) && this.pendingDefense > 0) {
                    --this.pendingDefense;
                    ++GameData.party[this.selectedIndex].dodgeRate;
                    break;
                }
                break;
            }
            // The speed row has no forward key. It is left by going back, or by the confirm or
            // cancel tests below.
            case 3: {
                if (this.keyInput.isPressed(4096) || this.keyInput.isPressed(4)) {
                    this.phase = 2;
                }
                if ((this.keyInput.isPressed(32768) || this.keyInput.isPressed(64)) && GameData.party[this.selectedIndex].dodgeRate > 0) {
                    ++this.pendingSpeed;
                    --GameData.party[this.selectedIndex].dodgeRate;
                }
                if ((this.keyInput.isPressed(16384) || this.keyInput.isPressed(16)) && this.pendingSpeed > 0) {
                    --this.pendingSpeed;
                    ++GameData.party[this.selectedIndex].dodgeRate;
                    break;
                }
                break;
            }
        }
        // Confirm and cancel apply in every nonzero phase, after that phase's own keys have been
        // handled.
        if (this.phase != 0) {
            // Spends all three pending counts at once, not just the current row's, then returns to
            // selection.
            if (this.keyInput.isPressed(65536) || this.keyInput.isPressed(32) || this.keyInput.isPressed(131072)) {
                this.applyPending(GameData.party[this.selectedIndex]);
                this.phase = 0;
            }
            // Cancels only when something is pending: the sum goes back into the pool and the
            // counts clear. With nothing pending this key leaves the phase unchanged.
            if (this.keyInput.isPressed(262144) && this.pendingAttack + this.pendingDefense + this.pendingSpeed > 0) {
                final Actor actor = GameData.party[this.selectedIndex];
                actor.dodgeRate = this.pendingAttack + this.pendingDefense + this.pendingSpeed + actor.dodgeRate;
                this.pendingSpeed = 0;
                this.pendingDefense = 0;
                this.pendingAttack = 0;
                this.phase = 0;
            }
        }
        else if (this.pendingAttack + this.pendingDefense + this.pendingSpeed > 0) {
            final Actor actor2 = GameData.party[this.selectedIndex];
            actor2.dodgeRate = this.pendingAttack + this.pendingDefense + this.pendingSpeed + actor2.dodgeRate;
            this.pendingSpeed = 0;
            this.pendingDefense = 0;
            this.pendingAttack = 0;
            this.phase = 0;
        }
        // Reached on every path through update, including the confirm, cancel and refund paths.
        KeyInput.clearKeys();
    }
    
    /**
     * Turns pending points into stats at a rate set by role. Per point, attack, defense and
     * speed gain 2/2/2 for role 0, 3/2/1 for role 1 and 1/2/3 for role 2. Role 1 with 4, 0 and 2
     * pending gains 12 attack and 2 speed. Any other role gains nothing, yet the counts are
     * still cleared and the points are gone.
     */
    private void applyPending(final Actor actor) {
        if (actor.id == 0) {
            actor.attack += this.pendingAttack * 2;
            actor.defense += this.pendingDefense * 2;
            actor.speed += this.pendingSpeed * 2;
        }
        if (actor.id == 1) {
            actor.attack += this.pendingAttack * 3;
            actor.defense += this.pendingDefense * 2;
            actor.speed += this.pendingSpeed * 1;
        }
        if (actor.id == 2) {
            actor.attack += this.pendingAttack * 1;
            actor.defense += this.pendingDefense * 2;
            actor.speed += this.pendingSpeed * 3;
        }
        this.pendingSpeed = 0;
        this.pendingDefense = 0;
        this.pendingAttack = 0;
    }
    
    public final void refresh() {
        this.menu.updateAnimations();
    }
    
    public final void paint(final Graphics graphics, final int baseY) {
        // Reset on every paint, so the status block always starts at x 115 whatever value was
        // stored before.
        this.barsX = 115;
        this.baseY = baseY;
        // The selection arrows blink only while a member is being picked. In phases 1 to 3 they
        // stay still.
        if (this.phase == 0) {
            this.arrowOffset = this.menu.getBlinkFrame();
        }
        else {
            this.arrowOffset = 0;
        }
        // The left arrow is right-anchored (24), and its mirrored copy (transform 2) is
        // left-anchored (20). They sit 25 px either side of the portrait's centre, 5 px below it,
        // and the blink offset pulls both inward. With baseX 10 and a 60 px wide portrait the
        // centre is 55, so at offset 0 the arrows end at 30 and start at 80.
        graphics.drawImage(this.menu.arrowLeft, this.baseX + 15 + (this.menu.portraits[this.selectedIndex].getWidth() >> 1) - 25 + this.arrowOffset, this.baseY + 10 + this.menu.portraits[this.selectedIndex].getHeight() + 5, 24);
        graphics.drawRegion(this.menu.arrowLeft, 0, 0, this.menu.arrowLeft.getWidth(), this.menu.arrowLeft.getHeight(), 2, this.baseX + 15 + (this.menu.portraits[this.selectedIndex].getWidth() >> 1) + 25 - this.arrowOffset, this.baseY + 10 + this.menu.portraits[this.selectedIndex].getHeight() + 5, 20);
        // The status block is 100 px wide with 17 px between bar rows.
        this.drawStatusBars(graphics, GameData.party[this.selectedIndex], this.barsX, this.baseY, 100, 17);
        this.menu.drawSideArrows(graphics, true, true);
        // -1 means no wipe is running. Setting it to the current selection skips the next branch
        // until the selection changes.
        if (this.lastIndex == -1) {
            this.lastIndex = this.selectedIndex;
        }
        // On a change, the old portrait is drawn in full, and the new one is then drawn through a
        // clip growing from the portrait's top-left. For a 60 px wide portrait, animStep runs 0, 5
        // and on up to 25, giving clips up to 50 by 75 over six paints. At 30 the wipe ends and
        // lastIndex returns to -1.
        if (this.lastIndex != this.selectedIndex) {
            ImageUtil.drawImage(graphics, this.menu.portraits[this.lastIndex], this.baseX + 15, this.baseY + 10, 20);
            if (this.animStep < this.menu.portraits[this.selectedIndex].getWidth() >> 1) {
                graphics.setClip(this.baseX + 15, this.baseY + 10, this.animStep * 2, this.animStep * 3);
                this.animStep += 5;
            }
            else {
                this.lastIndex = -1;
                this.animStep = 0;
            }
        }
        ImageUtil.drawImage(graphics, this.menu.portraits[this.selectedIndex], this.baseX + 15, this.baseY + 10, 20);
    }
    
    /**
     * x and y place the block, barWidth is the width of each bar and rowGap the gap between bars.
     * Rows repeat every barEnd height plus rowGap.
     */
    private void drawStatusBars(final Graphics graphics, final Actor actor, final int x, final int y, final int barWidth, final int rowGap) {
        final int level = actor.level;
        final int hp = actor.hp;
        final int maxHp = actor.maxHp;
        final int mp = actor.mp;
        final int maxMp = actor.maxMp;
        final int exp = actor.exp;
        final int maxExp = actor.nextExp;
        // Middle tiles between the two end caps, a quarter of the width left after both caps. With
        // barWidth 100 and 10 px caps: (100 - 20) >> 2 = 20 tiles.
        final int middleTiles = barWidth - this.menu.barEnd.getWidth() * 2 >> 2;
        // Without split images, labels come from labelStrip: ten equal rows stacked vertically.
        // Rows 0-3 label the rows here, row 4 the attribute line and rows 5-9 the detail block.
        final int labelWidth = this.useSplitImages ? this.menu.labelFrames[0].getWidth() : this.menu.labelStrip.getWidth();
        final int labelHeight = this.useSplitImages ? this.menu.labelFrames[0].getHeight() : (this.menu.labelStrip.getHeight() / 10);
        // Four labels are placed 10 px left of x and 25 px above each bar row's top, one row step
        // apart.
        for (int i = 0; i < 4; ++i) {
            if (this.useSplitImages) {
                ImageUtil.drawImage(graphics, this.menu.labelFrames[i], x - 10, y + 50 + i * (this.menu.barEnd.getHeight() + rowGap) - 25, 36);
            }
            else {
                ImageUtil.drawRegion(graphics, this.menu.labelStrip, 0, i * labelHeight, labelWidth, labelHeight, 0, x - 10, y + 50 + i * (this.menu.barEnd.getHeight() + rowGap) - 25, 36);
            }
        }
        // Values start 30 px past the label width. Their top row, numberY, is y + 15, level's row;
        // hp, mp and exp follow one rowHeight apart.
        final int numberX = x + labelWidth + 30;
        final int numberY = y + 50 - 25 - 10;
        final int rowHeight = this.menu.barEnd.getHeight() + rowGap;
        if (this.useSplitImages) {
            ImageUtil.drawNumber(graphics, level, numberX - 5, numberY, this.menu.levelDigits, 6, 24);
            ImageUtil.drawImage(graphics, this.menu.tinyDigits[10], numberX, numberY + rowHeight, 17);
            ImageUtil.drawNumber(graphics, hp, numberX - 5, numberY + rowHeight, this.menu.tinyDigits, 6, 24);
            ImageUtil.drawNumber(graphics, maxHp, numberX + 5, numberY + 2 * rowHeight, this.menu.tinyDigits, 6, 20);
            ImageUtil.drawImage(graphics, this.menu.tinyDigits[10], numberX, numberY + 3 * rowHeight, 17);
            ImageUtil.drawNumber(graphics, mp, numberX - 5, numberY + rowHeight, this.menu.tinyDigits, 6, 24);
            ImageUtil.drawNumber(graphics, maxMp, numberX + 5, numberY + rowHeight, this.menu.tinyDigits, 6, 20);
            ImageUtil.drawImage(graphics, this.menu.tinyDigits[10], numberX, numberY + rowHeight, 17);
            ImageUtil.drawNumber(graphics, exp, numberX - 5, numberY + rowHeight, this.menu.tinyDigits, 6, 24);
            ImageUtil.drawNumber(graphics, maxExp, numberX + 5, numberY + rowHeight, this.menu.tinyDigits, 6, 20);
        }
        else {
            // The tiny digit strip holds 11 equal glyphs side by side. Glyph 10, the last, is
            // drawn at numberX between each current value at numberX - 5 and its maximum at
            // numberX + 5.
            final byte glyphWidth = (byte)(this.menu.tinyDigitStrip.getWidth() / 11);
            final byte glyphHeight = (byte)this.menu.tinyDigitStrip.getHeight();
            ImageUtil.drawNumber(graphics, level, numberX - 5, numberY, this.menu.levelDigitStrip, 8, 6, 24);
            ImageUtil.drawRegion(graphics, this.menu.tinyDigitStrip, 10 * glyphWidth, 0, glyphWidth, glyphHeight, 0, numberX, numberY + rowHeight, 17);
            ImageUtil.drawNumber(graphics, hp, numberX - 5, numberY + rowHeight, this.menu.tinyDigitStrip, 6, 6, 24);
            ImageUtil.drawNumber(graphics, maxHp, numberX + 5, numberY + rowHeight, this.menu.tinyDigitStrip, 6, 6, 20);
            ImageUtil.drawRegion(graphics, this.menu.tinyDigitStrip, 10 * glyphWidth, 0, glyphWidth, glyphHeight, 0, numberX, numberY + 2 * rowHeight, 17);
            ImageUtil.drawNumber(graphics, mp, numberX - 5, numberY + 2 * rowHeight, this.menu.tinyDigitStrip, 6, 6, 24);
            ImageUtil.drawNumber(graphics, maxMp, numberX + 5, numberY + 2 * rowHeight, this.menu.tinyDigitStrip, 6, 6, 20);
            ImageUtil.drawRegion(graphics, this.menu.tinyDigitStrip, 10 * glyphWidth, 0, glyphWidth, glyphHeight, 0, numberX, numberY + 3 * rowHeight, 17);
            ImageUtil.drawNumber(graphics, exp, numberX - 5, numberY + 3 * rowHeight, this.menu.tinyDigitStrip, 6, 6, 24);
            ImageUtil.drawNumber(graphics, maxExp, numberX + 5, numberY + 3 * rowHeight, this.menu.tinyDigitStrip, 6, 6, 20);
        }
        // Each of the three bar rows is a left cap, then middleTiles copies of barTile, then the
        // cap again with transform 2 (mirrored) as the right end.
        ImageUtil.drawImage(graphics, this.menu.barEnd, x, y + 50, 20);
        ImageUtil.drawImage(graphics, this.menu.barEnd, x, y + 50 + this.menu.barEnd.getHeight() + rowGap, 20);
        ImageUtil.drawImage(graphics, this.menu.barEnd, x, y + 50 + 2 * (this.menu.barEnd.getHeight() + rowGap), 20);
        // The right cap lands at x plus the cap width plus middleTiles times the tile width. That
        // total meets barWidth only when barTile is 4 px wide, matching the divisor used for
        // middleTiles.
        for (int j = 0; j < middleTiles; ++j) {
            ImageUtil.drawImage(graphics, this.menu.barTile, x + this.menu.barEnd.getWidth() + j * this.menu.barTile.getWidth(), y + 50, 20);
            ImageUtil.drawImage(graphics, this.menu.barTile, x + this.menu.barEnd.getWidth() + j * this.menu.barTile.getWidth(), y + 50 + this.menu.barTile.getHeight() + rowGap, 20);
            ImageUtil.drawImage(graphics, this.menu.barTile, x + this.menu.barEnd.getWidth() + j * this.menu.barTile.getWidth(), y + 50 + 2 * (this.menu.barTile.getHeight() + rowGap), 20);
        }
        ImageUtil.drawRegion(graphics, this.menu.barEnd, 0, 0, this.menu.barEnd.getWidth(), this.menu.barEnd.getHeight(), 2, x + this.menu.barEnd.getWidth() + middleTiles * this.menu.barTile.getWidth(), y + 50, 20);
        ImageUtil.drawRegion(graphics, this.menu.barEnd, 0, 0, this.menu.barEnd.getWidth(), this.menu.barEnd.getHeight(), 2, x + this.menu.barEnd.getWidth() + middleTiles * this.menu.barTile.getWidth(), y + 50 + this.menu.barTile.getHeight() + rowGap, 20);
        ImageUtil.drawRegion(graphics, this.menu.barEnd, 0, 0, this.menu.barEnd.getWidth(), this.menu.barEnd.getHeight(), 2, x + this.menu.barEnd.getWidth() + middleTiles * this.menu.barTile.getWidth(), y + 50 + 2 * (this.menu.barTile.getHeight() + rowGap), 20);
        // A full bar is barWidth - 12 px wide; otherwise the width is proportional. With hp 30 of 120
        // and barWidth 100: 30 * 88 / 120 = 22 px. The equality test avoids dividing when both values
        // are zero, but a zero maximum with a nonzero value still divides by zero.
        final int hpFill = (hp == maxHp) ? (barWidth - 12) : (hp * (barWidth - 12) / maxHp);
        final int mpFill = (mp == maxMp) ? (barWidth - 12) : (mp * (barWidth - 12) / maxMp);
        final int expFill = (exp == maxExp) ? (barWidth - 12) : (exp * (barWidth - 12) / maxExp);
        // Fills start 6 px inside the left end, so a full fill stops 6 px short of the right end.
        // Each is 2 px high, 3 px below its row top.
        graphics.setColor(16711680);
        graphics.fillRect(x + 6, y + 50 + 3, hpFill, 2);
        graphics.setColor(2818210);
        graphics.fillRect(x + 6, y + 50 + this.menu.barTile.getHeight() + rowGap + 3, mpFill, 2);
        graphics.setColor(65280);
        graphics.fillRect(x + 6, y + 50 + 2 * (this.menu.barTile.getHeight() + rowGap) + 3, expFill, 2);
        // Placed from the field this.baseY, not the y argument. paint passes the same value to
        // both.
        final int attributeY = this.baseY + 140;
        if (this.useSplitImages) {
            ImageUtil.drawImage(graphics, this.menu.labelFrames[4], this.baseX + 10, attributeY, 36);
        }
        else {
            ImageUtil.drawRegion(graphics, this.menu.labelStrip, 0, 4 * labelHeight, labelWidth, labelHeight, 0, this.baseX + 10, attributeY, 36);
        }
        this.menu.drawAttributes(graphics, actor, this.baseX + 60, attributeY, 30, 36);
        // The frame line is tiled from both ends toward the middle with transform 3 (rotated 180):
        // from the corner width on the left, and right-anchored from 240 minus it on the right.
        // With an 8 px corner, each side gets 1 + (112 >> 2) = 29 tiles.
        final int lineTiles = 1 + (120 - this.menu.cornerTopLeft.getWidth() >> 2);
        final int lineY = attributeY + 5;
        for (int k = 0; k < lineTiles; ++k) {
            ImageUtil.drawRegion(graphics, this.menu.frameLine, 0, 0, this.menu.frameLine.getWidth(), this.menu.frameLine.getHeight(), 3, this.menu.cornerTopLeft.getWidth() + k * this.menu.frameLine.getWidth(), lineY, 20);
            ImageUtil.drawRegion(graphics, this.menu.frameLine, 0, 0, this.menu.frameLine.getWidth(), this.menu.frameLine.getHeight(), 3, 240 - this.menu.cornerTopLeft.getWidth() - k * this.menu.frameLine.getWidth(), lineY, 24);
        }
        // The stats block starts 20 px below the frame line.
        this.drawStats(graphics, actor, this.baseX + 10, lineY + 20);
    }
    
    /**
     * Stat rows are 20 px apart: attack, defense and speed with their pending counts, then unspent
     * points. minusX and plusX are the x of the decrease and increase arrows. With x 20 they are 90
     * and 125, and the pending count is centred at 113.
     */
    private void drawStats(final Graphics graphics, final Actor actor, final int x, final int y) {
        // Shown stats come from GameData's getters. points is the member's remaining pool, the
        // same value update moves in and out of.
        final int attack = GameData.getInstance().getAttack(actor);
        final int defense = GameData.getInstance().getDefense(actor);
        final int speed = GameData.getInstance().getSpeed(actor);
        final int points = actor.dodgeRate;
        int minusX = x + 45 + 25;
        int plusX = minusX + 35;
        // Rows 0 to 3 use labels 5 to 8. Label 9 sits on row 3, a label width minus 4 px to the
        // right.
        for (int i = 0; i < 4; ++i) {
            if (this.useSplitImages) {
                ImageUtil.drawImage(graphics, this.menu.labelFrames[5 + i], x, y + i * 20, 20);
                ImageUtil.drawImage(graphics, this.menu.labelFrames[9], x + this.menu.labelFrames[8].getWidth() - 4, y + 60, 20);
            }
            else {
                final int labelWidth = this.menu.labelStrip.getWidth();
                final int labelHeight = this.menu.labelStrip.getHeight() / 10;
                ImageUtil.drawRegion(graphics, this.menu.labelStrip, 0, (5 + i) * labelHeight, labelWidth, labelHeight, 0, x, y + i * 20, 20);
                ImageUtil.drawRegion(graphics, this.menu.labelStrip, 0, 9 * labelHeight, labelWidth, labelHeight, 0, x + labelWidth - 4, y + 60, 20);
            }
            // Row 3, the points row, has no arrows. The row being edited (phase i + 1) gets its
            // arrows pushed outward by the blink offset.
            if (i != 3) {
                if (this.phase != i + 1) {
                    // Transforms 6 and 5 rotate arrowUp by 270 and 90 degrees to form the left
                    // and right arrows.
                    ImageUtil.drawRegion(graphics, this.menu.arrowUp, 0, 0, this.menu.arrowUp.getWidth(), this.menu.arrowUp.getHeight(), 6, minusX, y + i * 20, 20);
                    ImageUtil.drawRegion(graphics, this.menu.arrowUp, 0, 0, this.menu.arrowUp.getWidth(), this.menu.arrowUp.getHeight(), 5, plusX, y + i * 20, 20);
                }
                else {
                    ImageUtil.drawRegion(graphics, this.menu.arrowUp, 0, 0, this.menu.arrowUp.getWidth(), this.menu.arrowUp.getHeight(), 6, minusX - this.menu.getBlinkFrame(), y + i * 20, 20);
                    ImageUtil.drawRegion(graphics, this.menu.arrowUp, 0, 0, this.menu.arrowUp.getWidth(), this.menu.arrowUp.getHeight(), 5, plusX + this.menu.getBlinkFrame(), y + i * 20, 20);
                }
            }
        }
        final int pendingX = (minusX + plusX >> 1) + 6;
        if (this.useSplitImages) {
            // Stat values go at x + 45 and pending counts at pendingX. The unspent points go at x
            // + 75. Each is 3 px below its row top.
            ImageUtil.drawNumber(graphics, attack, x + 45, y + 0 + 3, this.menu.smallDigits, 8, 1);
            ImageUtil.drawNumber(graphics, this.pendingAttack, pendingX, y + 0 + 3, this.menu.smallDigits, 8, 1);
            ImageUtil.drawNumber(graphics, defense, x + 45, y + 20 + 3, this.menu.smallDigits, 8, 1);
            ImageUtil.drawNumber(graphics, this.pendingDefense, pendingX, y + 20 + 3, this.menu.smallDigits, 8, 1);
            ImageUtil.drawNumber(graphics, speed, x + 45, y + 40 + 3, this.menu.smallDigits, 8, 1);
            ImageUtil.drawNumber(graphics, this.pendingSpeed, pendingX, y + 40 + 3, this.menu.smallDigits, 8, 1);
            ImageUtil.drawNumber(graphics, points, x + 45 + 30, y + 60 + 3, this.menu.smallDigits, 8, 1);
        }
        else {
            ImageUtil.drawNumber(graphics, attack, x + 45, y + 0 + 3, this.menu.smallDigitStrip, 8, 6, 1);
            ImageUtil.drawNumber(graphics, this.pendingAttack, pendingX, y + 0 + 3, this.menu.smallDigitStrip, 8, 6, 1);
            ImageUtil.drawNumber(graphics, defense, x + 45, y + 20 + 3, this.menu.smallDigitStrip, 8, 6, 1);
            ImageUtil.drawNumber(graphics, this.pendingDefense, pendingX, y + 20 + 3, this.menu.smallDigitStrip, 8, 6, 1);
            ImageUtil.drawNumber(graphics, speed, x + 45, y + 40 + 3, this.menu.smallDigitStrip, 8, 6, 1);
            ImageUtil.drawNumber(graphics, this.pendingSpeed, pendingX, y + 40 + 3, this.menu.smallDigitStrip, 8, 6, 1);
            ImageUtil.drawNumber(graphics, points, x + 45 + 30, y + 60 + 3, this.menu.smallDigitStrip, 8, 6, 1);
        }
        GameData.getInstance();
        // Two 90 by 22 frames sit 10 px right of the plus arrows, at y + 3 and y + 30, for the
        // weapon and equipment names.
        GameData.drawFrame(graphics, this.menu.cornerTopLeft, this.menu.cornerTopLeft, this.menu.frameLine, true, plusX + 10, y + 3, 90, 22, 1, 2, 2, 411487, 34443);
        GameData.getInstance();
        GameData.drawFrame(graphics, this.menu.cornerTopLeft, this.menu.cornerTopLeft, this.menu.frameLine, true, plusX + 10, y + 30, 90, 22, 1, 2, 2, 411487, 34443);
        // Both slots are indexed by the member's id, not by party position. Names are centred at
        // plusX + 55, the middle of the 90 px frame.
        if (GameData.getInstance().weaponsInHand[GameData.party[this.selectedIndex].id] != null) {
            graphics.drawString(GameData.getInstance().weaponsInHand[GameData.party[this.selectedIndex].id].name, plusX + 10 + 45, y + 5 + Config.textOffsetY, 17);
        }
        else {
            graphics.drawString("未装备", plusX + 10 + 45, y + 5, 17);
        }
        if (GameData.getInstance().equipsInHand[GameData.party[this.selectedIndex].id] != null) {
            graphics.drawString(GameData.getInstance().equipsInHand[GameData.party[this.selectedIndex].id].name, plusX + 10 + 45, y + 32 + Config.textOffsetY, 17);
        }
        else {
            graphics.drawString("未装备", plusX + 10 + 45, y + 32, 17);
        }
        // The coin animation and the gold total share the points row, to the right of the stats.
        this.menu.coinAnimation.draw(graphics, 0, plusX + 15, y + 75, false);
        if (this.useSplitImages) {
            ImageUtil.drawNumber(graphics, GameData.getInstance().gold, plusX + 60, y + 60 + 3, this.menu.smallDigits, 8, 1);
        }
        else {
            ImageUtil.drawNumber(graphics, GameData.getInstance().gold, plusX + 60, y + 60 + 3, this.menu.smallDigitStrip, 8, 6, 1);
        }
    }
}
