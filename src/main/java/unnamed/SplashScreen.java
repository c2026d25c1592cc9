package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Intro text with a logo that is revealed left to right over five frames, then a switch to
 * nextState.
 */
public final class SplashScreen
        implements Screen, Runnable {
    public int frame;
    public byte nextState;
    public Image logoImage;
    private KeyInput canvas = KeyInput.getInstance();
    public String[] textLines;
    public int textSpacing = 8;
    public int lineHeight = GraphicsUtil.fontHeight + 10;

    public final void init() {
        this.frame = 0;
        this.logoImage = GraphicsUtil.loadImage("/start/title_a.ps");
        this.textLines = GraphicsUtil.wrapText(GameState.getInstance().getIntro().text, "\r\n", GraphicsUtil.font.stringWidth("哈") * this.textSpacing);
        this.canvas.repaintAll = true;
    }

    public final void release() {
        this.logoImage = null;
    }

    public final void handleInput() {
    }

    /**
     * After frame 5 it blocks the calling thread for 500 ms, then switches screens. nextState must
     * be set before that.
     */
    public final void update() {
        this.frame += 1;
        if (this.frame > 5) {
            try {
                Thread.sleep(500L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            this.canvas.gameState.setScreen(this.nextState);
        }
    }

    public final void paint(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, KeyInput.getInstance().getScreenWidth(), KeyInput.getInstance().getScreenHeight());
        g.setColor(16777215);
        for (int i = 0; (this.textLines != null) && (i < this.textLines.length); i++) {
            g.drawString(this.textLines[i], 64 - GraphicsUtil.font.stringWidth("哈") * (this.textSpacing >> 1), 20 + this.lineHeight * i, 20);
        }
        int i = this.logoImage.getWidth() / 5;
        // The clip grows by one fifth of the logo width per frame. For example, a 100 px logo is
        // revealed 20 px at a time and is full at frame 5. The top 125 - h/2 matches the logo
        // centered at y 125.
        g.setClip(64 - (this.logoImage.getWidth() >> 1), 80 - (this.logoImage.getHeight() >> 1) + 45, i * this.frame, this.logoImage.getHeight());
        GraphicsUtil.drawImage(g, this.logoImage, 64, 125, 3);
    }

    public final void run() {
    }
}
