package unnamed;

public final class ItemRecord {
    public int id;
    public String name;
    public int defenseBonus, attrB, requiredLevel, attrD;
    public String description;
    public int selectedSlot;

    public ItemRecord() {
        // -1 marks that no slot is selected.
        selectedSlot = -1;
    }

    /**
     * Reads columns 0 to 4 and 6; id and selectedSlot are left unchanged.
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
