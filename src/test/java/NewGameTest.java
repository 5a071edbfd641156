/*
 * Plays level 1 with typed keys and ends it as played. It then enters a name and checks the table
 * row, the unlock and the stored difficulty.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** J10 and J12: a new game's result reaches the high score table through name entry. */
public class NewGameTest {

	@Test
	public void aPlayedLevelsScoreIsEnteredInItsTableAndUnlocksTheNext() {
		Phone.toCarousel();
		Phone.press(Phone.FIRE);
		Phone.waitForText("Level 1", -1, 100);
		Phone.type('1', '2', '3', '4', '#');
		assertTrue(Phone.shows("001234", -1, 140) && Phone.shows("##", -1, 170));
		Phone.press(Phone.LEFT_SOFT);
		Phone.waitForText("New high score!", -1, 12);
		// These keys leave the name AC, and the screen stays on name entry until left soft.
		Phone.type(Phone.LEFT_SOFT, Phone.FIRE, Phone.RIGHT, Phone.FIRE, Phone.RIGHT_SOFT, Phone.RIGHT, Phone.FIRE);
		assertTrue(Phone.shows("New high score!", -1, 12));
		Phone.press(Phone.LEFT_SOFT);
		Phone.waitForText("High scores", -1, 233);
		Phone.press(Phone.FIRE);
		Phone.waitForText("Level 1", -1, 85);
		assertTrue(Phone.shows("AC---", 37, 149) && Phone.shows("001234", 117, 149) && Phone.shows("##", 187, 149));
		assertTrue(GameController.unlocked[1]);
		// endLevel writes level + 1 = 1 here, because 1 exceeds the stored difficulty 0.
		assertEquals(1, GameController.getDifficulty());
	}
}
