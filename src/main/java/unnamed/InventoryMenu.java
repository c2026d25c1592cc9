/*
 * Runs a four-tab inventory screen over the lists, party array and equip slots held by GameState,
 * sharing all cursor and mode flags between its three public steps. Each frame, update() reads
 * keys, refreshHeader() rebuilds the cached texts and counts down a shown result, and paint(g, y)
 * draws. That order is needed because update() drops headerText on any key, and the list drawers
 * draw headerText again. open() must run before paint(), because it loads the two images that the
 * panels cut frames from and sets the number of visible list rows. Weapons go into equippedItems
 * by hero slot, armour goes into equippedGear and is marked on Equipment.heroSlot, props change
 * hero stats through GameState's calc methods, and treasures are appended to a hero's gear vector.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Four-tab inventory screen over the lists in GameState: tab 0 walks items (ShopItem),
 * tab 1 equipment (Equipment), tab 2 props (Prop) and tab 3 treasures (ItemEntry). It moves
 * through these states: tab bar (menuOpen false), list, two-entry sub menu (subMenuOpen), hero
 * choice (targetSelecting) and a result shown while actionDone is true. update() reads input,
 * refreshHeader() rebuilds the cached texts and times out the result, and paint() draws.
 */
public final class InventoryMenu
{
    /**
     * Host screen. It supplies every sprite drawn here, the coin animation, the description scroll
     * position that list moves reset, and the open flag that update() clears to leave the whole
     * screen.
     */
    public MainMenu game;
    /**
     * Sheet holding the tab icons. paint() cuts 20 by 18 cells from it, starting at y 200.
     */
    private Image battleMenuImage;
    /**
     * Strip of four equal-height frames. drawPanel and the preview popups select one frame by
     * multiplying an index by height / 4.
     */
    private Image menuEnvImage;
    /**
     * Number of visible list rows (3 after open()). cursorRow stays below it and scrollOffset
     * scrolls past it.
     */
    private int rowCount;
    /**
     * Tab highlighted on the tab bar, 0 to 3 with wraparound. It only changes while menuOpen is
     * false.
     */
    private byte tabIndex;
    /**
     * Tab whose list the switch statements act on. Every update() ends by copying tabIndex into
     * it, so the two only differ inside a single update() call.
     */
    private byte currentTab;
    /**
     * List index shown in the top visible row. Navigation keeps cursorIndex equal to scrollOffset
     * + cursorRow.
     */
    public int scrollOffset;
    /**
     * Index into the current tab's Vector; every action reads elementAt(cursorIndex). As a byte it
     * covers indices up to 127.
     */
    public byte cursorIndex;
    /**
     * Visible row of the highlight, from 0 to rowCount - 1. paint() uses it for the highlight box
     * and the list drawers use it to redraw headerText.
     */
    public byte cursorRow;
    /**
     * Size of the current tab's list, written by refreshHeader(). update() relies on it for
     * wraparound and scroll bounds, so it describes the list as of the previous refresh.
     */
    public int itemCount;
    /**
     * Name of the entry under the cursor, cached. null means refreshHeader() has to rebuild it,
     * together with summaryText and wrappedLines.
     */
    public String headerText;
    /**
     * Name, a comma, then the entry's price (weapons, armour) or description (props, treasures);
     * wrapped into wrappedLines.
     */
    public String summaryText;
    /**
     * summaryText broken to the description width by GraphicsUtil.wrapText. It is rebuilt only
     * when null.
     */
    public String[] wrappedLines;
    /**
     * Party index of the hero shown in the target popup; it indexes both GameState.party and
     * game.heroImages.
     */
    public byte selectedIndex;
    /**
     * false while the tab bar has focus, true inside a tab's list.
     */
    private boolean menuOpen;
    /**
     * True while the hero popup is open. Each tab's switch case branches on it first.
     */
    private boolean targetSelecting;
    /**
     * Set when an action produces a result. update() ignores input until refreshHeader() clears it
     * after its delay.
     */
    private boolean actionDone;
    /**
     * Weapon tab only: the popup removes the hero's weapon instead of equipping one.
     */
    private boolean unequipMode;
    /**
     * Armour tab only: the popup takes the worn piece off its hero.
     */
    private boolean removeMode;
    /**
     * True while the two-entry sub menu (entry 0 use or equip, entry 1 discard) is open.
     */
    private boolean subMenuOpen;
    /**
     * Weapon tab: a party member's slot matches the weapon's roleId, so the popup can equip. When
     * false the popup only shows fixed text.
     */
    private boolean slotFound;
    /**
     * Treasure tab: the chosen hero already carries an entry with the same id. drawMagicPanel then
     * shows a warning in place of the prompt.
     */
    private boolean hasMagicWeapon;
    /**
     * Party indices that the armour popup may cycle through, rebuilt each time the armour sub menu
     * opens.
     */
    private int[] selectableHeroes;
    /**
     * Position inside selectableHeroes. It is distinct from selectedIndex, which holds the party
     * index stored at that position.
     */
    private int heroCursor;
    /**
     * Counts refreshHeader() calls while actionDone is set. Values 0 to 7 are counted up and the
     * ninth call resets the result state, so a result stays on screen for eight calls.
     */
    public int closeTimer;
    /**
     * Number of sub menu entries. refreshHeader() sets it to 2 on every tab, so subCursor wraps
     * between 0 and 1.
     */
    private byte subMenuSize;
    /**
     * Highlighted sub menu entry. drawPanel also uses it to move the highlight box down by
     * subCursor * rowStep.
     */
    private byte subCursor;
    /**
     * Text for drawMessage, either a fixed string or one built around a required level.
     */
    private String messageText;
    /**
     * Makes drawMessage draw messageText on top of everything. refreshHeader() clears it along
     * with actionDone.
     */
    private boolean showMessage;
    /**
     * Shared key state. update() reads it with isPressed and clears it at the end of every call
     * that handles input.
     */
    private KeyInput keyInput;
    /**
     * Treasure name captured when the treasure sub menu opens, shown by drawMagicPanel after a
     * successful use.
     */
    private String trainingName;

    /**
     * Stores only the host and the key input singleton. Images and rowCount are not set until
     * open() runs.
     */
    public InventoryMenu(MainMenu game)
    {
        keyInput = KeyInput.getInstance();
        this.game = game;
    }

    /**
     * Must run before the first paint(), because drawPanel and the previews read menuEnvImage's
     * size and paint() loops over rowCount.
     */
    public final void open()
    {
        loadImages();
        rowCount = 3;
    }

    /**
     * Reloads both sheets on each call, so a later open() replaces the images used by earlier
     * frames.
     */
    private void loadImages()
    {
        battleMenuImage = GraphicsUtil.loadImage("/sys/menuElements/battlemenu.ps");
        menuEnvImage = GraphicsUtil.loadImage("/sys/menuElements/menv4.ps");
    }

    public final void update()
    {
        // Returns before clearKeys(), so the key state is not cleared while a result is on screen.
        if(actionDone)
            return;
        // List mode. The block below handles cursor moves and leaving the list, then a per-tab
        // switch handles the sub menu, confirm and the hero popup.
        if(menuOpen)
        {
            // List navigation only works while no popup is open. The tab switch below still runs
            // in the same call, so a confirm key pressed here is handled there in the same frame.
            if(!targetSelecting && !subMenuOpen)
            {
                // Moving back: the cursor steps up, and at index 0 it wraps to the last entry.
                // Example with itemCount 5 and rowCount 3 at index 0: cursorIndex becomes 4,
                // scrollOffset 4 - 2 = 2 and cursorRow 2, so entries 2 to 4 are visible.
                if(keyInput.isPressed(4096) || keyInput.isPressed(4))
                {
                    // Restarting the host's text scroll makes the description of the new entry
                    // start from its beginning.
                    game.textScrollIndex = 0;
                    game.scrollOffset = 0;
                    if(cursorIndex > 0)
                    {
                        cursorIndex--;
                        // The highlight moves up inside the window first. Only when it is already
                        // on the top row does the window scroll, which keeps cursorIndex ==
                        // scrollOffset + cursorRow.
                        if(cursorRow > 0)
                        {
                            cursorRow--;
                        } else
                        {
                            cursorRow = 0;
                            if(scrollOffset > 0)
                                scrollOffset--;
                        }
                    } else
                    if(itemCount < rowCount)
                    {
                        // With fewer entries than rows nothing scrolls, so the row equals the
                        // index. Example: itemCount 2 gives cursorIndex 1 and cursorRow 1.
                        byte lastIndex = (byte)(itemCount - 1);
                        cursorIndex = lastIndex;
                        scrollOffset = 0;
                        cursorRow = lastIndex;
                    } else
                    {
                        cursorIndex = (byte)(itemCount - 1);
                        scrollOffset = (byte)((itemCount - 1) - (rowCount - 1));
                        cursorRow = (byte)(rowCount - 1);
                    }
                }
                // Moving forward, wrapping from the last entry back to 0. Example with itemCount
                // 5, rowCount 3, index 2, row 2 and offset 0: index becomes 3, the row stays 2,
                // and the offset becomes 1 because 3 > 2 and 0 < 5 - 3.
                if(keyInput.isPressed(8192) || keyInput.isPressed(256))
                {
                    game.textScrollIndex = 0;
                    game.scrollOffset = 0;
                    if(cursorIndex < itemCount - 1)
                    {
                        cursorIndex++;
                        if(cursorRow < rowCount - 1)
                        {
                            cursorRow++;
                        } else
                        {
                            cursorRow = (byte)(rowCount - 1);
                            // The offset stops at itemCount - rowCount, so the last visible row
                            // never goes past the end of the list.
                            if(cursorIndex > rowCount - 1 && scrollOffset < itemCount - rowCount)
                                scrollOffset++;
                        }
                    } else
                    {
                        scrollOffset = 0;
                        cursorRow = 0;
                        cursorIndex = 0;
                    }
                }
                // Back returns focus to the tab bar and resets the position, so the next tab
                // entered starts at its first entry.
                if(keyInput.isPressed(0x40000))
                {
                    menuOpen = false;
                    scrollOffset = 0;
                    cursorRow = 0;
                    cursorIndex = 0;
                }
            }
            // Each case follows the same shape: sub menu keys, confirm on a list entry (which
            // opens the sub menu or jumps straight to a popup), then popup keys.
            switch(currentTab)
            {
            case 0:
                if(!targetSelecting)
                {
                    if(subMenuOpen)
                    {
                        // Back closes the weapon sub menu and clears slotFound, so a later confirm
                        // searches for a matching hero again.
                        if(keyInput.isPressed(0x40000))
                        {
                            subMenuOpen = false;
                            slotFound = false;
                            subCursor = 0;
                        }
                        if(keyInput.isPressed(4096) || keyInput.isPressed(4))
                        {
                            // Prints the sub menu cursor to standard output.
                            System.out.println((new StringBuffer()).append("commandIndex    ").append(subCursor).toString());
                            if(subCursor > 0)
                                subCursor--;
                            else
                                subCursor = (byte)(subMenuSize - 1);
                        }
                        if(keyInput.isPressed(8192) || keyInput.isPressed(256))
                            if(subCursor < subMenuSize - 1)
                                subCursor++;
                            else
                                subCursor = 0;
                        // Entry 0 looks for the party member whose slot equals the weapon's roleId
                        // and opens the popup either way. Without a match slotFound stays false,
                        // and confirming in the popup only closes it. Entry 1 deletes the weapon.
                        if(keyInput.isPressed(0x10000) || keyInput.isPressed(0x20000) || keyInput.isPressed(32))
                        {
                            if(subCursor == 0)
                            {
                                // The first matching hero is taken. selectedIndex stores the party
                                // index, while the comparison uses the hero's slot.
                                for(byte hero = 0; hero < GameState.party.length; hero++)
                                    if(GameState.party[hero].slot == ((ShopItem)GameState.getInstance().items.elementAt(cursorIndex)).roleId)
                                    {
                                        selectedIndex = hero;
                                        slotFound = true;
                                        break;
                                    }

                                targetSelecting = true;
                            } else
                            {
                                // subCursor is reset before the sub menu closes, so the next sub
                                // menu opens on entry 0.
                                removeWeapon();
                                subCursor = 0;
                            }
                            // The sub menu closes in both branches. removeWeapon may already have
                            // left the list when it emptied it.
                            subMenuOpen = false;
                        }
                    } else
                    if(keyInput.isPressed(0x10000) || keyInput.isPressed(0x20000) || keyInput.isPressed(32))
                    {
                        // If the selected weapon's id matches a filled equippedItems slot and the
                        // weapon is flagged equipped, confirm skips the sub menu and opens the
                        // unequip popup for that slot's hero.
                        byte slot = 0;
                        do
                        {
                            if(slot >= GameState.getInstance().equippedItems.length)
                                break;
                            if(GameState.getInstance().equippedItems[slot] != null && ((ShopItem)GameState.getInstance().items.elementAt(cursorIndex)).id == GameState.getInstance().equippedItems[slot].id && ((ShopItem)GameState.getInstance().items.elementAt(cursorIndex)).equipped)
                            {
                                // This loop has no break, so if several heroes share the slot, the
                                // last one found is chosen.
                                for(byte hero = 0; hero < GameState.party.length; hero++)
                                    if(GameState.party[hero].slot == slot)
                                        selectedIndex = hero;

                                unequipMode = true;
                                targetSelecting = true;
                                break;
                            }
                            slot++;
                        } while(true);
                        // With no equipped match the sub menu opens. unequipMode is cleared again
                        // only by back or by the result reset in refreshHeader().
                        if(!unequipMode)
                            subMenuOpen = true;
                    }
                } else
                {
                    if(unequipMode)
                    {
                        // Confirm only does something when the hero's slot holds a weapon. The
                        // equipped flag is cleared only when the slot holds this exact list
                        // object; the slot is emptied either way.
                        if(GameState.getInstance().equippedItems[GameState.party[selectedIndex].slot] != null && (keyInput.isPressed(0x10000) || keyInput.isPressed(0x20000) || keyInput.isPressed(32)))
                        {
                            if(GameState.getInstance().equippedItems[GameState.party[selectedIndex].slot] == (ShopItem)GameState.getInstance().items.elementAt(cursorIndex))
                                ((ShopItem)GameState.getInstance().items.elementAt(cursorIndex)).equipped = false;
                            GameState.getInstance().equippedItems[GameState.party[selectedIndex].slot] = null;
                            actionDone = true;
                        }
                    } else
                    if(keyInput.isPressed(0x10000) || keyInput.isPressed(0x20000) || keyInput.isPressed(32))
                        if(slotFound)
                        {
                            if(((ShopItem)GameState.getInstance().items.elementAt(cursorIndex)).requiredLevel <= GameState.party[selectedIndex].level)
                            {
                                // When the slot already holds a weapon, every list item with that
                                // weapon's id loses its equipped flag, so drawWeaponList stops
                                // marking the item being replaced.
                                if(GameState.getInstance().equippedItems[GameState.party[selectedIndex].slot] != null)
                                {
                                    for(int i = 0; i < GameState.getInstance().items.size(); i++)
                                        if(((ShopItem)GameState.getInstance().items.elementAt(i)).id == GameState.getInstance().equippedItems[GameState.party[selectedIndex].slot].id)
                                            ((ShopItem)GameState.getInstance().items.elementAt(i)).equipped = false;

                                }
                                // The slot is nulled and then immediately written on the next
                                // line, so the final value is the weapon under the cursor.
                                GameState.getInstance().equippedItems[GameState.party[selectedIndex].slot] = null;
                                GameState.getInstance().equippedItems[GameState.party[selectedIndex].slot] = (ShopItem)GameState.getInstance().items.elementAt(cursorIndex);
                                ((ShopItem)GameState.getInstance().items.elementAt(cursorIndex)).equipped = true;
                                actionDone = true;
                            } else
                            {
                                // Level too low: the message joins a fixed prefix, the required
                                // level and a fixed suffix. Setting actionDone lets
                                // refreshHeader() close it after the delay.
                                showMessage = true;
                                messageText = (new StringBuffer()).append("\u9700\u8981\u4ED9\u9636 ").append(((ShopItem)GameState.getInstance().items.elementAt(cursorIndex)).requiredLevel).append(" \u7EA7").toString();
                                actionDone = true;
                            }
                        } else
                        {
                            // No hero matches the weapon, so confirm only closes the popup that
                            // shows the fixed text.
                            targetSelecting = false;
                        }
                    // Back is checked after confirm, so pressing both in one frame performs the
                    // action and then clears the popup flags.
                    if(keyInput.isPressed(0x40000))
                    {
                        targetSelecting = false;
                        slotFound = false;
                        unequipMode = false;
                        subCursor = 0;
                    }
                }
                break;

            case 1:
                if(!targetSelecting)
                {
                    if(subMenuOpen)
                    {
                        if(keyInput.isPressed(0x40000))
                        {
                            subMenuOpen = false;
                            subCursor = 0;
                        }
                        if(keyInput.isPressed(4096) || keyInput.isPressed(4))
                            if(subCursor > 0)
                                subCursor--;
                            else
                                subCursor = (byte)(subMenuSize - 1);
                        if(keyInput.isPressed(8192) || keyInput.isPressed(256))
                            if(subCursor < subMenuSize - 1)
                                subCursor++;
                            else
                                subCursor = 0;
                        if(keyInput.isPressed(0x10000) || keyInput.isPressed(0x20000) || keyInput.isPressed(32))
                        {
                            if(subCursor == 0)
                            {
                                // selectableHeroes was built when the sub menu opened. It is empty
                                // when every party member already has gear in their slot.
                                if(selectableHeroes.length == 0)
                                {
                                    showMessage = true;
                                    messageText = "\u90FD\u5DF2\u88C5\u5907\u9632\u5177";
                                    actionDone = true;
                                } else
                                {
                                    targetSelecting = true;
                                    // selectableHeroes holds party indices, not slot numbers.
                                    selectedIndex = (byte)selectableHeroes[0];
                                    heroCursor = 0;
                                }
                            } else
                            {
                                // Removes the whole entry from equipment and does not touch
                                // equippedGear or any hero.
                                removeEquipment();
                                subCursor = 0;
                            }
                            subMenuOpen = false;
                        }
                    } else
                    if(keyInput.isPressed(0x10000) || keyInput.isPressed(0x20000) || keyInput.isPressed(32))
                    {
                        byte slot = 0;
                        do
                        {
                            if(slot >= GameState.getInstance().equippedGear.length)
                                break;
                            // The armour entry counts as worn when its id matches a filled
                            // equippedGear slot and its heroSlot is set. The popup then opens in
                            // remove mode for the hero whose slot equals heroSlot.
                            if(GameState.getInstance().equippedGear[slot] != null && ((Equipment)GameState.getInstance().equipment.elementAt(cursorIndex)).id == GameState.getInstance().equippedGear[slot].id && ((Equipment)GameState.getInstance().equipment.elementAt(cursorIndex)).heroSlot != -1)
                            {
                                for(byte hero = 0; hero < GameState.party.length; hero++)
                                    if(((Equipment)GameState.getInstance().equipment.elementAt(cursorIndex)).heroSlot == GameState.party[hero].slot)
                                        selectedIndex = hero;

                                removeMode = true;
                                targetSelecting = true;
                                break;
                            }
                            slot++;
                        } while(true);
                        // Only armour that is not worn reaches the sub menu. The hero list built
                        // here is what entry 0 of the sub menu checks.
                        if(!removeMode)
                        {
                            // collect the heroes whose gear slot is still empty
                            int freeCount = 0;
                            for(int gearSlot = 0; gearSlot < GameState.getInstance().equippedGear.length; gearSlot++)
                                if(GameState.getInstance().equippedGear[gearSlot] == null)
                                {
                                    for(int hero = 0; hero < GameState.party.length; hero++)
                                        if(GameState.party[hero].slot == gearSlot)
                                            freeCount++;

                                }

                            // Counting first lets the array have exact size before the second pass
                            // fills it. Example: three gear slots with 0 and 2 empty and party
                            // slots 0, 1 and 2 give freeCount 2 and selectableHeroes {0, 2}.
                            selectableHeroes = new int[freeCount];
                            int next = 0;
                            for(int gearSlot = 0; gearSlot < GameState.getInstance().equippedGear.length; gearSlot++)
                                if(GameState.getInstance().equippedGear[gearSlot] == null)
                                {
                                    for(int hero = 0; hero < GameState.party.length; hero++)
                                        if(GameState.party[hero].slot == gearSlot)
                                        {
                                            selectableHeroes[next] = hero;
                                            next++;
                                        }

                                }

                            subMenuOpen = true;
                        }
                    }
                } else
                {
                    if(removeMode)
                    {
                        // Confirm only acts while the hero's gear slot is filled. It unmarks the
                        // piece, empties the slot and sets the hero's equipValue to -1.
                        if(GameState.getInstance().equippedGear[GameState.party[selectedIndex].slot] != null && (keyInput.isPressed(0x10000) || keyInput.isPressed(0x20000) || keyInput.isPressed(32)))
                        {
                            ((Equipment)GameState.getInstance().equipment.elementAt(cursorIndex)).heroSlot = -1;
                            GameState.getInstance().equippedGear[GameState.party[selectedIndex].slot] = null;
                            GameState.party[selectedIndex].equipValue = -1;
                            actionDone = true;
                        }
                    } else
                    {
                        // Left and right cycle only through the heroes collected in
                        // selectableHeroes, wrapping at both ends.
                        if(keyInput.isPressed(0x4000) || keyInput.isPressed(16))
                        {
                            // Example with selectableHeroes {0, 2} and heroCursor 0: moving back
                            // wraps heroCursor to 1, so selectedIndex becomes 2.
                            if(heroCursor > 0)
                                heroCursor--;
                            else
                                heroCursor = selectableHeroes.length - 1;
                            selectedIndex = (byte)selectableHeroes[heroCursor];
                        }
                        if(keyInput.isPressed(0x8000) || keyInput.isPressed(64))
                        {
                            if(heroCursor < selectableHeroes.length - 1)
                                heroCursor++;
                            else
                                heroCursor = 0;
                            selectedIndex = (byte)selectableHeroes[heroCursor];
                        }
                        // After the level check the piece goes into the hero's slot, its value is
                        // copied to hero.equipValue, and heroSlot records the slot so
                        // drawEquipList can draw that hero's icon next to it.
                        if(keyInput.isPressed(0x10000) || keyInput.isPressed(0x20000) || keyInput.isPressed(32))
                            if(((Equipment)GameState.getInstance().equipment.elementAt(cursorIndex)).requiredLevel <= GameState.party[selectedIndex].level)
                            {
                                // The null write is overwritten on the next line.
                                GameState.getInstance().equippedGear[GameState.party[selectedIndex].slot] = null;
                                GameState.getInstance().equippedGear[GameState.party[selectedIndex].slot] = (Equipment)GameState.getInstance().equipment.elementAt(cursorIndex);
                                GameState.party[selectedIndex].equipValue = GameState.getInstance().equippedGear[GameState.party[selectedIndex].slot].value;
                                ((Equipment)GameState.getInstance().equipment.elementAt(cursorIndex)).heroSlot = GameState.party[selectedIndex].slot;
                                actionDone = true;
                            } else
                            {
                                showMessage = true;
                                messageText = (new StringBuffer()).append("\u9700\u8981\u4ED9\u9636 ").append(((Equipment)GameState.getInstance().equipment.elementAt(cursorIndex)).requiredLevel).append(" \u7EA7").toString();
                                actionDone = true;
                            }
                    }
                    // Back clears removeMode so that the next confirm on this tab runs the
                    // worn-piece test again.
                    if(keyInput.isPressed(0x40000))
                    {
                        targetSelecting = false;
                        removeMode = false;
                        subCursor = 0;
                    }
                }
                break;

            case 2:
                if(!targetSelecting)
                {
                    if(subMenuOpen)
                    {
                        if(keyInput.isPressed(0x40000))
                        {
                            subMenuOpen = false;
                            subCursor = 0;
                        }
                        if(keyInput.isPressed(4096) || keyInput.isPressed(4))
                            if(subCursor > 0)
                                subCursor--;
                            else
                                subCursor = (byte)(subMenuSize - 1);
                        if(keyInput.isPressed(8192) || keyInput.isPressed(256))
                            if(subCursor < subMenuSize - 1)
                                subCursor++;
                            else
                                subCursor = 0;
                        if(keyInput.isPressed(0x10000) || keyInput.isPressed(0x20000) || keyInput.isPressed(32))
                        {
                            if(subCursor == 0)
                            {
                                // Kinds 5, 4 and 7 are refused in this menu with a fixed message,
                                // and no popup opens.
                                if(((Prop)GameState.getInstance().props.elementAt(cursorIndex)).kind == 5 || ((Prop)GameState.getInstance().props.elementAt(cursorIndex)).kind == 4 || ((Prop)GameState.getInstance().props.elementAt(cursorIndex)).kind == 7)
                                {
                                    actionDone = true;
                                    showMessage = true;
                                    messageText = "\u6218\u6597\u4E2D\u4F7F\u7528";
                                } else
                                if(((Prop)GameState.getInstance().props.elementAt(cursorIndex)).kind == 6)
                                {
                                    // The kind 6 prop with id 16 leaves the menu for a scene. It
                                    // calls enterScene, sets the screen and the hud position and
                                    // mode, switches to state 4, deactivates mainState and
                                    // unpauses. Every other kind 6 prop only shows a message.
                                    if(((Prop)GameState.getInstance().props.elementAt(cursorIndex)).id == 16)
                                    {
                                        GameState.getInstance().enterScene();
                                        GameState.getInstance().mainState.screen = 21;
                                        GameState.getInstance().hud.x = 138;
                                        GameState.getInstance().hud.y = 331;
                                        GameState.getInstance().hud.mode = 2;
                                        GameState.getInstance().setState((byte)4);
                                        GameState.getInstance().mainState.active = false;
                                        GameState.getInstance().paused = false;
                                    } else
                                    {
                                        actionDone = true;
                                        showMessage = true;
                                        messageText = "\u4EFB\u52A1\u9053\u5177";
                                    }
                                } else
                                {
                                    // All remaining kinds open the hero popup, and selectedIndex
                                    // keeps whatever value it last had.
                                    targetSelecting = true;
                                }
                            } else
                            if(((Prop)GameState.getInstance().props.elementAt(cursorIndex)).kind == 6)
                            {
                                actionDone = true;
                                showMessage = true;
                                messageText = "\u4E0D\u80FD\u4E22\u5F03";
                            } else
                            {
                                consumeItem();
                                subCursor = 0;
                            }
                            subMenuOpen = false;
                        }
                    } else
                    if(keyInput.isPressed(0x10000) || keyInput.isPressed(0x20000) || keyInput.isPressed(32))
                        subMenuOpen = true;
                } else
                {
                    // Left and right cycle selectedIndex over the whole party with wraparound,
                    // unlike the armour popup, which is limited to a list.
                    if(keyInput.isPressed(0x40000))
                        targetSelecting = false;
                    if(keyInput.isPressed(0x4000) || keyInput.isPressed(16))
                        if(selectedIndex > 0)
                            selectedIndex--;
                        else
                            selectedIndex = (byte)(GameState.party.length - 1);
                    if(keyInput.isPressed(0x8000) || keyInput.isPressed(64))
                        if(selectedIndex < GameState.party.length - 1)
                            selectedIndex++;
                        else
                            selectedIndex = 0;
                    if(keyInput.isPressed(0x10000) || keyInput.isPressed(0x20000) || keyInput.isPressed(32))
                    {
                        // If the list is already empty, confirm just returns to the tab bar,
                        // because there is no prop to read.
                        if(GameState.getInstance().props.size() == 0)
                        {
                            cursorIndex = 0;
                            cursorIndex = 0;
                            scrollOffset = 0;
                            cursorRow = 0;
                            menuOpen = false;
                            targetSelecting = false;
                            return;
                        }
                        // actionDone is set before the item is used, so the empty-list branch in
                        // consumeItem keeps the list open and refreshHeader() closes it after the
                        // delay.
                        actionDone = true;
                        // Category 1 applies to the living heroes and uses one unit in total. The
                        // kind checks below apply to other categories.
                        if(((Prop)GameState.getInstance().props.elementAt(cursorIndex)).category == 1)
                        {
                            // applies to every living hero
                            for(int hero = 0; hero < GameState.party.length; hero++)
                                if(GameState.party[hero].hp > 0)
                                    applyItem(hero);

                            consumeItem();
                        } else
                        if(((Prop)GameState.getInstance().props.elementAt(cursorIndex)).kind == 0 || ((Prop)GameState.getInstance().props.elementAt(cursorIndex)).kind == 1)
                        {
                            if(GameState.party[selectedIndex].hp > 0)
                            {
                                applyItem(selectedIndex);
                                consumeItem();
                            } else
                            {
                                showMessage = true;
                                actionDone = true;
                                messageText = "\u4E0D\u80FD\u4F7F\u7528";
                            }
                        } else
                        if(((Prop)GameState.getInstance().props.elementAt(cursorIndex)).kind == 3)
                            if(GameState.party[selectedIndex].hp <= 0)
                            {
                                GameState.party[selectedIndex].learned = false;
                                applyItem(selectedIndex);
                                consumeItem();
                            } else
                            {
                                showMessage = true;
                                actionDone = true;
                                messageText = "\u4E0D\u80FD\u4F7F\u7528";
                            }
                    }
                }
                break;

            case 3:
                if(!targetSelecting)
                {
                    if(subMenuOpen)
                    {
                        // Back also clears hasMagicWeapon, so a warning from an earlier attempt is
                        // gone when the popup opens again.
                        if(keyInput.isPressed(0x40000))
                        {
                            subMenuOpen = false;
                            hasMagicWeapon = false;
                            subCursor = 0;
                        }
                        if(keyInput.isPressed(4096) || keyInput.isPressed(4))
                            if(subCursor > 0)
                                subCursor--;
                            else
                                subCursor = (byte)(subMenuSize - 1);
                        if(keyInput.isPressed(8192) || keyInput.isPressed(256))
                            if(subCursor < subMenuSize - 1)
                                subCursor++;
                            else
                                subCursor = 0;
                        if(keyInput.isPressed(0x10000) || keyInput.isPressed(0x20000) || keyInput.isPressed(32))
                        {
                            // Entry 0 opens the hero popup. Entry 1 calls consumeTreasure while
                            // subMenuOpen is still true, which removes the whole entry whatever
                            // its count.
                            if(subCursor == 0)
                            {
                                targetSelecting = true;
                            } else
                            {
                                consumeTreasure();
                                subCursor = 0;
                            }
                            subMenuOpen = false;
                        }
                    } else
                    if(keyInput.isPressed(0x10000) || keyInput.isPressed(0x20000) || keyInput.isPressed(32))
                    {
                        subMenuOpen = true;
                        // The name is captured each time the sub menu opens so the result text
                        // survives the entry being removed. refreshHeader() clears it.
                        trainingName = ((ItemEntry)GameState.getInstance().treasures.elementAt(cursorIndex)).name;
                    }
                } else
                {
                    if(keyInput.isPressed(0x40000))
                    {
                        targetSelecting = false;
                        hasMagicWeapon = false;
                    }
                    // Changing hero clears hasMagicWeapon when the new hero carries gear. The id
                    // scan here only logs a match and leaves the flag unset.
                    if(keyInput.isPressed(0x4000) || keyInput.isPressed(16))
                    {
                        if(selectedIndex > 0)
                            selectedIndex--;
                        else
                            selectedIndex = (byte)(GameState.party.length - 1);
                        ItemEntry skill = (ItemEntry)GameState.getInstance().treasures.elementAt(cursorIndex);
                        if(GameState.party[selectedIndex].gear.size() > 0)
                        {
                            hasMagicWeapon = false;
                            for(int i = 0; i < GameState.party[selectedIndex].gear.size(); i++)
                                if(skill.id == ((ItemEntry)GameState.party[selectedIndex].gear.elementAt(i)).id)
                                {
                                    System.out.println("\u5DF2\u7ECF\u88C5\u5907");
                                    break;
                                }

                        }
                    }
                    if(keyInput.isPressed(0x8000) || keyInput.isPressed(64))
                    {
                        if(selectedIndex < GameState.party.length - 1)
                            selectedIndex++;
                        else
                            selectedIndex = 0;
                        ItemEntry skill = (ItemEntry)GameState.getInstance().treasures.elementAt(cursorIndex);
                        if(GameState.party[selectedIndex].gear.size() > 0)
                        {
                            hasMagicWeapon = false;
                            for(int i = 0; i < GameState.party[selectedIndex].gear.size(); i++)
                                if(skill.id == ((ItemEntry)GameState.party[selectedIndex].gear.elementAt(i)).id)
                                {
                                    System.out.println("\u5DF2\u7ECF\u88C5\u5907");
                                    break;
                                }

                        }
                    }
                    if(keyInput.isPressed(0x10000) || keyInput.isPressed(0x20000) || keyInput.isPressed(32))
                    {
                        // If no treasure is left, confirm returns to the tab bar instead of
                        // reading a missing entry.
                        if(GameState.getInstance().treasures.size() == 0)
                        {
                            cursorIndex = 0;
                            cursorIndex = 0;
                            scrollOffset = 0;
                            cursorRow = 0;
                            menuOpen = false;
                            targetSelecting = false;
                            hasMagicWeapon = false;
                            return;
                        }
                        ItemEntry skill = (ItemEntry)GameState.getInstance().treasures.elementAt(cursorIndex);
                        // A hero that already holds an entry with this id gets a fixed message,
                        // and hasMagicWeapon switches drawMagicPanel to its warning.
                        if(GameState.party[selectedIndex].gear.size() > 0)
                        {
                            hasMagicWeapon = false;
                            for(int i = 0; i < GameState.party[selectedIndex].gear.size(); i++)
                                if(skill.id == ((ItemEntry)GameState.party[selectedIndex].gear.elementAt(i)).id)
                                {
                                    System.out.println("\u5DF2\u7ECF\u88C5\u5907");
                                    showMessage = true;
                                    actionDone = true;
                                    messageText = "\u5DF2\u7ECF\u88C5\u5907";
                                    hasMagicWeapon = true;
                                    break;
                                }

                        }
                        System.out.println((new StringBuffer()).append("haveMagicWeapon ").append(hasMagicWeapon).toString());
                        if(!hasMagicWeapon)
                        {
                            // The same ItemEntry object goes into the hero's gear vector. When
                            // count is above 1, consumeTreasure then lowers count on that shared
                            // object instead of removing it.
                            GameState.party[selectedIndex].gear.addElement(skill);
                            consumeTreasure();
                        }
                        // Set on every path, including success, so the learned text stays up for
                        // the result delay.
                        actionDone = true;
                    }
                }
                break;

            default:
                break;
            }
        } else
        {
            // Tab bar: left and right wrap tabIndex over the four tabs and restart the description
            // scroll.
            if(keyInput.isPressed(0x4000) || keyInput.isPressed(16))
            {
                game.textScrollIndex = 0;
                game.scrollOffset = 0;
                if(tabIndex > 0)
                    tabIndex--;
                else
                    tabIndex = 3;
            }
            if(keyInput.isPressed(0x8000) || keyInput.isPressed(64))
            {
                game.textScrollIndex = 0;
                game.scrollOffset = 0;
                if(tabIndex < 3)
                    tabIndex++;
                else
                    tabIndex = 0;
            }
            // On the tab bar, back and the key that moves up in a list both close the whole screen
            // through the host's open flag.
            if(keyInput.isPressed(0x40000) || keyInput.isPressed(4096) || keyInput.isPressed(4))
                game.open = false;
            // Confirm, or the key that moves down in a list, enters the highlighted tab. The
            // switch below undoes this when that tab's list is empty.
            if(keyInput.isPressed(0x10000) || keyInput.isPressed(0x20000) || keyInput.isPressed(32) || keyInput.isPressed(8192) || keyInput.isPressed(256))
            {
                currentTab = tabIndex;
                menuOpen = true;
                // an empty tab cannot be entered
                switch(currentTab)
                {
                case 0:
                    if(GameState.getInstance().items.size() == 0)
                        menuOpen = false;
                    break;

                case 1:
                    if(GameState.getInstance().equipment.size() == 0)
                        menuOpen = false;
                    break;

                case 2:
                    if(GameState.getInstance().props.size() == 0)
                        menuOpen = false;
                    break;

                case 3:
                    if(GameState.getInstance().treasures.size() == 0)
                        menuOpen = false;
                    break;

                default:
                    break;
                }
            }
        }
        // Any key pressed drops the three cached texts, even one that changed nothing, so
        // refreshHeader() rebuilds them for the current cursor and tab.
        if(keyInput.anyKeyPressed())
        {
            wrappedLines = null;
            summaryText = null;
            headerText = null;
        }
        // tabIndex cannot change while menuOpen is true, so this copy leaves the active list alone
        // inside a tab.
        currentTab = tabIndex;
        // Clearing here makes each press count only once, which is why a result, which returns
        // earlier, does not consume keys.
        KeyInput.clearKeys();
    }

    /**
     * With count above 1, and not called from the discard entry, only one unit is used. Otherwise
     * the entry is removed and the cursor, scroll and text caches reset to the first entry.
     */
    private void consumeItem()
    {
        int count = ((Prop)GameState.getInstance().props.elementAt(cursorIndex)).count;
        if(count > 1 && !subMenuOpen)
            ((Prop)GameState.getInstance().props.elementAt(cursorIndex)).count--;
        else
        {
            GameState.getInstance().props.removeElementAt(cursorIndex);
            cursorIndex = 0;
            cursorIndex = 0;
            scrollOffset = 0;
            cursorRow = 0;
            wrappedLines = null;
            summaryText = null;
            headerText = null;
            // An empty list without a pending result goes straight back to the tab bar. With a
            // result pending, refreshHeader() closes the list once itemCount reads 0.
            if(GameState.getInstance().props.size() == 0 && !actionDone)
            {
                menuOpen = false;
                targetSelecting = false;
                return;
            }
            // An empty list leaves no prop for the hero popup to read, so it closes even while
            // the action's result shows.
            if(GameState.getInstance().props.size() == 0)
                targetSelecting = false;
        }
    }

    /**
     * Like consumeItem but for treasures. When the list empties during an action the popup stays,
     * and drawMagicPanel only reads the hero and trainingName.
     */
    private void consumeTreasure()
    {
        int count = ((ItemEntry)GameState.getInstance().treasures.elementAt(cursorIndex)).count;
        if(count > 1 && !subMenuOpen)
            ((ItemEntry)GameState.getInstance().treasures.elementAt(cursorIndex)).count--;
        else
        {
            GameState.getInstance().treasures.removeElementAt(cursorIndex);
            cursorIndex = 0;
            cursorIndex = 0;
            scrollOffset = 0;
            cursorRow = 0;
            wrappedLines = null;
            summaryText = null;
            headerText = null;
            if(GameState.getInstance().treasures.size() == 0 && !actionDone)
            {
                menuOpen = false;
                targetSelecting = false;
                return;
            }
        }
    }

    /**
     * Removes the selected weapon outright, whatever its state. It closes the menu when the list
     * empties outside an action.
     */
    private void removeWeapon()
    {
        GameState.getInstance().items.removeElementAt(cursorIndex);
        cursorIndex = 0;
        cursorIndex = 0;
        scrollOffset = 0;
        cursorRow = 0;
        wrappedLines = null;
        summaryText = null;
        headerText = null;
        if(GameState.getInstance().items.size() == 0 && !actionDone)
        {
            menuOpen = false;
            targetSelecting = false;
            return;
        }
    }

    /**
     * Deletes the armour entry at the cursor and resets the position and text caches. The list
     * closes when it empties outside an action.
     */
    private void removeEquipment()
    {
        GameState.getInstance().equipment.removeElementAt(cursorIndex);
        cursorIndex = 0;
        cursorIndex = 0;
        scrollOffset = 0;
        cursorRow = 0;
        wrappedLines = null;
        summaryText = null;
        headerText = null;
        if(GameState.getInstance().equipment.size() == 0 && !actionDone)
        {
            menuOpen = false;
            targetSelecting = false;
            return;
        }
    }

    /**
     * Adds the prop's hp, mp, atk and def gains from GameState's calc methods. Only hp and mp are
     * capped, at their maximums. Example: hp 80 of 100 with a gain of 50 gives 130, capped to 100.
     * It reads the prop at cursorIndex, so it must run before consumeItem removes it.
     */
    private void applyItem(int heroIndex)
    {
        GameState.party[heroIndex].hp += GameState.calcHpGain((Prop)GameState.getInstance().props.elementAt(cursorIndex), GameState.party[heroIndex]);
        if(GameState.party[heroIndex].hp > GameState.party[heroIndex].maxHp)
            GameState.party[heroIndex].hp = GameState.party[heroIndex].maxHp;
        GameState.party[heroIndex].mp += GameState.calcMpGain((Prop)GameState.getInstance().props.elementAt(cursorIndex), GameState.party[heroIndex]);
        if(GameState.party[heroIndex].mp > GameState.party[heroIndex].maxMp)
            GameState.party[heroIndex].mp = GameState.party[heroIndex].maxMp;
        GameState.party[heroIndex].atk += GameState.calcAtkGain((Prop)GameState.getInstance().props.elementAt(cursorIndex), GameState.party[heroIndex]);
        GameState.party[heroIndex].def += GameState.calcDefGain((Prop)GameState.getInstance().props.elementAt(cursorIndex));
    }

    /**
     * Also runs while actionDone is set, so the result timer advances even though update() ignores
     * input during that time.
     */
    public final void refreshHeader()
    {
        game.endAnims();
        // keep the result visible for a few frames before resetting the selection state
        if(actionDone)
            if(closeTimer < 8)
            {
                closeTimer++;
            } else
            {
                // The reset clears every popup and mode flag at once, so after a result the list
                // is shown with no popup.
                showMessage = false;
                closeTimer = 0;
                actionDone = false;
                unequipMode = false;
                removeMode = false;
                targetSelecting = false;
                slotFound = false;
                hasMagicWeapon = false;
                trainingName = null;
            }
        switch(currentTab)
        {
        case 0:
            subMenuSize = 2;
            // itemCount is refreshed every call, which gives update() the size after any removal.
            // The texts are only rebuilt when a key press or a removal has set them to null.
            itemCount = GameState.getInstance().items.size();
            if(itemCount > 0)
            {
                if(headerText == null)
                    headerText = ((ShopItem)GameState.getInstance().items.elementAt(cursorIndex)).name;
                if(summaryText == null)
                    summaryText = (new StringBuffer()).append(headerText).append(",").append(((ShopItem)GameState.getInstance().items.elementAt(cursorIndex)).price).toString();
            }
            break;

        case 1:
            subMenuSize = 2;
            itemCount = GameState.getInstance().equipment.size();
            if(itemCount > 0)
            {
                if(headerText == null)
                    headerText = ((Equipment)GameState.getInstance().equipment.elementAt(cursorIndex)).name;
                if(summaryText == null)
                    summaryText = (new StringBuffer()).append(headerText).append(",").append(((Equipment)GameState.getInstance().equipment.elementAt(cursorIndex)).price).toString();
            }
            // Prints a log line to standard output while a worn armour piece is in remove mode.
            if(targetSelecting && removeMode)
                System.out.println((new StringBuffer()).append(headerText).append(",").append(GameState.party[selectedIndex].name).append("\u5DF2\u88C5\u5907").toString());
            break;

        case 2:
            subMenuSize = 2;
            itemCount = GameState.getInstance().props.size();
            if(itemCount > 0)
            {
                if(headerText == null)
                    headerText = ((Prop)GameState.getInstance().props.elementAt(cursorIndex)).name;
                if(summaryText == null)
                    summaryText = (new StringBuffer()).append(headerText).append(",").append(((Prop)GameState.getInstance().props.elementAt(cursorIndex)).description).toString();
            }
            break;

        case 3:
            subMenuSize = 2;
            itemCount = GameState.getInstance().treasures.size();
            if(itemCount > 0)
            {
                if(headerText == null)
                    headerText = ((ItemEntry)GameState.getInstance().treasures.elementAt(cursorIndex)).name;
                if(summaryText == null)
                    summaryText = (new StringBuffer()).append(headerText).append(",").append(((ItemEntry)GameState.getInstance().treasures.elementAt(cursorIndex)).description).toString();
            }
            break;

        default:
            break;
        }
        // An action that emptied the list leaves the tab on the first refresh after it.
        if(itemCount <= 0 && actionDone)
            menuOpen = false;
        // The width available for description text is 128 minus four widths of one sample glyph,
        // and wrapText breaks summaryText to that width.
        int textWidth = 128 - 4 * GraphicsUtil.font.stringWidth("\u54C8");
        if(wrappedLines == null)
            wrappedLines = GraphicsUtil.wrapText(summaryText, textWidth);
    }

    /**
     * Draws the two-entry sub menu: a frame, a highlight box behind entry subCursor, and the two
     * entry images cut from menuEnvImage. Example: a strip 80 pixels high gives frameHeight 20 and
     * rowStep 20 / 4 + 20 = 25, so entry 1 sits 25 pixels below entry 0.
     */
    private void drawPanel(Graphics g, int x, int y, int panelWidth, int panelHeight)
    {
        int frameWidth = menuEnvImage.getWidth();
        int frameHeight = menuEnvImage.getHeight() / 4;
        int rowStep = frameHeight / 4 + 20;
        GameState.getInstance();
        GameState.drawFrame(g, game.corner2Image, game.corner2Image, game.frameImage, false, x, y, panelWidth, panelHeight, 1, 2, 8, 806761, 34443);
        g.setColor(0xffff);
        g.fillRoundRect((x + (panelWidth >> 1)) - (frameWidth >> 1) - 3, (y + 20) - 3 + subCursor * rowStep, frameWidth + 6, frameHeight + 6, 8, 8);
        g.setColor(806761);
        g.fillRect((x + (panelWidth >> 1)) - (frameWidth >> 1), y + 20 + subCursor * rowStep, frameWidth, frameHeight);
        int firstRow = 0;
        int secondRow = 0;
        // Picks which strip frames label the two entries. Weapons and armour use frames 0 and 2,
        // props and treasures use frames 3 and 2.
        switch(currentTab)
        {
        case 0:
            firstRow = 0;
            secondRow = 2;
            break;

        case 1:
            firstRow = 0;
            secondRow = 2;
            break;

        case 2:
            firstRow = 3;
            secondRow = 2;
            break;

        case 3:
            firstRow = 3;
            secondRow = 2;
            break;

        default:
            break;
        }
        GraphicsUtil.drawRegion(g, menuEnvImage, 0, firstRow * frameHeight, frameWidth, frameHeight, 0, x + (panelWidth >> 1), y + 20, 17);
        GraphicsUtil.drawRegion(g, menuEnvImage, 0, secondRow * frameHeight, frameWidth, frameHeight, 0, x + (panelWidth >> 1), (y + 20) + rowStep, 17);
    }

    /**
     * Draws, in order, the tab bar, the list window with its highlight and arrows, the description
     * and gold area, the tab's popup, and the message. Later parts cover earlier ones.
     */
    public final void paint(Graphics g, int y)
    {
        // tab icons and selection
        int tabSelectedColor = (game.open && !menuOpen) ? 65535 : 806761;
        GameState.getInstance();
        // The tab highlight frame sits 3 pixels up and left of the icon. Example: tabIndex 2 gives
        // x = 11 + 60 - 3 = 68.
        GameState.drawFrame(g, game.corner1Image, game.corner1Image, null, true, 11 + tabIndex * 30 - 3, y - 3, 26, 26, 1, 1, 1, tabSelectedColor, 34443);
        // The first three icons are stacked in column 0 at 18-pixel steps from y 200. The fourth
        // is the cell to the right of the first, at x 20.
        for(int j = 0; j < 4; j++)
            if(j < 3)
                GraphicsUtil.drawRegion(g, battleMenuImage, 0, 200 + j * 18, 20, 18, 0, 11 + j * 30, y, 20);
            else
                GraphicsUtil.drawRegion(g, battleMenuImage, 20, 200, 20, 18, 0, 11 + j * 30, y, 20);

        if(game.open && !menuOpen)
            game.getBlinkOffset();
        // list window top
        int listY = y + 18 + 5;
        // The highlight is drawn before the row frames, at the same 23-pixel row pitch, so it
        // shows as a border around the selected row.
        if(itemCount > 0 && menuOpen)
        {
            g.setColor(0xffff);
            g.fillRoundRect(3, listY - 2 + cursorRow * 23, 122, 26, 8, 8);
        }
        for(int i = 0; i < rowCount; i++)
        {
            GameState.getInstance();
            GameState.drawFrame(g, game.corner1Image, game.corner1Image, null, true, 5, listY + i * 23, 118, 22, 1, 1, 1, 806761, 34443);
        }

        // The up arrow appears once cursorIndex passes 4. The down arrow needs entries after the
        // cursor and more than 5 entries. Both bob by the host's blink offset.
        if(cursorIndex > 4)
            GraphicsUtil.drawRegion(g, game.arrowDownImage, 0, 0, game.arrowDownImage.getWidth(), game.arrowDownImage.getHeight(), 0, 64, listY - game.getBlinkOffset(), 33);
        if(itemCount - (cursorIndex + 1) > 0 && itemCount > 5)
            GraphicsUtil.drawRegion(g, game.arrowDownImage, 0, 0, game.arrowDownImage.getWidth(), game.arrowDownImage.getHeight(), 3, 64, listY + rowCount * 23 + game.getBlinkOffset(), 17);

        switch(currentTab)
        {
        case 0:
            drawWeaponList(g, 15, listY + 2, 23, rowCount, 98);
            break;

        case 1:
            drawEquipList(g, 15, listY + 2, 23, rowCount, 98);
            break;

        case 2:
            drawPropList(g, 15, listY + 2, 23, rowCount, 98);
            break;

        case 3:
            drawTreasureList(g, 15, listY + 2, 23, rowCount, 98);
            break;

        default:
            break;
        }

        int panelTop = y + 2;
        int descAreaTopY = panelTop + 18;
        int descAreaHeight = 90;
        // Counts the frame tiles drawn from each side toward the centre. The shift applies to the
        // difference, so a corner 8 pixels wide gives (64 - 8) / 4 + 1 = 15 tiles per side.
        int segmentCount = (64 - game.corner1Image.getWidth() >> 2) + 1;

        int descY = descAreaTopY + descAreaHeight;

        for(int i = 0; i < segmentCount; i++)
        {
            GraphicsUtil.drawRegion(g, game.frameImage, 0, 0, game.frameImage.getWidth(), game.frameImage.getHeight(), 3, game.corner1Image.getWidth() + i * game.frameImage.getWidth(), descY, 20);
            GraphicsUtil.drawRegion(g, game.frameImage, 0, 0, game.frameImage.getWidth(), game.frameImage.getHeight(), 3, 128 - game.corner1Image.getWidth() - i * game.frameImage.getWidth(), descY, 24);
        }

        // Text is only drawn after refreshHeader() has rebuilt both caches for a non-empty list.
        if(headerText != null && wrappedLines != null)
        {
            int textX = GraphicsUtil.font.stringWidth("\u54C8\u54C8");
            int textRight = GraphicsUtil.font.stringWidth("\u54C8\u54C8\u54C8\u54C8");
            int textWidth = 128 - textRight;
            game.drawScrollingText(g, wrappedLines, textX, descY + 5, textWidth, 2, 2, 0xffffff);
        }

        game.coinAnim.draw(g, 0, 20, descY - 3, false);
        // Gold is drawn from GameState at a fixed position above the description area.
        GraphicsUtil.drawNumber(g, GameState.getInstance().gold, 65, descY - 15, game.nm1Image, 8, 6, 1);
        game.drawButtons(g, true, true);
        int popupX = 0;
        int popupY = 10;
        int popupHeight = 140;
        switch(currentTab)
        {
        case 0:
            if(targetSelecting)
            {
                // When no hero matches the weapon the popup shrinks to start at y 40 with height
                // 80, just large enough for the fixed text from drawEquipPreview.
                if(!unequipMode && !slotFound)
                {
                    popupY += 30;
                    popupHeight -= 60;
                }
                GameState.getInstance();
                GameState.drawFrame(g, game.corner2Image, game.corner2Image, game.frameImage, false, popupX, popupY, 128, popupHeight, 1, 2, 8, 806761, 34443);
                // The same panel serves both equip and unequip. drawEquipPreview chooses its
                // layout from unequipMode and slotFound.
                drawEquipPreview(g, popupX, popupY, 128, GameState.party[selectedIndex], selectedIndex);
            } else
            if(subMenuOpen && !unequipMode)
                drawPanel(g, 32, 40, 64, 80);
            break;

        case 1:
            if(targetSelecting)
            {
                GameState.getInstance();
                GameState.drawFrame(g, game.corner2Image, game.corner2Image, game.frameImage, false, popupX, popupY, 128, popupHeight, 1, 2, 8, 806761, 34443);
                drawStatPreview(g, popupX, popupY, 128, GameState.party[selectedIndex], selectedIndex);
            } else
            if(subMenuOpen && !removeMode)
                drawPanel(g, 32, 40, 64, 80);
            break;

        case 2:
            if(targetSelecting)
            {
                // Category 1 props show every hero in 42-pixel columns because they apply to the
                // whole party. Other props show the selected hero.
                if(((Prop)GameState.getInstance().props.elementAt(cursorIndex)).category == 1)
                {
                    GameState.getInstance();
                    GameState.drawFrame(g, game.corner2Image, game.corner2Image, game.frameImage, false, popupX, popupY, 128, popupHeight, 1, 2, 8, 806761, 34443);
                    for(int hero = 0; hero < GameState.party.length; hero++)
                        drawStatBars(g, 4 + hero * 42, popupY, 40, GameState.party[hero], hero);

                } else
                {
                    GameState.getInstance();
                    GameState.drawFrame(g, game.corner2Image, game.corner2Image, game.frameImage, false, popupX, popupY, 128, popupHeight, 1, 2, 8, 806761, 34443);
                    drawStatBars(g, popupX, popupY, 128, GameState.party[selectedIndex], selectedIndex);
                }
            } else
            if(subMenuOpen)
                drawPanel(g, 32, 40, 64, 80);
            break;

        case 3:
            if(targetSelecting)
            {
                GameState.getInstance();
                GameState.drawFrame(g, game.corner2Image, game.corner2Image, game.frameImage, false, popupX, popupY, 128, popupHeight, 1, 2, 8, 806761, 34443);
                drawMagicPanel(g, popupX, popupY, 128, selectedIndex);
            } else
            if(subMenuOpen)
                drawPanel(g, 32, 40, 64, 80);
            break;

        default:
            break;
        }
        // Drawn last so that a message covers any popup below it.
        drawMessage(g);
    }

    /**
     * The loop walks from scrollOffset to the end but only draws the first maxRows entries, with
     * row counting from 0. headerText is then drawn again in another colour on cursorRow, since it
     * holds the name of the entry at cursorIndex.
     */
    private void drawPropList(Graphics g, int x, int y, int lineHeight, int maxRows, int textOffset)
    {
        if(itemCount > 0)
        {
            g.setColor(0xffffff);
            int i = scrollOffset;
            int row = 0;
            while(i < itemCount)
            {
                String name = ((Prop)GameState.getInstance().props.elementAt(i)).name;
                int count = ((Prop)GameState.getInstance().props.elementAt(i)).count;
                if(i < scrollOffset + maxRows && row < maxRows)
                {
                    g.drawString(name, x, y + row * lineHeight + Settings.textOffsetY, 20);
                    // The stack count is drawn in digit glyphs, textOffset pixels right of the
                    // name's x.
                    GraphicsUtil.drawNumber(g, count, x + textOffset, (y + row * lineHeight) + 5, game.nmImage, 6, 6, 24);
                }
                i++;
                row++;
            }
            g.setColor(255);
            g.drawString(headerText, x, y + cursorRow * lineHeight + Settings.textOffsetY, 20);
        }
    }

    /**
     * Same layout as drawPropList, reading names and counts from the treasure list.
     */
    private void drawTreasureList(Graphics g, int x, int y, int lineHeight, int maxRows, int textOffset)
    {
        if(itemCount > 0)
        {
            g.setColor(0xffffff);
            int i = scrollOffset;
            int row = 0;
            while(i < itemCount)
            {
                String name = ((ItemEntry)GameState.getInstance().treasures.elementAt(i)).name;
                int count = ((ItemEntry)GameState.getInstance().treasures.elementAt(i)).count;
                if(i < scrollOffset + maxRows && row < maxRows)
                {
                    g.drawString(name, x, y + row * lineHeight + Settings.textOffsetY, 20);
                    GraphicsUtil.drawNumber(g, count, x + textOffset, (y + row * lineHeight) + 5, game.nmImage, 6, 6, 24);
                }
                i++;
                row++;
            }
            g.setColor(255);
            g.drawString(headerText, x, y + cursorRow * lineHeight + Settings.textOffsetY, 20);
        }
    }

    /**
     * Weapons show no count. Instead each hero whose slot holds a weapon with this id, while this
     * item is flagged equipped, gets an icon, so several icons can share one row.
     */
    private void drawWeaponList(Graphics g, int x, int y, int lineHeight, int maxRows, int textOffset)
    {
        if(itemCount > 0)
        {
            g.setColor(0xffffff);
            int i = scrollOffset;
            int row = 0;
            while(i < itemCount)
            {
                String name = ((ShopItem)GameState.getInstance().items.elementAt(i)).name;
                if(i < scrollOffset + maxRows && row < maxRows)
                {
                    g.drawString(name, x, y + row * lineHeight + Settings.textOffsetY, 20);
                    // mark the heroes who have this item equipped
                    for(int hero = 0; hero < GameState.party.length; hero++)
                        if(GameState.getInstance().equippedItems[GameState.party[hero].slot] != null && ((ShopItem)GameState.getInstance().items.elementAt(i)).id == GameState.getInstance().equippedItems[GameState.party[hero].slot].id && ((ShopItem)GameState.getInstance().items.elementAt(i)).equipped)
                            GraphicsUtil.drawImage(g, game.heroIconImages[GameState.party[hero].slot], x + textOffset, y + row * lineHeight, 24);

                }
                i++;
                row++;
            }
            g.setColor(255);
            g.drawString(headerText, x, y + cursorRow * lineHeight + Settings.textOffsetY, 20);
        }
    }

    /**
     * An armour row gets the icon of the slot stored in heroSlot. -1 means no one wears it.
     */
    private void drawEquipList(Graphics g, int x, int y, int lineHeight, int maxRows, int textOffset)
    {
        if(itemCount > 0)
        {
            g.setColor(0xffffff);
            int i = scrollOffset;
            int row = 0;
            while(i < itemCount)
            {
                String name = ((Equipment)GameState.getInstance().equipment.elementAt(i)).name;
                if(i < scrollOffset + maxRows && row < maxRows)
                {
                    g.drawString(name, x, y + row * lineHeight + Settings.textOffsetY, 20);
                    // mark the hero wearing this piece
                    if(((Equipment)GameState.getInstance().equipment.elementAt(i)).heroSlot != -1)
                        GraphicsUtil.drawImage(g, game.heroIconImages[((Equipment)GameState.getInstance().equipment.elementAt(i)).heroSlot], x + textOffset, y + row * lineHeight, 24);
                }
                i++;
                row++;
            }
            g.setColor(255);
            g.drawString(headerText, x, y + cursorRow * lineHeight + Settings.textOffsetY, 20);
        }
    }

    /**
     * Three layouts. In unequip mode it shows the hero, the weapon stat label and strip frame 1.
     * With a matching hero it shows the same panel with frame 0. With neither it shows only a
     * fixed text, centred.
     */
    private void drawEquipPreview(Graphics g, int x, int y, int panelWidth, Hero hero, int heroIndex)
    {
        // The stat shown comes from GameState.calcWeaponStat for this hero and does not depend on
        // the weapon under the cursor.
        int stat = GameState.getInstance().calcWeaponStat(hero);
        int boxOffset = game.heroImages[heroIndex].getHeight() + 40;
        int frameWidth = menuEnvImage.getWidth();
        int frameHeight = menuEnvImage.getHeight() / 4;
        if(unequipMode)
        {
            g.setColor(0xffff);
            g.fillRoundRect(x + (panelWidth >> 1) - (frameWidth >> 1) - 3, y + boxOffset - 3, frameWidth + 6, frameHeight + 6, 8, 8);
            g.setColor(806761);
            g.fillRoundRect(x + (panelWidth >> 1) - (frameWidth >> 1), y + boxOffset, frameWidth, frameHeight, 8, 8);
            GraphicsUtil.drawImage(g, game.heroImages[heroIndex], x + (panelWidth >> 1), y + 10, 17);
            g.setColor(0xffff);
            int labelWidth = game.statLabelImage.getWidth();
            int labelHeight = game.statLabelImage.getHeight() / 10;
            GraphicsUtil.drawRegion(g, game.statLabelImage, 0, 5 * labelHeight, labelWidth, labelHeight, 0, x + 20, y + boxOffset - 20, 20);
            GraphicsUtil.drawNumber(g, stat, x + 35 + labelWidth, y + boxOffset - 17, game.nm1Image, 8, 6, 1);
            GraphicsUtil.drawRegion(g, menuEnvImage, 0, menuEnvImage.getHeight() / 4, frameWidth, frameHeight, 0, x + (panelWidth >> 1), y + boxOffset, 17);
            return;
        }
        if(slotFound)
        {
            g.setColor(0xffff);
            g.fillRoundRect(x + (panelWidth >> 1) - (frameWidth >> 1) - 3, y + boxOffset - 3, frameWidth + 6, frameHeight + 6, 8, 8);
            g.setColor(806761);
            g.fillRoundRect(x + (panelWidth >> 1) - (frameWidth >> 1), y + boxOffset, frameWidth, frameHeight, 8, 8);
            GraphicsUtil.drawImage(g, game.heroImages[heroIndex], x + (panelWidth >> 1), y + 10, 17);
            int labelWidth = game.statLabelImage.getWidth();
            int labelHeight = game.statLabelImage.getHeight() / 10;
            GraphicsUtil.drawRegion(g, game.statLabelImage, 0, 5 * labelHeight, labelWidth, labelHeight, 0, x + 20, y + boxOffset - 20, 20);
            GraphicsUtil.drawNumber(g, stat, x + 35 + labelWidth, y + boxOffset - 17, game.nm1Image, 8, 6, 1);
            GraphicsUtil.drawRegion(g, menuEnvImage, 0, 0, frameWidth, frameHeight, 0, x + (panelWidth >> 1), y + boxOffset, 17);
            return;
        }
        g.setColor(0xffffff);
        g.drawString("\u65E0\u4EBA\u9002\u7528", x + (panelWidth >> 1), y + 10 + Settings.textOffsetY, 17);
    }

    /**
     * Side arrows are always drawn because the equip popup cycles heroes. Remove mode uses stat
     * label row 6 and strip frame 1, while equip uses label row 5 and frame 0.
     */
    private void drawStatPreview(Graphics g, int x, int y, int panelWidth, Hero hero, int heroIndex)
    {
        int stat = GameState.getInstance().calcArmorStat(hero);
        int boxOffset = game.heroImages[heroIndex].getHeight() + 40;
        GraphicsUtil.drawImage(g, game.sideArrowImage, 64 - (game.heroImages[0].getWidth() >> 1) - 20 + game.getBlinkOffset(), y + 10 + (game.heroImages[0].getHeight() >> 1), 6);
        GraphicsUtil.drawRegion(g, game.sideArrowImage, 0, 0, game.sideArrowImage.getWidth(), game.sideArrowImage.getHeight(), 2, 64 + (game.heroImages[0].getWidth() >> 1) + 20 - game.getBlinkOffset(), y + 10 + (game.heroImages[0].getHeight() >> 1), 10);
        int frameWidth = menuEnvImage.getWidth();
        int frameHeight = menuEnvImage.getHeight() / 4;
        if(removeMode)
        {
            g.setColor(0xffff);
            g.fillRoundRect(x + (panelWidth >> 1) - (frameWidth >> 1) - 3, y + boxOffset - 3, frameWidth + 6, frameHeight + 6, 8, 8);
            g.setColor(806761);
            g.fillRoundRect(x + (panelWidth >> 1) - (frameWidth >> 1), y + boxOffset, frameWidth, frameHeight, 8, 8);
            GraphicsUtil.drawImage(g, game.heroImages[heroIndex], x + (panelWidth >> 1), y + 10, 17);
            g.setColor(0xffff);
            int labelWidth = game.statLabelImage.getWidth();
            int labelHeight = game.statLabelImage.getHeight() / 10;
            GraphicsUtil.drawRegion(g, game.statLabelImage, 0, 6 * labelHeight, labelWidth, labelHeight, 0, x + 20, y + boxOffset - 20, 20);
            GraphicsUtil.drawNumber(g, stat, x + 35 + labelWidth, y + boxOffset - 17, game.nm1Image, 8, 6, 1);
            GraphicsUtil.drawRegion(g, menuEnvImage, 0, menuEnvImage.getHeight() / 4, frameWidth, frameHeight, 0, x + (panelWidth >> 1), y + boxOffset, 17);
            return;
        }
        g.setColor(0xffff);
        g.fillRoundRect(x + (panelWidth >> 1) - (frameWidth >> 1) - 3, y + boxOffset - 3, frameWidth + 6, frameHeight + 6, 8, 8);
        g.setColor(806761);
        g.fillRoundRect(x + (panelWidth >> 1) - (frameWidth >> 1), y + boxOffset, frameWidth, frameHeight, 8, 8);
        GraphicsUtil.drawImage(g, game.heroImages[heroIndex], x + (panelWidth >> 1), y + 10, 17);
        int labelWidth = game.statLabelImage.getWidth();
        int labelHeight = game.statLabelImage.getHeight() / 10;
        GraphicsUtil.drawRegion(g, game.statLabelImage, 0, 5 * labelHeight, labelWidth, labelHeight, 0, x + 20, y + boxOffset - 20, 20);
        GraphicsUtil.drawNumber(g, stat, x + 35 + labelWidth, y + boxOffset - 17, game.nm1Image, 8, 6, 1);
        GraphicsUtil.drawRegion(g, menuEnvImage, 0, 0, frameWidth, frameHeight, 0, x + (panelWidth >> 1), y + boxOffset, 17);
    }

    /**
     * Draws hp and mp bars for one hero. The fill is scaled to barWidth - 12. Example: panelWidth
     * 128 gives barWidth 88 and a range of 76, so hp 50 of 100 fills 38 pixels. A full stat takes
     * the shortcut, and the division is skipped.
     */
    private void drawStatBars(Graphics g, int x, int y, int panelWidth, Hero hero, int heroIndex)
    {
        int hp = hero.hp;
        int maxHp = hero.maxHp;
        int mp = hero.mp;
        int maxMp = hero.maxMp;
        int barWidth = panelWidth - 40;
        int barY = game.heroImages[0].getHeight() + 20;
        int barX = 20;
        // narrow layout when every hero is shown side by side
        if(((Prop)GameState.getInstance().props.elementAt(cursorIndex)).category == 1)
        {
            barWidth = panelWidth - 8;
            barX = 4;
        }
        // Category 0 shows the portrait with cycling arrows. Any other category uses the small
        // slot icon, placed lower to fit the narrow columns.
        if(((Prop)GameState.getInstance().props.elementAt(cursorIndex)).category == 0)
        {
            GraphicsUtil.drawImage(g, game.heroImages[heroIndex], x + (panelWidth >> 1), y + 10, 17);
            GraphicsUtil.drawImage(g, game.sideArrowImage, 64 - (game.heroImages[0].getWidth() >> 1) - 20 + game.getBlinkOffset(), y + 10 + (game.heroImages[0].getHeight() >> 1), 6);
            // Graphics.drawRegion with transform 2 (Sprite.TRANS_MIRROR) flips the arrow so that
            // it points the other way on the right side.
            g.drawRegion(game.sideArrowImage, 0, 0, game.sideArrowImage.getWidth(), game.sideArrowImage.getHeight(), 2, 64 + (game.heroImages[0].getWidth() >> 1) + 20 - game.getBlinkOffset(), y + 10 + (game.heroImages[0].getHeight() >> 1), 10);
        } else
        {
            GraphicsUtil.drawImage(g, game.heroIconImages[GameState.party[heroIndex].slot], x + (panelWidth >> 1), y + 45, 17);
        }
        GraphicsUtil.drawImage(g, game.barEndImage, x + barX, y + barY, 20);
        GraphicsUtil.drawImage(g, game.barEndImage, x + barX, y + barY + game.barEndImage.getHeight() + 10, 20);
        // The shift applies to the difference. Example: barWidth 88 with a cap 6 pixels wide gives
        // (88 - 12) / 4 = 19 middle tiles, with a mirrored cap after them.
        int middleCount = barWidth - game.barEndImage.getWidth() * 2 >> 2;
        for(int i = 0; i < middleCount; i++)
        {
            GraphicsUtil.drawImage(g, game.barMiddleImage, x + barX + game.barEndImage.getWidth() + i * game.barMiddleImage.getWidth(), y + barY, 20);
            GraphicsUtil.drawImage(g, game.barMiddleImage, x + barX + game.barEndImage.getWidth() + i * game.barMiddleImage.getWidth(), y + barY + game.barMiddleImage.getHeight() + 10, 20);
        }
        GraphicsUtil.drawRegion(g, game.barEndImage, 0, 0, game.barEndImage.getWidth(), game.barEndImage.getHeight(), 2, x + barX + game.barEndImage.getWidth() + middleCount * game.barMiddleImage.getWidth(), y + barY, 20);
        GraphicsUtil.drawRegion(g, game.barEndImage, 0, 0, game.barEndImage.getWidth(), game.barEndImage.getHeight(), 2, x + barX + game.barEndImage.getWidth() + middleCount * game.barMiddleImage.getWidth(), y + barY + game.barMiddleImage.getHeight() + 10, 20);
        int hpFill;
        if(hp == maxHp)
            hpFill = barWidth - 12;
        else
            hpFill = hp * (barWidth - 12) / maxHp;
        int mpFill;
        if(mp == maxMp)
            mpFill = barWidth - 12;
        else
            mpFill = mp * (barWidth - 12) / maxMp;
        g.setColor(0xff0000);
        g.fillRect(x + barX + 6, y + barY + 3, hpFill, 2);
        g.setColor(2818210);
        g.fillRect(x + barX + 6, y + barY + game.barMiddleImage.getHeight() + 10 + 3, mpFill, 2);
        int centerX = x + (panelWidth >> 1);
        // Numeric hp and mp are left out for category 1, because its 40-pixel columns are too
        // narrow. Each value reads current, separator, maximum around centerX.
        if(((Prop)GameState.getInstance().props.elementAt(cursorIndex)).category != 1)
        {
            // the eleventh glyph of the digit strip is the separator
            byte glyphWidth = (byte)(game.nmImage.getWidth() / 11);
            byte glyphHeight = (byte)game.nmImage.getHeight();
            GraphicsUtil.drawRegion(g, game.nmImage, 10 * glyphWidth, 0, glyphWidth, glyphHeight, 0, centerX, y + barY, 17);
            GraphicsUtil.drawNumber(g, hp, centerX - 5, y + barY, game.nmImage, 6, 6, 24);
            GraphicsUtil.drawNumber(g, maxHp, centerX + 5, y + barY, game.nmImage, 6, 6, 20);
            GraphicsUtil.drawRegion(g, game.nmImage, 10 * glyphWidth, 0, glyphWidth, glyphHeight, 0, centerX, y + barY + game.barMiddleImage.getHeight() + 10 + 3, 17);
            GraphicsUtil.drawNumber(g, mp, centerX - 5, y + barY + game.barMiddleImage.getHeight() + 10 + 3, game.nmImage, 6, 6, 24);
            GraphicsUtil.drawNumber(g, maxMp, centerX + 5, y + barY + game.barMiddleImage.getHeight() + 10 + 3, game.nmImage, 6, 6, 20);
        }
    }

    /**
     * Shows the hero with cycling arrows and one line of text. Before confirm it is a fixed
     * prompt. After a successful use it is a fixed prefix joined to trainingName, and when
     * hasMagicWeapon is set it is an outlined warning.
     */
    private void drawMagicPanel(Graphics g, int x, int y, int panelWidth, int heroIndex)
    {
        GraphicsUtil.drawImage(g, game.heroImages[heroIndex], x + (panelWidth >> 1), y + 10, 17);
        GraphicsUtil.drawImage(g, game.sideArrowImage, 64 - (game.heroImages[0].getWidth() >> 1) - 20 + game.getBlinkOffset(), y + 10 + (game.heroImages[0].getHeight() >> 1), 6);
        GraphicsUtil.drawRegion(g, game.sideArrowImage, 0, 0, game.sideArrowImage.getWidth(), game.sideArrowImage.getHeight(), 2, 64 + (game.heroImages[0].getWidth() >> 1) + 20 - game.getBlinkOffset(), y + 10 + (game.heroImages[0].getHeight() >> 1), 10);
        int textY = y + game.heroImages[heroIndex].getHeight() + 30;
        if(!hasMagicWeapon)
        {
            g.setColor(0xffffff);
            // actionDone without hasMagicWeapon only happens after a successful use, which is why
            // trainingName was captured before the entry could be removed.
            if(actionDone)
            {
                g.drawString((new StringBuffer()).append("\u5B66\u4F1A").append(trainingName).toString(), x + (panelWidth >> 1), textY + Settings.textOffsetY, 17);
                return;
            }
            g.drawString("\u8BF7\u9009\u62E9\u4EBA\u7269", x + (panelWidth >> 1), textY, 17);
            return;
        }
        GraphicsUtil.drawOutlinedText(g, "\u4E0D\u80FD\u91CD\u590D\u4FEE\u70BC", x + (panelWidth >> 1), textY + Settings.textOffsetY, 0xff0000, 0xffffff, 17);
    }

    /**
     * The frame starts at x -6 and is 140 wide, so it reaches 6 pixels past each side of the
     * 128-pixel width used elsewhere. The text is centred at x 64.
     */
    private void drawMessage(Graphics g)
    {
        if(showMessage)
        {
            GameState.getInstance();
            GameState.drawFrame(g, game.corner2Image, game.corner2Image, game.frameImage, false, -6, 50, 140, 60, 1, 2, 8, 411487, 34443);
            GraphicsUtil.drawOutlinedText(g, messageText, 64, 70, 0xff0000, 0xffffff, 17);
        }
    }
}
