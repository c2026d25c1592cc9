package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Screen lifecycle; load and unload bracket it, paint draws a frame.
 */
public interface Scene {

    void load();

    void unload();

    void pause();

    void resume();

    void paint(Graphics g);
}
