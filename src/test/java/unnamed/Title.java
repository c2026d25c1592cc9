package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Player;

import main.Main;

/**
 * Steps on the title menu (MenuScreen) as a user takes them, and what a test reads back.
 */
final class Title {
	static final byte SHOW_MENU = 3, SAVE_SELECT = 5, SOUND = 6, HELP = 7, ABOUT = 8;
	/** Entries of the new-game menu with the more-games link (setMenuOrder(0)). */
	static final int NEW_GAME = 0, CONTINUE = 1, MUSIC = 2, LINK = 3, HELP_ENTRY = 4, ABOUT_ENTRY = 5, EXIT = 6;

	/** Starts the MIDlet, answers the music prompt with key and waits for the menu after the intro. */
	static MenuScreen start(int key) {
		Phone.start();
		Phone.waitFor(MenuScreen.class, 30000);
		if (!ScreenText.waitFor("是否开启音乐？", 10000).shows("是否开启音乐？")) {
			throw new AssertionError("no music prompt: " + ScreenText.now());
		}
		Phone.press(key);
		return waitForState(SHOW_MENU, 10000);
	}

	static MenuScreen waitForState(int state, long millis) {
		MenuScreen menu = Phone.waitFor(MenuScreen.class, millis);
		long end = System.currentTimeMillis() + millis;
		while (state(menu) != state) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("title state " + state(menu) + ", not " + state);
			}
			Phone.sleep(5);
		}
		return menu;
	}

	/** Walks right to the entry and confirms it. */
	static void choose(int entry) {
		walkTo(entry);
		Phone.press(Phone.FIRE);
	}

	static void walkTo(int entry) {
		MenuScreen menu = waitForState(SHOW_MENU, 5000);
		for (int i = 0; i < 8 && ((Integer) Phone.field(menu, "menuIndex")).intValue() != entry; i++) {
			Phone.press(Phone.RIGHT);
		}
	}

	/** Presses key and reads the screen each frame while the key is down, until it shows text (at most 10 frames). */
	static ScreenText pressWatching(int key, String text) {
		GameCanvas canvas = (GameCanvas) Display.getDisplay(Main.getInstance()).getCurrent();
		canvas.keyPressed(key);
		ScreenText shown = ScreenText.now();
		for (int n = 0; n < 10 && !shown.shows(text); n++) {
			Phone.frames(1);
			shown = ScreenText.now();
		}
		canvas.keyReleased(key);
		Phone.frames(3);
		return shown;
	}

	static int state(MenuScreen menu) {
		return ((Byte) Phone.field(menu, "stateCode")).byteValue();
	}

	/** The music player was started and is still playing. */
	static boolean musicPlaying() {
		Player player = (Player) Phone.field(MidiPlayer.getInstance(), "player");
		return player != null && player.getState() == Player.STARTED;
	}

	/** The lines between begin and end of a resource, joined without their line breaks. */
	static String section(String path, String begin, String end) throws Exception {
		InputStream in = Title.class.getResourceAsStream(path);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int b; (b = in.read()) != -1;) {
			out.write(b);
		}
		String text = new String(out.toByteArray(), "UTF-8");
		int from = text.indexOf(begin + "\r\n") + begin.length() + 2;
		return text.substring(from, text.indexOf("\r\n" + end, from)).replace("\r\n", "");
	}
}
