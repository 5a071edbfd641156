import org.junit.Test;

/** J4: left and right turn the carousel round its seven items, and the text names the item in front. */
public class CarouselTest {

	static final String[] ITEMS = { "No saved game", "New game", "Sound: Off", "High scores", "Help", "About", "Exit" };

	@Test
	public void leftAndRightTurnRoundAllSevenItemsAndBack() {
		Phone.toCarousel();
		for (int item = 2; item <= 8; item++) {
			Phone.press(Phone.LEFT);
			Phone.waitForText(ITEMS[item % 7], -1, 233);
		}
		for (int item = 7; item >= 1; item--) {
			Phone.press(Phone.RIGHT);
			Phone.waitForText(ITEMS[(item + 6) % 7], -1, 233);
		}
	}
}
