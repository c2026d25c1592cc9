/*
 * Shows a wrapped text page from GameData while a logo is revealed left to right, then moves to
 * nextState. load prepares the image and the lines, resume advances frame, and paint sizes the
 * logo clip from frame.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SplashScreen
        implements Screen, Runnable {
    public int frame;
    public byte nextState;
    public Image logoImage;
    private KeyInput input = KeyInput.getInstance();
    public String[] textLines;
    public int lineWidth = 8;
    public int lineHeight = ImageUtil.fontHeight + 10;

    public final void load() {
        this.frame = 0;
        this.logoImage = ImageUtil.loadImage("/start/title_a.ps");
        // Text wraps at lineWidth widths of 哈. paint starts each line half that width left of x
        // 120, which centres the block.
        this.textLines = ImageUtil.wrapText(GameData.getInstance().loadText().text, "\r\n", ImageUtil.font.stringWidth("哈") * this.lineWidth);
        this.input.ready = true;
    }

    public final void unload() {
        this.logoImage = null;
    }

    public final void pause() {
    }

    /**
     * frame counts resume calls. Once it passes 5, each call sleeps 500 ms on the calling thread
     * and then asks stateManager for nextState.
     */
    public final void resume() {
        this.frame += 1;
        if (this.frame > 5) {
            try {
                Thread.sleep(500L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            this.input.stateManager.setScreen(this.nextState);
        }
    }

    public final void paint(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, KeyInput.getInstance().getScreenWidth(), KeyInput.getInstance().getScreenHeight());
        g.setColor(16777215);
        for (int i = 0; (this.textLines != null) && (i < this.textLines.length); i++) {
            g.drawString(this.textLines[i], 120 - ImageUtil.font.stringWidth("哈") * (this.lineWidth >> 1), 40 + this.lineHeight * i, 20);
        }
        int step = this.logoImage.getWidth() / 5;
        // The clip grows by one fifth of the logo width per frame. For example, a 100 px logo is
        // revealed 20 px at a time and is full at frame 5. The top 250 - h/2 matches the logo
        // centered at y 250.
        g.setClip(120 - (this.logoImage.getWidth() >> 1), 160 - (this.logoImage.getHeight() >> 1) + 90, step * this.frame, this.logoImage.getHeight());
        ImageUtil.drawImage(g, this.logoImage, 120, 250, 3);
    }

    public final void run() {
    }
}
