package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.sound.midi.MidiSystem;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The title menu's entries, run in one MIDlet in name order: j2 answers the first start's
 * music prompt, and every test ends back on the menu.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TitleTest {
	private static GameData data;

	@BeforeClass
	public static void startToMusicPrompt() {
		Phone.start();
		Phone.waitFor(MenuScreen.class, 30000);
		data = GameData.getInstance();
	}

	/** Back to the menu, so one failing test leaves the next on the menu too. */
	@After
	public void backToMenu() {
		MenuScreen menu = Phone.waitFor(MenuScreen.class, 2000);
		for (int i = 0; i < 3 && Title.state(menu) != Title.SHOW_MENU; i++) {
			Phone.press(Phone.RSK);
		}
	}

	/** J2: the left soft key on the prompt plays the title music; the music entry turns it off and on. */
	@Test
	public void j2MusicPromptAndEntry() throws Exception {
		assertTrue(ScreenText.waitFor("是否开启音乐？", 10000).shows("是否开启音乐？"));
		Phone.press(Phone.LSK);
		assertTrue(data.isPlayerTurn);
		assertEquals("/music/piantou.mid", data.playerName);
		assertTrue(MidiSystem.getSequence(getClass().getResourceAsStream(data.playerName)).getTickLength() > 0);
		assertTrue(Title.musicPlaying());
		Title.waitForState(Title.SHOW_MENU, 10000);

		Title.choose(Title.MUSIC);
		assertTrue(ScreenText.now().shows("关闭音乐"));
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		assertFalse(data.isPlayerTurn);
		assertFalse(Title.musicPlaying());
		Phone.press(Phone.UP);
		Phone.press(Phone.FIRE);
		assertTrue(data.isPlayerTurn);
		assertTrue(Title.musicPlaying());
		Phone.press(Phone.RSK);
		Title.waitForState(Title.SHOW_MENU, 2000);
	}

	/** J3: the help list opens pages cut from the help sections of /sys/about.txt. */
	@Test
	public void j3Help() throws Exception {
		Title.choose(Title.HELP_ENTRY);
		Title.waitForState(Title.HELP, 2000);
		Phone.press(Phone.FIRE);
		assertEquals(Title.section("/sys/about.txt", "help1:", "help1End"), ScreenText.now().joined());
		Phone.press(Phone.RSK);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		assertEquals(Title.section("/sys/about.txt", "help2:", "help2End"), ScreenText.now().joined());
		Phone.press(Phone.RSK);
		Phone.press(Phone.RSK);
		Title.waitForState(Title.SHOW_MENU, 2000);
	}

	/** J4: the about page shows the aboutus section of /sys/m.ps. */
	@Test
	public void j4About() throws Exception {
		Title.choose(Title.ABOUT_ENTRY);
		Title.waitForState(Title.ABOUT, 2000);
		assertEquals(Title.section("/sys/m.ps", "aboutus", "aboutusend"), ScreenText.now().joined());
		Phone.press(Phone.RSK);
		Title.waitForState(Title.SHOW_MENU, 2000);
	}

	/** J7: unpaid, the first entry opens SMS dialog 5; the stand-in refuses and the title stays. */
	@Test
	public void j7NewGameUnpaid() {
		Title.choose(Title.NEW_GAME);
		assertTrue(ScreenText.now().shows("SMS #5"));
		Phone.press(Phone.LSK);
		Phone.frames(30);
		MenuScreen menu = Title.waitForState(Title.SHOW_MENU, 2000);
		assertTrue(menu.smsPopup.failed);
		assertFalse(data.vibrateOn);
		assertFalse(data.musicOn);
		assertTrue(Title.musicPlaying());
		assertFalse(ScreenText.now().shows("SMS #5"));
	}

	/** J8: with no save the slot list shows empty slots, and confirming one says so. */
	@Test
	public void j8ContinueWithoutSave() {
		Title.choose(Title.CONTINUE);
		MenuScreen menu = Title.waitForState(Title.SAVE_SELECT, 2000);
		ScreenText shown = ScreenText.now();
		assertTrue(shown.toString(), shown.shows("存档1:") && shown.shows("存档2:") && shown.shows("存档3:"));
		Phone.press(Phone.DOWN);
		assertTrue(Title.pressWatching(Phone.FIRE, "没有存档").shows("没有存档"));
		assertEquals(Title.SAVE_SELECT, Title.state(menu));
		Phone.press(Phone.RSK);
		Title.waitForState(Title.SHOW_MENU, 2000);
	}
}
