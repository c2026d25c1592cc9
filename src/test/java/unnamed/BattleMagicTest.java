package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** J11 spells: the hero and the member who joins at E4 cast against the wolves (x 112). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleMagicTest {
	@BeforeClass
	public static void startNewGame() throws Exception {
		FieldEventsTest.scene = NewGameTest.newGame();
		FieldEventsTest.goTo(112, 512); // E4: role 1 joins
		FieldEventsTest.closeDialog();
		FieldEventsTest.waitForScriptEnd();
	}

	/**
	 * A spell costs its MP (Magic col 3): with less, "法力不足" and back to the ring. The hero's
	 * 火球术 (rule 0) then asks for an enemy and costs 5; the member's 回春术 (rule 1) asks for a
	 * hero and costs 30.
	 */
	@Test
	public void spellsCheckMpAndTargetByTheirRule() throws Exception {
		Actor hero = GameData.party[0], member = GameData.party[1];
		BattleScreen battle = BattleTest.enter(112);
		hero.mp = 3; // MP
		BattleTest.act(Phone.UP, Phone.FIRE, Phone.FIRE); // the ring's spells, the first spell
		BattleTest.waitMessage("法力不足");
		assertEquals(3, hero.mp);
		hero.mp = 60;
		for (int n = 0; n < 100 && (BattleTest.subPhase() != 2 || ((Boolean) Phone.field(battle, "messageShown")).booleanValue()); n++) {
			Phone.frames(1);
		}
		Phone.press(Phone.UP);
		Phone.frames(10);
		Phone.press(Phone.FIRE);
		Phone.frames(10);
		Phone.press(Phone.FIRE);
		Phone.frames(5);
		assertEquals(1, BattleTest.subPhase()); // an enemy to choose
		int wolf = GameData.getInstance().enemies[0].hp;
		Phone.press(Phone.FIRE);
		BattleTest.waitMenu();
		assertEquals(55, hero.mp);
		assertTrue(GameData.getInstance().enemies[0].hp < wolf);

		BattleTest.act(Phone.UP, Phone.FIRE, Phone.FIRE);
		assertEquals(0, BattleTest.subPhase()); // a hero to choose
		assertEquals(2, member.phase); // casting
		Phone.press(Phone.FIRE);
		BattleTest.waitMenu();
		assertEquals(50, member.mp);

		BattleTest.flee();
	}

	/**
	 * 破甲术 (Magic row 8, the hero's second spell here) cuts the chosen enemy's defense to a
	 * third; it comes back after three more blows on that enemy. The wolves are made tough enough
	 * to last.
	 */
	@Test
	public void spellsThatLowerDefenseWearOff() throws Exception {
		GameData game = GameData.getInstance();
		Actor hero = GameData.party[0];
		hero.magics.addElement(game.loadMagic(8, 1, false));
		hero.mp = hero.maxMp;
		BattleTest.enter(112);
		Enemy wolf = game.enemies[0];
		wolf.hp = wolf.maxHp = 999;
		BattleTest.act(Phone.UP, Phone.FIRE, Phone.DOWN, Phone.FIRE, Phone.FIRE); // the spells, the second, the first wolf
		BattleTest.waitMenu();
		assertEquals(1, wolf.defense); // 3 / 3
		for (int blows = 0; blows < 3; blows++) {
			assertEquals(1, wolf.defense);
			BattleTest.act(Phone.FIRE, Phone.FIRE);
		}
		BattleTest.waitMenu();
		assertEquals(3, wolf.defense);

		BattleTest.flee();
	}
}
