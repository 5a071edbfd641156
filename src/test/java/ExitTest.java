/*
 * Fires the exit item, then waits until the game loop stops and the emulator drops this MIDlet.
 */
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** J9: the exit item ends the MIDlet. */
public class ExitTest {

	@Test
	public void theExitItemEndsTheMidlet() {
		Phone.toCarousel();
		// From New game, index 1, two turns right reach index 6, Exit.
		Phone.press(Phone.RIGHT, 2);
		Phone.waitForText("Exit", -1, 233);
		Phone.press(Phone.FIRE);
		Phone.waitFor(new Phone.Condition() {
			public boolean holds() {
				return !AgMIDlet.fsmHandler.isRunning() && MIDletBridge.getCurrentMIDlet() != AgMIDlet.midlet;
			}
		});
		assertFalse(GameController.music.playing);
	}
}
