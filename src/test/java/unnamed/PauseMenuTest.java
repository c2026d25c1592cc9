package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;

import main.Main;

import org.junit.BeforeClass;
import org.junit.Test;

/** The pause menu's tabs (J12-J15), opened from the field with the left soft key. */
public class PauseMenuTest {
	@BeforeClass
	public static void startNewGame() {
		toField();
	}

	/** Power-on to the field as a user: music off, intro skipped, paid activation, story skipped. */
	static GameScene toField() {
		SmsView.paid = true;
		Phone.start();
		Phone.waitFor(MenuScreen.class, 30000);
		Phone.frames(15);
		Phone.press(Phone.RSK);
		Phone.press(Phone.FIRE);
		Phone.press(Phone.FIRE);
		Phone.press(Phone.LSK);
		Phone.waitFor(StoryScreen.class, 10000);
		Phone.press(Phone.RSK);
		return Phone.waitFor(GameScene.class, 10000);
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
		BattleMenu bags = (BattleMenu) field(menu, "battleMenu");
		for (int i = 0; i < 3 && ((Boolean) field(bags, "listActive")).booleanValue(); i++) {
			Phone.press(Phone.RSK);
		}
		while (((Byte) field(bags, "tabIndex")).byteValue() != bag) {
			Phone.press(Phone.RIGHT);
		}
		Phone.press(Phone.FIRE);
	}

	/** One action on the list entry: open its two commands, pick one, confirm, and wait out the result. */
	static void command(int index, int command, int confirms) {
		Phone.press(Phone.FIRE);
		if (command == 1) {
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
		Actor hero = GameData.party[0];
		hero.mp = 50; // HP, hurt
		hero.level = 5;
		game.loadWeapon(1, true); // as a shop sells it: a sword of level 5
		game.loadMagic(2, 1, true); // a treasure, as a script gives it
		ItemInfo herb = (ItemInfo) game.itemBag.elementAt(0);
		int herbs = herb.count;
		MainMenu menu = openTab(1);

		openBag(menu, 2);
		command(0, 0, 2); // use, on the hero
		assertEquals(herbs - 1, herb.count);
		assertTrue(hero.mp > 50);

		openBag(menu, 0);
		Phone.press(Phone.DOWN);
		command(1, 0, 2); // equip the sword
		assertEquals(1, game.weaponsInHand[0].id);
		assertTrue(game.weaponsInHand[0].equipped);
		assertTrue(!((ShopItem) game.weaponBag.elementAt(0)).equipped);
		Phone.press(Phone.UP);
		command(0, 1, 1); // discard the old one
		assertEquals(1, game.weaponBag.size());
		assertSame(game.weaponsInHand[0], game.weaponBag.elementAt(0));

		openBag(menu, 3);
		command(0, 0, 2); // train the treasure on the hero
		assertEquals(0, game.magicBag.size());
		assertEquals(2, ((ItemData) hero.magics.lastElement()).id);

		openBag(menu, 2);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.DOWN);
		assertEquals(16, ((ItemInfo) game.itemBag.elementAt(2)).id);
		command(2, 0, 1);
		Phone.waitFor(SplashScreen.class, 5000);
		GameScene scene = Phone.waitFor(GameScene.class, 10000);
		assertEquals(21, scene.sceneId);
		assertEquals(138, scene.hero.posX);
		assertEquals(331, scene.hero.posY);
	}

	static Object field(Object o, String name) {
		try {
			java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
			f.setAccessible(true);
			return f.get(o);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/** J14: each member's spells, the one under the cursor with its description. */
	@Test
	public void spellsShowNameAndDescription() {
		ItemGrid grid = null;
		openTab(2);
		Phone.frames(2);
		ScreenText shown = ScreenText.now();
		ItemData fire = (ItemData) GameData.party[0].magics.elementAt(0);
		assertTrue(shown.toString(), shown.shows(fire.name));
		assertTrue(shown.joined(), shown.joined().contains(fire.soundPath.substring(0, 4)));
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
