import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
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

	@Test
	public void theLastLineScrollsIntoViewWhenTheTextAreaHoldsWholeLines() {
		initSingleImage();
		// Seven line ends (BitmapFont's terminator) and a W: eight lines, only the last with a glyph,
		// in 136 - 2 * 17 = 102 px, which hold six. Three scroll positions show lines 0..5 to 2..7.
		ScrollingTextPanel.setWrappedText(new StringBuffer("\u00A7\u00A7\u00A7\u00A7\u00A7\u00A7\u00A7W"));
		assertTrue(scrolledToTheEndShowsAGlyph());
		// recenter wraps the text again through updateLayout.
		ScrollingTextPanel.recenter();
		assertTrue(scrolledToTheEndShowsAGlyph());
	}

	@Test
	public void theCacheDrawsTilesCutByTheScreenEdgeUpToTheEdge() {
		// Nine by nine green tiles of 28 x 36 px make 252 x 324 px: on the 240 x 320 screen the
		// last column shows 16 px and the last row 32 px.
		Image sheet = Image.createImage(28, 72);
		Graphics graphics = sheet.getGraphics();
		graphics.setColor(0x00FF00);
		graphics.fillRect(0, 0, 28, 36);
		ScrollingTextPanel.init(sheet, 2, 9, 9, 0, 0, screen, false);
		ScrollingTextPanel.setCached(true);
		Image image = Image.createImage(240, 320);
		ScrollingTextPanel.paint(image.getGraphics());
		int[] corners = new int[2];
		image.getRGB(corners, 0, 1, 239, 0, 1, 1);
		image.getRGB(corners, 1, 1, 0, 319, 1, 1);
		assertEquals(0x00FF00, corners[0] & 0xFFFFFF);
		assertEquals(0x00FF00, corners[1] & 0xFFFFFF);
	}

	/** Holds DOWN for more steps than the text has lines, then paints the panel. */
	private static boolean scrolledToTheEndShowsAGlyph() {
		screen.keyPressed(Phone.DOWN);
		for (int i = 0; i < 8; i++) {
			ScrollingTextPanel.pollKeyAction();
		}
		screen.keyReleased(Phone.DOWN);
		Image image = Image.createImage(240, 320);
		ScrollingTextPanel.paint(image.getGraphics());
		int[] rgb = new int[240 * 320];
		image.getRGB(rgb, 0, 240, 0, 0, 240, 320);
		for (int pixel : rgb) {
			if ((pixel & 0xFFFFFF) == Phone.GLYPH) {
				return true;
			}
		}
		return false;
	}
}
