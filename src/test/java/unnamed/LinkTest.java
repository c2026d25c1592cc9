package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LinkTest {
	/** J5: the more-games entry asks the phone once for m.ps's addMenuLink, then the MIDlet exits. */
	@Test
	public void moreGamesOpensLinkOnceAndExits() {
		Title.start(Phone.LSK);
		EmulatorSpy spy = EmulatorSpy.install();
		Title.walkTo(Title.LINK);
		spy.confirmUntilDestroyed();
		assertEquals(1, spy.requests.size());
		assertEquals("http://127.0.0.1/", spy.requests.elementAt(0));
		assertEquals(1, spy.destroyed);
		assertTrue(EmulatorSpy.loopStopped());
		assertEquals(1, spy.requests.size());
	}
}
