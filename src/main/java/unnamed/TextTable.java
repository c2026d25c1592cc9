/*
 * Typed lookup table in which indices maps each entry number to a value. That value is returned
 * directly as an int, used as an index into strings, or used as an index into offsets, which
 * locates a run inside data. isSet treats a zero value as an unset entry.
 */
package unnamed;

public final class TextTable {

    public String[] strings;
    public int[] data;
    public int[] offsets;
    public int[] indices;

    public final boolean isSet(int index) {
        if (this.indices[index] != 0) {
            return true;
        }
        return false;
    }

    public final String getString(int index) {
        int stringIndex = this.indices[index];
        return this.strings[stringIndex];
    }

    public final int getInt(int index) {
        return this.indices[index];
    }

    public final int[] getIntArray(int index) {
        // offsets[start] is the first position in data and offsets[start + 1] is the element
        // count.
        int start = this.indices[index];
        // For example, offsets[start] = 10 and offsets[start + 1] = 3 copy data[10], data[11] and
        // data[12] into a new array.
        int srcPos = this.offsets[start];
        int[] result = new int[this.offsets[start + 1]];
        for (int i = 0; i < result.length; ++i) {
            result[i] = this.data[srcPos + i];
        }
        return result;
    }
}
