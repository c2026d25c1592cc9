/*
 * Splash sequence driven by the /sys/m.ps config: load splits the listed logo files into still
 * images (.ps, .png, .jpg) and .ani animations and gives each image a display time. paint shows
 * the images from the last loaded back to the first, each held for its time in paints and then
 * covered by the grid fade in drawFade. The animations then play in the same reverse order. When
 * none are left, the move mode is set to 2. imageCount and aniCount serve as both sizes and
 * countdowns, so load must run before paint.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class LogoScreen implements Screen {

    private int tick = 0;
    private int[] pattern = new int[]{1};
    private int frame = 0;
    private int direction = 1;
    private int rectW = 0;
    private int rectH = 0;
    private Image[] images;
    private Animation[] animations;
    private int[] imageTimes;
    private int imageCount;
    private int aniCount;
    private boolean fading = false;

    public final void load() {
        int[] logoTimes;
        String configText = ImageUtil.readText("/sys/m.ps");
        String[] logoFiles = ImageUtil.getStrings(configText, "logo");
        // Without a logo list the splash is skipped at once by switching to move mode 2.
        if (logoFiles == null) {
            GameData.getInstance().setMoveMode((byte) 2);
            return;
        }
        logoTimes = ImageUtil.getInts(configText, "logoTime");
        // Pads the times with the first one until every file has one; for example, times {50} with
        // three files become {50, 50, 50}.
        while (logoTimes.length < logoFiles.length) {
            logoTimes = ImageUtil.append(logoTimes, logoTimes[0]);
        }
        imageTimes = new int[logoTimes.length];
        int entry;
        // The first pass only counts each kind, to size the arrays. Names with other endings are
        // ignored in both passes.
        for (entry = 0; entry < logoFiles.length; ++entry) {
            if (logoFiles != null) {
                if (!logoFiles[entry].endsWith(".ps") && !logoFiles[entry].endsWith(".png") && !logoFiles[entry].endsWith(".jpg")) {
                    if (logoFiles[entry].endsWith(".ani")) {
                        ++aniCount;
                    }
                } else {
                    ++imageCount;
                }
            }
        }
        // The counters are reset so the second pass can reuse them as write indices; it ends with
        // them back at the same totals.
        if (imageCount > 0) {
            images = new Image[imageCount];
            imageCount = 0;
        }
        if (aniCount > 0) {
            animations = new Animation[aniCount];
            aniCount = 0;
        }
        for (entry = 0; entry < logoFiles.length; ++entry) {
            if (logoFiles != null) {
                if (!logoFiles[entry].endsWith(".ps") && !logoFiles[entry].endsWith(".png") && !logoFiles[entry].endsWith(".jpg")) {
                    if (logoFiles[entry].endsWith(".ani")) {
                        if (animations[aniCount] == null) {
                            animations[aniCount] = new Animation("/sys" + logoFiles[entry], "/sys/");
                            animations[aniCount].loop = true;
                        }

                        ++aniCount;
                    }
                } else {
                    try {
                        images[imageCount] = ImageUtil.loadImage(logoFiles[entry]);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // The time is taken by the file's position in the full list, while it is
                    // stored by the image slot.
                    imageTimes[imageCount] = logoTimes[entry];
                    ++imageCount;
                }
            }
        }
        KeyInput.getInstance().ready = true;
    }

    public final void unload() {
        // no animations are allocated when the logo list holds only images
        if (animations != null) {
            for (int i = 0; i < animations.length; i++) {
                animations[i].release();
            }
        }
        images = null;
    }

    public final void pause() {
    }

    public final void resume() {
    }

    public final void paint(Graphics g) {
        KeyInput.getInstance();
        KeyInput.clearScreen(g, 0);
        if (imageCount > 0) {
            g.setColor(16777215);
            KeyInput.getInstance();
            int screenW = KeyInput.getScreenWidth();
            KeyInput.getInstance();
            g.fillRect(0, 0, screenW, KeyInput.getScreenHeight());
            // imageCount doubles as the countdown, so the last loaded image shows first.
            Image image = images[imageCount - 1];
            KeyInput.getInstance();
            int centerX = KeyInput.getScreenWidth() >> 1;
            KeyInput.getInstance();
            ImageUtil.drawImage(g, image, centerX, KeyInput.getScreenHeight() >> 1, 3);

            // Each paint uses one unit of the image's time. At zero the fade starts over the
            // image.
            if (imageTimes[imageCount - 1] <= 0) {
                fading = true;
            } else {
                --imageTimes[imageCount - 1];
            }

            // drawFade lowers imageCount at the midpoint of the fade, so the next image appears
            // under the shrinking squares. fading clears when the fade completes.
            if (fading && drawFade(g, 10, 10)) {
                fading = false;
            }

        } else if (aniCount > 0) {
            Animation animation = animations[aniCount - 1];
            KeyInput.getInstance();
            int centerX = KeyInput.getScreenWidth() >> 1;
            KeyInput.getInstance();
            animation.draw(g, 0, centerX, KeyInput.getScreenHeight() >> 1, false);

            ++frame;
            // pattern holds a single 1, so the animation advances on every paint. It is dropped
            // from the countdown once it reports finished.
            if (pattern[frame % pattern.length] == 1) {
                animations[aniCount - 1].play(tick);
                if (animations[aniCount - 1].isFinished(tick)) {
                    --aniCount;
                }
            }
        }
        else {
            // Runs once both images and animations are used up.
            GameData.getInstance().setMoveMode((byte) 2);
        }
    }

    /**
     * Covers the screen with a grid of w by h cells, each filled from its corner with a black
     * square that grows by one pixel per call and then shrinks. With w = 10, calls one to nine
     * draw sizes 0 to 8 and turn the direction at the ninth, which also lowers imageCount. Calls
     * ten to nineteen draw sizes 9 down to 0, and the nineteenth resets the state and returns
     * true.
     */
    private boolean drawFade(Graphics g, int w, int h) {
        g.setColor(0);
        int y = 0;

        int x;
        // One extra row and column cover any partial cell at the edge; for example, a 320 px
        // height with h = 10 gives 33 rows.
        for (KeyInput.getInstance(); y < KeyInput.getScreenHeight() / h + 1; y++) {
            for (x = 0; x < KeyInput.getScreenWidth() / w + 1; x++) {
                g.fillRect(x * w, y * h, rectW, rectH);
            }
        }
        rectW += direction;
        rectH += direction;

        if (rectW >= w - 1) {
            direction = -1;
            --imageCount;
        }
        if (rectW < 0) {
            rectW = 0;
            rectH = 0;
            direction = 1;
            return true;
        }
        return false;
    }
}
