package unnamed;

/**
 * Layout settings of this handset build.
 */
public final class Config {
	/** Added to the y of every text line, a per-device baseline correction. */
	public static int textOffsetY = 0;
	/** Puts the soft-key labels and arrows on the other side. */
	public static boolean mirrored = false;
}
