/*
 * Holds two strings as public mutable fields, with no behaviour.
 */
package unnamed;

public final class StringPair {
    public String first;
    public String second;
}
