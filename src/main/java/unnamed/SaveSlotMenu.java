/*
 * Presents a save menu with slotCount slots, driven by update and paint each frame. update reads
 * the shared KeyInput: up and down wrap selectedSlot, a select key writes the game and the slot
 * summary to the chosen slot and reloads the summaries, and the back key either hides the menu or
 * installs an SmsOrder overlay, depending on scene type and the registered flag. paint draws the
 * frame, a highlight around the selected row and, for each slot, the name, level and timestamp
 * held in GameState's arrays or a numbered placeholder.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 存档槽菜单。选择键保存，返回键退出（不保存）。
 */
public final class SaveSlotMenu {

    /**
     * Number of save slots. selectedSlot stays in 0..slotCount-1, and paint draws this many rows.
     */
    public byte slotCount = 2;
    public Image frameLine;
    public Image corner2;
    public byte selectedSlot;
    public static final KeyInput keys = KeyInput.getInstance();
    public boolean waiting;

    public GameState engine = GameState.getInstance();

    // 菜单面板布局常量
    public int defX = -4;
    public int defY = 10;
    public int defWidth = 136;
    public int defHeight = 150;
    /**
     * Derived once at construction from the values above: the item box is at (6, 40), 116 wide and
     * (150 - 30) / 2 - 10 = 50 tall.
     */
    public int defItemX = defX + 10;
    public int defItemY = defY + 30;
    public int defItemWidth = defWidth - 20; //菜单内容
    public int defItemHeight = (defHeight - 30) / 2 - 10; //菜单内容
    public int defItemSpace = 10;

    /**
     * 初始化
     */
    public SaveSlotMenu() {
        loadImages();
    }

    /**
     * 加载图片
     */
    private void loadImages() {
        GraphicsUtil.loadImage("/sys/menuElements/coner1.ps");
        corner2 = GraphicsUtil.loadImage("/sys/menuElements/coner2.ps");
        GraphicsUtil.loadImage("/sys/menuElements/coner3.ps");
        //横竖框
        frameLine = GraphicsUtil.loadImage("/sys/menuElements/frameline.ps");
        GraphicsUtil.loadImage("/sys/menuElements/menv3.ps");

        // Fills the GameState slot arrays that paint reads once slotsLoaded is set.
        GameState.getInstance().loadSaveSlots();
    }

    /**
     * 清除图片
     */
    private void clearImages() {
        corner2 = null;
        frameLine = null;
        selectedSlot = 0;
    }

    /**
     * 更新
     */
    public final void update() {
        // 返回键 - 不保存并返回
        if (keys.isPressed(262144)) {
            // Scene type 1 or a registered game just hides the menu; otherwise an order overlay is
            // installed, and in both cases images and selection are cleared.
            if (engine.gameScreen.sceneType == 1 || engine.registered) {
                engine.saveMenuVisible = false;
            } else {
                engine.orderPending = true;
                engine.gameScreen.overlay = new SmsOrder();
            }
            clearImages();
        }

        // Up wraps from slot 0 to slotCount - 1; down below wraps the other way.
        if (keys.isPressed(4096) || keys.isPressed(4)) {
            if (selectedSlot > 0) {
                selectedSlot--;
            } else {
                selectedSlot = (byte) (slotCount - 1);
            }
        }
        if (keys.isPressed(8192) || keys.isPressed(256)) {
            if (selectedSlot < (slotCount - 1)) {
                selectedSlot++;
            } else {
                selectedSlot = 0;
            }
        }

        // 选择 - 保存
        if (keys.isPressed(131072) || keys.isPressed(65536) || keys.isPressed(32)) {
            // The summary is written after the game and then reloaded, so the row shows the new
            // entry on the next paint.
            engine.saveGame( selectedSlot);
            engine.saveSlotSummary( selectedSlot);
            GameState.getInstance().loadSaveSlots();
        }

        KeyInput.clearKeys();
    }

    /**
     * Paint
     */
    public final void paint(Graphics g) {
        //画菜单底
        GameState.getInstance();
        GameState.drawFrame(
                g,
                corner2,
                this.corner2,
                this.frameLine, //横竖框
                false,
                defX, //菜单X锚点
                defY, //菜单Y锚点
                defWidth, //菜单框宽
                defHeight, //菜单框高
                1,
                2,
                8,
                0x6475f,
                0x868b);
        //选中菜单的框
        g.setColor(0xffff);
        // The highlight steps by item height plus spacing, 60 px: slot 0 at y 39 and slot 1 at 99,
        // 1 px outside the item box.
        g.drawRoundRect(
                defItemX - 1, //菜单矩形锚点X
                defItemY + selectedSlot * (defItemHeight + defItemSpace) - 1, //菜单矩形锚点Y
                defItemWidth + 2, //菜单矩形宽
                defItemHeight + 2, //菜单矩形高
                6, 6); //圆角矩形两个弧的径向高和宽，即用于被矩形轮廓的锥形的宽和高

        for (int i = 0; i < slotCount; i++) {
            g.setColor(0xffff);
            if (GameState.getInstance().slotsLoaded) {
                // Used slots show name and level above a timestamp one font line lower; unused
                // slots, or any slot before summaries load, show only a numbered label, all
                // centred on x 64.
                if (engine.slotUsed[i] == 1) {
                    String info = this.engine.slotNames[i] + " 等级 " + this.engine.slotLevels[i];
                    String time = this.engine.slotYears[i] + "/" + this.engine.slotMonths[i] + "/" + this.engine.slotDays[i] + " " + this.engine.slotHours[i] + ":" + this.engine.slotMinutes[i] + ":" + this.engine.slotSeconds[i];
                    g.drawString(info, 64, defItemY + i * (defItemHeight + defItemSpace) + 10 + Settings.textOffsetY, Graphics.HCENTER | Graphics.TOP);
                    g.drawString(time, 64, defItemY + i * (defItemHeight + defItemSpace) + 10 + GraphicsUtil.fontHeight + Settings.textOffsetY, Graphics.HCENTER | Graphics.TOP);
                } else {
                    g.drawString("存档" + (i + 1) + ":", 64, defItemY + i * (defItemHeight + defItemSpace) + 10 + Settings.textOffsetY, Graphics.HCENTER | Graphics.TOP);
                }
            } else {
                g.drawString("存档" + (i + 1) + ":", 64, defItemY + i * (defItemHeight + defItemSpace) + 10 + Settings.textOffsetY, Graphics.HCENTER | Graphics.TOP);
            }

        }
        if (waiting) {
            g.setColor(0xff0000);
            g.drawString("请稍等...", 64, 157, Graphics.HCENTER | Graphics.BOTTOM);
        }
    }
}
