/*
 * Turns MIDP key and touch events into one shared bitmask, keyState, where a press sets a key's
 * bit and its release clears it, so held keys can be polled at any time. Touches in the two bottom
 * corners, each buttonSize wide and tall, set the same bits as key codes -6 and -7, and other
 * touches are stored in pointerPos. Painting draws either the background image or the KeyInput
 * game's frame, and visibility changes pause or resume that game.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas {
    /**
     * Filled by sizeChanged and used to place the two corner touch buttons against the bottom
     * edge.
     */
    public static int screenWidth;
    public static int screenHeight;
    // button size: [width, height]
    public static int[] buttonSize = new int[]{40, 30};
    /**
     * Receives render calls while no background is set, and pause and resume calls when visibility
     * changes.
     */
    private KeyInput game;
    /**
     * Bits 0 to 9 are keys 0 to 9, 0x400 is star, 0x800 is pound, and codes -1 to -7 take 0x1000
     * up to 0x40000; several keys can be held at once, e.g. holding 5 and 3 gives 0x20 | 0x8 =
     * 0x28.
     */
    public static int keyState;
    private Image background;
    // pointer position: [x, y]
    public static int[] pointerPos = new int[2];


    public GameCanvas(KeyInput keyInput) {
        pointerPos[0] = 0;
        pointerPos[1] = 1;
        setFullScreenMode(true);
        game = keyInput;
        // Called here so the static screen size is set before any paint or pointer test reads it.
        sizeChanged(getWidth(), getHeight());
    }

    public final void keyPressed(int key) {
        // check special keys
        if (key == -1) {
            keyState |= 0x1000;
        } else if (key == -2) {
            keyState |= 0x2000;
        } else if (key == -3) {
            keyState |= 0x4000;
        } else if (key == -4) {
            keyState |= 0x8000;
        } else if (key == -5) {
            keyState |= 0x10000;
        } else if (key == -6) {
            keyState |= 0x20000;
        } else if (key == -7) {
            keyState |= 0x40000;
        }
        switch (key) {
            case Canvas.KEY_POUND:// # key
                keyState |= 0x800;
                break;
            case Canvas.KEY_STAR:// * key
                keyState |= 0x400;
                break;
            // map number keys to bits
            case Canvas.KEY_NUM0:
                keyState |= 1;
                break;
            case Canvas.KEY_NUM1:
                keyState |= 2;
                break;
            case Canvas.KEY_NUM2:
                keyState |= 4;
                break;
            case Canvas.KEY_NUM3:
                keyState |= 8;
                break;
            case Canvas.KEY_NUM4:
                keyState |= 0x10;
                break;
            case Canvas.KEY_NUM5:
                keyState |= 0x20;
                break;
            case Canvas.KEY_NUM6:
                keyState |= 0x40;
                break;
            case Canvas.KEY_NUM7:
                keyState |= 0x80;
                break;
            case Canvas.KEY_NUM8:
                keyState |= 0x100;
                break;
            case Canvas.KEY_NUM9:
                keyState |= 0x200;
                break;
        }
    }

    public final void keyReleased(int key) {
        // check special keys
        if (key == -1) {
            keyState &= ~0x1000;
        } else if (key == -2) {
            keyState &= ~0x2000;
        } else if (key == -3) {
            keyState &= ~0x4000;
        } else if (key == -4) {
            keyState &= ~0x8000;
        } else if (key == -5) {
            keyState &= ~0x10000;
        } else if (key == -6) {
            keyState &= ~0x20000;
        } else if (key == -7) {
            keyState &= ~0x40000;
        }
        switch (key) {
            case Canvas.KEY_POUND:// # key
                keyState &= ~0x800;
                break;
            case Canvas.KEY_STAR:// * key
                keyState &= ~0x400;
                break;
            case Canvas.KEY_NUM0:
                keyState &= ~1;
                break;
            case Canvas.KEY_NUM1:
                keyState &= ~2;
                break;
            case Canvas.KEY_NUM2:
                keyState &= ~4;
                break;
            case Canvas.KEY_NUM3:
                keyState &= ~8;
                break;
            case Canvas.KEY_NUM4:
                keyState &= ~0x10;
                break;
            case Canvas.KEY_NUM5:
                keyState &= ~0x20;
                break;
            case Canvas.KEY_NUM6:
                keyState &= ~0x40;
                break;
            case Canvas.KEY_NUM7:
                keyState &= ~0x80;
                break;
            case Canvas.KEY_NUM8:
                keyState &= ~0x100;
                break;
            case Canvas.KEY_NUM9:
                keyState &= ~0x200;
                break;
        }
    }

    public final void paint(Graphics g) {
        KeyInput.clearScreen(g, 0);
        // A set background replaces the game's render entirely for that paint and is drawn at the
        // top-left corner.
        if (background != null) {
            g.drawImage(background, 0, 0, 0);
        } else {
            game.render(g);
        }
    }

    public final void pointerPressed(int x, int y) {
        // The bottom-left corner sets the same bit as key code -6 and the bottom-right corner the
        // same as -7, so a touch there acts as that key and leaves pointerPos unchanged.
        if (ImageUtil.inRect(x, y, 0, screenHeight - buttonSize[1], buttonSize[0], buttonSize[1])) {
            keyState |= 0x20000;
        } else if (ImageUtil.inRect(x, y, screenWidth - buttonSize[0], screenHeight - buttonSize[1], buttonSize[0], buttonSize[1])) {
            keyState |= 0x40000;
        } else {
            pointerPos[0] = x;
            pointerPos[1] = y;
        }
    }

    /**
     * A release lets go of both corner bits, wherever it lands, so a touch that slid off its corner
     * leaves no key held. A release outside the corners also resets the pointer position to 0,0.
     */
    public final void pointerReleased(int x, int y) {
        keyState &= ~0x60000;
        if (ImageUtil.inRect(x, y, 0, screenHeight - buttonSize[1], buttonSize[0], buttonSize[1])) {
            keyState &= ~0x20000;
        } else if (ImageUtil.inRect(x, y, screenWidth - buttonSize[0], screenHeight - buttonSize[1], buttonSize[0], buttonSize[1])) {
            keyState &= ~0x40000;
        } else {
            pointerPos[0] = 0;
            pointerPos[1] = 0;
        }
    }

    public final void sizeChanged(int w, int h) {
        // Only stores the size; the corner rectangles are worked out from it again on each touch.
        screenWidth = w;
        screenHeight = h;
    }


    public final void showNotify() {
        // Showing the canvas resumes the game and hiding it pauses it, so the game runs only while
        // the canvas is visible.
        game.resume();
    }

    public final void hideNotify() {
        game.pause();
    }
}
