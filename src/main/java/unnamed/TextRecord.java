/*
 * Holds one text string, read from column 0 of a DataTable row.
 */
package unnamed;

public final class TextRecord {
    public String text;

    public final void load(DataTable table) {
        this.text = table.getString(0);
    }
}
