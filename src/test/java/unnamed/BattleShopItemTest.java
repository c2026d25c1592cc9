package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** J11: the battle shop (ring down) and items, in battles with the wolves (x 112). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleShopItemTest {
	@BeforeClass
	public static void startNewGame() throws Exception {
		FieldEventsTest.scene = NewGameTest.newGame();
		BattleTest.enter(112);
	}

	/**
	 * shop.bin row 4: its first two rows are SMS purchases (gold: SMS 1, instant kill: SMS 6), both
	 * refused by the stand-in and back to the shop; then two 止血草 (item 0, 20 each) bought with
	 * gold.
	 */
	@Test
	public void aShopRefusesSmsRowsAndSellsForGold() throws Exception {
		GameData game = GameData.getInstance();
		BattleScreen battle = BattleTest.battle;
		BattleTest.act(Phone.DOWN, Phone.FIRE);
		assertEquals(6, BattleTest.subPhase());
		assertEquals("战斗商店", game.shopName);
		int gold = game.gold, herbs = PauseMenuTest.count(0);
		buySms(1);
		Phone.press(Phone.DOWN);
		buySms(6);
		assertEquals(gold, game.gold);
		assertEquals(45, game.enemies[0].hp);

		Phone.press(Phone.DOWN); // 止血草
		Phone.press(Phone.RIGHT);
		Phone.press(Phone.RIGHT); // two
		Phone.press(Phone.FIRE);
		Phone.press(Phone.LEFT); // buy
		Phone.press(Phone.FIRE);
		assertEquals(gold - 40, game.gold);
		assertEquals(herbs + 2, PauseMenuTest.count(0));
		Phone.press(Phone.RSK); // out of the shop
		Phone.frames(20);
		assertEquals(2, BattleTest.subPhase());
		assertNull(Phone.field(battle, "dialog"));
	}

	/** After the wolves' blows, a 止血草 (+50 HP, capped at the max) heals the hero and is used up. */
	@Test
	public void bItemHealsTheHero() throws Exception {
		Actor hero = GameData.party[0];
		Phone.press(Phone.RSK); // the ring closes back to the hero choice
		BattleTest.act(Phone.FIRE, Phone.FIRE); // melee, then the wolves strike
		BattleTest.waitMenu();
		assertTrue(hero.hp < hero.maxHp);
		int herbs = PauseMenuTest.count(0);
		GameData game = GameData.getInstance();
		int row = game.itemBag.indexOf(PauseMenuTest.item(0));
		Phone.press(Phone.FIRE);
		Phone.press(Phone.LEFT); // the ring's items
		Phone.press(Phone.FIRE);
		Phone.frames(10);
		for (int i = 0; i < row; i++) {
			Phone.press(Phone.DOWN);
		}
		Phone.press(Phone.FIRE);
		assertEquals(0, BattleTest.subPhase()); // a hero to choose
		Phone.press(Phone.FIRE);
		for (int n = 0; n < 300 && hero.hp < hero.maxHp; n++) {
			Phone.frames(1);
		}
		assertEquals(hero.maxHp, hero.hp); // before the wolves strike again
		assertEquals(herbs - 1, PauseMenuTest.count(0));

		BattleTest.flee();
	}

	/**
	 * With both members down at the start, the hero's 还魂香 (item 4) on member 2 stands it up
	 * again, after the hero in the standing list.
	 */
	@Test
	public void cReviveOfTheLastMember() throws Exception {
		GameData game = GameData.getInstance();
		game.addActor(GameData.loadRole(1)); // as members join
		game.addActor(GameData.loadRole(2));
		Actor member = GameData.party[2];
		GameData.party[1].hp = 0;
		member.hp = 0;
		game.loadItem(4, 1, true);
		BattleScreen battle = BattleTest.enter(112);
		assertArrayEquals(new byte[] {0}, (byte[]) Phone.field(battle, "activeHeroes"));
		useItem(4, Phone.DOWN, Phone.DOWN); // on member 2
		for (int n = 0; n < 250 && member.hp == 0; n++) {
			Phone.sleep(20); // by the clock: a throw stops the battle's frames
		}
		assertEquals(27, member.hp); // 30% of its max HP
		assertArrayEquals(new byte[] {0, 2}, (byte[]) Phone.field(battle, "activeHeroes"));
		BattleTest.flee();
	}

	/**
	 * Members 1 and 2 give the hero a 力量符 (attack +20 for its next four blows) and a 护身符
	 * (defense +20 for the next four blows it takes), the second still choosing its target after
	 * the first; both wear off on the hero. The wolves are made tough enough to last, and with
	 * every roll 99 they always strike the hero.
	 */
	@Test
	public void dBonusesGivenToAnotherHeroWearOff() throws Exception {
		GameData game = GameData.getInstance();
		Actor hero = GameData.party[0];
		GameData.party[1].hp = GameData.party[1].maxHp;
		GameData.party[2].hp = GameData.party[2].maxHp;
		game.loadItem(10, 1, true);
		game.loadItem(11, 1, true);
		int attack = hero.attack, defense = hero.defense;
		BattleScreen battle = BattleTest.enter(112);
		for (int i = 0; i < game.enemies.length; i++) {
			game.enemies[i].hp = game.enemies[i].maxHp = 999;
		}
		BattleTest.roll(99);
		Phone.press(Phone.DOWN); // member 1 acts
		useItem(10, Phone.UP);
		BattleTest.waitMenu();
		useItem(11, Phone.UP, Phone.UP); // member 2
		BattleTest.waitMenu();
		assertEquals(attack + 20, hero.attack);
		assertEquals(defense + 20, hero.defense);
		BattleTest.act(Phone.FIRE, Phone.FIRE); // the hero's first blow; two wolf blows
		for (int round = 2; round <= 4; round++) {
			BattleTest.waitMenu();
			assertEquals(round < 3 ? defense + 20 : defense, hero.defense);
			assertEquals(attack + 20, hero.attack);
			BattleTest.act(Phone.FIRE, Phone.FIRE); // the hero's blow
			BattleTest.act(Phone.FIRE, Phone.FIRE);
			BattleTest.act(Phone.FIRE, Phone.FIRE);
			assertSame(battle, Phone.screen());
		}
		assertEquals(attack, hero.attack);
		BattleTest.flee();
	}

	/** A 力量符 bonus that has not worn off ends with the battle: fled right after, the attack is as before. */
	@Test
	public void eBonusEndsWithTheBattle() throws Exception {
		Actor hero = GameData.party[0];
		GameData.getInstance().loadItem(10, 1, true);
		int attack = hero.attack;
		BattleTest.enter(112);
		useItem(10);
		BattleTest.waitMenu();
		assertEquals(attack + 20, hero.attack);
		BattleTest.flee(); // member 1 flees
		assertEquals(attack, hero.attack);
	}

	/** From the hero choice: the ring's items, the row of item id, then keys to the target and confirm. */
	static void useItem(int id, int... keys) {
		int row = GameData.getInstance().itemBag.indexOf(PauseMenuTest.item(id));
		Phone.press(Phone.FIRE);
		Phone.press(Phone.LEFT); // the ring's items
		Phone.press(Phone.FIRE);
		Phone.frames(10);
		for (int i = 0; i < row; i++) {
			Phone.press(Phone.DOWN);
		}
		Phone.press(Phone.FIRE);
		for (int key : keys) {
			Phone.press(key);
		}
		Phone.press(Phone.FIRE);
	}

	/** Confirms the SMS row under the cursor, answers yes, sends, and checks the refusal. */
	static void buySms(int sms) throws Exception {
		BattleScreen battle = BattleTest.battle;
		Phone.press(Phone.FIRE);
		assertEquals(6, BattleTest.phase());
		Phone.press(Phone.LEFT); // yes
		Phone.press(Phone.FIRE);
		SmsDialog dialog = (SmsDialog) Phone.field(battle, "dialog");
		assertTrue(dialog.active);
		assertEquals(sms, ((Number) Phone.field(dialog.view, "index")).intValue());
		Phone.press(Phone.LSK); // send: unpaid
		assertFalse(dialog.active);
		Phone.frames(5);
		assertEquals(1, BattleTest.phase());
		assertEquals(6, BattleTest.subPhase());
	}
}
