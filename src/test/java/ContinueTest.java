import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** J11: a level left unplayed, or the next one after a played level, is continued from the carousel. */
public class ContinueTest {

	@Test
	public void continuePlaysTheSavedLevelUntilTheLastIsPlayed() {
		Phone.toCarousel();
		assertFalse(GameController.hasSavedGame());
		Phone.press(Phone.FIRE);
		Phone.waitForText("Level 1", -1, 100);
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitForText("Continue", -1, 233);
		assertTrue(GameController.hasSavedGame());
		for (int level = 1; level <= 5; level++) {
			Phone.press(Phone.FIRE);
			Phone.waitForText("Level " + level, -1, 100);
			Phone.press(Phone.LEFT_SOFT);
			Phone.waitForText(level < 5 ? "Continue" : "New game", -1, 233);
		}
		assertFalse(GameController.hasSavedGame());
	}
}
