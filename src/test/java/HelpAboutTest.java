import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** J7 and J8: help and about scroll their wrapped text a line a step, no further than its last line. */
public class HelpAboutTest {

	/** Opens the item in front, scrolls its text to the end and one step back, and goes back. */
	static void read(String item, int line) {
		AgMIDlet.fsmHandler.pause();
		Phone.sleep(100);
		StringBuffer text = BitmapFont.wrapText(new StringBuffer(TextTable2.getLine(line)), 225);
		int lines = BitmapFont.countLines(text);
		AgMIDlet.fsmHandler.resume();
		assertTrue(lines > 12);
		Phone.press(Phone.FIRE);
		Phone.waitForText(line(text, 0), -1, 85);
		assertEquals(false, arrow(80));
		assertEquals(true, arrow(289));
		Phone.press(Phone.DOWN, lines);
		Phone.waitForText(line(text, lines - 12), -1, 85);
		assertTrue(Phone.shows(line(text, lines - 1), -1, 85 + 11 * 17));
		assertEquals(true, arrow(80));
		assertEquals(false, arrow(289));
		Phone.press(Phone.UP);
		Phone.waitForText(line(text, lines - 13), -1, 85);
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitForText(item, -1, 233);
	}

	static String line(StringBuffer text, int index) {
		StringBuffer line = new StringBuffer();
		BitmapFont.extractLine(text, index, line);
		return line.toString();
	}

	/** Whether the scroll arrow at this height is shown. */
	static boolean arrow(int y) {
		return Phone.screen()[y * 240 + 120] == Phone.TITLE;
	}

	@Test
	public void helpAndAboutScrollToTheirLastLineAndGoBack() {
		Phone.toCarousel();
		Phone.press(Phone.LEFT, 3);
		Phone.waitForText("Help", -1, 233);
		read("Help", 67);
		Phone.press(Phone.LEFT);
		Phone.waitForText("About", -1, 233);
		read("About", 69);
	}
}
