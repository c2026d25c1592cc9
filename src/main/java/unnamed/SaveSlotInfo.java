package unnamed;

public final class SaveSlotInfo {
	public String name;
	public String subtitle;
	public int index;

	/**
	 * Reads columns 0 and 1 only. index is not set here.
	 */
	public final void load(TextTable source) {
		this.name = source.getString(0);
		this.subtitle = source.getString(1);
	}
}
