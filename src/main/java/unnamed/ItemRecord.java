package unnamed;

public final class ItemRecord {
    public int id;
    public String name;
    public int defenseBonus, hpBonus, requiredLevel, attrD;
    public String description;
    public int owner;

    public ItemRecord() {
        // -1 marks that no member holds it.
        owner = -1;
    }

    /**
     * Reads columns 0 to 4 and 6; id and owner are left unchanged.
     */
    public final void load(TextTable table) {
        name = table.getString(0);
        defenseBonus = table.getInt(1);
        hpBonus = table.getInt(2);
        requiredLevel = table.getInt(3);
        attrD = table.getInt(4);
        description = table.getString(6);
    }
}
