/*
 * Holds one item record, filled by load from a TextTable row in which each field has a fixed
 * column index.
 */
package unnamed;

public final class ItemData2 {
  public String name;
  public int count;
  public int id;
  public int power;
  public int effectType;
  public int speed;
  public int hp;
  public int mp;
  public int critRate;
  public int dodge;
  public int luck;
  public int level;
  public String effectFile;
  public String description;
  public int price;
  public int sellPrice;
  public int weight;
  public int rarity;
  public int[] skillIds;

  /**
   * Columns 4, 11, 12, 13 and 15 are not read, and count and id are never set here.
   */
  public final void load(TextTable src) {
    // Column positions are fixed, so the table's column order must match these indexes exactly; a
    // shifted column lands in the wrong field.
    this.name = src.getString(0);
    this.power = src.getInt(1);
    this.effectType = src.getInt(2);
    this.speed = src.getInt(3);
    this.hp = src.getInt(5);
    this.mp = src.getInt(6);
    this.critRate = src.getInt(7);
    this.dodge = src.getInt(8);
    this.luck = src.getInt(9);
    this.level = src.getInt(10);
    this.effectFile = src.getString(14);
    this.description = src.getString(16);
    this.price = src.getInt(17);
    this.sellPrice = src.getInt(18);
    this.weight = src.getInt(19);
    this.rarity = src.getInt(20);
    // skillIds is the only list-valued field, read as an int array from the last column used.
    this.skillIds = src.getIntArray(21);
  }
}
