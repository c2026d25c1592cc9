package unnamed;

public final class ShopItem {
   public int id;
   public String name;
   public int attack;
   public int speed;
   public int requiredLevel;
   public int roleId;
   public int price;
   public String description;
   public boolean equipped;

   /**
    * One row of /data/weapon.bin: 0 name, 1 attack, 2 speed, 3 required level, 4 the role that can
    * hold it, 5 price, 6 description. id and equipped are left to the caller.
    */
   public final void load(DataTable table) {
      this.name = table.getString(0);
      this.attack = table.getInt(1);
      this.speed = table.getInt(2);
      this.requiredLevel = table.getInt(3);
      this.roleId = table.getInt(4);
      this.price = table.getInt(5);
      this.description = table.getString(6);
   }
}
