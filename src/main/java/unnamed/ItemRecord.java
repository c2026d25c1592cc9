package unnamed;

public final class ItemRecord {
    public int id;
    public String name;
    public int defenseBonus, attrB, requiredLevel, attrD;
    public String description;
    public int owner;

    public ItemRecord() {
        // -1 marks that no member holds it.
        owner = -1;
    }

    /**
     * Reads columns 0 to 4 and 6; id and owner are left unchanged.
     */
    public final void load(TextTable d) {
        name = d.getString(0);
        defenseBonus = d.getInt(1);
        attrB = d.getInt(2);
        requiredLevel = d.getInt(3);
        attrD = d.getInt(4);
        description = d.getString(6);
    }
}
