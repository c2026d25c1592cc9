package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static unnamed.FieldEventsTest.closeDialog;
import static unnamed.FieldEventsTest.goTo;
import static unnamed.FieldEventsTest.scene;
import static unnamed.FieldEventsTest.waitForScene;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** J20 and J21: the ending event (E10) of the town, then free roam on the world map. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FieldEndingTest {
	static final int KEY_0 = 48;

	@BeforeClass
	public static void startNewGame() {
		scene = NewGameTest.newGame();
	}

	/**
	 * E10: the text, op 66 (the ending flag), the save point (op 34: slot 1 saved, the instant-save
	 * offer declined), op 20 and its line, then story2; RSK leaves it for the title with the game
	 * reset.
	 */
	@Test
	public void e10EndingPlaysStory2AndResetsToTheTitle() {
		GameData game = GameData.getInstance();
		goTo(368, 590);
		closeDialog();
		for (int n = 0; n < 100 && !game.isEnding; n++) {
			Phone.frames(1);
		}
		assertTrue(game.isCleared);
		assertTrue(game.isEnding);
		Phone.press(Phone.FIRE); // save in the first slot
		Phone.frames(10);
		assertEquals(1, game.rmsFlags[0]);
		Phone.press(Phone.RSK); // leave: the instant-save offer
		assertTrue(game.isTouched);
		Phone.press(Phone.RIGHT);
		Phone.press(Phone.FIRE); // no
		assertFalse(game.isEnding);

		StoryScreen story = Phone.waitFor(StoryScreen.class, 20000);
		assertEquals("妖魔终于被尽数降服，", new String(story.charGrid[0]));
		Phone.press(Phone.RSK);
		assertNotSame(story, Phone.screen()); // skipped, not scrolled to its end
		Phone.waitFor(MenuScreen.class, 20000);
		assertNotSame(game, GameData.getInstance());
		assertNull(GameData.party);
		assertEquals(0, ScriptRunner.getInstance().variables[3]);
		assertFalse(ScriptRunner.getInstance().running);
	}

	/**
	 * J21: the saved game is continued; on the world map (scene 0) key 0 toggles free roam
	 * (GameData.freeRoam), in which the hero walks 3 pixels a frame faster.
	 */
	@Test
	public void j21KeyZeroTogglesFreeRoamOnTheWorldMapAfterTheEnding() {
		Title.choose(Title.CONTINUE);
		Title.waitForState(Title.SAVE_SELECT, 2000);
		Phone.press(Phone.FIRE); // slot 1
		scene = waitForScene(1);
		GameData game = GameData.getInstance();
		assertTrue(game.isCleared);
		goTo(240, 610);
		scene = waitForScene(0);
		assertFalse(game.freeRoam);
		Phone.press(KEY_0);
		assertTrue(game.freeRoam);
		NewGameTest.walk(scene, Phone.RIGHT, scene.hero.posX + 30);
		assertEquals(3, scene.hero.speedBoost);
		Phone.press(KEY_0);
		assertFalse(game.freeRoam);
		NewGameTest.walk(scene, Phone.LEFT, scene.hero.posX - 30);
		assertEquals(0, scene.hero.speedBoost);
	}
}
