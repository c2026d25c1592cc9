package unnamed;

public final class Formulas {

    /**
     * Returns the enemy's attack minus the actor's defense, never below 1. Attack 30 and defense
     * 12 give 18, and defense 40 gives 1.
     */
    public static int getDistanceGap(Actor A,Enemy B){
        if (B.attack>GameState.getInstance().getDefensePower(A)) {
            return B.attack - GameState.getInstance().getDefensePower(A);
        }else{
            return 1;
        }
    }

    public static int getBaseValue(ItemData2 counter){
        return counter.speed;
    }

    public static int getItemPrice(ItemData counter){
        return counter.defense;
    }

    /**
     * Integer percentage of cost, never below 1. Cost 150 and shield 30 give 45, while cost 2
     * gives 0, which is raised to 1.
     */
    public static int scaleByAttack(ItemData item,Actor counter){
        if (((item.cost*counter.shield)/100)>0) {
            return (item.cost * counter.shield) / 100;
        }else{
            return 1;
        }
    }

    public static int getItemLevel(ItemData counter){
        return counter.speed;
    }

    public static int scaleByDefense(ItemData item,Actor counter){
        if (((item.rank*counter.power)/100)>0) {
            return (item.rank * counter.power) / 100;
        }else{
            return 1;
        }
    }

    /**
     * Returns the actor's attack minus the enemy's defense, with a floor of 1.
     */
    public static int getSpareGap(Enemy A,Actor B){
        if (GameState.getInstance().getAttackPower(B)>A.defense) {
            return GameState.getInstance().getAttackPower(B) - A.defense;
        }else{
            return 1;
        }
    }
}
