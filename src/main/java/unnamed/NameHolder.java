package unnamed;

// 从表格行中读取名称
public final class NameHolder
{
    public String label;
    /**
     * Column 0 of the row, the same column DialogBox uses for the speaker name.
     */
    public final void loadLabel(TextTable row) {
        this.label = row.getString(0);
    }
}
