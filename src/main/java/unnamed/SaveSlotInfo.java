package unnamed;

public final class SaveSlotInfo {
	public String name;
	public String description;
	public int id;

	/**
	 * Reads columns 0 and 1 only. id is not set here.
	 */
	public final void load(TextTable source) {
		this.name = source.getString(0);
		this.description = source.getString(1);
	}
}
