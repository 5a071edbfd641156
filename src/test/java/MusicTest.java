/*
 * Runs the game from the language list through the sound question to the carousel. It waits on the
 * shared player's flag while the sound item is toggled, then pauses and resumes directly.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** J14: the tune follows the sound choice and pauses with the MIDlet. */
public class MusicTest {

	static void waitForMusic(final boolean playing) {
		Phone.waitFor(new Phone.Condition() {
			public boolean holds() {
				return GameController.music.playing == playing;
			}
		});
	}

	@Test
	public void theTuneFollowsTheSoundChoiceAndPause() {
		Phone.startGame();
		Phone.waitForText("ENGLISH", -1, 49);
		Phone.press(Phone.FIRE);
		Phone.waitForText("Sound:", -1, 126);
		Phone.press(Phone.FIRE);
		waitForMusic(true);
		Phone.waitForColour(Phone.TITLE, 240 * 320);
		Phone.press(Phone.FIRE);
		Phone.waitForText("New game", -1, 233);
		Phone.press(Phone.LEFT);
		Phone.waitForText("Sound: On", -1, 233);
		Phone.press(Phone.FIRE);
		// The game loop follows the sound choice only on a later frame, so the test waits.
		waitForMusic(false);
		Phone.press(Phone.FIRE);
		waitForMusic(true);
		// Pause and resume stop and restart the tune on the calling thread, so plain asserts
		// suffice.
		AgMIDlet.fsmHandler.pauseGame();
		assertFalse(GameController.music.playing);
		AgMIDlet.fsmHandler.resumeGame();
		assertTrue(GameController.music.playing);
	}
}
