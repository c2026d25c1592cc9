/*
 * Runs one SMS prompt through an SmsView. start builds the view for the given index of /sys/1.sms
 * and locks keys in GameData. The view calls back onSuccess, onFail or onCancel, each of which
 * unlocks keys, records the outcome in the flags and clears active. paint and update forward to
 * the view only while active.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class SmsDialog {
    public boolean succeeded;
    public boolean failed;
    public SmsView view;
    public boolean active;

    public final void start(int index) {
        try {
            if (GameData.getInstance().isNewGame && GameData.getInstance().isPlayerTurn) {
                // Music is stopped only when both GameData flags hold; each callback restarts it
                // under the same condition.
                KeyInput.getInstance().stopMusic();
            }

            // The view gets a 240 by 320 area, four key codes and this dialog as the target of its
            // callbacks.
            this.view = new SmsView(240, 320, 4096, 8192, 131072, 262144, this);
            this.view.load("/sys/1.sms", index);
            this.active = true;
            GameData.getInstance().keyLock = true;
            boolean quick;
            // When Config.mirrored is set, the message is sent at once without waiting for a key.
            if (quick = Config.mirrored) {
                this.view.send();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void onFail() {
        if (GameData.getInstance().isNewGame && GameData.getInstance().isPlayerTurn) {
            KeyInput.getInstance().playMusic(GameData.getInstance().playerName, GameData.getInstance().direction);
        }
        // 打印输出信息
        System.out.println("fail");
        GameData.getInstance().keyLock = false;
        this.failed = true;
        this.active = false;
    }

    public final void onSuccess() {
        // 打印输出信息
        System.out.println("success");
        if (GameData.getInstance().isNewGame && GameData.getInstance().isPlayerTurn) {
            KeyInput.getInstance().playMusic(GameData.getInstance().playerName, GameData.getInstance().direction);
        }
        this.succeeded = true;
        GameData.getInstance().keyLock = false;
        this.active = false;
    }

    public final void onCancel() {
        // 打印输出信息
        System.out.println("isCancel");
        if (GameData.getInstance().isNewGame && GameData.getInstance().isPlayerTurn) {
            KeyInput.getInstance().playMusic(GameData.getInstance().playerName, GameData.getInstance().direction);
        }
        GameData.getInstance().keyLock = false;
        // Cancel sets the same failed flag as onFail, so the flags alone do not tell the two
        // apart.
        this.failed = true;
        this.active = false;
    }

    public final void paint(Graphics g) {
        if (this.active) {
            if (this.view != null) {
                this.view.paint(g);
            }
        }
    }

    public final void update(int key) {
        if (this.active) {
            if (this.view != null) {
                this.view.handleKey(key);
            }

        }
    }
}
