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

/** J11: the three generals' battle (x 368), which may not be fled from and which the hero loses. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleLoseTest {
	@BeforeClass
	public static void startNewGame() throws Exception {
		FieldEventsTest.scene = NewGameTest.newGame();
		BattleTest.enter(368);
	}

	/** The encounter's no-flee flag: fleeing shows "逃不了啊" and the turn passes to the enemies. */
	@Test
	public void aFleeingIsBarred() throws Exception {
		BattleTest.roll(0); // a roll that would flee
		BattleTest.act(Phone.RIGHT, Phone.FIRE);
		BattleTest.waitMessage("逃不了啊");
		BattleTest.waitMenu();
		assertSame(BattleTest.battle, Phone.screen());
	}

	/**
	 * The party wipe offers the revive purchase (SMS 2, "no" preselected); bought, the stand-in
	 * refuses it, the battle is lost and its lines lead back to the title.
	 */
	@Test
	public void bWipeOffersReviveAndGoesToTheTitle() throws Exception {
		BattleScreen battle = BattleTest.battle;
		for (int n = 0; n < 20 && BattleTest.phase() != 6; n++) {
			BattleTest.act(Phone.FIRE, Phone.FIRE);
		}
		assertEquals(6, BattleTest.phase());
		assertEquals(2, ((Number) Phone.field(battle, "menuSubPhase")).intValue());
		assertEquals(0, GameData.party[0].hp);
		Phone.press(Phone.LEFT); // yes
		Phone.press(Phone.FIRE);
		SmsDialog dialog = (SmsDialog) Phone.field(battle, "dialog");
		assertTrue(dialog.active);
		assertEquals(2, ((Number) Phone.field(dialog.view, "index")).intValue());
		Phone.press(Phone.LSK); // send: unpaid
		assertFalse(dialog.active);
		assertEquals(5, BattleTest.phase());
		assertNull(Phone.field(battle, "dialog"));
		assertEquals("战斗失败", battle.resultLines[0]);
		for (int n = 0; n < 5 && Phone.screen() == battle; n++) {
			Phone.press(Phone.FIRE);
		}
		Phone.waitFor(MenuScreen.class, 10000);
	}
}
