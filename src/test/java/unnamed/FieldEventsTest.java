package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * J10: the start map's events, walked into as a player does. The hero goes from event to event
 * through the free column x 240 of the town (scene 1).
 */
public class FieldEventsTest {
	static GameScene scene;

	@BeforeClass
	public static void startNewGame() {
		scene = NewGameTest.newGame();
	}

	/** E0: a dialog with the speaker's portrait, two pages turned with fire. */
	@Test
	public void dialogShowsPortraitAndPages() throws Exception {
		goTo(112, 240);
		DialogBox hud = waitForDialog();
		assertEquals("村长", field(hud, "speakerName"));
		assertNotNull(field(hud, "portrait"));
		assertEquals(0, hud.pageIndex);
		int pages = 1;
		for (; hud.talkActive && pages < 10; pages++) {
			assertEquals(pages - 1, hud.pageIndex);
			Phone.press(Phone.FIRE);
		}
		assertTrue(pages > 2);
		waitForScriptEnd();
	}

	/**
	 * E1: a question, then a choice. "listen" jumps to the variable steps (39 sets, 40 adds; 45 and
	 * 46 test the sum and jump to label 54, the story); "no" jumps to the refusal.
	 */
	@Test
	public void choiceBranches() throws Exception {
		goTo(368, 240);
		closeDialog();
		choose(0);
		assertEquals("从前有座山，山里有座庙，庙里有个老和尚。", text(waitForDialog()));
		assertEquals(2, scene.view.variables[1]);
		closeDialog();
		waitForScriptEnd();

		NewGameTest.walk(scene, Phone.LEFT, 320); // out of the rect and back in
		NewGameTest.walk(scene, Phone.RIGHT, 368);
		closeDialog();
		choose(1);
		assertEquals("那就下次吧。", text(waitForDialog()));
		closeDialog();
		waitForScriptEnd();
	}

	/** Moves the cursor down to choice i and confirms it. */
	static void choose(int i) {
		for (int n = 0; n < 100 && !scene.hud.choosing; n++) {
			Phone.frames(1);
		}
		assertTrue("no choice", scene.hud.choosing);
		for (; i > 0; i--) {
			Phone.press(Phone.DOWN);
		}
		Phone.press(Phone.FIRE);
	}

	static void closeDialog() {
		waitForDialog();
		for (int n = 0; n < 10 && scene.hud.talkActive; n++) {
			Phone.press(Phone.FIRE);
		}
	}

	static String text(DialogBox hud) throws Exception {
		return String.valueOf(field(hud, "textBuffer"));
	}

	static DialogBox waitForDialog() {
		for (int i = 0; i < 100 && !scene.hud.talkActive; i++) {
			Phone.frames(1);
		}
		assertTrue("no dialog", scene.hud.talkActive);
		return scene.hud;
	}

	static void waitForScriptEnd() {
		for (int i = 0; i < 300 && scene.view.running; i++) {
			Phone.frames(1);
		}
		assertFalse("script still running", scene.view.running);
	}

	/** Walks to the free column x 240, along it to row y, then along the row to x. */
	static void goTo(int x, int y) {
		NewGameTest.walk(scene, scene.hero.posX < 240 ? Phone.RIGHT : Phone.LEFT, 240);
		NewGameTest.walk(scene, scene.hero.posY < y ? Phone.DOWN : Phone.UP, y);
		NewGameTest.walk(scene, scene.hero.posX < x ? Phone.RIGHT : Phone.LEFT, x);
	}

	static Object field(Object owner, String name) throws Exception {
		Field f = owner.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(owner);
	}
}
