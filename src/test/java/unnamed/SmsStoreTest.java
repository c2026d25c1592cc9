package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SmsStoreTest {
	/**
	 * J19: the field's right soft key opens the store; each of its four entries (levels, gold,
	 * a top weapon, a top armour) opens its SMS, which the stand-in refuses: nothing is granted.
	 */
	@Test
	public void storeEntriesAskForSmsAndGrantNothing() {
		GameScene scene = NewGameTest.newGame();
		GameData game = GameData.getInstance();
		int level = GameData.party[0].level, gold = game.gold;
		int weapons = game.weaponBag.size(), equips = game.equipBag.size();
		NewGameTest.walk(scene, Phone.UP, 320); // the map's name is gone
		Phone.press(Phone.RSK);
		assertEquals(1, scene.state);
		ScreenText shown = ScreenText.now();
		for (int i = 0; i < 4; i++) {
			assertTrue(shown.toString(), shown.shows(scene.menuLabels[i]));
		}

		refused(3); // levels, the first entry
		Phone.press(Phone.DOWN);
		refused(1); // gold
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE); // weapons 11, 22 and 34
		shown = ScreenText.now();
		assertTrue(shown.toString(), shown.shows("乾坤剑") && shown.shows("乾坤枪") && shown.shows("乾坤杖"));
		refused(7);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE); // armour 11, 23 and 35
		assertTrue(ScreenText.now().shows("天王甲"));
		refused(8);

		assertEquals(level, GameData.party[0].level);
		assertEquals(gold, game.gold);
		assertEquals(weapons, game.weaponBag.size());
		assertEquals(equips, game.equipBag.size());
		assertFalse(game.isEnding);
		Phone.press(Phone.RSK);
		assertEquals(0, scene.state);
	}

	/** Fire opens the entry's SMS; the left soft key sends it and the stand-in refuses. */
	private static void refused(int sms) {
		Phone.press(Phone.FIRE);
		assertTrue(ScreenText.now().shows("SMS #" + sms));
		Phone.press(Phone.LSK);
		assertFalse(ScreenText.now().shows("SMS #" + sms));
	}
}
