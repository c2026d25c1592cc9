/*
 * Runs the save-slot screen for two slots. The constructor loads frame images and reads the slot
 * headers through GameState. update moves a wrapping selection, saves into the selected slot on
 * confirm and handles the exit key. paint draws an outer frame, the title, a highlight behind the
 * selected row, and each slot's frame with either its saved name, level and time or a numbered
 * label; busy adds a wait message at the bottom.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SaveMenu {
	public GameState engine = GameState.getInstance();
	public Image cornerImage1;
	public Image cornerImage2;
	public Image frameLine;
	public byte itemCount = 2;
	public byte selectedIndex;
	public static final InputState keyInput = InputState.getInstance();
	public boolean busy;
	public int left = 0;
	public int top = 10;
	public int width = 176;
	public int height = 168;
	/**
	 * These layout values are computed once, in declaration order, from the initial values above:
	 * contentX 10, rowY 40, innerWidth 156 and rowHeight (168 - 30) / 2 - 10 = 59. Changing left,
	 * top, width or height later does not move the rows.
	 */
	public int contentX = left + 10;
	public int rowY = top + 30;
	public int innerWidth = width - 20;
	public int rowHeight = (height - 30) / 2 - 10;
	public int rowGap = 10;

	public SaveMenu() {
		loadImages();
	}

	private void loadImages() {
		cornerImage1 = Draw.loadImage("/sys/menuElements/coner1.ps");
		cornerImage2 = Draw.loadImage("/sys/menuElements/coner2.ps");
		Draw.loadImage("/sys/menuElements/coner3.ps");
		frameLine = Draw
				.loadImage("/sys/menuElements/frameline.ps");
		Draw.loadImage("/sys/menuElements/menv3.ps");
		// paint shows only the plain slot label until slotInfoLoaded is set, so this read is
		// needed for saved details to appear.
		GameState.getInstance().loadRmsInfo();
	}

	private void releaseImages() {
		this.cornerImage1 = null;
		this.cornerImage2 = null;
		this.frameLine = null;

		this.selectedIndex = 0;
	}

	public final void update() {
		// This key clears tutorialDone when scene.counterAttack is 1 or unlockedA is set;
		// otherwise it sets shopOpen and opens an SmsPayment dialog. Either way the images are
		// dropped and the selection returns to slot 0.
		if (keyInput.isPressed(262144)) {
			if ((this.engine.scene.counterAttack == 1) || (this.engine.unlockedA)) {
				this.engine.tutorialDone = false;
			} else {
				this.engine.shopOpen = true;
				this.engine.scene.dialog = new SmsPayment();
			}
			releaseImages();
		}
		if (keyInput.isPressed(4096)
				|| keyInput.isPressed(4)) {
			if (this.selectedIndex > 0) {
				this.selectedIndex = (byte) (this.selectedIndex - 1);
			} else {
				// With itemCount 2, stepping back from slot 0 wraps to slot 1.
				this.selectedIndex = (byte) (this.itemCount - 1);
			}
		}
		if (keyInput.isPressed(8192)
				|| keyInput.isPressed(256)) {
			if (this.selectedIndex < this.itemCount - 1) {
				this.selectedIndex = (byte) (this.selectedIndex + 1);
			} else {
				this.selectedIndex = 0;
			}
		}
		if ((keyInput.isPressed(131072))
				|| (keyInput.isPressed(65536))
				|| (keyInput.isPressed(32))) {
			// The slot header (with its timestamp) and the game go to the same slot. Progress is
			// then read again so the rows show the entry just written.
			this.engine.saveRmsInfo(this.selectedIndex);
			this.engine.saveGame(this.selectedIndex);
			GameState.getInstance().loadRmsInfo();
		}
		InputState.endFrame();
	}

	public final void paint(Graphics g) {
		GameState.getInstance();
		GameState.drawFrame(g, this.cornerImage2, this.cornerImage2,
				this.frameLine, false, this.left, this.top, this.width,
				this.height, 1, 2, 8, 411487,
				34443);

		Draw.drawText(g, "请选择记录点", 88, this.top + 10, 65535, 16777215, Graphics.HCENTER | Graphics.TOP);

		g.setColor(65535);
		// The highlight is one pixel larger than a row on each side and is drawn before the row
		// frames, which are drawn over it; row i starts at rowY + i * 69.
		g.fillRoundRect(this.contentX - 1, this.rowY + this.selectedIndex
				* (this.rowHeight + this.rowGap) - 1,
				this.innerWidth + 2, this.rowHeight + 2, 6, 6);

		for (int i = 0; i < this.itemCount; i++) {
			GameState.getInstance();
			GameState.drawFrame(g, this.cornerImage1, this.cornerImage1,
					this.frameLine, false, this.contentX, this.rowY + i
							* (this.rowHeight + this.rowGap), this.innerWidth,
					this.rowHeight, 1, 1, 6, 411487,
					34443);

			g.setColor(65535);
		if (GameState.getInstance().slotInfoLoaded) {
				// A flag of 1 marks a slot that holds a save. Other slots, and every slot before
				// slotInfoLoaded is set, show only the numbered label.
				if (this.engine.rmsFlags[i] == 1) {
					String level = new StringBuffer().append(this.engine.rmsNames[i])
						.append(" 等级 ").append(this.engine.rmsLevels[i]).toString();
					// Time parts are appended without padding, so 9 minutes shows as 9, not 09.
					String date = new StringBuffer().append(this.engine.rmsYears[i]).append("/")
						.append(this.engine.rmsMonths[i]).append("/")
						.append(this.engine.rmsDays[i]).append(" ").append(this.engine.rmsHours[i])
						.append(":").append(this.engine.rmsMinutes[i]).append(":")
						.append(this.engine.rmsSeconds[i]).toString();
				g.drawString(level, 88, this.rowY + i * (this.rowHeight + this.rowGap) + 10 + Config.baselineOffset, Graphics.HCENTER | Graphics.TOP);
				// The date line sits one Draw.lineHeight below the name line.
				g.drawString(date, 88, this.rowY + i * (this.rowHeight + this.rowGap) + 10 + Draw.lineHeight + Config.baselineOffset, Graphics.HCENTER | Graphics.TOP);
				}else {
			g.drawString(new StringBuffer().append("存档").append(i + 1)
								.append(":").toString(), 88,
							this.rowY + i * (this.rowHeight + this.rowGap) + 10 + Config.baselineOffset, Graphics.HCENTER | Graphics.TOP);
			}
			} else {
			g.drawString(new StringBuffer().append("存档").append(i + 1).append(":")
						.toString(), 88, this.rowY + i
						* (this.rowHeight + this.rowGap) + 10 + Config.baselineOffset, Graphics.HCENTER | Graphics.TOP);
			}
		}

		if (this.busy) {
			g.setColor(16711680);
			g.drawString("请稍等...", 88, 205,
					Graphics.HCENTER | Graphics.BOTTOM);
		}
	}
}
