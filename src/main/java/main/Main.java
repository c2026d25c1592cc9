/*
 * MIDlet entry point that creates the KeyInput singleton on the first start and forwards every
 * later start and pause to it. The static instance lets other code reach the MIDlet through
 * getInstance and shut it down through exit.
 */
package main;

import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import unnamed.KeyInput;

public final class Main extends MIDlet {
    private static Main instance;
    private KeyInput game;
    public Main() {
        instance = this;
    }

    /**
     * The first call builds and initialises the game with this MIDlet; any later call, made after
     * pauseApp, only resumes it.
     */
    public final void startApp() throws MIDletStateChangeException {
        if (game == null) {
            game = KeyInput.getInstance();
            Runtime.getRuntime().totalMemory();
            game.init(this);
        }
        else {
            game.resume();
        }
    }

    public final void pauseApp() {
        // Relies on startApp having run first, since game is only assigned there.
        game.pause();
    }

    /**
     * Notifies the platform first, then waits one second before dropping the game reference.
     */
    public final void destroyApp(boolean unconditional) throws MIDletStateChangeException {
        notifyDestroyed();
        try {
            Thread.sleep(1000L);
        } catch (InterruptedException exception) {
            exception.printStackTrace();
        }
        game = null;
    }

    public static Main getInstance() {
        return instance;
    }
    public final void exit() {
        try {
            destroyApp(true);
        } catch (MIDletStateChangeException exception) {
            exception.printStackTrace();
        }
    }
}
