package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Static image, number and text helpers. Text resources are UTF-8; a value is a line
 * "key=value" (a list separates its items with commas), and a section is the text between a
 * begin and an end marker.
 */
public final class ImageUtil {
	public static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
	public static int fontHeight = font.getHeight();

	/**
	 * .ps files go through EncodedImageLoader, other files load as they stand. A missing or
	 * broken image gives null.
	 */
	public static Image loadImage(String path) {
		try {
			if (path.endsWith(".ps")) {
				return new EncodedImageLoader(path).toImage();
			}
			return Image.createImage(path);
		} catch (Exception e) {
			KeyInput.getInstance().log("loadImage " + path + ": " + e);
			return null;
		}
	}

	public static void drawImage(Graphics g, Image img, int x, int y, int anchor) {
		if (img != null) {
			g.drawImage(img, x, y, anchor);
		}
	}

	public static void drawRegion(Graphics g, Image img, int sx, int sy, int sw, int sh, int transform, int x, int y, int anchor) {
		if (img != null && sw > 0 && sh > 0) {
			g.drawRegion(img, sx, sy, sw, sh, transform, x, y, anchor);
		}
	}

	/**
	 * Digit d is glyph d of a horizontal strip; the anchor places the whole number.
	 */
	public static void drawNumber(Graphics g, int value, int x, int y, Image strip, int glyphW, int glyphH, int anchor) {
		String s = String.valueOf(Math.abs(value));
		int left = numberLeft(x, s.length() * glyphW, anchor);
		int top = (anchor & Graphics.BOTTOM) != 0 ? y - glyphH : (anchor & Graphics.VCENTER) != 0 ? y - glyphH / 2 : y;
		for (int i = 0; i < s.length(); i++) {
			drawRegion(g, strip, (s.charAt(i) - '0') * glyphW, 0, glyphW, glyphH, 0, left + i * glyphW, top, Graphics.LEFT | Graphics.TOP);
		}
	}

	public static void drawNumber(Graphics g, int value, int x, int y, Image[] glyphs, int glyphW, int anchor) {
		String s = String.valueOf(Math.abs(value));
		int left = numberLeft(x, s.length() * glyphW, anchor);
		int vertical = anchor & (Graphics.TOP | Graphics.BOTTOM | Graphics.VCENTER);
		for (int i = 0; i < s.length(); i++) {
			drawImage(g, glyphs[s.charAt(i) - '0'], left + i * glyphW, y, Graphics.LEFT | (vertical == 0 ? Graphics.TOP : vertical));
		}
	}

	private static int numberLeft(int x, int width, int anchor) {
		if ((anchor & Graphics.RIGHT) != 0) {
			return x - width;
		}
		return (anchor & Graphics.HCENTER) != 0 ? x - width / 2 : x;
	}

	public static void drawOutlinedText(Graphics g, String s, int x, int y, int color, int outline, int anchor) {
		g.setFont(font);
		g.setColor(outline);
		g.drawString(s, x - 1, y, anchor);
		g.drawString(s, x + 1, y, anchor);
		g.drawString(s, x, y - 1, anchor);
		g.drawString(s, x, y + 1, anchor);
		g.setColor(color);
		g.drawString(s, x, y, anchor);
	}

	/**
	 * Splits at each separator, then wraps every piece to width pixels.
	 */
	public static String[] wrapText(String text, String sep, int width) {
		Vector lines = new Vector();
		int start = 0;
		while (text != null) {
			int end = text.indexOf(sep, start);
			String[] part = wrapText(end < 0 ? text.substring(start) : text.substring(start, end), width);
			for (int i = 0; i < part.length; i++) {
				lines.addElement(part[i]);
			}
			if (end < 0) {
				break;
			}
			start = end + sep.length();
		}
		String[] result = new String[lines.size()];
		lines.copyInto(result);
		return result;
	}

	public static String[] wrapText(String text, int width) {
		Vector lines = new Vector();
		int start = 0;
		for (int i = 1; text != null && i <= text.length(); i++) {
			if (i > start + 1 && font.stringWidth(text.substring(start, i)) > width) {
				lines.addElement(text.substring(start, i - 1));
				start = i - 1;
			}
		}
		lines.addElement(text == null ? "" : text.substring(start));
		String[] result = new String[lines.size()];
		lines.copyInto(result);
		return result;
	}

	/**
	 * A missing file gives "" (EncodedImageLoader logs it).
	 */
	public static String readText(String path) {
		try {
			return new String(new EncodedImageLoader(path).data, "UTF-8");
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * The text between begin and end, without a line break that follows begin; null when
	 * either marker is missing.
	 */
	public static String extractSection(String text, String begin, String end) {
		int from = text.indexOf(begin);
		int to = from < 0 ? -1 : text.indexOf(end, from + begin.length());
		if (to < 0) {
			return null;
		}
		from += begin.length();
		if (text.startsWith("\r\n", from)) {
			from += 2;
		}
		if (to >= from + 2 && text.startsWith("\r\n", to - 2)) {
			to -= 2;
		}
		return text.substring(from, Math.max(from, to));
	}

	/**
	 * The value of the line "key=value", or null.
	 */
	public static String extractValue(String text, String key) {
		int at = ("\n" + text).indexOf("\n" + key + "=");
		if (at < 0) {
			return null;
		}
		int end = text.indexOf('\n', at);
		return text.substring(at + key.length() + 1, end < 0 ? text.length() : end).trim();
	}

	public static String[] getStrings(String text, String key) {
		String value = extractValue(text, key);
		if (value == null) {
			return null;
		}
		Vector items = new Vector();
		int start = 0;
		for (int end; (end = value.indexOf(',', start)) >= 0; start = end + 1) {
			items.addElement(value.substring(start, end).trim());
		}
		items.addElement(value.substring(start).trim());
		String[] result = new String[items.size()];
		items.copyInto(result);
		return result;
	}

	public static int[] getInts(String text, String key) {
		String[] items = getStrings(text, key);
		int[] values = new int[items == null ? 0 : items.length];
		for (int i = 0; i < values.length; i++) {
			values[i] = Integer.parseInt(items[i]);
		}
		return values;
	}

	public static int[] append(int[] values, int value) {
		int[] result = new int[values.length + 1];
		System.arraycopy(values, 0, result, 0, values.length);
		result[values.length] = value;
		return result;
	}

	public static boolean inRect(int px, int py, int x, int y, int w, int h) {
		return px >= x && px < x + w && py >= y && py < y + h;
	}

	public static boolean intersects(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
		return x1 < x2 + w2 && x2 < x1 + w1 && y1 < y2 + h2 && y2 < y1 + h1;
	}

	/**
	 * A map region's mirror flag and quarter turns (0-3) as a Sprite transform.
	 */
	public static byte toTransform(short mirror, short turns) {
		int[] plain = {0, 5, 3, 6};
		int[] mirrored = {2, 7, 1, 4};
		return (byte) (mirror != 0 ? mirrored[turns & 3] : plain[turns & 3]);
	}
}
