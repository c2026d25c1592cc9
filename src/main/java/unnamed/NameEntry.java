/*
 * Holds a name and a description read from columns 0 and 1 of a DataTable row.
 */
package unnamed;

public final class NameEntry
{
    public int id;
    public String name;
    public String description;
    
    public final void load(final DataTable dataTable) {
        this.name = dataTable.getString(0);
        this.description = dataTable.getString(1);
    }
}
