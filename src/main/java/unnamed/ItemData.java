/*
 * Holds one item's record, filled by load from a DataTable row: stats, texts, an effect file name
 * and the offsets that place that effect. load reads each column by a fixed position and
 * overwrites every field it reads, so one instance can be reloaded from another row.
 */
package unnamed;

public final class ItemData
{
    public int id;
    public String name;
    public int power;
    public int effectType;
    public int speed;
    public int weight;
    public int price;
    public int durability;
    public int agility;
    public int intellect;
    public int luck;
    public String effectFile;
    public String description;
    public int rarity;
    public int slot;
    public int category;
    public int requirement;
    /**
     * Read from column 21, the last column load uses, as an int array rather than a single value.
     */
    public int[] effects;
    public int count;
    public int offsetX;
    public int offsetY;
    public int monsterOffsetX;
    public int monsterOffsetY;
    
    /**
     * Column 4 is skipped; id and count are not set here. Columns 11 to 13 and 15 place the
     * battle effect: offsetX/Y on an enemy target, monsterOffsetX/Y on a hero target.
     */
    public final void load(final DataTable dataTable) {
        this.name = dataTable.getString(0);
        this.power = dataTable.getInt(1);
        this.effectType = dataTable.getInt(2);
        this.speed = dataTable.getInt(3);
        this.weight = dataTable.getInt(5);
        this.price = dataTable.getInt(6);
        this.durability = dataTable.getInt(7);
        this.agility = dataTable.getInt(8);
        this.intellect = dataTable.getInt(9);
        this.luck = dataTable.getInt(10);
        this.offsetX = dataTable.getInt(11);
        this.offsetY = dataTable.getInt(12);
        this.monsterOffsetX = dataTable.getInt(13);
        // Column 14 is a string read between integer columns, so the read order must match each
        // column's type in the table.
        this.effectFile = dataTable.getString(14);
        this.monsterOffsetY = dataTable.getInt(15);
        this.description = dataTable.getString(16);
        this.rarity = dataTable.getInt(17);
        this.slot = dataTable.getInt(18);
        this.category = dataTable.getInt(19);
        this.requirement = dataTable.getInt(20);
        this.effects = dataTable.getIntArray(21);
    }
}
