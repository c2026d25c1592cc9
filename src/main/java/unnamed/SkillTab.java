/*
 * Runs a four-tab inventory screen inside a parent MenuPanel: tab 0 lists weaponBag, tab 1
 * equipBag, tab 2 items and tab 3 magicBag, all read from the GameState singleton. update reads
 * keys and walks a nested state machine: the tab strip while menuOpen is false, then the entry
 * list, a two-choice popup (confirmMode) and a member panel (inSubMenu). Actions put bag entries
 * into a member's weaponsInHand or equipsInHand slot (indexed by that member's counter), add them
 * to the member's waypoints, or apply item effects to stats. refresh recounts the list, rebuilds
 * cached name and description text, and runs the result timer that clears the actionDone lock set
 * by update. paint draws from what refresh filled in, and open must run first to load images and
 * set the row count.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SkillTab {
	/**
	 * Number of list rows shown at once. It is zero until open sets it to 3, and both the scroll
	 * arithmetic in update and the row loops in paint use it as the page height.
	 */
	private int visibleRows;

	/**
	 * Strip holding the four tab icons, which paint cuts out at fixed offsets.
	 */
	private Image battleMenuImage;

	/**
	 * Parent panel. It supplies the frame, arrow, number and portrait images, the blink offset and
	 * the scrolling-text drawer. Its scrollIndex and scrollOffset are zeroed whenever the
	 * selection or tab moves, and clearing its active flag is how the tab strip is left.
	 */
	public MenuPanel menu;
	/**
	 * Tab highlighted on the strip, 0..3 with wrap-around. It changes only while no list is open.
	 */
	private byte tabIndex;
	/**
	 * Tab whose list and popups are handled and drawn. update copies tabIndex into it at the end
	 * of each processed call.
	 */
	private byte currentTab;

	/**
	 * Index of the first entry in the list window. The navigation code in update keeps
	 * selectedIndex == scrollOffset + cursorRow after every step, including both wrap cases.
	 */
	public int scrollOffset;
	/**
	 * Index of the chosen entry in the bag of currentTab. It is a byte, and every removal helper
	 * resets it to 0.
	 */
	public byte selectedIndex;
	/**
	 * Screen row of the cursor inside the window, 0..visibleRows-1. paint draws the highlight and
	 * the recoloured selected name on this row.
	 */
	public byte cursorRow;

	/**
	 * Size of the current bag, recounted by refresh. update's navigation uses the value from the
	 * last refresh.
	 */
	public int itemCount;
	/**
	 * Number of popup choices. refresh sets it to 2 on every tab: choice 0 opens the member panel
	 * or uses the entry, and choice 1 removes the entry from its bag.
	 */
	private byte optionCount;
	/**
	 * Popup cursor, wrapped within 0..optionCount-1. drawCursorFrame reads it to place the
	 * highlight box.
	 */
	private byte optionCursor;

	/**
	 * Cached name of the selected entry. It is also drawn over the highlighted row, and null means
	 * refresh must rebuild it.
	 */
	public String selectedName;
	/**
	 * Name and description joined by a comma, built by refresh and wrapped into detailLines.
	 */
	public String detailText;
	/**
	 * Wrapped lines of detailText for the scrolling description box. refresh rebuilds them only
	 * while this field is null.
	 */
	public String[] detailLines;
	/**
	 * A party index. weaponsInHand, equipsInHand and slotIcons are indexed by that member's counter
	 * instead, so counter must stay in 0..2 to match the three slot icons.
	 */
	public byte selectedMember;

	/**
	 * True while the entry list of currentTab has focus. When false, left and right move along the
	 * tab strip instead.
	 */
	private boolean menuOpen;
	/**
	 * True while the member panel for the chosen entry is shown. It is entered from the popup, or
	 * directly from the list for weapons and gear that are already assigned.
	 */
	private boolean inSubMenu;

	/**
	 * Set when an action finishes or fails with a message. update returns at once while it is set,
	 * so input is frozen until refresh's timer clears it.
	 */
	private boolean actionDone;
	/**
	 * Weapon-tab flag: the member panel takes the selected weapon out of the slot of the member
	 * who holds it, instead of equipping.
	 */
	private boolean removingPartner;
	/**
	 * Gear-tab counterpart of removingPartner: the panel clears the owner link of the selected
	 * gear.
	 */
	private boolean removingGear;
	/**
	 * Makes drawMessage show messageText in a box. refresh clears it together with actionDone.
	 */
	private boolean showMessage;
	/**
	 * True while the two-choice popup is open over the list. List navigation is blocked, and the
	 * consume helpers treat a call made in this state as a discard of the whole entry.
	 */
	private boolean confirmMode;
	/**
	 * Weapon-tab flag, set when a member whose counter matches the weapon's ownerCounter is found.
	 * Without it, the member panel shows only the no-user text and confirm closes it.
	 */
	private boolean equipping;
	/**
	 * Magic-tab flag: the chosen member already holds an entry with the selected id. This blocks
	 * learning and switches drawLearnPanel to its refusal text.
	 */
	private boolean haveMagicWeapon;

	/**
	 * Holds party indices, not slot indices: entry j is a party member whose counter points at an
	 * empty equipsInHand entry.
	 */
	private int[] freeMembers;
	/**
	 * Position in freeMembers of the member shown by the gear panel. Left and right wrap it over
	 * the array.
	 */
	private int memberCursor;

	/**
	 * Sheet of four stacked labels of equal height (height / 4 each). drawCursorFrame and the
	 * member panels pick a label by its row.
	 */
	private Image menuFrameImage;
	/**
	 * One icon per counter value 0..2. List rows draw it to mark which member holds that weapon or
	 * gear.
	 */
	private Image[] slotIcons;

	/**
	 * Counts refresh calls while a result is shown.
	 */
	public int messageTimer;

	/**
	 * Text for drawMessage. It is always set together with showMessage and actionDone.
	 */
	private String messageText;
	/**
	 * Key state from the InputState singleton. Every isPressed test in update reads it, and update
	 * ends by calling InputState.endFrame().
	 */
	private InputState keyInput = InputState.getInstance();
	private String trainingName;
	/**
	 * Horizontal blink offset for the tab-strip arrows. It is 0 unless the tab strip has focus.
	 */
	public int arrowOffset;
	
	/**
	 * Stores only the parent panel. Images and visibleRows stay unset until open runs.
	 */
	public SkillTab(MenuPanel menu) {

		this.menu = menu;
	}

	/**
	 * Must run before paint: it loads every image this class draws and sets the list to three
	 * visible rows. Calling it again loads the images again.
	 */
	public final void open() {
		loadImages();
		visibleRows = 3;
	}

	/**
	 * Loads the tab-icon strip, the label sheet and the three per-counter slot icons from fixed
	 * resource paths.
	 */
	private void loadImages() {
		battleMenuImage = Draw.loadImage("/sys/menuElements/battlemenu.ps");
		menuFrameImage = Draw.loadImage("/sys/menuElements/menv4.ps");
		slotIcons = new Image[3];

		slotIcons[0] = Draw.loadImage("/sys/menuElements/yj.ps");
		slotIcons[1] = Draw.loadImage("/sys/menuElements/nz.ps");
		slotIcons[2] = Draw.loadImage("/sys/menuElements/ll.ps");
	}

	/**
	 * Handles one frame of key input. Each branch sets flags read by the next frame or by paint.
	 * When several keys report pressed in one frame, several handlers can run, and the order of
	 * the blocks decides which flags each one sees.
	 */
	public final void update() {
		// While a result is showing, the whole call is skipped, including the wasReset check and
		// InputState.endFrame().
		if (actionDone) {
			return;
		}

		if (menuOpen) {
			// 向上
			if (!inSubMenu && !confirmMode) {
				// Up moves the selection back one entry. On the top window row the window scrolls
				// instead, and from entry 0 it wraps to the last entry, placed on the bottom row.
				if (keyInput.isPressed(4096) || keyInput.isPressed(4)) {
					// Any move of the selection restarts the menu's scroll position.
					menu.scrollIndex = (byte) 0;
					menu.scrollOffset = 0;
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
					} else if (itemCount >= visibleRows) {
						// Wrap from the first entry to the last. With itemCount 5 and visibleRows
						// 3 this gives selectedIndex 4, scrollOffset 2 and cursorRow 2, so entries
						// 2..4 are shown.
						selectedIndex = (byte) (itemCount - 1);
						scrollOffset = (byte) (itemCount - 1 - (visibleRows - 1));
						cursorRow = (byte) (visibleRows - 1);
					} else {
						// With fewer entries than rows there is no scrolling, and the cursor goes
						// to the last filled row. For itemCount 2, selectedIndex and cursorRow
						// both become 1.
						selectedIndex = (byte) (itemCount - 1);
						scrollOffset = 0;
						cursorRow = (byte) (itemCount - 1);
					}
				}

				// 向下
				if (keyInput.isPressed(8192) || keyInput.isPressed(256)) {
					menu.scrollIndex = (byte) 0;
					menu.scrollOffset = 0;
					// Down mirrors up. The cursor moves until the bottom row, then the window
					// scrolls but never past itemCount - visibleRows, and from the last entry it
					// wraps to 0.
					if (selectedIndex < itemCount - 1) {
						selectedIndex++;

						if (cursorRow < visibleRows - 1) {
							cursorRow++;
						} else {
							cursorRow = (byte) (visibleRows - 1);
							// Example: 5 entries, window 0..2, cursor on row 2. Moving to entry 3
							// makes scrollOffset 1, and entry 4 makes it 2, where it stops.
							if (selectedIndex > visibleRows - 1 && scrollOffset < itemCount - visibleRows) {
								scrollOffset++;
							}
						}
					} else {
						selectedIndex = 0;
						scrollOffset = 0;
						cursorRow = 0;
					}
				}

				// 262144 in the list returns focus to the tab strip and forgets the position. The
				// tab's switch below still runs in this frame, with both popup flags false.
				if (keyInput.isPressed(262144)) {
					menuOpen = false;
					selectedIndex = 0;
					scrollOffset = 0;
					cursorRow = 0;
				}
			}

			// 交互的选项部分
			switch (currentTab) {
			default:
				break;
			// Weapon tab. Confirming an entry already in a member's hand goes straight to removal.
			// Otherwise the popup offers equip (choice 0) or deleting the entry from weaponBag
			// (choice 1).
			case 0:
				if (!inSubMenu) {
					if (confirmMode) {
						// 262144 closes the popup and drops any equipping state.
						if (keyInput.isPressed(262144)) {
							confirmMode = false;
							equipping = false;
							optionCursor = 0;
						}

						// 向上
						if (keyInput.isPressed(4096) || keyInput.isPressed(4)) {
							System.out.println(new StringBuffer().append("commandIndex    ").append(optionCursor).toString());
							if (optionCursor > 0) {
								optionCursor--;
							} else {
								optionCursor = (byte) (optionCount - 1);
							}
						}

						// 向下
						if (keyInput.isPressed(8192) || keyInput.isPressed(256)) {
							if (optionCursor < optionCount - 1) {
								optionCursor++;
							} else {
								optionCursor = 0;
							}
						}

						if (keyInput.isPressed(65536) || keyInput.isPressed(131072) || keyInput.isPressed(32)) {
							// Equip: selectedMember becomes the first party member whose counter
							// equals the weapon's ownerCounter. If none matches, equipping stays
							// false and the panel still opens, showing the no-user text.
							if (optionCursor == 0) {
								for (byte idx = 0; idx < GameState.party.length; idx++) {
									if (GameState.party[idx].counter == ((Weapon) GameState.getInstance().weaponBag.elementAt(selectedIndex)).ownerCounter) {
										selectedMember = idx;
										equipping = true;
										break;
									}
								}
								inSubMenu = true;
							} else {
								// Deleting the entry resets the list position and closes the list
								// if weaponBag becomes empty.
								removeCurrentPartner();
								optionCursor = 0;
							}
							confirmMode = false;
						}
					} else if (keyInput.isPressed(65536) || keyInput.isPressed(131072) || keyInput.isPressed(32)) {
						// 从武器中找已装备的人
						byte partnerIdx;
						// An entry counts as held when a weaponsInHand slot has its id and the
						// entry is marked equipped. The holder is the party member whose counter
						// equals that slot index; if several match, the last one wins.
						for (partnerIdx = 0; partnerIdx < GameState.getInstance().weaponsInHand.length; partnerIdx++) {
							if (GameState.getInstance().weaponsInHand[partnerIdx] != null
									&& ((Weapon) GameState.getInstance().weaponBag.elementAt(selectedIndex)).id == GameState.getInstance().weaponsInHand[partnerIdx].id
									&& ((Weapon) GameState.getInstance().weaponBag.elementAt(selectedIndex)).equipped) {
								byte hIdx;
								for (hIdx = 0; hIdx < GameState.party.length; hIdx++) {
									if (GameState.party[hIdx].counter == partnerIdx) {
										selectedMember = hIdx;
									}
								}
								removingPartner = true;
								inSubMenu = true;
								break;
							}
						}

						// No holder was found, so the popup opens instead. removingPartner is true
						// here only if the loop set it, because both the panel's back key and
						// refresh's reset clear it.
						if (!removingPartner) {
							confirmMode = true;
						}
					}
				} else {
					// Removal panel: the confirm key empties the member's slot and ends the
					// action. The selected entry loses its equipped mark only when the slot holds
					// that same object, compared by reference.
					if (removingPartner) {
						// 清空武器信息
						if (GameState.getInstance().weaponsInHand[GameState.party[selectedMember].counter] != null
								&& (keyInput.isPressed(65536) || keyInput.isPressed(131072) || keyInput.isPressed(32))) {
							if (GameState.getInstance().weaponsInHand[GameState.party[selectedMember].counter] == GameState.getInstance().weaponBag.elementAt(selectedIndex)) {
								((Weapon) GameState.getInstance().weaponBag.elementAt(selectedIndex)).equipped = false;
							}
							GameState.getInstance().weaponsInHand[GameState.party[selectedMember].counter] = null;
							actionDone = true;
						}
					} else {
						if (keyInput.isPressed(65536) || keyInput.isPressed(131072) || keyInput.isPressed(32)) {
							if (equipping) {
								// Equip is allowed only when requiredRank is no greater than the
								// member's health. A weapon already in the slot is released first
								// by clearing equipped on every bag entry with its id, and then
								// the selected weapon takes the slot and is marked equipped.
								if (((Weapon) GameState.getInstance().weaponBag.elementAt(selectedIndex)).requiredRank <= GameState.party[selectedMember].health) {
									if (GameState.getInstance().weaponsInHand[GameState.party[selectedMember].counter] != null) {
										for (int idx = 0; idx < GameState.getInstance().weaponBag.size(); idx++) {
											if (((Weapon) GameState.getInstance().weaponBag.elementAt(idx)).id == GameState.getInstance().weaponsInHand[GameState.party[selectedMember].counter].id) {
												((Weapon) GameState.getInstance().weaponBag.elementAt(idx)).equipped = false;
											}
										}
									}

									GameState.getInstance().weaponsInHand[GameState.party[selectedMember].counter] = null;
									GameState.getInstance().weaponsInHand[GameState.party[selectedMember].counter] = (Weapon) GameState.getInstance().weaponBag.elementAt(selectedIndex);
									((Weapon) GameState.getInstance().weaponBag.elementAt(selectedIndex)).equipped = true;
									actionDone = true;
								} else {
									// When the member is below the required rank, a message
									// quoting requiredRank is shown, and the panel closes when
									// refresh's timer runs out.
									showMessage = true;
									messageText = new StringBuffer().append("需要仙阶 ").append(((Weapon) GameState.getInstance().weaponBag.elementAt(selectedIndex)).requiredRank).append(" 级").toString();
									actionDone = true;
								}
							} else {
								// No matching member was found, so confirm only leaves the panel.
								inSubMenu = false;
							}
						}
					}

					// 262144 leaves the panel and clears both weapon sub-modes. It is checked
					// after the confirm handling, so a confirm in the same frame has already
					// acted.
					if (keyInput.isPressed(262144)) {
						inSubMenu = false;
						equipping = false;
						removingPartner = false;
						optionCursor = 0;
					}
				}

				break;
			// Magic tab. Choice 0 opens a member chooser that adds the entry to that member's
			// waypoints and uses one count. Choice 1 drops the whole entry.
			case 3:// 魔法武器
				if (!inSubMenu) {
					if (confirmMode) {
						if (keyInput.isPressed(262144)) {
							confirmMode = false;
							haveMagicWeapon = false;
							optionCursor = 0;
						}

						// 向上
						if (keyInput.isPressed(4096) || keyInput.isPressed(4)) {
							if (optionCursor > 0) {
								optionCursor--;
							} else {
								optionCursor = (byte) (optionCount - 1);
							}
						}

						// 向下
						if (keyInput.isPressed(8192) || keyInput.isPressed(256)) {
							if (optionCursor < optionCount - 1) {
								optionCursor++;
							} else {
								optionCursor = 0;
							}
						}

						if (keyInput.isPressed(65536) || keyInput.isPressed(131072) || keyInput.isPressed(32)) {
							if (optionCursor == 0) {
								// selectedMember is not reset, so the chooser starts on the member
								// shown last.
								inSubMenu = true;
							} else {
								// confirmMode is still true during this call, so
								// consumeCurrentMagicWeapon removes the entry whatever its count.
								consumeCurrentMagicWeapon();
								optionCursor = 0;
							}
							// Cleared only after the helper call, because the helper reads it.
							confirmMode = false;
						}
					} else if (keyInput.isPressed(65536) || keyInput.isPressed(131072) || keyInput.isPressed(32)) {
						confirmMode = true;
						// The name is captured each time the popup opens and kept for the "learned"
						// text in drawLearnPanel. refresh nulls it after the message.
						trainingName = ((ItemData2) GameState.getInstance().magicBag.elementAt(selectedIndex)).name;
					}
				} else // 已经进入子菜单
				{
					if (keyInput.isPressed(262144)) {
						inSubMenu = false;
						haveMagicWeapon = false;
					}

					// 上一个人物
					if (keyInput.isPressed(16384) || keyInput.isPressed(16)) {
						// 第一个切换到最后一
						if (selectedMember > 0) {
							selectedMember--;
						} else {
							selectedMember = (byte) (GameState.party.length - 1);
						}

						// Changing member clears haveMagicWeapon when the new member has any
						// waypoints. The scan after it only prints to the console and changes no
						// state. For a member with no waypoints, the flag keeps its old value.
						ItemData2 magic = (ItemData2) GameState.getInstance().magicBag.elementAt(selectedIndex);

						if (GameState.party[selectedMember].waypoints.size() > 0) {
							haveMagicWeapon = false;
							for (int i = 0; i < GameState.party[selectedMember].waypoints.size(); i++) {
								if (magic.id == ((ItemData2) GameState.party[selectedMember].waypoints.elementAt(i)).id) {
									System.out.println(new StringBuffer().append("已经装备").toString());
									break;
								}
							}
						}
					}

					// 下一个人物
					if (keyInput.isPressed(32768) || keyInput.isPressed(64)) {
						if (selectedMember < GameState.party.length - 1) {
							selectedMember++;
						} else {
							selectedMember = 0;
						}

						// Same handling as the previous-member key.
						ItemData2 magic = (ItemData2) GameState.getInstance().magicBag.elementAt(selectedIndex);

						if (GameState.party[selectedMember].waypoints.size() > 0) {
							haveMagicWeapon = false;
							for (int i = 0; i < GameState.party[selectedMember].waypoints.size(); i++) {
								if (magic.id == ((ItemData2) GameState.party[selectedMember].waypoints.elementAt(i)).id) {
									System.out.println(new StringBuffer().append("已经装备").toString());
									break;
								}
							}
						}
					}

					// 确认
					if (keyInput.isPressed(65536) || keyInput.isPressed(131072) || keyInput.isPressed(32)) {
						// Guard for an empty magicBag: it leaves both the panel and the list and
						// returns before any entry is read.
						if (GameState.getInstance().magicBag.size() == 0) {
							selectedIndex = 0;
							selectedIndex = 0;
							scrollOffset = 0;
							cursorRow = 0;
							menuOpen = false;
							inSubMenu = false;
							haveMagicWeapon = false;
							return;
						}

						ItemData2 magic = (ItemData2) GameState.getInstance().magicBag.elementAt(selectedIndex);

						// A member who already holds an entry of the same id is refused with a
						// message. Only otherwise is the entry added to that member's waypoints
						// and one use consumed.
						if (GameState.party[selectedMember].waypoints.size() > 0) {
							haveMagicWeapon = false;
							for (int i = 0; i < GameState.party[selectedMember].waypoints.size(); i++) {
								if (magic.id == ((ItemData2) GameState.party[selectedMember].waypoints.elementAt(i)).id) {
									System.out.println(new StringBuffer().append("已经装备").toString());
									showMessage = true;
									actionDone = true;
									messageText = "已经装备";
									haveMagicWeapon = true;
									break;
								}
							}
						}
						System.out.println(new StringBuffer().append("haveMagicWeapon ").append(haveMagicWeapon).toString());
						if (!haveMagicWeapon) {
							GameState.party[selectedMember].waypoints.addElement(magic);
							// 消耗当前魔法武器
							consumeCurrentMagicWeapon();
						}
						// Set after a refusal as well, so refresh's timer closes the panel in both
						// cases. After learning, drawLearnPanel shows the learned text with
						// trainingName until the timer ends.
						actionDone = true;
					}
				}

				break;
			// Gear tab. An entry that is already owned goes straight to removal. Otherwise the
			// popup either opens a chooser limited to members with an empty gear slot or deletes
			// the entry from equipBag.
			case 1:// 装备
				if (!inSubMenu) {
					if (confirmMode) {
						if (keyInput.isPressed(262144)) {
							confirmMode = false;
							optionCursor = 0;
						}

						if (keyInput.isPressed(4096) || keyInput.isPressed(4)) {
							if (optionCursor > 0) {
								optionCursor--;
							} else {
								optionCursor = (byte) (optionCount - 1);
							}
						}

						if (keyInput.isPressed(8192) || keyInput.isPressed(256)) {
							if (optionCursor < optionCount - 1) {
								optionCursor++;
							} else {
								optionCursor = 0;
							}
						}

						if (keyInput.isPressed(65536) || keyInput.isPressed(131072) || keyInput.isPressed(32)) {
							if (optionCursor == 0) {
								// freeMembers was built when the popup opened. An empty array
								// means no member has a free slot, so a message is shown instead
								// of the chooser.
								if (freeMembers.length == 0) {
									showMessage = true;
									messageText = "都已装备防具";
									actionDone = true;
								} else {
									inSubMenu = true;
									// The chooser starts on the first free member, and
									// memberCursor tracks its position in freeMembers.
									selectedMember = (byte) freeMembers[0];
									memberCursor = 0;
								}
							} else {
								// Deletes the entry from equipBag and resets the list position.
								removeCurrentGear();
								optionCursor = 0;
							}
							confirmMode = false;
						}
					} else if (keyInput.isPressed(65536) || keyInput.isPressed(131072) || keyInput.isPressed(32)) {
						// If another slot holds gear of the same kind and this piece is assigned
						// (owner != -1), the confirm key offers removal from the member
						// whose counter equals owner.
						for (byte idx = 0; idx < GameState.getInstance().equipsInHand.length; idx++) {
							if (GameState.getInstance().equipsInHand[idx] != null
									&& ((Equipment) GameState.getInstance().equipBag.elementAt(selectedIndex)).id == GameState.getInstance().equipsInHand[idx].id
									&& ((Equipment) GameState.getInstance().equipBag.elementAt(selectedIndex)).owner != -1) {
								byte teamIdx;
								for (teamIdx = 0; teamIdx < GameState.party.length; teamIdx++) {
									if (((Equipment) GameState.getInstance().equipBag.elementAt(selectedIndex)).owner == GameState.party[teamIdx].counter) {
										selectedMember = teamIdx;
									}
								}
								removingGear = true;
								inSubMenu = true;
								break;
							}
						}

						if (!removingGear) {
							int count = 0;
							int idx;
							// Two passes: the first counts members whose slot is empty so the
							// array can be sized, the second fills it. Example: equipsInHand [X,
							// null, null] with counters 0, 1, 2 gives {1, 2}.
							for (idx = 0; idx < GameState.getInstance().equipsInHand.length; idx++) {
								if (GameState.getInstance().equipsInHand[idx] == null) {
									int j;
									for (j = 0; j < GameState.party.length; j++) {
										if (GameState.party[j].counter == idx) {
											count++;
										}
									}
								}
							}

							freeMembers = new int[count];
							int slot = 0;

							for (idx = 0; idx < GameState.getInstance().equipsInHand.length; idx++) {
								if (GameState.getInstance().equipsInHand[idx] == null) {
									int j;
									for (j = 0; j < GameState.party.length; j++) {
										if (GameState.party[j].counter == idx) {
											freeMembers[slot] = j;
											slot++;
										}
									}
								}
							}
							// The popup opens only after freeMembers is rebuilt, so choice 0 sees
							// the slots as they were when the popup opened.
							confirmMode = true;
						}
					}
				} else /* 进入装备子菜单 */
				{
					// 清除已经装备的
					if (removingGear) {
						// Removal clears both links: owner goes back to -1, the slot is
						// emptied and bombs is set to -1.
						if (GameState.getInstance().equipsInHand[GameState.party[selectedMember].counter] != null
								&& (keyInput.isPressed(65536) || keyInput.isPressed(131072) || keyInput.isPressed(32))) {
							((Equipment) GameState.getInstance().equipBag.elementAt(selectedIndex)).owner = -1;
							GameState.getInstance().equipsInHand[GameState.party[selectedMember].counter] = null;
							GameState.party[selectedMember].bombs = -1;
							actionDone = true;
						}
					} else {
						// Left and right cycle through freeMembers only, wrapping at both ends.
						// selectedMember is the party index stored there.
						if (keyInput.isPressed(16384) || keyInput.isPressed(16)) {
							if (memberCursor > 0) {
								memberCursor--;
							} else {
								memberCursor = freeMembers.length - 1;
							}
							selectedMember = (byte) freeMembers[memberCursor];
						}

						if (keyInput.isPressed(32768) || keyInput.isPressed(64)) {
							if (memberCursor < freeMembers.length - 1) {
								memberCursor++;
							} else {
								memberCursor = 0;
							}
							selectedMember = (byte) freeMembers[memberCursor];
						}

						if (keyInput.isPressed(65536) || keyInput.isPressed(131072) || keyInput.isPressed(32)) {
							// requiredLevel must not exceed the member's health. On success the slot,
							// the member's bombs (from hpBonus) and the gear's owner are all set
							// together.
							if (((Equipment) GameState.getInstance().equipBag.elementAt(selectedIndex)).requiredLevel <= GameState.party[selectedMember].health) {
								GameState.getInstance().equipsInHand[GameState.party[selectedMember].counter] = null;
								GameState.getInstance().equipsInHand[GameState.party[selectedMember].counter] = (Equipment) GameState.getInstance().equipBag.elementAt(selectedIndex);
								GameState.party[selectedMember].bombs = GameState.getInstance().equipsInHand[GameState.party[selectedMember].counter].hpBonus;
								((Equipment) GameState.getInstance().equipBag.elementAt(selectedIndex)).owner = GameState.party[selectedMember].counter;
								actionDone = true;
							} else {
								showMessage = true;
								messageText = new StringBuffer().append("需要仙阶 ").append(((Equipment) GameState.getInstance().equipBag.elementAt(selectedIndex)).requiredLevel).append(" 级").toString();
								actionDone = true;
							}
						}
					}

					// 262144 leaves the gear panel and clears removal mode.
					if (keyInput.isPressed(262144)) {
						inSubMenu = false;
						removingGear = false;
						optionCursor = 0;
					}
				}

				break;
			// Item tab. Choice 0 either refuses with a message, runs the type 6 id 16 scene
			// change, or opens the target panel. Choice 1 removes the entry unless its type is 6.
			// In the target panel, the effect depends on the item's level and type.
			case 2:
				if (!inSubMenu) {
					if (confirmMode) {
						if (keyInput.isPressed(262144)) {
							confirmMode = false;
							optionCursor = 0;
						}

						if (keyInput.isPressed(4096) || keyInput.isPressed(4)) {
							if (optionCursor > 0) {
								optionCursor--;
							} else {
								optionCursor = (byte) (optionCount - 1);
							}
						}

						if (keyInput.isPressed(8192) || keyInput.isPressed(256)) {
							if (optionCursor < optionCount - 1) {
								optionCursor++;
							} else {
								optionCursor = 0;
							}
						}

						if (keyInput.isPressed(65536) || keyInput.isPressed(131072) || keyInput.isPressed(32)) {
							if (optionCursor == 0) {
							
								// Types 4, 5 and 7 are refused here with a message, and nothing is
								// consumed.
								if ((((Item) GameState.getInstance().items.elementAt(selectedIndex)).type == 5
										|| ((Item) GameState.getInstance().items.elementAt(selectedIndex)).type == 4 || ((Item) GameState.getInstance().items.elementAt(selectedIndex)).type == 7)) {
									actionDone = true;
									showMessage = true;
									messageText = "战斗中使用";
								} else {
									if (((Item) GameState.getInstance().items.elementAt(selectedIndex)).type == 6) {
										// Only id 16 of type 6 acts. It clears the scene, sets map
										// 21, places the hero at (138, 331) with heading 2, sets
										// move mode 4 and clears pauseMenuOpen. The item is not
										// consumed and actionDone stays false. Other type 6
										// entries show a message.
										if (((Item) GameState.getInstance().items.elementAt(selectedIndex)).id == 16) {
											// 切换场景
											GameState.getInstance().clearScene();
											int dispX = 0;

											GameState.getInstance().scene.mapId = 21;

											GameState.getInstance().hero.posX = 138;
											GameState.getInstance().hero.posY = 331;
											GameState.getInstance().hero.heading = 2;

											GameState.getInstance().setMoveMode((byte) 4);

											GameState.getInstance().scene.needsRedraw = false;
											GameState.getInstance().pauseMenuOpen = false;
										} else {
											actionDone = true;
											showMessage = true;
											messageText = "任务道具";
										}
									} else {
										inSubMenu = true;
									}
								}
							} else {
								// Type 6 entries cannot be discarded. Any other entry is removed
								// whole, because confirmMode is still true inside consumeItem.
								if (((Item) GameState.getInstance().items.elementAt(selectedIndex)).type == 6) {
									actionDone = true;
									showMessage = true;
									messageText = "不能丢弃";
								} else {
									consumeItem();
									optionCursor = 0;
								}
							}
							// Cleared after consumeItem, because consumeItem reads it.
							confirmMode = false;
						}
					} else if (keyInput.isPressed(65536) || keyInput.isPressed(131072) || keyInput.isPressed(32)) {
						confirmMode = true;
					}
				} else {
					if (keyInput.isPressed(262144)) {
						inSubMenu = false;
					}

					// Left and right cycle selectedMember over the whole party with wrap-around.
					// Unlike the gear chooser, no member is filtered out.
					if (keyInput.isPressed(16384) || keyInput.isPressed(16)) {
						if (selectedMember > 0) {
							selectedMember--;
						} else {
							selectedMember = (byte) (GameState.party.length - 1);
						}
					}

					if (keyInput.isPressed(32768) || keyInput.isPressed(64)) {
						if (selectedMember < GameState.party.length - 1) {
							selectedMember++;
						} else {
							selectedMember = 0;
						}
					}

					if (keyInput.isPressed(65536) || keyInput.isPressed(131072) || keyInput.isPressed(32)) {
						// Guard for an empty item list: it leaves the panel and the list and
						// returns before any entry is read.
						if (GameState.getInstance().items.size() == 0) {
							selectedIndex = 0;
							selectedIndex = 0;
							scrollOffset = 0;
							cursorRow = 0;
							menuOpen = false;
							inSubMenu = false;
							return;
						}

						// actionDone is set before any consume call, so consumeItem skips its
						// early close branch. An entry whose type is not handled below is not
						// consumed but still ends the panel through the timer.
						actionDone = true;
						// Level 1 entries act on every member with armor above 0, ignore
						// selectedMember, and use one count for the whole party.
						if (((Item) GameState.getInstance().items.elementAt(selectedIndex)).level == 1) {
							for (int idx = 0; idx < GameState.party.length; idx++) {
								if (GameState.party[idx].armor > 0) {
									// applyItemTo reads items.elementAt(selectedIndex), so it must
									// run before consumeItem, which may remove that
									// entry and reset selectedIndex to 0.
									applyItemTo(idx);
								}
							}
							consumeItem();
						} else if (((Item) GameState.getInstance().items.elementAt(selectedIndex)).type == 0 || ((Item) GameState.getInstance().items.elementAt(selectedIndex)).type == 1) {
							if (GameState.party[selectedMember].armor > 0) {
								applyItemTo(selectedMember);
								consumeItem();
							} else {
								showMessage = true;
								actionDone = true;
								messageText = "不能使用";
							}
						} else if (((Item) GameState.getInstance().items.elementAt(selectedIndex)).type == 3) {
							if (GameState.party[selectedMember].armor <= 0) {
								GameState.party[selectedMember].alerted = false;
								applyItemTo(selectedMember);
								consumeItem();
							} else {
								showMessage = true;
								actionDone = true;
								messageText = "不能使用";
							}
						}
					}
				}

				break;
			}
		} else {
			// Tab strip: left and right wrap tabIndex over 0..3 and reset the parent's scroll
			// state.
			if (keyInput.isPressed(16384) || keyInput.isPressed(16)) {
				menu.scrollIndex = (byte) 0;
				menu.scrollOffset = 0;
				if (tabIndex > 0) {
					tabIndex--;
				} else {
					tabIndex = 3;
				}
			}

			if (keyInput.isPressed(32768) || keyInput.isPressed(64)) {
				menu.scrollIndex = (byte) 0;
				menu.scrollOffset = 0;
				if (tabIndex < 3) {
					tabIndex++;
				} else {
					tabIndex = 0;
				}
			}

			// 262144 or up leaves the tab strip by clearing the parent's active flag.
			if (keyInput.isPressed(262144) || keyInput.isPressed(4096) || keyInput.isPressed(4)) {
				menu.active = false;
			}

			// Confirm or down opens the highlighted tab's list, but only when that tab's bag has
			// entries. selectedIndex is not changed here.
			if (keyInput.isPressed(65536) || keyInput.isPressed(131072) || keyInput.isPressed(32) || keyInput.isPressed(8192) || keyInput.isPressed(256)) {
				currentTab = tabIndex;
				menuOpen = true;
				switch (currentTab) {
				case 0:
					if (GameState.getInstance().weaponBag.size() == 0) {
						menuOpen = false;
					}
					break;
				case 1:
					if (GameState.getInstance().equipBag.size() == 0) {
						menuOpen = false;
					}
					break;
				case 2:
					if (GameState.getInstance().items.size() == 0) {
						menuOpen = false;
					}
					break;
				case 3:
					if (GameState.getInstance().magicBag.size() == 0) {
						menuOpen = false;
					}
					break;
				}
			}
		}

		// 复位的情况下
		if (keyInput.wasReset()) {
			detailLines = null;
			detailText = null;
			selectedName = null;
		}
		// Keeps currentTab equal to tabIndex after every processed frame.
		currentTab = tabIndex;

		// Ends the input frame. This is not reached when update returns early.
		InputState.endFrame();
	}

	/***
	 * 消耗当前物品
	 */
	private void consumeItem() {
		// The attack field serves as the stack count here, and drawItemRows shows the same field.
		// One is used only when more than one remains and the call comes from the target panel. A
		// discard from the popup, or the last item, removes the entry and resets the list position
		// and cached text.
		int count = ((Item) GameState.getInstance().items.elementAt(selectedIndex)).attack;
		if (count > 1 && !confirmMode) {
			((Item) GameState.getInstance().items.elementAt(selectedIndex)).attack--;
		} else {
			GameState.getInstance().items.removeElementAt(selectedIndex);
			selectedIndex = 0;
			selectedIndex = 0;
			scrollOffset = 0;
			cursorRow = 0;
			detailLines = null;
			detailText = null;
			selectedName = null;
			// When the list is empty and no result is pending, the list closes. When a result is
			// pending, the list stays open, and refresh closes it once itemCount is 0 and
			// actionDone is set.
			if (GameState.getInstance().items.size() == 0 && !actionDone) {
				menuOpen = false;
				inSubMenu = false;
				return;
			}
			// An empty list leaves no item for the target panel to read, so it closes even while
			// the result shows.
			if (GameState.getInstance().items.size() == 0) {
				inSubMenu = false;
			}
		}
	}

	/***
	 * 消耗当前魔法武器
	 */
	private void consumeCurrentMagicWeapon() {
		// The count field is drawn beside each entry. It follows the same rule as
		// consumeItem: learning takes one, and discarding from the popup (confirmMode
		// still true) removes the entry.
		int count = ((ItemData2) GameState.getInstance().magicBag.elementAt(selectedIndex)).count;
		if (count > 1 && !confirmMode) {
			((ItemData2) GameState.getInstance().magicBag.elementAt(selectedIndex)).count--;
		} else {
			GameState.getInstance().magicBag.removeElementAt(selectedIndex);
			selectedIndex = 0;
			selectedIndex = 0;
			scrollOffset = 0;
			cursorRow = 0;
			detailLines = null;
			detailText = null;
			selectedName = null;
			// Same empty-bag rule as consumeItem, without its second check on the panel flag.
			if (GameState.getInstance().magicBag.size() == 0 && !actionDone) {
				menuOpen = false;
				inSubMenu = false;
				return;
			}
		}
	}

	/***
	 * 删除当前的伙伴
	 */
	private void removeCurrentPartner() {
		// Deletes the selected weapon entry outright, regardless of count. It then resets position
		// and cached text, and an emptied bag closes the list when no result is pending.
		GameState.getInstance().weaponBag.removeElementAt(selectedIndex);
		selectedIndex = 0;
		selectedIndex = 0;
		scrollOffset = 0;
		cursorRow = 0;
		detailLines = null;
		detailText = null;
		selectedName = null;
		if (GameState.getInstance().weaponBag.size() == 0 && !actionDone) {
			menuOpen = false;
			inSubMenu = false;
			return;
		}
	}

	/***
	 * 删除当前装备
	 */
	private void removeCurrentGear() {
		// Deletes the selected gear entry, then follows the same reset and empty-bag rule as
		// removeCurrentPartner.
		GameState.getInstance().equipBag.removeElementAt(selectedIndex);
		selectedIndex = 0;
		selectedIndex = 0;
		scrollOffset = 0;
		cursorRow = 0;
		detailLines = null;
		detailText = null;
		selectedName = null;
		if (GameState.getInstance().equipBag.size() == 0 && !actionDone) {
			menuOpen = false;
			inSubMenu = false;
			return;
		}
	}

	/***
	 * 应用物品
	 */
	private void applyItemTo(int teammateIndex) {
		// Adds the calcHpRestore result to armor and caps it at shield, then adds the
		// calcMpRestore result to stamina and caps it at power; for example, armor 80 with shield
		// 100 and a restore of 50 ends at 100. speedLimit and range grow by the other two results
		// without a cap. Every amount comes from the entry at selectedIndex, so the entry must
		// still be in the bag.
		GameState.party[teammateIndex].armor += GameState.getInstance().calcHpRestore((Item) GameState.getInstance().items.elementAt(selectedIndex), GameState.party[teammateIndex]);
		if (GameState.party[teammateIndex].armor > GameState.party[teammateIndex].shield) {
			GameState.party[teammateIndex].armor = GameState.party[teammateIndex].shield;
		}

		GameState.party[teammateIndex].stamina += GameState.getInstance().calcMpRestore((Item) GameState.getInstance().items.elementAt(selectedIndex), GameState.party[teammateIndex]);
		if (GameState.party[teammateIndex].stamina > GameState.party[teammateIndex].power) {
			GameState.party[teammateIndex].stamina = GameState.party[teammateIndex].power;
		}

		GameState.party[teammateIndex].speedLimit += GameState.getInstance().calcAttackBonus((Item) GameState.getInstance().items.elementAt(selectedIndex), GameState.party[teammateIndex]);
		GameState.party[teammateIndex].range += GameState.getInstance().calcDefenseBonus((Item) GameState.getInstance().items.elementAt(selectedIndex));
	}

	/**
	 * Recounts the current bag, rebuilds any cached text that is missing, and advances the result
	 * timer. paint reads itemCount, selectedName and detailLines set here, and the actionDone lock
	 * set in update is released only here.
	 */
	public final void refresh() {
		
		menu.updateRegions();
		
		if (actionDone) {
			// The timer counts up from 0 to 8 on successive refresh calls. The ninth call after
			// actionDone was set clears the message and every sub-state flag, including
			// trainingName.
			if (messageTimer < 8) {
				messageTimer++;
			} else {
				showMessage = false;
				messageTimer = 0;
				actionDone = false;
				removingPartner = false;
				removingGear = false;
				inSubMenu = false;
				equipping = false;
				haveMagicWeapon = false;
				trainingName = null;
			}
		}

		// Every tab sets two popup choices and counts its own bag. The name and description are
		// read only when the bag is not empty, so selectedIndex is never used on an empty list
		// here.
		switch (currentTab) {
		default:
			break;
		case 1:
			optionCount = 2;
			itemCount = GameState.getInstance().equipBag.size();
			if (itemCount > 0) {
				// Name and description are built only while null. The remove and consume helpers
				// and keyInput.wasReset() are the places in this class that null them, and then these
				// lines rebuild them for the entry at selectedIndex.
				if (selectedName == null) {
					selectedName = ((Equipment) GameState.getInstance().equipBag.elementAt(selectedIndex)).name;
				}
				if (detailText == null) {
					detailText = new StringBuffer().append(selectedName).append(",").append(((Equipment) GameState.getInstance().equipBag.elementAt(selectedIndex)).description).toString();
				}
			}

			if (inSubMenu && removingGear) {
				System.out.println((new StringBuffer()).append(selectedName).append(",").append(GameState.party[selectedMember].spriteName).append("已装备").toString());
			}

			break;
		case 3:
			optionCount = 2;
			itemCount = GameState.getInstance().magicBag.size();
			if (itemCount > 0) {
				if (selectedName == null) {
					selectedName = ((ItemData2) GameState.getInstance().magicBag.elementAt(selectedIndex)).name;
				}
				if (detailText == null) {
					detailText = new StringBuffer().append(selectedName).append(",").append(((ItemData2) GameState.getInstance().magicBag.elementAt(selectedIndex)).description).toString();
				}
			}

			break;
		case 0:
			optionCount = 2;
			itemCount = GameState.getInstance().weaponBag.size();
			if (itemCount > 0) {
				if (selectedName == null) {
					selectedName = ((Weapon) GameState.getInstance().weaponBag.elementAt(selectedIndex)).name;
				}
				if (detailText == null) {
					detailText = new StringBuffer().append(selectedName).append(",").append(((Weapon) GameState.getInstance().weaponBag.elementAt(selectedIndex)).description).toString();
				}
			}

			break;
		case 2:
			optionCount = 2;
			itemCount = GameState.getInstance().items.size();
			if (itemCount > 0) {
				if (selectedName == null) {
					selectedName = ((Item) GameState.getInstance().items.elementAt(selectedIndex)).name;
				}
				if (detailText == null) {
					detailText = new StringBuffer().append(selectedName).append(",").append(((Item) GameState.getInstance().items.elementAt(selectedIndex)).description).toString();
				}
			}

			break;
		}
		// Once the bag is empty and a result is pending, focus returns to the tab strip.
		if (itemCount <= 0 && actionDone) {
			menuOpen = false;
		}

		// Wrap width is the 176-pixel width used throughout paint, minus four glyph widths. This
		// matches paint's description box, which starts two glyphs in and is four glyphs narrower;
		// with 12-pixel glyphs it is 128.
		int wrapWidth = 176 - 4 * Draw.font.stringWidth("哈");
		// detailLines is rebuilt only when it has been nulled along with detailText.
		if (detailLines == null) {
			detailLines = Draw.wrapText(detailText, wrapWidth);
		}
	}

	/**
	 * Draws the two-choice popup: a frame, a highlight box behind choice optionCursor, and two
	 * labels cut from menuFrameImage. Choice rows sit 20 + optionCursor * dy below startY, where
	 * dy = h / 4 + 20 and h is one label's height. For h 16, dy is 24 and choice 1 sits at startY
	 * + 44.
	 */
	private void drawCursorFrame(Graphics g, int startX, int startY, int wid, int hgt) {
		int xx = 0, yy = 0, ww = 0, hh = 0;
		int w = menuFrameImage.getWidth(), h = menuFrameImage.getHeight() / 4;
		int dy = h / 4 + 20;

		GameState.getInstance().drawFrame(g, menu.cornerImage2, menu.cornerImage2, menu.frameLine, false, startX, startY, wid, hgt, 1, 2, 8, 806761, 34443);

		g.setColor(65535);
		// The highlight is a round rect 3 pixels larger on each side than the filled box drawn
		// next, which leaves a border in 65535.
		g.fillRoundRect(startX + (wid >> 1) - (w >> 1) - 3, startY + 20 - 3 + optionCursor * dy, w + 6, h + 6, 8, 8);

		g.setColor(806761);
		g.fillRect(startX + (wid >> 1) - (w >> 1), startY + 20 + optionCursor * dy, w, h);

		int firstRow = 0, secondRow = 0;
		// Labels are chosen by tab: rows 0 and 2 for weapons and gear, rows 3 and 2 for items and
		// magic. The second choice uses row 2 on every tab.
		switch (currentTab) {
		default:
			break;
		case 0:
		case 1:
			firstRow = 0;
			secondRow = 2;
			break;
		case 2:
		case 3:
			firstRow = 3;
			secondRow = 2;
			break;
		}

		Draw.drawRegion(g, menuFrameImage, xx, firstRow * h, w, h, 0, startX + (wid >> 1), startY + 20, 17);
		Draw.drawRegion(g, menuFrameImage, xx, secondRow * h, w, h, 0, startX + (wid >> 1), startY + 20 + dy, 17);
	}

	/**
	 * Draws in layers: the tab strip, the list window with its highlight and scroll arrows, the
	 * description box with gold, the soft keys, then the popup or member panel of currentTab, and
	 * finally the message box on top. startY and lineNum are reused later as panel geometry.
	 */
	public final void paint(Graphics g, int startY) {
		// 绘制标签部分
		int itemBg = startY;
		int borderColor = 0;
		// The tab border uses 65535 while the tab strip has focus.
		if (menu.active && !menuOpen) {
			borderColor = 65535;
		} else {
			borderColor = 806761;
		}

		// The highlight frame sits 3 pixels up and left of the icon for tabIndex, whose x is 33 +
		// 30 * index; tab 2 gives 90, so the frame starts at 87.
		GameState.getInstance().drawFrame(g, menu.cornerImage1, menu.cornerImage1, null, true, 33 + tabIndex * 30 - 3, itemBg - 3, 26, 26, 1, 1, 1, borderColor,
				34443);

		for (int idx = 0; idx < 4; idx++) {
			// The first three icons come from successive 18-pixel rows of column 0, starting at y
			// 200. The fourth comes from the column at x 20, row 200.
			if (idx < 3) {
				Draw.drawRegion(g, battleMenuImage, 0, 200 + idx * 18, 20, 18, 0, 33 + idx * 30, itemBg, 20);
			} else {
				Draw.drawRegion(g, battleMenuImage, 20, 200,  20, 18, 0, 33 + idx * 30, itemBg, 20);
			}
			
		}

		// The side arrows blink only while the tab strip has focus.
		if (menu.active && !menuOpen) {
			arrowOffset = menu.blinkFrame();
		} else {
			arrowOffset = 0;
		}
		// 绘制标签下的箭头
		Draw.drawImage(g, menu.arrowLeft, 18 - arrowOffset, itemBg + 3, 20);
		Draw.drawRegion(g, menu.arrowLeft, 0, 0, menu.arrowLeft.getWidth(), menu.arrowLeft.getHeight(), 2, 158 + arrowOffset, itemBg + 3, 24);
		int itemY = itemBg + 18 + 5;
		// 绘制右侧菜单部分高亮背景
		if (itemCount > 0 && menuOpen) {
			g.setColor(65535);
			g.fillRoundRect(18, itemY - 2 + cursorRow * 23, 140, 26, 8, 8);
		}
		// 右侧菜单部分
		for (int idx = 0; idx < visibleRows; idx++) {
			GameState.getInstance().drawFrame(g, menu.cornerImage1, menu.cornerImage1, null, true, 20, itemY + idx * 23, 136, 22, 1, 1, 1, 806761,
					34443);
		}

		// The up arrow depends on selectedIndex > 4. The down arrow depends on entries remaining
		// after the selection and itemCount > 5. With itemCount 7 and selectedIndex 5, both arrows
		// show.
		if (selectedIndex > 4) {
			Draw.drawRegion(g, menu.arrowRight, 0, 0, menu.arrowRight.getWidth(), menu.arrowRight.getHeight(), 0, 88, itemY - menu.blinkFrame(), 33);
		}

		if (itemCount - (selectedIndex + 1) > 0 && itemCount > 5) {
			Draw.drawRegion(g, menu.arrowRight, 0, 0, menu.arrowRight.getWidth(), menu.arrowRight.getHeight(), 3, 88, itemY + visibleRows * 23 + menu.blinkFrame(), 17);
		}

		// 绘制选项
		switch (currentTab) {
		default:
			break;
		case 0:
			drawPartnerRows(g, 30, itemY + 2, 23, visibleRows, 116);
			break;
		case 1:
			drawGearRows(g, 30, itemY + 2, 23, visibleRows, 116);
			break;
		case 2:
			drawItemRows(g, 30, itemY + 2, 23, visibleRows, 116);
			break;
		case 3:
			drawMagicWeaponRows(g, 30, itemY + 2, 23, visibleRows, 116);
			break;
		}
		// 描述文本的框
		int infoY = startY + 2;
		// Segment count for each half of the divider line. The subtraction binds before the shift,
		// so an 8-pixel corner gives ((88 - 8) >> 2) + 1 = 21. Each pass draws one segment
		// rightward from the left corner and one leftward from the right corner.
		int lineNum = (88 - menu.cornerImage1.getWidth() >> 2) + 1;
		int infoBgY = infoY + 18 + 90;
		for (int idx = 0; idx < lineNum; idx++) {
			Draw.drawRegion(g, menu.frameLine, 0, 0, menu.frameLine.getWidth(), menu.frameLine.getHeight(), 3, menu.cornerImage1.getWidth() + idx * menu.frameLine.getWidth(), infoBgY, 20);
			Draw.drawRegion(g, menu.frameLine, 0, 0, menu.frameLine.getWidth(), menu.frameLine.getHeight(), 3, 176 - menu.cornerImage1.getWidth() - idx * menu.frameLine.getWidth(), infoBgY, 24);
		}
		// The description scrolls only after refresh has built both the name and its wrapped
		// lines.
		if (selectedName != null) {
			if (detailLines != null) {
				// Margins are measured in glyph widths: the box starts two glyphs in from the left
				// and is four glyphs narrower than the screen.
				int scrollBoxX = Draw.font.stringWidth("哈哈");
				int scrollBoxY = infoBgY + 5;
				int scrollBoxWid = 176 - Draw.font.stringWidth("哈哈哈哈");
				int anchor = 2;
				int textCount = 2;
				int textColor = 16777215;
				
				menu.drawScrollingText(g, detailLines, scrollBoxX, scrollBoxY, scrollBoxWid, anchor, textCount, textColor);
			}
		}
		menu.goldIcon.draw(g, 0, 20, infoBgY - 3, false);
		Draw.drawNumber(g, GameState.getInstance().gold, 65, infoBgY - 15, menu.frameNm1, 8, 6, 1);
		menu.drawSoftKeys(g, true, true);

		// Overlay for the current state: the popup while confirmMode is set, otherwise the member
		// panel while inSubMenu is set.
		switch (currentTab) {
		default:
			break;
		case 0: // 伙伴 武器库
			if (!inSubMenu) {
				if (confirmMode && !removingPartner) {
					drawCursorFrame(g, 59, 62, 58, 84);
				}
			} else {
				// startY and lineNum are reused as the panel's y and height. A member being shown
				// gets a 144-pixel panel at y 32; the no-user text gets a 104-pixel panel at y 52.
				if (removingPartner || equipping) {
					startY = 32;
					lineNum = 144;
				} else {
					startY = 52;
					lineNum = 104;
				}

				GameState.getInstance().drawFrame(g, menu.cornerImage2, menu.cornerImage2, menu.frameLine, false, 30, startY, 30 + 86, lineNum, 1, 2, 8, 806761,
						34443);

				drawDetailPanel(g, 30, startY, 116, GameState.party[selectedMember], selectedMember);
			}

			break;
		case 1: // 装备栏
			if (!inSubMenu) {
				if (confirmMode && !removingGear) {
					drawCursorFrame(g, 59, 62, 58, 84);
				}
			} else {
				GameState.getInstance().drawFrame(g, menu.cornerImage2, menu.cornerImage2, menu.frameLine, false, 30, 32, 30 + 86, 144, 1, 2, 8, 806761,
						34443);
				drawStatPanel(g, 30, 32, 116, GameState.party[selectedMember], selectedMember);
			}

			break;
		case 2: // 物品栏
			if (!inSubMenu) {
				if (confirmMode) {
					drawCursorFrame(g, 59, 62, 58, 84);
				}
			} else {
				// A level 1 item affects the whole party, so the panel spans the full 176-pixel
				// width with one 56-pixel bar column per member; for three members the columns
				// start at x 4, 62 and 120.
				if (((Item) GameState.getInstance().items.elementAt(selectedIndex)).level == 1) {
					GameState.getInstance().drawFrame(g, menu.cornerImage2, menu.cornerImage2, menu.frameLine, false, 0, 32, 176, 144, 1, 2, 8, 806761,
							34443);
					for (int idx = 0; idx < GameState.party.length; idx++) {
						drawBarPanel(g, 4 + idx * 58, 32, 56, GameState.party[idx], idx);
					}
				} else {
					GameState.getInstance().drawFrame(g, menu.cornerImage2, menu.cornerImage2, menu.frameLine, false, 30, 32, 30 + 86, 144, 1, 2, 8, 806761,
							34443);
					drawBarPanel(g, 30, 32, 116, GameState.party[selectedMember], selectedMember);
				}
			}

			break;
		case 3: // 仙法栏 学习
			if (!inSubMenu) {
				if (confirmMode) {
					drawCursorFrame(g, 59, 62, 58, 84);
				}
			} else {
				GameState.getInstance().drawFrame(g, menu.cornerImage2, menu.cornerImage2, menu.frameLine, false, 30, 32, 30 + 86, 144, 1, 2, 8, 806761,
						34443);
				drawLearnPanel(g, 30, 32, 116, selectedMember);
			}

			break;
		}

		// Drawn last so the message covers everything else.
		drawMessage(g);
	}

	
	/**
	 * 绘制物品名
	 */
	private void drawItemRows(Graphics g, int dispX, int dispY, int interval, int visibleRows, int offset) {
		// Walks from scrollOffset to the end of the bag. itemIdx equals i - scrollOffset, and only
		// rows below visibleRows are drawn. With scrollOffset 2 and three rows, entries 2, 3 and 4
		// go to rows 0, 1 and 2, and later entries are skipped. The attack field is drawn as the
		// count.
		if (itemCount > 0) {
			int i = scrollOffset;
			int itemIdx = 0;
			g.setColor(16777215);

			for (; i < itemCount; ++i) {
				String itemName = ((Item) GameState.getInstance().items.elementAt(i)).name;
				int count = ((Item) GameState.getInstance().items.elementAt(i)).attack;

				if (i >= scrollOffset && i < scrollOffset + visibleRows && itemIdx < visibleRows) {
					g.drawString(itemName, dispX, dispY + itemIdx * interval + Config.lineOffset, 20);
					Draw.drawNumber(g, count, dispX + offset, dispY + itemIdx * interval + 5, menu.frameNm, 6, 6, 24);
				}
				++itemIdx;
			}

			// The selected name is drawn again over the highlighted row in colour 255, replacing
			// the white used above.
			g.setColor(255);
			g.drawString(selectedName, dispX, dispY + cursorRow * interval + Config.lineOffset, 20);
		}
	}

	
	/**
	 * Same layout as drawItemRows, using magicBag and its count field.
	 */
	private void drawMagicWeaponRows(Graphics g, int dispX, int dispY, int interval, int visibleRows, int offset) {
		if (itemCount > 0) {
			int i = scrollOffset;
			int itemIdx = 0;
			g.setColor(16777215);

			for (; i < itemCount; ++i) {
				String itemName = ((ItemData2) GameState.getInstance().magicBag.elementAt(i)).name;
				int count = ((ItemData2) GameState.getInstance().magicBag.elementAt(i)).count;

				if (i >= scrollOffset && i < scrollOffset + visibleRows && itemIdx < visibleRows) {
					g.drawString(itemName, dispX, dispY + itemIdx * interval + Config.lineOffset, 20);
					Draw.drawNumber(g, count, dispX + offset, dispY + itemIdx * interval + 5, menu.frameNm, 6, 6, 24);
				}
				++itemIdx;
			}

			g.setColor(255);
			g.drawString(selectedName, dispX, dispY + cursorRow * interval + Config.lineOffset, 20);
		}
	}

	
	/**
	 * Same layout, but with no count. For each member whose slot holds a weapon with this entry's
	 * id, while the entry is marked equipped, the icon for that member's counter is added at the
	 * row's right end.
	 */
	private void drawPartnerRows(Graphics g, int dispX, int dispY, int interval, int visibleRows, int offset) {
		if (itemCount > 0) {
			int i = scrollOffset;
			int itemIdx = 0;
			g.setColor(16777215);

			for (; i < itemCount; ++i) {
				String itemName = ((Weapon) GameState.getInstance().weaponBag.elementAt(i)).name;
				int index = 0;

				if (i >= scrollOffset && i < scrollOffset + visibleRows && itemIdx < visibleRows) {
					g.drawString(itemName, dispX, dispY + itemIdx * interval + Config.lineOffset, 20);
					for (index = 0; index < GameState.party.length; index++) {
						if (GameState.getInstance().weaponsInHand[GameState.party[index].counter] != null
								&& ((Weapon) GameState.getInstance().weaponBag.elementAt(i)).id == GameState.getInstance().weaponsInHand[GameState.party[index].counter].id
								&& ((Weapon) GameState.getInstance().weaponBag.elementAt(i)).equipped) {
							Draw.drawImage(g, slotIcons[GameState.party[index].counter], dispX + offset, dispY + itemIdx * interval, 24);
						}
					}
				}
				++itemIdx;
			}

			g.setColor(255);
			g.drawString(selectedName, dispX, dispY + cursorRow * interval + Config.lineOffset, 20);
		}
	}

	
	/**
	 * Same layout. An entry whose owner is not -1 is marked with the icon of its owner counter.
	 */
	private void drawGearRows(Graphics g, int dispX, int dispY, int interval, int visibleRows, int offset) {
		if (itemCount > 0) {
			int i = scrollOffset;
			int itemIdx = 0;
			g.setColor(16777215);

			for (; i < itemCount; ++i) {
				String itemName = ((Equipment) GameState.getInstance().equipBag.elementAt(i)).name;

				if (i >= scrollOffset && i < scrollOffset + visibleRows && itemIdx < visibleRows) {
					g.drawString(itemName, dispX, dispY + itemIdx * interval + Config.lineOffset, 20);
					if (((Equipment) GameState.getInstance().equipBag.elementAt(i)).owner != -1) {
						// owner is used directly as the icon index, so it must be -1 or
						// 0..2.
						Draw.drawImage(g, slotIcons[((Equipment) GameState.getInstance().equipBag.elementAt(i)).owner], dispX + offset, dispY + itemIdx * interval, 24);
					}
				}
				++itemIdx;
			}

			g.setColor(255);
			g.drawString(selectedName, dispX, dispY + cursorRow * interval + Config.lineOffset, 20);
		}
	}

	/**
	 * Weapon member panel. For removal or equipping, it shows the member's portrait, the getAttack
	 * value beside a label from row 5 of spareImage's ten rows, and one menuFrameImage label: row
	 * 1 for removal, row 0 for equipping. Otherwise it shows only the no-user text.
	 */
	private void drawDetailPanel(Graphics g, int dispX, int dispY, int dispWidth, Actor actor, int teammateIndex) {
		int itemPower = GameState.getInstance().getAttack(actor);
		int xx = 0, yy = 0, ww = 0, hh = 0;
		// The label row sits 40 pixels below the member's portrait height, and the attack line
		// sits 20 pixels above it.
		int imgY = menu.itemImages[teammateIndex].getHeight() + 40;
		int w = menuFrameImage.getWidth(), h = menuFrameImage.getHeight() / 4;

		if (removingPartner) {
			g.setColor(65535);
			g.fillRoundRect(dispX + (dispWidth >> 1) - (w >> 1) - 3, dispY + imgY - 3, w + 6, h + 6, 8, 8);

			g.setColor(806761);
			g.fillRoundRect(dispX + (dispWidth >> 1) - (w >> 1), dispY + imgY, w, h, 8, 8);

			Draw.drawImage(g, menu.itemImages[teammateIndex], dispX + (dispWidth >> 1), dispY + 10, 17);

			g.setColor(65535);
			w = menu.spareImage.getWidth();
			h = menu.spareImage.getHeight() / 10;
			yy = menu.spareImage.getHeight() / 10 * 5;
			Draw.drawRegion(g, menu.spareImage, xx, yy, w, h, 0, dispX + 20, dispY + imgY - 20, 20);

			Draw.drawNumber(g, itemPower, dispX + 35 + w, dispY + imgY - 17, menu.frameNm1, 8, 6, 1);

			w = menuFrameImage.getWidth();
			h = menuFrameImage.getHeight() / 4;
			yy = menuFrameImage.getHeight() / 4 * 1;
			Draw.drawRegion(g, menuFrameImage, xx, yy, w, h, 0, dispX + (dispWidth >> 1), dispY + imgY, 17);
		} else {
			if (equipping) {
				g.setColor(65535);
				g.fillRoundRect(dispX + (dispWidth >> 1) - (w >> 1) - 3, dispY + imgY - 3, w + 6, h + 6, 8, 8);

				g.setColor(806761);
				g.fillRoundRect(dispX + (dispWidth >> 1) - (w >> 1), dispY + imgY, w, h, 8, 8);

				Draw.drawImage(g, menu.itemImages[teammateIndex], dispX + (dispWidth >> 1), dispY + 10, 17);

				w = menu.spareImage.getWidth();
				h = menu.spareImage.getHeight() / 10;
				yy = menu.spareImage.getHeight() / 10 * 5;
				Draw.drawRegion(g, menu.spareImage, xx, yy, w, h, 0, dispX + 20, dispY + imgY - 20, 20);

				Draw.drawNumber(g, itemPower, dispX + 35 + w, dispY + imgY - 17, menu.frameNm1, 8, 6, 1);

				w = menuFrameImage.getWidth();
				h = menuFrameImage.getHeight() / 4;
				yy = menuFrameImage.getHeight() / 4 * 0;
				Draw.drawRegion(g, menuFrameImage, xx, yy, w, h, 0, dispX + (dispWidth >> 1), dispY + imgY, 17);
			} else {
				g.setColor(16777215);
				g.drawString("无人适用", dispX + (dispWidth >> 1), dispY + 10 + Config.lineOffset, 17);
			}
		}
	}

	/**
	 * Gear member panel: arrows beside the portrait, which is centred on x 88, half of the
	 * 176-pixel width. Removal uses spareImage row 6 and label row 1; equipping uses row 5 and
	 * label row 0. Both show getDefense beside the label.
	 */
	private void drawStatPanel(Graphics g, int dispX, int dispY, int dispWidth, Actor actor, int teammateIndex) {
		int itemDefense = GameState.getInstance().getDefense(actor);
		int xx = 0, yy = 0, ww = 0, hh = 0;
		int imgY = menu.itemImages[teammateIndex].getHeight() + 40;
		int w = menu.arrowLeft.getWidth(), h = menu.arrowLeft.getHeight();
		Draw.drawImage(g, menu.arrowLeft, 88 - (menu.itemImages[0].getWidth() >> 1) - 20 + menu.blinkFrame(), dispY + 10 + (menu.itemImages[0].getHeight() >> 1), 6);
		Draw.drawRegion(g, menu.arrowLeft, xx, yy, w, h, 2, 88 + (menu.itemImages[0].getWidth() >> 1) + 20 - menu.blinkFrame(), dispY + 10 + (menu.itemImages[0].getHeight() >> 1), 10);
		w = menuFrameImage.getWidth();
		h = menuFrameImage.getHeight() / 4;
		
		if (removingGear) {
			g.setColor(65535);
			g.fillRoundRect(dispX + (dispWidth >> 1) - (w >> 1) - 3, dispY + imgY - 3, w + 6, h + 6, 8, 8);

			g.setColor(806761);
			g.fillRoundRect(dispX + (dispWidth >> 1) - (w >> 1), dispY + imgY, w, h, 8, 8);
			Draw.drawImage(g, menu.itemImages[teammateIndex], dispX + (dispWidth >> 1), dispY + 10, 17);

			g.setColor(65535);
			w = menu.spareImage.getWidth();
			h = menu.spareImage.getHeight() / 10;
			yy = menu.spareImage.getHeight() / 10 * 6;
			Draw.drawRegion(g, menu.spareImage, xx, yy, w, h, 0, dispX + 20, dispY + imgY - 20, 20);

			Draw.drawNumber(g, itemDefense, dispX + 35 + w, dispY + imgY - 17, menu.frameNm1, 8, 6, 1);

			w = menuFrameImage.getWidth();
			h = menuFrameImage.getHeight() / 4;
			yy = menuFrameImage.getHeight() / 4 * 1;
			Draw.drawRegion(g, menuFrameImage, xx, yy, w, h, 0, dispX + (dispWidth >> 1), dispY + imgY, 17);
		} else {
			g.setColor(65535);
			g.fillRoundRect(dispX + (dispWidth >> 1) - (w >> 1) - 3, dispY + imgY - 3, w + 6, h + 6, 8, 8);

			g.setColor(806761);
			g.fillRoundRect(dispX + (dispWidth >> 1) - (w >> 1), dispY + imgY, w, h, 8, 8);

			Draw.drawImage(g, menu.itemImages[teammateIndex], dispX + (dispWidth >> 1), dispY + 10, 17);

			w = menu.spareImage.getWidth();
			h = menu.spareImage.getHeight() / 10;
			yy = menu.spareImage.getHeight() / 10 * 5;
			Draw.drawRegion(g, menu.spareImage, xx, yy, w, h, 0, dispX + 20, dispY + imgY - 20, 20);

			Draw.drawNumber(g, itemDefense, dispX + 35 + w, dispY + imgY - 17, menu.frameNm1, 8, 6, 1);

			w = menuFrameImage.getWidth();
			h = menuFrameImage.getHeight() / 4;
			// Dividing by 5 and multiplying by 0 still gives 0, the same row-0 offset used
			// elsewhere.
			yy = menuFrameImage.getHeight() / 5 * 0;
			Draw.drawRegion(g, menuFrameImage, xx, yy, w, h, 0, dispX + (dispWidth >> 1), dispY + imgY, 17);
		}
	}

	/**
	 * Shows the portrait and two bars: armor against shield, then stamina against power. Each
	 * bar's fill width is gap - 12, where gap is the panel width less its margins: 116 - 40 gives
	 * 76 in the single-member panel, and 56 - 8 gives 48 in each party column.
	 */
	private void drawBarPanel(Graphics g, int dispX, int dispY, int dispWidth, Actor actor, int teammateIndex) {
		int curHp = actor.armor, maxHp = actor.shield;
		int curMp = actor.stamina, maxMp = actor.power;
		int xx = 0, yy = 0, ww = 0, hh = 0;
		int gap = dispWidth - 20 - 20, imgY = menu.itemImages[0].getHeight() + 20;
		int w = 0, h = 0;
		int infoXStart = 20;

		if (((Item) GameState.getInstance().items.elementAt(selectedIndex)).level == 1) {
			gap = dispWidth - 4 - 4;
			infoXStart = 4;
		}

		Draw.drawImage(g, menu.itemImages[teammateIndex], dispX + (dispWidth >> 1), dispY + 10, 17);
		// The side arrows are drawn only when the item's level is 0.
		if (((Item) GameState.getInstance().items.elementAt(selectedIndex)).level == 0) {
			Draw.drawImage(g, menu.arrowLeft, 88 - (menu.itemImages[0].getWidth() >> 1) - 20 + menu.blinkFrame(), dispY + 10 + (menu.itemImages[0].getHeight() >> 1), 6);

			w = menu.arrowLeft.getWidth();
			h = menu.arrowLeft.getHeight();
			g.drawRegion(menu.arrowLeft, xx, yy, w, h, 2, 88 + (menu.itemImages[0].getWidth() >> 1) + 20 - menu.blinkFrame(), dispY + 10 + (menu.itemImages[0].getHeight() >> 1), 10);
		}

		Draw.drawImage(g, menu.frameNm2, dispX + infoXStart, dispY + imgY, 20);
		Draw.drawImage(g, menu.frameNm2, dispX + infoXStart, dispY + imgY + menu.frameNm2.getHeight() + 10, 20);

		// Number of middle pieces between the two end caps. For gap 76 and 8-pixel caps, (76 - 16)
		// >> 2 gives 15.
		int fixedBarCount = (gap - menu.frameNm2.getWidth() * 2) >> 2;
		for (int barIdx = 0; barIdx < fixedBarCount; barIdx++) {
			Draw.drawImage(g, menu.hpFrame2, dispX + infoXStart + menu.frameNm2.getWidth() + barIdx * menu.hpFrame2.getWidth(), dispY + imgY, 20);
			Draw.drawImage(g, menu.hpFrame2, dispX + infoXStart + menu.frameNm2.getWidth() + barIdx * menu.hpFrame2.getWidth(), dispY + imgY + menu.hpFrame2.getHeight() + 10, 20);			
		}

		w = menu.frameNm2.getWidth();
		h = menu.frameNm2.getHeight();
		yy = 0;
		Draw.drawRegion(g, menu.frameNm2, xx, yy, w, h, 2, dispX + infoXStart + menu.frameNm2.getWidth() + fixedBarCount * menu.hpFrame2.getWidth(), dispY + imgY, 20);
		Draw.drawRegion(g, menu.frameNm2, xx, yy, w, h, 2, dispX + infoXStart + menu.frameNm2.getWidth() + fixedBarCount * menu.hpFrame2.getWidth(), dispY + imgY + menu.hpFrame2.getHeight() + 10, 20);
		
		int hpWidth, mpWidth;
		// A full value skips the division; otherwise the fill is proportional. Example: armor 30
		// of 60 with gap 76 gives 30 * 64 / 60 = 32 pixels.
		if (curHp == maxHp) {
			hpWidth = gap - 12;
		} else {
			hpWidth = curHp * (gap - 12) / maxHp;
		}

		mpWidth = 0;
		if (curMp == maxMp) {
			mpWidth = gap - 12;
		} else {
			mpWidth = curMp * (gap - 12) / maxMp;
		}

		g.setColor(16711680);
		g.fillRect(dispX + infoXStart + 6, dispY + imgY + 3, hpWidth, 2);

		g.setColor(2818210);
		g.fillRect(dispX + infoXStart + 6, dispY + imgY + menu.hpFrame2.getHeight() + 10 + 3, mpWidth, 2);

		int hpTextX = dispX + (dispWidth >> 1);
		// The narrow party columns for level 1 items leave out the numbers. The glyph at column 10
		// of frameNm's 11 columns is drawn at the centre, and the current and maximum values sit 5
		// pixels to either side.
		if (((Item) GameState.getInstance().items.elementAt(selectedIndex)).level != 1) {
			w = (byte) (menu.frameNm.getWidth() / 11);
			h = (byte) menu.frameNm.getHeight();
			yy = 0;
			Draw.drawRegion(g, menu.frameNm, w * 10, yy, w, h, 0, hpTextX, dispY + imgY, 17);

			Draw.drawNumber(g, curHp, hpTextX - 5, dispY + imgY, menu.frameNm, 6, 6, 24);
			Draw.drawNumber(g, maxHp, hpTextX + 5, dispY + imgY, menu.frameNm, 6, 6, 20);

			Draw.drawRegion(g, menu.frameNm, w * 10, yy, w, h, 0, hpTextX, dispY + imgY + menu.hpFrame2.getHeight() + 10 + 3, 17);

			Draw.drawNumber(g, curMp, hpTextX - 5, dispY + imgY + menu.hpFrame2.getHeight() + 10 + 3, menu.frameNm, 6, 6, 24);
			Draw.drawNumber(g, maxMp, hpTextX + 5, dispY + imgY + menu.hpFrame2.getHeight() + 10 + 3, menu.frameNm, 6, 6, 20);
		}
	}

	/**
	 * Magic member chooser: the portrait and arrows, then one text line. It shows the refusal text
	 * when haveMagicWeapon is set, the learned text with trainingName once actionDone is set, and
	 * otherwise the prompt to choose a member.
	 */
	private void drawLearnPanel(Graphics g, int dispX, int dispY, int dispWidth, int teammateIndex) {
		Draw.drawImage(g, menu.itemImages[teammateIndex], dispX + (dispWidth >> 1), dispY + 10, 17);
		Draw.drawImage(g, menu.arrowLeft, 88 - (menu.itemImages[0].getWidth() >> 1) - 20 + menu.blinkFrame(), dispY + 10 + (menu.itemImages[0].getHeight() >> 1), 6);
		int w = menu.arrowLeft.getWidth(), h = menu.arrowLeft.getHeight();
		Draw.drawRegion(g, menu.arrowLeft, 0, 0, w, h, 2, 88 + (menu.itemImages[0].getWidth() >> 1) + 20 - menu.blinkFrame(), dispY + 10 + (menu.itemImages[0].getHeight() >> 1), 10);

		int infoExtraY = 30;
		int infoY = dispY + menu.itemImages[teammateIndex].getHeight();

		if (!haveMagicWeapon) {
			g.setColor(16777215);
			if (actionDone) {
				g.drawString(new StringBuffer().append("学会").append(trainingName).toString(), dispX + (dispWidth >> 1), infoY + infoExtraY + Config.lineOffset, 17);
			} else {
				g.drawString("请选择人物", dispX + (dispWidth >> 1), infoY + infoExtraY, 17);
			}
		} else {
			Draw.drawOutlinedText(g, "不能重复修炼", dispX + (dispWidth >> 1), infoY + infoExtraY + Config.lineOffset, 16711680, 16777215, 17);
		}
	}

	/**
	 * Draws a 140 by 60 box at (18, 74) with messageText as outlined text centred at x 88, only
	 * while showMessage is set.
	 */
	private void drawMessage(Graphics g) {
		if (showMessage) {
			GameState.getInstance().drawFrame(g, menu.cornerImage2, menu.cornerImage2, menu.frameLine, false, 18, 88 - 7 * 2, 140, 60, 1, 2, 8, 411487, 34443);
			Draw.drawOutlinedText(g, messageText, 88, 88 + 6, 16711680, 16777215, 17);
		}
	}
}
