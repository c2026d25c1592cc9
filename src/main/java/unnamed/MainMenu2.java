/*
 * Runs an in-game menu with a main list of three to five entries and four sub-screens: a save-slot
 * list, a load-slot list, a two-option music screen and a help screen with scrolling text pages. A
 * host calls initialize once to load the text and images. On later calls, handleInput changes the
 * cursors and mode, updateView advances the save animation and picks the help lines, and render
 * draws the current screen. The three methods share state through fields: inSubMenu and mode pick
 * the screen, render sets listSize and panelY, which handleInput reads for slot bounds and text
 * scrolling, and updateView sets currentLines, which both of the others read. Entry choice, slot
 * details and the music flag all go through the GameData singleton.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MainMenu2 {

    public MainMenu menu;
    /**
     * Selected sub-screen: 0 is save slots, 1 is load slots, 2 is music and 3 is help. handleInput
     * and render switch on it, and it only matters while inSubMenu is set.
     */
    private byte mode;
    /**
     * True while a sub-screen is shown; render and handleInput take their main-list branch when it
     * is false.
     */
    public boolean inSubMenu;
    /**
     * Main-list entry count, set once in the constructor; it bounds cursor and picks the title
     * offset in render.
     */
    private byte itemCount;
    /**
     * Main-list cursor, from 0 to itemCount - 1; leaving the save or load screens resets it to 0.
     */
    private byte cursor = 0;
    /**
     * Highlighted slot on the save screen; slotIndex plays the same part on the load screen.
     */
    private byte slotCursor;
    private byte slotIndex;
    /**
     * Row count render last used: 5 on the main list, 3 on sub-screens. handleInput bounds the
     * slot cursors with listSize - 1, so before the first render it is 0 and down keys move
     * nothing.
     */
    private byte listSize = 0;
    /**
     * Copied from the owning menu; when set, titles come from pre-cut menuFrames, otherwise each
     * frame is cut from menuImage on every draw.
     */
    private boolean useSplitImages;
    private byte musicCursor;
    /**
     * 0 shows the help entry list; 1 to 5 shows a text page, whose wrapped lines updateView copies
     * into currentLines.
     */
    private byte helpPage;
    private String[] help1Lines;
    private String[] help2Lines;
    private String[] help3Lines;
    private String[] help4Lines;
    private String[] help5Lines;
    /**
     * Lines of the open help page; set by updateView and read both by drawHelpText and by the
     * scroll bound in handleInput.
     */
    private String[] currentLines;
    /**
     * itemIndex is the selected help entry out of totalItems, visibleCursor is its row on screen
     * and scrollOffset is the first entry shown; with totalItems equal to visibleItems the offset
     * stays 0.
     */
    private byte itemIndex = 0;
    private byte totalItems = 3;
    private byte visibleItems = 3;
    private byte scrollOffset;
    private byte visibleCursor;
    /**
     * Vertical offset in pixels of the help text, always 0 or negative, moved in steps of 4 and
     * reset to 0 when a page is left.
     */
    public int textScroll;
    private Image menuImage;
    /**
     * Eight frames cut from menuImage in split mode: 0 to 4 title the main entries and 5 to 7 the
     * help entries.
     */
    private Image[] menuFrames;
    private Image selectImage;
    private Image arrowImage;
    public boolean animating;
    private KeyInput keyInput = KeyInput.getInstance();
    /**
     * Wrap width in glyphs, used by loadResources and for the left edge of help text; changing it
     * after initialize moves the text but does not rewrap it.
     */
    public int charsPerLine = 12;
    public int animFrame;
    /**
     * Top of the help text panel, written by drawHelpText and read by the scroll bound in
     * handleInput.
     */
    private int panelY;

    /**
     * Takes useSplitImages from the menu and fixes itemCount from isNewGame and soundOn; mode
     * starts at 0 because cursor is still 0. handleInput reads both flags again on each press, so
     * the count and the entry mapping agree only while the flags keep the values they had here.
     */
    public MainMenu2(MainMenu menu) {
        this.menu = menu;
        this.useSplitImages = menu.useSplitImages;
        this.mode = this.cursor;
        // The number of main entries depends on isNewGame and soundOn: 5, 4, 4 or 3. render() and
        // the cursor bound use this count.
        if (GameData.getInstance().isNewGame) {
            if (GameData.getInstance().soundOn) {
                this.itemCount = 5;
            } else {
                this.itemCount = 4;
            }
        } else {
            if (GameData.getInstance().soundOn) {
                this.itemCount = 4;
            } else {
                this.itemCount = 3;
            }
        }
    }

    /**
     * Must run before render, which dereferences the loaded images; frames are cut only in split
     * mode, the only mode in which render reads menuFrames.
     */
    public final void initialize() {
        this.loadResources();
        if (this.useSplitImages) {
            this.splitFrames();
        }
    }

    // Cuts the vertical menu strip into its 8 title frames
    private void splitFrames() {
        // Without the strip there is nothing to cut; the method prints and returns, leaving
        // menuFrames null.
        if (this.menuImage == null) {
            System.out.println("图片" + this.menuImage + "为空");
            return;
        }
        byte width = (byte) this.menuImage.getWidth();
        // Each frame is an eighth of the strip height by integer division, so leftover rows go
        // unused: a 200-pixel strip gives frames starting at y 0, 25, and so on up to 175.
        byte frameHeight = (byte) (this.menuImage.getHeight() / 8);
        this.menuFrames = new Image[8];
        for (int i = 0; i < this.menuFrames.length; ++i) {
            this.menuFrames[i] = Image.createImage(this.menuImage, 0, i * frameHeight, width, frameHeight, 0);
        }
    }

    /**
     * Reads one text resource, takes the five help sections between their start and end markers,
     * and wraps each one; then loads the title strip, the selection bar and the arrow image.
     */
    private void loadResources() {
        String aboutText = ImageUtil.readText("/sys/about.txt");
        String help1Text = ImageUtil.extractSection(aboutText, "help1:", "help1End");
        String help2Text = ImageUtil.extractSection(aboutText, "help2:", "help2End");
        String help3Text = ImageUtil.extractSection(aboutText, "help3:", "help3End");
        String help4Text = ImageUtil.extractSection(aboutText, "help4:", "help4End");
        String help5Text = ImageUtil.extractSection(aboutText, "help5:", "help5End");
        // Wrap width is one sample glyph's width times charsPerLine, so a 12-pixel glyph and 12
        // per line give 144 pixels.
        this.help1Lines = ImageUtil.wrapText(help1Text, "\r\n", ImageUtil.font.stringWidth("\u54c8") * this.charsPerLine);
        this.help2Lines = ImageUtil.wrapText(help2Text, "\r\n", ImageUtil.font.stringWidth("\u54c8") * this.charsPerLine);
        this.help3Lines = ImageUtil.wrapText(help3Text, "\r\n", ImageUtil.font.stringWidth("\u54c8") * this.charsPerLine);
        this.help4Lines = ImageUtil.wrapText(help4Text, "\r\n", ImageUtil.font.stringWidth("\u54c8") * this.charsPerLine);
        this.help5Lines = ImageUtil.wrapText(help5Text, "\r\n", ImageUtil.font.stringWidth("\u54c8") * this.charsPerLine);
        this.menuImage = ImageUtil.loadImage("/sys/menuElements/menv3.ps");
        this.selectImage = ImageUtil.loadImage("/sys/menuElements/u5.ps");
        this.arrowImage = ImageUtil.loadImage("/sys/menuElements/jiantou2.ps");
    }

    /**
     * Handles one key event per call: the main-list branch runs when inSubMenu is false, otherwise
     * mode picks the sub-screen. Most branches call KeyInput.clearKeys afterward, so one press is
     * acted on only once.
     */
    public final void handleInput() {
        if (!this.inSubMenu) {
            // Key 262144 on the main list sets menu.menuOpen false and leaves cursor and mode as
            // they are.
            if (this.keyInput.isPressed(262144)) {
                this.menu.menuOpen = false;
            } else if (this.keyInput.isPressed(131072) || this.keyInput.isPressed(65536) || this.keyInput.isPressed(32) || this.keyInput.isPressed(131072)) {
                // inSubMenu is set before the entry is mapped, so it is also set when the last
                // entry resets the game. For example, with isNewGame true and soundOn false,
                // cursor 1 opens mode 2 and cursor 3 resets.
                this.inSubMenu = true;
                // The main cursor maps to a sub-menu mode differently for each isNewGame / soundOn
                // combination. Entries not offered in a combination are skipped. The last entry in
                // each combination stops the script runner, resets GameData, drops the scene and
                // sets move mode 2.
                if (this.cursor == 0) {
                    // Slot info is reloaded before the save or load screen opens so its labels are
                    // current; here the call comes before the soundOn test, so it runs for either
                    // screen.
                    GameData.getInstance().loadRmsInfo();
                    if (GameData.getInstance().soundOn) {
                        this.mode = 0;
                    } else {
                        this.mode = 1;
                    }
                } else if (this.cursor == 1) {
                    if (GameData.getInstance().isNewGame) {
                        if (GameData.getInstance().soundOn) {
                            GameData.getInstance().loadRmsInfo();
                            this.mode = 1;
                        } else {
                            this.mode = 2;
                        }
                    } else {
                        if (GameData.getInstance().soundOn) {
                            GameData.getInstance().loadRmsInfo();
                            this.mode = 1;
                        } else {
                            this.mode = 3;
                        }
                    }
                } else if (this.cursor == 2) {
                    if (GameData.getInstance().isNewGame) {
                        if (GameData.getInstance().soundOn) {
                            this.mode = 2;
                        } else {
                            this.mode = 3;
                        }
                    } else {
                        if (GameData.getInstance().soundOn) {
                            this.mode = 3;
                        } else {
                            ScriptRunner.getInstance().running = false;
                            GameData.getInstance().reset();
                            GameData.getInstance().scene = null;
                            GameData.getInstance().setMoveMode((byte) 2);
                        }
                    }
                } else if (this.cursor == 3) {
                    if (GameData.getInstance().isNewGame) {
                        if (GameData.getInstance().soundOn) {
                            this.mode = 3;
                        } else {
                            ScriptRunner.getInstance().running = false;
                            GameData.getInstance().reset();
                            GameData.getInstance().scene = null;
                            GameData.getInstance().setMoveMode((byte) 2);
                        }
                    } else {
                        ScriptRunner.getInstance().running = false;
                        GameData.getInstance().reset();
                        GameData.getInstance().scene = null;
                        GameData.getInstance().setMoveMode((byte) 2);
                    }
                } else if (this.cursor == 4) {
                    ScriptRunner.getInstance().running = false;
                    GameData.getInstance().reset();
                    GameData.getInstance().scene = null;
                    GameData.getInstance().setMoveMode((byte) 2);
                }
            } else if (this.keyInput.isPressed(4096) || this.keyInput.isPressed(4)) {
                // Up stops at 0 and down stops at itemCount - 1; the main list does not wrap.
                if (this.cursor > 0) {
                    --this.cursor;
                }
            } else if ((this.keyInput.isPressed(8192) || this.keyInput.isPressed(256)) && this.cursor < this.itemCount - 1) {
                ++this.cursor;
            }
            KeyInput.clearKeys();
        } else {
            switch (this.mode) {
                case 0:
                    // Key 262144 returns to the main list with cursor and both slot cursors at 0.
                    if (this.keyInput.isPressed(262144)) {
                        this.inSubMenu = false;
                        this.cursor = 0;
                        this.slotCursor = 0;
                        this.slotIndex = 0;
                    } else if (this.keyInput.isPressed(4096) || this.keyInput.isPressed(4)) {
                        if (this.slotCursor > 0) {
                            --this.slotCursor;
                        }
                    } else if (this.keyInput.isPressed(8192) || this.keyInput.isPressed(256)) {
                        // After render, listSize is 3 on this screen, so slotCursor runs from 0 to
                        // 2.
                        if (this.slotCursor < this.listSize - 1) {
                            ++this.slotCursor;
                        }
                    } else if (this.keyInput.isPressed(65536) || this.keyInput.isPressed(32) || this.keyInput.isPressed(131072)) {
                        // saveRmsInfo and saveGame both take the same slot index. Then animating
                        // starts, and updateView re-reads the slot info once the animation ends,
                        // so the slot labels show the new save.
                        GameData.getInstance().saveRmsInfo(this.slotCursor);
                        GameData.getInstance().saveGame(this.slotCursor);
                        this.animating = true;
                    }
                    KeyInput.clearKeys();
                    break;
                case 1:
                    if (this.keyInput.isPressed(262144)) {
                        this.inSubMenu = false;
                        this.cursor = 0;
                        this.slotCursor = 0;
                        this.slotIndex = 0;
                        KeyInput.clearKeys();
                    } else if (!this.keyInput.isPressed(4096) && !this.keyInput.isPressed(4)) {
                        if (this.keyInput.isPressed(8192) || this.keyInput.isPressed(256)) {
                            if (this.slotIndex < this.listSize - 1) {
                                ++this.slotIndex;
                            }
                            KeyInput.clearKeys();
                        } else if (this.keyInput.isPressed(65536) || this.keyInput.isPressed(32) || this.keyInput.isPressed(131072)) {
                            // A flag of 1 is the same test render uses to show slot details; any
                            // other value returns to the main list instead of loading.
                            if (GameData.getInstance().rmsFlags[this.slotIndex] == 1) {
                                // After the load, move mode 4 is set.
                                GameData.getInstance().needsReload = true;
                                GameData.getInstance().loadGame(this.slotIndex);
                                GameData.getInstance().setMoveMode((byte) 4);
                                KeyInput.clearKeys();
                            } else {
                                this.inSubMenu = false;
                                this.cursor = 0;
                                this.slotCursor = 0;
                                this.slotIndex = 0;
                                KeyInput.clearKeys();
                            }
                        } else {
                            KeyInput.clearKeys();
                        }
                    } else {
                        if (this.slotIndex > 0) {
                            --this.slotIndex;
                        }
                        KeyInput.clearKeys();
                    }
                    break;
                case 2:
                    if (this.keyInput.isPressed(262144)) {
                        this.inSubMenu = false;
                    } else if (this.keyInput.isPressed(131072) || this.keyInput.isPressed(65536) || this.keyInput.isPressed(32) || this.keyInput.isPressed(131072)) {
                        // Selecting sets GameData.isPlayerTurn from musicCursor: 0 sets it true
                        // and 1 sets it false. drawSoundMenu highlights the option that matches
                        // the flag, not the cursor.
                        if (this.musicCursor == 0) {
                            GameData.getInstance().isPlayerTurn = true;
                        } else if (this.musicCursor == 1) {
                            GameData.getInstance().isPlayerTurn = false;
                        }
                    } else if (this.keyInput.isPressed(4096) || this.keyInput.isPressed(4)) {
                        // Up and down jump straight to option 0 or 1 instead of stepping.
                        this.musicCursor = 0;
                    } else if (this.keyInput.isPressed(8192) || this.keyInput.isPressed(256)) {
                        this.musicCursor = 1;
                    }
                    KeyInput.clearKeys();
                    break;
                case 3:
                    if (this.keyInput.isPressed(65536) || this.keyInput.isPressed(32) || this.keyInput.isPressed(131072)) {
                        // From the entry list, selecting opens page itemIndex + 1; while a page is
                        // open, selecting does nothing.
                        if (this.helpPage == 0) {
                            if (this.itemIndex == 0) {
                                this.helpPage = 1;
                            } else if (this.itemIndex == 1) {
                                this.helpPage = 2;
                            } else if (this.itemIndex == 2) {
                                this.helpPage = 3;
                            } else if (this.itemIndex == 3) {
                                this.helpPage = 4;
                            } else if (this.itemIndex == 4) {
                                this.helpPage = 5;
                            }
                        }
                        KeyInput.clearKeys();
                    } else if (this.keyInput.isPressed(262144)) {
                        // Key 262144 on a page goes back to the list, and on the list it leaves
                        // the help screen and resets its cursors. textScroll is zeroed either way,
                        // so a reopened page starts at the top.
                        if (this.helpPage == 0) {
                            this.inSubMenu = false;
                            this.itemIndex = 0;
                            this.scrollOffset = 0;
                            this.visibleCursor = 0;
                        } else if (this.helpPage == 1) {
                            this.helpPage = 0;
                        } else if (this.helpPage == 2) {
                            this.helpPage = 0;
                        } else if (this.helpPage == 3) {
                            this.helpPage = 0;
                        } else if (this.helpPage == 4) {
                            this.helpPage = 0;
                        } else if (this.helpPage == 5) {
                            this.helpPage = 0;
                        }
                        this.textScroll = 0;
                        KeyInput.clearKeys();
                    } else if (this.keyInput.isPressed(4096) || this.keyInput.isPressed(4)) {
                        if (this.helpPage == 0) {
                            if (this.itemIndex > 0) {
                                --this.itemIndex;
                                if (this.visibleCursor > 0) {
                                    --this.visibleCursor;
                                } else {
                                    this.visibleCursor = 0;
                                    if (this.scrollOffset > 0) {
                                        --this.scrollOffset;
                                    }
                                }
                            } else {
                                // Up from the first entry wraps to the last: with totalItems 3 and
                                // visibleItems 3 this gives itemIndex 2, scrollOffset 3 - 1 - 2 =
                                // 0 and visibleCursor 2.
                                this.itemIndex = (byte) (this.totalItems - 1);
                                this.scrollOffset = (byte) (this.totalItems - 1 - (this.visibleItems - 1));
                                this.visibleCursor = (byte) (this.visibleItems - 1);
                            }
                            KeyInput.clearKeys();
                        } else if (this.textScroll < 0) {
                            this.textScroll += 4;
                        }
                    } else if (this.keyInput.isPressed(8192) || this.keyInput.isPressed(256)) {
                        if (this.helpPage == 0) {
                            if (this.itemIndex < this.totalItems - 1) {
                                ++this.itemIndex;
                                if (this.visibleCursor < this.visibleItems - 1) {
                                    ++this.visibleCursor;
                                } else {
                                    this.visibleCursor = (byte) (this.visibleItems - 1);
                                    // scrollOffset advances only when the cursor is already on the
                                    // last visible row and more entries lie below; with 3 entries
                                    // and 3 rows this never holds.
                                    if (this.itemIndex > this.visibleItems - 1 && this.scrollOffset < this.totalItems - this.visibleItems) {
                                        ++this.scrollOffset;
                                    }
                                }
                            } else {
                                // Down from the last entry wraps to the first.
                                this.itemIndex = 0;
                                this.scrollOffset = 0;
                                this.visibleCursor = 0;
                            }
                            KeyInput.clearKeys();
                        } else {
                            // Uses panelY from the last drawHelpText call and currentLines from
                            // updateView, so both must have run on this page first.
                            int lineHeight = ImageUtil.font.getHeight() + 3;
                            // Scroll down only while the text still runs past the visible area
                            int bottomY = this.panelY + ImageUtil.font.getHeight() + 5 + lineHeight * this.currentLines.length + this.textScroll;
                            // With a 12-pixel font, lineHeight is 15. For 10 lines, bottomY -
                            // panelY is 17 + 150 + textScroll against a limit of 44. Scrolling
                            // therefore continues while textScroll > -123 and stops at -124.
                            if (bottomY > this.panelY + lineHeight + 9 + 20) {
                                this.textScroll -= 4;
                            }
                        }
                    }
                    break;
            }

            switch (this.mode) {
                case 4:
                    KeyInput.clearKeys();
            }

        }
    }

    /**
     * Handles changes that do not depend on keys: the save animation in mode 0 and the choice of
     * help lines in mode 3.
     */
    public final void updateView() {
        switch (this.mode) {
            case 0:
                if (this.animating) {
                    // After a save, animFrame climbs from 0 to 5 over five calls; the sixth call
                    // ends the animation, zeroes the counter and reloads slot info.
                    if (this.animFrame < 5) {
                        ++this.animFrame;
                    } else {
                        this.animating = false;
                        this.animFrame = 0;
                        GameData.getInstance().loadRmsInfo();
                    }
                }
                break;
            case 1:
            default:
                break;
            case 2:
                if (GameData.getInstance().isPlayerTurn) {
                }
                break;
            case 3:
                // Page 0 keeps the previous currentLines, which the list view does not draw; pages
                // 1 to 5 point currentLines at their wrapped text.
                switch (this.helpPage) {
                    case 0:
                    default:
                        break;
                    case 1:
                        this.currentLines = this.help1Lines;
                        break;
                    case 2:
                        this.currentLines = this.help2Lines;
                        break;
                    case 3:
                        this.currentLines = this.help3Lines;
                        break;
                    case 4:
                        this.currentLines = this.help4Lines;
                        break;
                    case 5:
                        this.currentLines = this.help5Lines;
                }
        }

    }

    /**
     * Draws the main list or the current sub-screen at vertical offset yOff, centred on x 120. It
     * also sets listSize, which handleInput uses as the slot bound.
     */
    public final void render(Graphics g, int yOff) {
        int titleOffset = 0;
        // Five entries need more room, so the list moves up 15 pixels: rows start at yOff + 15,
        // 60, 105, 150 and 195, 45 pixels apart.
        if (this.itemCount == 5) {
            titleOffset = -15;
        }

        byte frameHeight;
        byte width;
        byte row;
        if (!this.inSubMenu) {
            this.listSize = 5;
            g.setColor(65535);
            if (this.menu.menuOpen) {
                // The highlight is drawn behind the row at cursor only while menu.menuOpen is set,
                // 2 pixels larger on each side than the doubled bar.
                g.fillRoundRect(120 - this.selectImage.getWidth() - 2, yOff + 30 + titleOffset + this.cursor * 45 - 2, this.selectImage.getWidth() * 2 + 4, this.selectImage.getHeight() + 4, 8, 8);
            }

            for (row = 0; row < this.itemCount; ++row) {
                // Each bar is two copies of selectImage: one anchored right at x 120 (anchor 24)
                // and one drawn from x 120 with transform 2, so they meet at the centre.
                ImageUtil.drawImage(g, this.selectImage, 120, yOff + 30 + titleOffset + row * 45, 24);
                ImageUtil.drawRegion(g, this.selectImage, 0, 0, this.selectImage.getWidth(), this.selectImage.getHeight(), 2, 120, yOff + 30 + titleOffset + row * 45, 20);
                // Frame choice skips the titles of entries a combination lacks, matching the mode
                // mapping in handleInput. With isNewGame true and soundOn false, rows 0 to 3 show
                // frames 1 to 4. With isNewGame false and soundOn true, rows show frames 0, 1, 3
                // and 4, and with both false, frames 1, 3 and 4.
                if (this.useSplitImages) {
                    if (GameData.getInstance().isNewGame) {
                        if (GameData.getInstance().soundOn) {
                            ImageUtil.drawImage(g, this.menuFrames[row], 120, yOff + 30 + titleOffset + row * 45 + 7, 17);
                        } else {
                            ImageUtil.drawImage(g, this.menuFrames[row + 1], 120, yOff + 30 + titleOffset + row * 45 + 7, 17);
                        }
                    } else if (GameData.getInstance().soundOn) {
                        if (row <= 1) {
                            ImageUtil.drawImage(g, this.menuFrames[row], 120, yOff + 30 + titleOffset + row * 45 + 7, 17);
                        } else {
                            ImageUtil.drawImage(g, this.menuFrames[row + 1], 120, yOff + 30 + titleOffset + row * 45 + 7, 17);
                        }
                    } else if (row == 0) {
                        ImageUtil.drawImage(g, this.menuFrames[row + 1], 120, yOff + 30 + titleOffset + row * 45 + 7, 17);
                    } else {
                        ImageUtil.drawImage(g, this.menuFrames[row + 1 + 1], 120, yOff + 30 + titleOffset + row * 45 + 7, 17);
                    }
                } else {
                    // Without split frames, the same frame is cut from the strip, frame k starting
                    // at k times an eighth of its height.
                    width = (byte) this.menuImage.getWidth();
                    frameHeight = (byte) (this.menuImage.getHeight() / 8);
                    if (GameData.getInstance().isNewGame) {
                        if (GameData.getInstance().soundOn) {
                            ImageUtil.drawRegion(g, this.menuImage, 0, row * frameHeight, width, frameHeight, 0, 120, yOff + 30 + titleOffset + row * 45 + 7, 17);
                        } else {
                            ImageUtil.drawRegion(g, this.menuImage, 0, (row + 1) * frameHeight, width, frameHeight, 0, 120, yOff + 30 + titleOffset + row * 45 + 7, 17);
                        }
                    } else if (GameData.getInstance().soundOn) {
                        if (row <= 1) {
                            ImageUtil.drawRegion(g, this.menuImage, 0, row * frameHeight, width, frameHeight, 0, 120, yOff + 30 + titleOffset + row * 45 + 7, 17);
                        } else {
                            ImageUtil.drawRegion(g, this.menuImage, 0, (row + 1) * frameHeight, width, frameHeight, 0, 120, yOff + 30 + titleOffset + row * 45 + 7, 17);
                        }
                    } else if (row == 0) {
                        ImageUtil.drawRegion(g, this.menuImage, 0, (row + 1) * frameHeight, width, frameHeight, 0, 120, yOff + 30 + titleOffset + row * 45 + 7, 17);
                    } else {
                        ImageUtil.drawRegion(g, this.menuImage, 0, (row + 1 + 1) * frameHeight, width, frameHeight, 0, 120, yOff + 30 + titleOffset + row * 45 + 7, 17);
                    }
                }
            }

            this.menu.drawSideArrows(g, true, true);
        } else {
            // Save and load screens always show three slots, so listSize is 3 and slot indices run
            // from 0 to 2.
            this.listSize = 3;
            int displayIndex;
            switch (this.mode) {
                case 0:
                    if (this.useSplitImages) {
                        // Title frame 0 belongs to the save entry, just as frame 1 belongs to load
                        // and frame 2 to music.
                        ImageUtil.drawImage(g, this.menuFrames[0], 120, yOff + 10, 17);
                    } else {
                        width = (byte) this.menuImage.getWidth();
                        frameHeight = (byte) (this.menuImage.getHeight() / 8);
                        ImageUtil.drawRegion(g, this.menuImage, 0, 0 * frameHeight, width, frameHeight, 0, 120, yOff + 10, 17);
                    }

                    g.setColor(65535);
                    // Slot boxes are 60 pixels tall on a 70-pixel pitch from yOff + 40; the
                    // highlight starts one pixel above the box at slotCursor.
                    g.fillRoundRect(20, yOff + 30 + 10 + this.slotCursor * 70 - 1, 200, 60, 8, 8);

                    for (displayIndex = 0; displayIndex < this.listSize; ++displayIndex) {
                        GameData.getInstance();
                        GameData.drawFrame(g, this.menu.cornerTopRight, this.menu.cornerTopRight, this.menu.frameLine, false, 20, yOff + 30 + 10 + displayIndex * 70, 200, 60, 1, 2, 8, 411487, 34443);
                        g.setColor(65535);
                        // Saved details are shown only while slotInfoLoaded is set and the slot
                        // flag is 1. Otherwise a numbered placeholder label is shown, counting
                        // from 1.
                        if (GameData.getInstance().slotInfoLoaded) {
                            if (GameData.getInstance().rmsFlags[displayIndex] == 1) {
                                // Slot details come from parallel rms arrays indexed by slot: name
                                // and level on the first line, and date and time one font height
                                // below.
                                String teamName = GameData.getInstance().rmsNames[displayIndex] + " 等级 " + GameData.getInstance().rmsLevels[displayIndex];
                                String dateStr = GameData.getInstance().rmsYears[displayIndex] + "/" + GameData.getInstance().rmsMonths[displayIndex] + "/" + GameData.getInstance().rmsDays[displayIndex] + " " + GameData.getInstance().rmsHours[displayIndex] + ":" + GameData.getInstance().rmsMinutes[displayIndex] + ":" + GameData.getInstance().rmsSeconds[displayIndex];
                                g.drawString(teamName, 120, yOff + 30 + 20 + displayIndex * 70 + Config.textOffsetY, 17);
                                g.drawString(dateStr, 120, yOff + 30 + 20 + displayIndex * 70 + ImageUtil.fontHeight + Config.textOffsetY, 17);
                            } else {
                                g.drawString("存档" + (displayIndex + 1) + ":", 120, yOff + 30 + 20 + displayIndex * 70 + Config.textOffsetY, 17);
                            }
                        } else {
                            g.drawString("存档" + (displayIndex + 1) + ":", 120, yOff + 30 + 20 + displayIndex * 70 + Config.textOffsetY, 17);
                        }
                    }

                    return;
                case 1:
                    if (this.useSplitImages) {
                        ImageUtil.drawImage(g, this.menuFrames[1], 120, yOff + 10, 17);
                    } else {
                        width = (byte) this.menuImage.getWidth();
                        frameHeight = (byte) (this.menuImage.getHeight() / 8);
                        ImageUtil.drawRegion(g, this.menuImage, 0, 1 * frameHeight, width, frameHeight, 0, 120, yOff + 10, 17);
                    }

                    g.setColor(65535);
                    // Same layout as the save screen, with title frame 1 and the highlight placed
                    // at slotIndex instead of slotCursor.
                    g.fillRoundRect(20, yOff + 30 + 10 + this.slotIndex * 70 - 1, 200, 60, 8, 8);

                    for (displayIndex = 0; displayIndex < this.listSize; ++displayIndex) {
                        GameData.getInstance();
                        GameData.drawFrame(g, this.menu.cornerTopRight, this.menu.cornerTopRight, this.menu.frameLine, false, 20, yOff + 30 + 10 + displayIndex * 70, 200, 60, 1, 2, 8, 411487, 34443);
                        g.setColor(65535);
                        if (GameData.getInstance().slotInfoLoaded) {
                            if (GameData.getInstance().rmsFlags[displayIndex] == 1) {
                                String status = GameData.getInstance().rmsNames[displayIndex] + " 等级 " + GameData.getInstance().rmsLevels[displayIndex];
                                String dateStr = GameData.getInstance().rmsYears[displayIndex] + "/" + GameData.getInstance().rmsMonths[displayIndex] + "/" + GameData.getInstance().rmsDays[displayIndex] + " " + GameData.getInstance().rmsHours[displayIndex] + ":" + GameData.getInstance().rmsMinutes[displayIndex] + ":" + GameData.getInstance().rmsSeconds[displayIndex];
                                g.drawString(status, 120, yOff + 30 + 20 + displayIndex * 70 + Config.textOffsetY, 17);
                                g.drawString(dateStr, 120, yOff + 30 + 20 + displayIndex * 70 + ImageUtil.fontHeight + Config.textOffsetY, 17);
                            } else {
                                g.drawString("存档" + (displayIndex + 1) + ":", 120, yOff + 30 + 20 + displayIndex * 70 + Config.textOffsetY, 17);
                            }
                        } else {
                            g.drawString("存档" + (displayIndex + 1) + ":", 120, yOff + 30 + 20 + displayIndex * 70 + Config.textOffsetY, 17);
                        }
                    }

                    return;
                case 2:
                    this.drawSoundMenu(g, yOff);
                    return;
                case 3:
                    this.drawHelpText(g, yOff);
                    break;
                default:
                    break;
            }
        }

    }

    /**
     * Draws the music screen: title frame 2, two bars 70 pixels apart from yOff + 50, a highlight
     * behind the bar at musicCursor, and a label on each bar.
     */
    private void drawSoundMenu(Graphics g, int yOff) {
        int contentY = yOff + 50;
        ImageUtil.font.getHeight();
        byte frameHeight;
        byte width;
        int shift;
        if (this.useSplitImages) {
            ImageUtil.drawImage(g, this.menuFrames[2], 120, yOff + 10, 17);
        } else {
            width = (byte) this.menuImage.getWidth();
            frameHeight = (byte) (this.menuImage.getHeight() / 8);
            ImageUtil.drawRegion(g, this.menuImage, 0, 2 * frameHeight, width, frameHeight, 0, 120, yOff + 10, 17);
        }

        g.setColor(65535);
        // The highlight is one pixel wider than the doubled bar on each side, with the same height
        // logic as the help list.
        g.fillRoundRect(120 - this.selectImage.getWidth() - 1, contentY + this.musicCursor * 70 - 1, this.selectImage.getWidth() * 2 + 2, this.selectImage.getHeight() + 3, 8, 8);

        int option;
        for (option = 0; option < 2; ++option) {
            ImageUtil.drawImage(g, this.selectImage, 120, contentY + option * 70, 24);
            ImageUtil.drawRegion(g, this.selectImage, 0, 0, this.selectImage.getWidth(), this.selectImage.getHeight(), 2, 120, contentY + option * 70, 20);
        }

        // The active option is highlighted and shifted by one pixel
        if (GameData.getInstance().isPlayerTurn) {
            g.setColor(65535);
            shift = 1;
        } else {
            g.setColor(16777215);
            shift = 0;
        }

        // Labels use anchor 17, horizontal centre and top, 6 pixels below each bar top.
        g.drawString("开启音乐", 120 + shift, contentY + 0 + 6 + shift, 17);
        if (!GameData.getInstance().isPlayerTurn) {
            g.setColor(65535);
            shift = 1;
        } else {
            g.setColor(16777215);
            shift = 0;
        }

        g.drawString("关闭音乐", 120 + shift, contentY + 70 + 6 + shift, 17);
        this.menu.drawSideArrows(g, true, true);
    }

    /**
     * Draws either the help entry list when helpPage is 0, or one text page with its title, two
     * blinking arrows and clipped, scrolled lines.
     */
    private void drawHelpText(Graphics g, int yOff) {
        int topY = yOff + 40;
        int lineHeight = ImageUtil.font.getHeight() + 3;
        if (this.helpPage == 0) {
            g.setColor(65535);
            // Rows are 40 pixels apart from yOff + 40, and the highlight follows visibleCursor,
            // the on-screen row, rather than itemIndex.
            g.fillRoundRect(120 - this.selectImage.getWidth() - 1, topY + this.visibleCursor * 40 - 1, this.selectImage.getWidth() * 2 + 2, this.selectImage.getHeight() + 3, 8, 8);

            int i;
            for (i = 0; i < this.visibleItems; ++i) {
                ImageUtil.drawImage(g, this.selectImage, 120, topY + i * 40, 24);
                ImageUtil.drawRegion(g, this.selectImage, 0, 0, this.selectImage.getWidth(), this.selectImage.getHeight(), 2, 120, topY + i * 40, 20);
            }

            i = this.scrollOffset;

            // i walks the entries from scrollOffset while j counts the rows drawn; entry i takes
            // title frame 5 + i, so entries 0 to 2 use frames 5 to 7.
            for (int j = 0; i < this.totalItems; ++j) {
                if (i >= this.scrollOffset && i < this.scrollOffset + this.visibleItems) {
                    if (this.useSplitImages) {
                        ImageUtil.drawImage(g, this.menuFrames[5 + i], 120, topY + 7 + this.scrollOffset + j * 40, 17);
                    } else {
                        byte width = (byte) this.menuImage.getWidth();
                        byte frameHeight = (byte) (this.menuImage.getHeight() / 8);
                        ImageUtil.drawRegion(g, this.menuImage, 0, 5 * frameHeight + i * frameHeight, width, frameHeight, 0, 120, topY + 7 + this.scrollOffset + j * 40, 17);
                    }
                }

                ++i;
            }

            this.menu.drawSideArrows(g, true, true);
        } else {
            if (this.useSplitImages) {
                // A page shows the title of the entry it was opened from, frame itemIndex + 5.
                ImageUtil.drawImage(g, this.menuFrames[this.itemIndex + 5], 120, topY + 4, 17);
            } else {
                ImageUtil.drawRegion(g, this.menuImage, 0, this.menuImage.getHeight() / 8 * (this.itemIndex + 5), this.menuImage.getWidth(), this.menuImage.getHeight() / 8, 0, 120, topY + 4, 17);
            }

            // panelY is kept for the scroll bound in handleInput; the text band runs from panelY +
            // lineHeight + 9 down to panelY + 130.
            this.panelY = topY + 40 - 20;
            // The two arrows sit just outside that band and move by menu.getBlinkFrame in opposite
            // directions.
            ImageUtil.drawImage(g, this.arrowImage, 120, this.panelY + lineHeight + 9 - this.menu.getBlinkFrame(), 33);
            ImageUtil.drawRegion(g, this.arrowImage, 0, 0, this.arrowImage.getWidth(), this.arrowImage.getHeight(), 3, 120, this.panelY + 130 + this.menu.getBlinkFrame(), 17);
            // The clip hides lines scrolled above or below the band; the full 240 by 320 clip is
            // restored once the lines are drawn.
            g.setClip(0, this.panelY + lineHeight + 9, 240, 130 - lineHeight - 9);
            g.setColor(16777215);

            for (int line = 0; this.currentLines != null && line < this.currentLines.length; ++line) {
                // Lines are anchored left, half the wrap width left of x 120, so a full line is
                // centred: with charsPerLine 12 the left edge is 6 glyph widths left of centre.
                g.drawString(this.currentLines[line], 120 - ImageUtil.font.stringWidth("哈") * (this.charsPerLine >> 1), this.panelY + lineHeight + 9 + lineHeight * line + this.textScroll, 20);
            }

            g.setClip(0, 0, 240, 320);
            // Config.mirrored decides which of the two side arrows is shown on a help page.
            if (Config.mirrored) {
                this.menu.drawSideArrows(g, true, false);
            } else {
                this.menu.drawSideArrows(g, false, true);
            }
        }

    }
}
