package unnamed;

/**
 * Holds one row. indices holds each field's value directly, or a slot into strings or offsets.
 */
public final class DataTable {

	public String[] strings;
	/**
	 * (start in strings, count) pairs of the type 3 fields, whose indices entries point at their
	 * pair, e.g. stringOffsets {2, 3} with slot 0 gives strings[2] to strings[4].
	 */
	public int[] stringOffsets;
	public int[] offsets;
	public int[] data;
	public int[] indices;

	/**
	 * A field counts as set when its stored value is nonzero.
	 */
	public final boolean isSet(int index) {
		if (indices[index] != 0) {
			return true;
		} else {
			return false;
		}
	}

	public final String getString(int index) {
		int slot = indices[index];
		return strings[slot];
	}

	public final int getInt(int index) {
		return indices[index];
	}

	/**
	 * offsets[slot] is the start position in data, and offsets[slot + 1] is the count. For
	 * example, offsets {4, 3} with slot 0 gives data[4], data[5] and data[6].
	 */
	public final int[] getIntArray(int index) {
		int slot = indices[index];
		int start = offsets[slot];
		int[] values = new int[offsets[slot + 1]];

		for (int i = 0; i < values.length; ++i) {
			values[i] = data[start + i];
		}

		return values;
	}
}
