package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** J16: the pause menu's system tab (MainMenu2); quitting to the title runs last. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SystemMenuTest {
	@BeforeClass
	public static void startNewGame() {
		NewGameTest.newGame();
	}

	static MainMenu2 systemTab() {
		MainMenu menu = PauseMenuTest.openTab(4);
		return (MainMenu2) Phone.field(menu, "systemTab");
	}

	static int mode(MainMenu2 tab) {
		return ((Byte) Phone.field(tab, "mode")).byteValue();
	}

	static void down(int n) {
		for (int i = 0; i < n; i++) {
			Phone.press(Phone.DOWN);
		}
	}

	/** Help: the list of topics, a topic's page of text, back to the list. */
	@Test
	public void helpShowsTopicPage() {
		MainMenu2 tab = systemTab();
		down(2); // load, music, help
		Phone.press(Phone.FIRE);
		assertEquals(3, mode(tab));
		Phone.press(Phone.FIRE);
		Phone.frames(2);
		ScreenText shown = ScreenText.now();
		assertTrue(shown.toString(), shown.joined().contains("方向键：移动人物"));
		Phone.press(Phone.RSK);
		assertTrue(tab.inSubMenu);
		PauseMenuTest.back();
	}

	/** Music: off and on again from the pause menu. */
	@Test
	public void musicSwitchesOffAndOn() {
		GameData game = GameData.getInstance();
		game.isPlayerTurn = true;
		MainMenu2 tab = systemTab();
		down(1);
		Phone.press(Phone.FIRE);
		assertEquals(2, mode(tab));
		assertTrue(ScreenText.now().shows("关闭音乐"));
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		assertTrue(!game.isPlayerTurn);
		Phone.press(Phone.UP);
		Phone.press(Phone.FIRE);
		assertTrue(game.isPlayerTurn);
		PauseMenuTest.back();
	}

	/** Save is offered only once instant save is bought; it writes the save and its slot header. */
	@Test
	public void saveOnlyWhenBought() throws Exception {
		GameData game = GameData.getInstance();
		MainMenu2 tab = systemTab();
		Phone.press(Phone.FIRE);
		assertEquals(1, mode(tab)); // first entry is load: no save without the purchase
		PauseMenuTest.back();

		game.soundOn = true; // instant save bought (paid state, set by the test)
		Actor hero = GameData.party[0];
		tab = systemTab();
		Phone.press(Phone.FIRE);
		assertEquals(0, mode(tab));
		Phone.press(Phone.FIRE); // slot 1
		Phone.frames(10);
		game.rmsFlags[0] = 0;
		game.loadRmsInfo();
		assertEquals(1, game.rmsFlags[0]);
		assertEquals(hero.name, game.rmsNames[0]);
		assertTrue(ScreenText.now().toString(), ScreenText.now().shows(hero.name + " 等级 " + hero.level));
		RecordStorage store = new RecordStorage();
		store.open(game.saveStore);
		assertEquals(1, store.openInput(game.sceneRecord + 0).readShort());
		PauseMenuTest.back();
	}

	/** Quit: the last entry goes back to the title, where a new game starts afresh. */
	@Test
	public void titleAfterQuit() {
		GameData.getInstance().loadItem(5, 1, true);
		systemTab();
		down(4);
		Phone.press(Phone.FIRE);
		Phone.waitFor(MenuScreen.class, 10000);
		Title.choose(Title.NEW_GAME); // activated before: straight to the story
		Phone.waitFor(StoryScreen.class, 10000);
		Phone.press(Phone.RSK);
		GameScene scene = Phone.waitFor(GameScene.class, 10000);
		assertEquals(1, GameData.party.length);
		assertEquals(3, GameData.getInstance().itemBag.size());
		assertEquals(240, scene.hero.posX);
	}
}
