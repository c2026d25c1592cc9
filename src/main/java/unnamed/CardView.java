/*
 * Shows one party member's card and lets the player spend that member's keys on attack, defense
 * and speed. tick polls InputState: state 0 browses GameState.party with wrap-around, and states 1
 * to 3 move keys one at a time between the member's keys and a pending pool. Confirming hands the
 * pools to applyPending, while cancelling or dropping back to state 0 refunds them. paint draws
 * the card, with a slide-in when the selection changes, then drawCardStats and drawBars lay out
 * the stat rows. Both of those cut slices from the list image that init loads into
 * menu.spareImage.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class CardView {
	/**
	 * Shared with the owning menu, which supplies the images, blinkFrame and drawing helpers and
	 * receives the loaded list image and the active flag.
	 */
	public MenuPanel menu;
	/**
	 * Index into GameState.party. It changes only in state 0 and wraps at both ends, so with 3
	 * members, stepping back from 0 gives 2.
	 */
	private byte selectedIndex;
	/**
	 * 0 browses members. 1, 2 and 3 edit the attack, defense and speed pools in that order.
	 */
	private byte state;
	/**
	 * Keys taken from party[selectedIndex].keys for attack and not yet applied. Each unit is one
	 * key, so keys plus the three pools stays constant while editing.
	 */
	private int pendingAttack;
	private int pendingDefense;
	private int pendingSpeed;
	private InputState keyInput = InputState.getInstance();
	/**
	 * Horizontal blink shift of the two card arrows. It comes from blinkFrame in state 0 and is 0
	 * otherwise, so the arrows stop moving while a pool is edited.
	 */
	public int arrowOffset = 0;
	/**
	 * Index of the card shown before the selection changed, or -1 when no slide is running; paint
	 * sets it to the current index when it finds -1.
	 */
	public int lastIndex = -1;
	/**
	 * Growth of the slide clip, raised by 5 on each painted frame of a slide.
	 */
	public int animStep = 0;
	/**
	 * Reset to 66 on every paint and passed as the x of drawCardStats; panelTop likewise takes the
	 * y given to paint.
	 */
	public int barsX;
	public int panelTop;
	/**
	 * Left edge of the card image; the lower stat panel and drawBars also align to it.
	 */
	public int startX = 10;

	public CardView(MenuPanel menu) {
		this.menu = menu;
	}

	private void loadListImage() {
		this.menu.spareImage = Draw.loadImage("/sys/menuElements/list1.ps");
	}

	/**
	 * Loads the list strip into menu.spareImage, the image from which drawCardStats and drawBars
	 * cut their ten rows.
	 */
	public final void init() {
		loadListImage();
	}

	/**
	 * Handles one frame of key presses: the state switch first, then the confirm and cancel checks
	 * shared by states 1 to 3, and InputState.endFrame as the last call, after every isPressed of
	 * this tick.
	 */
	public final void tick() {
		switch (this.state) {
		case 0:
			if ((this.keyInput.isPressed(8192))
					|| (this.keyInput.isPressed(131072))
					|| (this.keyInput.isPressed(256))
					|| (this.keyInput.isPressed(65536))
					|| (this.keyInput.isPressed(32))) {
				// Any of these keys starts editing the attack pool of the shown member.
				this.state = 1;
			}
			if ((this.keyInput.isPressed(262144))
					|| (this.keyInput.isPressed(4096))
					|| (this.keyInput.isPressed(4))) {
				// Clears the menu's active flag; only the browsing state handles this key.
				this.menu.active = false;
			}
			if ((this.keyInput.isPressed(16384))
					|| (this.keyInput.isPressed(16))) {
				if (this.selectedIndex > 0) {
					this.selectedIndex = (byte) (this.selectedIndex - 1);
				} else {
					this.selectedIndex = (byte) (GameState.party.length - 1);
				}
			}
			if ((this.keyInput.isPressed(32768))
					|| (this.keyInput.isPressed(64))) {
				if (this.selectedIndex < GameState.party.length - 1) {
					this.selectedIndex = (byte) (this.selectedIndex + 1);
				} else
					this.selectedIndex = 0;
			}
			break;
		case 1:
			if ((this.keyInput.isPressed(8192))
					|| (this.keyInput.isPressed(131072))
					|| (this.keyInput.isPressed(256))
					|| (this.keyInput.isPressed(65536))
					|| (this.keyInput.isPressed(32))) {
				this.state = 2;
			}
			if ((this.keyInput.isPressed(4096))
					|| (this.keyInput.isPressed(4))) {
				this.state = 0;
			}
			// One press moves one key into the pool, and only while the member still has one, so
			// keys never drop below zero.
			if (((this.keyInput.isPressed(32768)) || (this.keyInput
					.isPressed(64)))
					&& (GameState.party[this.selectedIndex].keys > 0)) {
				this.pendingAttack += 1;
				GameState.party[this.selectedIndex].keys -= 1;
			}
			// The reverse move is limited by the pool, so a pool never goes negative and only
			// returns keys it took.
			if (((this.keyInput.isPressed(16384)) || (this.keyInput
					.isPressed(16)))
					&& (this.pendingAttack > 0)) {
				this.pendingAttack -= 1;
				GameState.party[this.selectedIndex].keys += 1;
			}
			break;
		case 2:
			// Only two of the forward keys lead on to speed; state 3 has no forward step.
			if ((this.keyInput.isPressed(8192))
					|| (this.keyInput.isPressed(256))) {
				this.state = 3;
			}
			if ((this.keyInput.isPressed(4096))
					|| (this.keyInput.isPressed(4))) {
				this.state = 1;
			}
			if (((this.keyInput.isPressed(32768)) || (this.keyInput
					.isPressed(64)))
					&& (GameState.party[this.selectedIndex].keys > 0)) {
				this.pendingDefense += 1;
				GameState.party[this.selectedIndex].keys -= 1;
			}
			if (((this.keyInput.isPressed(16384)) || (this.keyInput
					.isPressed(16)))
					&& (this.pendingDefense > 0)) {
				this.pendingDefense -= 1;
				GameState.party[this.selectedIndex].keys += 1;
			}
			break;
		case 3:
			if ((this.keyInput.isPressed(4096))
					|| (this.keyInput.isPressed(4))) {
				this.state = 2;
			}
			if (((this.keyInput.isPressed(32768)) || (this.keyInput
					.isPressed(64)))
					&& (GameState.party[this.selectedIndex].keys > 0)) {
				this.pendingSpeed += 1;
				GameState.party[this.selectedIndex].keys -= 1;
			}
			if (((this.keyInput.isPressed(16384)) || (this.keyInput
					.isPressed(16)))
					&& (this.pendingSpeed > 0)) {
				this.pendingSpeed -= 1;
				GameState.party[this.selectedIndex].keys += 1;
			}
			break;
		default:
			break;
		}
		// selectedIndex only changes in state 0, so pending points always belong to
		// party[selectedIndex] at this point.
		if (this.state != 0) {
			// Confirm: applyPending turns the pools into stat gains. The keys were already taken
			// from the member as each point was added, so nothing is deducted here.
			if ((this.keyInput.isPressed(
					65536))
					|| (this.keyInput.isPressed(32))
					|| (this.keyInput.isPressed(131072))) {
				applyPending(GameState.party[this.selectedIndex]);
				this.state = 0;
			}
			// Cancel with points pending returns every pooled point to keys. For example, 2+1+0
			// pending and 3 keys gives 5 keys, then browsing resumes.
			if ((this.keyInput
					.isPressed(262144))
					&& (this.pendingAttack + this.pendingDefense + this.pendingSpeed > 0)) {
				GameState.party[this.selectedIndex].keys = (this.pendingAttack
						+ this.pendingDefense + this.pendingSpeed + GameState.party[this.selectedIndex].keys);
				this.pendingSpeed = (this.pendingDefense = this.pendingAttack = 0);
				this.state = 0;
			}
		} else if (this.pendingAttack + this.pendingDefense + this.pendingSpeed > 0) {
			GameState.party[this.selectedIndex].keys = (this.pendingAttack
					+ this.pendingDefense + this.pendingSpeed + GameState.party[this.selectedIndex].keys);
			this.pendingSpeed = (this.pendingDefense = this.pendingAttack = 0);
			this.state = 0;
		}

		InputState.endFrame();
	}

	/**
	 * Multipliers depend on actor.counter: 0 gives 2/2/2, 1 gives 3/2/1, 2 gives 1/2/3. For
	 * example, 2 attack points on counter 1 raise speedLimit by 6. For any other counter no field
	 * changes, yet the pools are still zeroed and the keys stay spent.
	 */
	private void applyPending(Actor actor) {
		if (actor.counter == 0) {
			actor.speedLimit += (this.pendingAttack * 2);
			actor.range += (this.pendingDefense * 2);
			actor.reload += (this.pendingSpeed * 2);
		}
		if (actor.counter == 1) {
			actor.speedLimit += (this.pendingAttack * 3);
			actor.range += (this.pendingDefense * 2);
			actor.reload += (this.pendingSpeed * 1);
		}
		if (actor.counter == 2) {
			actor.speedLimit += (this.pendingAttack * 1);
			actor.range += (this.pendingDefense * 2);
			actor.reload += (this.pendingSpeed * 3);
		}
		// Zeroing here keeps the refund branch from returning the same points as keys in a later
		// tick.
		this.pendingSpeed = (this.pendingDefense = this.pendingAttack = 0);
	}

	public final void release() {
		this.menu.updateRegions();
	}

	/**
	 * Draws the arrows and stats first and the card image last, so a slide clip set partway
	 * through only affects the card drawn after it.
	 */
	public final void paint(Graphics g, int startItemY) {
		this.barsX = 66;
		this.panelTop = startItemY;

		if (this.state == 0) {
			this.arrowOffset = this.menu.blinkFrame();
		} else {
			this.arrowOffset = 0;
		}

    // The two arrows sit under the card, 12 px either side of its centre, and move toward the
    // centre as arrowOffset grows. The right one is the same image drawn with transform 2.
    Draw.drawImage(g,this.menu.arrowLeft,this.startX + (this.menu.itemImages[this.selectedIndex].getWidth() >> 1) - 12 + this.arrowOffset,this.panelTop + 10 + this.menu.itemImages[this.selectedIndex].getHeight(),Graphics.RIGHT|Graphics.TOP);
    Draw.drawRegion(g,this.menu.arrowLeft,0,0,this.menu.arrowLeft.getWidth(),this.menu.arrowLeft.getHeight(),2,this.startX + (this.menu.itemImages[this.selectedIndex].getWidth() >> 1) + 12 - this.arrowOffset,this.panelTop + 10 + this.menu.itemImages[this.selectedIndex].getHeight(),Graphics.LEFT|Graphics.TOP);
    drawCardStats(g, GameState.party[this.selectedIndex], this.barsX, this.panelTop, 70, 10);
    this.menu.drawArrows(g, true, true);

		byte cur = this.selectedIndex;
		// The first paint after a finished slide records the current index, so no slide runs for
		// it.
		if (this.lastIndex == -1) {
			this.lastIndex = cur;
		}
		// slide the new card in over the previous one
		if (this.lastIndex != cur) {
      // The old card is drawn unclipped underneath the incoming one.
      Draw.drawImage(g,this.menu.itemImages[this.lastIndex],this.startX,this.panelTop + 5,Graphics.LEFT|Graphics.TOP);
			// The new card shows through a clip at (startX+15, panelTop+10) that grows 10 px wide
			// and 15 px high per frame. With a 60 px card, animStep runs 0 to 25 over six clipped
			// frames, and the seventh resets to no slide.
			if (this.animStep < this.menu.itemImages[cur].getWidth() >> 1) {
				g.setClip(this.startX + 15, this.panelTop + 10, this.animStep * 2, this.animStep * 3);
				this.animStep += 5;
			} else {
				this.lastIndex = -1;
				this.animStep = 0;
			}

		}
    // Drawn last so that, during a slide, it appears only inside the clip, on top of the old card.
    Draw.drawImage(g,this.menu.itemImages[this.selectedIndex],this.startX,this.panelTop + 5,Graphics.LEFT|Graphics.TOP);

	}

	/**
	 * Draws the upper stat panel: label slices from spareImage rows 0 to 3, seven actor values as
	 * number bars right of the labels, and three framed gauges with their fills. It then draws
	 * spareImage row 4 with the attribute bar, a tiled divider line, and finally drawBars below
	 * it.
	 */
	private void drawCardStats(Graphics g, Actor actor, int x, int y,
			int barWidth, int spacing) {
		int health = actor.health;
		int armor = actor.armor;
		int shield = actor.shield;
		int stamina = actor.stamina;
		int power = actor.power;
		int lives = actor.lives;
		int energy = actor.energy;

		// Number of middle tiles between the two gauge end caps. With barWidth 70 and a 6 px
		// hpFrame1, (70 - 12) >> 2 gives 14; the subtraction binds before the shift.
		int segments = barWidth - this.menu.hpFrame1.getWidth() * 2 >> 2;

		int spacerA = 0;
		int spacerB = 0;
        int spareWidth = this.menu.spareImage.getWidth();
        // spareImage is a vertical strip of ten equal rows: rows 0 to 3 are drawn here, row 4
        // below the gauges, and rows 5 to 9 in drawBars.
        int spareRow = this.menu.spareImage.getHeight() / 10;
		for (int row = 0; row < 4; row++) {
      Draw.drawRegion(g,this.menu.spareImage,0,row * spareRow,spareWidth,spareRow,0,x - 10,y + 40 + row * (this.menu.hpFrame1.getHeight() + spacing) - 15,Graphics.LEFT|Graphics.BOTTOM);
		}
		int textX = x + spareWidth + 30;
		// rowTop works out to y + 10, and each following number row is one gauge height plus
		// spacing lower.
		int rowTop = y + 40 - 15 - 15;
		int rowStep = this.menu.hpFrame1.getHeight() + spacing;
    // frameNm is split into 11 equal cells, and cell 10 is drawn between each pair of values.
    byte cellWidth = (byte) (this.menu.frameNm.getWidth() / 11);
    byte cellHeight = (byte) this.menu.frameNm.getHeight();

    Draw.drawBar(g,health,textX - 5,rowTop,this.menu.frameNm2,8,6,Graphics.RIGHT|Graphics.TOP);
    Draw.drawRegion(g,this.menu.frameNm,10 * cellWidth,0,cellWidth,cellHeight,0,textX,rowTop + rowStep,Graphics.HCENTER|Graphics.TOP);
    Draw.drawBar(g,armor,textX - 5,rowTop + rowStep,this.menu.frameNm,6,6,Graphics.RIGHT|Graphics.TOP);
    Draw.drawBar(g,shield,textX + 5,rowTop + rowStep,this.menu.frameNm,6,6,Graphics.LEFT|Graphics.TOP);

    Draw.drawRegion(g,this.menu.frameNm,10 * cellWidth,0,cellWidth,cellHeight,0,textX,rowTop + 2 * rowStep,Graphics.HCENTER|Graphics.TOP);
    Draw.drawBar(g,stamina,textX - 5,rowTop + 2 * rowStep,this.menu.frameNm,6,6,Graphics.RIGHT|Graphics.TOP);
    Draw.drawBar(g,power,textX + 5,rowTop + 2 * rowStep,this.menu.frameNm,6,6,Graphics.LEFT|Graphics.TOP);

    Draw.drawRegion(g,this.menu.frameNm,10 * cellWidth,0,cellWidth,cellHeight,0,textX,rowTop + 3 * rowStep,Graphics.HCENTER|Graphics.TOP);
    Draw.drawBar(g,lives,textX - 5,rowTop + 3 * rowStep,this.menu.frameNm,6,6,Graphics.RIGHT|Graphics.TOP);
    Draw.drawBar(g,energy,textX + 5,rowTop + 3 * rowStep,this.menu.frameNm,6,6,Graphics.LEFT|Graphics.TOP);

		int barOffset = spareWidth;

		// Each gauge is a left cap, segments middle tiles and a right cap drawn from hpFrame1 with
		// transform 2. The three gauges are one frame height plus spacing apart.
		Draw.drawImage(g, this.menu.hpFrame1, x + barOffset,
				y - 5 + 40, Graphics.LEFT | Graphics.TOP);
		Draw.drawImage(g, this.menu.hpFrame1, x + barOffset,
				y - 5 + 40 + this.menu.hpFrame1.getHeight() + spacing,
				Graphics.LEFT | Graphics.TOP);
		Draw.drawImage(g, this.menu.hpFrame1, x + barOffset,
				y - 5 + 40 + 2 * (this.menu.hpFrame1.getHeight() + spacing),
				Graphics.LEFT | Graphics.TOP);

		for (int seg = 0; seg < segments; seg++) {
			Draw.drawImage(
					g,
					this.menu.hpFrame2,
					x + barOffset + this.menu.hpFrame1.getWidth() + seg * this.menu.hpFrame2.getWidth(), y - 5 + 40,
					Graphics.LEFT | Graphics.TOP);
			Draw.drawImage(
					g,
					this.menu.hpFrame2,
					x + barOffset + this.menu.hpFrame1.getWidth() + seg * this.menu.hpFrame2.getWidth(), y - 5 + 40
							+ this.menu.hpFrame2.getHeight() + spacing,
					Graphics.LEFT | Graphics.TOP);
			Draw.drawImage(
					g,
					this.menu.hpFrame2,
					x + barOffset + this.menu.hpFrame1.getWidth() + seg * this.menu.hpFrame2.getWidth(), y - 5 + 40
							+ 2 * (this.menu.hpFrame2.getHeight() + spacing),
					Graphics.LEFT | Graphics.TOP);
		}

    Draw.drawRegion(g,this.menu.hpFrame1,0,0,this.menu.hpFrame1.getWidth(),this.menu.hpFrame1.getHeight(),2,x + barOffset + this.menu.hpFrame1.getWidth() + segments * this.menu.hpFrame2.getWidth(),y - 5 + 40,Graphics.LEFT|Graphics.TOP);
    Draw.drawRegion(g,this.menu.hpFrame1,0,0,this.menu.hpFrame1.getWidth(),this.menu.hpFrame1.getHeight(),2,x + barOffset + this.menu.hpFrame1.getWidth() + segments * this.menu.hpFrame2.getWidth(),y - 5 + 40 + this.menu.hpFrame2.getHeight() + spacing,Graphics.LEFT|Graphics.TOP);
    Draw.drawRegion(g,this.menu.hpFrame1,0,0,this.menu.hpFrame1.getWidth(),this.menu.hpFrame1.getHeight(),2,x + barOffset + this.menu.hpFrame1.getWidth() + segments * this.menu.hpFrame2.getWidth(),y - 5 + 40 + 2 * (this.menu.hpFrame2.getHeight() + spacing),Graphics.LEFT|Graphics.TOP);

		// Fill widths span barWidth - 12 px, which is 58 with barWidth 70, so armor 29 of shield
		// 58 fills 29 px. Equal values, both zero included, give a full bar; otherwise the second
		// value is the divisor and must be nonzero.
		int filledA = armor == shield ? barWidth - 12 : (armor * (barWidth - 12)) / shield;
		int spacerC = 0;
		int filledB = stamina == power ? barWidth - 12 : (stamina * (barWidth - 12)) / power;
		int spacerD = 0;
		int filledC = lives == energy ? barWidth - 12 : (lives * (barWidth - 12)) / energy;

		g.setColor(16711680);
		// Fills start 6 px into the gauge, 3 px below its top, and are 2 px tall.
		g.fillRect(x + barOffset + 6, y + 40 - 5 + 3, filledA, 2);

		g.setColor(2818210);
		g.fillRect(x + barOffset + 6, y + 40 - 5 + this.menu.hpFrame2.getHeight() + spacing + 3, filledB, 2);

		g.setColor(65280);
		g.fillRect(x + barOffset + 6, y + 40 - 5 + 2 * (this.menu.hpFrame2.getHeight() + spacing) + 3, filledC, 2);

		// The lower panel begins 100 px below y.
		int barY = y + 100;
    Draw.drawRegion(g,this.menu.spareImage,0,4 * spareRow,spareWidth,spareRow,0,this.startX,barY,Graphics.LEFT|Graphics.BOTTOM);
    this.menu.drawAttrBar(g,actor,this.startX + 40,barY + 3,24,36);
		// Divider tiles run from both sides toward x 88: from the left starting after
		// cornerImage1, and back from 176 minus its width. A corner width of 8 gives (80 >> 2) + 1
		// = 21 tiles per side.
		int tileCount = (88 - this.menu.cornerImage1.getWidth() >> 2) + 1;

		int tileY = barY + 5;
		for (int t = 0; t < tileCount; t++) {
			Draw.drawRegion(
					g,
					this.menu.frameLine,
					0,
					0,
					this.menu.frameLine.getWidth(),
					this.menu.frameLine.getHeight(),
					3,
					this.menu.cornerImage1.getWidth()
							+ t * this.menu.frameLine.getWidth(), tileY,
					Graphics.LEFT | Graphics.TOP);
			Draw.drawRegion(
					g,
					this.menu.frameLine,
					0,
					0,
					this.menu.frameLine.getWidth(),
					this.menu.frameLine.getHeight(),
					3,
					176
							- this.menu.cornerImage1.getWidth() - t
							* this.menu.frameLine.getWidth(), tileY,
					Graphics.RIGHT | Graphics.TOP);
		}

		drawBars(g, actor, this.startX, tileY + 5);
	}

	/**
	 * Draws the editable rows: spareImage rows 5 to 8 as labels 13 px apart, row 9 beside the keys
	 * row, and arrows around the attack, defense and speed values. Then each derived stat from
	 * GameState appears beside its pending pool, followed by keys, the coin image and gold.
	 */
	private void drawBars(Graphics g, Actor actor, int x, int y) {
		// Shows GameState's computed attack, defense and speed; pending points are drawn in their
		// own column and are not added in.
		int attackPower = GameState.getInstance().getAttack(actor);
		int defensePower = GameState.getInstance().getDefense(actor);
		int speed = GameState.getInstance().getSpeed(actor);
		int keysCount = actor.keys;
		int labelX = x + 45 + 25;
		int valueX = labelX + 35;

		for (int row = 0; row < 4; row++) {
			int width = this.menu.spareImage.getWidth();
			int rowH = this.menu.spareImage.getHeight() / 10;
      Draw.drawRegion(g,this.menu.spareImage,0,(5 + row) * rowH,width,rowH,0,x,y + row * 13,Graphics.LEFT|Graphics.TOP);
      Draw.drawRegion(g,this.menu.spareImage,0,9 * rowH,width,rowH,0,x + width - 4,y + 39,Graphics.LEFT|Graphics.TOP);

			if (row != 3) {
				// The row whose pool is being edited (state equals row + 1) gets arrows that blink
				// outward. Row 3, the keys row, never has arrows.
				if (state != row + 1) {
          Draw.drawRegion(g,this.menu.arrowRight,0,0,this.menu.arrowRight.getWidth(),this.menu.arrowRight.getHeight(),6,labelX,y + row * 13,Graphics.LEFT|Graphics.TOP);
          Draw.drawRegion(g,this.menu.arrowRight,0,0,this.menu.arrowRight.getWidth(),this.menu.arrowRight.getHeight(),5,valueX,y + row * 13,Graphics.LEFT|Graphics.TOP);
				} else {
          Draw.drawRegion(g,this.menu.arrowRight,0,0,this.menu.arrowRight.getWidth(),this.menu.arrowRight.getHeight(),6,labelX - this.menu.blinkFrame(),y + row * 13,Graphics.LEFT|Graphics.TOP);
          Draw.drawRegion(g,this.menu.arrowRight,0,0,this.menu.arrowRight.getWidth(),this.menu.arrowRight.getHeight(),5,valueX + this.menu.blinkFrame(),y + row * 13,Graphics.LEFT|Graphics.TOP);
				}
			}
		}

		// With startX 10, labelX is 80 and valueX is 115, so the pending column sits at (195 >> 1)
		// + 6 = 103, between the arrows.
		int valueColumn = (labelX + valueX >> 1) + 6;

		Draw.drawBar(g, attackPower, x + 45, y + 0 + 3, this.menu.frameNm1,8, 6, 0x1);
		Draw.drawBar(g, this.pendingAttack, valueColumn, y + 0 + 3, this.menu.frameNm1,8, 6, 0x1);

		Draw.drawBar(g, defensePower, x + 45, y + 13 + 3, this.menu.frameNm1,8, 6, 0x1);
		Draw.drawBar(g, this.pendingDefense, valueColumn, y + 13 + 3, this.menu.frameNm1,8, 6, 0x1);

		Draw.drawBar(g, speed, x + 45, y + 26 + 3, this.menu.frameNm1,8, 6, 0x1);
		Draw.drawBar(g,this.pendingSpeed, valueColumn, y +26+ 3, this.menu.frameNm1,8, 6, 0x1);

		Draw.drawBar(g, keysCount, x + 45 + 30, y + 39 + 3, this.menu.frameNm1, 8, 6, 0x1);
		this.menu.coinRegions.drawCoins(g, 0, valueX - 10, y + 55, false);
		Draw.drawBar(g, GameState.getInstance().gold, valueX + 30, y + 39 + 3,this.menu.frameNm1, 8, 6, 0x1);
	}
}
