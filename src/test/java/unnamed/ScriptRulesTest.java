package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Before;
import org.junit.Test;

/**
 * The branch and jump rules scripts rest on, run by ScriptRunner over ScriptReader as the field
 * runs them (step, then update each frame). The scripts are the events of the test table
 * /event/m99 (src/test/resources/event/m99, written by mkbin.py from m99.json next to it).
 */
public class ScriptRulesTest {
	private final ScriptRunner runner = ScriptRunner.getInstance();

	@Before
	public void loadTable() {
		runner.resetVariables();
		runner.load(99);
	}

	/** Runs an event to its end and returns the variables. */
	private short[] run(int event) {
		int commands = runner.step(event);
		for (int frame = 0; runner.running && frame < 1000; frame++) {
			runner.update();
		}
		assertFalse("event " + event + " (" + commands + " commands) does not end", runner.running);
		return runner.variables;
	}

	/**
	 * Op 45 jumps to a position only when its flag is 1 and the variable differs from the value;
	 * otherwise the next command runs. Op 19 ends the script.
	 */
	@Test
	public void op45JumpsToAPositionWhenTheVariableDiffers() {
		short[] v = run(1);
		assertEquals("equal: no jump", 1, v[2]);
		assertEquals("differs: jumped over", 0, v[3]);
		assertEquals("flag 0: no jump", 1, v[4]);
		assertEquals("op 19 ends", 0, v[5]);
	}

	/**
	 * Op 46 jumps to the position of a label op (54-58) when the variable (5) compares true with
	 * the value: 1 differs, 2 equal, 3 at least, 4 greater, 5 at most, 6 less; other codes never.
	 */
	@Test
	public void op46JumpsToALabelWhenTheComparisonHolds() {
		int[][] cases = {{1, 4, 1}, {1, 5, 0}, {2, 5, 1}, {2, 4, 0}, {3, 5, 1}, {3, 6, 0}, {4, 4, 1}, {4, 5, 0},
				{5, 5, 1}, {5, 4, 0}, {6, 6, 1}, {6, 5, 0}, {7, 5, 0}};
		for (int i = 0; i < cases.length; i++) {
			runner.resetVariables();
			short[] v = run(4 + i);
			String which = "code " + cases[i][0] + " value " + cases[i][1];
			assertEquals(which, cases[i][2], v[3]);
			assertEquals(which, 1 - cases[i][2], v[2]);
		}
	}

	/**
	 * A jump to a label the script lacks does not jump; labels reached in sequence do nothing; an
	 * event without a script starts no run.
	 */
	@Test
	public void missingLabelsAndLabelsInSequenceDoNotJump() {
		short[] v = run(2);
		assertEquals(1, v[2]);
		assertEquals(1, v[3]);
		assertEquals(1, v[4]);
		assertEquals(0, runner.step(3));
		assertFalse(runner.running);
	}
}
