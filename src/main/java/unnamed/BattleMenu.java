/*
 * Runs the inventory tab of a pause menu, where handleInput reads keys, update keeps the derived
 * state current and paintPanel draws, and all three share the cursor, flag and text fields
 * declared here. handleInput moves focus between the tab row, a bag list, a two-command submenu
 * and a party-member panel. When the player accepts, it equips or unequips weapons and armor, uses
 * or drops items, or teaches magic by changing the bags, hand slots and party held in GameData.
 * Each action ends by setting finished, and update then counts frames before clearing the action
 * flags. handleInput and the removal helpers null the cached name and detail text, and update
 * refills them for the next selection. open loads the images and sets visibleRows, which both the
 * cursor arithmetic and the painting depend on, so it has to run before either.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Pause menu inventory tab with four bags: weaponBag, equipBag, itemBag and magicBag. The flags
 * form a small state machine. listActive is false while the cursor is on the tab row. subMenuOpen
 * shows the two-command submenu, with commandCount fixed at 2. confirming means a party member is
 * being chosen. finished locks input until update() has counted fadeFrames and reset the flags.
 */
public final class BattleMenu {
   /**
    * Supplies the shared art (corners, frame line, arrows, portraits, digit images) and state that
    * this class writes: scrollIndex and scrollOffset are zeroed whenever the cursor moves, and
    * menuOpen is cleared to leave the tab.
    */
   public MainMenu menu;
   public boolean useSplitImages;
   /**
    * Whole button sheet. splitButtons sets it to null after cutting, so it keeps a value only when
    * useSplitImages is false, which is the only mode that paintPanel reads it in.
    */
   private Image battleMenuImage;
   /**
    * The four tab buttons, filled only by splitButtons; index i is drawn for tab i.
    */
   private Image[] menuButtons;
   /**
    * Command bar sheet made of four rows of equal height. In unsplit mode the row is chosen by
    * offsetting a multiple of a quarter of its height.
    */
   private Image menuBar;
   /**
    * The four rows of menuBar as separate images, used in place of menuBar regions when
    * useSplitImages is true.
    */
   private Image[] menuBarRows;
   /**
    * Number of list rows shown at once, set to 5 by open. paintPanel draws one row frame per
    * visible row, and the cursor code scrolls against this count.
    */
   private int visibleRows;
   /**
    * Tab under the cursor on the tab row, from 0 to 3, wrapping at both ends.
    */
   private byte tabIndex;
   /**
    * Tab whose bag is counted, listed and acted on. handleInput copies tabIndex into it at the end
    * of each frame it handles, and again when a list is entered.
    */
   private byte currentTab;
   /**
    * Bag index of the first entry in the visible window. It ranges from 0 to itemCount -
    * visibleRows once the bag is longer than the window.
    */
   public int scrollOffset;
   /**
    * Bag index of the selected entry. The cursor code keeps it equal to scrollOffset +
    * highlightRow, and the removal helpers reset all three fields to 0.
    */
   public byte selectedIndex;
   /**
    * Row of the highlight inside the visible window, from 0 to visibleRows - 1.
    */
   public byte highlightRow;
   /**
    * Size of the current tab's bag, read again by update every frame. The cursor code uses it to
    * wrap, and the list painters use it to stop.
    */
   public int itemCount;
   /**
    * Name of the selected entry. Any key press or removal sets it to null, and update refetches
    * it. Each list painter draws it again over the highlighted row.
    */
   public String selectedName;
   /**
    * Selected name, a comma, then the entry's description. It is built by update only while the
    * field is null.
    */
   public String detailText;
   /**
    * detailText wrapped to the footer width. update builds it only when the field is null, and
    * paintPanel scrolls it in the footer.
    */
   public String[] detailLines;
   /**
    * This is a party index. The hand or armor slot is GameData.party[selectedMember].id.
    */
   public byte selectedMember;
   private boolean listActive;
   private boolean confirming;
   private boolean finished;
   /**
    * Set when the accepted weapon is already held. It switches the weapon confirm panel to the
    * unequip path and keeps the submenu closed.
    */
   private boolean weaponEquipped;
   /**
    * Set when the accepted armor is worn. It switches the armor confirm panel to the unequip path
    * and skips the submenu.
    */
   private boolean armorEquipped;
   private boolean subMenuOpen;
   /**
    * True once a party member's slot id matches the weapon's roleId. Without a match, the weapon
    * confirm panel shows only the no-member text.
    */
   private boolean ownerFound;
   /**
    * Set when the chosen member already knows the selected magic. It blocks the learning step, and
    * drawTrainPanel shows the refusal text in its place.
    */
   private boolean magicEquipped;
   /**
    * Party indexes whose armor slot is empty, in slot order. It is rebuilt each time the armor
    * submenu opens, and the armor member panel cycles through it.
    */
   private int[] freeMembers;
   /**
    * Position in freeMembers of the member currently shown in the armor panel.
    */
   private int memberCursor;
   /**
    * Three icons indexed by a hand or armor slot id, so any id used to index it must be 0, 1 or 2,
    * or the array access throws.
    */
   private Image[] classIcons;
   /**
    * Counts update calls after an action finishes. At 8 the flags reset, which decides how long
    * the result or message stays on screen.
    */
   public int fadeFrames;
   /**
    * Number of submenu commands, set to 2 by update for every tab. Both cursor wraps in the
    * submenus depend on it.
    */
   private byte commandCount;
   /**
    * Selected submenu command. 0 leads to the confirm panel or action, and 1 leads to the drop or
    * remove path.
    */
   private byte commandIndex;
   /**
    * Text for the message box. It is shown only while showMessage is true, and update hides it
    * when the countdown ends.
    */
   private String messageText;
   private boolean showMessage;
   private KeyInput keyInput = KeyInput.getInstance();
   /**
    * Magic name taken when the magic submenu opens.
    */
   private String trainingName;
   /**
    * Horizontal bounce of the tab arrows, written by paintPanel each frame.
    */
   public int arrowOffset;

   /**
    * useSplitImages is fixed here from menu.useSplitImages. It decides whether button and bar images come
    * from pre-cut arrays or from regions of whole sheets.
    */
   public BattleMenu(MainMenu menu) {
      this.menu = menu;
      this.useSplitImages = menu.useSplitImages;
   }

   /**
    * Images load first because splitButtons cuts from battleMenuImage and menuBar. The visibleRows
    * value of 5 matches the itemCount > 5 test that paintPanel uses for the lower scroll arrow.
    */
   public final void open() {
      this.loadImages();
      if (this.useSplitImages) {
         this.splitButtons();
      }

      this.visibleRows = 5;
   }

   /**
    * All five paths are read on every call, so reopening replaces the earlier images. classIcons
    * gets exactly three entries, one per slot id.
    */
   private void loadImages() {
      this.battleMenuImage = ImageUtil.loadImage("/sys/menuElements/battlemenu.ps");
      this.menuBar = ImageUtil.loadImage("/sys/menuElements/menv4.ps");
      this.classIcons = new Image[3];
      this.classIcons[0] = ImageUtil.loadImage("/sys/menuElements/yj.ps");
      this.classIcons[1] = ImageUtil.loadImage("/sys/menuElements/nz.ps");
      this.classIcons[2] = ImageUtil.loadImage("/sys/menuElements/ll.ps");
   }

   /**
    * Four 20x18 cells are cut from the sheet: three stacked at x 0, y 200/218/236, and one at x
    * 20, y 200. paintPanel draws the same regions straight from the sheet when not split, so the
    * two sets of coordinates must stay matched. The four rows of menuBar become menuBarRows.
    */
   private void splitButtons() {
      // If the sheet failed to load, only a message is printed and menuButtons stays null. The bar
      // rows are still cut below.
      if (this.battleMenuImage == null) {
         System.out.println("图片" + this.battleMenuImage + "为空");
      } else {
         this.menuButtons = new Image[4];

         // Stopping at length - 1 cuts cells 0 to 2 in this loop and leaves index 3 for the cell
         // taken from the second column.
         for(int i = 0; i < this.menuButtons.length - 1; ++i) {
            this.menuButtons[i] = Image.createImage(this.battleMenuImage, 0, 200 + i * 18, 20, 18, 0);
         }

         this.menuButtons[3] = Image.createImage(this.battleMenuImage, 20, 200, 20, 18, 0);
         // The sheet is dropped after cutting, so split painting must use menuButtons only.
         this.battleMenuImage = null;
      }

      // The command bar is cut into its four rows too, which split painting reads as
      // menuBarRows.
      this.menuBarRows = new Image[4];

      // Each row is a quarter of the bar height, so a 64 px sheet gives rows at y 0, 16, 32 and
      // 48. Any remainder from the integer division is left out of every row.
      for(int i = 0; i < this.menuBarRows.length; ++i) {
         this.menuBarRows[i] = Image.createImage(this.menuBar, 0, i * (this.menuBar.getHeight() / 4), this.menuBar.getWidth(), this.menuBar.getHeight() / 4, 0);
      }
   }

   /**
    * Called once per frame, and it does nothing while finished is set, so a result or message
    * cannot be skipped. Apart from the two returns for an empty bag, every path ends with the
    * shared tail that clears the cached texts, copies the tab and clears the keys.
    */
   public final void handleInput() {
      if (!this.finished) {
         if (this.listActive) {
            // List cursor movement runs only while no submenu or member panel is open. The per-tab
            // switch below still runs in the same frame.
            if (!this.confirming && !this.subMenuOpen) {
               if (this.keyInput.isPressed(4096) || this.keyInput.isPressed(4)) {
                  // The menu's scroll state is reset whenever the cursor moves, so the scrolling
                  // detail text for the new entry starts from its beginning.
                  this.menu.scrollIndex = 0;
                  this.menu.scrollOffset = 0;
                  // The highlight moves first, and the window scrolls only when the highlight is
                  // already on the top row. This keeps selectedIndex equal to scrollOffset +
                  // highlightRow.
                  if (this.selectedIndex > 0) {
                     --this.selectedIndex;
                     if (this.highlightRow > 0) {
                        --this.highlightRow;
                     } else {
                        this.highlightRow = 0;
                        if (this.scrollOffset > 0) {
                           --this.scrollOffset;
                        }
                     }
                  } else if (this.itemCount < this.visibleRows) {
                     this.selectedIndex = (byte)(this.itemCount - 1);
                     this.scrollOffset = 0;
                     this.highlightRow = (byte)(this.itemCount - 1);
                  } else {
                     this.selectedIndex = (byte)(this.itemCount - 1);
                     this.scrollOffset = (byte)(this.itemCount - 1 - (this.visibleRows - 1));
                     this.highlightRow = (byte)(this.visibleRows - 1);
                  }
               }

               // 8192 or 256 steps forward, mirroring the branch above. From the last entry it
               // wraps to the top and resets all three cursor fields together.
               if (this.keyInput.isPressed(8192) || this.keyInput.isPressed(256)) {
                  this.menu.scrollIndex = 0;
                  this.menu.scrollOffset = 0;
                  if (this.selectedIndex < this.itemCount - 1) {
                     ++this.selectedIndex;
                     if (this.highlightRow < this.visibleRows - 1) {
                        ++this.highlightRow;
                     } else {
                        this.highlightRow = (byte)(this.visibleRows - 1);
                        // The window scrolls only while the highlight is pinned on the bottom row.
                        // With 8 entries, scrollOffset 0 and highlightRow 4, moving from entry 4
                        // to entry 5 raises scrollOffset to 1, and scrolling stops at itemCount -
                        // visibleRows, which is 3.
                        if (this.selectedIndex > this.visibleRows - 1 && this.scrollOffset < this.itemCount - this.visibleRows) {
                           ++this.scrollOffset;
                        }
                     }
                  } else {
                     this.selectedIndex = 0;
                     this.scrollOffset = 0;
                     this.highlightRow = 0;
                  }
               }

               // 262144 returns focus to the tab row and resets the cursor, so the next bag
               // entered starts at its top. This block is skipped while a submenu or panel is
               // open, so there the same code only closes that layer.
               if (this.keyInput.isPressed(262144)) {
                  this.listActive = false;
                  this.selectedIndex = 0;
                  this.scrollOffset = 0;
                  this.highlightRow = 0;
               }
            }

            // Each case handles its bag's submenu first and then its member panel. Both read the
            // entry at selectedIndex of that tab's bag.
            switch(this.currentTab) {
            case 0:
               if (!this.confirming) {
                  if (this.subMenuOpen) {
                     // Backing out of the weapon submenu also clears ownerFound, so the next equip
                     // attempt searches for an owner from scratch.
                     if (this.keyInput.isPressed(262144)) {
                        this.subMenuOpen = false;
                        this.ownerFound = false;
                        this.commandIndex = 0;
                     }

                     // With commandCount at 2, both direction pairs simply toggle commandIndex
                     // between 0 and 1.
                     if (this.keyInput.isPressed(4096) || this.keyInput.isPressed(4)) {
                        System.out.println("commandIndex    " + this.commandIndex);
                        if (this.commandIndex > 0) {
                           --this.commandIndex;
                        } else {
                           this.commandIndex = (byte)(this.commandCount - 1);
                        }
                     }

                     if (this.keyInput.isPressed(8192) || this.keyInput.isPressed(256)) {
                        if (this.commandIndex < this.commandCount - 1) {
                           ++this.commandIndex;
                        } else {
                           this.commandIndex = 0;
                        }
                     }

                     // 65536, 32 and 131072 all accept. The same triple is tested at each accept
                     // point in this method.
                     if (this.keyInput.isPressed(65536) || this.keyInput.isPressed(32) || this.keyInput.isPressed(131072)) {
                        if (this.commandIndex == 0) {
                           // selectedMember is a party index; the weapon's own slot is matched
                           // against each member's slot. If no member matches, ownerFound stays
                           // false, the confirm panel shows the no-member text, and confirming
                           // there only steps back.
                           for(byte index = 0; index < GameData.party.length; ++index) {
                              if (GameData.party[index].id == ((ShopItem)GameData.getInstance().weaponBag.elementAt(this.selectedIndex)).roleId) {
                                 this.selectedMember = index;
                                 this.ownerFound = true;
                                 break;
                              }
                           }

                           this.confirming = true;
                        } else {
                           // Command 1 drops the weapon from the bag without a confirm step.
                           // discardWeaponItem then returns the cursor to the top.
                           this.discardWeaponItem();
                           this.commandIndex = 0;
                        }

                        // The submenu closes after either command. After command 0, confirming has
                        // already been set, so the member panel takes over in the next frame.
                        this.subMenuOpen = false;
                     }
                  } else if (this.keyInput.isPressed(65536) || this.keyInput.isPressed(32) || this.keyInput.isPressed(131072)) {
                     // Accepting on a list entry first checks whether the weapon is held, which
                     // decides between the unequip panel and the submenu.
                     for(byte index = 0; index < GameData.getInstance().weaponsInHand.length; ++index) {
                        // A bag weapon counts as held only when a hand slot holds the same id and
                        // the bag entry is flagged equipped. In that case the menu skips the
                        // submenu and goes straight to the unequip confirm, with selectedMember set
                        // to the member whose slot is that hand index.
                        if (GameData.getInstance().weaponsInHand[index] != null && ((ShopItem)GameData.getInstance().weaponBag.elementAt(this.selectedIndex)).id == GameData.getInstance().weaponsInHand[index].id && ((ShopItem)GameData.getInstance().weaponBag.elementAt(this.selectedIndex)).equipped) {
                           // The loop does not break, so if several members share the slot id, the
                           // last matching member is kept.
                           for(byte member = 0; member < GameData.party.length; ++member) {
                              if (GameData.party[member].id == index) {
                                 this.selectedMember = member;
                              }
                           }

                           this.weaponEquipped = true;
                           this.confirming = true;
                           break;
                        }
                     }

                     // If no hand slot held this weapon, the two-command submenu opens instead.
                     if (!this.weaponEquipped) {
                        this.subMenuOpen = true;
                     }
                  }
               } else {
                  // Unequip panel. It acts only while the member's hand slot is not empty. The bag
                  // entry's flag is cleared only when the slot holds that very object, compared by
                  // reference, but the slot is emptied in every case.
                  if (this.weaponEquipped) {
                     if (GameData.getInstance().weaponsInHand[GameData.party[this.selectedMember].id] != null && (this.keyInput.isPressed(65536) || this.keyInput.isPressed(131072) || this.keyInput.isPressed(32))) {
                        if (GameData.getInstance().weaponsInHand[GameData.party[this.selectedMember].id] == (ShopItem)GameData.getInstance().weaponBag.elementAt(this.selectedIndex)) {
                           ((ShopItem)GameData.getInstance().weaponBag.elementAt(this.selectedIndex)).equipped = false;
                        }

                        GameData.getInstance().weaponsInHand[GameData.party[this.selectedMember].id] = null;
                        this.finished = true;
                     }
                  } else if (this.keyInput.isPressed(65536) || this.keyInput.isPressed(131072) || this.keyInput.isPressed(32)) {
                     // Equip panel. With no owner found, accepting only closes the panel, which
                     // matches the no-member text that drawWeaponDetail shows.
                     if (this.ownerFound) {
                        // The weapon's requiredLevel must not exceed the member's level. For
                        // example, requiredLevel 5 against level 4 shows the level message and
                        // ends the action with no slot changed.
                        if (((ShopItem)GameData.getInstance().weaponBag.elementAt(this.selectedIndex)).requiredLevel <= GameData.party[this.selectedMember].level) {
                           // Before the swap, the weapon already in the slot is found by id across
                           // the whole bag. Every bag entry with that id loses its equipped flag,
                           // not only the first one.
                           if (GameData.getInstance().weaponsInHand[GameData.party[this.selectedMember].id] != null) {
                              for(int index = 0; index < GameData.getInstance().weaponBag.size(); ++index) {
                                 if (((ShopItem)GameData.getInstance().weaponBag.elementAt(index)).id == GameData.getInstance().weaponsInHand[GameData.party[this.selectedMember].id].id) {
                                    ((ShopItem)GameData.getInstance().weaponBag.elementAt(index)).equipped = false;
                                 }
                              }
                           }

                           GameData.getInstance().weaponsInHand[GameData.party[this.selectedMember].id] = null;
                           // The slot receives the bag object itself, so the bag entry and the
                           // hand slot are the same reference. The unequip panel's reference test
                           // depends on this.
                           GameData.getInstance().weaponsInHand[GameData.party[this.selectedMember].id] = (ShopItem)GameData.getInstance().weaponBag.elementAt(this.selectedIndex);
                           ((ShopItem)GameData.getInstance().weaponBag.elementAt(this.selectedIndex)).equipped = true;
                           this.finished = true;
                        } else {
                           this.showMessage = true;
                           this.messageText = "需要仙阶 " + ((ShopItem)GameData.getInstance().weaponBag.elementAt(this.selectedIndex)).requiredLevel + " 级";
                           this.finished = true;
                        }
                     } else {
                        this.confirming = false;
                     }
                  }

                  // 262144 closes the panel and clears every flag the weapon paths set, returning
                  // to the plain list.
                  if (this.keyInput.isPressed(262144)) {
                     this.confirming = false;
                     this.ownerFound = false;
                     this.weaponEquipped = false;
                     this.commandIndex = 0;
                  }
               }
               break;
            // The armor tab follows the weapon flow, but it tracks the wearer through the armor's
            // owner field instead of an equipped flag.
            case 1:
               if (!this.confirming) {
                  if (this.subMenuOpen) {
                     if (this.keyInput.isPressed(262144)) {
                        this.subMenuOpen = false;
                        this.commandIndex = 0;
                     }

                     if (this.keyInput.isPressed(4096) || this.keyInput.isPressed(4)) {
                        if (this.commandIndex > 0) {
                           --this.commandIndex;
                        } else {
                           this.commandIndex = (byte)(this.commandCount - 1);
                        }
                     }

                     if (this.keyInput.isPressed(8192) || this.keyInput.isPressed(256)) {
                        if (this.commandIndex < this.commandCount - 1) {
                           ++this.commandIndex;
                        } else {
                           this.commandIndex = 0;
                        }
                     }

                     // Command 0 opens the member panel on the first free member. Command 1 drops
                     // the armor.
                     if (this.keyInput.isPressed(65536) || this.keyInput.isPressed(32) || this.keyInput.isPressed(131072)) {
                        if (this.commandIndex == 0) {
                           // An empty freeMembers means every member already wears armor. The
                           // message is shown and the action ends without a confirm step.
                           if (this.freeMembers.length == 0) {
                              this.showMessage = true;
                              this.messageText = "都已装备防具";
                              this.finished = true;
                           } else {
                              this.confirming = true;
                              this.selectedMember = (byte)this.freeMembers[0];
                              this.memberCursor = 0;
                           }
                        } else {
                           // Command 1 removes the armor from equipBag at once, and discardArmor
                           // resets the cursor to the top.
                           this.discardArmor();
                           this.commandIndex = 0;
                        }

                        this.subMenuOpen = false;
                     }
                  } else if (this.keyInput.isPressed(65536) || this.keyInput.isPressed(32) || this.keyInput.isPressed(131072)) {
                     for(byte index = 0; index < GameData.getInstance().equipsInHand.length; ++index) {
                        // armor.owner is -1 while the armor is not worn; otherwise it holds the
                        // hand slot it occupies. Only worn armor that is also found in
                        // equipsInHand takes the unequip path.
                        if (GameData.getInstance().equipsInHand[index] != null && ((SaveRecord)GameData.getInstance().equipBag.elementAt(this.selectedIndex)).id == GameData.getInstance().equipsInHand[index].id && ((SaveRecord)GameData.getInstance().equipBag.elementAt(this.selectedIndex)).owner != -1) {
                           // The member chosen is the one whose party id equals the armor's owner
                           // slot. As with weapons, the last match is kept.
                           for(byte member = 0; member < GameData.party.length; ++member) {
                              if (((SaveRecord)GameData.getInstance().equipBag.elementAt(this.selectedIndex)).owner == GameData.party[member].id) {
                                 this.selectedMember = member;
                              }
                           }

                           this.armorEquipped = true;
                           this.confirming = true;
                           break;
                        }
                     }

                     // This counts first and fills second, so freeMembers has exactly one entry per
                     // party member whose armor slot is empty. For example, with slot 1 filled and
                     // members on slots 0 and 2, it holds those two party indexes in slot order.
                     if (!this.armorEquipped) {
                        // party members whose armor slot is still empty
                        int freeCount = 0;

                        for(int slot = 0; slot < GameData.getInstance().equipsInHand.length; ++slot) {
                           if (GameData.getInstance().equipsInHand[slot] == null) {
                              for(int index = 0; index < GameData.party.length; ++index) {
                                 if (GameData.party[index].id == slot) {
                                    ++freeCount;
                                 }
                              }
                           }
                        }

                        this.freeMembers = new int[freeCount];
                        int next = 0;

                        for(int slot = 0; slot < GameData.getInstance().equipsInHand.length; ++slot) {
                           if (GameData.getInstance().equipsInHand[slot] == null) {
                              for(int index = 0; index < GameData.party.length; ++index) {
                                 if (GameData.party[index].id == slot) {
                                    this.freeMembers[next] = index;
                                    ++next;
                                 }
                              }
                           }
                        }

                        // The submenu opens only after freeMembers is built, because command 0
                        // reads its first entry straight away.
                        this.subMenuOpen = true;
                     }
                  }
               } else {
                  if (this.armorEquipped) {
                     // Unequipping sets owner to -1, which drawArmorList and the worn test read as
                     // not worn. It also empties the hand slot and sets the member's equipHp to
                     // -1.
                     if (GameData.getInstance().equipsInHand[GameData.party[this.selectedMember].id] != null && (this.keyInput.isPressed(65536) || this.keyInput.isPressed(32) || this.keyInput.isPressed(131072))) {
                        ((SaveRecord)GameData.getInstance().equipBag.elementAt(this.selectedIndex)).owner = -1;
                        GameData.getInstance().equipsInHand[GameData.party[this.selectedMember].id] = null;
                        GameData.party[this.selectedMember].equipHp = -1;
                        this.finished = true;
                     }
                  } else {
                     // Left and right cycle only through members with an empty armor slot,
                     // wrapping at both ends. selectedMember always comes from freeMembers here.
                     if (this.keyInput.isPressed(16384) || this.keyInput.isPressed(16)) {
                        if (this.memberCursor > 0) {
                           --this.memberCursor;
                        } else {
                           this.memberCursor = this.freeMembers.length - 1;
                        }

                        this.selectedMember = (byte)this.freeMembers[this.memberCursor];
                     }

                     if (this.keyInput.isPressed(32768) || this.keyInput.isPressed(64)) {
                        if (this.memberCursor < this.freeMembers.length - 1) {
                           ++this.memberCursor;
                        } else {
                           this.memberCursor = 0;
                        }

                        this.selectedMember = (byte)this.freeMembers[this.memberCursor];
                     }

                     // Accepting equips the armor to the member shown, subject to the same
                     // requiredLevel against level test used for weapons. A failing test shows the
                     // message and ends the action.
                     if (this.keyInput.isPressed(65536) || this.keyInput.isPressed(32) || this.keyInput.isPressed(131072)) {
                        if (((SaveRecord)GameData.getInstance().equipBag.elementAt(this.selectedIndex)).requiredLevel <= GameData.party[this.selectedMember].level) {
                           // Equipping writes the hand slot, copies the armor's hp to the
                           // member, and records the slot on the armor. drawArmorList relies on
                           // that recorded slot to draw the class icon.
                           GameData.getInstance().equipsInHand[GameData.party[this.selectedMember].id] = null;
                           GameData.getInstance().equipsInHand[GameData.party[this.selectedMember].id] = (SaveRecord)GameData.getInstance().equipBag.elementAt(this.selectedIndex);
                           GameData.party[this.selectedMember].equipHp = GameData.getInstance().equipsInHand[GameData.party[this.selectedMember].id].hp;
                           ((SaveRecord)GameData.getInstance().equipBag.elementAt(this.selectedIndex)).owner = GameData.party[this.selectedMember].id;
                           this.finished = true;
                        } else {
                           this.showMessage = true;
                           this.messageText = "需要仙阶 " + ((SaveRecord)GameData.getInstance().equipBag.elementAt(this.selectedIndex)).requiredLevel + " 级";
                           this.finished = true;
                        }
                     }
                  }

                  // 262144 returns to the list. freeMembers is kept until the submenu opens again.
                  if (this.keyInput.isPressed(262144)) {
                     this.confirming = false;
                     this.armorEquipped = false;
                     this.commandIndex = 0;
                  }
               }
               break;
            // Items have no equip state. Accepting on the list always opens the submenu, and the
            // member panel then applies the item.
            case 2:
               if (!this.confirming) {
                  if (this.subMenuOpen) {
                     if (this.keyInput.isPressed(262144)) {
                        this.subMenuOpen = false;
                        this.commandIndex = 0;
                     }

                     if (this.keyInput.isPressed(4096) || this.keyInput.isPressed(4)) {
                        if (this.commandIndex > 0) {
                           --this.commandIndex;
                        } else {
                           this.commandIndex = (byte)(this.commandCount - 1);
                        }
                     }

                     if (this.keyInput.isPressed(8192) || this.keyInput.isPressed(256)) {
                        if (this.commandIndex < this.commandCount - 1) {
                           ++this.commandIndex;
                        } else {
                           this.commandIndex = 0;
                        }
                     }

                     if (this.keyInput.isPressed(65536) || this.keyInput.isPressed(32) || this.keyInput.isPressed(131072)) {
                        // For command 0, the item's type decides whether it is refused, triggers
                        // the warp or opens the member panel.
                        if (this.commandIndex == 0) {
                           // Types 4, 5 and 7 are refused with a message. Type 6 is usable
                           // only with id 16, which warps the hero to scene 21. Every other type goes
                           // on to choosing a member.
                           if (((ItemInfo)GameData.getInstance().itemBag.elementAt(this.selectedIndex)).type != 5 && ((ItemInfo)GameData.getInstance().itemBag.elementAt(this.selectedIndex)).type != 4 && ((ItemInfo)GameData.getInstance().itemBag.elementAt(this.selectedIndex)).type != 7) {
                              if (((ItemInfo)GameData.getInstance().itemBag.elementAt(this.selectedIndex)).type == 6) {
                                 if (((ItemInfo)GameData.getInstance().itemBag.elementAt(this.selectedIndex)).id == 16) {
                                    // warps to scene 21 and puts the hero at a fixed map position
                                    GameData.getInstance().clearScene();
                                    GameData.getInstance().scene.sceneId = 21;
                                    GameData.getInstance().hero.posX = 138;
                                    GameData.getInstance().hero.posY = 331;
                                    GameData.getInstance().hero.direction = 2;
                                    GameData.getInstance().setMoveMode((byte)4);
                                    GameData.getInstance().scene.shaking = false;
                                    // The warp also clears pauseMenuOpen in GameData. This path
                                    // sets neither finished nor confirming.
                                    GameData.getInstance().pauseMenuOpen = false;
                                 } else {
                                    this.finished = true;
                                    this.showMessage = true;
                                    this.messageText = "任务道具";
                                 }
                              } else {
                                 this.confirming = true;
                              }
                           } else {
                              this.finished = true;
                              this.showMessage = true;
                              this.messageText = "战斗中使用";
                           }
                        } else if (((ItemInfo)GameData.getInstance().itemBag.elementAt(this.selectedIndex)).type == 6) {
                           this.finished = true;
                           this.showMessage = true;
                           this.messageText = "不能丢弃";
                        } else {
                           // consumeItem runs while subMenuOpen is still true, so its count test
                           // fails and the whole entry is removed whatever its count. A stack of
                           // 3, for example, disappears at once.
                           this.consumeItem();
                           this.commandIndex = 0;
                        }

                        this.subMenuOpen = false;
                     }
                  } else if (this.keyInput.isPressed(65536) || this.keyInput.isPressed(32) || this.keyInput.isPressed(131072)) {
                     this.subMenuOpen = true;
                  }
               } else {
                  // 262144 closes the member panel and keeps the selected member for the next time
                  // it opens.
                  if (this.keyInput.isPressed(262144)) {
                     this.confirming = false;
                  }

                  // Left and right cycle over the whole party with wrap-around. With 3 members,
                  // going back from 0 gives 2.
                  if (this.keyInput.isPressed(16384) || this.keyInput.isPressed(16)) {
                     if (this.selectedMember > 0) {
                        --this.selectedMember;
                     } else {
                        this.selectedMember = (byte)(GameData.party.length - 1);
                     }
                  }

                  if (this.keyInput.isPressed(32768) || this.keyInput.isPressed(64)) {
                     if (this.selectedMember < GameData.party.length - 1) {
                        ++this.selectedMember;
                     } else {
                        this.selectedMember = 0;
                     }
                  }

                  if (this.keyInput.isPressed(65536) || this.keyInput.isPressed(32) || this.keyInput.isPressed(131072)) {
                     // If the bag emptied while the panel was open, focus returns to the tab row.
                     // The early return also skips the texts, tab and key clearing at the end of
                     // the method.
                     if (GameData.getInstance().itemBag.size() == 0) {
                        this.selectedIndex = 0;
                        this.scrollOffset = 0;
                        this.highlightRow = 0;
                        this.listActive = false;
                        this.confirming = false;
                        return;
                     }

                     // finished is set before the effect is applied. consumeItem's empty-bag test
                     // therefore leaves listActive alone, and update turns it off once it sees
                     // itemCount at 0.
                     this.finished = true;
                     if (((ItemInfo)GameData.getInstance().itemBag.elementAt(this.selectedIndex)).scope == 1) {
                        // Every living member gets the item's effect first, and the single consume
                        // comes after the loop. Each applyItem call reads
                        // itemBag.elementAt(selectedIndex), which consumeItem may remove and reset
                        // to 0.
                        for(int index = 0; index < GameData.party.length; ++index) {
                           if (GameData.party[index].hp > 0) {
                              this.applyItem(index);
                           }
                        }

                        this.consumeItem();
                     } else if (((ItemInfo)GameData.getInstance().itemBag.elementAt(this.selectedIndex)).type == 0 || ((ItemInfo)GameData.getInstance().itemBag.elementAt(this.selectedIndex)).type == 1) {
                        if (GameData.party[this.selectedMember].hp > 0) {
                           this.applyItem(this.selectedMember);
                           this.consumeItem();
                        } else {
                           this.showMessage = true;
                           this.finished = true;
                           this.messageText = "不能使用";
                        }
                     } else if (((ItemInfo)GameData.getInstance().itemBag.elementAt(this.selectedIndex)).type == 3) {
                        if (GameData.party[this.selectedMember].hp <= 0) {
                           GameData.party[this.selectedMember].usable = false;
                           this.applyItem(this.selectedMember);
                           this.consumeItem();
                        } else {
                           this.showMessage = true;
                           this.finished = true;
                           this.messageText = "不能使用";
                        }
                     }
                  }
               }
               break;
            // Magic is taught to one party member. An entry leaves the bag after a successful
            // teach or a remove command.
            case 3:
               if (!this.confirming) {
                  if (this.subMenuOpen) {
                     if (this.keyInput.isPressed(262144)) {
                        this.subMenuOpen = false;
                        this.magicEquipped = false;
                        this.commandIndex = 0;
                     }

                     if (this.keyInput.isPressed(4096) || this.keyInput.isPressed(4)) {
                        if (this.commandIndex > 0) {
                           --this.commandIndex;
                        } else {
                           this.commandIndex = (byte)(this.commandCount - 1);
                        }
                     }

                     if (this.keyInput.isPressed(8192) || this.keyInput.isPressed(256)) {
                        if (this.commandIndex < this.commandCount - 1) {
                           ++this.commandIndex;
                        } else {
                           this.commandIndex = 0;
                        }
                     }

                     if (this.keyInput.isPressed(65536) || this.keyInput.isPressed(32) || this.keyInput.isPressed(131072)) {
                        if (this.commandIndex == 0) {
                           this.confirming = true;
                        } else {
                           // removeMagic runs while subMenuOpen is still true, so the whole entry
                           // is removed whatever its count.
                           this.removeMagic();
                           this.commandIndex = 0;
                        }

                        this.subMenuOpen = false;
                     }
                  } else if (this.keyInput.isPressed(65536) || this.keyInput.isPressed(32) || this.keyInput.isPressed(131072)) {
                     this.subMenuOpen = true;
                     // The name is taken each time the submenu opens. It survives removal of the
                     // bag entry, so the training panel can still show it, and update() clears it
                     // when the action ends.
                     this.trainingName = ((ItemData)GameData.getInstance().magicBag.elementAt(this.selectedIndex)).name;
                  }
               } else {
                  if (this.keyInput.isPressed(262144)) {
                     this.confirming = false;
                     this.magicEquipped = false;
                  }

                  // Left and right cycle through every party member with wrap-around, as on the
                  // item tab.
                  if (this.keyInput.isPressed(16384) || this.keyInput.isPressed(16)) {
                     if (this.selectedMember > 0) {
                        --this.selectedMember;
                     } else {
                        this.selectedMember = (byte)(GameData.party.length - 1);
                     }

                     ItemData magic = (ItemData)GameData.getInstance().magicBag.elementAt(this.selectedIndex);
                     if (GameData.party[this.selectedMember].magics.size() > 0) {
                        this.magicEquipped = false;

                        for(int index = 0; index < GameData.party[this.selectedMember].magics.size(); ++index) {
                           if (magic.id == ((ItemData)GameData.party[this.selectedMember].magics.elementAt(index)).id) {
                              System.out.println("已经装备");
                              break;
                           }
                        }
                     }
                  }

                  if (this.keyInput.isPressed(32768) || this.keyInput.isPressed(64)) {
                     if (this.selectedMember < GameData.party.length - 1) {
                        ++this.selectedMember;
                     } else {
                        this.selectedMember = 0;
                     }

                     ItemData magic = (ItemData)GameData.getInstance().magicBag.elementAt(this.selectedIndex);
                     if (GameData.party[this.selectedMember].magics.size() > 0) {
                        this.magicEquipped = false;

                        for(int index = 0; index < GameData.party[this.selectedMember].magics.size(); ++index) {
                           if (magic.id == ((ItemData)GameData.party[this.selectedMember].magics.elementAt(index)).id) {
                              System.out.println("已经装备");
                              break;
                           }
                        }
                     }
                  }

                  // Accepting on the member panel either teaches the magic or refuses it as a
                  // duplicate. The action finishes in both cases.
                  if (this.keyInput.isPressed(65536) || this.keyInput.isPressed(32) || this.keyInput.isPressed(131072)) {
                     // An empty magic bag sends focus back to the tab row and clears
                     // magicEquipped. Like the item tab, it returns before the end-of-frame steps.
                     if (GameData.getInstance().magicBag.size() == 0) {
                        this.selectedIndex = 0;
                        this.scrollOffset = 0;
                        this.highlightRow = 0;
                        this.listActive = false;
                        this.confirming = false;
                        this.magicEquipped = false;
                        return;
                     }

                     // The duplicate test compares ids with every magic the member already has. A
                     // match sets magicEquipped and the message, and drawTrainPanel reads the flag
                     // to show its refusal line.
                     ItemData magic = (ItemData)GameData.getInstance().magicBag.elementAt(this.selectedIndex);
                     if (GameData.party[this.selectedMember].magics.size() > 0) {
                        this.magicEquipped = false;

                        for(int index = 0; index < GameData.party[this.selectedMember].magics.size(); ++index) {
                           if (magic.id == ((ItemData)GameData.party[this.selectedMember].magics.elementAt(index)).id) {
                              System.out.println("已经装备");
                              this.showMessage = true;
                              this.finished = true;
                              this.messageText = "已经装备";
                              this.magicEquipped = true;
                              break;
                           }
                        }
                     }

                     System.out.println("haveMagicWeapon " + this.magicEquipped);
                     if (!this.magicEquipped) {
                        // The magic reference was fetched before removeMagic, so adding it to the
                        // member first stays valid even when removeMagic drops that bag entry and
                        // resets selectedIndex to 0.
                        GameData.party[this.selectedMember].magics.addElement(magic);
                        this.removeMagic();
                     }

                     // finished is set on both outcomes, so the training or refusal text stays
                     // until update's countdown ends.
                     this.finished = true;
                  }
               }
               break;
            default:
               break;
            }
         } else {
            // On the tab row, 16384 or 16 and 32768 or 64 cycle tabIndex through 0 to 3 and reset
            // the menu's text scroll.
            if (this.keyInput.isPressed(16384) || this.keyInput.isPressed(16)) {
               this.menu.scrollIndex = 0;
               this.menu.scrollOffset = 0;
               if (this.tabIndex > 0) {
                  --this.tabIndex;
               } else {
                  this.tabIndex = 3;
               }
            }

            if (this.keyInput.isPressed(32768) || this.keyInput.isPressed(64)) {
               this.menu.scrollIndex = 0;
               this.menu.scrollOffset = 0;
               if (this.tabIndex < 3) {
                  ++this.tabIndex;
               } else {
                  this.tabIndex = 0;
               }
            }

            // These codes close the inventory tab rather than a list.
            if (this.keyInput.isPressed(262144) || this.keyInput.isPressed(4096) || this.keyInput.isPressed(4)) {
               this.menu.menuOpen = false;
            }

            // Entering a list sets listActive and then withdraws it for an empty bag, so an empty
            // tab cannot be entered. currentTab is set here so the switch below tests the chosen
            // bag.
            if (this.keyInput.isPressed(65536) || this.keyInput.isPressed(131072) || this.keyInput.isPressed(32) || this.keyInput.isPressed(8192) || this.keyInput.isPressed(256)) {
               this.currentTab = this.tabIndex;
               this.listActive = true;
               switch(this.currentTab) {
               case 0:
                  if (GameData.getInstance().weaponBag.size() == 0) {
                     this.listActive = false;
                  }
                  break;
               case 1:
                  if (GameData.getInstance().equipBag.size() == 0) {
                     this.listActive = false;
                  }
                  break;
               case 2:
                  if (GameData.getInstance().itemBag.size() == 0) {
                     this.listActive = false;
                  }
                  break;
               case 3:
                  if (GameData.getInstance().magicBag.size() == 0) {
                     this.listActive = false;
                  }
                  break;
               default:
                  break;
               }
            }
         }

         // Any key clears the cached texts, so the next update fetches the name and description
         // for whatever is now selected.
         if (this.keyInput.anyKeyPressed()) {
            this.detailLines = null;
            this.detailText = null;
            this.selectedName = null;
         }

         // currentTab follows tabIndex every handled frame. Moving across the tab row therefore
         // also changes which bag update counts and paintPanel lists.
         this.currentTab = this.tabIndex;
         // Keys are cleared after handling, so each press acts in a single frame only.
         KeyInput.clearKeys();
      }
   }

   /**
    * Takes one from the stack when more than one remains and no submenu is open. Otherwise it
    * removes the entry, resets the cursor to the top and nulls the texts, so a count of 1 always
    * removes the entry.
    */
   private void consumeItem() {
      if (((ItemInfo)GameData.getInstance().itemBag.elementAt(this.selectedIndex)).count > 1 && !this.subMenuOpen) {
         --((ItemInfo)GameData.getInstance().itemBag.elementAt(this.selectedIndex)).count;
      } else {
         GameData.getInstance().itemBag.removeElementAt(this.selectedIndex);
         this.selectedIndex = 0;
         this.scrollOffset = 0;
         this.highlightRow = 0;
         this.detailLines = null;
         this.detailText = null;
         this.selectedName = null;
         // While an action is finishing, listActive is left for update to turn off once it sees
         // the bag empty.
         if (GameData.getInstance().itemBag.size() == 0 && !this.finished) {
            this.listActive = false;
            this.confirming = false;
         }

         // An empty bag leaves no entry for the confirm panel to read, so it closes even while an
         // action finishes.
         if (GameData.getInstance().itemBag.size() == 0) {
            this.confirming = false;
         }
      }
   }

   /**
    * Same count rule as consumeItem, applied to magicBag. Unlike consumeItem, it has no second
    * step that closes the panel for an empty bag.
    */
   private void removeMagic() {
      if (((ItemData)GameData.getInstance().magicBag.elementAt(this.selectedIndex)).count > 1 && !this.subMenuOpen) {
         --((ItemData)GameData.getInstance().magicBag.elementAt(this.selectedIndex)).count;
      } else {
         GameData.getInstance().magicBag.removeElementAt(this.selectedIndex);
         this.selectedIndex = 0;
         this.scrollOffset = 0;
         this.highlightRow = 0;
         this.detailLines = null;
         this.detailText = null;
         this.selectedName = null;
         if (GameData.getInstance().magicBag.size() == 0 && !this.finished) {
            this.listActive = false;
            this.confirming = false;
         }
      }
   }

   /**
    * Removes the entry at selectedIndex and returns the cursor to the top. The nulled texts make
    * update fetch the new first entry.
    */
   private void discardWeaponItem() {
      GameData.getInstance().weaponBag.removeElementAt(this.selectedIndex);
      this.selectedIndex = 0;
      this.scrollOffset = 0;
      this.highlightRow = 0;
      this.detailLines = null;
      this.detailText = null;
      this.selectedName = null;
      if (GameData.getInstance().weaponBag.size() == 0 && !this.finished) {
         this.listActive = false;
         this.confirming = false;
      }
   }

   /**
    * Removes the armor at selectedIndex, with the same cursor reset and list exit rule as
    * discardWeaponItem.
    */
   private void discardArmor() {
      GameData.getInstance().equipBag.removeElementAt(this.selectedIndex);
      this.selectedIndex = 0;
      this.scrollOffset = 0;
      this.highlightRow = 0;
      this.detailLines = null;
      this.detailText = null;
      this.selectedName = null;
      if (GameData.getInstance().equipBag.size() == 0 && !this.finished) {
         this.listActive = false;
         this.confirming = false;
      }
   }

   /**
    * Adds the restore amounts computed by GameData to hp and mp, each capped at its maximum: hp 90
    * of 100 plus 30 ends at 100. Attack and defense bonuses are added with no cap. Every call
    * reads the item at selectedIndex.
    */
   private void applyItem(int index) {
      GameData.party[index].hp += GameData.getInstance().calcHpRestore((ItemInfo)GameData.getInstance().itemBag.elementAt(this.selectedIndex), GameData.party[index]);
      if (GameData.party[index].hp > GameData.party[index].maxHp) {
         GameData.party[index].hp = GameData.party[index].maxHp;
      }

      GameData.party[index].mp += GameData.getInstance().calcMpRestore((ItemInfo)GameData.getInstance().itemBag.elementAt(this.selectedIndex), GameData.party[index]);
      if (GameData.party[index].mp > GameData.party[index].maxMp) {
         GameData.party[index].mp = GameData.party[index].maxMp;
      }

      GameData.party[index].attack += GameData.getInstance().calcAttackBonus((ItemInfo)GameData.getInstance().itemBag.elementAt(this.selectedIndex), GameData.party[index]);
      GameData.party[index].defense += GameData.getInstance().calcDefenseBonus((ItemInfo)GameData.getInstance().itemBag.elementAt(this.selectedIndex));
   }

   /**
    * Called once per frame. After an action, finished lasts nine calls: fadeFrames goes from 0 to
    * 8 over eight calls, and the ninth clears the flags and trainingName.
    */
   public final void update() {
      this.menu.updateAnimations();
      if (this.finished) {
         if (this.fadeFrames < 8) {
            ++this.fadeFrames;
         } else {
            this.showMessage = false;
            this.fadeFrames = 0;
            this.finished = false;
            this.weaponEquipped = false;
            this.armorEquipped = false;
            this.confirming = false;
            this.ownerFound = false;
            this.magicEquipped = false;
            this.trainingName = null;
         }
      }

      // For the current tab, itemCount is read from its bag each frame. The name and detail text
      // are fetched only while null, so each selection is looked up once.
      switch(this.currentTab) {
      case 0:
         this.commandCount = 2;
         this.itemCount = GameData.getInstance().weaponBag.size();
         if (this.itemCount > 0) {
            if (this.selectedName == null) {
               this.selectedName = ((ShopItem)GameData.getInstance().weaponBag.elementAt(this.selectedIndex)).name;
            }

            if (this.detailText == null) {
               this.detailText = this.selectedName + "," + ((ShopItem)GameData.getInstance().weaponBag.elementAt(this.selectedIndex)).description;
            }
         }

         if (this.confirming && this.weaponEquipped) {
            System.out.println(this.selectedName + "," + GameData.party[this.selectedMember].name + "已装备");
         }
         break;
      case 1:
         this.commandCount = 2;
         this.itemCount = GameData.getInstance().equipBag.size();
         if (this.itemCount > 0) {
            if (this.selectedName == null) {
               this.selectedName = ((SaveRecord)GameData.getInstance().equipBag.elementAt(this.selectedIndex)).name;
            }

            if (this.detailText == null) {
               this.detailText = this.selectedName + "," + ((SaveRecord)GameData.getInstance().equipBag.elementAt(this.selectedIndex)).description;
            }
         }

         if (this.confirming && this.armorEquipped) {
            System.out.println(this.selectedName + "," + GameData.party[this.selectedMember].name + "已装备");
         }
         break;
      case 2:
         this.commandCount = 2;
         this.itemCount = GameData.getInstance().itemBag.size();
         if (this.itemCount > 0) {
            if (this.selectedName == null) {
               this.selectedName = ((ItemInfo)GameData.getInstance().itemBag.elementAt(this.selectedIndex)).name;
            }

            if (this.detailText == null) {
               this.detailText = this.selectedName + "," + ((ItemInfo)GameData.getInstance().itemBag.elementAt(this.selectedIndex)).description;
            }
         }
         break;
      case 3:
         this.commandCount = 2;
         this.itemCount = GameData.getInstance().magicBag.size();
         if (this.itemCount > 0) {
            if (this.selectedName == null) {
               this.selectedName = ((ItemData)GameData.getInstance().magicBag.elementAt(this.selectedIndex)).name;
            }

            if (this.detailText == null) {
               this.detailText = this.selectedName + "," + ((ItemData)GameData.getInstance().magicBag.elementAt(this.selectedIndex)).description;
            }
         }
         break;
      default:
         break;
      }

      // An action that emptied its bag returns focus to the tab row here. handleInput left
      // listActive alone because finished was set.
      if (this.itemCount <= 0 && this.finished) {
         this.listActive = false;
      }

      // The wrap width is the 240 px panel minus four widths of one font glyph, which matches the
      // text width paintPanel passes to drawScrollingText. A 12 px glyph gives 192.
      int wrapWidth = 240 - 4 * ImageUtil.font.stringWidth("哈");
      // The lines are wrapped only when null, so the wrapping runs once per selection and not
      // every frame.
      if (this.detailLines == null) {
         this.detailLines = ImageUtil.wrapText(this.detailText, wrapWidth);
      }

   }

   /**
    * Without useSplitImages, menuBar holds four rows, so barHeight is a quarter of its height.
    * rowStep is barHeight / 4 + 20; for example, a 64 px sheet gives a barHeight of 16 and a
    * rowStep of 24. The highlight sits at y + 20 + commandIndex * rowStep.
    */
   private void drawHighlight(Graphics graphics, int x, int y, int width, int height) {
      int barWidth = 0;
      int barHeight = 0;
      int rowStep;
      if (this.useSplitImages) {
         rowStep = this.menuBarRows[0].getHeight() + 20;
      } else {
         barWidth = this.menuBar.getWidth();
         rowStep = (barHeight = this.menuBar.getHeight() / 4) / 4 + 20;
      }

      // The frame is drawn first, so the highlight and bar rows appear on top of it.
      GameData.getInstance().drawFrame(graphics, this.menu.cornerTopRight, this.menu.cornerTopRight, this.menu.frameLine, false, x, y, width, height, 1, 2, 8, 806761, 34443);
      graphics.setColor(65535);
      // The first fill is 3 px larger on every side than the second and sits behind it, giving a
      // border around the row at commandIndex.
      graphics.fillRoundRect(x + (width >> 1) - (barWidth >> 1) - 3, y + 20 - 3 + this.commandIndex * rowStep, barWidth + 6, barHeight + 6, 8, 8);
      graphics.setColor(806761);
      graphics.fillRect(x + (width >> 1) - (barWidth >> 1), y + 20 + this.commandIndex * rowStep, barWidth, barHeight);
      // menu bar rows shown for the first and second command
      int firstRow = 0;
      int secondRow = 0;
      // Tabs 0 and 1 show bar rows 0 and 2, while tabs 2 and 3 show rows 3 and 2. The second
      // command's row is the same on every tab.
      switch(this.currentTab) {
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

      // Each tab's row pair is drawn centred at x + width / 2, with the first row at y + 20 and
      // the second one rowStep below it. Anchor 17 is horizontal centre and top.
      if (this.useSplitImages) {
         ImageUtil.drawImage(graphics, this.menuBarRows[firstRow], x + (width >> 1), y + 20, 17);
         ImageUtil.drawImage(graphics, this.menuBarRows[secondRow], x + (width >> 1), y + 20 + rowStep, 17);
      } else {
         ImageUtil.drawRegion(graphics, this.menuBar, 0, firstRow * barHeight, barWidth, barHeight, 0, x + (width >> 1), y + 20, 17);
         ImageUtil.drawRegion(graphics, this.menuBar, 0, secondRow * barHeight, barWidth, barHeight, 0, x + (width >> 1), y + 20 + rowStep, 17);
      }
   }

   /**
    * Draws the whole tab from the current state each frame. Its only write is arrowOffset.
    */
   public final void paintPanel(Graphics graphics, int y) {
      int frameColor;
      // The tab frame takes the first color while the tab row has focus and the second once a list
      // is entered or the menu is closed.
      if (this.menu.menuOpen && !this.listActive) {
         frameColor = 65535;
      } else {
         frameColor = 806761;
      }

      // The frame is offset 3 px around a 30 px tab cell, matching the x of 65 + tab * 30 used for
      // the unsplit buttons.
      GameData.getInstance().drawFrame(graphics, this.menu.cornerTopLeft, this.menu.cornerTopLeft, null, true, 65 + this.tabIndex * 30 - 3, y - 3, 26, 26, 1, 1, 1, frameColor, 34443);

      // The buttons sit at x 65, 95, 125 and 155 with anchor 20, which is top left. In unsplit
      // mode, tab 3 reads the cell in the sheet's second column.
      for(int tab = 0; tab < 4; ++tab) {
         if (this.useSplitImages) {
            ImageUtil.drawImage(graphics, this.menuButtons[tab], 65 + tab * 30, y, 20);
         } else if (tab < 3) {
            ImageUtil.drawRegion(graphics, this.battleMenuImage, 0, 200 + tab * 18, 20, 18, 0, 65 + tab * 30, y, 20);
         } else {
            ImageUtil.drawRegion(graphics, this.battleMenuImage, 20, 200, 20, 18, 0, 65 + tab * 30, y, 20);
         }
      }

      // The tab arrows bounce only while the tab row has focus; arrowOffset is 0 otherwise.
      if (this.menu.menuOpen && !this.listActive) {
         this.arrowOffset = this.menu.getBlinkFrame();
      } else {
         this.arrowOffset = 0;
      }

      // The left arrow is at x 35, top left, and the mirrored copy at x 205, top right. Each moves
      // outward by arrowOffset.
      ImageUtil.drawImage(graphics, this.menu.arrowLeft, 35 - this.arrowOffset, y + 3, 20);
      ImageUtil.drawRegion(graphics, this.menu.arrowLeft, 0, 0, this.menu.arrowLeft.getWidth(), this.menu.arrowLeft.getHeight(), 2, 205 + this.arrowOffset, y + 3, 24);
      // The list starts 33 px below y, under the tab buttons.
      int listY = y + 18 + 15;
      // The highlight is drawn before the row frames, with a 23 px row pitch. highlightRow 2 puts
      // its top at listY + 44.
      if (this.itemCount > 0 && this.listActive) {
         graphics.setColor(65535);
         graphics.fillRoundRect(38, listY - 2 + this.highlightRow * 23, 164, 26, 8, 8);
      }

      // A frame is drawn for each of the visibleRows rows even when the bag holds fewer entries.
      for(int row = 0; row < this.visibleRows; ++row) {
         GameData.getInstance().drawFrame(graphics, this.menu.cornerTopLeft, this.menu.cornerTopLeft, null, true, 40, listY + row * 23, 160, 22, 1, 1, 1, 806761, 34443);
      }

      // The up arrow appears while entries are scrolled out above the window.
      if (this.scrollOffset > 0) {
         ImageUtil.drawRegion(graphics, this.menu.arrowUp, 0, 0, this.menu.arrowUp.getWidth(), this.menu.arrowUp.getHeight(), 0, 120, listY - this.menu.getBlinkFrame(), 33);
      }

      // The lower arrow shows while entries follow the selection and the bag has more than five
      // entries. With 8 entries it shows at selectedIndex 6 and hides at 7.
      if (this.itemCount - (this.selectedIndex + 1) > 0 && this.itemCount > 5) {
         ImageUtil.drawRegion(graphics, this.menu.arrowUp, 0, 0, this.menu.arrowUp.getWidth(), this.menu.arrowUp.getHeight(), 3, 120, listY + this.visibleRows * 23 + this.menu.getBlinkFrame(), 17);
      }

      // Text starts at x 50, two pixels below each frame. The count or icon column is 150 px in
      // for weapons and armor and 140 px for items and magic.
      switch(this.currentTab) {
      case 0:
         this.drawWeaponList(graphics, 50, listY + 2, 23, this.visibleRows, 150);
         break;
      case 1:
         this.drawArmorList(graphics, 50, listY + 2, 23, this.visibleRows, 150);
         break;
      case 2:
         this.drawItemList(graphics, 50, listY + 2, 23, this.visibleRows, 140);
         break;
      case 3:
         this.drawMagicList(graphics, 50, listY + 2, 23, this.visibleRows, 140);
         break;
      default:
         break;
      }

      int titleY = y + 2;
      this.menu.drawTitle(graphics, 15, titleY, false);
      this.menu.drawTitle(graphics, 225, titleY, true);
      // Because subtraction binds tighter than the shift, this is (120 - corner width) / 4 + 1. An
      // 8 px corner gives 29 line pieces on each half of the footer.
      int lineCount = (120 - this.menu.cornerTopLeft.getWidth() >> 2) + 1;
      // The footer line sits 180 px below y, which puts it under the five list rows.
      int footerY = titleY + 18 + 160;

      for(int index = 0; index < lineCount; ++index) {
         ImageUtil.drawRegion(graphics, this.menu.frameLine, 0, 0, this.menu.frameLine.getWidth(), this.menu.frameLine.getHeight(), 3, this.menu.cornerTopLeft.getWidth() + index * this.menu.frameLine.getWidth(), footerY, 20);
         ImageUtil.drawRegion(graphics, this.menu.frameLine, 0, 0, this.menu.frameLine.getWidth(), this.menu.frameLine.getHeight(), 3, 240 - this.menu.cornerTopLeft.getWidth() - index * this.menu.frameLine.getWidth(), footerY, 24);
      }

      // The detail text is drawn two glyph widths in and four narrower than the screen, which
      // matches the wrap width set in update.
      if (this.selectedName != null && this.detailLines != null) {
         this.menu.drawScrollingText(graphics, this.detailLines, ImageUtil.font.stringWidth("哈哈"), footerY + 5, 240 - ImageUtil.font.stringWidth("哈哈哈哈"), 10, 3, 16777215);
      }

      graphics.drawImage(this.menu.buttonImage3, 7, footerY, 36);
      this.menu.coinAnimation.draw(graphics, 0, 20, footerY - 3, false);
      // Gold is drawn with the separate digit images in split mode and with the digit strip
      // otherwise.
      if (this.useSplitImages) {
         ImageUtil.drawNumber(graphics, GameData.getInstance().gold, 65, footerY - 15, this.menu.smallDigits, 8, 1);
      } else {
         ImageUtil.drawNumber(graphics, GameData.getInstance().gold, 65, footerY - 15, this.menu.smallDigitStrip, 8, 6, 1);
      }

      this.menu.drawSideArrows(graphics, true, true);
      int panelHeight = 160;
      int panelY = 80;
      // For the current tab, the member panel is drawn while confirming, and the command box while
      // only the submenu is open.
      switch(this.currentTab) {
      case 0:
         if (this.confirming) {
            // With no owner found, the weapon panel shrinks to 80 px high at y 120, since it only
            // holds the no-member text.
            if (!this.weaponEquipped && !this.ownerFound) {
               panelHeight = 80;
               panelY = 120;
            }

            GameData.getInstance().drawFrame(graphics, this.menu.cornerTopRight, this.menu.cornerTopRight, this.menu.frameLine, false, 40, panelY, 160, panelHeight, 1, 2, 8, 806761, 34443);
            this.drawWeaponDetail(graphics, 40, panelY, 160, GameData.party[this.selectedMember], this.selectedMember);
         } else if (this.subMenuOpen && !this.weaponEquipped) {
            this.drawHighlight(graphics, 80, 120, 80, 80);
         }
         break;
      case 1:
         if (this.confirming) {
            GameData.getInstance().drawFrame(graphics, this.menu.cornerTopRight, this.menu.cornerTopRight, this.menu.frameLine, false, 40, 80, 160, 160, 1, 2, 8, 806761, 34443);
            this.drawArmorDetail(graphics, 40, 80, 160, GameData.party[this.selectedMember], this.selectedMember);
         } else if (this.subMenuOpen && !this.armorEquipped) {
            this.drawHighlight(graphics, 80, 120, 80, 80);
         }
         break;
      case 2:
         if (this.confirming) {
            // Scope 1 items affect the whole party, so every member's bars are drawn side by side,
            // 77 px apart and 70 px wide.
            if (((ItemInfo)GameData.getInstance().itemBag.elementAt(this.selectedIndex)).scope == 1) {
               GameData.getInstance().drawFrame(graphics, this.menu.cornerTopRight, this.menu.cornerTopRight, this.menu.frameLine, false, 0, 80, 240, 160, 1, 2, 8, 806761, 34443);

               for(int member = 0; member < GameData.party.length; ++member) {
                  this.drawStatBars(graphics, 8 + member * 77, 80, 70, GameData.party[member], member);
               }
            } else {
               GameData.getInstance().drawFrame(graphics, this.menu.cornerTopRight, this.menu.cornerTopRight, this.menu.frameLine, false, 40, 80, 160, 160, 1, 2, 8, 806761, 34443);
               this.drawStatBars(graphics, 40, 80, 160, GameData.party[this.selectedMember], this.selectedMember);
            }
         } else if (this.subMenuOpen) {
            this.drawHighlight(graphics, 80, 120, 80, 80);
         }
         break;
      case 3:
         if (this.confirming) {
            // The magic panel uses the same frame as the single-member panels and leaves its
            // contents to drawTrainPanel.
            GameData.getInstance().drawFrame(graphics, this.menu.cornerTopRight, this.menu.cornerTopRight, this.menu.frameLine, false, 40, 80, 160, 160, 1, 2, 8, 806761, 34443);
            this.drawTrainPanel(graphics, 40, 80, 160, this.selectedMember);
         } else if (this.subMenuOpen) {
            this.drawHighlight(graphics, 80, 120, 80, 80);
         }
         break;
      default:
         break;
      }

      // The message is drawn last so it sits over whatever panel is open.
      this.drawMessage(graphics);
   }

   /**
    * Walks from scrollOffset to the end of the bag but draws only the first maxRows rows. It then
    * draws the selected name again in the second color on the highlighted row.
    */
   private void drawItemList(Graphics graphics, int x, int y, int rowHeight, int maxRows, int iconOffset) {
      if (this.itemCount > 0) {
         graphics.setColor(16777215);
         int i = this.scrollOffset;
         int row = 0;

         while(i < this.itemCount) {
            String name = ((ItemInfo)GameData.getInstance().itemBag.elementAt(i)).name;
            int count = ((ItemInfo)GameData.getInstance().itemBag.elementAt(i)).count;
            // Both bounds hold the loop to the window. Entries past it are still visited but not
            // drawn.
            if (i < this.scrollOffset + maxRows && row < maxRows) {
               graphics.drawString(name, x, y + row * rowHeight + Config.textOffsetY, 20);
               if (this.useSplitImages) {
                  ImageUtil.drawNumber(graphics, count, x + iconOffset, y + row * rowHeight + 5, this.menu.tinyDigits, 6, 24);
               } else {
                  ImageUtil.drawNumber(graphics, count, x + iconOffset, y + row * rowHeight + 5, this.menu.tinyDigitStrip, 6, 6, 24);
               }
            }

            ++i;
            ++row;
         }

         graphics.setColor(255);
         graphics.drawString(this.selectedName, x, y + this.highlightRow * rowHeight + Config.textOffsetY, 20);
      }
   }

   /**
    * Same layout as drawItemList, read from magicBag, with each entry's count at the right of its
    * row.
    */
   private void drawMagicList(Graphics graphics, int x, int y, int rowHeight, int maxRows, int iconOffset) {
      if (this.itemCount > 0) {
         graphics.setColor(16777215);
         int i = this.scrollOffset;
         int row = 0;

         while(i < this.itemCount) {
            String name = ((ItemData)GameData.getInstance().magicBag.elementAt(i)).name;
            int count = ((ItemData)GameData.getInstance().magicBag.elementAt(i)).count;
            if (i < this.scrollOffset + maxRows && row < maxRows) {
               graphics.drawString(name, x, y + row * rowHeight + Config.textOffsetY, 20);
               if (this.useSplitImages) {
                  ImageUtil.drawNumber(graphics, count, x + iconOffset, y + row * rowHeight + 5, this.menu.tinyDigits, 6, 24);
               } else {
                  ImageUtil.drawNumber(graphics, count, x + iconOffset, y + row * rowHeight + 5, this.menu.tinyDigitStrip, 6, 6, 24);
               }
            }

            ++i;
            ++row;
         }

         graphics.setColor(255);
         graphics.drawString(this.selectedName, x, y + this.highlightRow * rowHeight + Config.textOffsetY, 20);
      }
   }

   /**
    * Besides the name, a row gets a class icon for each member whose hand slot holds a weapon with
    * this id while the entry is flagged equipped. The icon is indexed by the member's slot id.
    */
   private void drawWeaponList(Graphics graphics, int x, int y, int rowHeight, int maxRows, int iconOffset) {
      if (this.itemCount > 0) {
         graphics.setColor(16777215);
         int i = this.scrollOffset;
         int row = 0;

         while(i < this.itemCount) {
            String name = ((ShopItem)GameData.getInstance().weaponBag.elementAt(i)).name;
            if (i < this.scrollOffset + maxRows && row < maxRows) {
               graphics.drawString(name, x, y + row * rowHeight + Config.textOffsetY, 20);

               for(int index = 0; index < GameData.party.length; ++index) {
                  if (GameData.getInstance().weaponsInHand[GameData.party[index].id] != null && ((ShopItem)GameData.getInstance().weaponBag.elementAt(i)).id == GameData.getInstance().weaponsInHand[GameData.party[index].id].id && ((ShopItem)GameData.getInstance().weaponBag.elementAt(i)).equipped) {
                     ImageUtil.drawImage(graphics, this.classIcons[GameData.party[index].id], x + iconOffset, y + row * rowHeight, 24);
                  }
               }
            }

            ++i;
            ++row;
         }

         graphics.setColor(255);
         graphics.drawString(this.selectedName, x, y + this.highlightRow * rowHeight + Config.textOffsetY, 20);
      }
   }

   /**
    * A worn armor row gets the class icon of its owner slot. Rows with owner -1 show only the
    * name.
    */
   private void drawArmorList(Graphics graphics, int x, int y, int rowHeight, int maxRows, int iconOffset) {
      if (this.itemCount > 0) {
         graphics.setColor(16777215);
         int i = this.scrollOffset;
         int row = 0;

         while(i < this.itemCount) {
            String name = ((SaveRecord)GameData.getInstance().equipBag.elementAt(i)).name;
            if (i < this.scrollOffset + maxRows && row < maxRows) {
               graphics.drawString(name, x, y + row * rowHeight + Config.textOffsetY, 20);
               if (((SaveRecord)GameData.getInstance().equipBag.elementAt(i)).owner != -1) {
                  ImageUtil.drawImage(graphics, this.classIcons[((SaveRecord)GameData.getInstance().equipBag.elementAt(i)).owner], x + iconOffset, y + row * rowHeight, 24);
               }
            }

            ++i;
            ++row;
         }

         graphics.setColor(255);
         graphics.drawString(this.selectedName, x, y + this.highlightRow * rowHeight + Config.textOffsetY, 20);
      }
   }

   /**
    * detailY is the portrait height plus 40 and is used as an offset from winY for the command
    * bar. The three branches draw the unequip view, the equip view or the no-member text.
    */
   private void drawWeaponDetail(Graphics graphics, int winX, int winY, int winWidth, Actor member, int partyIndex) {
      int attack = GameData.getInstance().getAttack(member);
      int detailY = this.menu.portraits[partyIndex].getHeight() + 40;
      int barWidth;
      int barHeight;
      if (this.useSplitImages) {
         barWidth = this.menuBarRows[1].getWidth();
         barHeight = this.menuBarRows[1].getHeight();
      } else {
         barWidth = this.menuBar.getWidth();
         barHeight = this.menuBar.getHeight() / 4;
      }

      // menuBar row 1 is drawn for the unequip confirm and row 0 for equipping. Without
      // useSplitImages, cell 5 of the ten-cell labelStrip precedes the attack value.
      if (this.weaponEquipped) {
         graphics.setColor(65535);
         graphics.fillRoundRect(winX + (winWidth >> 1) - (barWidth >> 1) - 3, winY + detailY - 3, barWidth + 6, barHeight + 6, 8, 8);
         graphics.setColor(806761);
         graphics.fillRoundRect(winX + (winWidth >> 1) - (barWidth >> 1), winY + detailY, barWidth, barHeight, 8, 8);
         ImageUtil.drawImage(graphics, this.menu.portraits[partyIndex], winX + (winWidth >> 1), winY + 10, 17);
         graphics.setColor(65535);
         if (this.useSplitImages) {
            ImageUtil.drawImage(graphics, this.menu.labelFrames[5], winX + 20, detailY - 20, 20);
            ImageUtil.drawNumber(graphics, attack, winX + 35 + this.menu.labelFrames[5].getWidth(), winY + detailY - 17, this.menu.smallDigits, 8, 1);
            ImageUtil.drawImage(graphics, this.menuBarRows[1], winX + (winWidth >> 1), winY + detailY, 17);
         } else {
            int labelWidth = this.menu.labelStrip.getWidth();
            int labelHeight = this.menu.labelStrip.getHeight() / 10;
            ImageUtil.drawRegion(graphics, this.menu.labelStrip, 0, 5 * labelHeight, labelWidth, labelHeight, 0, winX + 20, winY + detailY - 20, 20);
            ImageUtil.drawNumber(graphics, attack, winX + 35 + labelWidth, winY + detailY - 17, this.menu.smallDigitStrip, 8, 6, 1);
            ImageUtil.drawRegion(graphics, this.menuBar, 0, 1 * this.menuBar.getHeight() / 4, barWidth, barHeight, 0, winX + (winWidth >> 1), winY + detailY, 17);
         }

      } else if (this.ownerFound) {
         graphics.setColor(65535);
         graphics.fillRoundRect(winX + (winWidth >> 1) - (barWidth >> 1) - 3, winY + detailY - 3, barWidth + 6, barHeight + 6, 8, 8);
         graphics.setColor(806761);
         graphics.fillRoundRect(winX + (winWidth >> 1) - (barWidth >> 1), winY + detailY, barWidth, barHeight, 8, 8);
         ImageUtil.drawImage(graphics, this.menu.portraits[partyIndex], winX + (winWidth >> 1), winY + 10, 17);
         if (this.useSplitImages) {
            ImageUtil.drawImage(graphics, this.menu.labelFrames[5], winX + 20, detailY - 20, 20);
            ImageUtil.drawNumber(graphics, attack, winX + 35 + this.menu.labelFrames[5].getWidth(), winY + detailY - 17, this.menu.smallDigits, 8, 1);
            ImageUtil.drawImage(graphics, this.menuBarRows[0], winX + (winWidth >> 1), winY + detailY, 17);
         } else {
            int labelWidth = this.menu.labelStrip.getWidth();
            int labelHeight = this.menu.labelStrip.getHeight() / 10;
            ImageUtil.drawRegion(graphics, this.menu.labelStrip, 0, 5 * labelHeight, labelWidth, labelHeight, 0, winX + 20, winY + detailY - 20, 20);
            ImageUtil.drawNumber(graphics, attack, winX + 35 + labelWidth, winY + detailY - 17, this.menu.smallDigitStrip, 8, 6, 1);
            ImageUtil.drawRegion(graphics, this.menuBar, 0, 0 * this.menuBar.getHeight() / 4, barWidth, barHeight, 0, winX + (winWidth >> 1), winY + detailY, 17);
         }

      } else {
         // With no owner, the panel shows only a centred line of text and no bar.
         graphics.setColor(16777215);
         graphics.drawString("无人适用", winX + (winWidth >> 1), winY + 10 + Config.textOffsetY, 17);
      }
   }

   /**
    * Shows the member's defense and the command bar. The side arrows are centred on x 120 and
    * blink inward, since left and right step through freeMembers.
    */
   private void drawArmorDetail(Graphics graphics, int winX, int winY, int winWidth, Actor member, int partyIndex) {
      int defense = GameData.getInstance().getDefense(member);
      int detailY = this.menu.portraits[partyIndex].getHeight() + 40;
      // Anchor 6 is vertical centre and left, and 10 is vertical centre and right, so the arrows
      // hug the portrait's sides 20 px out.
      ImageUtil.drawImage(graphics, this.menu.arrowLeft, 120 - (this.menu.portraits[0].getWidth() >> 1) - 20 + this.menu.getBlinkFrame(), winY + 10 + (this.menu.portraits[0].getHeight() >> 1), 6);
      ImageUtil.drawRegion(graphics, this.menu.arrowLeft, 0, 0, this.menu.arrowLeft.getWidth(), this.menu.arrowLeft.getHeight(), 2, 120 + (this.menu.portraits[0].getWidth() >> 1) + 20 - this.menu.getBlinkFrame(), winY + 10 + (this.menu.portraits[0].getHeight() >> 1), 10);
      int barWidth;
      int barHeight;
      if (this.useSplitImages) {
         barWidth = this.menuBarRows[1].getWidth();
         barHeight = this.menuBarRows[1].getHeight();
      } else {
         barWidth = this.menuBar.getWidth();
         barHeight = this.menuBar.getHeight() / 4;
      }

      // The labelStrip cell is 6 in the unequip confirm and 5 when equipping to a free member.
      if (this.armorEquipped) {
         graphics.setColor(65535);
         graphics.fillRoundRect(winX + (winWidth >> 1) - (barWidth >> 1) - 3, winY + detailY - 3, barWidth + 6, barHeight + 6, 8, 8);
         graphics.setColor(806761);
         graphics.fillRoundRect(winX + (winWidth >> 1) - (barWidth >> 1), winY + detailY, barWidth, barHeight, 8, 8);
         ImageUtil.drawImage(graphics, this.menu.portraits[partyIndex], winX + (winWidth >> 1), winY + 10, 17);
         graphics.setColor(65535);
         if (this.useSplitImages) {
            ImageUtil.drawImage(graphics, this.menu.labelFrames[6], winX + 20, detailY - 20, 20);
            ImageUtil.drawNumber(graphics, defense, winX + 35 + this.menu.labelFrames[5].getWidth(), winY + detailY - 17, this.menu.smallDigits, 8, 1);
            ImageUtil.drawImage(graphics, this.menuBarRows[1], winX + (winWidth >> 1), winY + detailY, 17);
         } else {
            int labelWidth = this.menu.labelStrip.getWidth();
            int labelHeight = this.menu.labelStrip.getHeight() / 10;
            ImageUtil.drawRegion(graphics, this.menu.labelStrip, 0, 6 * labelHeight, labelWidth, labelHeight, 0, winX + 20, winY + detailY - 20, 20);
            ImageUtil.drawNumber(graphics, defense, winX + 35 + labelWidth, winY + detailY - 17, this.menu.smallDigitStrip, 8, 6, 1);
            ImageUtil.drawRegion(graphics, this.menuBar, 0, 1 * this.menuBar.getHeight() / 4, barWidth, barHeight, 0, winX + (winWidth >> 1), winY + detailY, 17);
         }

      } else {
         graphics.setColor(65535);
         graphics.fillRoundRect(winX + (winWidth >> 1) - (barWidth >> 1) - 3, winY + detailY - 3, barWidth + 6, barHeight + 6, 8, 8);
         graphics.setColor(806761);
         graphics.fillRoundRect(winX + (winWidth >> 1) - (barWidth >> 1), winY + detailY, barWidth, barHeight, 8, 8);
         ImageUtil.drawImage(graphics, this.menu.portraits[partyIndex], winX + (winWidth >> 1), winY + 10, 17);
         if (this.useSplitImages) {
            ImageUtil.drawImage(graphics, this.menu.labelFrames[5], winX + 20, detailY - 20, 20);
            ImageUtil.drawNumber(graphics, defense, winX + 35 + this.menu.labelFrames[5].getWidth(), winY + detailY - 17, this.menu.smallDigits, 8, 1);
            ImageUtil.drawImage(graphics, this.menuBarRows[1], winX + (winWidth >> 1), winY + detailY, 17);
         } else {
            int labelWidth = this.menu.labelStrip.getWidth();
            int labelHeight = this.menu.labelStrip.getHeight() / 10;
            ImageUtil.drawRegion(graphics, this.menu.labelStrip, 0, 5 * labelHeight, labelWidth, labelHeight, 0, winX + 20, winY + detailY - 20, 20);
            ImageUtil.drawNumber(graphics, defense, winX + 35 + labelWidth, winY + detailY - 17, this.menu.smallDigitStrip, 8, 6, 1);
            ImageUtil.drawRegion(graphics, this.menuBar, 0, 0 * this.menuBar.getHeight() / 5, barWidth, barHeight, 0, winX + (winWidth >> 1), winY + detailY, 17);
         }

      }
   }

   /**
    * In the default layout, the bars span width - 40 starting 20 px in. Scope 1 items widen them
    * to width - 8 at 4 px in, so a 70 px column gets 62 px bars.
    */
   private void drawStatBars(Graphics graphics, int baseX, int baseY, int width, Actor member, int partyIndex) {
      int hp = member.hp;
      int maxHp = member.maxHp;
      int mp = member.mp;
      int maxMp = member.maxMp;
      int barSpan = width - 40;
      int barY = this.menu.portraits[0].getHeight() + 20;
      int barX = 20;
      if (((ItemInfo)GameData.getInstance().itemBag.elementAt(this.selectedIndex)).scope == 1) {
         barSpan = width - 8;
         barX = 4;
      }

      ImageUtil.drawImage(graphics, this.menu.portraits[partyIndex], baseX + (width >> 1), baseY + 10, 17);
      // Side arrows show only for scope 0 items, where left and right pick a single member. They
      // are centred on x 120, not on baseX.
      if (((ItemInfo)GameData.getInstance().itemBag.elementAt(this.selectedIndex)).scope == 0) {
         ImageUtil.drawImage(graphics, this.menu.arrowLeft, 120 - (this.menu.portraits[0].getWidth() >> 1) - 20 + this.menu.getBlinkFrame(), baseY + 10 + (this.menu.portraits[0].getHeight() >> 1), 6);
         // This call goes straight to Graphics.drawRegion with transform 2, the mirror transform,
         // to flip the left arrow.
         graphics.drawRegion(this.menu.arrowLeft, 0, 0, this.menu.arrowLeft.getWidth(), this.menu.arrowLeft.getHeight(), 2, 120 + (this.menu.portraits[0].getWidth() >> 1) + 20 - this.menu.getBlinkFrame(), baseY + 10 + (this.menu.portraits[0].getHeight() >> 1), 10);
      }

      ImageUtil.drawImage(graphics, this.menu.barEnd, baseX + barX, baseY + barY, 20);
      ImageUtil.drawImage(graphics, this.menu.barEnd, baseX + barX, baseY + barY + this.menu.barEnd.getHeight() + 10, 20);
      // The tile count is (barSpan - 2 * end width) / 4. A 120 px span with 6 px ends gives 27
      // tiles, and the mirrored end cap is placed after the last tile.
      int segments = barSpan - this.menu.barEnd.getWidth() * 2 >> 2;

      for(int index = 0; index < segments; ++index) {
         ImageUtil.drawImage(graphics, this.menu.barTile, baseX + barX + this.menu.barEnd.getWidth() + index * this.menu.barTile.getWidth(), baseY + barY, 20);
         ImageUtil.drawImage(graphics, this.menu.barTile, baseX + barX + this.menu.barEnd.getWidth() + index * this.menu.barTile.getWidth(), baseY + barY + this.menu.barTile.getHeight() + 10, 20);
      }

      ImageUtil.drawRegion(graphics, this.menu.barEnd, 0, 0, this.menu.barEnd.getWidth(), this.menu.barEnd.getHeight(), 2, baseX + barX + this.menu.barEnd.getWidth() + segments * this.menu.barTile.getWidth(), baseY + barY, 20);
      ImageUtil.drawRegion(graphics, this.menu.barEnd, 0, 0, this.menu.barEnd.getWidth(), this.menu.barEnd.getHeight(), 2, baseX + barX + this.menu.barEnd.getWidth() + segments * this.menu.barTile.getWidth(), baseY + barY + this.menu.barTile.getHeight() + 10, 20);
      int hpWidth;
      // A full bar is drawn at exactly barSpan - 12. Otherwise the width is proportional: hp 50 of
      // 200 with a 160 px span gives 50 * 148 / 200 = 37 px.
      if (hp == maxHp) {
         hpWidth = barSpan - 12;
      } else {
         hpWidth = hp * (barSpan - 12) / maxHp;
      }

      int mpWidth;
      if (mp == maxMp) {
         mpWidth = barSpan - 12;
      } else {
         mpWidth = mp * (barSpan - 12) / maxMp;
      }

      graphics.setColor(16711680);
      // The filled lines start 6 px inside each bar and are 2 px thick, with the mp line on the
      // second bar's row.
      graphics.fillRect(baseX + barX + 6, baseY + barY + 3, hpWidth, 2);
      graphics.setColor(2818210);
      graphics.fillRect(baseX + barX + 6, baseY + barY + this.menu.barTile.getHeight() + 10 + 3, mpWidth, 2);
      int centerX = baseX + (width >> 1);
      // Glyph 10 is centred at centerX, with the current value ending 5 px left of it and the
      // maximum starting 5 px right of it.
      if (this.useSplitImages) {
         ImageUtil.drawImage(graphics, this.menu.tinyDigits[10], centerX, baseY + barY, 17);
         ImageUtil.drawNumber(graphics, hp, centerX - 5, baseY + barY, this.menu.tinyDigits, 6, 24);
         ImageUtil.drawNumber(graphics, maxHp, centerX + 5, baseY + barY, this.menu.tinyDigits, 6, 20);
         ImageUtil.drawImage(graphics, this.menu.tinyDigits[10], centerX, baseY + barY + this.menu.barTile.getHeight() + 10 + 3, 17);
         ImageUtil.drawNumber(graphics, mp, centerX - 5, baseY + barY + this.menu.barTile.getHeight() + 10 + 3, this.menu.tinyDigits, 6, 24);
         ImageUtil.drawNumber(graphics, maxMp, centerX + 5, baseY + barY + this.menu.barTile.getHeight() + 10 + 3, this.menu.tinyDigits, 6, 20);
      } else {
         // The tiny digit strip holds 11 equal glyphs in a row. Glyph 10 is drawn between the current
         // and maximum values.
         byte cellWidth = (byte)(this.menu.tinyDigitStrip.getWidth() / 11);
         byte cellHeight = (byte)this.menu.tinyDigitStrip.getHeight();
         ImageUtil.drawRegion(graphics, this.menu.tinyDigitStrip, 10 * cellWidth, 0, cellWidth, cellHeight, 0, centerX, baseY + barY, 17);
         ImageUtil.drawNumber(graphics, hp, centerX - 5, baseY + barY, this.menu.tinyDigitStrip, 6, 6, 24);
         ImageUtil.drawNumber(graphics, maxHp, centerX + 5, baseY + barY, this.menu.tinyDigitStrip, 6, 6, 20);
         ImageUtil.drawRegion(graphics, this.menu.tinyDigitStrip, 10 * cellWidth, 0, cellWidth, cellHeight, 0, centerX, baseY + barY + this.menu.barTile.getHeight() + 10 + 3, 17);
         ImageUtil.drawNumber(graphics, mp, centerX - 5, baseY + barY + this.menu.barTile.getHeight() + 10 + 3, this.menu.tinyDigitStrip, 6, 6, 24);
         ImageUtil.drawNumber(graphics, maxMp, centerX + 5, baseY + barY + this.menu.barTile.getHeight() + 10 + 3, this.menu.tinyDigitStrip, 6, 6, 20);
      }

   }

   /**
    * Draws the member's portrait between blinking arrows, then one line of text below it chosen
    * from magicEquipped and finished.
    */
   private void drawTrainPanel(Graphics graphics, int containerX, int containerY, int containerWidth, int partyIndex) {
      ImageUtil.drawImage(graphics, this.menu.portraits[partyIndex], containerX + (containerWidth >> 1), containerY + 10, 17);
      ImageUtil.drawImage(graphics, this.menu.arrowLeft, 120 - (this.menu.portraits[0].getWidth() >> 1) - 20 + this.menu.getBlinkFrame(), containerY + 10 + (this.menu.portraits[0].getHeight() >> 1), 6);
      ImageUtil.drawRegion(graphics, this.menu.arrowLeft, 0, 0, this.menu.arrowLeft.getWidth(), this.menu.arrowLeft.getHeight(), 2, 120 + (this.menu.portraits[0].getWidth() >> 1) + 20 - this.menu.getBlinkFrame(), containerY + 10 + (this.menu.portraits[0].getHeight() >> 1), 10);
      int textY = containerY + this.menu.portraits[partyIndex].getHeight() + 30;
      // The refusal line wins while magicEquipped is set. Otherwise, finished picks the training
      // line with trainingName over the choose-member prompt.
      if (!this.magicEquipped) {
         graphics.setColor(16777215);
         if (this.finished) {
            graphics.drawString("正在修炼：" + this.trainingName, containerX + (containerWidth >> 1), textY + Config.textOffsetY, 17);
         } else {
            graphics.drawString("请选择人物", containerX + (containerWidth >> 1), textY, 17);
         }

      } else {
         ImageUtil.drawOutlinedText(graphics, "不能重复修炼", containerX + (containerWidth >> 1), textY + Config.textOffsetY, 16711680, 16777215, 17);
      }
   }

   /**
    * The box is a fixed 140 by 60 frame at 50, 130, with the text centred on x 120.
    */
   private void drawMessage(Graphics graphics) {
      if (this.showMessage) {
         GameData.getInstance().drawFrame(graphics, this.menu.cornerTopRight, this.menu.cornerTopRight, this.menu.frameLine, false, 50, 130, 140, 60, 1, 2, 8, 411487, 34443);
         ImageUtil.drawOutlinedText(graphics, this.messageText, 120, 150, 16711680, 16777215, 17);
      }
   }
}
