/*
 * Shows a save screen with three record slots inside a fixed frame, moves the highlight with the
 * keys and writes the game into the chosen slot. The constructor lays out the slots and loads the
 * frame images and the stored slot summaries. handleInput reacts to keys, while updateConfirm must
 * be called each frame so that, after a save, busy clears and the summaries are reloaded for
 * render. Layout fields are computed once in the constructor, so changing the frame values later
 * does not move the slots.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class RecordListMenu {
   public GameData gameState = GameData.getInstance();
   public Image corner1;
   public Image corner2;
   public Image frameLine;
   /**
    * Number of slots; the constructor divides by a literal 3 for slotHeight, so the two have to
    * stay in step.
    */
   public byte slotCount = 3;
   public byte selected;
   public static final KeyInput keyInput;
   public boolean busy;
   public int busyTimer;
   public int frameX = 32;
   public int frameY = 53;
   public int frameWidth = 176;
   public int frameHeight = 222;
   public int slotX;
   public int slotY;
   public int slotWidth;
   public int slotHeight;
   public int slotGap;

   public RecordListMenu() {
      // With the default frame this gives slots at x 42, y 83, 156 wide and (222 - 40) / 3 - 6 =
      // 54 high; three slots plus two 10-pixel gaps span 182 pixels, ending at y 265 inside the
      // frame's bottom at 275.
      this.slotX = this.frameX + 10;
      this.slotY = this.frameY + 30;
      this.slotWidth = this.frameWidth - 20;
      this.slotHeight = (this.frameHeight - 40) / 3 - 6;
      this.slotGap = 10;
      this.loadImages();
   }

   private void loadImages() {
      this.corner1 = ImageUtil.loadImage("/sys/menuElements/coner1.ps");
      this.corner2 = ImageUtil.loadImage("/sys/menuElements/coner2.ps");
      ImageUtil.loadImage("/sys/menuElements/coner3.ps");
      this.frameLine = ImageUtil.loadImage("/sys/menuElements/frameline.ps");
      ImageUtil.loadImage("/sys/menuElements/menv3.ps");
      // Loads the slot summaries so render can show them from the first frame.
      GameData.getInstance().loadRmsInfo();
   }

   private void releaseImages() {
      this.corner1 = null;
      this.corner2 = null;
      this.frameLine = null;
      // Selection goes back to the first slot.
      this.selected = 0;
   }

   public final void handleInput() {
      // While a save is settling, every key is ignored and the keys are not cleared.
      if(this.busy) {
         return;
      }

      if(keyInput.isPressed(262144)) {
         // In the field's store (state 1), or once saving is unlocked, the menu just closes.
         // Otherwise the instant-save purchase is offered through the SMS dialog.
         byte state = this.gameState.scene.state;
         if(state == 1 || this.gameState.soundOn) {
            this.gameState.isEnding = false;
         } else {
            this.gameState.isTouched = true;
            this.gameState.scene.dialog = new SmsDialog();
         }

         this.releaseImages();
      }

      if(keyInput.isPressed(4096) || keyInput.isPressed(4)) {
         // Up from the first slot wraps to the last one, and down from the last wraps to the
         // first.
         if(this.selected > 0) {
            --this.selected;
         } else {
            this.selected = (byte)(this.slotCount - 1);
         }
      }

      if(keyInput.isPressed(8192) || keyInput.isPressed(256)) {
         if(this.selected < this.slotCount - 1) {
            ++this.selected;
         } else {
            this.selected = 0;
         }
      }

      if(keyInput.isPressed(131072) || keyInput.isPressed(65536) || keyInput.isPressed(32)) {
         // Writes the slot summary, then the save. busy blocks further input until updateConfirm
         // finishes waiting.
         this.gameState.saveRmsInfo(this.selected);
         this.gameState.saveGame(this.selected);
         this.busy = true;
      }

      KeyInput.clearKeys();
   }

   // Waits a few frames after a slot was chosen, then reloads the record info.
   public final void updateConfirm() {
      if(this.busy) {
         // busyTimer counts five calls before busy is cleared, so input stays blocked until the
         // sixth call after the save.
         if(this.busyTimer < 5) {
            ++this.busyTimer;
            return;
         }

         this.busy = false;
         this.busyTimer = 0;
         GameData.getInstance().loadRmsInfo();
      }

   }

   public final void render(Graphics g) {
      GameData.getInstance();
      GameData.drawFrame(g, this.corner2, this.corner2, this.frameLine, false, this.frameX, this.frameY, this.frameWidth, this.frameHeight, 1, 2, 8, 411487, 34443);
      g.setColor('\uffff');
      g.drawString("请选择记录点", 120, this.frameY + 10, 17);
      g.setColor('\uffff');
      // The highlight is a rounded rectangle 1 pixel larger than the selected slot, drawn before
      // the slot frames: for selected 2 its top is at 83 + 2 * 64 - 1 = 210.
      g.fillRoundRect(this.slotX - 1, this.slotY + this.selected * (this.slotHeight + this.slotGap) - 1, this.slotWidth + 2, this.slotHeight + 2, 6, 6);
      int slot = 0;

      while(true) {
         if(slot >= this.slotCount) {
            return;
         }

         GameData.getInstance();
         GameData.drawFrame(g, this.corner1, this.corner1, this.frameLine, false, this.slotX, this.slotY + slot * (this.slotHeight + this.slotGap), this.slotWidth, this.slotHeight, 1, 1, 6, 411487, 34443);
         g.setColor('\uffff');
         // Details appear only with slotInfoLoaded and slot flag 1. Other slots show a numbered
         // label starting at 1.
         if(GameData.getInstance().slotInfoLoaded) {
            if(this.gameState.rmsFlags[slot] == 1) {
               String title = this.gameState.rmsNames[slot] + " 等级 " + this.gameState.rmsLevels[slot];
               String time = this.gameState.rmsYears[slot] + "/" + this.gameState.rmsMonths[slot] + "/" + this.gameState.rmsDays[slot] + " " + this.gameState.rmsHours[slot] + ":" + this.gameState.rmsMinutes[slot] + ":" + this.gameState.rmsSeconds[slot];
               // The summary line sits 8 pixels into the slot and the timestamp one font height
               // below it, both at x 120, the middle of the 240-pixel screen.
               g.drawString(title, 120, this.slotY + slot * (this.slotHeight + this.slotGap) + 8 + Config.textOffsetY, 17);
               g.drawString(time, 120, this.slotY + slot * (this.slotHeight + this.slotGap) + 8 + ImageUtil.fontHeight + Config.textOffsetY, 17);
            } else {
               g.drawString("存档" + (slot + 1) + ":", 120, this.slotY + slot * (this.slotHeight + this.slotGap) + 8 + Config.textOffsetY, 17);
            }
         } else {
            g.drawString("存档" + (slot + 1) + ":", 120, this.slotY + slot * (this.slotHeight + this.slotGap) + 8 + Config.textOffsetY, 17);
         }

         ++slot;
      }
   }

   static {
      keyInput = KeyInput.getInstance();
   }
}
