package unnamed;

public final class SaveRecord {
   public int id;
   public String name;
   public int defenseBonus;
   public int hp;
   public int requiredLevel;
   public int defense;
   public String description;
   public int owner = -1;
   public int price;

   /**
    * Reads columns 0 to 6. id and owner are left as they are, with owner starting at -1.
    */
   public final void load(DataTable table) {
      this.name = table.getString(0);
      this.defenseBonus = table.getInt(1);
      this.hp = table.getInt(2);
      this.requiredLevel = table.getInt(3);
      this.defense = table.getInt(4);
      this.price = table.getInt(5);
      this.description = table.getString(6);
   }
}
