/*
 * Runs the screen where a party member's free points are spent on three stats. update reads the
 * shared KeyInput each frame: cursorRow 0 cycles through GameState.party, rows 1 to 3 move points
 * between the hero's freePoints and three pending counters, and a confirm key applies those
 * counters through setAttributeValues. Points leave freePoints as soon as they become pending, so
 * every path back to row 0 either applies them or returns them. paint reads the same cursorRow and
 * counters and draws the portrait, bars and numbers through drawHeroDetail and
 * drawAttributePoints, using images held by the MainMenu passed in.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

/**
 * 属性点分配界面。
 *
 */
public final class ElementUpgradeScreen {

    /**
     * Supplies every image, the blink offset and the open flag; loadImages stores panelImage on
     * it, so init must run before paint slices that strip.
     */
    public MainMenu owner;
    /**
     * 0 while choosing a hero; 1, 2 and 3 select the strength, stamina and agility rows, and
     * drawAttributePoints blinks the arrows of row cursorRow - 1.
     */
    private byte cursorRow;
    /**
     * Index into GameState.party, wrapped at both ends by update, so it stays in 0..party.length-1
     * while the party size does not change.
     */
    private byte selectedIndex;
    /**
     * Points already taken from the hero's freePoints but not yet applied; the same holds for the
     * two counters below, and update never lets any of them go below zero.
     */
    private int strengthPoints;
    private int staminaPoints;
    private int agilityPoints;

    /**
     * 初始化
     */
    public ElementUpgradeScreen(MainMenu mainMenu) {
        this.owner = mainMenu;
    }

    /**
     * Indexed by hero.element - 1, so drawHeroDetail expects element in 1..5.
     */
    private String[] elementNames = {"金", "木", "水", "火", "土"};

    private KeyInput keys = KeyInput.getInstance();
    /**
     * Shift applied to the portrait arrows; paint sets it from owner.getBlinkOffset only while
     * cursorRow is 0, otherwise it is 0.
     */
    public int arrowOffset = 0;
    public int panelX = 0;
    /**
     * paint copies its y argument here, and drawHeroDetail places the element row at baseY + 80
     * from it.
     */
    public int baseY;
    public int baseX = 10;

    /**
     * 加载图片
     */
    private void loadImages() {
        // drawHeroDetail and drawAttributePoints slice this image into ten equal-height label
        // rows.
        this.owner.panelImage = GraphicsUtil.loadImage("/sys/menuElements/list1.ps");
    }

    /**
     * 初始化
     */
    public final void init() {
        loadImages();
    }

    /**
     * 更新
     */
    public final void update() {
        // Row-specific keys are handled first; the block after the switch then applies or refunds
        // pending points based on the cursorRow this switch leaves behind.
        switch (this.cursorRow) {
            case 0: // 选择角色
                if (keys.isPressed(8192) || keys.isPressed(131072) || keys.isPressed(256) || keys.isPressed(65536) || keys.isPressed(32)) {
                    this.cursorRow = 1;
                }
                // Back keys in row 0 close the screen through the owner's open flag.
                if (keys.isPressed(262144) || keys.isPressed(4096) || keys.isPressed(4)) {
                    this.owner.open = false;
                }
                // Previous hero, wrapping: with three members, index 0 goes to 2.
                if (keys.isPressed(16384) || keys.isPressed(16)) {
                    if (this.selectedIndex > 0) {
                        this.selectedIndex = (byte) (this.selectedIndex - 1);
                    } else {
                        this.selectedIndex = (byte) (GameState.party.length - 1);
                    }
                }
                // Next hero, wrapping from the last index back to 0.
                if (keys.isPressed(32768) || keys.isPressed(64)) {
                    if (this.selectedIndex < GameState.party.length - 1) {
                        this.selectedIndex = (byte) (this.selectedIndex + 1);
                    } else {
                        this.selectedIndex = 0;
                    }
                }
                break;
            case 1: // 分配第一项属性点
                if (keys.isPressed(8192) || keys.isPressed(131072) || keys.isPressed(256) || keys.isPressed(65536) || keys.isPressed(32)) {
                    this.cursorRow = 2;
                }
                // Going up from the first row returns to hero selection, where the block after the
                // switch refunds any pending points.
                if (keys.isPressed(4096) || keys.isPressed(4)) {
                    this.cursorRow = 0;
                }
                // Each press moves one point from freePoints into the pending counter and the
                // decrement below moves it back, so their sum stays constant while a row is
                // edited.
                if ((keys.isPressed(32768) || keys.isPressed(64)) &&
                        GameState.party[this.selectedIndex].freePoints > 0) {
                    this.strengthPoints++;
                    GameState.party[this.selectedIndex].freePoints--;
                }
                if ((keys.isPressed(16384) || keys.isPressed(16)) &&
                        this.strengthPoints > 0) {
                    this.strengthPoints--;
                    GameState.party[this.selectedIndex].freePoints++;
                }
                break;
            case 2: // 分配第二项属性点
                // Row 3 has no advance key of its own, so moving down stops at agility.
                if (keys.isPressed(8192) || keys.isPressed(256)) {
                    this.cursorRow = 3;
                }
                if (keys.isPressed(4096) || keys.isPressed(4)) {
                    this.cursorRow = 1;
                }
                if ((keys.isPressed(32768) || keys.isPressed(64)) &&
                        GameState.party[this.selectedIndex].freePoints > 0) {
                    this.staminaPoints++;
                    GameState.party[this.selectedIndex].freePoints--;
                }
                if ((keys.isPressed(16384) || keys.isPressed(16)) &&
                        this.staminaPoints > 0) {
                    this.staminaPoints--;
                    GameState.party[this.selectedIndex].freePoints++;
                }
                break;
            case 3: // 分配第三项属性点
                if (keys.isPressed(4096) || keys.isPressed(4)) {
                    this.cursorRow = 2;
                }
                if ((keys.isPressed(32768) || keys.isPressed(64)) &&
                        GameState.party[this.selectedIndex].freePoints > 0) {
                    this.agilityPoints++;
                    GameState.party[this.selectedIndex].freePoints--;
                }
                if ((keys.isPressed(16384) || keys.isPressed(16)) &&
                        this.agilityPoints > 0) {
                    this.agilityPoints--;
                    GameState.party[this.selectedIndex].freePoints++;
                }
                break;
        }

        if (this.cursorRow != 0) //正在分配属性点
        {
            // 检查确定的按钮是否按下
            if (keys.isPressed(65536) || keys.isPressed(32) || keys.isPressed(131072)) {
                // Adds the pending points to the hero's stats with the role multipliers and zeroes
                // the counters; freePoints was already reduced when they became pending.
                setAttributeValues(GameState.party[this.selectedIndex]);
                this.cursorRow = 0;
            }
            //检查返回键 - 退还已分配的点数
            if (keys.isPressed(262144)) {
                // Refunds and returns to row 0 only when something is pending; with nothing
                // pending the back key leaves cursorRow unchanged.
                if (this.strengthPoints + this.staminaPoints + this.agilityPoints > 0) {
                    Hero hero = GameState.party[this.selectedIndex];
                    hero.freePoints = this.strengthPoints + this.staminaPoints + this.agilityPoints + hero.freePoints;
                    this.agilityPoints = 0;
                    this.staminaPoints = 0;
                    this.strengthPoints = 0;
                    this.cursorRow = 0;
                }
            }
        } else {
            // In row 0, pending points left over, for example after moving up from row 1, go back
            // to freePoints.
            if (this.strengthPoints + this.staminaPoints + this.agilityPoints > 0) {
                Hero hero = GameState.party[this.selectedIndex];
                hero.freePoints = this.strengthPoints + this.staminaPoints + this.agilityPoints + hero.freePoints;
                this.agilityPoints = 0;
                this.staminaPoints = 0;
                this.strengthPoints = 0;
                this.cursorRow = 0;
            }
        }
        KeyInput.clearKeys();
    }

    /**
     * 把已分配的点数加到角色属性上
     */
    private void setAttributeValues(Hero hero) {
        // Multipliers per roleType for strength/stamina/agility: 0 gives 2/2/2, 1 gives 3/2/1 and
        // 2 gives 1/2/3; roleType 1 with 2 strength points adds 6 strength. Any other roleType
        // changes no stat, and the counters are still cleared below.
        if (hero.roleType == 0) {
            hero.strength += this.strengthPoints * 2;
            hero.stamina += this.staminaPoints * 2;
            hero.agility += this.agilityPoints * 2;
        }
        if (hero.roleType == 1) {
            hero.strength += this.strengthPoints * 3;
            hero.stamina += this.staminaPoints * 2;
            hero.agility += this.agilityPoints * 1;
        }
        if (hero.roleType == 2) {
            hero.strength += this.strengthPoints * 1;
            hero.stamina += this.staminaPoints * 2;
            hero.agility += this.agilityPoints * 3;
        }

        // Clearing here keeps the later refund checks in update from returning points that were
        // just applied.
        this.agilityPoints = 0;
        this.staminaPoints = 0;
        this.strengthPoints = 0;
    }

    /**
     * Close
     */
    public final void close() {
        // Only the owner's updateAnims runs; pending counters and cursorRow keep their values.
        this.owner.updateAnims();
    }

    /**
     * 画面进行
     */
    public final void paint(Graphics g, int y) {
        // panelX is reset to 10 each frame and serves as the left edge of the stat panel.
        this.panelX = 10;
        this.baseY = y;

        // 显示两边的箭头
        if (cursorRow == 0) {
            // Arrows only move while choosing a hero; in rows 1 to 3 they stay still.
            arrowOffset = owner.getBlinkOffset();
        } else {
            arrowOffset = 0;
        }

        // Both arrows centre on the portrait: the left one is right-anchored 12 px left of its
        // middle, the mirrored right one left-anchored 12 px right of it, and a positive offset
        // moves both toward the middle.
        GraphicsUtil.drawImage(g, owner.arrowUpImage, baseX + 15 + (this.owner.sideImages[GameState.party[selectedIndex].roleType].getWidth() >> 1) - 12 + arrowOffset, baseY + this.owner.sideImages[GameState.party[selectedIndex].roleType].getHeight() / 2
                , Graphics.RIGHT | Graphics.TOP);

        GraphicsUtil.drawRegion(g, owner.arrowUpImage, 0, 0, this.owner.arrowUpImage.getWidth(), this.owner.arrowUpImage.getHeight()
                , Sprite.TRANS_MIRROR, baseX + 15 + (this.owner.sideImages[GameState.party[this.selectedIndex].roleType].getWidth() >> 1) + 12 - arrowOffset, this.baseY + this.owner.sideImages[GameState.party[this.selectedIndex].roleType].getHeight() / 2, Graphics.LEFT | Graphics.TOP);

        //角色能力的更改
        drawHeroDetail(g, GameState.party[selectedIndex], panelX, baseY, 70, 5);

        //显示菜单按钮
        this.owner.drawButtons(g, true, true);

        // 画左侧的头像
        GraphicsUtil.drawImage(g, owner.sideImages[GameState.party[selectedIndex].roleType], baseX + 15, baseY + 5, Graphics.LEFT | Graphics.TOP);

    }

    /**
     * 角色详细信息
     */
    private void drawHeroDetail(Graphics g, Hero hero,
                                int x, int y, int barWidth, int space) {

        //角色能力
        int attack = hero.attack;
        // Only hp, mp and speed get bars; attack is shown as a number alone.
        int hp = hero.hp;
        int maxHp = hero.maxHp;
        int mp = hero.mp;
        int maxMp = hero.maxMp;
        int speed = hero.speed;
        int maxSpeed = hero.maxSpeed;

        //显示角色图面
        int middleCount = (barWidth - this.owner.hpFrame1Image.getWidth() * 2 >> 2);
        int hpFill = 0;
        int mpFill = 0;

        // panelImage is a vertical strip of ten equal label rows: 0..3 here, 4 for the element
        // label, 5..8 for the attribute labels and 9 for the free-points label.
        int labelWidth = this.owner.panelImage.getWidth();
        int labelHeight = this.owner.panelImage.getHeight() / 10;
        for (int row = 0; row < 4; row++) {
            // Labels are bottom-anchored 10 px above each bar row and step by the bar spacing; row
            // 0 alone is shifted 50 px right.
            if (row != 0) {
                GraphicsUtil.drawRegion(g, this.owner.panelImage, 0, row * labelHeight, labelWidth, labelHeight, Sprite.TRANS_NONE,
                        x, y + 35 + row * (this.owner.hpFrame1Image.getHeight() + space) - 10,
                        Graphics.LEFT | Graphics.BOTTOM);
            } else {
                GraphicsUtil.drawRegion(g, this.owner.panelImage, 0, 0 * labelHeight, labelWidth, labelHeight, Sprite.TRANS_NONE,
                        x + 40 + 10, y + 35 + 0 * (this.owner.hpFrame1Image.getHeight() + space) - 10,
                        Graphics.LEFT | Graphics.BOTTOM);
            }
        }
        // numberY sits 10 px above the first label line, and rowHeight matches the bar spacing so
        // each value lines up with its row.
        int numberX = x + labelWidth + 45;
        int numberY = y + 35 - 10 - 10;
        int rowHeight = this.owner.hpFrame1Image.getHeight() + space;

        // nmImage holds 11 equal-width glyphs side by side; glyph index 10 is drawn between each
        // current and maximum value.
        int digitWidth = (byte) (this.owner.nmImage.getWidth() / 11);
        byte digitHeight = (byte) this.owner.nmImage.getHeight();

        // Each bar is a left cap, middleCount middle pieces and the same cap mirrored, stacked
        // three times one bar spacing apart.
        GraphicsUtil.drawImage(g, this.owner.hpFrame1Image, x + 10 + labelWidth, y - 5 + 35, Graphics.LEFT | Graphics.TOP);
        GraphicsUtil.drawImage(g, this.owner.hpFrame1Image, x + 10 + labelWidth, y - 5 + 35 + this.owner.hpFrame1Image.getHeight() + space, Graphics.LEFT | Graphics.TOP);
        GraphicsUtil.drawImage(g, this.owner.hpFrame1Image, x + 10 + labelWidth, y - 5 + 35 + 2 * (this.owner.hpFrame1Image.getHeight() + space), Graphics.LEFT | Graphics.TOP);

        // middleCount is (barWidth - 2 × cap width) >> 2 with the subtraction done first; with
        // barWidth 70 and a 6 px cap that is (70 - 12) >> 2 = 14 pieces.
        for (int i = 0; i < middleCount; i++) {

            GraphicsUtil.drawImage(g, this.owner.hpFrame2Image, x + 10 + labelWidth + this.owner.hpFrame1Image.getWidth() + i * this.owner.hpFrame2Image.getWidth(), y - 5 + 35, Graphics.LEFT | Graphics.TOP);
            GraphicsUtil.drawImage(g, this.owner.hpFrame2Image, x + 10 + labelWidth + this.owner.hpFrame1Image.getWidth() + i * this.owner.hpFrame2Image.getWidth(), y - 5 + 35 + this.owner.hpFrame2Image.getHeight() + space, Graphics.LEFT | Graphics.TOP);
            GraphicsUtil.drawImage(g, this.owner.hpFrame2Image, x + 10 + labelWidth + this.owner.hpFrame1Image.getWidth() + i * this.owner.hpFrame2Image.getWidth(), y - 5 + 35 + 2 * (this.owner.hpFrame2Image.getHeight() + space), Graphics.LEFT | Graphics.TOP);
        }
        // The mirrored cap starts right after the last middle piece.
        GraphicsUtil.drawRegion(g, this.owner.hpFrame1Image, 0, 0,
                this.owner.hpFrame1Image.getWidth(),
                this.owner.hpFrame1Image.getHeight(),
                Sprite.TRANS_MIRROR, x + 10 + labelWidth + this.owner.hpFrame1Image.getWidth() + middleCount * this.owner.hpFrame2Image.getWidth(), y - 5 + 35, Graphics.LEFT | Graphics.TOP);

        GraphicsUtil.drawRegion(g, this.owner.hpFrame1Image, 0, 0,
                this.owner.hpFrame1Image.getWidth(),
                this.owner.hpFrame1Image.getHeight(),
                Sprite.TRANS_MIRROR, x + 10 + labelWidth + this.owner.hpFrame1Image.getWidth() + middleCount * this.owner.hpFrame2Image.getWidth(), y - 5 + 35 + this.owner.hpFrame2Image.getHeight() + space, Graphics.LEFT | Graphics.TOP);

        GraphicsUtil.drawRegion(g, this.owner.hpFrame1Image, 0, 0,
                this.owner.hpFrame1Image.getWidth(),
                this.owner.hpFrame1Image.getHeight(),
                Sprite.TRANS_MIRROR, x + 10 + labelWidth + this.owner.hpFrame1Image.getWidth() + middleCount * this.owner.hpFrame2Image.getWidth(), y - 5 + 35 + 2 * (this.owner.hpFrame2Image.getHeight() + space), Graphics.LEFT | Graphics.TOP);

        // A full value takes the whole barWidth - 12 = 58 px without dividing, which also covers a
        // maximum of 0 when the value is 0. Otherwise, 30 of 60 hp gives 29 px.
        if (hp == maxHp) {
            hpFill = barWidth - 12;
        } else {
            hpFill = hp * (barWidth - 12) / maxHp;
        }

        // Same rule as hp: equal values fill the whole bar without dividing, and speed below
        // follows it too.
        if (mp == maxMp) {
            mpFill = barWidth - 12;
        } else {
            mpFill = mp * (barWidth - 12) / maxMp;
        }

        int speedFill = 0;
        if (speed == maxSpeed) {
            speedFill = barWidth - 12;
        } else {
            speedFill = speed * (barWidth - 12) / maxSpeed;
        }
        //health
        g.setColor(16711680);
        // Fill rects start 6 px inside the frame, 3 px below its top, and are 2 px tall.
        g.fillRect(x + 10 + labelWidth + 6, y + 35 - 5 + 3, hpFill, 2);

        //magic
        g.setColor(2818210);
        g.fillRect(x + 10 + labelWidth + 6, y + 35 - 5 + this.owner.hpFrame2Image.getHeight() + space + 3, mpFill, 2);
        //speed
        g.setColor(65280);
        g.fillRect(x + 10 + labelWidth + 6, y + 35 - 5 + 2 * (this.owner.hpFrame2Image.getHeight() + space) + 3, speedFill, 2);

        //五行属性
        y = this.baseY + 80;


        GraphicsUtil.drawRegion(g, this.owner.panelImage, 0, 4 * labelHeight, labelWidth, labelHeight, Sprite.TRANS_NONE,
                baseX, y, Graphics.LEFT | Graphics.BOTTOM);


        g.setColor(255);
        // An element outside 1..5 indexes past elementNames and throws
        // ArrayIndexOutOfBoundsException.
        g.drawString(this.elementNames[(hero.element - 1)], baseX + 40, y + 3, Graphics.LEFT | Graphics.BOTTOM);

        this.owner.coinAnim.draw(g, 0, 50 + 15, y, false);

        //持有金钱
        GraphicsUtil.drawNumber(
                g,
                GameState.getInstance().gold,
                50 + 50, y - 10, owner.nm1Image, 8, 6, 1);

        y = y + 1;
        // Frame pieces are drawn in pairs from both ends of a 128 px width, rotated 180°, starting
        // after the corner image; with an 8 px corner, ((64 - 8) >> 2) + 1 = 15 pairs.
        int segmentCount = (64 - this.owner.corner1Image.getWidth() >> 2) + 1;
        y = y + 4;
        for (int col = 0; col < segmentCount; col++) {
            GraphicsUtil.drawRegion(g, this.owner.frameImage, 0, 0,
                    this.owner.frameImage.getWidth(),
                    this.owner.frameImage.getHeight(), Sprite.TRANS_ROT180,
                    this.owner.corner1Image.getWidth() + col * this.owner.frameImage.getWidth(),
                    y, Graphics.LEFT | Graphics.TOP);
            GraphicsUtil.drawRegion(g, this.owner.frameImage, 0, 0,
                    this.owner.frameImage.getWidth(),
                    this.owner.frameImage.getHeight(), Sprite.TRANS_ROT180,
                    128 - this.owner.corner1Image.getWidth() - col * this.owner.frameImage.getWidth(),
                    y, Graphics.RIGHT | Graphics.TOP);
        }


        // Attack uses nm2Image, right-aligned 25 px past numberX, while the three rows below use
        // nmImage.
        GraphicsUtil.drawNumber(g, attack, numberX + 25, numberY, owner.nm2Image, 8, 6, Graphics.RIGHT | Graphics.TOP);

        // The current value is right-aligned at numberX - 5 and the maximum left-aligned at
        // numberX + 5, so the separator glyph sits centred between them.
        GraphicsUtil.drawRegion(g, this.owner.nmImage, 10 * digitWidth, 0, digitWidth, digitHeight, Sprite.TRANS_NONE, numberX, numberY + rowHeight, Graphics.HCENTER | Graphics.TOP);
        GraphicsUtil.drawNumber(g, hp, numberX - 5, numberY + rowHeight, this.owner.nmImage, 6, 6, Graphics.RIGHT | Graphics.TOP);
        GraphicsUtil.drawNumber(g, maxHp, numberX + 5, numberY + rowHeight, this.owner.nmImage, 6, 6, Graphics.LEFT | Graphics.TOP);

        GraphicsUtil.drawRegion(g, this.owner.nmImage, 10 * digitWidth, 0, digitWidth, digitHeight, Sprite.TRANS_NONE, numberX, numberY + 2 * rowHeight, Graphics.HCENTER | Graphics.TOP);
        GraphicsUtil.drawNumber(g, mp, numberX - 5, numberY + 2 * rowHeight, this.owner.nmImage, 6, 6, Graphics.RIGHT | Graphics.TOP);
        GraphicsUtil.drawNumber(g, maxMp, numberX + 5, numberY + 2 * rowHeight, this.owner.nmImage, 6, 6, Graphics.LEFT | Graphics.TOP);

        GraphicsUtil.drawRegion(g, this.owner.nmImage, 10 * digitWidth, 0, digitWidth, digitHeight, Sprite.TRANS_NONE, numberX, numberY + 3 * rowHeight, Graphics.HCENTER | Graphics.TOP);
        GraphicsUtil.drawNumber(g, speed, numberX - 5, numberY + 3 * rowHeight, this.owner.nmImage, 6, 6, Graphics.RIGHT | Graphics.TOP);
        GraphicsUtil.drawNumber(g, maxSpeed, numberX + 5, numberY + 3 * rowHeight, this.owner.nmImage, 6, 6, Graphics.LEFT | Graphics.TOP);

        y = y + 5;

        // y has grown by 1 + 4 + 5, so the attribute block begins at baseY + 90.
        drawAttributePoints(
                g,
                hero,
                baseX,
                y);
    }

    /**
     * 属性点分配
     */
    private void drawAttributePoints(Graphics g, Hero hero,
                               int x, int y) {
        // Displayed values come from the GameState getters, not from the hero fields that
        // setAttributeValues changes.
        int strengthValue = GameState.getInstance().getStrength(hero);
        int staminaValue = GameState.getInstance().getStamina(hero);
        int agilityValue = GameState.getInstance().getAgility(hero);
        int points = hero.freePoints;
        // Arrow columns: left at x + 70 and right 35 px further, bracketing the pending counters.
        int leftArrowX = x + 45 + 25;
        int rightArrowX = leftArrowX + 35;
        // Rows are 13 px apart; row 3 is the free-points row and gets no arrows.
        for (int row = 0; row < 4; row++) {
            int labelWidth = this.owner.panelImage.getWidth();
            int labelHeight = this.owner.panelImage.getHeight() / 10;
            GraphicsUtil.drawRegion(g, this.owner.panelImage, 0, (5 + row) * labelHeight, labelWidth, labelHeight, Sprite.TRANS_NONE,
                    x, y + row * 13, Graphics.LEFT | Graphics.TOP);
            // The free-points label is drawn on every pass of the loop at the same place, beside
            // row 3.
            GraphicsUtil.drawRegion(g, this.owner.panelImage, 0, 9 * labelHeight, labelWidth, labelHeight, Sprite.TRANS_NONE,
                    x + labelWidth - 4, y + 26 + 13, Graphics.LEFT | Graphics.TOP);
            // 显示左右箭头
            if (row != 3) {
                // Only the row being edited (cursorRow == row + 1) gets moving arrows, pushed
                // outward by the blink offset.
                if (cursorRow != row + 1) {
                    GraphicsUtil.drawRegion(g, this.owner.arrowDownImage, 0, 0, this.owner.arrowDownImage.getWidth(),
                            this.owner.arrowDownImage.getHeight(), Sprite.TRANS_ROT270,
                            leftArrowX, y + row * 13, Graphics.LEFT | Graphics.TOP);

                    GraphicsUtil.drawRegion(g, this.owner.arrowDownImage, 0, 0, this.owner.arrowDownImage.getWidth(),
                            this.owner.arrowDownImage.getHeight(), Sprite.TRANS_ROT90,
                            rightArrowX, y + row * 13, Graphics.LEFT | Graphics.TOP);
                } else {
                    GraphicsUtil.drawRegion(g, this.owner.arrowDownImage, 0, 0, this.owner.arrowDownImage.getWidth(),
                            this.owner.arrowDownImage.getHeight(), Sprite.TRANS_ROT270,
                            leftArrowX - owner.getBlinkOffset(), y + row * 13, Graphics.LEFT | Graphics.TOP);

                    GraphicsUtil.drawRegion(g, this.owner.arrowDownImage, 0, 0, this.owner.arrowDownImage.getWidth(),
                            this.owner.arrowDownImage.getHeight(), Sprite.TRANS_ROT90,
                            rightArrowX + owner.getBlinkOffset(), y + row * 13, Graphics.LEFT | Graphics.TOP);
                }
            }
        }

        // 已分配点数的显示位置（两箭头之间）
        int pointsX = (leftArrowX + rightArrowX >> 1) + 6;

        // Pending counters sit 6 px right of the arrows' midpoint. With x = 10, leftArrowX = 80
        // and rightArrowX = 115, that gives 97 + 6 = 103.
        GraphicsUtil.drawNumber(g, strengthValue, x + 45, y + 0 + 3, owner.nm1Image, 8, 6, 1);
        GraphicsUtil.drawNumber(g, this.strengthPoints, pointsX, y + 0 + 3, owner.nm1Image, 8, 6, 1);


        GraphicsUtil.drawNumber(g, staminaValue, x + 45, y + 13 + 3, owner.nm1Image, 8, 6, 1);
        GraphicsUtil.drawNumber(g, this.staminaPoints, pointsX, y + 13 + 3, owner.nm1Image, 8, 6, 1);

        GraphicsUtil.drawNumber(g, agilityValue, x + 45, y + 26 + 3, owner.nm1Image, 8, 6, 1);
        GraphicsUtil.drawNumber(g, this.agilityPoints, pointsX, y + 26 + 3, owner.nm1Image, 8, 6, 1);

        // Remaining free points sit in the fourth row, 30 px right of the value column.
        GraphicsUtil.drawNumber(g, points, x + 45 + 30, y + 39 + 3, owner.nm1Image, 8, 6, 1);

    }
}
