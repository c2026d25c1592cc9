package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Rules under the pause menu: equip checks, attribute point allocation, the system tab's entries. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuRulesTest {
	@BeforeClass
	public static void startNewGame() {
		NewGameTest.newGame();
	}

	static String message(MainMenu menu) {
		return (String) Phone.field(Phone.field(menu, "battleMenu"), "messageText");
	}

	/** A weapon or armour above the member's level, a weapon of a role nobody in the party has, armour when all wear some. */
	@Test
	public void equipChecksLevelRoleAndFreeSlot() {
		GameData game = GameData.getInstance();
		Actor hero = GameData.party[0];
		ShopItem sword = game.weaponsInHand[0];
		SaveRecord worn = game.equipsInHand[0];
		SaveRecord cloth = (SaveRecord) game.equipBag.elementAt(0); // the starting armour's bag entry
		ShopItem high = game.loadWeapon(1, true); // sword, level 5
		ShopItem staff = game.loadWeapon(23, true); // staff, level 1, role 2
		SaveRecord armour = game.loadEquip(1, true); // level 5
		MainMenu menu = PauseMenuTest.openTab(1);

		PauseMenuTest.openBag(menu, 0);
		PauseMenuTest.select(game.weaponBag, high);
		PauseMenuTest.command(0, 2);
		assertEquals("需要仙阶 5 级", message(menu));
		assertSame(sword, game.weaponsInHand[0]);
		PauseMenuTest.select(game.weaponBag, staff);
		PauseMenuTest.command(0, 1);
		assertTrue(ScreenText.now().shows("无人适用")); // nobody of its role
		Phone.press(Phone.FIRE); // only steps back
		assertSame(sword, game.weaponsInHand[0]);
		assertFalse(staff.equipped);

		PauseMenuTest.openBag(menu, 1);
		PauseMenuTest.select(game.equipBag, armour);
		PauseMenuTest.command(0, 1);
		assertEquals("都已装备防具", message(menu));
		assertSame(worn, game.equipsInHand[0]);
		PauseMenuTest.select(game.equipBag, cloth);
		Phone.press(Phone.FIRE); // worn: straight to taking it off
		Phone.press(Phone.FIRE);
		Phone.frames(12);
		assertNull(game.equipsInHand[0]);
		assertEquals(-1, cloth.owner);
		PauseMenuTest.select(game.equipBag, armour);
		PauseMenuTest.command(0, 2);
		assertEquals("需要仙阶 5 级", message(menu));
		assertNull(game.equipsInHand[0]);
		assertEquals(1, hero.level);
		PauseMenuTest.back();
	}

	/** Items refused in the field: battle items, discarding a quest item, reviving the living, healing the fallen. */
	@Test
	public void itemChecksInTheField() {
		GameData game = GameData.getInstance();
		Actor hero = GameData.party[0];
		game.loadItem(10, 1, true); // battle item
		game.loadItem(4, 1, true); // revive
		int size = game.itemBag.size();
		int herbs = ((ItemInfo) game.itemBag.elementAt(0)).count;
		MainMenu menu = PauseMenuTest.openTab(1);
		PauseMenuTest.openBag(menu, 2);
		PauseMenuTest.select(game.itemBag, PauseMenuTest.item(10));
		PauseMenuTest.command(0, 1);
		assertEquals("战斗中使用", message(menu));
		PauseMenuTest.select(game.itemBag, PauseMenuTest.item(16));
		PauseMenuTest.command(1, 1);
		assertEquals("不能丢弃", message(menu));
		PauseMenuTest.select(game.itemBag, PauseMenuTest.item(4));
		PauseMenuTest.command(0, 2);
		assertEquals("不能使用", message(menu));
		hero.hp = 0; // fallen
		PauseMenuTest.select(game.itemBag, PauseMenuTest.item(0));
		PauseMenuTest.command(0, 2);
		assertEquals("不能使用", message(menu));
		assertEquals(0, hero.hp);
		assertEquals(size, game.itemBag.size());
		assertEquals(herbs, ((ItemInfo) game.itemBag.elementAt(0)).count);
		hero.hp = hero.maxHp;
		PauseMenuTest.back();
	}

	/** The bag's last item used on a member: its result shows, then the list closes on the empty bag. */
	@Test
	public void lastItemUsedClosesList() {
		GameData game = GameData.getInstance();
		Actor hero = GameData.party[0];
		game.itemBag.removeAllElements(); // one herb left, as using up the others leaves it
		game.loadItem(0, 1, true);
		hero.hp = 1; // HP, hurt
		MainMenu menu = PauseMenuTest.openTab(1);
		PauseMenuTest.openBag(menu, 2);
		Phone.press(Phone.FIRE);
		Phone.press(Phone.FIRE); // use
		Phone.press(Phone.FIRE); // on the hero
		for (int i = 0; i < 12; i++) {
			Phone.screen().paint(new ScreenText()); // each frame of the result paints
			Phone.frames(1);
		}
		assertEquals(0, game.itemBag.size());
		assertTrue(hero.hp > 1);
		assertFalse(((Boolean) Phone.field(Phone.field(menu, "battleMenu"), "listActive")).booleanValue());
		PauseMenuTest.back();
	}

	/** Per-role rates 2/2/2, 3/2/1, 1/2/3 on confirm; points spent only while held, taken back only while pending, refunded on leaving. */
	@Test
	public void pointAllocationRatesAndLimits() {
		GameData game = GameData.getInstance();
		game.addActor(GameData.loadRole(1)); // as members join
		game.addActor(GameData.loadRole(2));
		int[][] rates = {{2, 2, 2}, {3, 2, 1}, {1, 2, 3}};
		for (int m = 0; m < 3; m++) {
			GameData.party[m].dodgeRate = 3;
		}
		PauseMenuTest.openTab(0);
		for (int m = 0; m < 3; m++) {
			Actor member = GameData.party[m];
			int attack = member.attack, defense = member.defense, speed = member.speed;
			Phone.press(Phone.DOWN);
			Phone.press(Phone.RIGHT);
			Phone.press(Phone.DOWN);
			Phone.press(Phone.RIGHT);
			Phone.press(Phone.DOWN);
			Phone.press(Phone.RIGHT);
			Phone.press(Phone.FIRE);
			assertEquals(member.name, attack + rates[member.id][0], member.attack);
			assertEquals(member.name, defense + rates[member.id][1], member.defense);
			assertEquals(member.name, speed + rates[member.id][2], member.speed);
			assertEquals(0, member.dodgeRate);
			Phone.press(Phone.RIGHT); // next member
		}

		Actor hero = GameData.party[0];
		int attack = hero.attack;
		hero.dodgeRate = 1;
		Phone.press(Phone.DOWN);
		Phone.press(Phone.RIGHT);
		Phone.press(Phone.RIGHT);
		assertEquals(0, hero.dodgeRate);
		Phone.press(Phone.LEFT);
		Phone.press(Phone.LEFT);
		assertEquals(1, hero.dodgeRate);
		Phone.press(Phone.RIGHT);
		Phone.press(Phone.UP); // back to choosing a member
		assertEquals(1, hero.dodgeRate);
		Phone.press(Phone.FIRE);
		assertEquals(attack, hero.attack);
		PauseMenuTest.back();
	}

	/** Armour put on the third member; the next piece's member choice starts again at the first free member. */
	@Test
	public void putOnArmourChoiceStartsAtFirstFreeMember() {
		GameData game = GameData.getInstance();
		while (GameData.party.length < 3) {
			game.addActor(GameData.loadRole(GameData.party.length)); // as members join
		}
		MainMenu menu = PauseMenuTest.openTab(1);
		PauseMenuTest.openBag(menu, 1);
		for (int i = 0; i < game.equipBag.size(); i++) {
			SaveRecord worn = (SaveRecord) game.equipBag.elementAt(i);
			if (worn.owner != -1) { // taken off: its member is free
				PauseMenuTest.select(game.equipBag, worn);
				Phone.press(Phone.FIRE);
				Phone.press(Phone.FIRE);
				Phone.frames(12);
			}
		}
		SaveRecord first = (SaveRecord) game.equipBag.elementAt(0);
		SaveRecord second = (SaveRecord) game.equipBag.lastElement();
		PauseMenuTest.select(game.equipBag, first);
		PauseMenuTest.command(0, 1);
		Phone.press(Phone.RIGHT);
		Phone.press(Phone.RIGHT);
		Phone.press(Phone.FIRE);
		Phone.frames(12);
		assertEquals(GameData.party[2].id, first.owner);
		PauseMenuTest.select(game.equipBag, second);
		PauseMenuTest.command(0, 1); // the first and second members are free
		Phone.press(Phone.RIGHT);
		Phone.press(Phone.FIRE);
		Phone.frames(12);
		assertEquals(GameData.party[1].id, second.owner);
		PauseMenuTest.back();
	}

	/** Quit stays the last system entry when the game is not new and save is bought (four entries). */
	@Test
	public void quitIsLastSystemEntry() {
		GameData.getInstance().isNewGame = false;
		GameData.getInstance().soundOn = true;
		PauseMenuTest.openTab(4);
		SystemMenuTest.down(3);
		Phone.press(Phone.FIRE);
		Phone.waitFor(MenuScreen.class, 10000);
	}
}
