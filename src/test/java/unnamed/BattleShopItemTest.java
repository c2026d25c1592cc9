package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** J11: the battle shop (ring down) and an item, in one battle with the wolves (x 112). */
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
		assertTrue(hero.mp < hero.maxMp);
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
		for (int n = 0; n < 300 && hero.mp < hero.maxMp; n++) {
			Phone.frames(1);
		}
		assertEquals(hero.maxMp, hero.mp); // before the wolves strike again
		assertEquals(herbs - 1, PauseMenuTest.count(0));

		BattleTest.roll(0);
		BattleTest.act(Phone.RIGHT, Phone.FIRE);
		Phone.waitFor(GameScene.class, 10000);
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
