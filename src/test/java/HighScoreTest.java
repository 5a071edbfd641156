import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** J12: only a score above a table's fifth enters it, below the equal scores already there. */
public class HighScoreTest {

	/** Puts an entry in a table as MenuScreen keeps it: 9 bytes, the score in three 7-bit bytes, marks less one. */
	static void put(byte[] data, int level, int rank, String name, int score, int marks) {
		int at = level * 45 + rank * 9;
		System.arraycopy(name.getBytes(), 0, data, at, 5);
		data[at + 5] = (byte) (score >> 14 & 0x7F);
		data[at + 6] = (byte) (score >> 7 & 0x7F);
		data[at + 7] = (byte) (score & 0x7F);
		data[at + 8] = (byte) (marks - 1);
	}

	/** Level 0's table with five entries, OLD 1 to OLD 5. */
	static byte[] table(int... scores) {
		byte[] data = new byte[225];
		for (int i = 0; i < scores.length; i++) {
			put(data, 0, i, "OLD " + (i + 1), scores[i], 3);
		}
		return data;
	}

	static void playLevel(int... keys) {
		Phone.press(Phone.FIRE);
		Phone.waitForText("Level 1", -1, 100);
		Phone.type(keys);
		Phone.press(Phone.LEFT_SOFT);
	}

	@Test
	public void aScoreEntersBelowEqualScoresOnlyWhenItBeatsTheFifth() {
		Phone.toCarousel();
		GameController.saveScores(table(500000, 400000, 300000, 200000, 100000));
		Phone.press(Phone.RIGHT, 5);
		Phone.waitForText("High scores", -1, 233);
		Phone.press(Phone.FIRE);
		Phone.waitForText("500000", 117, 149);
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitForText("High scores", -1, 233);
		Phone.press(Phone.LEFT, 5);
		playLevel('1', '0', '0', '0', '0', '0');
		Phone.waitForText("Continue", -1, 233);
		Phone.press(Phone.LEFT);
		playLevel('3', '0', '0', '0', '0', '0');
		Phone.waitForText("New high score!", -1, 12);
		Phone.type(Phone.FIRE, Phone.LEFT_SOFT);
		Phone.waitForText("High scores", -1, 233);
		Phone.press(Phone.FIRE);
		Phone.waitForText("OLD-3", 37, 149 + 2 * 17);
		assertTrue(Phone.shows("A----", 37, 149 + 3 * 17) && Phone.shows("300000", 117, 149 + 3 * 17));
		assertTrue(Phone.shows("OLD-4", 37, 149 + 4 * 17) && Phone.shows("200000", 117, 149 + 4 * 17));
	}
}
