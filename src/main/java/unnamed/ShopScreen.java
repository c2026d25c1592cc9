/*
 * Runs a shop where the player buys weapons, equips or items from GameData's shop arrays, or sells
 * entries from GameData's weapon, equip and item bags for gold. load reads the menu images, slices
 * them when compactLayout is set, and picks up the shop arrays. pause handles keys and moves focus
 * through nested levels: tab, sub-tab menu, list, confirm dialog and error dialog. A confirmed
 * trade changes GameData's gold and bags. resume refreshes itemCount, the running totals and the
 * cached name and description text, and paint draws from all of this. pause spends totalCost and
 * totalRefund as they stand, and only resume computes them, so resume must have run since the last
 * quantity or cursor change before a trade is confirmed.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Shop screen.
 * Tabs: buy / sell.
 * Each tab has sub-tabs: weapons / equipment / items.
 */
public final class ShopScreen implements Screen {

    // ═══════════════════════════════════════════════════════════
    //  Constants
    // ═══════════════════════════════════════════════════════════

    private static final int LOGICAL_W       = 240;
    private static final int LOGICAL_H       = 320;
    /**
     * Pixel height of one list row. paint and drawItemList both step rows by it, so five visible
     * rows take 130px and each row frame is drawn 1px shorter to leave a gap.
     */
    private static final int ROW_H           = 26;

    // ═══════════════════════════════════════════════════════════
    //  Resolution & menu images
    // ═══════════════════════════════════════════════════════════

    public boolean compactLayout;

    /** Small digit sheet */
    public Image smallDigitSheet;
    /** Mid digit sheet */
    public Image digitSheetMid;
    /** Alt digit sheet */
    public Image digitSheetAlt;

    /** Small digits sliced (11 frames) */
    public Image[] smallDigits;
    /** Alt digits sliced */
    public Image[] altDigits;
    /** Mid digits sliced */
    public Image[] midDigits;

    // ── Frame / corner UI strips ──────────────────────────────
    /** Frame strip (5 stacked frames) */
    public Image frameStrip;
    /** Sliced frames */
    public Image[] frameImages;
    /** Tab selector strip */
    public Image selectorStrip;
    /** Sliced selector images */
    public Image[] selectorImages;

    /** Corner decorations */
    public Image cornerImageA;
    public Image cornerImageB;
    /** Horizontal frame line */
    public Image frameLine;

    /** Bar ends */
    public Image barIcon;
    public Image barCapIcon;
    /** Decoration pattern */
    public Image decorImage;

    /** Arrows */
    public Image arrowIcon;
    public Image arrowIconAlt;

    // ── Battle menu buttons ───────────────────────────────────
    private Image battleMenuSheet;
    /**
     * Filled only in compact layout, by sliceBattleMenu. paint draws the three sub-tab buttons
     * from these slices then, and from the unsliced battleMenuSheet otherwise.
     */
    private Image[] battleMenuButtons;

    // ═══════════════════════════════════════════════════════════
    //  State
    // ═══════════════════════════════════════════════════════════

    /** Max visible items in the scroll list */
    public int visibleRows = 5;

    /**
     * These flags nest, and pause tests them in this order. inItemList enables itemSelected,
     * which enables confirmPending, which enables errorShown. An inner flag only matters while
     * every outer one is true.
     */
    public boolean inItemList;
    public boolean itemSelected;
    public boolean confirmPending;
    public boolean errorShown;
    /**
     * Text for the error dialog. paint shows it while errorShown and confirmPending are both true,
     * and pause writes it when gold is short or a sale is refused.
     */
    public String errorMessage;

    /** Main tab: 0=buy, 1=sell */
    private byte tabIndex;
    /** Sub-tab: 0=weapons, 1=equipment, 2=items */
    private byte subTabIndex;

    /** Coin animation */
    public Animation coinAnim;
    private String coinAnimationPath;
    private String menuElementsPath;

    /** Scroll offset */
    public int scrollOffset;
    /** Cursor index (global within list) */
    public byte selectedIndex;
    /** Cursor row on screen (0-based within visible rows) */
    public byte cursorRow;
    /** Total items in list */
    public int itemCount;

    /**
     * These are caches. Null means resume refills them from the current selection, and they
     * are nulled whenever keyState.anyKeyPressed() reports true or an entry is removed.
     */
    public String selectedName;
    public String selectedDescription;
    public String[] descriptionLines;

    public int param;

    // ── Shop inventory refs ───────────────────────────────────
    public ShopItem[] shopWeapons;
    /**
     * Each shop array is read for name, description, price and id. The buy branch of pause and the
     * buy branch of resume index it with selectedIndex.
     */
    public SaveRecord[] shopEquips;
    public ItemInfo[] shopItems;

    /** Purchase quantity (0-10) */
    public int quantity;
    /** Total gold cost for current purchase */
    public int totalCost;
    /** Total refund for sell */
    public int totalRefund;

    // ── Purchase menu ─────────────────────────────────────────
    public byte menuCursor;
    /**
     * 0 commits the trade and 1 closes the dialog with no change. The quantity level sets it to 1
     * on every frame, so each dialog opens with choice 1 picked.
     */
    private byte confirmChoice;
    /**
     * Indexed by a party member's id or an equip's owner, so those values must stay
     * within 0 to 2.
     */
    private Image[] tagIcons;

    /** Input + base Y */
    private KeyInput keyState;
    /**
     * Set to 10 at the start of every paint. The tab row, sub-tab row, list and separator are all
     * measured down from it.
     */
    public int baseY;

    /** Description auto-scroll */
    public byte descScrollIndex = 0;
    /**
     * Owned by drawScrollingText. pause zeroes all four whenever the tab, sub-tab or cursor moves,
     * so a new description starts from its first line with a full pause.
     */
    public int descScrollTimer = 0;
    public byte descScrollPixel = 0;
    public boolean descScrolling = false;

    // ═══════════════════════════════════════════════════════════
    //  Constructor
    // ═══════════════════════════════════════════════════════════

    public ShopScreen() {
        // The one KeyInput instance is read here for key tests, and through getInstance for the
        // frame counter in updateAnimation and bobOffset.
        keyState = KeyInput.getInstance();
    }

    // ═══════════════════════════════════════════════════════════
    //  Lifecycle
    // ═══════════════════════════════════════════════════════════

    public final void load() {
        // Has to come first, because the slicing step reads the sheets this loads and coinAnim
        // reads the two paths it sets.
        loadMenuImages();
        // Slicing nulls the source sheets and strips, while paint chooses sliced arrays or whole
        // sheets by the same flag. compactLayout must therefore keep the value it had here for as
        // long as the screen is shown.
        if (compactLayout) sliceBattleMenu();
        loadShopData();

        // Built here rather than in loadMenuImages because both of its path fields are assigned at
        // the end of that method.
        coinAnim = new Animation(coinAnimationPath, menuElementsPath);
        keyState.ready = true;
        System.gc();
    }

    public final void unload() {
        GameData.getInstance().clearShop();
    }

    // ═══════════════════════════════════════════════════════════
    //  Resource loading
    // ═══════════════════════════════════════════════════════════

    private void loadMenuImages() {
        // Standard menu element images
        cornerImageA    = ImageUtil.loadImage("/sys/menuElements/coner1.ps");
        cornerImageB    = ImageUtil.loadImage("/sys/menuElements/coner2.ps");
        ImageUtil.loadImage("/sys/menuElements/coner3.ps");
        frameLine       = ImageUtil.loadImage("/sys/menuElements/frameline.ps");
        smallDigitSheet = ImageUtil.loadImage("/sys/menuElements/nm.ps");
        digitSheetMid   = ImageUtil.loadImage("/sys/menuElements/nm1.ps");
        digitSheetAlt   = ImageUtil.loadImage("/sys/menuElements/nm2.ps");
        frameStrip      = ImageUtil.loadImage("/sys/menuElements/menv1.ps");
        selectorStrip   = ImageUtil.loadImage("/sys/menuElements/menv5.ps");
        ImageUtil.loadImage("/sys/menuElements/u1.ps");
        ImageUtil.loadImage("/sys/menuElements/u2.ps");
        barIcon         = ImageUtil.loadImage("/sys/menuElements/u3.ps");
        barCapIcon      = ImageUtil.loadImage("/sys/menuElements/u4.ps");
        decorImage      = ImageUtil.loadImage("/sys/menuElements/huawen1.ps");
        ImageUtil.loadImage("/sys/menuElements/huawen2.ps");
        ImageUtil.loadImage("/sys/menuElements/huawen3.ps");
        arrowIcon       = ImageUtil.loadImage("/sys/menuElements/jiantou1.ps");
        arrowIconAlt    = ImageUtil.loadImage("/sys/menuElements/jiantou2.ps");

        // Exactly three slots, 0 to 2. drawItemList indexes them with a party id or an equip
        // owner.
        tagIcons = new Image[3];
        tagIcons[0] = ImageUtil.loadImage("/sys/menuElements/yj.ps");
        tagIcons[1] = ImageUtil.loadImage("/sys/menuElements/nz.ps");
        tagIcons[2] = ImageUtil.loadImage("/sys/menuElements/ll.ps");

        // Battle menu buttons (for compact layout)
        battleMenuSheet = ImageUtil.loadImage("/sys/menuElements/battlemenu.ps");

        // Read by load when it builds coinAnim.
        coinAnimationPath = "/sys/menuElements/coin.ani";
        menuElementsPath  = "/sys/menuElements/";
    }

    private void loadShopData() {
        GameData game = GameData.getInstance();
        // These fields reference the same arrays GameData holds; Java array assignment makes no
        // copy. Each takes the GameData array of its own name.
        shopWeapons = game.shopWeapons;
        shopEquips = game.shopEquips;
        shopItems = game.shopItems;
    }

    /**
     * Slice the battle menu image into three 20x18 buttons, then slice the digit sheets and
     * strips.
     */
    private void sliceBattleMenu() {
        // A missing sheet returns before sliceDigits and sliceStrips, so in compact layout every
        // sliced array stays null in that case.
        if (battleMenuSheet == null) {
            System.out.println("图片" + battleMenuSheet + "为空");
            return;
        }
        battleMenuButtons = new Image[3];
        for (int i=0; i<battleMenuButtons.length; i++) {
                // The buttons sit in one column starting at y 200, each 20 wide and 18 tall: slot
                // 0 at y 200, slot 1 at 218, slot 2 at 236.
                battleMenuButtons[i] = Image.createImage(battleMenuSheet, 0, 200+i*18, 20, 18, 0);
        }
        // The sheet is released once sliced. From here on only battleMenuButtons can supply the
        // buttons, which is why paint checks compactLayout before drawing them.
        battleMenuSheet = null;

        // Now slice smaller images
        sliceDigits();
        sliceStrips();
    }

    private void sliceStrips() {
        if (frameStrip == null) {
            System.out.println("图片" + frameStrip + "为空");
            return;
        }

        // The frame strip holds five frames stacked vertically, so a 100px strip gives 20px
        // frames. Both byte casts only hold values up to 127.
        byte smallFrameHeight = (byte)(frameStrip.getHeight()/5);
        byte smallFrameWidth = (byte)frameStrip.getWidth();

        frameImages = new Image[5];
        for (int i=0; i<frameImages.length; i++) {
            frameImages[i] = Image.createImage(frameStrip, 0,i*smallFrameHeight, smallFrameWidth, smallFrameHeight, 0);
        }
        // Released before the selector check, so frameImages stays usable even if the selector
        // strip is missing.
        frameStrip = null;
        if (selectorStrip == null) {
            System.out.println("图片" + selectorStrip + "为空");
            return;
        }
        // The selector strip holds 3 frames stacked vertically. Slots 0 and 1 take the first two;
        // the third frame is cut into its left and right halves, in slots 2 and 3.
        smallFrameHeight = (byte)(selectorStrip.getHeight()/3);
        smallFrameWidth = (byte)selectorStrip.getWidth();

        selectorImages = new Image[4];
        // The loop covers slots 0 to 2 only. At i == 2 the inner loop replaces slot 2 and also
        // fills slot 3, so all four slots end up set.
        for (int i=0; i<selectorImages.length-1; i++) {
            selectorImages[i] = Image.createImage(selectorStrip, 0,i*smallFrameHeight, smallFrameWidth, smallFrameHeight,0);
            if (i == selectorImages.length -2) {
                for (int j=0; j<2; j++) {
                    // With a 60px wide strip, slot 2 takes x 0 to 29 and slot 3 takes x 30 to 59
                    // of the third frame, both at y 2 times the frame height.
                    selectorImages[i+j] = Image.createImage(selectorStrip, j*(smallFrameWidth>>1),i*smallFrameHeight, smallFrameWidth>>1, smallFrameHeight,0);
                }
            }
        }
        selectorStrip = null;
    }

    private void sliceDigits() {
        // Smallest digit sheet: 11 frames of 6x6
        if (smallDigits == null) {
            smallDigits = new Image[11];
            for (int i=0; i<11; i++) {
                // Frame i starts at x 6*i, so the sheet must be at least 66px wide for all 11
                // frames.
                smallDigits[i] = Image.createImage(smallDigitSheet, 6*i,0,6,6,0);
            }
        }
        smallDigitSheet = null;
        // Medium: 11 frames of 8x6
        if (midDigits == null) {
            midDigits = new Image[11];
            for (int i=0; i<11; i++) {
                // Frames step 8px across, so frame 10 starts at x 80 and the sheet needs 88px.
                midDigits[i] = Image.createImage(digitSheetMid, 8*i,0,8,6,0);
            }
        }
        digitSheetMid = null;

        if (altDigits == null) {
            altDigits = new Image[11];
            for (int i=0; i<11; i++) {
                // The alternate digits come from the second 6px row of their sheet, y 6 to 11, not
                // the first.
                altDigits[i] = Image.createImage(digitSheetAlt, 8*i,6,8,6,0);
            }
        }
        smallDigitSheet = null;
    }

    // ═══════════════════════════════════════════════════════════
    //  Input handling
    // ═══════════════════════════════════════════════════════════

    public final void pause() {
        // Only the deepest active level reads keys on a given call. Each branch below acts on this
        // frame's presses; the cached texts are dropped afterwards and the keys cleared.
        if (inItemList) {
            if (itemSelected) {
                if (confirmPending) {
                    if (errorShown) {
                        // Any key of this group closes the error and the confirm layer together,
                        // going back to the quantity row. Quantity and the cursor stay as they
                        // were.
                        if (keyState.isPressed(65536)
                                || keyState.isPressed(32)
                                || keyState.isPressed(131072)) {
                            errorShown = false;
                            confirmPending = false;
                        }
                    } else {
                        // Keys 16384 or 16 pick choice 0 and keys 32768 or 64 pick choice 1. paint
                        // hands confirmChoice to drawConfirmDialog to show the pick.
                        if (keyState.isPressed(16384)
                                || keyState.isPressed(16)) {
                            confirmChoice = 0;
                        }
                        if (keyState.isPressed(32768)
                                || keyState.isPressed(64)) {
                            confirmChoice = 1;
                        }
                        if (keyState.isPressed(65536)
                                || keyState.isPressed(32)
                                || keyState.isPressed(131072)) {
                            if (confirmChoice == 0) {
                                switch (tabIndex) {
                                    case 0: // Buy mode
                                        switch (subTabIndex) {
                                            case 0:  // Buy weapon
                                                // The check multiplies price by quantity, but the
                                                // deduction below subtracts totalCost. resume
                                                // sets totalCost to the same product every frame, so
                                                // the two agree as long as resume ran after
                                                // the last quantity change. Example: price 150 and
                                                // quantity 3 need 450 gold.
                                                if (shopWeapons[selectedIndex].price * quantity > GameData.getInstance().gold) {
                                                    errorShown = true;
                                                    errorMessage = "金币不足!!";
                                                } else {
                                                    // loadWeapon is called once per unit, so quantity 3
                                                    // makes three calls. Items further down go through a
                                                    // single loadItem call that carries the count.
                                                    for (int i=0; i<quantity; i++) {
                                                        System.out.println("hahaha"+i);
                                                        GameData.getInstance().loadWeapon(shopWeapons[selectedIndex].id, true);
                                                    }
                                                    // A successful purchase clears quantity and
                                                    // totalCost and closes the dialog. The cursor stays
                                                    // on the same entry, ready for another purchase.
                                                    GameData.getInstance().gold -= totalCost;
                                                    quantity = 0;
                                                    totalCost = 0;
                                                    confirmPending = false;
                                                }
                                                break;
                                            case 1:  // Buy equip
                                                // Same check as for weapons, against the equip's
                                                // price. Gold equal to the total passes: price 200,
                                                // quantity 2 and gold 400 leave 0.
                                                if (shopEquips[selectedIndex].price * quantity > GameData.getInstance().gold) {
                                                    errorShown = true;
                                                    errorMessage = "金币不足!!";
                                                } else {
                                                    for (int i=0; i<quantity; i++) {
                                                        GameData.getInstance().loadEquip(shopEquips[selectedIndex].id, true);
                                                    }
                                                    GameData.getInstance().gold -= totalCost;
                                                    quantity = 0;
                                                    totalCost = 0;
                                                    confirmPending = false;
                                                }
                                                break;
                                            case 2:  // Buy item
                                                if (shopItems[selectedIndex].price * quantity > GameData.getInstance().gold) {
                                                    errorShown = true;
                                                    errorMessage = "金币不足!!";
                                                } else {
                                                    // One call with the whole quantity, unlike the
                                                    // per-unit loops used for weapons and equips.
                                                    GameData.getInstance().loadItem(shopItems[selectedIndex].id, quantity, true);
                                                    GameData.getInstance().gold -= totalCost;
                                                    quantity = 0;
                                                    totalCost = 0;
                                                    confirmPending = false;
                                                }
                                                break;
                                        }
                                        break;

                                    case 1: // Sell mode
                                        switch (subTabIndex) {
                                            case 0: // sell weapon
                                                //战斗区
                                                for (byte idx=0; idx < GameData.getInstance().weaponsInHand.length; idx++) {
                                                    if (GameData.getInstance().weaponsInHand[idx] != null
                                                            && ((ShopItem) GameData.getInstance().weaponBag.elementAt(selectedIndex)).id == GameData.getInstance().weaponsInHand[idx].id
                                                            && ((ShopItem) GameData.getInstance().weaponBag.elementAt(selectedIndex)).equipped) {
                                                        confirmPending = true;
                                                        errorShown = true;
                                                        errorMessage = "不能出售";
                                                        break;
                                                    }
                                                }
                                                // errorShown is false on entry to this branch, so it
                                                // is true here only if the loop refused the sale.
                                                // confirmPending stays true so the error dialog
                                                // shows, and the removal is skipped.
                                                if (errorShown) {
                                                    break; //标志已经被装备 不能出售
                                                }
                                                //出售
                                                GameData.getInstance().weaponBag.removeElementAt(selectedIndex);
                                                GameData.getInstance().gold += totalRefund;
                                                // Removal shifts every later entry down one index,
                                                // so the cursor, scroll and text caches go back to
                                                // the top of the list rather than pointing at a
                                                // shifted entry.
                                                selectedIndex = 0;
                                                selectedIndex = 0;
                                                scrollOffset = 0;
                                                cursorRow = 0;
                                                totalRefund = 0;
                                                quantity = 0;
                                                descriptionLines = null;
                                                selectedDescription = null;
                                                selectedName = null;
                                                confirmPending = false;

                                                // When the bag becomes empty, focus drops back to
                                                // the sub-tab menu. Returning here skips the
                                                // cached-text check and KeyInput.clearKeys() at
                                                // the end of this method.
                                                if (GameData.getInstance().weaponBag.size() == 0) {
                                                    itemSelected = false;
                                                    return;
                                                }

                                                break;

                                            case 1: // sell equip
                                                //装备区
                                                for (byte idx=0; idx < GameData.getInstance().equipsInHand.length; idx++) {
                                                    // Equips are refused on an id match against
                                                    // equipsInHand plus an owner other than -1; no
                                                    // equipped flag is read.
                                                    if (GameData.getInstance().equipsInHand[idx] != null
                                                            && ((SaveRecord) GameData.getInstance().equipBag.elementAt(selectedIndex)).id == GameData.getInstance().equipsInHand[idx].id
                                                            && ((SaveRecord) GameData.getInstance().equipBag.elementAt(selectedIndex)).owner != -1) {
                                                        confirmPending = true;
                                                        errorShown = true;
                                                        errorMessage = "不能出售";
                                                        break;
                                                    }
                                                }
                                                if (errorShown) {
                                                    break; //标志已经被装备 不能出售
                                                }
                                                //出售
                                                GameData.getInstance().equipBag.removeElementAt(selectedIndex);
                                                GameData.getInstance().gold += totalRefund;
                                                selectedIndex = 0;
                                                selectedIndex = 0;
                                                scrollOffset = 0;
                                                cursorRow = 0;
                                                totalRefund = 0;
                                                quantity = 0;
                                                descriptionLines = null;
                                                selectedDescription = null;
                                                selectedName = null;
                                                confirmPending = false;

                                                // Same fall-back as for weapons: an empty equip bag
                                                // sends focus back to the sub-tab menu.
                                                if (GameData.getInstance().equipBag.size() == 0) {
                                                    itemSelected = false;
                                                    return;
                                                }
                                                break;

                                            case 2: // sell item
                                                // For bag items the count field holds the stack
                                                // count. The quantity cap, the remaining-count
                                                // display and the partial sale below all read or
                                                // change it.
                                                int stackCount = ((ItemInfo) GameData.getInstance().itemBag.elementAt(selectedIndex)).count;
                                                // Bag items of type 6 are refused. Setting
                                                // confirmPending with errorShown keeps the error
                                                // dialog inside the confirm layer until a confirm
                                                // key dismisses it.
                                                if (((ItemInfo) GameData.getInstance().itemBag.elementAt(selectedIndex)).type == 6) {
                                                    confirmPending = true;
                                                    errorShown = true;
                                                    errorMessage = "不能出售";
                                                    break;
                                                }
                                                // Partial sale while some remain: count 5 and
                                                // quantity 3 leave 2 and keep the cursor in place.
                                                // Selling the whole stack, quantity 5, removes the
                                                // entry and resets the cursor as for weapons.
                                                if (stackCount - quantity>0) {
                                                    ((ItemInfo) GameData.getInstance().itemBag.elementAt(selectedIndex)).count -= quantity;
                                                    // totalRefund here is price/10 times quantity, as
                                                    // resume computed it for the current quantity.
                                                    GameData.getInstance().gold+=totalRefund;
                                                    quantity = 0;
                                                    totalRefund = 0;
                                                    confirmPending = false;
                                                } else {
                                                    GameData.getInstance().itemBag.removeElementAt(selectedIndex);
                                                    GameData.getInstance().gold += totalRefund;
                                                    selectedIndex = 0;
                                                    selectedIndex = 0;
                                                    scrollOffset = 0;
                                                    cursorRow = 0;
                                                    totalRefund = 0;
                                                    quantity = 0;
                                                    descriptionLines = null;
                                                    selectedDescription = null;
                                                    selectedName = null;
                                                    confirmPending = false;

                                                    if (GameData.getInstance().itemBag.size() == 0) {
                                                        itemSelected = false;
                                                        return;
                                                    }
                                                }
                                                break;
                                        }
                                        break;
                                }
                            } else if (confirmChoice == 1) {
                                // Choice 1 only closes the dialog. Quantity, totals and gold are
                                // left as they were.
                                confirmPending = false;
                            }
                        }
                    }
                }
                else {
                    // Set on every frame at this level, so every confirm dialog starts with choice
                    // 1 picked whatever was chosen last time.
                    confirmChoice = 1;
                    switch (tabIndex) {
                        case 0:
                            // Buy mode, for all three sub-tabs: keys 16384 or 16 lower and keys
                            // 32768 or 64 raise quantity, kept within 0 to 10.
                            if (keyState.isPressed(16384)
                                    || keyState.isPressed(16)) {
                                if (quantity > 0) {
                                    quantity--;
                                }
                            }
                            if (keyState.isPressed(32768)
                                    || keyState.isPressed(64)) {
                                if (quantity < 10) {
                                    quantity++;
                                }
                            }
                            break;
                        case 1:
                            // In sell mode only items use a quantity. Weapons and equips sell one
                            // entry at a time and keep quantity at 0.
                            if (subTabIndex == 2) {
                                if (keyState.isPressed(16384)
                                        || keyState.isPressed(16)) {
                                    if (quantity > 0) {
                                        quantity--;
                                    }
                                }
                                if (keyState.isPressed(32768)
                                        || keyState.isPressed(64)) {
                                    // When selling items, the quantity is capped at the stack
                                    // count.
                                    if (quantity < ((ItemInfo) GameData.getInstance().itemBag.elementAt(selectedIndex)).count) {
                                        quantity++;
                                    }
                                }
                            }
                            break;
                    }
                    // Any cursor move drops quantity and both totals and restarts the description
                    // scroll, so a count chosen for one entry never carries over to another.
                    if (keyState.isPressed(4096)
                            || keyState.isPressed(4)) {
                        quantity = 0;
                        totalCost = 0;
                        totalRefund = 0;
                        descScrollIndex = 0;
                        descScrollPixel = 0;
                        descScrolling = false;
                        descScrollTimer = 0;
                        // Moving up inside the list steps the cursor row. On the top visible row
                        // the view scrolls up by one instead.
                        if (selectedIndex > 0) {
                            selectedIndex--;
                            if (cursorRow > 0) {
                                cursorRow--;
                            } else {
                                cursorRow = 0;
                                if (scrollOffset > 0) {
                                    scrollOffset--;
                                }
                            }
                        } else {
                            // Up from the first entry wraps to the last. With 8 entries and 5 rows
                            // this gives selectedIndex 7, scrollOffset 3, cursorRow 4; with 3
                            // entries it gives index 2, offset 0, row 2. The byte casts need
                            // itemCount to be at most 128.
                            if (itemCount < visibleRows) {
                                selectedIndex = (byte)(itemCount - 1);
                                scrollOffset = 0;
                                cursorRow = (byte)(itemCount - 1);
                            } else {
                                selectedIndex = (byte)(itemCount - 1);
                                scrollOffset = (byte)(itemCount - 1 - (visibleRows-1));
                                cursorRow = (byte)(visibleRows-1); //到底了
                            }
                        }
                    }
                    if (keyState.isPressed(8192)
                            || keyState.isPressed(256)) {
                        quantity = 0;
                        totalCost = 0;
                        totalRefund = 0;
                        descScrollIndex = 0;
                        descScrollPixel = 0;
                        descScrolling = false;
                        descScrollTimer = 0;
                        // On the bottom row the cursor stays put and the view scrolls. With 8
                        // entries and 5 rows, moving down from index 4, row 4 gives index 5, row
                        // 4, offset 1. The limit itemCount - visibleRows, here 3, stops it at the
                        // last page.
                        if (selectedIndex < itemCount-1) {
                            selectedIndex++;
                            if (cursorRow < visibleRows-1) {
                                cursorRow++;
                            } else {
                                cursorRow = (byte)(visibleRows-1);
                                if (selectedIndex > (visibleRows-1)) {
                                    if (scrollOffset < itemCount - visibleRows) {
                                        scrollOffset++;
                                    }
                                }
                            }
                        } else {
                            // Down from the last entry wraps back to the first, with the view at
                            // the top.
                            selectedIndex = 0;
                            scrollOffset = 0;
                            cursorRow = 0; //到0点
                        }
                    }
                    if (keyState.isPressed(65536)
                            || keyState.isPressed(32)
                            || keyState.isPressed(131072)) {
                        // The dialog opens only when there is something to trade. Buying needs
                        // quantity above 0. Selling opens at once for weapons and equips but needs
                        // quantity above 0 for items.
                        switch (tabIndex) {
                            case 0:
                                if (quantity > 0) {
                                    confirmPending = true;
                                }
                                break;
                            case 1:
                                if (subTabIndex != 2 || quantity > 0) {
                                    confirmPending = true;
                                }
                                break;
                        }
                    }
                    // Key 262144 backs out to the sub-tab menu and clears the cursor and totals,
                    // so the next list opened starts at the top.
                    if (keyState.isPressed(262144)) {
                        itemSelected = false;
                        selectedIndex = 0;
                        scrollOffset = 0;
                        cursorRow = 0;
                        quantity = 0;
                        totalCost = 0;
                        totalRefund = 0;
                    }
                }
            }
            else {
                // Sub-tab menu: the cursor wraps across slots 0 to 2 in both directions.
                if (keyState.isPressed(16384)
                        || keyState.isPressed(16)) {
                    descScrollIndex = 0;
                    descScrollPixel = 0;
                    descScrolling = false;
                    descScrollTimer = 0;
                    if (menuCursor > 0) {
                        menuCursor--;
                    } else {
                        menuCursor = 2;
                    }
                }
                if (keyState.isPressed(32768)
                        || keyState.isPressed(64)) {
                    descScrollIndex = 0;
                    descScrollPixel = 0;
                    descScrolling = false;
                    descScrollTimer = 0;
                    if (menuCursor < 2) {
                        menuCursor++;
                    } else {
                        menuCursor = 0;
                    }
                }
                // Keys 8192, 256 or 131072 move focus into the list of the current sub-tab. The
                // next resume drops it back out if that list is empty.
                if (keyState.isPressed(8192)
                        || keyState.isPressed(256)
                        || keyState.isPressed(131072)) {
                    itemSelected = true;
                }
                if (keyState.isPressed(262144)) {
                    menuCursor = 0;
                    inItemList = false;
                }
                // Copied on every frame at this level, so the list that resume and drawItemList
                // read always follows the menu cursor.
                subTabIndex = menuCursor;
            }
        }
        else {
            // Top level: key 262144 calls setMoveMode with 4. The next two key groups pick tab 0
            // (buy) or tab 1 (sell), and the last group enters the sub-tab menu.
            if (keyState.isPressed(262144)) {
                GameData.getInstance().setMoveMode((byte) 4);
            }
            if (keyState.isPressed(16384)
                    || keyState.isPressed(16)) {
                tabIndex = 0;
                descScrollIndex = 0;
                descScrollPixel = 0;
                descScrolling = false;
                descScrollTimer = 0;
            }
            if (keyState.isPressed(32768)
                    || keyState.isPressed(64)) {
                tabIndex = 1;
                descScrollIndex = 0;
                descScrollPixel = 0;
                descScrolling = false;
                descScrollTimer = 0;
            }
            if (keyState.isPressed(8192)
                    || keyState.isPressed(256)
                    || keyState.isPressed(131072)) {
                inItemList = true;
            }
        }

        // Dropping the cached texts here makes the next resume rebuild them for whatever the
        // cursor now points at.
        if (keyState.anyKeyPressed()) {
            selectedName = null;
            selectedDescription = null;
            descriptionLines = null;
        }
        // Runs after every test, including the any-key check just above, because all of them read
        // the key state this clears.
        KeyInput.clearKeys();
    }

    // ═══════════════════════════════════════════════════════════
    //  Update
    // ═══════════════════════════════════════════════════════════

    private void updateAnimation() {
        // While track 0 is unfinished, play(0) is called on every frame. Once it is finished,
        // play(0, 1) is called only on frames whose count is a multiple of 50, so the wait is at
        // most 49 frames.
        int tick = KeyInput.getInstance().frameCount;
        if (coinAnim.isFinished(0)) {
            if (tick % 50 == 0) {
                coinAnim.play(0, 1);
            }
        } else {
            coinAnim.play(0);
        }
    }

    /**
     * Refreshes state before drawing: steps the coin animation, sets itemCount and the running
     * total for the current tab and sub-tab, and refills any null name or description cache from
     * selectedIndex. Then it wraps the description into lines.
     */
    public final void resume() {
        updateAnimation();
        switch (tabIndex) {
            case 0: // Buy mode
                switch (subTabIndex) {
                    case 0:  // Weapons
                        // A missing shop array drops focus from the list back to the sub-tab menu.
                        if (shopWeapons != null) {
                            itemCount = shopWeapons.length;
                            if (itemCount > 0) {
                                if (selectedName == null) {
                                    selectedName = shopWeapons[selectedIndex].name;
                                }
                                if (selectedDescription == null) {
                                    selectedDescription = selectedName + "," + shopWeapons[selectedIndex].description;
                                }
                            }
                            // Recomputed on every call as price times quantity, and this is the
                            // value pause deducts. Price 150 and quantity 3 give 450.
                            totalCost = shopWeapons[selectedIndex].price * quantity;
                        } else {
                            itemSelected = false;
                        }
                        break;

                    case 1:  // Armor
                        if (shopEquips != null) {
                            itemCount = shopEquips.length;
                            if (itemCount > 0) {
                                if (selectedName == null) {
                                    selectedName = shopEquips[selectedIndex].name;
                                }
                                if (selectedDescription == null) {
                                    selectedDescription = selectedName + "," +shopEquips[selectedIndex].description;
                                }
                            }
                            totalCost = shopEquips[selectedIndex].price * quantity;
                        } else {
                            itemSelected = false;
                        }
                        break;

                    case 2:  // Items
                        if (shopItems != null) {
                            itemCount = shopItems.length;
                            if (itemCount > 0) {
                                if (selectedName == null) {
                                    selectedName = shopItems[selectedIndex].name;
                                }
                                if (selectedDescription == null) {
                                    selectedDescription = selectedName + "," + shopItems[selectedIndex].description;
                                }
                            }
                            totalCost = shopItems[selectedIndex].price * quantity;
                        } else {
                            itemSelected = false;
                        }
                        break;
                }
                break;

            case 1: // Sell mode
                switch (subTabIndex) {
                    case 0:
                        // Sell lists read the bags live, so a removal made in pause shows up in
                        // itemCount on the next call.
                        itemCount = GameData.getInstance().weaponBag.size();
                        if (itemCount > 0) {
                            if (selectedName == null) {
                                selectedName = ((ShopItem) GameData.getInstance().weaponBag.elementAt(selectedIndex)).name;
                            }
                            if (selectedDescription == null) {
                                selectedDescription = selectedName + "," + ((ShopItem) GameData.getInstance().weaponBag.elementAt(selectedIndex)).description;
                            }
                            // Weapons and equips refund a tenth of the price per entry by integer
                            // division, so price 155 gives 15.
                            totalRefund = ((ShopItem) GameData.getInstance().weaponBag.elementAt(selectedIndex)).price/10;
                        } else {
                            itemSelected = false;
                        }
                        break;
                    case 1:
                        itemCount = GameData.getInstance().equipBag.size();
                        if (itemCount > 0) {
                            if (selectedName == null) {
                                selectedName = ((SaveRecord) GameData.getInstance().equipBag.elementAt(selectedIndex)).name;
                            }
                            if (selectedDescription == null) {
                                selectedDescription = selectedName + "," + ((SaveRecord) GameData.getInstance().equipBag.elementAt(selectedIndex)).description;
                            }
                            totalRefund = ((SaveRecord) GameData.getInstance().equipBag.elementAt(selectedIndex)).price/10;
                        } else {
                            itemSelected = false;
                        }
                        break;
                    case 2:
                        itemCount = GameData.getInstance().itemBag.size();
                        if (itemCount > 0) {
                            if (selectedName == null) {
                                selectedName = ((ItemInfo) GameData.getInstance().itemBag.elementAt(selectedIndex)).name;
                            }
                            if (selectedDescription == null) {
                                selectedDescription = selectedName + "," + ((ItemInfo) GameData.getInstance().itemBag.elementAt(selectedIndex)).description;
                            }
                            // Divides before multiplying, so price 95 and quantity 3 refund 9*3 =
                            // 27, not 28.
                            totalRefund = ((ItemInfo) GameData.getInstance().itemBag.elementAt(selectedIndex)).price/10 * quantity;
                        } else {
                            itemSelected = false;
                        }
                        break;
                }
                break;
        }


        // The wrap width is the 240px logical width less four widths of one sample glyph. That
        // matches paint, which indents two glyph widths and clips to the same width. A 12px glyph
        // gives 192.
        int descWidth = LOGICAL_W - 4 * ImageUtil.font.stringWidth("哈");
        // Wrapped only when the cache is null. pause nulls it on any key press, so wrapping
        // happens once per press rather than on every frame.
        if (descriptionLines == null) {
            descriptionLines = ImageUtil.wrapText(selectedDescription, descWidth);
        }
    }

    // ═══════════════════════════════════════════════════════════
    //  Paint
    // ═══════════════════════════════════════════════════════════

    public final void paint(Graphics graphics) {
        baseY = 10;

        // A frame over the whole logical area is drawn first, so everything after it lies on top.
        GameData.getInstance().drawFrame(graphics, cornerImageB, cornerImageB, frameLine, false, 0,
                0, LOGICAL_W, LOGICAL_H, 1, 2, 8, 0xc4f69, 0x868b);


        // Top decoration
        ImageUtil.drawImage(graphics, decorImage, 10, baseY, Graphics.TOP|Graphics.LEFT);
        ImageUtil.drawRegion(graphics, decorImage, 0, 0, decorImage.getWidth(), decorImage.getHeight(), 2, LOGICAL_W-10, baseY, Graphics.TOP|Graphics.RIGHT);

        // -- Tab select widget --
        int tabH = 0;
        int tabW = 0;
        // The tab size comes from the first sliced selector in compact layout, or from a third of
        // the unsliced strip otherwise; both describe the same frame.
        if (compactLayout) {
            tabW = selectorImages[0].getWidth();
            tabH = selectorImages[0].getHeight();
        } else {
            tabW = selectorStrip.getWidth();
            tabH = selectorStrip.getHeight()/3;
        }

        int tabX0 = 115;

        // Highlight active tab
        graphics.setColor(0xffff);
        // The highlight box reaches 3px beyond the active tab on each side. Buy is drawn
        // right-aligned ending at x 115, so its box starts at 115 - tabW - 3. Sell starts at x
        // 125, so its box starts at 122.
        if (tabIndex == 0) {
            graphics.fillRoundRect(tabX0 - tabW - 3, baseY - 3, tabW + 6, tabH + 6, 8, 8);
        } else if (tabIndex == 1) {
            graphics.fillRoundRect(tabX0 + 7, baseY - 3, tabW + 6, tabH + 6, 8, 8);
        }
        if (compactLayout) {
            ImageUtil.drawImage(graphics, selectorImages[0], tabX0, baseY, Graphics.TOP|Graphics.RIGHT);
            ImageUtil.drawImage(graphics, selectorImages[1], tabX0 + 10, baseY, Graphics.TOP|Graphics.LEFT);
        } else {
            ImageUtil.drawRegion(graphics, selectorStrip, 0,0,tabW,tabH,0, tabX0, baseY, Graphics.TOP|Graphics.RIGHT);
            ImageUtil.drawRegion(graphics, selectorStrip, 0,tabH,tabW,tabH,0,tabX0 + 10, baseY, Graphics.TOP|Graphics.LEFT);
        }

        // Sub-tab selector
        int menuY = baseY + tabH + 10;
        int menuFrameX = 80;

        int arrowBob = 0;
        int borderColor;
        // The focus border and arrow bob mark the sub-tab menu only while the list level is
        // entered but no entry is selected.
        if (inItemList && !itemSelected) {
            borderColor = 0xffff;
            arrowBob = bobOffset();
        } else {
            borderColor = 0xc4f69;
        }
        // The highlight frame moves 30px per menuCursor step, matching the 30px spacing of the
        // buttons drawn below. Cursor 2 puts it at x 80 + 60 - 3 = 137.
        GameData.getInstance().drawFrame(graphics, cornerImageA, cornerImageA, null, true,
                menuFrameX + menuCursor * 30 - 3, menuY - 3, 26, 26, 1, 1, 1,
                borderColor,
                0x868b);

        // Both side arrows move outward by bobOffset, 3px on even frames and not at all on odd
        // ones.
        ImageUtil.drawImage(graphics, arrowIcon, 50 - arrowBob, menuY + 3, Graphics.TOP|Graphics.LEFT);
        ImageUtil.drawRegion(graphics, arrowIcon,0,0, arrowIcon.getWidth(), arrowIcon.getHeight(), 2,200+arrowBob, menuY + 3, Graphics.TOP|Graphics.RIGHT);

        for (int slot = 0; slot < 3; slot++) {
            if (compactLayout) {
                ImageUtil.drawImage(graphics, battleMenuButtons[slot],
                        menuFrameX + slot * (30), menuY,
                        Graphics.TOP|Graphics.LEFT);
            } else {
                // In full layout each button is cut from battleMenuSheet at draw time, using the
                // same rectangles at y 200 + 18*slot that sliceBattleMenu uses.
                if (slot<3) {
                    ImageUtil.drawRegion(graphics, battleMenuSheet, 0,200 + slot * (18),20,18,0, menuFrameX + slot * (30), menuY, Graphics.TOP|Graphics.LEFT);
                }
            }
        }

        // Number of frame-line pieces in each half of the separator. A corner 8px wide gives (112
        // >> 2) + 1 = 29.
        int segmentCount = ((120 - cornerImageA.getWidth()) >> 2) + 1;

        // Item list area
        int listY = baseY + tabH + 30;
        // The highlight follows cursorRow, the on-screen row, rather than selectedIndex, because
        // the list may be scrolled.
        if (itemCount > 0 && itemSelected) {
            graphics.setColor(0xffff);
            graphics.fillRoundRect(28, listY - 2 + cursorRow * ROW_H, LOGICAL_W - 56,
                    ROW_H + 3, 8, 8);
        }

        // Draw idle list row frames
        for (int row = 0; row < visibleRows; row++) {
            GameData.getInstance().drawFrame(graphics, cornerImageA, cornerImageA, null, true, 30, listY + row * ROW_H,
                    LOGICAL_W - 60, ROW_H - 1, 1, 1, 1, 0xc4f69,
                    0x868b);
        }

        // Separator line below the item list
        int descY = listY + (visibleRows + 1) * ROW_H;
        // Pieces are laid from both corners toward the middle, the right-hand run right-aligned so
        // it mirrors the left.
        for (int i = 0; i < segmentCount; i++) {
            ImageUtil.drawRegion(graphics, frameLine, 0, 0, frameLine.getWidth(), frameLine.getHeight(), 3, cornerImageA.getWidth() + i * frameLine.getWidth(), descY, Graphics.TOP|Graphics.LEFT);
            ImageUtil.drawRegion(graphics, frameLine, 0, 0, frameLine.getWidth(), frameLine.getHeight(), 3, LOGICAL_W - cornerImageA.getWidth() - i * frameLine.getWidth(), descY, Graphics.TOP|Graphics.RIGHT);
        }

        // Lines are drawn from x equal to two glyph widths, 10 ticks of pause, 3 rows high.
        // Without wrapped lines, a centred placeholder chosen by the current tab is drawn instead.
        if (descriptionLines != null) {
            drawScrollingText(graphics,
                    descriptionLines,
                    ImageUtil.font.stringWidth("哈哈"),
                    descY + 5, LOGICAL_W - ImageUtil.font.stringWidth("哈哈哈哈"),
                    10, 3,
                    0xffffff);
        } else {
            switch (tabIndex) {
                case 0:
                    ImageUtil.drawOutlinedText(graphics, "物品售罄", LOGICAL_W>>1, descY + 15,
                            0xff0000, 0xffffff,
                            Graphics.TOP | Graphics.HCENTER);
                    break;
                case 1:
                    ImageUtil.drawOutlinedText(graphics, "无", LOGICAL_W>>1, descY + 15,
                            0xff0000, 0xffffff,
                            Graphics.TOP | Graphics.HCENTER);
                    break;
            }
        }


        // Item list
        drawItemList(graphics, 45, listY + 2, ROW_H, visibleRows);

        // Purchase/sell confirmation menu
        if (confirmPending) {
            String confirmMsg = null;
            switch (tabIndex) {
                case 0:
                    confirmMsg = "是否购买？";
                    break;
                case 1:
                    confirmMsg = "是否出售？";
                    break;
            }
            if (errorShown) {
                GameData.getInstance().drawConfirmDialog(graphics, errorMessage, 30, 100, LOGICAL_W - 60, 70,
                        0, true,
                        cornerImageB, frameLine, arrowIcon);
            } else {
                GameData.getInstance().drawConfirmDialog(graphics, confirmMsg, 30, 100, LOGICAL_W - 60, 70,
                        confirmChoice, false,
                        cornerImageB, frameLine, arrowIcon);
            }
        }

        //底部条
        coinAnim.draw(graphics, 0, 20, descY - 3, false);
        ImageUtil.drawImage(graphics, barIcon, 7, descY, Graphics.BOTTOM|Graphics.LEFT);
        ImageUtil.drawImage(graphics, barIcon, LOGICAL_W - 7, descY, Graphics.BOTTOM|Graphics.RIGHT);
        coinAnim.draw(graphics, 0, 20, descY - 3, false);

        if (compactLayout) {
            // Gold at the left in mid-size digits: the sliced frames in compact layout, or the
            // whole sheet with its 8x6 frame size otherwise.
            ImageUtil.drawNumber(graphics, GameData.getInstance().gold, 55, descY-15, midDigits,8,1);
        } else {
            ImageUtil.drawNumber(graphics, GameData.getInstance().gold, 55, descY-15, digitSheetMid,8,6,1);
        }

        // The right-hand number shows totalCost on the buy tab and totalRefund on the sell tab.
        int totalVal = 0;
        switch (tabIndex) {
            case 0: // Buy mode
                totalVal = totalCost;
                break;
            case 1: // Sell mode
                totalVal = totalRefund;
                break;
        }

        if (compactLayout) {
            ImageUtil.drawNumber(graphics, totalVal, LOGICAL_W - (barIcon.getWidth()>>1) - 7, descY - 15, midDigits,8,1);
        } else {
            ImageUtil.drawNumber(graphics, totalVal, LOGICAL_W - (barIcon.getWidth()>>1) - 7, descY - 15, digitSheetMid,8,6,1);
        }


        drawBottomButtons(graphics, true, true);
    }


    /** Auto-scrolling description text */
    private void drawScrollingText(Graphics graphics, String[] lines, int x, int y,
                                    int width, int pauseTicks, int visibleLines, int color) {
        // Clipping to visibleLines rows hides the lines below the box and the part of the top line
        // that has scrolled up past y.
        graphics.setClip(x, y, width, visibleLines * ImageUtil.fontHeight);
        // An index left over from a longer text starts this one again from its first line.
        if (descScrollIndex >= lines.length) {
            descScrollIndex = 0;
            descScrollPixel = 0;
        }
        // Scrolling runs only when there are more lines than fit. The text waits pauseTicks
        // frames, then moves 1px every third tick until a full line height has passed, then
        // advances one line and waits again. With fontHeight 14 that is about 42 ticks of motion
        // per line.
        if (visibleLines < lines.length) {
            descScrollTimer++;
            if (!descScrolling) {
                if (descScrollTimer >= pauseTicks) {
                    descScrolling = true;
                }
            } else {
                if (descScrollTimer % 3 == 0) {
                    descScrollPixel++;
                }
                if (descScrollPixel >= ImageUtil.fontHeight) {
                    descScrolling = false;
                    descScrollIndex++;
                    descScrollPixel = 0;
                    descScrollTimer = 0;
                    if (descScrollIndex == lines.length) {
                        descScrollIndex = 0;
                    }
                }
            }
        }
        graphics.setColor(color);
        // Each line from descScrollIndex on is placed one fontHeight below the one before, all
        // lifted by descScrollPixel. Lines past the box are drawn but cut off by the clip.
        for (int line = descScrollIndex; line < lines.length; line++) {
            graphics.drawString(lines[line], x, y + ImageUtil.fontHeight * (line - descScrollIndex) - descScrollPixel,
                    Graphics.TOP|Graphics.LEFT);
        }
        graphics.setColor(0xffffff);
        // Puts back white and a clip covering the whole logical screen, so later drawing is not
        // cut to the description box.
        graphics.setClip(0, 0, LOGICAL_W, LOGICAL_H);
    }

    /** Draw bottom-left / bottom-right button indicators */
    private void drawBottomButtons(Graphics graphics, boolean showLeft, boolean showRight) {
        // Two separate flags. Config.mirrored decides which frame slot goes on each side (3
        // left and 2 right, or the reverse). The instance compactLayout decides whether the sliced
        // frames or the whole strip are drawn.

        int rightBob = keyState.isPressed(262144) ? 3 : 0;
        int leftBob = keyState.isPressed(131072) ? 3 : 0;

        int frameW = 0;
        int frameH = 0;
        int stripH = 0;
        int stripW = 0;

        // In full layout the frame height is a fifth of the strip, the same split sliceStrips uses
        // for frameImages.
        if (compactLayout) {
            stripW = frameImages[0].getWidth();
            frameW = frameImages[0].getWidth();
            frameH = frameImages[0].getHeight();
        } else {
            frameW = frameStrip.getWidth();
            stripH = frameStrip.getHeight();
            frameH = stripH/5;
        }

        // The decoration is drawn just inside each bar cap at the bottom, the right copy drawn
        // from the same image at the right edge.
        ImageUtil.drawImage(graphics, decorImage, barCapIcon.getWidth()+9, LOGICAL_H-8, Graphics.BOTTOM|Graphics.LEFT);
        ImageUtil.drawRegion(graphics, decorImage, 0, 0, decorImage.getWidth(), decorImage.getHeight(), 2, LOGICAL_W-barCapIcon.getWidth()-9, LOGICAL_H-8, Graphics.BOTTOM|Graphics.RIGHT);
        if (Config.mirrored) {

            if (showLeft) {
                ImageUtil.drawImage(graphics, barCapIcon, 7,LOGICAL_H-8, Graphics.BOTTOM|Graphics.LEFT);
                if (compactLayout) {
                    ImageUtil.drawImage(graphics, frameImages[3], 14 - leftBob, LOGICAL_H - 9 + leftBob, Graphics.BOTTOM|Graphics.LEFT);
                } else {
                    ImageUtil.drawRegion(graphics, frameStrip,0,3*frameH,frameW,frameH,0, 14 - leftBob, LOGICAL_H - 9 + leftBob, Graphics.BOTTOM|Graphics.LEFT);
                }
            }
            if (showRight) {
                ImageUtil.drawImage(graphics, barCapIcon, LOGICAL_W-7,LOGICAL_H-8, Graphics.BOTTOM|Graphics.RIGHT);
                if (compactLayout) {
                    // Anchored BOTTOM|LEFT at LOGICAL_W - 14 - frameW, so its right edge lands at
                    // x 226, 14px from the edge, just as the left indicator starts at x 14.
                    ImageUtil.drawImage(graphics, frameImages[2], LOGICAL_W - 14 + rightBob - frameW, LOGICAL_H - 9 + rightBob, Graphics.BOTTOM|Graphics.LEFT);
                } else {
                    ImageUtil.drawRegion(graphics, frameStrip, 0,2*frameH,frameW,frameH,0,
                            LOGICAL_W - 14 + rightBob - frameW, LOGICAL_H - 9 + rightBob,
                            Graphics.BOTTOM|Graphics.LEFT);
                }
            }
        } else {
            if (showLeft) {
                ImageUtil.drawImage(graphics, barCapIcon, 7,LOGICAL_H-8, Graphics.BOTTOM|Graphics.LEFT);
                if (compactLayout) {
                    ImageUtil.drawImage(graphics, frameImages[2], 14 - leftBob, LOGICAL_H - 9 + leftBob, Graphics.BOTTOM|Graphics.LEFT);
                } else {
                    ImageUtil.drawRegion(graphics, frameStrip, 0,2*frameH,frameW,frameH,0,14 - leftBob, LOGICAL_H - 9 + leftBob, Graphics.BOTTOM|Graphics.LEFT);
                }
            }
            if (showRight) {
                ImageUtil.drawImage(graphics, barCapIcon, LOGICAL_W-7,LOGICAL_H-8, Graphics.BOTTOM|Graphics.RIGHT);
                if (compactLayout) {
                    ImageUtil.drawImage(graphics, frameImages[3], LOGICAL_W - 14 + rightBob - frameW, LOGICAL_H - 9 + rightBob, Graphics.BOTTOM|Graphics.LEFT);
                } else {
                    ImageUtil.drawRegion(graphics, frameStrip, 0,3*frameH,frameW,frameH,0,
                            LOGICAL_W - 14 + rightBob - frameW, LOGICAL_H - 9 + rightBob,
                            Graphics.BOTTOM|Graphics.LEFT);
                }
            }
        }
    }

    /** Draw item list with names, tags, and cursor */
    private void drawItemList(Graphics graphics, int x, int startY, int rowH, int maxRows) {
        if (itemCount > 0) {
            graphics.setColor(0xffffff);

            String itemName = null;
            int drawIndex = 0;
            // idx walks from scrollOffset to the end of the list while drawIndex counts rows. Only
            // the first maxRows rows are painted, so 8 entries at offset 3 with 5 rows draw
            // entries 3 to 7 in rows 0 to 4.
            for (int idx = scrollOffset; idx < itemCount; drawIndex++) {
                switch (tabIndex) {
                    case 0:  // Buy mode
                        switch (subTabIndex) {
                            case 0:
                                if (shopWeapons != null) {
                                    itemName = shopWeapons[idx].name;
                                }
                                break;
                            case 1:
                                if (shopEquips != null) {
                                    itemName = shopEquips[idx].name;
                                }
                                break;
                            case 2:
                                if (shopItems != null) {
                                    itemName = shopItems[idx].name;
                                }
                                break;
                        }
                        break;
                    case 1: // Sell mode
                        switch (subTabIndex) {
                            case 0:
                                if (GameData.getInstance().weaponBag.size() > 0) {
                                    itemName = ((ShopItem) GameData.getInstance().weaponBag.elementAt(idx)).name;
                                }
                                break;
                            case 1:
                                if (GameData.getInstance().equipBag.size() > 0) {
                                    itemName = ((SaveRecord) GameData.getInstance().equipBag.elementAt(idx)).name;
                                }
                                break;
                            case 2:
                                if (GameData.getInstance().itemBag.size() > 0) {
                                    itemName = ((ItemInfo) GameData.getInstance().itemBag.elementAt(idx)).name;
                                }
                                break;
                        }
                        break;
                }
                if (itemName != null) {
                    if (idx < (scrollOffset + maxRows) && drawIndex < maxRows) {
                        graphics.drawString(itemName, x, startY + drawIndex * rowH + Config.textOffsetY, Graphics.TOP|Graphics.LEFT);
                        if (tabIndex == 1) {
                            switch (subTabIndex) {
                                case 0:
                                    // For weapons, each party member whose in-hand weapon has this
                                    // entry's id, while the entry is equipped, gets a tag icon at
                                    // x+100. The icon is picked by the member's id.
                                    for (int i=0; i < GameData.party.length; i++) {
                                        if (GameData.getInstance().weaponsInHand[GameData.party[i].id]
                                                != null) {
                                            if (((ShopItem) GameData.getInstance().weaponBag.elementAt(idx)).id
                                                    == GameData.getInstance().weaponsInHand[GameData.party[i].id].id
                                                    && ((ShopItem) GameData.getInstance().weaponBag.elementAt(idx)).equipped) {
                                                ImageUtil.drawImage(graphics, tagIcons[GameData.party[i].id], x+100, startY+drawIndex*rowH, Graphics.TOP|Graphics.RIGHT);
                                            }
                                        }
                                    }
                                    break;
                                case 1:
                                    for (int i=0; i < GameData.party.length; i++) {
                                        // Equips are tagged by their owner field, which picks the
                                        // icon directly.
                                        if (((SaveRecord) GameData.getInstance().equipBag.elementAt(idx)).owner != -1) {
                                            ImageUtil.drawImage(graphics, tagIcons[((SaveRecord) GameData.getInstance().equipBag.elementAt(idx)).owner], x + 100, startY + drawIndex*rowH, Graphics.TOP|Graphics.RIGHT);
                                        }
                                    }
                                    break;
                            }
                        }
                    }
                }
                idx++;
            }

            // Draw cursor
            graphics.setColor(0x000000ff);
            // The cursor is the selected row's name drawn again in another colour over the same
            // row. It uses cursorRow, which pause keeps in step with scrollOffset.
            if (selectedName != null) {
                graphics.drawString(selectedName, x, startY + cursorRow * rowH + Config.textOffsetY, Graphics.TOP|Graphics.LEFT);

                int iconX = x + 110;
                int rightArrowX = iconX + 30;
                // Centers the quantity digits between the two arrows 30px apart. For example, an
                // arrow height of 10 gives gap 20 and digitOffset 20, so the digits start at
                // iconX + 20 and the right arrow sits at iconX + 30.
                int gap = 30 - arrowIconAlt.getHeight();
                int digitOffset = arrowIconAlt.getHeight() + (gap >> 1);

                switch (tabIndex) {
                    case 0:
                        ImageUtil.drawRegion(graphics, arrowIconAlt, 0,0, arrowIconAlt.getWidth(), arrowIconAlt.getHeight(), 4, iconX - bobOffset(), startY + cursorRow * rowH + 3, Graphics.TOP|Graphics.LEFT);
                        if (compactLayout) {
                            ImageUtil.drawNumber(graphics, quantity, iconX + digitOffset, startY + cursorRow * rowH + 7, smallDigits,6,1);
                        } else {
                            ImageUtil.drawNumber(graphics, quantity, iconX + digitOffset, startY + cursorRow * rowH + 7, smallDigitSheet,6,6,1);
                        }
                        ImageUtil.drawRegion(graphics, arrowIconAlt,0,0, arrowIconAlt.getWidth(), arrowIconAlt.getHeight(), 7, rightArrowX + bobOffset(), startY + cursorRow * rowH + 3,Graphics.TOP|Graphics.LEFT);
                        break;
                    case 1:
                        if (subTabIndex == 2) {
                            // The remaining stack after this sale is drawn left of the arrows:
                            // count 5 with quantity 2 shows 3.
                            int stackCount = ((ItemInfo) GameData.getInstance().itemBag.elementAt(selectedIndex)).count;
                            if (compactLayout) {
                                ImageUtil.drawNumber(graphics, stackCount - quantity, iconX-10, startY + cursorRow * rowH + 7, smallDigits,6,24);
                            } else {
                                ImageUtil.drawNumber(graphics, stackCount - quantity, iconX-10, startY + cursorRow * rowH + 7, smallDigitSheet,6,6,24);
                            }
                            ImageUtil.drawRegion(graphics, arrowIconAlt,0,0, arrowIconAlt.getWidth(), arrowIconAlt.getHeight(), 4, iconX, startY + cursorRow * rowH + 3,Graphics.TOP|Graphics.LEFT);
                            if (compactLayout) {
                                ImageUtil.drawNumber(graphics, quantity, iconX + digitOffset, startY + cursorRow * rowH + 7, smallDigits,6,1);
                            } else {
                                ImageUtil.drawNumber(graphics, quantity, iconX + digitOffset, startY + cursorRow * rowH + 7, smallDigitSheet,6,6,1);
                            }
                            ImageUtil.drawRegion(graphics, arrowIconAlt,0,0, arrowIconAlt.getWidth(), arrowIconAlt.getHeight(), 7, rightArrowX, startY + cursorRow * rowH + 3,Graphics.TOP|Graphics.LEFT);
                        } else {
                            // Weapons and equips in sell mode show a single arrow, which bobs only
                            // once an entry is selected.
                            int offset = 0;
                            if (itemSelected) {
                                offset = bobOffset();
                            }
                            ImageUtil.drawImage(graphics, arrowIcon, iconX + 10 + offset, startY + cursorRow * rowH + 3, Graphics.TOP|Graphics.LEFT);
                        }
                        break;
                }
            }
        }
    }

    /**
     * Returns 3 on even frame counts and 0 on odd ones. Adding it to an x gives the two-frame bob
     * used by the arrows.
     */
    private static int bobOffset() {
        int ticks = KeyInput.getInstance().frameCount;
        int offset = 0;
        if (ticks%2==0) {
            offset=3;
        }
        return offset;
    }
}
