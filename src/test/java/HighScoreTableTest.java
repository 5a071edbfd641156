/*
 * Plays and leaves level 1 so that level 2 unlocks, then writes the tables straight into the
 * store. It checks that the screen shows level 1's five rows and level 2's one entry, and that
 * right wraps back.
 */
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** J6: the top five of each unlocked level, switched with left and right; right soft goes back. */
public class HighScoreTableTest {

	@Test
	public void theTablesShowTheStoredEntriesOfEachUnlockedLevel() {
		Phone.toCarousel();
		Phone.press(Phone.FIRE);
		Phone.waitForText("Level 1", -1, 100);
		Phone.press(Phone.LEFT_SOFT);
		Phone.waitForText("Continue", -1, 233);
		// Level 0 fills the first 45 bytes; put writes level 2's first row at offset 45.
		byte[] data = HighScoreTest.table(900000, 70000, 5000, 300, 1);
		HighScoreTest.put(data, 1, 0, "NEXT ", 42, 1);
		GameController.saveScores(data);
		Phone.press(Phone.LEFT, 3);
		Phone.waitForText("High scores", -1, 233);
		Phone.press(Phone.FIRE);
		Phone.waitForText("Level 1", -1, 85);
		// Scores show as six digits with leading zeros, and a space in a name shows as a dash.
		String[] scores = { "900000", "070000", "005000", "000300", "000001" };
		for (int rank = 0; rank < 5; rank++) {
			// Rows are 17 pixels apart, so rank 4 is at 149 + 68 = 217.
			int y = 149 + rank * 17;
			assertTrue(Phone.shows(String.valueOf(rank + 1), 7, y) && Phone.shows("OLD-" + (rank + 1), 37, y)
					&& Phone.shows(scores[rank], 117, y) && Phone.shows("###", 187, y));
		}
		Phone.press(Phone.RIGHT);
		Phone.waitForText("Level 2", -1, 85);
		assertTrue(Phone.shows("NEXT-", 37, 149) && Phone.shows("000042", 117, 149) && Phone.shows("#", 187, 149));
		// An empty row shows dashes and a zero score.
		assertTrue(Phone.shows("-----", 37, 166) && Phone.shows("000000", 117, 166));
		Phone.press(Phone.RIGHT);
		Phone.waitForText("Level 1", -1, 85);
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitForText("High scores", -1, 233);
	}
}
