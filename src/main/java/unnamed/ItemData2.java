package unnamed;

public final class ItemData2 {
  public String itemName;
  public int slot;
  public int type;
  public int attack;
  public int defense;
  public int speed;
  public int hp;
  public int mp;
  public int critRate;
  public int dodge;
  public int luck;
  public int level;
  public String description;
  public String iconName;
  public int price;
  public int sellPrice;
  public int weight;
  public int rarity;
  public int[] skillIds;

  /**
   * Columns 4, 11, 12, 13 and 15 are not read, and slot and type are never set here.
   */
  public final void readFrom(TextTable src) {
    this.itemName = src.getString(0);
    this.attack = src.getIndex(1);
    this.defense = src.getIndex(2);
    this.speed = src.getIndex(3);
    this.hp = src.getIndex(5);
    this.mp = src.getIndex(6);
    this.critRate = src.getIndex(7);
    this.dodge = src.getIndex(8);
    this.luck = src.getIndex(9);
    this.level = src.getIndex(10);
    this.description = src.getString(14);
    this.iconName = src.getString(16);
    this.price = src.getIndex(17);
    this.sellPrice = src.getIndex(18);
    this.weight = src.getIndex(19);
    this.rarity = src.getIndex(20);
    this.skillIds = src.getIntArray(21);
  }
}
