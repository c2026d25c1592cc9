package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ExitTest {
	/**
	 * J2's right soft key leaves the music off; J6: the exit entry ends the MIDlet through Main,
	 * opening nothing.
	 */
	@Test
	public void musicOffThenExitEndsMidlet() {
		Title.start(Phone.RSK);
		assertFalse(GameData.getInstance().isPlayerTurn);
		assertFalse(Title.musicPlaying());
		EmulatorSpy spy = EmulatorSpy.install();
		Title.walkTo(Title.EXIT);
		spy.confirmUntilDestroyed();
		assertEquals(1, spy.destroyed);
		assertTrue(EmulatorSpy.loopStopped());
		assertEquals(0, spy.requests.size());
	}
}
