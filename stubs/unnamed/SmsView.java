package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Stand-in for the handset's SMS billing SDK, which cannot be had. It shows a plain prompt and
 * never bills: confirm or send ends in host.onFail() (unpaid), back ends in host.onCancel().
 * Only test code sets paid, to follow the paid path.
 */
public final class SmsView {
	static boolean paid;
	private final int width, height, okKey, backKey;
	private final SmsDialog host;
	private int index;

	public SmsView(int width, int height, int upKey, int downKey, int okKey, int backKey, SmsDialog host) {
		this.width = width;
		this.height = height;
		this.okKey = okKey;
		this.backKey = backKey;
		this.host = host;
	}

	public final void load(String path, int index) {
		this.index = index;
	}

	public final void send() {
		if (paid) {
			host.onSuccess();
		} else {
			host.onFail();
		}
	}

	/** key is the key state mask; up and down have nothing to choose here. */
	public final void handleKey(int key) {
		if ((key & okKey) != 0) {
			send();
		} else if ((key & backKey) != 0) {
			host.onCancel();
		}
	}

	public final void paint(Graphics g) {
		g.setColor(0);
		g.fillRect(20, height / 2 - 40, width - 40, 80);
		g.setColor(0xFFFFFF);
		g.drawRect(20, height / 2 - 40, width - 40, 80);
		g.drawString("SMS #" + index, width / 2, height / 2 - 30, Graphics.HCENTER | Graphics.TOP);
		g.drawString("OK / Back", width / 2, height / 2 + 10, Graphics.HCENTER | Graphics.TOP);
	}
}
