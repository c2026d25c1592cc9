/*
 * Runs one SMS order dialog and records how it ended. start builds an SmsDialog that reports back
 * through onSuccess, onFailure or onCancel. Each callback clears active and GameState.smsRunning,
 * restores the KeyInput session when the game is online and SMS-ready, and sets succeeded or
 * failed. draw and handleKey forward to the dialog only while active.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class SmsOrder {
   /**
    * start clears neither flag, so both keep the results of an earlier order.
    */
   public boolean succeeded;
   public boolean failed;
   public SmsDialog dialog;
   public boolean active;

   /**
    * Exceptions from building or loading the dialog are only printed, which can leave active and
    * smsRunning unset. The dialog starts immediately only when Settings.swapSoftKeys is set.
    */
   public final void start(int index) {
      try {
         if(GameState.getInstance().online && GameState.getInstance().smsReady) {
            KeyInput.getInstance().reset();
         }

         this.dialog = new SmsDialog(128, 160, 4096, 8192, 131072, 262144, this);
         this.dialog.load("/sys/1.sms", index);
         this.active = true;
         GameState.getInstance().smsRunning = true;
         if(Settings.swapSoftKeys) {
            this.dialog.start();
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   public final void onFailure() {
      if(GameState.getInstance().online && GameState.getInstance().smsReady) {
         KeyInput.getInstance().setSession(GameState.getInstance().sessionId, GameState.getInstance().sessionKey);
      }

      System.out.println("fail");
      GameState.getInstance().smsRunning = false;
      this.failed = true;
      this.active = false;
   }

   public final void onSuccess() {
      System.out.println("success");
      if(GameState.getInstance().online && GameState.getInstance().smsReady) {
         KeyInput.getInstance().setSession(GameState.getInstance().sessionId, GameState.getInstance().sessionKey);
      }

      this.succeeded = true;
      GameState.getInstance().smsRunning = false;
      this.active = false;
   }

   /**
    * A cancel is reported the same way as a failure, by setting failed.
    */
   public final void onCancel() {
      System.out.println("isCancel");
      if(GameState.getInstance().online && GameState.getInstance().smsReady) {
         KeyInput.getInstance().setSession(GameState.getInstance().sessionId, GameState.getInstance().sessionKey);
      }

      GameState.getInstance().smsRunning = false;
      this.failed = true;
      this.active = false;
   }

   public final void draw(Graphics graphics) {
      if(this.active) {
         if(this.dialog != null) {
            this.dialog.draw(graphics);
         }
      }

   }

   public final void handleKey(int key) {
      if(this.active) {
         if(this.dialog != null) {
            this.dialog.handleKey(key);
         }
      }

   }
}
