package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static unnamed.FieldEventsTest.scene;

import java.util.Arrays;
import java.util.Random;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * J11: battles started by the start map's encounter events, row y 288: two wolves at x 112 (fleeing
 * allowed), three generals at x 368 (no fleeing).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleTest {
	static BattleScreen battle;

	@BeforeClass
	public static void startNewGame() {
		scene = NewGameTest.newGame();
	}

	/**
	 * Victory over the two wolves by melee: 40 gold, 30 exp past the 20 needed, so one level (the
	 * threshold paid out of the exp, the next one 20 + (2 + 9) * 2 * 2), 5 attribute points, max HP
	 * +10% and refilled, shown in the result lines (after any drop) that lead back to the field.
	 */
	@Test
	public void aWinGivesGoldExpLevelAndPoints() throws Exception {
		GameData game = GameData.getInstance();
		Actor hero = GameData.party[0];
		int gold = game.gold;
		assertEquals(1, hero.level);
		enter(112);
		battle.paint(Image.createImage(240, 320).getGraphics()); // the hero row's attribute badge (role col 21)
		for (int n = 0; n < 30 && phase() != 4; n++) {
			act(Phone.FIRE, Phone.FIRE); // the ring's centre, then the enemy
		}
		assertEquals(4, phase());
		String lines = Arrays.asList(battle.resultLines).toString();
		assertTrue(lines, lines.startsWith("[战斗胜利, "));
		assertTrue(lines, lines.endsWith(", 获得:40金币, 主角获得:30经验, 主角升到 2仙阶, 主角修为点 +5点]"));
		assertEquals(gold + 40, game.gold);
		assertEquals(2, hero.level);
		assertEquals(10, hero.exp);
		assertEquals(64, hero.nextExp);
		assertEquals(5, hero.dodgeRate);
		assertEquals(132, hero.maxHp);
		assertEquals(132, hero.hp);
		for (int n = 0; n < 12 && Phone.screen() == battle; n++) {
			Phone.press(Phone.FIRE);
		}
		scene = Phone.waitFor(GameScene.class, 10000);
		assertFalse(game.inBattle);
	}

	/**
	 * Fleeing from the wolves: a roll of 99 (0..99, below 30 flees) fails with a message and the
	 * enemies act; a roll of 0 ends the battle back on the field with no reward.
	 */
	@Test
	public void bFleeRollsAndEscapesWithoutRewards() throws Exception {
		GameData game = GameData.getInstance();
		Actor hero = GameData.party[0];
		int gold = game.gold, exp = hero.exp;
		enter(112);
		Roll roll = roll(99);
		act(Phone.RIGHT, Phone.FIRE); // the ring's right option
		waitMessage("逃跑失败");
		assertSame(battle, Phone.screen());
		roll.value = 0;
		act(Phone.RIGHT, Phone.FIRE);
		scene = Phone.waitFor(GameScene.class, 10000);
		assertEquals(gold, game.gold);
		assertEquals(exp, hero.exp);
	}

	/** The battle's dice: every roll is value. */
	static final class Roll extends Random {
		int value;

		public int nextInt() {
			return value;
		}
	}

	static Roll roll(int value) {
		Roll roll = new Roll();
		roll.value = value;
		battle.random = roll;
		return roll;
	}

	/** The acting member flees, with a roll that lets it; back on the field. */
	static void flee() throws Exception {
		roll(0);
		act(Phone.RIGHT, Phone.FIRE);
		Phone.waitFor(GameScene.class, 10000);
	}

	static void waitMessage(String text) throws Exception {
		for (int n = 0; n < 300 && !(text.equals(Phone.field(battle, "message"))
				&& ((Boolean) Phone.field(battle, "messageShown")).booleanValue()); n++) {
			Phone.frames(1);
		}
		assertEquals(text, Phone.field(battle, "message"));
	}

	/** Walks into the encounter rect at (x - 16, 272) and returns the battle it starts. */
	static BattleScreen enter(int x) throws Exception {
		FieldEventsTest.waitForScriptEnd();
		FieldEventsTest.goTo(x, 288);
		battle = Phone.waitFor(BattleScreen.class, 10000);
		waitMenu();
		return battle;
	}

	static int phase() throws Exception {
		return ((Number) Phone.field(battle, "phase")).intValue();
	}

	static int subPhase() throws Exception {
		return ((Number) Phone.field(battle, "subPhase")).intValue();
	}

	/** Waits for the hero choice of a new round (or the battle's end), then picks the hero and presses keys. */
	static void act(int... keys) throws Exception {
		waitMenu();
		if (phase() != 1) {
			return;
		}
		Phone.press(Phone.FIRE);
		for (int key : keys) {
			Phone.frames(10);
			Phone.press(key);
		}
		Phone.frames(5);
	}

	static void waitMenu() throws Exception {
		for (int n = 0; n < 1500 && Phone.screen() == battle; n++) {
			if (phase() != 1 && phase() != 2 && phase() != 3 && phase() != 7) {
				return;
			}
			if (phase() == 1 && subPhase() == 0 && !((Boolean) Phone.field(battle, "messageShown")).booleanValue()) {
				return;
			}
			Phone.frames(1);
		}
	}
}
