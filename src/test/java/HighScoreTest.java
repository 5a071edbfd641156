import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** J12: only a score above a table's fifth enters it, below the equal scores already there. */
public class HighScoreTest {

	/** Level 0's table with five entries, scores packed in three 7-bit bytes, marks less one. */
	static byte[] table(int... scores) {
		byte[] data = new byte[225];
		for (int i = 0; i < scores.length; i++) {
			System.arraycopy("OLD  ".getBytes(), 0, data, i * 9, 5);
			data[i * 9 + 4] = (byte) ('1' + i);
			data[i * 9 + 5] = (byte) (scores[i] >> 14 & 0x7F);
			data[i * 9 + 6] = (byte) (scores[i] >> 7 & 0x7F);
			data[i * 9 + 7] = (byte) (scores[i] & 0x7F);
			data[i * 9 + 8] = 2;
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
