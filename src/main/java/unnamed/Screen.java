/*
 * Lifecycle and drawing contract for a screen, painted onto a MIDP Graphics.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public interface Screen {

    void load();

    void unload();

    void pause();

    void resume();

    void paint(Graphics g);
}
