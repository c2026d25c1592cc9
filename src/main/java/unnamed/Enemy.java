package unnamed;

/**
 * One /data/enemy.bin row plus the state BattleScreen keeps for it during a battle. Columns: 0
 * name, 1 sprite ("x.xml", read as "/role/x.ani"), 2 hp, 3 attack, 4 defense, 5 element (1 to 5),
 * 6 gold, 7 exp, 8 item id, 9 item drop percent, 10 weapon id, 11 weapon drop percent, 12 equip
 * id, 13 equip drop percent, 14 kind (35 is drawn mirrored), 15 spell ids (Magic.bin), 16 the
 * animation frames that hit. id is set by the caller; maxHp is filled in by the battle.
 */
public final class Enemy {
    public int id;
    public String name;
    public String spriteName;
    public int hp;
    public int maxHp;
    public int attack;
    public int defense;
    public int element;
    public int gold;
    public int exp;
    public int dropItem;
    public int dropRate;
    public int dropWeaponId;
    public int weaponDropRate;
    public int armorId;
    public int armorDropRate;
    public int kind;
    public int[] monsterSkills;
    public int[] hitFrames;
    /**
     * Battle state: 1 melee or 2 spell, the staged damage or heal, the HP bar animation, the
     * defense lowered for defenseLoweredTurns turns (savedDefense holds the old one) and the
     * damage-number frame counter.
     */
    public int action;
    public int pending;
    public int hpAnim;
    public int hpDelta;
    public boolean dead;
    public boolean hidden;
    public boolean defenseLowered;
    public boolean hpBarDone;
    public int defenseLoweredTurns;
    public int savedDefense;
    public int popupTick;

    public final void load(DataTable table) {
        this.name = table.getString(0);
        this.spriteName = table.getString(1);
        this.hp = table.getInt(2);
        this.attack = table.getInt(3);
        this.defense = table.getInt(4);
        this.element = table.getInt(5);
        this.gold = table.getInt(6);
        this.exp = table.getInt(7);
        this.dropItem = table.getInt(8);
        this.dropRate = table.getInt(9);
        this.dropWeaponId = table.getInt(10);
        this.weaponDropRate = table.getInt(11);
        this.armorId = table.getInt(12);
        this.armorDropRate = table.getInt(13);
        this.kind = table.getInt(14);
        this.monsterSkills = table.getIntArray(15);
        this.hitFrames = table.getIntArray(16);
    }
}
