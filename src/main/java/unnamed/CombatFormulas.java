/*
 * Static arithmetic for combat and item effects. Each hit deals attack minus defense, floored at
 * 1. The hero's totals come from GameData and the enemy's from its own fields. Restores are either
 * flat item values or an integer percentage of the owner's maximum, also floored at 1.
 */
package unnamed;

public final class CombatFormulas {


	/**
	 * Enemy attack 12 against hero defense 9 deals 3. An attack of 9 or less deals the minimum of
	 * 1.
	 */
	public static int damageToHero(Actor actor, Enemy enemy) {
		if (enemy.attack > GameData.getInstance().getDefense(actor)) {
			return enemy.attack - GameData.getInstance().getDefense(actor);
		}
		return 1;
	}

	public static int getHpRestore(final ItemInfo item) {
		return item.hpRestore;
	}

	/**
	 * Integer percent scaling floored at 1: hpRestorePercent 50 with maxHp 30 gives 15, and 3
	 * gives 0, returned as 1.
	 */
	public static int getPercentHpRestore(ItemInfo item, Actor owner) {
		if (item.hpRestorePercent * owner.maxHp / 100 > 0) {
			return item.hpRestorePercent * owner.maxHp / 100;
		} else {
			return 1;
		}
	}

	public static int getMpRestore(final ItemInfo item) {
		return item.mpRestore;
	}



	/**
	 * Same rounding as the HP version: mpRestorePercent 10 with maxMp 25 gives 250 / 100 = 2.
	 */
	public static int getPercentMpRestore(ItemInfo item, Actor owner) {
		if (item.mpRestorePercent * owner.maxMp / 100 > 0) {
			return item.mpRestorePercent * owner.maxMp / 100;
		} else {
			return 1;
		}
	}


	/**
	 * The MP cost is the item's speed field.
	 */
	public static int getMpCost(final ItemData item) {
		return item.speed;
	}

	public static int damageToMonster(Enemy enemy, Actor actor) {
		if (GameData.getInstance().getAttack(actor) > enemy.defense) {
			return GameData.getInstance().getAttack(actor) - enemy.defense;
		}
		return 1;
	}

}
