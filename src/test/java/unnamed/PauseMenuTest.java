package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

/** The pause menu's tabs (J12-J15), opened from the field with the left soft key. */
public class PauseMenuTest {
	@BeforeClass
	public static void startNewGame() {
		FieldEventsTest.scene = NewGameTest.newGame();
	}

	/** Left soft key in the field, right to the tab, then confirm it. */
	static MainMenu openTab(int tab) {
		Phone.waitFor(GameScene.class, 10000);
		Phone.press(Phone.LSK);
		MainMenu menu = Phone.waitFor(MainMenu.class, 10000);
		for (int i = 0; i < tab; i++) {
			Phone.press(Phone.RIGHT);
		}
		Phone.press(Phone.FIRE);
		return menu;
	}

	/** Right soft key until the field is back. */
	static GameScene back() {
		for (int i = 0; i < 6 && Phone.screen() instanceof MainMenu; i++) {
			Phone.press(Phone.RSK);
		}
		return Phone.waitFor(GameScene.class, 10000);
	}

	/** J12: attribute points go to attack and defense, are confirmed, and pending ones are taken back. */
	@Test
	public void statusSpendsConfirmsAndTakesBackPoints() {
		Actor hero = GameData.party[0];
		hero.dodgeRate = 3; // points, as a level-up gives them
		int attack = hero.attack, defense = hero.defense, speed = hero.speed;
		openTab(0);
		assertTrue(ScreenText.now().shows(GameData.getInstance().weaponsInHand[0].name));
		Phone.press(Phone.DOWN); // attack row
		Phone.press(Phone.RIGHT);
		Phone.press(Phone.DOWN); // defense row
		Phone.press(Phone.RIGHT);
		assertEquals(1, hero.dodgeRate);
		Phone.press(Phone.FIRE);
		assertEquals(attack + 2, hero.attack);
		assertEquals(defense + 2, hero.defense);
		assertEquals(1, hero.dodgeRate);

		Phone.press(Phone.DOWN);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.DOWN); // speed row
		Phone.press(Phone.RIGHT);
		assertEquals(0, hero.dodgeRate);
		Phone.press(Phone.RSK);
		assertEquals(1, hero.dodgeRate);
		assertEquals(speed, hero.speed);
		back();
	}

	/** Inventory tab: back to its bag row, over to the bag, into its list. */
	static void openBag(MainMenu menu, int bag) {
		BattleMenu bags = (BattleMenu) Phone.field(menu, "battleMenu");
		for (int i = 0; i < 3 && ((Boolean) Phone.field(bags, "listActive")).booleanValue(); i++) {
			Phone.press(Phone.RSK);
		}
		for (int i = 0; i < 4 && ((Byte) Phone.field(bags, "tabIndex")).byteValue() != bag; i++) {
			Phone.press(Phone.RIGHT);
		}
		Phone.press(Phone.FIRE);
	}

	/** The item bag's entry of this item id, or null. */
	static ItemInfo item(int id) {
		java.util.Vector bag = GameData.getInstance().itemBag;
		for (int i = 0; i < bag.size(); i++) {
			if (((ItemInfo) bag.elementAt(i)).id == id) {
				return (ItemInfo) bag.elementAt(i);
			}
		}
		return null;
	}

	/** How many of this item the bag holds. */
	static int count(int id) {
		ItemInfo item = item(id);
		return item == null ? 0 : item.count;
	}

	/** Moves the open list's cursor down to this entry of the bag. */
	static void select(java.util.Vector bag, Object entry) {
		BattleMenu bags = (BattleMenu) Phone.field(Phone.screen(), "battleMenu");
		for (int i = 0; i < 10 && bag.elementAt(bags.selectedIndex) != entry; i++) {
			Phone.press(Phone.DOWN);
		}
		assertSame(entry, bag.elementAt(bags.selectedIndex));
	}

	/** One action on the selected entry: open its two commands, go to one, confirm, and wait out the result. */
	static void command(int command, int confirms) {
		BattleMenu bags = (BattleMenu) Phone.field(Phone.screen(), "battleMenu");
		Phone.press(Phone.FIRE);
		while (((Byte) Phone.field(bags, "commandIndex")).byteValue() != command) {
			Phone.press(Phone.DOWN);
		}
		for (int i = 0; i < confirms; i++) {
			Phone.press(Phone.FIRE);
		}
		Phone.frames(12);
	}

	/** J13: use an item on a member, equip a weapon, discard one, train a treasure, warp with item 16. */
	@Test
	public void inventoryUsesEquipsDiscardsTrainsAndWarps() {
		GameData game = GameData.getInstance();
		FieldEventsTest.goTo(112, 432); // E2 gives a treasure (op 48), as a player walks into it
		FieldEventsTest.closeDialog();
		FieldEventsTest.waitForScriptEnd();
		Actor hero = GameData.party[0];
		hero.hp = 50; // HP, hurt
		hero.level = 5; // as level-ups give it
		ShopItem sword = game.loadWeapon(1, true); // as a shop sells it: a sword of level 5
		ShopItem old = (ShopItem) game.weaponBag.elementAt(0); // the starting sword, worn
		ItemInfo herb = (ItemInfo) game.itemBag.elementAt(0);
		ItemInfo warp = (ItemInfo) game.itemBag.lastElement();
		int herbs = herb.count;
		MainMenu menu = openTab(1);

		openBag(menu, 2);
		select(game.itemBag, herb);
		command(0, 2); // use, on the hero
		assertEquals(herbs - 1, herb.count);
		assertEquals(50 + 50 + 1, hero.hp); // flat 50, and 0% of max HP floored at 1

		openBag(menu, 0);
		select(game.weaponBag, sword);
		assertTrue(ScreenText.now().shows(sword.name));
		command(0, 2); // equip the sword
		assertSame(sword, game.weaponsInHand[0]);
		assertTrue(sword.equipped);
		assertTrue(!old.equipped);
		select(game.weaponBag, old);
		command(1, 1); // discard the old one
		assertTrue(!game.weaponBag.contains(old));
		assertTrue(game.weaponBag.contains(sword));

		openBag(menu, 3);
		assertTrue(ScreenText.now().shows("冰锥术"));
		command(0, 2); // train the treasure on the hero
		assertEquals(0, game.magicBag.size());
		assertEquals(2, ((ItemData) hero.magics.lastElement()).id);

		openBag(menu, 2);
		assertEquals(16, warp.id);
		select(game.itemBag, warp);
		command(0, 1);
		GameScene scene = Phone.waitFor(GameScene.class, 10000);
		assertEquals(21, scene.sceneId);
		assertEquals("山路", game.mapName);
		assertEquals(138, scene.hero.posX);
		assertEquals(331, scene.hero.posY);
	}

	/** J14: each member's spells, the one under the cursor with its description. */
	@Test
	public void spellsShowEachMembersSpellWithDescription() {
		if (GameData.party.length == 1) {
			GameData.getInstance().addActor(GameData.loadRole(1)); // as a member joins
		}
		openTab(2);
		for (int m = 0; m < 2; m++) {
			Phone.frames(2);
			ScreenText shown = ScreenText.now();
			ItemData spell = (ItemData) GameData.party[m].magics.elementAt(0);
			assertTrue(shown.toString(), shown.shows(spell.name));
			assertTrue(shown.joined(), shown.joined().contains(spell.description));
			Phone.press(Phone.RIGHT); // next member
		}
		back();
	}

	/** J14: keys 6 and 4 go to the next and previous member's spells; key 2 moves up the same member's list. */
	@Test
	public void spellsNumberKeysPickMemberAndSpell() {
		if (GameData.party.length == 1) {
			GameData.getInstance().addActor(GameData.loadRole(1)); // as a member joins
		}
		ItemGrid grid = (ItemGrid) Phone.field(openTab(2), "itemGrid");
		int first = ((Byte) Phone.field(grid, "memberIndex")).byteValue();
		Phone.press(Canvas.KEY_NUM6);
		assertEquals((first + 1) % GameData.party.length, ((Byte) Phone.field(grid, "memberIndex")).byteValue());
		Phone.press(Canvas.KEY_NUM4);
		assertEquals(first, ((Byte) Phone.field(grid, "memberIndex")).byteValue());
		Phone.press(Canvas.KEY_NUM2); // from the first spell up to the last
		assertEquals(first, ((Byte) Phone.field(grid, "memberIndex")).byteValue());
		assertEquals(GameData.party[first].magics.size() - 1, grid.cursor);
		back();
	}

	/** J15: no mission, the tab does not open; then the missions held, the selected one with its text. */
	@Test
	public void missionsListsHeldMissions() {
		GameData.getInstance().missionList.removeAllElements();
		MainMenu menu = openTab(3);
		Phone.frames(2);
		assertTrue(!menu.menuOpen);
		back();
		GameData.getInstance().loadMission(0); // as the mission script command gives it
		GameData.getInstance().loadMission(1);
		openTab(3);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.UP);
		Phone.frames(2);
		ScreenText shown = ScreenText.now();
		NameEntry mission = (NameEntry) GameData.getInstance().missionList.elementAt(0);
		assertTrue(shown.toString(), shown.shows(mission.name));
		assertTrue(shown.toString(), shown.shows(((NameEntry) GameData.getInstance().missionList.elementAt(1)).name));
		assertTrue(shown.joined(), shown.joined().contains(mission.description.substring(0, 4)));
		back();
	}
}
