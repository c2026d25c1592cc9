/*
 * Runs a shop screen where the player buys from the shop arrays or sells from the shared
 * inventory, one frame at a time through handleInput, update and paint. Navigation is a ladder of
 * flags: modeChosen fixes buy or sell, inList enters the list of the category chosen by menuIndex,
 * confirming opens a yes/no dialog, and showingMessage puts a notice in place of that dialog.
 * handleInput changes the flags, cursor and quantity, and update then refreshes itemCount, the
 * selected entry's name and wrapped description, and the cost or gain from that state. paint and
 * its helpers draw from the same fields, while gold and the inventory vectors live in the
 * GameState singleton, which purchases and sales change directly.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * init must run before update or paint, because it loads the images, binds the shop arrays and
 * creates the coinAnim that those methods dereference.
 */
public final class ShopPanel implements Screen
{

    /**
     * Digit strip passed to GraphicsUtil.drawNumber for the quantity beside the selected row and,
     * when selling consumables, for the remaining stock.
     */
    public Image quantityDigits;

    /**
     * Digit strip used for both the gold total and the cost or gain figure, which are drawn at
     * descY - 12.
     */
    public Image coinDigits;

    /**
     * Used as both corner images of every frame drawn through GameState.drawFrame; its width also
     * sets where the separator segments start.
     */
    public Image cornerImage;

    /**
     * Corner image handed to GameState.drawDialog for the yes/no dialog and for the notice.
     */
    public Image dialogCorner;

    /**
     * Segment tiled across the separator under the list and also passed to drawDialog.
     */
    public Image frameLine;

    /**
     * Drawn at both ends of the category bar, the right one through drawRegion with transform
     * argument 2, and beside a selected non-consumable when selling; it is also passed to
     * drawDialog.
     */
    public Image arrowImage;

    /**
     * Drawn on each side of the quantity with transform arguments 4 and 7, so the two copies
     * differ in orientation.
     */
    public Image sideArrowImage;

    /**
     * Source sheet for the three category icons; paint cuts 20x18 cells from it, starting at y 200
     * and stepping 18 down per icon.
     */
    private Image battleMenuImage;

    /**
     * Number of list rows on screen. The constructor fixes it at 2, and it bounds cursorRow and
     * scrollTop and sets the frame layout and descY.
     */
    public int visibleRows;

    /**
     * False while the player is on the first buy/sell choice; set once that choice is confirmed.
     */
    public boolean modeChosen;

    /**
     * True while the cursor moves through entries, false while menuIndex picks the category;
     * update clears it when the current list is empty or missing.
     */
    public boolean inList;

    /**
     * True while the yes/no dialog is open; list input is not handled while it is set.
     */
    public boolean confirming;

    /**
     * When set, the notice in message is drawn in place of the yes/no dialog; a key from the first
     * group clears this flag and confirming together.
     */
    public boolean showingMessage;

    /**
     * Text of the notice drawn while showingMessage is set.
     */
    public String message;

    // 0 = buy, 1 = sell
    private byte mode;

    /**
     * Selects the list: 0 uses shopItems or items, 1 uses shopEquipment or equipment, 2 uses
     * shopConsumables or consumables. It is copied from menuIndex every frame while the category
     * bar has focus.
     */
    private byte category;

    /**
     * Animation drawn left of the gold total. init creates it from coinAnimFile and coinAnimDir,
     * so loadImages must set those first.
     */
    public AnimPlayer coinAnim;

    private String coinAnimFile;

    private String coinAnimDir;

    /**
     * Index of the first entry drawn; the moves in handleInput keep selected equal to scrollTop +
     * cursorRow.
     */
    public int scrollTop;

    /**
     * Index of the chosen entry in the current shop array or inventory vector.
     */
    public byte selected;

    /**
     * Screen row of the selection, from 0 to visibleRows - 1; paint places the highlight, the name
     * and the quantity widgets with it.
     */
    public byte cursorRow;

    /**
     * Length of the current list, refreshed by update every frame and read by handleInput for
     * moving and wrapping.
     */
    public int itemCount;

    /**
     * Cached name of the selected entry; handleInput nulls it on any key press and update refills
     * it while it is null.
     */
    public String selectedName;

    /**
     * Name, a comma and the description, built by update while null and then wrapped into
     * infoLines.
     */
    public String selectedInfo;

    /**
     * selectedInfo split by GraphicsUtil.wrapText. null means update must rebuild it; paint shows
     * a fixed caption per mode instead while it is null.
     */
    public String infoLines[];

    public int count;

    /**
     * This and the next two arrays are taken from GameState by reference in loadShopLists and are
     * only read here.
     */
    public ShopItem shopItems[];

    public Equipment shopEquipment[];

    public Consumable shopConsumables[];

    /**
     * Units to buy (0 to 10) or consumables to sell (0 to the stack's count); any cursor move
     * resets it to 0.
     */
    public int quantity;

    /**
     * price * quantity of the selected shop entry. update recomputes it in buy mode, and a
     * purchase subtracts it from gold.
     */
    public int totalCost;

    /**
     * Sale value: a tenth of the price, rounded down, multiplied by quantity only for consumables;
     * e.g. a price of 95 gives 9 per unit.
     */
    public int totalGain;

    /**
     * Category under the bar cursor, 0 to 2, wrapping at both ends.
     */
    public byte menuIndex;

    // 0 = yes, 1 = no
    private byte confirmChoice;

    /**
     * Three owner icons, indexed by a party member's index or by an equipment owner value.
     */
    private Image iconImages[];

    /**
     * Shared KeyInput singleton; handleInput clears its pressed keys at the end of each normal
     * pass.
     */
    private KeyInput input;

    /**
     * Top offset reset to 1 at the start of each paint; every vertical position in the list view
     * is derived from it.
     */
    public int baseY;

    /**
     * First wrapped line shown by drawScrollingText; a cursor move resets it to 0.
     */
    public byte firstLine;

    /**
     * Frame counter for the description scroll. It measures the pause before a line moves and
     * paces the pixel steps.
     */
    public int scrollTimer;

    /**
     * Pixels the text has moved up within the current line, from 0 up to one font height.
     */
    public byte lineOffset;

    /**
     * True while the text is sliding and false during the pause between lines.
     */
    public boolean scrolling;

    /**
     * Only sets defaults and fetches the key singleton; all loading waits for init.
     */
    public ShopPanel()
    {
        visibleRows = 2;
        input = KeyInput.getInstance();
        firstLine = 0;
        scrollTimer = 0;
        lineOffset = 0;
        scrolling = false;
    }

    /**
     * The order matters: loadImages sets coinAnimFile and coinAnimDir, which the AnimPlayer needs
     * next. Only after loading is input.ready set and a collection requested.
     */
    public final void init()
    {
        loadImages();
        loadShopLists();
        coinAnim = new AnimPlayer(coinAnimFile, coinAnimDir);
        input.ready = true;
        System.gc();
    }

    /**
     * Loads the images used by paint and its helpers and sets the coin animation paths that init
     * reads.
     */
    private void loadImages()
    {
        cornerImage = GraphicsUtil.loadImage("/sys/menuElements/coner1.ps");
        dialogCorner = GraphicsUtil.loadImage("/sys/menuElements/coner2.ps");
        GraphicsUtil.loadImage("/sys/menuElements/coner3.ps");
        frameLine = GraphicsUtil.loadImage("/sys/menuElements/frameline.ps");
        quantityDigits = GraphicsUtil.loadImage("/sys/menuElements/nm.ps");
        coinDigits = GraphicsUtil.loadImage("/sys/menuElements/nm1.ps");
        GraphicsUtil.loadImage("/sys/menuElements/nm2.ps");
        arrowImage = GraphicsUtil.loadImage("/sys/menuElements/jiantou1.ps");
        sideArrowImage = GraphicsUtil.loadImage("/sys/menuElements/jiantou2.ps");
        iconImages = new Image[3];
        iconImages[0] = GraphicsUtil.loadImage("/sys/menuElements/yj.ps");
        iconImages[1] = GraphicsUtil.loadImage("/sys/menuElements/nz.ps");
        iconImages[2] = GraphicsUtil.loadImage("/sys/menuElements/ll.ps");
        battleMenuImage = GraphicsUtil.loadImage("/sys/menuElements/battlemenu.ps");
        coinAnimFile = "/sys/menuElements/coin.ani";
        coinAnimDir = "/sys/menuElements/";
    }

    /**
     * Takes the three shop arrays from the GameState singleton.
     */
    private void loadShopLists()
    {
        GameState.getInstance();
        shopItems = GameState.getInstance().shopItems;
        shopEquipment = GameState.getInstance().shopEquipment;
        shopConsumables = GameState.getInstance().shopConsumables;
    }

    /**
     * Leaves all cleanup to GameState.release.
     */
    public final void exit()
    {
        GameState.getInstance().release();
    }

    /**
     * Handles one frame of key presses for the deepest open layer only: the notice, then the
     * dialog, then the list, then the category bar, then the buy/sell choice. Keys are checked in
     * groups of codes, so several codes trigger the same action.
     */
    public final void handleInput()
    {
        if(modeChosen)
        {
            if(inList)
            {
                if(confirming)
                {
                    if(showingMessage)
                    {
                        // A key from this group closes the notice and the dialog together, which
                        // returns to the list.
                        if(input.isPressed(65536) || input.isPressed(32) || input.isPressed(0x20000))
                        {
                            showingMessage = false;
                            confirming = false;
                        }
                    } else
                    {
                        // These two groups set the dialog answer. It starts at 1, because the list
                        // branch sets confirmChoice to 1 on every frame before the dialog opens.
                        if(input.isPressed(16384) || input.isPressed(16))
                            confirmChoice = 0;
                        if(input.isPressed(32768) || input.isPressed(64))
                            confirmChoice = 1;
                        if(input.isPressed(65536) || input.isPressed(32) || input.isPressed(0x20000))
                        {
                            // Only answer 0 changes anything; answer 1 just closes the dialog, in
                            // the final else branch.
                            if(confirmChoice == 0)
                            {
                                switch(mode)
                                {
                                case 0:
                                    switch(category)
                                    {
                                    case 0:
                                        // Compares price * quantity with gold before spending.
                                        // E.g. price 30, quantity 4 and gold 100 gives 120 > 100,
                                        // so the notice appears and nothing is bought. The amount
                                        // actually taken is totalCost, which update computes the
                                        // same way.
                                        if(shopItems[selected].price * quantity > GameState.getInstance().gold)
                                        {
                                            showingMessage = true;
                                            message = "\u91D1\u5E01\u4E0D\u8DB3!!";
                                        } else
                                        {
                                            // Items are added with one call per unit, whereas
                                            // consumables take the whole quantity in a single
                                            // call.
                                            for(int i = 0; i < quantity; i++)
                                            {
                                                System.out.println((new StringBuffer()).append("hahaha").append(i).toString());
                                                GameState.getInstance().addItem(shopItems[selected].id, true);
                                            }

                                            // Clearing quantity and totalCost leaves the selection
                                            // in place, ready for another purchase.
                                            GameState.getInstance().gold -= totalCost;
                                            quantity = 0;
                                            totalCost = 0;
                                            confirming = false;
                                        }
                                        break;

                                    case 1:
                                        if(shopEquipment[selected].price * quantity > GameState.getInstance().gold)
                                        {
                                            showingMessage = true;
                                            message = "\u91D1\u5E01\u4E0D\u8DB3!!";
                                        } else
                                        {
                                            for(int i = 0; i < quantity; i++)
                                                GameState.getInstance().addEquipment(shopEquipment[selected].id, true);

                                            GameState.getInstance().gold -= totalCost;
                                            quantity = 0;
                                            totalCost = 0;
                                            confirming = false;
                                        }
                                        break;

                                    case 2:
                                        if(shopConsumables[selected].price * quantity > GameState.getInstance().gold)
                                        {
                                            showingMessage = true;
                                            message = "\u91D1\u5E01\u4E0D\u8DB3!!";
                                        } else
                                        {
                                            // A consumable is added as one call carrying the full
                                            // quantity.
                                            GameState.getInstance().addConsumable(shopConsumables[selected].id, quantity, true);
                                            GameState.getInstance().gold -= totalCost;
                                            quantity = 0;
                                            totalCost = 0;
                                            confirming = false;
                                        }
                                        break;
                                    }
                                    break;

                                case 1:
                                    switch(category)
                                    {
                                    case 0:
                                        // equipped items cannot be sold
                                        for(byte i = 0; i < GameState.getInstance().equippedItems.length; i++)
                                        {
                                            // An item is blocked when some equippedItems slot
                                            // holds the same id and the inventory entry is flagged
                                            // equipped. The break leaves only the loop, so the
                                            // showingMessage test below ends the case.
                                            if(GameState.getInstance().equippedItems[i] != null && ((ShopItem)GameState.getInstance().items.elementAt(selected)).id == GameState.getInstance().equippedItems[i].id && ((ShopItem)GameState.getInstance().items.elementAt(selected)).equipped)
                                            {
                                                confirming = true;
                                                showingMessage = true;
                                                message = "\u4E0D\u80FD\u51FA\u552E";
                                                break;
                                            }
                                        }

                                        // showingMessage is false on entry to this branch, so at
                                        // this point it tells whether the loop found a match.
                                        if(showingMessage)
                                            break;
                                        // Selling an item or piece of equipment removes the whole
                                        // entry whatever the quantity. The cursor returns to the
                                        // top because the entries after it shift down by one.
                                        GameState.getInstance().items.removeElementAt(selected);
                                        GameState.getInstance().gold += totalGain;
                                        selected = 0;
                                        selected = 0;
                                        scrollTop = 0;
                                        cursorRow = 0;
                                        totalGain = 0;
                                        quantity = 0;
                                        infoLines = null;
                                        selectedInfo = null;
                                        selectedName = null;
                                        confirming = false;
                                        // An emptied inventory sends the view back to the category
                                        // bar and returns at once, before the shared key handling
                                        // at the end of the method.
                                        if(GameState.getInstance().items.size() == 0)
                                        {
                                            inList = false;
                                            return;
                                        }
                                        break;

                                    case 1:
                                        for(byte i = 0; i < GameState.getInstance().equippedGear.length; i++)
                                        {
                                            // Equipment is blocked when its id matches an
                                            // equippedGear slot and its owner is not -1.
                                            if(GameState.getInstance().equippedGear[i] != null && ((Equipment)GameState.getInstance().equipment.elementAt(selected)).id == GameState.getInstance().equippedGear[i].id && ((Equipment)GameState.getInstance().equipment.elementAt(selected)).owner != -1)
                                            {
                                                confirming = true;
                                                showingMessage = true;
                                                message = "\u4E0D\u80FD\u51FA\u552E";
                                                break;
                                            }
                                        }

                                        if(showingMessage)
                                            break;
                                        // Same removal and cursor reset as for items, applied to
                                        // the equipment vector.
                                        GameState.getInstance().equipment.removeElementAt(selected);
                                        GameState.getInstance().gold += totalGain;
                                        selected = 0;
                                        selected = 0;
                                        scrollTop = 0;
                                        cursorRow = 0;
                                        totalGain = 0;
                                        quantity = 0;
                                        infoLines = null;
                                        selectedInfo = null;
                                        selectedName = null;
                                        confirming = false;
                                        if(GameState.getInstance().equipment.size() == 0)
                                        {
                                            inList = false;
                                            return;
                                        }
                                        break;

                                    case 2:
                                    {
                                        // The stack size is read first so the split below can
                                        // compare it with quantity.
                                        int stock = ((Consumable)GameState.getInstance().consumables.elementAt(selected)).count;
                                        // Consumables of type 6 are refused with the same notice
                                        // as equipped items.
                                        if(((Consumable)GameState.getInstance().consumables.elementAt(selected)).type == 6)
                                        {
                                            confirming = true;
                                            showingMessage = true;
                                            message = "\u4E0D\u80FD\u51FA\u552E";
                                            break;
                                        }
                                        // Selling less than the whole stack only lowers count and
                                        // keeps the selection; e.g. stock 5 and quantity 3 leaves
                                        // 2. Selling all of it (5 - 5 = 0) removes the entry and
                                        // resets the cursor, as the other categories do.
                                        if(stock - quantity > 0)
                                        {
                                            ((Consumable)GameState.getInstance().consumables.elementAt(selected)).count -= quantity;
                                            GameState.getInstance().gold += totalGain;
                                            quantity = 0;
                                            totalGain = 0;
                                            confirming = false;
                                        } else
                                        {
                                            GameState.getInstance().consumables.removeElementAt(selected);
                                            GameState.getInstance().gold += totalGain;
                                            selected = 0;
                                            selected = 0;
                                            scrollTop = 0;
                                            cursorRow = 0;
                                            totalGain = 0;
                                            quantity = 0;
                                            infoLines = null;
                                            selectedInfo = null;
                                            selectedName = null;
                                            confirming = false;
                                            if(GameState.getInstance().consumables.size() == 0)
                                            {
                                                inList = false;
                                                return;
                                            }
                                        }
                                        break;
                                    }
                                    }
                                    break;
                                }
                            } else
                            if(confirmChoice == 1)
                                confirming = false;
                        }
                    }
                } else
                {
                    // Runs on every frame in the list, so each new dialog opens with answer 1.
                    confirmChoice = 1;
                    switch(mode)
                    {
                    default:
                        break;

                    case 0:
                        // A purchase allows from 0 to 10 units.
                        if((input.isPressed(16384) || input.isPressed(16)) && quantity > 0)
                            quantity--;
                        if((input.isPressed(32768) || input.isPressed(64)) && quantity < 10)
                            quantity++;
                        break;

                    case 1:
                        // In sell mode only consumables take a quantity; items and equipment sell
                        // one whole entry at a time.
                        if(category == 2)
                        {
                            if((input.isPressed(16384) || input.isPressed(16)) && quantity > 0)
                                quantity--;
                            // The sell quantity is capped by the stack's count.
                            if((input.isPressed(32768) || input.isPressed(64)) && quantity < ((Consumable)GameState.getInstance().consumables.elementAt(selected)).count)
                                quantity++;
                        }
                        break;
                    }
                    // Moving up clears quantity, the totals and the text scroll, then steps the
                    // selection back. Above the first entry it wraps to the last; e.g. with 5
                    // entries and 2 rows it sets selected 4, scrollTop 3 and cursorRow 1.
                    if(input.isPressed(4096) || input.isPressed(4))
                    {
                        quantity = 0;
                        totalCost = 0;
                        totalGain = 0;
                        firstLine = 0;
                        lineOffset = 0;
                        if(selected > 0)
                        {
                            selected--;
                            if(cursorRow > 0)
                                cursorRow--;
                            else
                            {
                                cursorRow = 0;
                                if(scrollTop > 0)
                                    scrollTop--;
                            }
                        } else
                        if(itemCount < visibleRows)
                        {
                            // With fewer entries than rows the whole list fits, so the view does
                            // not scroll.
                            selected = (byte)(itemCount - 1);
                            scrollTop = 0;
                            cursorRow = (byte)(itemCount - 1);
                        } else
                        {
                            selected = (byte)(itemCount - 1);
                            scrollTop = (byte)(itemCount - 1 - (visibleRows - 1));
                            cursorRow = (byte)(visibleRows - 1);
                        }
                    }
                    // Moving down mirrors moving up: the cursor moves until it reaches the last
                    // visible row, then scrollTop advances, and past the last entry everything
                    // wraps to 0.
                    if(input.isPressed(8192) || input.isPressed(256))
                    {
                        quantity = 0;
                        totalCost = 0;
                        totalGain = 0;
                        firstLine = 0;
                        lineOffset = 0;
                        if(selected < itemCount - 1)
                        {
                            selected++;
                            if(cursorRow < visibleRows - 1)
                                cursorRow++;
                            else
                            {
                                cursorRow = (byte)(visibleRows - 1);
                                // With cursorRow on the last row and selected still below
                                // itemCount, both tests hold here, so the view scrolls by one and
                                // selected stays equal to scrollTop + cursorRow.
                                if(selected > visibleRows - 1 && scrollTop < itemCount - visibleRows)
                                    scrollTop++;
                            }
                        } else
                        {
                            selected = 0;
                            scrollTop = 0;
                            cursorRow = 0;
                        }
                    }
                    // Buying, and selling consumables, need a non-zero quantity to open the
                    // dialog; the other sales open it directly.
                    if(input.isPressed(65536) || input.isPressed(32) || input.isPressed(0x20000))
                    {
                        if(mode == 0)
                        {
                            if(quantity > 0)
                                confirming = true;
                        } else
                        if(mode == 1 && (category != 2 || quantity > 0))
                            confirming = true;
                    }
                    // This code leaves the list for the category bar and clears the selection and
                    // the totals.
                    if(input.isPressed(0x40000))
                    {
                        inList = false;
                        selected = 0;
                        scrollTop = 0;
                        cursorRow = 0;
                        quantity = 0;
                        totalCost = 0;
                        totalGain = 0;
                    }
                }
            } else
            {
                // On the category bar, two key groups step menuIndex through 0 to 2 with
                // wrap-around.
                if(input.isPressed(16384) || input.isPressed(16))
                    if(menuIndex > 0)
                        menuIndex--;
                    else
                        menuIndex = 2;
                if(input.isPressed(32768) || input.isPressed(64))
                    if(menuIndex < 2)
                        menuIndex++;
                    else
                        menuIndex = 0;
                // Enters the list; update then fills itemCount and clears inList again if the list
                // is empty.
                if(input.isPressed(8192) || input.isPressed(256) || input.isPressed(0x20000))
                    inList = true;
                // Goes back to the buy/sell choice and resets the bar to its first category.
                if(input.isPressed(0x40000))
                {
                    menuIndex = 0;
                    modeChosen = false;
                }
                // Runs on every frame in this branch, so category follows the bar before the list
                // is even entered.
                category = menuIndex;
            }
        } else
        {
            // On the buy/sell choice, this code leaves the shop through GameState.changeScreen;
            // the next two groups set mode and the last one confirms it.
            if(input.isPressed(0x40000))
                GameState.getInstance().changeScreen((byte)4);
            if(input.isPressed(4096) || input.isPressed(4))
                mode = 0;
            if(input.isPressed(8192) || input.isPressed(256))
                mode = 1;
            if(input.isPressed(65536) || input.isPressed(32) || input.isPressed(0x20000))
                modeChosen = true;
        }
        // Any key drops the cached name, description and wrapped lines, so update rebuilds them
        // for the current selection.
        if(input.anyKeyPressed())
        {
            selectedName = null;
            selectedInfo = null;
            infoLines = null;
        }
        // Clears the pressed keys so that each press is handled only once.
        KeyInput.clearKeys();
    }

    /**
     * While idle, the coin animation starts only on frames whose count is a multiple of 50, such
     * as 50 or 100; while it plays, it advances one step per call.
     */
    private void updateCoinAnim()
    {
        int tickCount = KeyInput.getInstance().frameCount;
        if(coinAnim.isIdle(0))
        {
            if(tickCount % 50 == 0)
                coinAnim.play(0, 1);
        } else
        {
            coinAnim.update(0);
        }
    }

    /**
     * Recomputes the view state for the current mode and category: itemCount, the cached name and
     * description when they are cleared, and totalCost in buy mode or totalGain in sell mode. It
     * finishes by wrapping the description into infoLines if they were cleared.
     */
    public final void update()
    {
        updateCoinAnim();
        switch(mode)
        {
        case 0:
            switch(category)
            {
            default:
                break;

            case 0:
                // A missing shop array sends the view back to the category bar.
                if(shopItems != null)
                {
                    itemCount = shopItems.length;
                    if(itemCount > 0)
                    {
                        if(selectedName == null)
                            selectedName = shopItems[selected].name;
                        if(selectedInfo == null)
                            selectedInfo = (new StringBuffer()).append(selectedName).append(",").append(shopItems[selected].description).toString();
                    }
                    // totalCost follows quantity on every frame; e.g. price 25 and quantity 3 give
                    // 75.
                    totalCost = shopItems[selected].price * quantity;
                } else
                {
                    inList = false;
                }
                break;

            case 1:
                if(shopEquipment != null)
                {
                    itemCount = shopEquipment.length;
                    if(itemCount > 0)
                    {
                        if(selectedName == null)
                            selectedName = shopEquipment[selected].name;
                        if(selectedInfo == null)
                            selectedInfo = (new StringBuffer()).append(selectedName).append(",").append(shopEquipment[selected].description).toString();
                    }
                    totalCost = shopEquipment[selected].price * quantity;
                } else
                {
                    inList = false;
                }
                break;

            case 2:
                if(shopConsumables != null)
                {
                    itemCount = shopConsumables.length;
                    if(itemCount > 0)
                    {
                        if(selectedName == null)
                            selectedName = shopConsumables[selected].name;
                        if(selectedInfo == null)
                            selectedInfo = (new StringBuffer()).append(selectedName).append(",").append(shopConsumables[selected].description).toString();
                    }
                    totalCost = shopConsumables[selected].price * quantity;
                } else
                {
                    inList = false;
                }
                break;
            }
            break;

        case 1:
            switch(category)
            {
            case 0:
                // The sell lists are the GameState inventory vectors, so their size shrinks as
                // entries are sold.
                itemCount = GameState.getInstance().items.size();
                if(itemCount > 0)
                {
                    if(selectedName == null)
                        selectedName = ((ShopItem)GameState.getInstance().items.elementAt(selected)).name;
                    if(selectedInfo == null)
                        selectedInfo = (new StringBuffer()).append(selectedName).append(",").append(((ShopItem)GameState.getInstance().items.elementAt(selected)).description).toString();
                    // Items and equipment sell for a tenth of the price, rounded down, whatever
                    // the quantity.
                    totalGain = ((ShopItem)GameState.getInstance().items.elementAt(selected)).price / 10;
                } else
                {
                    inList = false;
                }
                break;

            case 1:
                itemCount = GameState.getInstance().equipment.size();
                if(itemCount > 0)
                {
                    if(selectedName == null)
                        selectedName = ((Equipment)GameState.getInstance().equipment.elementAt(selected)).name;
                    if(selectedInfo == null)
                        selectedInfo = (new StringBuffer()).append(selectedName).append(",").append(((Equipment)GameState.getInstance().equipment.elementAt(selected)).description).toString();
                    totalGain = ((Equipment)GameState.getInstance().equipment.elementAt(selected)).price / 10;
                } else
                {
                    inList = false;
                }
                break;

            case 2:
                itemCount = GameState.getInstance().consumables.size();
                if(itemCount > 0)
                {
                    if(selectedName == null)
                        selectedName = ((Consumable)GameState.getInstance().consumables.elementAt(selected)).name;
                    if(selectedInfo == null)
                        selectedInfo = (new StringBuffer()).append(selectedName).append(",").append(((Consumable)GameState.getInstance().consumables.elementAt(selected)).description).toString();
                    // Consumables multiply the per-unit tenth by quantity; e.g. price 48 and
                    // quantity 3 give (48 / 10) * 3 = 12.
                    totalGain = (((Consumable)GameState.getInstance().consumables.elementAt(selected)).price / 10) * quantity;
                } else
                {
                    inList = false;
                }
                break;
            }
            break;
        }
        // The wrap width is the 128-pixel screen minus four times the width of a one-glyph string.
        int textWidth = 128 - 4 * GraphicsUtil.font.stringWidth("\u54C8");
        if(infoLines == null)
            infoLines = GraphicsUtil.wrapText(selectedInfo, textWidth);
    }

    /**
     * Fills the 128x160 screen, then draws either the buy/sell choice or, once modeChosen is set,
     * the category bar, the list frames, the description, gold and the total, with the dialog on
     * top while confirming. Soft key labels are drawn last in both cases.
     */
    public final void paint(Graphics g)
    {
        baseY = 1;
        g.setColor(806761);
        g.fillRect(0, 0, 128, 160);
        // Row of the category bar; with baseY 1, y is 11.
        int y = baseY + 0 + 10;
        if(modeChosen)
        {
            int borderColor = 0xFFFF;
            int blink = getBlinkOffset();
            GameState.getInstance();
            // The bar cursor frame steps 30 pixels per category and sits 3 pixels outside the icon
            // drawn at 24 + menuIndex * 30.
            GameState.drawFrame(g, cornerImage, cornerImage, null, true, (24 + menuIndex * 30) - 3, y - 3, 26, 26, 1, 1, 1, borderColor, 34443);
            // Both arrows shift by getBlinkOffset, the left one by -3 and the right one by +3, so
            // on even frames they move 3 pixels outward.
            GraphicsUtil.drawImage(g, arrowImage, 9 - blink, y + 3, 20);
            GraphicsUtil.drawRegion(g, arrowImage, 0, 0, arrowImage.getWidth(), arrowImage.getHeight(), 2, 119 + blink, y + 3, 24);
            for(int i = 0; i < 3; i++)
                GraphicsUtil.drawRegion(g, battleMenuImage, 0, 200 + i * 18, 20, 18, 0, 24 + i * 30, y, 20);

            // Number of segments drawn from each side of the separator. The subtraction happens
            // before the shift, so it is (64 - corner width) / 4 + 1; e.g. a 20-pixel corner gives
            // 12.
            int segmentCount = (64 - cornerImage.getWidth() >> 2) + 1;
            int frameY = baseY + 0 + 30;
            // The highlight behind the selected row appears only inside the list, 26 pixels per
            // row.
            if(itemCount > 0 && inList)
            {
                g.setColor(0xFFFF);
                g.fillRoundRect(0, (frameY - 2) + cursorRow * 26, 128, 29, 8, 8);
            }
            // One frame per visible row, each 25 high and 26 pixels apart.
            for(int i = 0; i < visibleRows; i++)
            {
                GameState.getInstance();
                GameState.drawFrame(g, cornerImage, cornerImage, null, true, 2, frameY + i * 26, 124, 25, 1, 1, 1, 806761, 34443);
            }

            // With baseY 1 and 2 rows, frameY is 31, listEndY is 109 and descY is 99.
            int listEndY = frameY + (visibleRows + 1) * 26;
            // The separator and description start 10 pixels above the end of a third row slot;
            // gold and the total sit 12 pixels above that line.
            int descY = listEndY - 10;
            // Each pass draws one segment from the left and one from the right, both moving toward
            // the middle.
            for(int i = 0; i < segmentCount; i++)
            {
                GraphicsUtil.drawRegion(g, frameLine, 0, 0, frameLine.getWidth(), frameLine.getHeight(), 3, cornerImage.getWidth() + i * frameLine.getWidth(), descY, 20);
                GraphicsUtil.drawRegion(g, frameLine, 0, 0, frameLine.getWidth(), frameLine.getHeight(), 3, (128 - cornerImage.getWidth()) - i * frameLine.getWidth(), descY, 24);
            }

            // The description is indented by the width of a two-glyph string and limited to two
            // visible lines. Without wrapped lines, a fixed caption per mode is shown instead.
            if(infoLines != null)
            {
                int textX = GraphicsUtil.font.stringWidth("\u54C8\u54C8");
                int visibleLines = 2;
                drawScrollingText(g, infoLines, textX, descY + 5, 128 - GraphicsUtil.font.stringWidth("\u54C8\u54C8\u54C8\u54C8"), 10, visibleLines, 0xffffff);
            } else
            {
                switch(mode)
                {
                case 0:
                    GraphicsUtil.drawOutlinedText(g, "\u7269\u54C1\u552E\u7F44", 64, descY + 15, 0xff0000, 0xffffff, 17);
                    break;

                case 1:
                    GraphicsUtil.drawOutlinedText(g, "\u65E0", 64, descY + 15, 0xff0000, 0xffffff, 17);
                    break;
                }
            }
            // Names are drawn after the frames and the highlight, so they appear on top.
            drawList(g, 7, frameY + 2, 26, visibleRows);
            coinAnim.draw(g, 0, 5, descY - 3, false);
            // Gold is drawn at x 40 with the same digit strip that shows the total at x 98.
            GraphicsUtil.drawNumber(g, GameState.getInstance().gold, 40, descY - 12, coinDigits, 8, 6, 1);
            // The dialog is drawn after the list so it covers it. The notice takes the dialog's
            // place and passes 0 as the choice.
            if(confirming)
            {
                String msg = null;
                switch(mode)
                {
                case 0:
                    msg = "\u662F\u5426\u8D2D\u4E70\uFF1F";
                    break;

                case 1:
                    msg = "\u662F\u5426\u51FA\u552E\uFF1F";
                    break;
                }
                if(showingMessage)
                {
                    GameState.getInstance();
                    GameState.drawDialog(g, message, 0, 20, 128, 80, 0, true, dialogCorner, frameLine, arrowImage);
                } else
                {
                    GameState.getInstance();
                    GameState.drawDialog(g, msg, 0, 20, 128, 80, confirmChoice, false, dialogCorner, frameLine, arrowImage);
                }
            }
            // Buy mode shows totalCost and sell mode shows totalGain.
            int totalValue = 0;
            switch(mode)
            {
            case 0:
                totalValue = totalCost;
                break;

            case 1:
                totalValue = totalGain;
                break;
            }
            GraphicsUtil.drawNumber(g, totalValue, 98, descY - 12, coinDigits, 8, 6, 1);
        } else
        if(!modeChosen)
        {
            // Both labels are first drawn in white, then the one matching mode is drawn again in
            // color 255 over it.
            g.setColor(0xffffff);
            g.drawString("\u8D2D\u4E70", 64, 50, 17);
            g.drawString("\u5356\u51FA", 64, 80, 17);
            g.setColor(0xffff);
            if(mode == 0)
            {
                g.setColor(255);
                g.drawString("\u8D2D\u4E70", 64, 50, 17);
            } else
            if(mode == 1)
            {
                g.setColor(255);
                g.drawString("\u5356\u51FA", 64, 80, 17);
            }
        }
        // Both soft key labels are always requested.
        drawSoftKeys(g, true, true);
    }

    // scrolls the text up one line at a time when it has more lines than fit
    private void drawScrollingText(Graphics g, String lines[], int x, int y, int width, int delay, int lineCount, int fontColor)
    {
        // The clip lets only lineCount lines show, which hides the later lines and cuts the
        // sliding line at the edges; it is reset to the full screen at the end.
        g.setClip(x, y, width, lineCount * GraphicsUtil.fontHeight);
        // A line index left over from a longer text starts this one again from its first line.
        if(firstLine >= lines.length)
        {
            firstLine = 0;
            lineOffset = 0;
        }
        // Only text longer than lineCount scrolls. After delay frames of pause, lineOffset grows
        // by 1 every third frame until it reaches one font height, and then the next line becomes
        // the top one. E.g. with delay 10 and a 12-pixel font, each line waits 10 frames and
        // slides for about 36.
        if(lineCount < lines.length)
        {
            scrollTimer++;
            if(!scrolling)
            {
                if(scrollTimer >= delay)
                    scrolling = true;
            } else
            {
                if(scrollTimer % 3 == 0)
                    lineOffset++;
                if(lineOffset >= GraphicsUtil.fontHeight)
                {
                    scrolling = false;
                    firstLine++;
                    lineOffset = 0;
                    scrollTimer = 0;
                    // After the last line has scrolled away, the text starts over from its first
                    // line.
                    if(firstLine == lines.length)
                        firstLine = 0;
                }
            }
        }
        g.setColor(fontColor);
        // Draws every line from firstLine onward, shifted up by lineOffset; the clip hides the
        // lines that fall outside it.
        for(int i = firstLine; i < lines.length; i++)
            g.drawString(lines[i], x, (y + GraphicsUtil.fontHeight * (i - firstLine)) - lineOffset, 20);

        g.setColor(0xffffff);
        g.setClip(0, 0, 128, 160);
    }

    /**
     * Settings.swapSoftKeys decides which bottom corner gets each of the two labels; each flag
     * controls whether its label is drawn at all.
     */
    private void drawSoftKeys(Graphics g, boolean leftSoftKey, boolean rightSoftKey)
    {
        if(Settings.swapSoftKeys)
        {
            if(leftSoftKey)
            {
                g.setColor(0xffffff);
                g.drawString("\u8FD4\u56DE", 5, 159, 36);
            }
            if(rightSoftKey)
            {
                g.setColor(0xffffff);
                g.drawString("\u786E\u5B9A", 123, 159, 40);
            }
        } else
        {
            if(leftSoftKey)
            {
                g.setColor(0xffffff);
                g.drawString("\u786E\u5B9A", 5, 159, 36);
            }
            if(rightSoftKey)
            {
                g.setColor(0xffffff);
                g.drawString("\u8FD4\u56DE", 123, 159, 40);
            }
        }
    }

    /**
     * This draws rows from scrollTop onward, but only the first maxRows of them. The selected
     * row is then drawn again in blue over the white names.
     */
    private void drawList(Graphics g, int x, int y, int rowHeight, int maxRows)
    {
        // Walks from scrollTop to the end of the list but draws only while row < maxRows; the name
        // lookups still run for the remaining entries.
        if(itemCount > 0)
        {
            g.setColor(0xffffff);
            String name = null;
            int row = 0;
            for(int i = scrollTop; i < itemCount; i++)
            {
                switch(mode)
                {
                case 0:
                    switch(category)
                    {
                    case 0:
                        if(shopItems != null)
                            name = shopItems[i].name;
                        break;

                    case 1:
                        if(shopEquipment != null)
                            name = shopEquipment[i].name;
                        break;

                    case 2:
                        if(shopConsumables != null)
                            name = shopConsumables[i].name;
                        break;
                    }
                    break;

                case 1:
                    switch(category)
                    {
                    case 0:
                        if(GameState.getInstance().items.size() > 0)
                            name = ((ShopItem)GameState.getInstance().items.elementAt(i)).name;
                        break;

                    case 1:
                        if(GameState.getInstance().equipment.size() > 0)
                            name = ((Equipment)GameState.getInstance().equipment.elementAt(i)).name;
                        break;

                    case 2:
                        if(GameState.getInstance().consumables.size() > 0)
                            name = ((Consumable)GameState.getInstance().consumables.elementAt(i)).name;
                        break;
                    }
                    break;
                }
                // The two bounds agree, because row counts up from 0 as i counts up from
                // scrollTop.
                if(name != null && i < scrollTop + maxRows && row < maxRows)
                {
                    g.drawString(name, x, y + row * rowHeight + Settings.textOffsetY, 20);
                    if(mode == 1)
                    {
                        // mark items in use with the owner's icon
                        switch(category)
                        {
                        case 0:
                            // An item gets the icon of each party member whose equippedItems slot,
                            // indexed by that member's index, holds the same id, as long as the
                            // item is flagged equipped.
                            for(int c = 0; c < GameState.party.length; c++)
                                if(GameState.getInstance().equippedItems[GameState.party[c].index] != null && ((ShopItem)GameState.getInstance().items.elementAt(i)).id == GameState.getInstance().equippedItems[GameState.party[c].index].id && ((ShopItem)GameState.getInstance().items.elementAt(i)).equipped)
                                    GraphicsUtil.drawImage(g, iconImages[GameState.party[c].index], x + 100, y + row * rowHeight, 24);

                            break;

                        case 1:
                            // Equipment shows the icon chosen by its owner value whenever owner is
                            // not -1; the loop repeats that drawing once per party member.
                            for(int c = 0; c < GameState.party.length; c++)
                                if(((Equipment)GameState.getInstance().equipment.elementAt(i)).owner != -1)
                                    GraphicsUtil.drawImage(g, iconImages[((Equipment)GameState.getInstance().equipment.elementAt(i)).owner], x + 100, y + row * rowHeight, 24);

                            break;
                        }
                    }
                }
                row++;
            }

            g.setColor(0xff);
            // The selected name is redrawn at cursorRow, together with the quantity widgets, once
            // update has filled selectedName.
            if(selectedName != null)
            {
                g.drawString(selectedName, x, y + cursorRow * rowHeight + Settings.textOffsetY, 20);
                int dataX = x + 80;
                int stockX = dataX - 10;
                // The arrow's height plus half of what remains of a 30-pixel gap; e.g. an 8-pixel
                // arrow gives 8 + 11 = 19.
                int numberOffset = sideArrowImage.getHeight() + (30 - sideArrowImage.getHeight() >> 1);
                switch(mode)
                {
                case 0:
                    // In buy mode the arrows around the quantity shift 3 pixels outward on even
                    // frames.
                    GraphicsUtil.drawRegion(g, sideArrowImage, 0, 0, sideArrowImage.getWidth(), sideArrowImage.getHeight(), 4, dataX - getBlinkOffset(), y + cursorRow * rowHeight + 3, 20);
                    GraphicsUtil.drawNumber(g, quantity, dataX + numberOffset, y + cursorRow * rowHeight + 7, quantityDigits, 6, 6, 1);
                    GraphicsUtil.drawRegion(g, sideArrowImage, 0, 0, sideArrowImage.getWidth(), sideArrowImage.getHeight(), 7, dataX + 30 + getBlinkOffset(), y + cursorRow * rowHeight + 3, 20);
                    break;

                case 1:
                    if(category == 2)
                    {
                        // Selling consumables shows the stock that would be left after this sale,
                        // drawn left of the arrows; e.g. 7 in stock with quantity 2 shows 5.
                        GraphicsUtil.drawNumber(g, ((Consumable)GameState.getInstance().consumables.elementAt(selected)).count - quantity, stockX, y + cursorRow * rowHeight + 7, quantityDigits, 6, 6, 24);
                        GraphicsUtil.drawRegion(g, sideArrowImage, 0, 0, sideArrowImage.getWidth(), sideArrowImage.getHeight(), 4, dataX, y + cursorRow * rowHeight + 3, 20);
                        GraphicsUtil.drawNumber(g, quantity, dataX + numberOffset, y + cursorRow * rowHeight + 7, quantityDigits, 6, 6, 1);
                        GraphicsUtil.drawRegion(g, sideArrowImage, 0, 0, sideArrowImage.getWidth(), sideArrowImage.getHeight(), 7, dataX + 30, y + cursorRow * rowHeight + 3, 20);
                    } else
                    {
                        // Other sales show a single arrow, which blinks only while the list has
                        // focus.
                        int offset = 0;
                        if(inList)
                            offset = getBlinkOffset();
                        GraphicsUtil.drawImage(g, arrowImage, dataX + 20 + offset, y + cursorRow * rowHeight + 3, 20);
                    }
                    break;
                }
            }
        }
    }

    /**
     * Returns 3 on even frames and 0 on odd ones, so every caller's arrow moves 3 pixels from one
     * frame to the next.
     */
    private static int getBlinkOffset()
    {
        if(KeyInput.getInstance().frameCount % 2 == 0)
            return 3;
        else
            return 0;
    }
}
