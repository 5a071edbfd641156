import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** ScrollingTextPanel on the 240x320 device's full screen, with font 0 (17 px lines). */
public class ScrollingTextPanelTest {
	private static GameScreen screen;

	@BeforeClass
	public static void startScreen() {
		screen = Phone.startScreen();
	}

	/** A single-image panel of 192 x 136 px: 16 px side margins and a 17 px line top and bottom. */
	private static void initSingleImage() {
		ScrollingTextPanel.init(Image.createImage(192, 136), 1, 1, 1, 0, 0, screen, false);
	}

	@Test
	public void aPanelIsCentredOnTheUnrotatedScreen() {
		initSingleImage();
		// Panel at x (240 - 192) / 2 = 24 and y (320 - 136) / 2 = 92.
		assertEquals(24 + 16, ScrollingTextPanel.getInnerX());
		assertEquals(92 + 17, ScrollingTextPanel.getInnerTop());
	}

	@Test
	public void theSingleImageColumnCountKeepsTheLeftMargin() {
		initSingleImage();
		ScrollingTextPanel.setColumnCount(1);
		assertEquals(24 + 16, ScrollingTextPanel.getInnerX());
	}
}
