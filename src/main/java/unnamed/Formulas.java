/*
 * Static combat and item formulas. Damage either way is attack minus defense, using GameState's
 * singleton for the hero's stats, and never drops below 1; percentage restores use integer
 * division and also floor at 1.
 */
package unnamed;

public final class Formulas {

    public static int damageToHero(Actor actor,Enemy enemy){
        // Equal attack and defense also falls to the else branch and deals 1.
        if (enemy.attack>GameState.getInstance().getDefense(actor)) {
            return enemy.attack - GameState.getInstance().getDefense(actor);
        }else{
            return 1;
        }
    }

    public static int getMpCost(ItemData2 magic){
        return magic.speed;
    }

    public static int getHpRestore(ItemData item){
        return item.defense;
    }

    public static int getPercentHpRestore(ItemData item,Actor owner){
        // Integer division truncates: cost 30 with shield 3 gives 90/100 = 0, so 1 is returned.
        if (((item.cost*owner.shield)/100)>0) {
            return (item.cost * owner.shield) / 100;
        }else{
            return 1;
        }
    }

    public static int getMpRestore(ItemData item){
        return item.speed;
    }

    public static int getPercentMpRestore(ItemData item,Actor owner){
        if (((item.rank*owner.power)/100)>0) {
            return (item.rank * owner.power) / 100;
        }else{
            return 1;
        }
    }

    public static int damageToMonster(Enemy enemy,Actor actor){
        if (GameState.getInstance().getAttack(actor)>enemy.defense) {
            return GameState.getInstance().getAttack(actor) - enemy.defense;
        }else{
            return 1;
        }
    }
}
