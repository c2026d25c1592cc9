package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

import main.Main;

/**
 * The game object: it owns the canvas and the screen manager and runs the frame loop (the
 * current screen's input, then its update, then a repaint). Keys are the bits of
 * GameCanvas.keyState; music goes through MidiPlayer.
 */
public final class KeyInput implements Runnable {
	private static KeyInput instance;
	public ScreenManager stateManager;
	public int fps;
	public int frameCount;
	/** Set by a screen at the end of its load; input, update and paint wait for it. */
	public boolean ready;
	public boolean menuShown;
	public boolean refreshScene;
	/** While a script runs, key queries answer false; a screen switch clears it. */
	public boolean locked;
	private boolean paused;
	private boolean running;
	private Main midlet;
	private GameCanvas canvas;

	public static KeyInput getInstance() {
		if (instance == null) {
			instance = new KeyInput();
		}
		return instance;
	}

	public final void init(Main main) {
		midlet = main;
		canvas = new GameCanvas(this);
		Display.getDisplay(main).setCurrent(canvas);
		stateManager = new ScreenManager();
		stateManager.startup();
		running = true;
		new Thread(this).start();
	}

	public final void run() {
		while (running) {
			long start = System.currentTimeMillis();
			if (!paused) {
				Screen screen = stateManager.getCurrentScreen();
				if (ready && screen != null) {
					screen.pause();
					if (ready && screen == stateManager.getCurrentScreen()) {
						screen.resume();
					}
				}
				canvas.repaint();
				canvas.serviceRepaints();
				frameCount++;
			}
			long wait = 1000 / fps - (System.currentTimeMillis() - start);
			try {
				Thread.sleep(wait > 0 ? wait : 1);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	public final void render(Graphics g) {
		Screen screen = stateManager == null ? null : stateManager.getCurrentScreen();
		if (ready && screen != null) {
			screen.paint(g);
		}
	}

	/**
	 * The MIDlet is paused or the canvas hidden: the loop and the music stop until resume.
	 */
	public final void pause() {
		paused = true;
		MidiPlayer.getInstance().stop();
	}

	public final void resume() {
		if (paused) {
			paused = false;
			GameData data = GameData.getInstance();
			if (data.isPlayerTurn && data.playerName != null) {
				playMusic(data.playerName, data.direction);
			}
		}
	}

	public static void clearKeys() {
		GameCanvas.keyState = 0;
	}

	public final boolean isPressed(int mask) {
		return !locked && (GameCanvas.keyState & mask) != 0;
	}

	public final boolean anyKeyPressed() {
		return !locked && GameCanvas.keyState != 0;
	}

	public static void clearScreen(Graphics g, int color) {
		g.setClip(0, 0, getScreenWidth(), getScreenHeight());
		g.setColor(color);
		g.fillRect(0, 0, getScreenWidth(), getScreenHeight());
	}

	public static int getScreenWidth() {
		return GameCanvas.screenWidth;
	}

	public static int getScreenHeight() {
		return GameCanvas.screenHeight;
	}

	public final void playMusic(String path, int loops) {
		MidiPlayer.getInstance().play(path, loops);
	}

	public final void stopMusic() {
		MidiPlayer.getInstance().stop();
	}

	public final void exitApp() {
		running = false;
		stopMusic();
		midlet.exit();
	}

	public final void log(String msg) {
		System.out.println(msg);
	}
}
