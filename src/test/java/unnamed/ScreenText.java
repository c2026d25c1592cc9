/*
 * Captures what a screen paints instead of drawing it: text calls are kept as strings in draw
 * order and drawRegion calls as their source and target numbers, while images, shapes and fills
 * are dropped. Tests get a capture from now(), which paints the current screen into a fresh
 * instance, and then check it with shows for a whole string or joined for a substring spread
 * across pieces. Color, font and clip are stored so a screen that reads them back gets what it
 * set; translation is ignored and always reads 0.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A Graphics that paints nothing and keeps what a screen draws on it: its strings and its
 * image regions, so a test can read what the screen shows.
 */
final class ScreenText extends Graphics {
	final Vector strings = new Vector();
	/** One int[] {sx, sy, sw, sh, transform, x, y} per drawRegion. */
	final Vector regions = new Vector();
	private int color;
	/**
	 * The clip starts as the full 240 by 320 area until a screen sets it; clipRect leaves it
	 * unchanged.
	 */
	private int clipX, clipY, clipW = 240, clipH = 320;
	private Font font = Font.getDefaultFont();

	/** What the current screen paints now; a screen that changes under the paint is painted again. */
	static ScreenText now() {
		for (int i = 0;; i++) {
			// A fresh capture on each try keeps the strings of a paint that threw out of the
			// returned result.
			ScreenText g = new ScreenText();
			try {
				Phone.screen().paint(g);
				return g;
			} catch (RuntimeException e) {
				// Gives up after 21 tries, one frame apart, rethrowing the last failure.
				if (i == 20) {
					throw e;
				}
				Phone.frames(1);
			}
		}
	}

	/** Polls the screen until it shows text, for at most millis. */
	static ScreenText waitFor(String text, long millis) {
		long end = System.currentTimeMillis() + millis;
		ScreenText g = now();
		while (!g.shows(text) && System.currentTimeMillis() < end) {
			Phone.sleep(5);
			g = now();
		}
		// Returns the last capture even when time ran out, so callers still assert on shows.
		return g;
	}

	boolean shows(String text) {
		// Matches a drawn string exactly; text split over several draw calls, or part of a longer
		// string, needs joined().
		return strings.contains(text);
	}

	/** All strings in the order drawn, without separators. */
	String joined() {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < strings.size(); i++) {
			sb.append(strings.elementAt(i));
		}
		return sb.toString();
	}

	public String toString() {
		return strings.toString();
	}

	public void drawString(String s, int x, int y, int anchor) {
		strings.addElement(s);
	}

	public void drawSubstring(String s, int offset, int len, int x, int y, int anchor) {
		// Keeps only the drawn slice: offset 2 and len 3 on "abcdefg" give "cde".
		strings.addElement(s.substring(offset, offset + len));
	}

	public void drawChar(char c, int x, int y, int anchor) {
		strings.addElement(String.valueOf(c));
	}

	public void drawChars(char[] data, int offset, int length, int x, int y, int anchor) {
		strings.addElement(new String(data, offset, length));
	}

	public void drawRegion(Image img, int sx, int sy, int sw, int sh, int transform, int x, int y, int anchor) {
		regions.addElement(new int[] {sx, sy, sw, sh, transform, x, y});
	}

	public void drawImage(Image img, int x, int y, int anchor) {
	}

	public void drawRGB(int[] rgb, int offset, int scanlength, int x, int y, int width, int height, boolean alpha) {
	}

	public void drawLine(int x1, int y1, int x2, int y2) {
	}

	public void drawRect(int x, int y, int w, int h) {
	}

	public void drawRoundRect(int x, int y, int w, int h, int aw, int ah) {
	}

	public void drawArc(int x, int y, int w, int h, int start, int angle) {
	}

	public void fillRect(int x, int y, int w, int h) {
	}

	public void fillRoundRect(int x, int y, int w, int h, int aw, int ah) {
	}

	public void fillArc(int x, int y, int w, int h, int start, int angle) {
	}

	public void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3) {
	}

	public void copyArea(int x, int y, int w, int h, int dx, int dy, int anchor) {
	}

	public void setColor(int rgb) {
		// Drops the alpha byte: 0xFF123456 reads back as 0x123456.
		color = rgb & 0xFFFFFF;
	}

	public void setColor(int r, int g, int b) {
		color = (r << 16) | (g << 8) | b;
	}

	public int getColor() {
		return color;
	}

	public void setGrayScale(int v) {
		setColor(v, v, v);
	}

	public void setFont(Font f) {
		font = f;
	}

	public Font getFont() {
		return font;
	}

	public void setClip(int x, int y, int w, int h) {
		clipX = x;
		clipY = y;
		clipW = w;
		clipH = h;
	}

	public void clipRect(int x, int y, int w, int h) {
	}

	public int getClipX() {
		return clipX;
	}

	public int getClipY() {
		return clipY;
	}

	public int getClipWidth() {
		return clipW;
	}

	public int getClipHeight() {
		return clipH;
	}

	public void translate(int x, int y) {
	}

	public int getTranslateX() {
		return 0;
	}

	public int getTranslateY() {
		return 0;
	}

	public void setStrokeStyle(int style) {
	}

	public int getStrokeStyle() {
		return SOLID;
	}

	public int getDisplayColor(int rgb) {
		return rgb;
	}
}
