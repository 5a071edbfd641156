import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/** TextEntry, drawing on a full-screen GameScreen in the emulator's device with font 0. */
public class TextEntryTest {
	private static GameScreen screen;
	/** handleInput's clock, a second per tap, well past the key delay. */
	private static int time;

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

	/** init keeps the cursor and the typed length, so each test leaves them cleared. */
	@After
	public void clearEntry() {
		TextEntry.clear();
	}

	/** A fresh entry over the given characters, with the cursor on the first and nothing typed. */
	private static void init(String chars) {
		TextEntry.init(screen, 0);
		TextEntry.clear();
		TextEntry.setText(new StringBuffer(chars));
		GameScreen.resetKeyStates();
	}

	/** A tap of the keys shorter than a poll, then one handleInput. */
	private static boolean tap(int... keys) {
		for (int key : keys) {
			screen.keyPressed(key);
			screen.keyReleased(key);
		}
		time += 1000;
		return TextEntry.handleInput(time);
	}

	private static String text() {
		StringBuffer text = new StringBuffer();
		TextEntry.getText(text);
		return text.toString();
	}

	@Test
	public void theCursorWrapsAtTheEndsOfTheTextAndOfEachColumn() {
		// Seven 10 px cells in 40 px: 70 / 40 + 1 = 2 rows of 4, ABCD over EFG.
		init("ABCDEFG");
		TextEntry.setCharSize(10, 10);
		TextEntry.setWrapWidth(40);
		TextEntry.setMaxLength(9);
		int[] moves = { Phone.LEFT, Phone.RIGHT, Phone.UP, Phone.DOWN, Phone.RIGHT, Phone.RIGHT, Phone.RIGHT,
				Phone.DOWN, Phone.UP };
		for (int move : moves) {
			tap(move);
			tap(Phone.FIRE);
		}
		// Left from A wraps to G, right from G to A; up from A goes to E, the lowest row of its
		// column, and down from E back to A. Column D has no second row, so down and up keep D.
		assertEquals("GAEABCDDD", text());
	}

	@Test
	public void typingStopsAtTheLimitDeleteTakesTheLastAndSubmitNeedsACharacter() {
		init("AB");
		assertFalse(tap(Phone.LEFT_SOFT));
		tap(Phone.RIGHT_SOFT);
		assertEquals(0, TextEntry.getLength());
		for (int i = 0; i < 6; i++) {
			tap(Phone.FIRE);
		}
		assertEquals("AAAAA", text());
		tap(Phone.RIGHT_SOFT);
		tap(Phone.RIGHT);
		tap(Phone.FIRE);
		assertEquals("AAAAB", text());
		TextEntry.setMaxLength(2);
		assertEquals("AA", text());
		assertTrue(tap(Phone.LEFT_SOFT));
	}
}
