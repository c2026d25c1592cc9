/*
 * Runs a payment dialog and records how it ends. startPayment builds a Dialog with this object as
 * its owner, opens a fixed resource for the given item index, and sets running and
 * GameState.unlockedC. The dialog then reports through onSuccess, onFailure or onCancel. Each of
 * these restores the saved scene when both hasTrophy and hasSave are set, clears unlockedC, stops
 * running and sets succeeded or failed. paint and update forward to the dialog only while running.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class SmsPayment {

    public Dialog dialog;
    public boolean failed;
    public boolean running;
    public boolean succeeded;

    /**
     * Input is cleared first when both hasTrophy and hasSave are set, the same condition under
     * which the callbacks restore the scene. If construction or open throws, the exception is
     * printed and running is not set.
     */
    public final void startPayment(int itemIndex) {
        try {
            if (GameState.getInstance().hasTrophy) {
                if (GameState.getInstance().hasSave) {
                    InputState.getInstance().clearInput();
                }
            }
            this.dialog = new Dialog(176, 208, 4096, 8192, 131072, 262144, this);
            this.dialog.open("/sys/1.sms", itemIndex);
            this.running = true;
            GameState.getInstance().unlockedC = true;
            if (Config.debug) {
                this.dialog.show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void onFailure() {
        if (GameState.getInstance().hasTrophy) {
            if (GameState.getInstance().hasSave) {
                InputState.getInstance().restoreScene(GameState.getInstance().lastMapName, GameState.getInstance().sceneState);
            }
        }
        System.out.println("fail");
        GameState.getInstance().unlockedC = false;
        this.failed = true;
        this.running = false;
    }

    public final void onSuccess() {
        System.out.println("success");
        if (GameState.getInstance().hasTrophy) {
            if (GameState.getInstance().hasSave) {
                InputState.getInstance().restoreScene(GameState.getInstance().lastMapName, GameState.getInstance().sceneState);
            }
        }
        this.succeeded = true;
        GameState.getInstance().unlockedC = false;
        this.running = false;
    }

    /**
     * A cancel is recorded in failed, just like a failure, so callers cannot tell the two apart.
     */
    public final void onCancel() {
        System.out.println("isCancel");
        if (GameState.getInstance().hasTrophy) {
            if (GameState.getInstance().hasSave) {
                InputState.getInstance().restoreScene(GameState.getInstance().lastMapName, GameState.getInstance().sceneState);
            }
        }
        GameState.getInstance().unlockedC = false;
        this.failed = true;
        this.running = false;
    }

    public final void paint(Graphics g) {
        if (this.running) {
            if (this.dialog != null) {
                this.dialog.paint(g);
            }
        }
    }

    /**
     * cycleTime is passed through to the dialog unchanged.
     */
    public final void update(int cycleTime) {
        if (this.running) {
            if (this.dialog != null) {
                this.dialog.update(cycleTime);
            }
        }
    }
}
