package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.TimeZone;

import org.junit.Test;

/**
 * J8: a game saved at the save point survives a restart of the MIDlet and loads back from the
 * title's continue. The records go to files under a temporary user.home; the restarted MIDlet
 * runs in a new class loader, so none of the first run's statics reach it.
 */
public class ContinueTest {
	@Test
	public void savedGameSurvivesRestart() throws Throwable {
		File home = Files.createTempDirectory("rms").toFile();
		System.setProperty("user.home", home.getPath());
		Phone.rms = "file";
		FieldEventsTest.scene = NewGameTest.newGame();
		GameData game = GameData.getInstance();
		SaveLoadTest.changeState(game);
		SaveLoadTest.openSavePoint();
		Phone.press(Phone.FIRE); // slot 1
		Phone.frames(8);
		String saved = SaveLoadTest.describe();
		String header = GameData.party[0].name + " 等级 " + GameData.party[game.heroIndex].level;
		String time = game.rmsYears[0] + "/" + game.rmsMonths[0] + "/" + game.rmsDays[0] + " " + game.rmsHours[0] + ":" + game.rmsMinutes[0] + ":"
				+ game.rmsSeconds[0];
		assertEquals(Calendar.getInstance(TimeZone.getTimeZone("GMT+8")).get(Calendar.MONTH) + 1, game.rmsMonths[0]);
		SaveLoadTest.leaveSavePoint();
		KeyInput.getInstance().exitApp();

		ClassLoader loader = new URLClassLoader(classPath(), ClassLoader.getSystemClassLoader().getParent());
		try {
			Object loaded = loader.loadClass(ContinueTest.class.getName()).getDeclaredMethod("continueFromTitle", String.class, String.class)
					.invoke(null, header, time);
			assertEquals(saved, loaded);
		} catch (InvocationTargetException e) {
			throw e.getCause();
		}
		assertTrue(new File(home, ".microemulator").isDirectory());
		delete(home);
	}

	private static void delete(File file) {
		File[] files = file.listFiles();
		for (int i = 0; files != null && i < files.length; i++) {
			delete(files[i]);
		}
		file.delete();
	}

	/** In the restarted MIDlet: the title's continue lists the slot (name, level, time); loading it returns what a save keeps. */
	public static String continueFromTitle(String header, String time) {
		Phone.rms = "file";
		Title.start(Phone.RSK);
		Title.choose(Title.CONTINUE);
		Title.waitForState(Title.SAVE_SELECT, 2000);
		ScreenText shown = ScreenText.now();
		assertTrue(shown.toString(), shown.shows(header) && shown.shows(time) && shown.shows("存档2:") && shown.shows("存档3:"));
		Phone.press(Phone.FIRE);
		FieldEventsTest.scene = Phone.waitFor(GameScene.class, 20000);
		return SaveLoadTest.describe();
	}

	/** The test's class path: surefire's, or the JVM's. */
	private static URL[] classPath() throws Exception {
		String[] entries = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")).split(File.pathSeparator);
		URL[] urls = new URL[entries.length];
		for (int i = 0; i < entries.length; i++) {
			urls[i] = new File(entries[i]).toURI().toURL();
		}
		return urls;
	}
}
