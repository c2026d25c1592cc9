package unnamed;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.Test;

/** The battle's rules: damage (CombatFormulas with GameData's gear bonuses), item healing, level-ups. */
public class BattleRulesTest {
	/**
	 * A blow is attack minus defense, at least 1. The hero's attack adds the weapon in its own
	 * hand slot (actor id), its defense the equip's bonus in its own slot.
	 */
	@Test
	public void damageIsAttackMinusDefenseWithGearAndAtLeastOne() {
		GameData game = GameData.getInstance();
		Actor hero = GameData.loadRole(0); // attack 15, defense 8
		Enemy wolf = GameData.loadEnemy(1); // attack 10, defense 3
		Enemy general = GameData.loadEnemy(5); // attack 30, defense 15
		game.weaponsInHand = new ShopItem[3];
		game.equipsInHand = new SaveRecord[3];
		assertEquals(12, CombatFormulas.damageToMonster(wolf, hero));
		assertEquals(2, CombatFormulas.damageToHero(hero, wolf));
		assertEquals(1, CombatFormulas.damageToMonster(general, hero)); // 15 - 15 floored
		game.weaponsInHand[1] = game.loadWeapon(1, false); // another member's slot
		game.equipsInHand[1] = game.loadEquip(2, false);
		assertEquals(12, CombatFormulas.damageToMonster(wolf, hero));
		assertEquals(2, CombatFormulas.damageToHero(hero, wolf));
		game.weaponsInHand[0] = game.loadWeapon(1, false); // 精钢剑 +13
		game.equipsInHand[0] = game.loadEquip(1, false); // 皮甲 +9
		assertEquals(25, CombatFormulas.damageToMonster(wolf, hero));
		assertEquals(1, CombatFormulas.damageToHero(hero, wolf)); // 10 - 17 floored
		assertEquals(13, CombatFormulas.damageToHero(hero, general));
	}

	/**
	 * An item heals its flat amount plus its percent of the target's max (the floor at 1 is
	 * J13's use): HP from col 12 and 14 of the max HP, MP from col 13 and 15 of the max MP.
	 */
	@Test
	public void itemHealsFlatPlusPercentOfMax() {
		GameData game = GameData.getInstance();
		Actor hero = GameData.loadRole(0); // max HP 120, max MP 60
		assertEquals(36, GameData.calcHpRestore(game.loadItem(4, 0, false), hero)); // 还魂香: 30% of 120
		assertEquals(31, GameData.calcMpRestore(game.loadItem(1, 0, false), hero)); // 回气丹: 30 + 1
	}

	/**
	 * Victory exp goes to every standing hero. From twice the threshold up, the level loop runs
	 * while its pass count is below exp / threshold, the threshold growing by (level + 9) * level
	 * * 2 each pass. Each level: 5 attribute points, max HP and max MP +10% and refilled. At level
	 * 50 the level and the exp stay, the rest grows.
	 */
	@Test
	public void victoryExpLevelsUp() throws Exception {
		Actor twice = win(3, 250, 100);
		assertEquals(4, twice.level);
		assertEquals(204, twice.nextExp); // 100 + 13 * 4 * 2
		assertEquals(5, twice.dodgeRate);
		assertEquals(132, twice.maxHp);
		assertEquals(132, twice.hp);
		assertEquals(66, twice.maxMp);
		assertEquals(66, twice.mp);

		Actor capped = win(50, 150, 100);
		assertEquals(50, capped.level);
		assertEquals(150, capped.exp);
		assertEquals(100 + 59 * 50 * 2, capped.nextExp);
		assertEquals(5, capped.dodgeRate);
		assertEquals(132, capped.maxHp);
	}

	/** The hero (role 0 at the given level, no exp, the given threshold) after a win worth exp. */
	static Actor win(int level, int exp, int next) throws Exception {
		Actor hero = GameData.loadRole(0);
		hero.level = level;
		hero.nextExp = next;
		Enemy wolf = GameData.loadEnemy(1);
		wolf.exp = exp;
		wolf.dropRate = 0;
		BattleScreen battle = new BattleScreen();
		set(battle, "heroes", new Actor[] {hero});
		set(battle, "activeHeroes", new byte[] {0});
		set(battle, "monsters", new Enemy[] {wolf});
		set(battle, "monsterCount", Integer.valueOf(1));
		Method finish = BattleScreen.class.getDeclaredMethod("finishBattle");
		finish.setAccessible(true);
		finish.invoke(battle);
		return hero;
	}

	static void set(Object owner, String name, Object value) throws Exception {
		Field f = owner.getClass().getDeclaredField(name);
		f.setAccessible(true);
		f.set(owner, value);
	}
}
