package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static unnamed.FieldEventsTest.choose;
import static unnamed.FieldEventsTest.closeDialog;
import static unnamed.FieldEventsTest.goTo;
import static unnamed.FieldEventsTest.scene;
import static unnamed.FieldEventsTest.text;
import static unnamed.FieldEventsTest.waitForDialog;
import static unnamed.FieldEventsTest.waitForScene;
import static unnamed.FieldEventsTest.waitForScriptEnd;

import javax.microedition.lcdui.Display;

import main.Main;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** J10, the town's southern and side events: the warp, the weather and the activation prompt. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FieldWarpWeatherTest {
	@BeforeClass
	public static void startNewGame() {
		scene = NewGameTest.newGame();
	}

	/** E6: a warp to the world map (scene 0) at 160,160; its rect at 144,256 warps back to the town. */
	@Test
	public void e6WarpsToTheWorldMapAndBack() {
		goTo(240, 610);
		scene = waitForScene(0);
		assertEquals(160, scene.hero.posX);
		assertEquals(160, scene.hero.posY);
		assertEquals(2, scene.hero.direction);
		assertEquals("世界地图", scene.toastLines[0]);
		NewGameTest.walk(scene, Phone.DOWN, 280);
		scene = waitForScene(1);
		assertEquals(240, scene.hero.posX);
		assertEquals(540, scene.hero.posY);
	}

	/** E7 and E8: a choice starts snow (op 68 0) or rain (op 68 1); E8 stops the weather (op 69). */
	@Test
	public void e7SnowOrRainAndE8Clears() {
		goTo(32, 336);
		closeDialog();
		choose(0);
		waitForScriptEnd();
		assertTrue(scene.hasBackdrop);
		assertNotNull(scene.backdrop);
		NewGameTest.walk(scene, Phone.RIGHT, 80);
		NewGameTest.walk(scene, Phone.LEFT, 32);
		closeDialog();
		choose(1);
		waitForScriptEnd();
		assertTrue(scene.hasEffect);
		assertNotNull(scene.effect);

		goTo(448, 336);
		waitForScriptEnd();
		assertFalse(scene.hasBackdrop);
		assertFalse(scene.hasEffect);
	}

	/**
	 * E8 again: while its toast holds the script, the left soft key's corner is touched and let go
	 * off the corner; once the script ends the field goes on, no pause menu opens.
	 */
	@Test
	public void e8CornerTouchLetGoOffTheCornerIsReleased() {
		NewGameTest.walk(scene, Phone.LEFT, 400);
		NewGameTest.walk(scene, Phone.RIGHT, 448);
		assertNotNull(scene.toastLines);
		GameCanvas canvas = (GameCanvas) Display.getDisplay(Main.getInstance()).getCurrent();
		canvas.pointerPressed(10, 310);
		Phone.frames(2);
		canvas.pointerReleased(60, 250);
		waitForScriptEnd();
		Phone.frames(5);
		assertTrue(Phone.screen() instanceof GameScene);
	}

	/**
	 * E9: on a handset where the game was never activated, op 70 opens the activation prompt; the
	 * stand-in refuses the purchase, and op 71 then jumps to its label (54), the refusal text.
	 */
	@Test
	public void e9ActivationIsRefused() throws Exception {
		GameData game = GameData.getInstance();
		game.musicOn = false;
		goTo(112, 590);
		for (int n = 0; n < 100 && !game.vibrateOn; n++) {
			Phone.frames(1);
		}
		assertTrue(game.vibrateOn);
		Phone.press(Phone.FIRE); // yes: buy
		assertTrue(scene.dialog.active);
		Phone.press(Phone.LSK); // send, refused
		assertFalse(game.vibrateOn);
		assertFalse(game.musicOn);
		assertEquals("尚未激活，前方的路暂时无法通行。", text(waitForDialog()));
		closeDialog();
		waitForScriptEnd();
	}
}
