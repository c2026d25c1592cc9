package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static unnamed.FieldEventsTest.scene;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The shop on the start map (the last event, at 16,80: script op 25 with shop 0). Its goods:
 * weapons 0 1 12 13 23 24, equips 0 1 12 24, items 0 1 2 13.
 */
public class ShopTest {
	@BeforeClass
	public static void startNewGame() {
		scene = NewGameTest.newGame();
	}

	/**
	 * J18: buys ten weapons (the most at once), an equip and three items, sells one of each back
	 * at a tenth of the price, and leaves with the right soft key; the goods stay in the bags.
	 */
	@Test
	public void buysAndSellsThenBackToField() {
		GameData game = GameData.getInstance();
		game.gold = 5000;
		int weapons = game.weaponBag.size(), equips = game.equipBag.size(), items = game.itemBag.size();
		ShopScreen shop = openShop();
		Phone.press(Phone.DOWN); // buy: its kinds
		Phone.press(Phone.DOWN); // weapons
		Phone.press(Phone.UP); // the sixth, past the five rows shown: 24, 250
		assertTrue(ScreenText.now().shows("精钢杖"));
		quantity(-1);
		assertEquals(0, shop.quantity);
		Phone.press(Phone.FIRE);
		assertFalse(shop.confirmPending); // nothing to buy
		quantity(11);
		assertEquals(10, shop.quantity);
		assertEquals(2500, shop.totalCost);
		confirm();
		assertEquals(2500, game.gold);
		assertEquals(weapons + 10, game.weaponBag.size());
		assertEquals(24, ((ShopItem) game.weaponBag.lastElement()).id);

		Phone.press(Phone.RSK);
		Phone.press(Phone.RIGHT); // equips
		Phone.press(Phone.DOWN);
		quantity(1);
		confirm();
		assertEquals(2420, game.gold);
		assertEquals(equips + 1, game.equipBag.size());
		assertEquals(0, ((SaveRecord) game.equipBag.lastElement()).id);

		Phone.press(Phone.RSK);
		Phone.press(Phone.RIGHT); // items
		Phone.press(Phone.DOWN);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.DOWN); // the third, 60
		quantity(3);
		confirm();
		assertEquals(2240, game.gold);
		ItemInfo bought = (ItemInfo) game.itemBag.lastElement();
		assertEquals(items + 1, game.itemBag.size());
		assertEquals(2, bought.id);
		assertEquals(3, bought.count);

		Phone.press(Phone.RSK);
		Phone.press(Phone.RSK); // back to buy / sell
		Phone.press(Phone.RIGHT); // sell
		Phone.press(Phone.DOWN);
		Phone.press(Phone.DOWN); // weapons
		Phone.press(Phone.UP); // the last
		confirm();
		assertEquals(2240 + 25, game.gold);
		assertEquals(weapons + 9, game.weaponBag.size());

		Phone.press(Phone.RSK);
		Phone.press(Phone.RIGHT); // equips
		Phone.press(Phone.DOWN);
		Phone.press(Phone.UP);
		confirm();
		assertEquals(2265 + 8, game.gold);
		assertEquals(equips, game.equipBag.size());

		Phone.press(Phone.RSK);
		Phone.press(Phone.RIGHT); // items
		Phone.press(Phone.DOWN);
		Phone.press(Phone.UP);
		quantity(2);
		confirm();
		assertEquals(2273 + 12, game.gold);
		assertEquals(1, bought.count);

		for (int i = 0; i < 3; i++) {
			Phone.press(Phone.RSK);
		}
		assertSame(scene, Phone.waitFor(GameScene.class, 10000));
		Phone.frames(20);
		assertSame(scene, Phone.screen());
		assertEquals(1, scene.sceneId);
		assertEquals(24, ((ShopItem) game.weaponBag.lastElement()).id);
		assertSame(bought, game.itemBag.lastElement());
	}

	/**
	 * Gold check: a purchase dearer than the gold held is refused with a message and buys
	 * nothing; the same purchase with exactly enough gold goes through. Sell price: a weapon
	 * pays a tenth of its price, items a tenth each; the weapon and the equip the party wears,
	 * and quest items, are not sold.
	 */
	@Test
	public void goldCheckAndSellPrices() {
		GameData game = GameData.getInstance();
		game.gold = 499;
		int weapons = game.weaponBag.size();
		ShopScreen shop = openShop();
		Phone.press(Phone.DOWN);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.DOWN); // weapon 1, 250
		quantity(2);
		confirm();
		assertTrue(shop.errorShown);
		assertTrue(ScreenText.now().shows("金币不足!!"));
		assertEquals(499, game.gold);
		assertEquals(weapons, game.weaponBag.size());
		Phone.press(Phone.FIRE);
		assertFalse(shop.confirmPending);
		game.gold = 500;
		confirm();
		assertEquals(0, game.gold);
		assertEquals(weapons + 2, game.weaponBag.size());

		Phone.press(Phone.RSK);
		Phone.press(Phone.RSK);
		Phone.press(Phone.RIGHT); // sell
		Phone.press(Phone.DOWN);
		Phone.press(Phone.DOWN); // weapons, the first is worn
		assertTrue(((ShopItem) game.weaponBag.elementAt(0)).equipped);
		confirm();
		assertTrue(ScreenText.now().shows("不能出售"));
		Phone.press(Phone.FIRE);
		assertEquals(0, game.gold);
		assertEquals(weapons + 2, game.weaponBag.size());
		Phone.press(Phone.UP); // a bought one: quantity does not count for weapons
		quantity(3);
		confirm();
		assertEquals(25, game.gold);

		Phone.press(Phone.RSK);
		Phone.press(Phone.RIGHT); // equips, the first is worn
		Phone.press(Phone.DOWN);
		assertEquals(0, ((SaveRecord) game.equipBag.elementAt(0)).owner);
		int equips = game.equipBag.size();
		confirm();
		assertTrue(ScreenText.now().shows("不能出售"));
		Phone.press(Phone.FIRE);
		assertEquals(equips, game.equipBag.size());

		int items = game.itemBag.size();
		game.loadItem(13, 5, true); // honey, 10 each, at the end of the bag
		Phone.press(Phone.RSK);
		Phone.press(Phone.RIGHT); // items
		Phone.press(Phone.DOWN);
		int quest = 0;
		while (((ItemInfo) game.itemBag.elementAt(quest)).type != 6) {
			quest++;
			Phone.press(Phone.DOWN);
		}
		int count = ((ItemInfo) game.itemBag.elementAt(quest)).count;
		quantity(1);
		confirm();
		assertTrue(ScreenText.now().shows("不能出售"));
		Phone.press(Phone.FIRE);
		assertEquals(count, ((ItemInfo) game.itemBag.elementAt(quest)).count);
		Phone.press(Phone.UP);
		for (int i = quest; i > 0; i--) {
			Phone.press(Phone.UP); // honey, the last
		}
		quantity(6);
		assertEquals(5, shop.quantity);
		confirm();
		assertEquals(25 + 5, game.gold);
		assertEquals(items, game.itemBag.size()); // the whole stack sold
		for (int i = 0; i < 3; i++) {
			Phone.press(Phone.RSK);
		}
		Phone.waitFor(GameScene.class, 10000);
	}

	/**
	 * A long description scrolls past the lines of a short one; backing out to the kinds and
	 * opening the first weapon again shows that weapon's own description from its first line.
	 */
	@Test
	public void shortDescriptionShowsAfterLongOneScrolled() {
		ShopScreen shop = openShop();
		StringBuffer text = new StringBuffer();
		for (int i = 0; i < 8; i++) {
			text.append("攻击+13，速度+2，");
		}
		GameData.getInstance().shopWeapons[1].description = text.toString();
		Phone.press(Phone.DOWN); // buy: its kinds
		Phone.press(Phone.DOWN); // weapons, the first: two lines
		assertTrue(ScreenText.now().joined().indexOf("攻击+5") >= 0);
		Phone.press(Phone.DOWN); // the second: scrolls
		long end = System.currentTimeMillis() + 20000;
		while (shop.descScrollIndex < 3 && System.currentTimeMillis() < end) {
			Phone.frames(10);
		}
		assertEquals(3, shop.descScrollIndex);
		Phone.press(Phone.RSK);
		Phone.press(Phone.DOWN); // the first again
		ScreenText shown = ScreenText.now();
		assertTrue(shown.toString(), shown.joined().indexOf("攻击+5") >= 0);
		for (int i = 0; i < 3; i++) {
			Phone.press(Phone.RSK);
		}
		Phone.waitFor(GameScene.class, 10000);
	}

	/** Up the free column to the shop's row, out of its door if inside, then left into it. */
	static ShopScreen openShop() {
		if (scene.hero.posY > 120) {
			NewGameTest.walk(scene, scene.hero.posX < 240 ? Phone.RIGHT : Phone.LEFT, 240);
			NewGameTest.walk(scene, Phone.UP, 96);
		}
		NewGameTest.walk(scene, Phone.RIGHT, 80);
		NewGameTest.walk(scene, Phone.LEFT, 32);
		ShopScreen shop = Phone.waitFor(ShopScreen.class, 10000);
		assertEquals(0, shop.param);
		return shop;
	}

	/** Right (more) or left (fewer) n times. */
	static void quantity(int n) {
		for (int i = 0; i < Math.abs(n); i++) {
			Phone.press(n > 0 ? Phone.RIGHT : Phone.LEFT);
		}
	}

	/** Fire, then yes (left) and fire. */
	static void confirm() {
		Phone.press(Phone.FIRE);
		Phone.press(Phone.LEFT);
		Phone.press(Phone.FIRE);
	}
}
