/*
 * Keeps the first string of a table row.
 */
package unnamed;

// 从表格行中读取名称
public final class NameHolder
{
    public String text;
    public final void load(TextTable row) {
        this.text = row.getString(0);
    }
}
