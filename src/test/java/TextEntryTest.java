import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

/** TextEntry, drawing on a full-screen GameScreen in the emulator's device with font 0. */
public class TextEntryTest {
	private static GameScreen screen;

	@BeforeClass
	public static void startScreen() {
		screen = Phone.startScreen();
	}

	@Test
	public void theHighlightIsOneLineHighBeforeSetCharSize() {
		TextEntry.init(screen, 0);
		TextEntry.setText(new StringBuffer("AB"));
		TextEntry.setOrigin(200, 40);
		TextEntry.paint();
		screen.flushGraphics();
		// Two 17 px cells centred at x (240 - 34) / 2 = 103; the first, under the cursor, is
		// highlighted in the default colour from y 40 to 56.
		int[] shown = Phone.screen();
		int highlighted = 0;
		for (int y = 30; y < 70; y++) {
			if (shown[y * 240 + 103] == 0x532177) {
				highlighted++;
			}
		}
		assertEquals(17, highlighted);
	}
}
