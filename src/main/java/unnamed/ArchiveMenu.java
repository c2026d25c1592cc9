/*
 * Runs an options panel hosted by a MenuPanel: a top list of three to five entries, and behind it
 * save, load, sound-flag and help screens. update reads InputState each frame and changes cursor,
 * entered, state and the per-screen indices. tick does per-frame work for the current state, such
 * as the save confirmation countdown and choosing the wrapped help page that currentLines holds.
 * render draws the layer that entered and state select. init must run before render, and render
 * writes visibleCount and textTop, which update then reads to bound the slot cursors and the help
 * scroll.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Keeps its MenuPanel in menu and calls back into it for active, drawArrows, blinkFrame and the
 * frame images.
 */
public final class ArchiveMenu {

    public MenuPanel menu;
    /**
     * Which sub-screen is open while entered is true: 0 saves, 1 loads, 2 sets the hasSave flag
     * and 3 shows help. update picks it from cursor and the two GameState unlock flags, and tick
     * and render switch on it.
     */
    private byte state;
    /**
     * False while the top option list takes input. A confirm key sets it true, and the 262144 key
     * on the save, load and sound screens and on the help list sets it back.
     */
    public boolean entered;
    private byte itemCount; // 操作选项个数
    private byte cursor = 0;   // 操作项指针
    private byte slotIndex; // 存档指针
    private byte archiveIndex; // 读档指针
    /**
     * Row limit shared by update and render. render sets it to 5 on the top list and 2 inside a
     * sub-screen, and update caps slotIndex and archiveIndex at visibleCount - 1, so inside the
     * save and load screens they stay at 0 or 1.
     */
    private byte visibleCount = 0;
    private byte soundIndex; // 音效指针
    private byte helpPage; // 子栏目指针

    // 帮助页面文本
    private String[] helpPage1;
    private String[] helpPage2;
    private String[] helpPage3;
    private String[] helpPage4;
    private String[] helpPage5;
    /**
     * Wrapped help page on show. tick points it at one of helpPage1..5 to match helpPage, and
     * update and renderHelp read its length.
     */
    private String[] currentLines;
    /**
     * Highlighted help list entry, kept within 0..helpCount - 1 by the wrap-around in update.
     * renderHelp also uses it to pick the title tile of the detail page.
     */
    private byte helpIndex = 0;
    /**
     * helpCount is the number of help entries and helpRows the number shown at once. helpTop is
     * the first visible entry and helpRow is the highlighted row on screen.
     */
    private byte helpCount = 3;
    private byte helpRows = 3;
    private byte helpTop;
    private byte helpRow;
    /**
     * Vertical pixel shift of the help detail text, 0 or below. update changes it in steps of 4
     * and resets it to 0 when a page or the help list is left.
     */
    public int textOffset;

    // 图像元件
    private Image menuImage;
    private Image arrowImage;

    /**
     * Set by a save in state 0. tick then counts confirmTimer up and clears this flag when the
     * count ends.
     */
    public boolean confirming;

    /**
     * Shared InputState singleton. Most handled branches finish with InputState.endFrame().
     */
    private InputState keyInput = InputState.getInstance();
    /**
     * Wrap width in full-width glyphs. loadHelpText uses it to wrap the help sections and
     * renderHelp uses it to centre them, but wrapping happens only at load, so a later change
     * moves the text without rewrapping it.
     */
    public int charsPerLine = 8;
    /**
     * Ticks counted while confirming is set. It is reset to 0 when the countdown ends.
     */
    public int confirmTimer;
    private int textTop; // 帮助面板文本区顶部Y坐标（由renderHelp写入）

    /**
     * Counts the top-list entries from the GameState flags: 3 with neither hasTrophy nor
     * unlockedA, 4 with exactly one of them, 5 with both. itemCount is fixed here while update and
     * render read the flags live, so they match only while the flags keep their values from
     * construction.
     */
    public ArchiveMenu(MenuPanel menu) {
        this.menu = menu;
        // cursor is still 0 here, so state starts at 0.
        this.state = this.cursor;

        if (GameState.getInstance().hasTrophy) {
            if (GameState.getInstance().unlockedA) {
                this.itemCount = 5; // 5个操作选项
            } else {
                this.itemCount = 4;
            }
        } else if (GameState.getInstance().unlockedA) {
            this.itemCount = 4;
        } else {
            this.itemCount = 3;
        }
    }

    /**
     * Must run before render, which draws from menuImage, arrowImage and the wrapped pages filled
     * here.
     */
    public final void init() {
        loadHelpText();
    }

    /**
     * Reads one text resource and cuts five sections out of it by their start and end markers. It
     * wraps each section at wrapWidth, stores the results as helpPage1..5, and then loads the two
     * menu images.
     */
    private void loadHelpText() {
        String fullText = Draw.readText("/sys/about.txt");
        String help1 = Draw.extractSection(fullText, "help1:", "help1End");
        String help2 = Draw.extractSection(fullText, "help2:", "help2End");
        String help3 = Draw.extractSection(fullText, "help3:", "help3End");
        String help4 = Draw.extractSection(fullText, "help4:", "help4End");
        String help5 = Draw.extractSection(fullText, "help5:", "help5End");
        String charWrap = "\r\n";
        // Lines wrap at charsPerLine widths of one full-width glyph. With charsPerLine 8 and a
        // 12 px glyph, that is 96 px, or 8 characters per line.
        int wrapWidth = Draw.font.stringWidth("哈") * this.charsPerLine;
        // Each page is wrapped once here. renderHelp draws the stored lines without measuring them
        // again.
        this.helpPage1 = Draw.wrapText(help1, charWrap, wrapWidth);
        this.helpPage2 = Draw.wrapText(help2, charWrap, wrapWidth);
        this.helpPage3 = Draw.wrapText(help3, charWrap, wrapWidth);
        this.helpPage4 = Draw.wrapText(help4, charWrap, wrapWidth);
        this.helpPage5 = Draw.wrapText(help5, charWrap, wrapWidth);
        this.menuImage = Draw.loadImage("/sys/menuElements/menv3.ps");
        this.arrowImage = Draw.loadImage("/sys/menuElements/jiantou2.ps");
    }

    /**
     * Handles one frame of input. With entered false it moves cursor over itemCount entries or
     * opens the chosen entry, and with entered true it passes the frame to the handler of the open
     * sub-screen through state.
     */
    public final void update() {
        if (!this.entered) {
            // 进入子菜单前：处理光标移动
            if (keyInput.isPressed(262144)) {    // 返回
                // Clearing menu.active also stops render from drawing the top-list highlight.
                this.menu.active = false; // 关闭菜单
            } else if (keyInput.isPressed(131072) || keyInput.isPressed(65536) || keyInput.isPressed(32) || keyInput.isPressed(131072)) {
                // 确认键：进入子菜单
                this.entered = true;

                // A cursor position means different things depending on which entries exist. With
                // both flags, positions 0 to 4 open states 0, 1, 2 and 3, then exit. With
                // hasTrophy only, 0 to 3 open 1, 2 and 3, then exit. With unlockedA only, 0 to 3
                // open 0, 1 and 3, then exit. With neither flag, 0 to 2 open 1 and 3, then exit.
                if (this.cursor == 0) {
                    // 存档子画面：进入前刷新存档数据，再根据A档是否解锁决定状态
                    GameState.getInstance().loadRmsInfo(); // 加载全部存档条目，刷新存档数据
                    // loadRmsInfo runs just above, before either branch, because the save screen
                    // and the load screen both draw rmsFlags and the other rms arrays.
                    if (GameState.getInstance().unlockedA) {
                        this.state = 0;          // A档已解锁，直接进入存档
                    } else {
                        this.state = 1;    // A档未解锁，先跳到读档页
                    }
                } else if (this.cursor == 1) {
                    // 读档子画面：进入前刷新存档数据，再决定跳转目标
                    if (GameState.getInstance().hasTrophy) {
                        // A档已解锁则进读档，否则进入音乐设置
                        if (GameState.getInstance().unlockedA) {
                            // Only the load target refreshes slot data here. The sound and help
                            // screens don't read it.
                            GameState.getInstance().loadRmsInfo(); // 加载全部存档条目，刷新存档数据
                            this.state = 1;
                        } else {
                            this.state = 2; // A档未解锁，进入音乐设置
                        }
                    } else if (GameState.getInstance().unlockedA) {
                        GameState.getInstance().loadRmsInfo(); // 加载全部存档条目，刷新存档数据
                        this.state = 1; // A档已解锁，进入读档
                    } else {
                        this.state = 3; // A档未解锁，跳转帮助子画面
                    }
                } else if (this.cursor == 2) {
                    if (GameState.getInstance().hasTrophy) {
                        if (GameState.getInstance().unlockedA) {
                            this.state = 2; // 音乐设置
                        } else {
                            this.state = 3; // 帮助子画面
                        }
                    } else if (GameState.getInstance().unlockedA) {
                        this.state = 3; // 帮助子画面
                    } else {
                        // A档未解锁：直接退到主菜单
                        ScriptRunner.getInstance().running = false;
                        // Exit entry: stops the ScriptRunner, resets GameState, clears scene and
                        // switches to move mode 2. entered stays true and state keeps its old
                        // value.
                        GameState.getInstance().reset();
                        GameState.getInstance().scene = null;
                        GameState.getInstance().setMoveMode((byte) 2);
                    }
                } else if (this.cursor == 3) {
                    if (GameState.getInstance().hasTrophy) {
                        if (GameState.getInstance().unlockedA) {
                            this.state = 3; // 帮助子画面
                        } else {
                            // A档未解锁：直接退到主菜单
                            ScriptRunner.getInstance().running = false;
                            GameState.getInstance().reset();
                            GameState.getInstance().scene = null;
                            GameState.getInstance().setMoveMode((byte) 2);
                        }
                    } else {
                        // 退出游戏
                        ScriptRunner.getInstance().running = false;
                        GameState.getInstance().reset();
                        GameState.getInstance().scene = null;
                        GameState.getInstance().setMoveMode((byte) 2);
                    }
                } else if (this.cursor == 4) {
                    // 仅 hasTrophy 且 unlockedA 时才显示并可用
                    // 退出游戏
                    ScriptRunner.getInstance().running = false;
                    // Same exit sequence as the other last-entry branches. Cursor 4 is reachable
                    // only when itemCount is 5.
                    GameState.getInstance().reset();
                    GameState.getInstance().scene = null;
                    GameState.getInstance().setMoveMode((byte) 2);
                }
            } else if (keyInput.isPressed(4096) || keyInput.isPressed(4)) {
                // 上键：上移
                if (this.cursor > 0) {
                    this.cursor--;  // 光标上移
                }
            } else if (keyInput.isPressed(8192) || keyInput.isPressed(256)) {
                // 下键：下移
                if (this.cursor < this.itemCount - 1) {
                    this.cursor++;  // 光标下移
                }
            }
            // Ends the input frame on every pass through the top list, including frames with no
            // key pressed.
            InputState.endFrame();
        } else {
            // 子菜单内
            switch (this.state) { // 进入子画面
                // Save screen: slotIndex selects one of the visibleCount panels, 0 or 1.
                case 0:    // 存档子画面：双面板
                    if (keyInput.isPressed(262144)) {    // 返回
                        this.entered = false;    // 返回操作选项
                        // Going back resets the cursor and both slot indices, so the top list
                        // reopens on its first entry.
                        this.cursor = 0;
                        this.slotIndex = 0;     // 重置存档指针
                        this.archiveIndex = 0;  // 重置读档指针
                    } else if (keyInput.isPressed(4096) || keyInput.isPressed(4)) {
                        // 上键：上移存档指针
                        if (this.slotIndex > 0) {
                            this.slotIndex--;
                        }
                    } else if (keyInput.isPressed(8192) || keyInput.isPressed(256)) {
                        // 下键：下移存档指针
                        if (this.slotIndex < this.visibleCount - 1) {
                            this.slotIndex++;
                        }
                    } else if (keyInput.isPressed(65536) || keyInput.isPressed(131072) || keyInput.isPressed(32)) {
                        // 确认键：保存进度
                        GameState.getInstance().saveRmsInfo(this.slotIndex);  // 保存当前进度到指针槽
                        // saveRmsInfo runs before saveGame on the same slot. confirming then
                        // starts the countdown in tick, which ends with loadRmsInfo so the panel
                        // text shows the new save.
                        GameState.getInstance().saveGame(this.slotIndex);  // 保存游戏数据到指针槽
                        this.confirming = true;  // 进入确认提示状态
                    }
                    InputState.endFrame();
                    break;
                // Load screen. The up and down branches end the frame and break on their own,
                // while the back key and no-key frames fall through to the shared endFrame at the
                // end.
                case 1:    // 读档子画面：双面板
                    if (keyInput.isPressed(262144)) {    // 返回
                        this.entered = false;    // 返回操作选项
                        this.cursor = 0;
                        this.slotIndex = 0;     // 重置存档指针
                        this.archiveIndex = 0;  // 重置读档指针
                    } else if (keyInput.isPressed(4096) || keyInput.isPressed(4)) {
                        // 上键：上移读档指针
                        if (this.archiveIndex > 0) {
                            this.archiveIndex--;
                        }
                        InputState.endFrame();
                        break;
                    } else if (keyInput.isPressed(8192) || keyInput.isPressed(256)) {
                        // 下键：下移读档指针
                        if (this.archiveIndex < this.visibleCount - 1) {
                            this.archiveIndex++;
                        }
                        InputState.endFrame();
                        break;
                    } else if (keyInput.isPressed(65536) || keyInput.isPressed(131072) || keyInput.isPressed(32)) {
                        // 确认键：根据读档指针所指存档情况决定
                        if (GameState.getInstance().rmsFlags[this.archiveIndex] == 1) {
                            // 存档条目已存档：读取该存档
                            GameState.getInstance().needsReload = true; // 标记需要重新加载地图
                            // The order is: flag needsReload, call enterMap on the current scene's
                            // scene, load the slot, then switch to move mode 4. GameState.scene
                            // must be non-null here, or this line throws NullPointerException.
                            GameState.getInstance().scene.scene.enterMap();
                            GameState.getInstance().loadGame(this.archiveIndex);
                            GameState.getInstance().setMoveMode((byte) 4);
                            InputState.endFrame();
                            break;
                        }
                        // 空存档：返回操作选项
                        this.entered = false;
                        // An empty slot only closes the load screen and returns to entry 0 of the
                        // top list.
                        this.cursor = 0;
                        this.slotIndex = 0;     // 重置存档指针
                        this.archiveIndex = 0;  // 重置读档指针
                        InputState.endFrame();
                        break;
                    }
                    InputState.endFrame();
                    break;
                // Sound screen: up and down only move soundIndex between 0 and 1. The flag changes
                // only on confirm, where 0 sets hasSave and 1 clears it.
                case 2:    // 音乐设置
                    if (keyInput.isPressed(262144)) {    // 返回
                        this.entered = false;    // 返回操作选项
                    } else if (keyInput.isPressed(131072) || keyInput.isPressed(65536) || keyInput.isPressed(32) || keyInput.isPressed(131072)) {
                        // 确认所选项
                        if (this.soundIndex == 0) {
                            GameState.getInstance().hasSave = true; // 开启音乐
                        } else if (this.soundIndex == 1) {
                            GameState.getInstance().hasSave = false; // 关闭音乐
                        }
                    } else if (keyInput.isPressed(4096) || keyInput.isPressed(4)) {
                        // 上键，上移操作光标
                        this.soundIndex = 0; // 开启音乐
                    } else if (keyInput.isPressed(8192) || keyInput.isPressed(256)) {
                        // 下键，下移操作光标
                        this.soundIndex = 1; // 关闭音乐
                    }
                    InputState.endFrame();
                    break;
                // Help has two layers keyed on helpPage: the list, scrolled through helpTop and
                // helpRow, and a detail page scrolled by textOffset.
                case 3:    // 帮助子画面
                    // helpPage 0 is the help list. Values 1 to 5 are the page opened from list
                    // entry helpPage - 1.
                    if (this.helpPage == 0) {
                        // 帮助列表层：上下循环滚动
                        if (keyInput.isPressed(65536) || keyInput.isPressed(131072) || keyInput.isPressed(32)) {
                            // 确认键：进入详情
                            if (this.helpIndex == 0) {
                                // Confirm maps list entry n to page n + 1. tick copies the
                                // matching wrapped page into currentLines on its next run.
                                this.helpPage = 1;  // 帮助内容1
                            } else if (this.helpIndex == 1) {
                                this.helpPage = 2;  // 帮助内容2
                            } else if (this.helpIndex == 2) {
                                this.helpPage = 3;  // 帮助内容3
                            } else if (this.helpIndex == 3) {
                                this.helpPage = 4;  // 帮助内容4
                            } else if (this.helpIndex == 4) {
                                this.helpPage = 5;  // 帮助内容5
                            }
                            InputState.endFrame();
                        } else if (keyInput.isPressed(262144)) {
                            // 返回：退出帮助页，回到操作选项
                            this.entered = false;
                            // Leaving help clears the list position and the scroll, so the next
                            // visit opens at the top. helpPage is already 0 on this layer.
                            this.helpIndex = 0;
                            this.helpTop = 0;
                            this.helpRow = 0;
                            this.textOffset = 0;
                            InputState.endFrame();
                        } else if (keyInput.isPressed(4096) || keyInput.isPressed(4)) {
                            // 上：向上循环（到头跳尾部）
                            if (this.helpIndex > 0) {
                                // Moving up keeps the highlight row in step with helpIndex, and
                                // once the row is 0 the window scrolls instead. Example: index 2
                                // on row 0 with helpTop 2 becomes index 1, row 0, helpTop 1.
                                this.helpIndex--;
                                if (helpRow > 0) {
                                    helpRow--;
                                } else {
                                    helpRow = 0;
                                    if (helpTop > 0) helpTop--; // 回滚
                                }
                            } else {
                                // 到头跳尾
                                this.helpIndex = (byte) (helpCount - 1);
                                // Wraps to the last entry and scrolls so it sits on the bottom
                                // visible row: helpTop = helpCount - helpRows, so with 3 entries
                                // and 3 rows it is 0, and with 5 entries it would be 2.
                                this.helpTop = (byte) (helpCount - 1 - (helpRows - 1));
                                this.helpRow = (byte) (helpRows - 1);
                            }
                            InputState.endFrame();
                            break;
                        } else if (keyInput.isPressed(8192) || keyInput.isPressed(256)) {
                            // 下：向下循环（到尾跳头）
                            if (this.helpIndex < helpCount - 1) {
                                // Example with 3 entries and 3 rows: down from index 0 gives row
                                // 1, and the next down gives index 2 on row 2. A further down
                                // wraps to index 0, and helpTop stays 0 because helpCount -
                                // helpRows is 0.
                                this.helpIndex++;
                                if (helpRow < helpRows - 1) {
                                    helpRow++;
                                } else {
                                    helpRow = (byte) (helpRows - 1);
                                    // The list only scrolls once the highlight is pinned on the
                                    // bottom row and more entries remain below. helpTop never
                                    // passes helpCount - helpRows, so the visible window stays
                                    // full.
                                    if (this.helpIndex > helpRows - 1 && helpTop < helpCount - helpRows) {
                                        helpTop++; // 推进
                                    }
                                }
                            } else {
                                // 到尾跳头
                                this.helpIndex = 0;
                                // Wrapping to the first entry also resets the window and the row
                                // to the top.
                                this.helpTop = 0;
                                this.helpRow = 0;
                            }
                            InputState.endFrame();
                            break;
                        }
                    } else {
                        // 帮助详情页：上下滚动
                        if (keyInput.isPressed(65536) || keyInput.isPressed(131072) || keyInput.isPressed(32)) {
                            // 确认键在详情页无操作
                            InputState.endFrame();
                        } else if (keyInput.isPressed(262144)) {
                            // Back from a detail page returns to the list and keeps its position;
                            // only the text scroll is reset.
                            this.helpPage = 0;
                            this.textOffset = 0;
                            InputState.endFrame();
                        } else if (keyInput.isPressed(4096) || keyInput.isPressed(4)) {
                            // 上键：向下移动内容
                            if (this.textOffset < 0) {
                                // Up moves the text down 4 px at a time and stops at 0. textOffset
                                // only moves in steps of 4 starting from 0, so it lands exactly on
                                // 0.
                                this.textOffset += 4;
                            }
                        } else if (keyInput.isPressed(8192) || keyInput.isPressed(256)) {
                            // 下键：向上移动内容
                            int lineHeight = Draw.font.getHeight() + 3;
                            // Down scrolls while the bottom edge of the text lies below
                            // viewBottom. It uses the textTop stored by renderHelp and the length
                            // of currentLines, so the page must have been drawn once and
                            // currentLines set. Example: font height 12, textTop 10 and 10 lines
                            // give lineHeight 15, contentTop 27, text height 150 and viewBottom
                            // 54. contentEndY is 177 + textOffset, so scrolling stops at
                            // textOffset -124, where 53 is no longer above 54.
                            int contentTop = this.textTop + Draw.font.getHeight() + 5;
                            int totalTextHeight = lineHeight * this.currentLines.length;
                            int contentEndY = contentTop + totalTextHeight + this.textOffset;
                            int viewBottom = this.textTop + lineHeight + 9 + 20;
                            if (contentEndY > viewBottom) {
                                this.textOffset -= 4;
                            }
                        }
                    }
                    break;
                // State 4 only ends the input frame.
                case 4:
                    InputState.endFrame();
                    break;
            }
        }
    }

    /**
     * Per-frame work for the open state, run apart from input. It switches on state without
     * checking entered, so it also runs while the top list shows.
     */
    public final void tick() {
        switch (this.state) {
            case 0: // 存档界面逻辑
                if (this.confirming) {
                    // confirmTimer counts 1, 2, 3, 4, 5 over five ticks. The sixth tick ends the
                    // prompt, resets the count and reloads slot info so render shows the new save.
                    if (this.confirmTimer < 5) {  // 确认提示显示5帧
                        this.confirmTimer++;
                    } else {
                        // 提示结束：重置并加载进度
                        this.confirming = false;
                        this.confirmTimer = 0;
                        GameState.getInstance().loadRmsInfo();  // 加载进度到全部存档条目
                    }
                }
                break;
            case 1: // 读档界面逻辑
                break;
            case 2: // 音乐设置
                // Returns early when hasSave is set. Either way this state has no further work
                // here.
                if (GameState.getInstance().hasSave) {
                    return;
                }
                break;
            case 3: // 帮助面板逻辑
                // Page 0 leaves currentLines on the page last shown. render's detail branch reads
                // it only when helpPage is not 0.
                switch (this.helpPage) {
                    case 0:
                        // 帮助列表层
                        break;
                    case 1:
                        // 帮助子画面1
                        this.currentLines = this.helpPage1;
                        break;
                    case 2:
                        // 帮助子画面2
                        this.currentLines = this.helpPage2;
                        break;
                    case 3:
                        this.currentLines = this.helpPage3;
                        break;
                    case 4:
                        this.currentLines = this.helpPage4;
                        break;
                    case 5:
                        this.currentLines = this.helpPage5;
                        break;
                }
                break;
        }
    }

    /**
     * Draws the top list or the open sub-screen relative to panelY. Most items are centred on x 88
     * with anchor 1|16, which is HCENTER|TOP.
     */
    public final void render(Graphics g, int panelY) {
        int yOffset = 0;
        // With five entries the list moves up 15 px. Row i starts at panelY + 15 + yOffset + i *
        // 30, so at panelY 0 row 4 starts at 120 rather than 135.
        if (this.itemCount == 5) {
            yOffset = -15;
        }
        if (!this.entered) {
            // 进入子菜单前：渲染操作选项菜单
            visibleCount = 5;
            g.setColor(0xFFFF);
            // The highlight is drawn only while menu.active is set. The outer rounded rect starts
            // 2 px above the row and the inner one sits 3 px inside it on every side.
            if (this.menu.active) {
                // 绘制光标高亮背景
                g.fillRoundRect(26, panelY + 15 + yOffset + this.cursor * 30 - 2, 124, 37, 8, 8);
                g.setColor(0x6475F);
                g.fillRoundRect(29, panelY + 15 + yOffset + this.cursor * 30 + 1, 118, 31, 8, 8);
            }

            for (int i = 0; i < this.itemCount; i++) {  // 遍历操作选项
                // menuImage is read as a vertical strip of 8 equal tiles, so tileH is one eighth
                // of its height. The byte casts keep the true values only while the width and the
                // tile height stay at or below 127.
                byte imgW = (byte) this.menuImage.getWidth();
                byte tileH = (byte) (menuImage.getHeight() / 8); // 每帧高度
                // Each branch skips the tiles of hidden entries, so a row's tile index equals the
                // state that row opens, with tile 4 on the exit row. With both flags, rows 0-4 use
                // tiles 0-4. With hasTrophy only, i + 1 gives tiles 1-4. With unlockedA only, rows
                // 0-3 use tiles 0, 1, 3 and 4. With neither flag, i + 1 + tileSkip gives tiles 1,
                // 3 and 4.
                if (GameState.getInstance().hasTrophy) {
                    if (GameState.getInstance().unlockedA) {
                        Draw.drawRegion(g, this.menuImage, 0, i * tileH, imgW, tileH, 0, 88, panelY + 15 + yOffset + i * 30 + 7, 1 | 16);
                    } else {
                        Draw.drawRegion(g, this.menuImage, 0, (i + 1) * tileH, imgW, tileH, 0, 88, panelY + 15 + yOffset + i * 30 + 7, 1 | 16);
                    }
                } else {
                    if (GameState.getInstance().unlockedA) {
                        int tileSkip = 0;
                        if (i > 1) {
                            tileSkip = 1;
                        }
                        Draw.drawRegion(g, this.menuImage, 0, (i + tileSkip) * tileH, imgW, tileH, 0, 88, panelY + 15 + yOffset + i * 30 + 7, 1 | 16);
                    } else {
                        int tileSkip = 0;
                        if (i != 0) {
                            tileSkip = 1;
                        }
                        Draw.drawRegion(g, this.menuImage, 0, (i + 1 + tileSkip) * tileH, imgW, tileH, 0, 88, panelY + 15 + yOffset + i * 30 + 7, 1 | 16);
                    }
                }

            }
            this.menu.drawArrows(g, true, true);
        } else {
            visibleCount = 2;
            int clipY = 0;
            int clipX = 0;
            int cliph = 0;
            int clipw = 0;
            switch (this.state) {
                case 0:
                    byte imgW = (byte) this.menuImage.getWidth();
                    byte tileH = (byte) (menuImage.getHeight() / 8); // 每帧高度
                    // Title tile 0, the same tile as the save row on the top list.
                    Draw.drawRegion(g, this.menuImage, 0, 0 * tileH, imgW, tileH, 0, 88, panelY + 5, 1 | 16);
                    //光标填充
                    g.setColor(0xFFFF);
                    // The highlight covers the panel at slotIndex. Panel i is 136 x 60 at y panelY
                    // + 25 + i * 70, and the fill starts 1 px above it.
                    g.fillRoundRect(20, panelY + 15 + 10 + this.slotIndex * 70 - 1, 136, 60, 8, 8);
                    //遍历两个存档面板
                    for (int i = 0; i < this.visibleCount; i++) {
                        GameState.getInstance().drawFrame(
                                g,
                                this.menu.cornerImage2,
                                this.menu.cornerImage2,
                                this.menu.frameLine,
                                false,
                                20, panelY + 15 + 10 + i * 70, 136, 60,
                                1,
                                2,
                                8,
                                411487,
                                34443
                        );
                        g.setColor(0xFFFF);
                        // Until slotInfoLoaded is set, every panel shows only its numbered empty
                        // label.
                        if (GameState.getInstance().slotInfoLoaded) {
                            if (GameState.getInstance().rmsFlags[i] == 1) {
                                // A filled slot shows its name and level on one line and the
                                // stored date and time Draw.lineGap below. The rms arrays are
                                // indexed by panel number, so each needs at least visibleCount
                                // entries.
                                String name = GameState.getInstance().rmsNames[i] + " 等级 " + GameState.getInstance().rmsLevels[i];
                                String time = GameState.getInstance().rmsYears[i] + "/"
                                        + GameState.getInstance().rmsMonths[i] + "/"
                                        + GameState.getInstance().rmsDays[i] + " "
                                        + GameState.getInstance().rmsHours[i] + ":"
                                        + GameState.getInstance().rmsMinutes[i] + ":"
                                        + GameState.getInstance().rmsSeconds[i];
                                g.drawString(name, 88, panelY + 15 + 20 + i * 70 + Config.textGap, 1 | 16);
                                g.drawString(time, 88, panelY + 15 + 20 + i * 70 + Draw.lineGap + Config.textGap, 1 | 16);
                            } else {
                                // Empty labels are numbered from 1, so panel 0 shows slot 1.
                                String emptyLabel = "存档" + (i + 1) + ":";
                                g.drawString(emptyLabel, 88, panelY + 15 + 20 + i * 70 + Config.textGap, 1 | 16);
                            }
                        } else {
                            String emptyLabel = "存档" + (i + 1) + ":";
                            g.drawString(emptyLabel, 88, panelY + 15 + 20 + i * 70 + Config.textGap, 1 | 16);
                        }
                    }
                    break;
                case 1:
                    imgW = (byte) this.menuImage.getWidth();
                    tileH = (byte) (menuImage.getHeight() / 8); // 每帧高度
                    // The load screen repeats the save layout, with title tile 1 and the highlight
                    // following archiveIndex.
                    Draw.drawRegion(g, this.menuImage, 0, 1 * tileH, imgW, tileH, 0, 88, panelY + 5, 1 | 16);
                    //光标填充
                    g.setColor(0xFFFF);
                    g.fillRoundRect(20, panelY + 15 + 10 + this.archiveIndex * 70 - 1, 136, 60, 8, 8);
                    //遍历两个存档面板
                    for (int i = 0; i < this.visibleCount; i++) {
                        GameState.getInstance().drawFrame(
                                g,
                                this.menu.cornerImage2,
                                this.menu.cornerImage2,
                                this.menu.frameLine,
                                false,
                                20, panelY + 15 + 10 + i * 70, 136, 60,
                                1,
                                2,
                                8,
                                411487,
                                34443
                        );
                        g.setColor(0xFFFF);
                        if (GameState.getInstance().slotInfoLoaded) {
                            if (GameState.getInstance().rmsFlags[i] == 1) {
                                String name = GameState.getInstance().rmsNames[i] + " 等级 " + GameState.getInstance().rmsLevels[i];
                                String time = GameState.getInstance().rmsYears[i] + "/"
                                        + GameState.getInstance().rmsMonths[i] + "/"
                                        + GameState.getInstance().rmsDays[i] + " "
                                        + GameState.getInstance().rmsHours[i] + ":"
                                        + GameState.getInstance().rmsMinutes[i] + ":"
                                        + GameState.getInstance().rmsSeconds[i];
                                g.drawString(name, 88, panelY + 15 + 20 + i * 70 + Config.textGap, 1 | 16);
                                g.drawString(time, 88, panelY + 15 + 20 + i * 70 + Draw.lineGap + Config.textGap, 1 | 16);
                            } else {
                                String emptyLabel = "存档" + (i + 1) + ":";
                                g.drawString(emptyLabel, 88, panelY + 15 + 20 + i * 70 + Config.textGap, 1 | 16);
                            }
                        } else {
                            String emptyLabel = "存档" + (i + 1) + ":";
                            g.drawString(emptyLabel, 88, panelY + 15 + 20 + i * 70 + Config.textGap, 1 | 16);
                        }
                    }
                    break;
                case 2:
                    renderSound(g, panelY);
                    break;
                case 3:
                    renderHelp(g, panelY);
                    break;
            }
        }
    }

    /**
     * Draws title tile 2, a highlight on the row soundIndex points at, and two labels 40 px apart.
     * The highlight follows the cursor, but the label drawn in the first colour and shifted 1 px
     * follows the current hasSave value, so the two can differ until confirm is pressed.
     */
    private void renderSound(Graphics g, int panelY) {
        int listStartY = panelY + 50;
        int itemHeight = Draw.font.getHeight();
        byte imgW = (byte) this.menuImage.getWidth();
        byte tileH = (byte) (menuImage.getHeight() / 8); // 每帧高度
        Draw.drawRegion(g, this.menuImage, 0, 2 * tileH, imgW, tileH, 0, 88, panelY + 10, 1 | 16);
        // 绘制光标高亮背景
        g.setColor(0xFFFF);
        g.fillRoundRect(27, listStartY + this.soundIndex * 40 - 1, 122, 36, 8, 8);
        g.setColor(0x6475F);
        g.fillRoundRect(29, listStartY + this.soundIndex * 40 + 1, 118, 31, 8, 8);

        int labelY = listStartY + 0;
        int onShiftX = 0;
        int onShiftY = 0;
        if (GameState.getInstance().hasSave) {
            g.setColor(0xFFFF);
            onShiftX = 1;
            onShiftY = 1;
        } else {
            g.setColor(0xFFFFFF);
        }
        g.drawString("开启音乐", 88 + onShiftX, labelY + 6 + onShiftY, 1 | 16);

        labelY = listStartY + 40;
        int offShiftY = 0;
        int offShiftX = 0;
        if (!GameState.getInstance().hasSave) {
            g.setColor(0xFFFF);
            offShiftY = 1;
            offShiftX = 1;
        } else {
            g.setColor(0xFFFFFF);
        }
        g.drawString("关闭音乐", 88 + offShiftX, labelY + 6 + offShiftY, 1 | 16);
        this.menu.drawArrows(g, true, true);
    }

    /**
     * Draws the help list when helpPage is 0. Otherwise it draws the detail page for helpIndex,
     * with its scrolled text clipped to a window.
     */
    private void renderHelp(Graphics g, int panelY) {
        int cy = panelY + 20;
        int lineHeight = Draw.font.getHeight() + 3;
        if (this.helpPage == 0) {
            g.setColor(0xFFFF);
            // Highlight rows are 40 px apart starting at cy and are placed by helpRow, the
            // on-screen row, not by helpIndex.
            g.fillRoundRect(27, cy + this.helpRow * 40 - 1, 122, 35, 8, 8);
            g.setColor(0x6475F);
            g.fillRoundRect(29, cy + this.helpRow * 40 + 1, 118, 31, 8, 8);
            int drawCount = 0;
            // Walks the entries from helpTop and draws at most helpRows of them, with drawCount as
            // the screen row. With helpTop 0 and 3 entries, entries 0, 1 and 2 land on rows 0, 1
            // and 2.
            for (int i = this.helpTop; i < helpCount; i++) {
                if (i >= this.helpTop && i < this.helpTop + helpRows) {
                    if (drawCount >= helpRows) {
                        // 不再画
                    } else {
                        byte imgW = (byte) this.menuImage.getWidth();
                        byte tileH = (byte) (menuImage.getHeight() / 8); // 每帧高度
                        // Help titles use image tiles 5, 6 and 7, one per list entry. drawCount
                        // caps the window at helpRows rows spaced 40 px apart, matching the
                        // highlight spacing in the code above.
                        Draw.drawRegion(g, this.menuImage, 0, tileH * 5 + i * tileH, imgW, tileH, 0, 88, (cy + this.helpTop) + 7 + drawCount * 40, 1 | 16);
                        drawCount++;
                    }
                }
            }
            this.menu.drawArrows(g, true, true);
        } else {
            int imgW = this.menuImage.getWidth();
            int tileH = this.menuImage.getHeight() / 8; // 每帧高度
            // The detail title uses the same tile as the list entry it was opened from, tile 5 +
            // helpIndex.
            Draw.drawRegion(g, this.menuImage, 0, tileH * (this.helpIndex + 5), imgW, tileH, 0, 88, cy + 4 - 15, 1 | 16);
            // textTop is stored for update's scroll bound and equals panelY + 10.
            this.textTop = cy - 10;
            // Two arrowImage marks frame the text window: one drawn above it with anchor
            // HCENTER|BOTTOM and one drawn at textTop + 130 through drawRegion. blinkFrame moves
            // them in opposite directions.
            Draw.drawImage(g, this.arrowImage, 88, this.textTop + lineHeight + 9 - this.menu.blinkFrame(), 1 | 32);
            Draw.drawRegion(g, this.arrowImage, 0, 0, this.arrowImage.getWidth(), this.arrowImage.getHeight(), 3, 88, this.textTop + 130 + this.menu.blinkFrame(), 1 | 16);
            // The clip window runs from textTop + lineHeight + 9 down to textTop + 130, so any
            // line that textOffset moves outside it is cut off.
            g.setClip(0, this.textTop + lineHeight + 9, 176, 130 - lineHeight - 9);
            g.setColor(0xFFFFFF);
            // When currentLines is null no text is drawn, which stays so until tick first runs
            // with helpPage set.
            for (int i = 0; this.currentLines != null && i < this.currentLines.length; i++) {
                // Starts each line half the wrap width left of the centre x 88, so the wrapped
                // block is centred. With a 12 px glyph and charsPerLine 8: 88 - 48 = 40.
                int lx = 88 - Draw.font.stringWidth("哈") * (this.charsPerLine >> 1);
                int ly = this.textTop + lineHeight + 9 + i * lineHeight + this.textOffset;
                // Anchor 4|16 is LEFT|TOP, so lx is the left edge of the line, unlike the HCENTER
                // anchors used elsewhere.
                g.drawString(this.currentLines[i], lx, ly, 4 | 16);
            }
            // Resets the clip to 176 x 208 from the origin so that later drawing is no longer
            // confined to the text window.
            g.setClip(0, 0, 176, 208);
            // Config.fixedLayout selects the drawArrows flags for the detail page, while the list
            // layers pass true, true.
            if (Config.fixedLayout) {
                this.menu.drawArrows(g, true, false);
            } else {
                this.menu.drawArrows(g, false, true);
            }
        }
    }
}
