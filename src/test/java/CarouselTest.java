import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

/** J4: left and right turn the carousel round its seven items, and the text names the item in front. */
public class CarouselTest {

	static final String[] ITEMS = { "No saved game", "New game", "Sound: Off", "High scores", "Help", "About", "Exit" };

	/** The part of the screen above the text, where the items stand. */
	static int[] items() {
		return Arrays.copyOf(Phone.screen(), 226 * 240);
	}

	@Test
	public void leftAndRightTurnRoundAllSevenItemsAndBack() {
		Phone.toCarousel();
		int[] rest = items();
		Phone.press(Phone.LEFT);
		int[] gliding = items();
		assertFalse(Arrays.equals(rest, gliding));
		assertTrue(Phone.count(gliding, Phone.HIGHLIGHT) >= Phone.count(rest, Phone.HIGHLIGHT));
		Phone.waitForText(ITEMS[2], -1, 233);
		assertArrayEquals(rest, items());
		for (int item = 3; item <= 8; item++) {
			Phone.press(Phone.LEFT);
			Phone.waitForText(ITEMS[item % 7], -1, 233);
		}
		for (int item = 7; item >= 1; item--) {
			Phone.press(Phone.RIGHT);
			Phone.waitForText(ITEMS[item % 7], -1, 233);
		}
	}
}
