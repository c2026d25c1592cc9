/*
 * Holds one item's record as plain public fields, filled in one step by load from a DataTable row.
 */
package unnamed;

public final class ItemInfo {
    public String name;
    public byte type;
    public boolean inBag;
    public byte scope;
    public int price;
    public String description;
    public boolean usable;
    public int count;
    public int hpRestore;
    public int mpRestore;
    public int hpRestorePercent;
    public int mpRestorePercent;
    public int id;

    /**
     * Fields are read by fixed column positions. Columns 4 to 6 and 9 are not read, and id is
     * never set here.
     */
    public final void load(DataTable table) {
        this.name = table.getString(0);
        // The narrowing cast keeps only the low eight bits, so table values outside -128 to 127
        // change here and on the scope line below.
        this.type = (byte) table.getInt(1);
        // isSet reports true for any non-zero column value, so any non-zero value counts as true
        // for these flags.
        this.inBag = table.isSet(2);
        this.scope = (byte) table.getInt(3);
        this.price = table.getInt(7);
        this.description = table.getString(8);
        this.usable = table.isSet(10);
        this.count = table.getInt(11);
        this.hpRestore = table.getInt(12);
        this.mpRestore = table.getInt(13);
        this.hpRestorePercent = table.getInt(14);
        this.mpRestorePercent = table.getInt(15);
    }
}
