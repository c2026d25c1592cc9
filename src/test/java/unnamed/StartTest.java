/*
 * Boots the MIDlet through the logo and loading screen to the title menu, then pauses it twice,
 * once through the MIDlet and once by hiding the canvas, checking that the frame counter freezes
 * while paused and advances once resumed.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;

import main.Main;

import org.junit.Test;

public class StartTest {
	/** J1 and J22: logo, loading screen with a tip, title menu; the game stops and goes on when the MIDlet is paused or the canvas hidden. */
	@Test
	public void startsToTitleMenuAndPausesAndResumes() throws Exception {
		Phone.start();
		Phone.waitFor(LogoScreen.class, 10000);
		SplashScreen loading = Phone.waitFor(SplashScreen.class, 20000);
		assertEquals(2, loading.nextState);
		assertTrue(loading.textLines.length > 0);
		Phone.waitFor(MenuScreen.class, 20000);

		final Main midlet = Main.getInstance();
		stopsAndGoesOn(new Runnable() {
			public void run() {
				midlet.pauseApp();
			}
		}, new Runnable() {
			public void run() {
				try {
					midlet.startApp();
				} catch (Exception e) {
					// Runnable.run cannot throw the checked exception startApp declares, so it is
					// rethrown as a test failure.
					throw new AssertionError(e);
				}
			}
		});
		final GameCanvas canvas = (GameCanvas) Display.getDisplay(midlet).getCurrent();
		stopsAndGoesOn(new Runnable() {
			public void run() {
				canvas.hideNotify();
			}
		}, new Runnable() {
			public void run() {
				canvas.showNotify();
			}
		});
		assertTrue(Phone.screen() instanceof MenuScreen);
	}

	private static void stopsAndGoesOn(Runnable pause, Runnable resume) {
		pause.run();
		// The first wait lets a frame already under way finish before the counter is sampled.
		Phone.sleep(100);
		int frame = KeyInput.getInstance().frameCount;
		Phone.sleep(300);
		assertEquals(frame, KeyInput.getInstance().frameCount);
		resume.run();
		Phone.frames(3);
		assertTrue(KeyInput.getInstance().frameCount >= frame + 3);
	}
}
