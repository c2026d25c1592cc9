package unnamed;

public final class SaveRecord {
   public int slot;
   public String playerName;
   public int level;
   public int hp;
   public int attack;
   public int defense;
   public String dateText;
   public int recordId = -1;

   /**
    * Reads columns 0 to 4 and 6. slot and recordId are left as they are, with recordId starting at
    * -1.
    */
   public final void load(DataTable table) {
      this.playerName = table.getString(0);
      this.level = table.getInt(1);
      this.hp = table.getInt(2);
      this.attack = table.getInt(3);
      this.defense = table.getInt(4);
      this.dateText = table.getString(6);
   }
}
