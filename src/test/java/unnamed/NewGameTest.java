package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;

import main.Main;

import org.junit.Test;

public class NewGameTest {
	/**
	 * J7 paid and J9: the title's first entry with the stand-in paid goes through the activation
	 * purchase, the loading screen and the scrolling story (skipped with RSK) into the field, where
	 * right walks the hero and turns it, a house wall stops it, the camera follows and the map's
	 * name is shown.
	 */
	@Test
	public void newGameGoesThroughTheStoryIntoTheFieldWhereTheHeroWalks() {
		StoryScreen story = toStory();
		assertTrue(GameData.getInstance().musicOn);
		int x = story.scrollX;
		Phone.frames(5);
		assertTrue(story.scrollX > x);
		Phone.press(Phone.RSK);
		assertNotSame(story, Phone.screen()); // skipped, not scrolled to its end
		GameScene scene = Phone.waitFor(GameScene.class, 20000);
		assertEquals(1, scene.sceneId);
		assertEquals("青石镇", scene.toastLines[0]);

		walk(scene, Phone.UP, 144); // between the two houses, below the top wall
		assertEquals(240, scene.hero.posX);
		int cameraX = scene.map.cameraX, y = scene.hero.posY;
		walk(scene, Phone.RIGHT, 400); // the right house's wall (x 320) is in the way
		assertEquals(4, scene.hero.direction);
		assertEquals(3, scene.hero.pose); // standing, facing right
		assertEquals(y, scene.hero.posY); // only across
		assertTrue(scene.hero.posX > 280 && scene.hero.posX < 320 - 7);
		assertEquals(scene.hero.posX - 120, scene.map.cameraX);
		assertTrue(scene.map.cameraX > cameraX);
	}

	/**
	 * Answers the music prompt, waits out the intro and buys the activation on the title's first
	 * entry with the stand-in paid; returns the story after the loading screen.
	 */
	static StoryScreen toStory() {
		SmsView.paid = true;
		Title.start(Phone.LSK);
		Phone.press(Phone.FIRE); // first entry: the activation purchase
		Phone.press(Phone.LSK); // buy: paid
		Phone.waitFor(SplashScreen.class, 10000);
		StoryScreen story = Phone.waitFor(StoryScreen.class, 20000);
		SmsView.paid = false;
		return story;
	}

	/** A new game as toStory plays it, the story skipped with RSK; returns the field. */
	static GameScene newGame() {
		toStory();
		Phone.press(Phone.RSK);
		return Phone.waitFor(GameScene.class, 20000);
	}

	/**
	 * Holds an arrow key until the hero's x (left, right) or y (up, down) reaches to, it stops
	 * moving, or a script starts; waits for the map name to go first.
	 */
	static void walk(GameScene scene, int key, int to) {
		while (scene.toastLines != null) {
			Phone.frames(1);
		}
		GameCanvas canvas = (GameCanvas) Display.getDisplay(Main.getInstance()).getCurrent();
		boolean across = key == Phone.LEFT || key == Phone.RIGHT;
		int sign = key == Phone.RIGHT || key == Phone.DOWN ? 1 : -1;
		int last = Integer.MIN_VALUE, still = 0;
		canvas.keyPressed(key);
		while (still < 10 && !scene.script.running) {
			int at = across ? scene.hero.posX : scene.hero.posY;
			if ((to - at) * sign <= 0) {
				break;
			}
			still = at == last ? still + 1 : 0;
			last = at;
			Phone.frames(1);
		}
		canvas.keyReleased(key);
		Phone.frames(3);
	}
}
