package unnamed;

import javax.microedition.lcdui.Display;

import main.Main;

import org.microemu.app.Headless;

/**
 * Runs main.Main in MicroEmulator inside the test's JVM (headless, 240x320, memory RMS) and
 * presses its keys through GameCanvas, as a user would.
 */
final class Phone {
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LSK = -6, RSK = -7;

	/** The record store: memory, or file (under user.home's .microemulator). */
	static String rms = "memory";

	static void start() {
		Headless.main(new String[] {"--resizableDevice", "240", "320", "--rms", rms, "--appclassloader", "system", "main.Main"});
	}

	static Screen screen() {
		ScreenManager manager = KeyInput.getInstance().stateManager;
		return manager == null ? null : manager.getCurrentScreen();
	}

	/** Waits until the loaded screen is of the given class. */
	static <T> T waitFor(Class<T> type, long millis) {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			Screen s = screen();
			if (type.isInstance(s) && KeyInput.getInstance().ready) {
				return type.cast(s);
			}
			sleep(20);
		}
		throw new AssertionError("no " + type.getSimpleName() + " within " + millis + " ms, screen is " + screen());
	}

	static void press(int key) {
		GameCanvas canvas = (GameCanvas) Display.getDisplay(Main.getInstance()).getCurrent();
		canvas.keyPressed(key);
		frames(3);
		canvas.keyReleased(key);
		frames(3);
	}

	static void frames(int n) {
		int target = KeyInput.getInstance().frameCount + n;
		long end = System.currentTimeMillis() + 5000;
		while (KeyInput.getInstance().frameCount < target && System.currentTimeMillis() < end) {
			sleep(5);
		}
	}

	/** A field of o that the test reads or sets, by name. */
	static Object field(Object o, String name) {
		try {
			java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
			f.setAccessible(true);
			return f.get(o);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}
}
