/*
 * Runs the title menu as a state machine. handleInput, update and paint each switch on the same
 * state byte, which moves from the intro (0), an optional music prompt (1) and a wait screen (2)
 * to the main menu (3), and from there to saves (5), the music toggle (6), help (7), about (8),
 * link-and-exit (9) or exit (10). The musicSupported and hasMenuLink flags pick menuOrder in init,
 * and they also decide which state each menu position opens. A new game first runs an SmsOrder
 * scene unless gameData.purchased is set; update polls that scene, and state 4 hands over to
 * screen 3.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import main.Main;

public final class MainMenuScreen
        implements Screen {
    /**
     * Set in loadResources when the addMenu value is non-empty. It adds one main menu entry that
     * opens addMenuUrl and then exits (state 9), which shifts every later entry down one position.
     */
    private boolean hasMenuLink;    // 是否有菜单链接
    private boolean showContinue;
    private int idleTicks;        // 空闲计时器
    private int menuIndex;            // 菜单索引
    private byte state;            // 状态
    /**
     * 0 shows the help item list; 1, 2 or 3 shows helpLines1, helpLines2 or helpLines3 through
     * pageLines.
     */
    private byte helpPage;
    private String[] helpLines1;
    private String[] helpLines2;
    private String[] helpLines3;
    /**
     * Set from helpPage by update in state 7; its length bounds how far handleInput lets
     * helpScrollY move down.
     */
    private String[] pageLines;
    /**
     * Help list cursor (0 to itemCount-1). scrollOffset is the first visible item and cursorRow
     * is the cursor's row within the visible rows.
     */
    private byte selectedIndex = 0;
    private byte itemCount = 0;
    /**
     * With itemCount 3 (set in init) and 3 visible rows, all help items fit. The upward wrap sets
     * scrollOffset to 3 - 1 - 2 = 0, and downward scrolling needs selectedIndex above 2, so
     * scrollOffset stays 0 while these values hold.
     */
    private byte visibleRows = 3;
    private byte scrollOffset;
    private byte cursorRow;
    /**
     * Pixel offset added to every help line's y. It is 0 at the top and becomes more negative in
     * steps of 4 as the text scrolls up.
     */
    public int helpScrollY;

    /**
     * Highlighted row on the music screen: 0 is the upper row at y 80 and 1 the lower row at y
     * 130. Moving it changes nothing until confirm applies it.
     */
    public byte toggleIndex = 0;
    private Image bgImage;
    private Image arrowLeftImage;
    private Image arrowDownImage;
    /**
     * Indices 5 to 7 are the help item titles; paintHelp reads menuLabels[j + 5] for help item j.
     */
    public String[] menuLabels = new String[]{"保存记录", "读取记录", "音乐设置", "游戏介绍", "退出游戏", "按键操作",
            "五行相克", "游戏帮助"};
    /**
     * Value the intro counts animValue up to; loadResources raises it step by step and leaves it
     * at 100.
     */
    private byte animTarget;
    /**
     * Intro progress, raised by 10 per update in state 0 until it reaches animTarget.
     */
    private byte animValue;
    private String[] aboutLines;
    /**
     * About text offset. It is 0 or negative and changes by 4 per key handled in state 8.
     */
    private short aboutScrollY;

    /**
     * Label of the extra menu entry and the URL it opens, both read from /sys/m.ps.
     */
    private String addMenuText;
    private String addMenuUrl;

    // 消息显示状态
    public boolean messageVisible;

    // 消息文本
    public String messageText;

    // 消息显示计时器
    public int messageTimer;

    // 游戏数据对象
    private GameState gameData = GameState.getInstance();
    private KeyInput canvas = KeyInput.getInstance();
    public Image titleImage;
    public Image titleHighlightImage;
    public String[] mainMenuLabels = {"开始旅程", "继续游戏", "游戏设定", "游戏帮助", "关于我们", "退出游戏"};
    /**
     * Purchase scene, created when a new game starts without gameData.purchased; it is used only
     * while gameData.showingOrder is true.
     */
    public SmsOrder gameScene;
    /**
     * Maps menuIndex to a mainMenuLabels index; its length sets how many positions the main menu
     * cycles through.
     */
    public byte[] menuOrder;
    /**
     * Width of the help text block in characters. Help lines wrap at this many widths of 哈 and are
     * drawn starting half that width left of x 64.
     */
    public int textSpacing;

    // 存档槽数量
    public int slotCount;

    // 当前选中的存档槽
    public byte selectedSlot;

    // 上边距
    public byte topMargin;
    /**
     * Set to 40 by paintHelp and read by handleInput, where it cancels out of the scroll limit.
     */
    private int listTop;
    private int aboutTextY;

    public MainMenuScreen() {
        this.textSpacing = 8;
        this.selectedSlot = 0;
        this.topMargin = 5;
    }

    /**
     * Prepares the menu each time the screen is entered: it resets flags, loads resources and then
     * builds menuOrder. The intro state 0 plays only while canvas.menuShown is false; after that,
     * the menu opens directly in state 3.
     */
    public final void init() {
        GameState.getInstance().prepareMenu();
        this.showContinue = false;
        gameData.musicSupported = false;
        // Three help items, matching menuLabels[5] to menuLabels[7].
        this.itemCount = 3;
        this.animTarget = 0;
        this.menuIndex = 0;
        loadResources();
        // musicSupported adds the music settings entry and picks the intro music, and hasMenuLink
        // adds the link entry. Together they give four orders of seven down to five entries.
        if (gameData.musicSupported) {
            if (this.hasMenuLink) {
                buildMenuOrder(0);
            } else {
                buildMenuOrder(1);
            }
            gameData.musicPath = "/music/piantou.mid";
            gameData.musicLoopCount = -1;
        } else if (this.hasMenuLink) {
            buildMenuOrder(2);
        } else {
            buildMenuOrder(3);
        }
        if (this.canvas.menuShown) {
            this.state = 3;
        } else {
            this.state = 0;
            this.canvas.menuShown = true;
        }
        this.canvas.ready = true;
        System.gc();
    }

    /**
     * Picks one of four menuOrder arrays: mode 0 (music and link) has seven positions, mode 1
     * (music only) six, mode 2 (link only) six without label 2, and mode 3 five. In the link
     * modes, paint reads menuOrder[menuIndex - 1] past the link slot, so the last value there only
     * lengthens the cycle.
     */
    private void buildMenuOrder(int mode) {
        if (mode == 0) {
            this.menuOrder = new byte[]{0, 1, 2, 3, 4, 5, 6};
        }
        if (mode == 1) {
            this.menuOrder = new byte[]{0, 1, 2, 3, 4, 5};
        }
        if (mode == 2) {
            this.menuOrder = new byte[]{0, 1, 3, 4, 5, 6};
        }
        if (mode == 3) {
            this.menuOrder = new byte[]{0, 1, 3, 4, 5};
        }
    }

    /**
     * Loads the menu images and text while raising animTarget through 0, 20, 60 and 100. Help
     * items 1 to 3 come from the help1 to help3 sections of /sys/about.txt, wrapped to textSpacing
     * glyph widths. The about text and the optional link come from /sys/m.ps.
     */
    private void loadResources() {
        this.animTarget = 0;
        GraphicsUtil.loadImage("/sys/menuElements/frameline.ps");
        this.arrowLeftImage = GraphicsUtil.loadImage("/sys/menuElements/jiantou1.ps");
        this.arrowDownImage = GraphicsUtil.loadImage("/sys/menuElements/jiantou2.ps");
        this.titleImage = GraphicsUtil.loadImage("/start/title.ps");
        this.titleHighlightImage = GraphicsUtil.loadImage("/start/title_a.ps");
        this.animTarget = 20;
        // The help text is read only while bgImage is null.
        if (this.bgImage == null) {
            String aboutText = GraphicsUtil.loadText("/sys/about.txt");
            String help1 = GraphicsUtil.extractBetween(aboutText, "help1:", "help1End");
            String help2 = GraphicsUtil.extractBetween(aboutText, "help2:", "help2End");
            String help3 = GraphicsUtil.extractBetween(aboutText, "help3:", "help3End");
            String help4 = GraphicsUtil.extractBetween(aboutText, "help4:", "help4End");
            String help5 = GraphicsUtil.extractBetween(aboutText, "help5:", "help5End");
            this.helpLines1 = GraphicsUtil.wrapText(help1, "\r\n", GraphicsUtil.font.stringWidth("哈") * this.textSpacing);
            this.helpLines2 = GraphicsUtil.wrapText(help2, "\r\n", GraphicsUtil.font.stringWidth("哈") * this.textSpacing);
            this.helpLines3 = GraphicsUtil.wrapText(help3, "\r\n", GraphicsUtil.font.stringWidth("哈") * this.textSpacing);
            GraphicsUtil.wrapText(help4, "\r\n", GraphicsUtil.font.stringWidth("哈") * this.textSpacing);
            GraphicsUtil.wrapText(help5, "\r\n", GraphicsUtil.font.stringWidth("哈") * this.textSpacing);
        }
        this.animTarget = 60;
        String menuText = GraphicsUtil.loadText("/sys/m.ps");
        // About lines wrap at a fixed 118 px, independent of textSpacing.
        this.aboutLines = GraphicsUtil.wrapText(GraphicsUtil.extractBetween(menuText, "aboutus", "aboutusend"), "\r\n", 118);
        this.addMenuText = GraphicsUtil.getValue(menuText, "addMenu");
        this.addMenuUrl = GraphicsUtil.getValue(menuText, "addMenuLink");
        // A null or empty addMenu value leaves the link entry out of the menu.
        if ((this.addMenuText != null) && (!this.addMenuText.equals(""))) {
            this.hasMenuLink = true;
        } else {
            this.hasMenuLink = false;
        }
        this.animTarget = 100;
    }

    public final void release() {
    }

    /**
     * Most states read their keys and then call KeyInput.clearKeys so that a press acts once.
     * States 4 and 9 and the help text scroll branches return without clearing.
     */
    public final void handleInput() {
        switch (this.state) {
            case 1:
                // In the music prompt, 131072 turns music on and starts musicPath, and 262144
                // leaves it off. Both go on to state 2 or 3, depending on showContinue.
                if (this.canvas.isPressed(131072)) {
                    gameData.musicEnabled = true;
                    this.canvas.playMusic(gameData.musicPath, gameData.musicLoopCount);
                    if (this.showContinue) {
                        this.state = 2;
                    } else {
                        this.state = 3;
                    }
                } else if (this.canvas.isPressed(262144)) {
                    gameData.musicEnabled = false;
                    if (this.showContinue) {
                        this.state = 2;
                    } else {
                        this.state = 3;
                    }
                }
                KeyInput.clearKeys();
                return;
            case 2:
                // State 2 waits for any of the keys 65536, 32 or 131072 before showing the menu.
                if ((this.canvas.isPressed(65536)) || (this.canvas.isPressed(32)) || (this.canvas.isPressed(131072))) {
                    this.state = 3;
                }
                KeyInput.clearKeys();
                return;
            case 3:
                // While the purchase scene is showing, only the keys 131072, 262144, 4096 and 8192
                // reach it, and only while it is active; the menu itself ignores input.
                if (gameData.showingOrder) {
                    if (this.gameScene.active) {
                        if (this.canvas.isPressed(131072)) {
                            this.gameScene.handleKey(131072);
                        }
                        if (this.canvas.isPressed(262144)) {
                            this.gameScene.handleKey(262144);
                        }
                        if (this.canvas.isPressed(4096)) {
                            this.gameScene.handleKey(4096);
                        }
                        if (this.canvas.isPressed(8192)) {
                            this.gameScene.handleKey(8192);
                        }
                    }
                } else if ((!this.canvas.isPressed(16384)) && (!this.canvas.isPressed(16))) {
                    if ((!this.canvas.isPressed(32768)) && (!this.canvas.isPressed(64))) {
                        if ((this.canvas.isPressed(65536)) || (this.canvas.isPressed(32)) || (this.canvas.isPressed(131072))) {
                            // What a position opens depends on the flags and must match the label
                            // paint shows. For example, with the link but no music (menuOrder
                            // {0,1,3,4,5,6}), positions 2 to 5 open states 9, 7, 8 and 10; with
                            // neither flag, positions 2 to 4 open 7, 8 and 10.
                            if (this.menuIndex == 0) {
                                // Without a recorded purchase, a new game starts SmsOrder with
                                // argument 5 and waits for update to see success or failure. With
                                // a recorded purchase, state 4 starts the game on the next update.
                                if (!gameData.purchased) {
                                    gameData.showingOrder = true;
                                    this.gameScene = new SmsOrder();
                                    this.gameScene.start(5);
                                } else {
                                    this.state = 4;
                                }
                            } else if (this.menuIndex == 1) {
                                // Slot data is reloaded on each entry to the save list, so
                                // paintArchives shows the current saves.
                                GameState.getInstance().loadSaveSlots();
                                this.state = 5;
                            } else if (this.menuIndex == 2) {
                                if (gameData.musicSupported) {
                                    this.state = 6;
                                } else if (this.hasMenuLink) {
                                    this.state = 9;
                                } else {
                                    this.state = 7;
                                }
                            } else if (this.menuIndex == 3) {
                                if (gameData.musicSupported) {
                                    if (this.hasMenuLink) {
                                        this.state = 9;
                                    } else {
                                        this.state = 7;
                                    }
                                } else if (this.hasMenuLink) {
                                    this.state = 7;
                                } else {
                                    this.state = 8;
                                }
                            } else if (this.menuIndex == 4) {
                                if (gameData.musicSupported) {
                                    if (this.hasMenuLink) {
                                        this.state = 7;
                                    } else {
                                        this.state = 8;
                                    }
                                } else if (this.hasMenuLink) {
                                    this.state = 8;
                                } else {
                                    this.state = 10;
                                }
                            } else if (this.menuIndex == 5) {
                                if (gameData.musicSupported) {
                                    if (this.hasMenuLink) {
                                        this.state = 8;
                                    } else {
                                        this.state = 10;
                                    }
                                } else if (this.hasMenuLink) {
                                    this.state = 10;
                                }
                            } else if ((this.menuIndex == 6) && (gameData.musicSupported)) {
                                this.state = 10;
                            }
                        }
                    } else if (this.menuIndex < this.menuOrder.length - 1) {
                        this.menuIndex += 1;
                    } else {
                        this.menuIndex = 0;
                    }
                } else if (this.menuIndex > 0) {
                    this.menuIndex -= 1;
                } else {
                    this.menuIndex = this.menuOrder.length - 1;
                }
                KeyInput.clearKeys();
                return;
            case 4:
                return;
            case 5:
                // 262144 returns to the menu and resets the slot cursor. 4096 or 4 and 8192 or 256
                // move the cursor within 0 to slotCount - 1 without wrapping.
                if (this.canvas.isPressed(262144)) {
                    this.state = 3;
                    this.selectedSlot = 0;
                } else if ((!this.canvas.isPressed(4096)) && (!this.canvas.isPressed(4))) {
                    if ((!this.canvas.isPressed(8192)) && (!this.canvas.isPressed(256))) {
                        if ((this.canvas.isPressed(65536)) || (this.canvas.isPressed(131072)) || (this.canvas.isPressed(32))) {
                            // Only a slot whose slotUsed flag is 1 is loaded, after which screen 4
                            // is set. An empty slot shows the 没有存档 message and resets the cursor
                            // to 0.
                            if (GameState.getInstance().slotUsed[this.selectedSlot] == 1) {
                                GameState.getInstance().loadingSave = true;
                                GameState.getInstance().loadSlot(this.selectedSlot);
                                GameState.getInstance().setScreen(((byte) 4));
                            } else {
                                this.messageVisible = true;
                                this.messageText = "没有存档";
                                this.selectedSlot = 0;
                            }
                        }
                    } else if (this.selectedSlot < this.slotCount - 1) {
                        this.selectedSlot = ((byte) (this.selectedSlot + 1));
                    }
                } else if (this.selectedSlot > 0) {
                    this.selectedSlot = ((byte) (this.selectedSlot - 1));
                }
                KeyInput.clearKeys();
                return;
            case 6:
                // Confirm applies toggleIndex: 0 turns music on and replays it, and 1 stops it. Up
                // and down only move the highlight.
                if ((this.canvas.isPressed(65536)) || (this.canvas.isPressed(32)) || (this.canvas.isPressed(131072))) {
                    if (this.toggleIndex == 0) {
                        gameData.musicEnabled = true;
                        this.canvas.playMusic(gameData.musicPath, gameData.musicLoopCount);
                    } else {
                        this.canvas.stopMusic();
                        gameData.musicEnabled = false;
                    }
                } else if (this.canvas.isPressed(262144)) {
                    // 262144 returns to the menu without changing the setting.
                    this.state = 3;
                } else if ((!this.canvas.isPressed(4096)) && (!this.canvas.isPressed(4))) {
                    if ((this.canvas.isPressed(8192)) || (this.canvas.isPressed(256))) {
                        this.toggleIndex = 1;
                    }
                } else {
                    this.toggleIndex = 0;
                }
                KeyInput.clearKeys();
                return;
            case 7:
                if ((this.canvas.isPressed(65536)) || (this.canvas.isPressed(32)) || (this.canvas.isPressed(131072))) {
                    // Confirm on the list opens item 0, 1 or 2 as helpPage 1, 2 or 3. Confirm
                    // inside an open item does nothing.
                    if (this.helpPage == 0) {
                        if (this.selectedIndex == 0) {
                            this.helpPage = 1;
                        } else if (this.selectedIndex == 1) {
                            this.helpPage = 2;
                        } else if (this.selectedIndex == 2) {
                            this.helpPage = 3;
                        }
                    }
                    KeyInput.clearKeys();
                    return;
                }
                if (this.canvas.isPressed(262144)) {
                    // Back closes an open item, or leaves help from the list, and resets the list
                    // cursor. helpScrollY is reset in both cases.
                    switch (this.helpPage) {
                        case 0:
                            this.state = 3;
                            this.selectedIndex = 0;
                            this.scrollOffset = 0;
                            this.cursorRow = 0;
                            break;
                        case 1:
                            this.helpPage = 0;
                            break;
                        case 2:
                            this.helpPage = 0;
                            break;
                        case 3:
                            this.helpPage = 0;
                            break;
                    }
                    this.helpScrollY = 0;
                    KeyInput.clearKeys();
                    return;
                }
                if ((this.canvas.isPressed(4096)) || (this.canvas.isPressed(4))) {
                    if (this.helpPage == 0) {
                        if (this.selectedIndex > 0) {
                            this.selectedIndex = ((byte) (this.selectedIndex - 1));
                            if (this.cursorRow > 0) {
                                this.cursorRow = ((byte) (this.cursorRow - 1));
                            } else {
                                this.cursorRow = 0;
                                if (this.scrollOffset > 0) {
                                    this.scrollOffset = ((byte) (this.scrollOffset - 1));
                                }
                            }
                        } else {
                            // Moving up from item 0 wraps to the last item, with the cursor on the
                            // bottom row. With 3 items and 3 rows this gives selectedIndex 2,
                            // scrollOffset 0 and cursorRow 2.
                            this.selectedIndex = ((byte) (this.itemCount - 1));
                            this.scrollOffset = ((byte) (this.itemCount - 1 - (this.visibleRows - 1)));
                            this.cursorRow = ((byte) (this.visibleRows - 1));
                        }
                        KeyInput.clearKeys();
                        return;
                    }
                    // Scrolls back toward the top, but never past helpScrollY 0.
                    if (this.helpScrollY < 0) {
                        this.helpScrollY += 4;
                    }
                } else if ((this.canvas.isPressed(8192)) || (this.canvas.isPressed(256))) {
                    if (this.helpPage == 0) {
                        if (this.selectedIndex < this.itemCount - 1) {
                            this.selectedIndex = ((byte) (this.selectedIndex + 1));
                            if (this.cursorRow < this.visibleRows - 1) {
                                this.cursorRow = ((byte) (this.cursorRow + 1));
                            } else {
                                this.cursorRow = ((byte) (this.visibleRows - 1));
                                // The list scrolls only once the cursor sits on the bottom row and
                                // the selection is past the first screen.
                                if ((this.selectedIndex > this.visibleRows - 1) && (this.scrollOffset < this.itemCount - this.visibleRows)) {
                                    this.scrollOffset = ((byte) (this.scrollOffset + 1));
                                }
                            }
                        } else {
                            // Moving down from the last item wraps to the top of the list.
                            this.selectedIndex = 0;
                            this.scrollOffset = 0;
                            this.cursorRow = 0;
                        }
                        KeyInput.clearKeys();
                        return;
                    }
                    int lineHeight = GraphicsUtil.font.getHeight() + 3;
                    // listTop cancels out: this reduces to fontHeight * lines + helpScrollY > 27.
                    // Scrolling stops once 27 px or less of text is left. For example, with 12 px
                    // lines and 10 lines, it stops at helpScrollY -96.
                    if (this.listTop + GraphicsUtil.font.getHeight() + 5 + GraphicsUtil.font.getHeight() * this.pageLines.length + this.helpScrollY > this.listTop + lineHeight + 9 + 20) {
                        this.helpScrollY -= 4;
                    }
                }
                return;
            case 8:
                if ((this.canvas.isPressed(65536)) || (this.canvas.isPressed(32)) || (this.canvas.isPressed(131072))) {
                    KeyInput.clearKeys();
                    return;
                }
                if (this.canvas.isPressed(262144)) {
                    this.state = 3;
                } else if ((!this.canvas.isPressed(4096)) && (!this.canvas.isPressed(4))) {
                    if ((this.canvas.isPressed(8192)) || (this.canvas.isPressed(256))) {
                        // Scrolling stops once the bottom of the about text is at 160 px or above.
                        // With a 12 px font and 20 lines, the bottom starts at 12 + 5 + 240 = 257,
                        // so scrolling stops at aboutScrollY -100, where the bottom is at 157.
                        if (GraphicsUtil.font.getHeight() + 5 + GraphicsUtil.font.getHeight() * this.aboutLines.length + this.aboutScrollY > 160) {
                            this.aboutScrollY = ((short) (this.aboutScrollY - 4));
                        }
                    }
                } else if (this.aboutScrollY < 0) {
                    this.aboutScrollY = ((short) (this.aboutScrollY + 4));
                }
                KeyInput.clearKeys();
                return;
            case 9:
                return;
            case 10:
        }
    }

    /**
     * Runs the timed side of each state: the message timer, the intro count, purchase polling, and
     * the screen changes for states 4, 9 and 10.
     */
    public final void update() {
        if (this.messageTimer < 10) {
            this.messageTimer += 1;
        } else {
            this.messageTimer = 0;
            this.messageVisible = false;
        }
        switch (this.state) {
            case 0:
                // With animTarget 100, the intro takes ten updates of +10 each. The clamp holds
                // animValue at animTarget, so the byte never passes 100. After that, the state
                // moves to the music prompt (1) if musicSupported, or else to 2 or 3 depending on
                // showContinue.
                if (this.animValue < this.animTarget) {
                    this.animValue = ((byte) (this.animValue + 10));
                    if (this.animValue > this.animTarget) {
                        this.animValue = this.animTarget;
                    }
                    return;
                }
                this.animValue = 0;
                this.animTarget = 0;
                if (gameData.musicSupported) {
                    this.state = 1;
                } else if (this.showContinue) {
                    this.state = 2;
                } else {
                    this.state = 3;
                }
                this.animTarget = 0;
                return;
            case 1:
                if (gameData.musicEnabled) {
                    return;
                }
                break;
            case 2:
                this.idleTicks += 1;
                return;
            case 3:
                // A failure only closes the purchase scene. A success records the purchase, saves
                // it and moves to state 4.
                if (gameData.showingOrder) {
                    if (this.gameScene.failed) {
                        onOrderFailed();
                    }
                    if (this.gameScene.succeeded) {
                        onOrderSucceeded();
                        return;
                    }
                }
                break;
            case 4:
                // State 4 hands control to screen 3.
                gameData.setScreen(((byte) 3));
                return;
            case 5:
                return;
            case 6:
                return;
            case 7:
                // The help text for an opened item is picked here, one tick after the confirm key.
                // paintHelp allows pageLines to be null until then.
                switch (this.helpPage) {
                    case 0:
                        return;
                    case 1:
                        this.pageLines = this.helpLines1;
                        return;
                    case 3:
                        this.pageLines = this.helpLines3;
                        return;
                    case 2:
                        this.pageLines = this.helpLines2;
                }
                return;
            case 9:
                // The link is requested before exiting. openUrl catches any exception, so exitApp
                // runs even if the request fails.
                openUrl(this.addMenuUrl);
                this.canvas.exitApp();
                return;
            case 10:
                this.canvas.exitApp();
        }
    }

    private static void openUrl(String url) {
        try {
            Main.getInstance().platformRequest(url);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Draws the two save slots 70 px apart, starting at y 19 with topMargin 5. The selection box
     * is drawn first and every slot's inner box is then filled over it, so only the 2 px rim of
     * that box shows around the selected slot. A slot shows its name, level and timestamp when
     * slotsLoaded is set and slotUsed is 1, and a numbered placeholder otherwise.
     */
    private void paintArchives(Graphics g) {
        // slotCount is fixed here, so the slot bounds in handleInput depend on this screen having
        // been painted.
        this.slotCount = 2;

        g.setColor(65535);
        g.fillRoundRect(5, 5 + this.topMargin + 10 + this.selectedSlot * 70 - 1, 118, 60, 8, 8);

        g.setColor(0);
        g.fillRoundRect(7, 5 + this.topMargin + 10 + this.selectedSlot * 70 - 1 + 2, 114, 56, 8, 8);
        for (int i = 0; i < this.slotCount; i++) {
            g.setColor(12105912);
            g.fillRoundRect(7, 5 + this.topMargin + 10 + i * 70 - 1 + 2, 114, 56, 8, 8);
            g.setColor(65535);
            if (GameState.getInstance().slotsLoaded) {
                if (GameState.getInstance().slotUsed[i] == 1) {
                    String line1 = new StringBuffer().append(GameState.getInstance().slotNames[i]).append(" 等级 ").append(GameState.getInstance().slotLevels[i]).toString();
                    String line2 = new StringBuffer().append(GameState.getInstance().slotYears[i]).append("/").append(GameState.getInstance().slotMonths[i]).append("/").append(GameState.getInstance().slotDays[i]).append(" ").append(GameState.getInstance().slotHours[i]).append(":").append(GameState.getInstance().slotMinutes[i]).append(":").append(GameState.getInstance().slotSeconds[i]).toString();
                    // Anchor 17 centres each line on x 64 from its top edge; the second line sits
                    // one fontHeight lower.
                    g.drawString(line1, 64, 5 + this.topMargin + 20 + i * 70, 17);
                    g.drawString(line2, 64, 5 + this.topMargin + 20 + i * 70 + GraphicsUtil.fontHeight, 17);
                } else {
                    g.drawString(new StringBuffer().append("存档").append(i + 1).append(":").toString(), 64, 5 + this.topMargin + 20 + i * 70, 17);
                    g.drawString("", 64, 5 + this.topMargin + 20 + i * 70 + GraphicsUtil.fontHeight, 17);
                }
            } else {
                g.drawString(new StringBuffer().append("存档").append(i + 1).append(":").toString(), 64, 5 + this.topMargin + 20 + i * 70, 17);
            }
        }

        paintSoftKeys(g, true, true);
    }

    /**
     * The current music setting is drawn 1 px offset in a different colour. The highlight box
     * follows toggleIndex instead, so the two can differ until confirm is pressed.
     */
    private void paintSettings(Graphics g) {
        int onShift = 0;
        int offShift = 0;
        g.setColor(65535);
        g.drawString(this.mainMenuLabels[2], 64, 14, 17);
        g.setColor(65535);
        g.fillRoundRect(3, 80 + this.toggleIndex * 50 - 1, 122, 35, 8, 8);
        g.setColor(0);
        g.fillRoundRect(5, 80 + this.toggleIndex * 50 + 2, 116, 29, 8, 8);
        if (gameData.musicEnabled) {
            g.setColor(65535);
            onShift = 1;
        } else {
            g.setColor(16777215);
        }
        g.drawString("开启音乐", 64 + onShift, 86 + onShift, 17);
        if (!gameData.musicEnabled) {
            g.setColor(65535);
            offShift = 1;
        } else {
            g.setColor(16777215);
        }
        g.drawString("关闭音乐", 64 + offShift, 136 + offShift, 17);
        paintSoftKeys(g, true, true);
    }

    /**
     * The list view draws the cursor box at 20 + cursorRow * 40 and the items from menuLabels[j +
     * 5]. An open item draws its title, two bobbing arrows and pageLines clipped to the band from
     * listTop + lineHeight + 9 down to listTop + 100. It then restores the full 128x160 clip.
     */
    private void paintHelp(Graphics g) {
        int lineHeight = GraphicsUtil.font.getHeight() + 3;
        if (this.helpPage == 0) {
            g.setColor(65535);
            g.fillRoundRect(3, 20 + this.cursorRow * 40 - 1, 122, 36, 8, 8);
            g.setColor(0);
            g.fillRoundRect(5, 20 + this.cursorRow * 40 + 1, 118, 31, 8, 8);
            // Only items inside the window from scrollOffset to scrollOffset + visibleRows - 1 are
            // drawn.
            for (int j = this.scrollOffset; j < this.itemCount; j++) {
                if ((j < this.scrollOffset + this.visibleRows) && (j - this.scrollOffset < this.visibleRows)) {
                    g.setColor(16777215);
                    g.drawString(this.menuLabels[j + 5], 64, 25 + this.scrollOffset + (j - this.scrollOffset) * 40, 17);
                }
            }
            paintSoftKeys(g, true, true);
            return;
        }
        g.setColor(16777215);
        g.drawString(this.menuLabels[this.selectedIndex + 5], 64, 24, 17);
        this.listTop = 40;
        // The top and bottom arrows move apart by getJitter: the top one up and the bottom one
        // down.
        GraphicsUtil.drawImage(g, this.arrowDownImage, 64, this.listTop + lineHeight + 9 - getJitter(), 33);
        GraphicsUtil.drawRegion(g, this.arrowDownImage, 0, 0, this.arrowDownImage.getWidth(), this.arrowDownImage.getHeight(), 3, 64, this.listTop + 100 + getJitter(), 17);
        g.setClip(0, this.listTop + lineHeight + 9, 128, 100 - lineHeight - 9);
        g.setColor(16777215);
        for (int j = 0; (this.pageLines != null) && (j < this.pageLines.length); j++) {
            // Lines start half the wrap width left of x 64, which centres a block textSpacing
            // glyphs wide on the 128 px screen.
            g.drawString(this.pageLines[j], 64 - GraphicsUtil.font.stringWidth("哈") * (this.textSpacing >> 1), this.listTop + lineHeight + 9 + lineHeight * j + this.helpScrollY, 20);
        }
        g.setClip(0, 0, 128, 160);
        // Only the back label is drawn either way: on the left with swapped soft keys, and on the
        // right otherwise.
        if (Settings.swapSoftKeys) {
            paintSoftKeys(g, true, false);
            return;
        }
        paintSoftKeys(g, false, true);
    }

    /**
     * Lines start at y 20 + fontHeight + 9 and move with aboutScrollY. As in paintHelp, the soft
     * keys show only the back label.
     */
    private void paintAbout(Graphics g) {
        int lineHeight = GraphicsUtil.font.getHeight();
        g.drawString(this.mainMenuLabels[4], 64, 14, 17);
        this.aboutTextY = 20;
        g.setColor(16777215);
        for (int j = 0; (this.aboutLines != null) && (j < this.aboutLines.length); j++) {
            g.drawString(this.aboutLines[j], 20, this.aboutTextY + lineHeight + 9 + lineHeight * j + this.aboutScrollY, 20);
        }
        g.setClip(0, 0, 128, 160);
        if (Settings.swapSoftKeys) {
            paintSoftKeys(g, true, false);
            return;
        }
        paintSoftKeys(g, false, true);
    }

    /**
     * Clears the screen, draws bgImage behind states 1 and 5 to 8 when it is set, and dispatches
     * on state. Any visible message is drawn on top of every state.
     */
    public final void paint(Graphics g) {
        KeyInput.clearScreen(g, 0);
        g.setColor(16777215);
        if ((this.bgImage != null) && ((this.state == 1) || (this.state == 5) || (this.state == 6) || (this.state == 7) || (this.state == 8))) {
            GraphicsUtil.drawImage(g, this.bgImage, 0, 0, 20);
        }
        switch (this.state) {
            case 0:
                break;
            case 1:
                g.setColor(16777215);
                g.drawString("是否开启音乐？", 64, 80, 33);
                g.setColor(65535);
                String leftLabel = null;
                String rightLabel = null;
                // The prompt's on and off labels swap sides with Settings.swapSoftKeys, while
                // handleInput always reads 131072 as on and 262144 as off.
                if (Settings.swapSoftKeys) {
                    leftLabel = "关";
                    rightLabel = "开";
                } else {
                    leftLabel = "开";
                    rightLabel = "关";
                }
                g.drawString(leftLabel, 2, 158, 36);
                g.drawString(rightLabel, 126, 158, 40);
                break;
            case 2:
                break;
            case 3:
                if (gameData.showingOrder) {
                    this.gameScene.draw(g);
                } else {
                    GraphicsUtil.drawImage(g, this.titleImage, 64, 80, 3);
                    GraphicsUtil.drawImage(g, this.titleHighlightImage, 64, 100, 3);
                    // Two arrows flank the label at y 127, placed three glyph widths plus 5 px
                    // either side of x 64. getJitter pushes both 3 px outward on every third
                    // frame.
                    GraphicsUtil.drawImage(g, this.arrowLeftImage, 64 - GraphicsUtil.font.stringWidth("哈哈哈") - 5 - getJitter(), 145 - (GraphicsUtil.fontHeight >> 1), 10);
                    GraphicsUtil.drawRegion(g, this.arrowLeftImage, 0, 0, this.arrowLeftImage.getWidth(), this.arrowLeftImage.getHeight(), 2, 64 + GraphicsUtil.font.stringWidth("哈哈哈") + 5 + getJitter(), 145 - (GraphicsUtil.fontHeight >> 1), 6);
                    g.setColor(65535);
                    // With the link entry, the position of its slot (3 with music, 2 without)
                    // shows addMenuText, and later positions read menuOrder[menuIndex - 1]. For
                    // example, with the link but no music, position 4 reads menuOrder[3] = 4, the
                    // about label, which matches state 8 in handleInput.
                    if (this.hasMenuLink) {
                        if (gameData.musicSupported) {
                            if (this.menuIndex >= 3) {
                                if (this.menuIndex == 3) {
                                    g.drawString(this.addMenuText, 64, 127, 17);
                                } else {
                                    g.drawString(this.mainMenuLabels[this.menuOrder[(this.menuIndex - 1)]], 64, 127, 17);
                                }
                            } else {
                                g.drawString(this.mainMenuLabels[this.menuOrder[this.menuIndex]], 64, 127, 17);
                            }
                        } else if (this.menuIndex >= 2) {
                            if (this.menuIndex == 2) {
                                g.drawString(this.addMenuText, 64, 127, 17);
                            } else {
                                g.drawString(this.mainMenuLabels[this.menuOrder[(this.menuIndex - 1)]], 64, 127, 17);
                            }
                        } else {
                            g.drawString(this.mainMenuLabels[this.menuOrder[this.menuIndex]], 64, 127, 17);
                        }
                    } else {
                        g.drawString(this.mainMenuLabels[this.menuOrder[this.menuIndex]], 64, 127, 17);
                    }
                }
                break;
            case 4:
                break;
            case 5:
                paintArchives(g);
                break;
            case 6:
                paintSettings(g);
                break;
            case 7:
                paintHelp(g);
                break;
            case 8:
                paintAbout(g);
                break;
        }
        if (this.messageVisible) {
            GraphicsUtil.drawOutlinedText(g, this.messageText, 64, 80, 16711680, 16777215, 17);
        }
    }

    /**
     * showLeft and showRight choose screen corners, not labels. Settings.swapSoftKeys decides
     * which corner holds 确定 and which holds 返回.
     */
    private void paintSoftKeys(Graphics g, boolean showLeft, boolean showRight) {
        if (Settings.swapSoftKeys) {
            if (showLeft) {
                g.setColor(16777215);
                g.drawString("返回", 5, 159, 36);
            }
            if (showRight) {
                g.setColor(16777215);
                g.drawString("确定", 123, 159, 40);
            }
        } else {
            if (showLeft) {
                g.setColor(16777215);
                g.drawString("确定", 5, 159, 36);
            }
            if (showRight) {
                g.setColor(16777215);
                g.drawString("返回", 123, 159, 40);
            }
        }
    }

    /**
     * A failure only clears showingOrder, so the main menu returns with purchased still false.
     */
    private void onOrderFailed() {
        gameData.showingOrder = false;
    }

    /**
     * Marks the game as bought, persists that through savePurchase and moves to state 4, so the
     * next update starts the game.
     */
    private void onOrderSucceeded() {
        gameData.purchased = true;
        gameData.showingOrder = false;
        gameData.savePurchase();
        this.state = 4;
    }

    /**
     * Returns 3 on frames where frameCount is divisible by 3 and 0 otherwise, which makes the
     * arrows jump on every third frame.
     */
    private static int getJitter() {
        if (KeyInput.getInstance().frameCount % 3 == 0) {
            return 3;
        }
        return 0;
    }
}
