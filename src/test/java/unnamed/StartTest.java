package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import main.Main;

import org.junit.Test;

public class StartTest {
	/** J1 and J22: logo, loading screen with a tip, title menu; the MIDlet pauses and resumes. */
	@Test
	public void startsToTitleMenuAndPausesAndResumes() throws Exception {
		Phone.start();
		Phone.waitFor(LogoScreen.class, 10000);
		SplashScreen loading = Phone.waitFor(SplashScreen.class, 20000);
		assertEquals(2, loading.nextState);
		assertTrue(loading.textLines.length > 0);
		Phone.waitFor(MenuScreen.class, 20000);

		Main.getInstance().pauseApp();
		Phone.sleep(100);
		int frame = KeyInput.getInstance().frameCount;
		Phone.sleep(300);
		assertEquals(frame, KeyInput.getInstance().frameCount);
		Main.getInstance().startApp();
		Phone.frames(3);
		assertTrue(KeyInput.getInstance().frameCount >= frame + 3);
		assertTrue(Phone.screen() instanceof MenuScreen);
	}
}
