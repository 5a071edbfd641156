import static org.junit.Assert.assertArrayEquals;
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

	@Test
	public void tilesFrameTheTextAreaAndOneCountOfOneFallsBackToTheWholeImage() {
		// 32 x 96 px in three sheet rows: 32 px tiles, 6 x 5 of them make 192 x 160 px at
		// (24, 80), with a one-tile border round 128 x 96 px of text.
		ScrollingTextPanel.init(Image.createImage(32, 96), 3, 6, 5, 0, 0, screen, false);
		assertEquals(192, ScrollingTextPanel.getContentWidth());
		assertEquals(128, ScrollingTextPanel.getInnerWidth());
		assertEquals(24 + 32, ScrollingTextPanel.getInnerX());
		assertEquals(24 + 32 + 128, ScrollingTextPanel.getInnerRight());
		assertEquals(80 + 32, ScrollingTextPanel.getInnerTop());
		assertEquals(80 + 32 + 96, ScrollingTextPanel.getInnerBottom());
		// One column: the 100 x 68 px image is drawn whole at (70, 126), with 16 px side margins
		// and a 17 px line top and bottom.
		ScrollingTextPanel.init(Image.createImage(100, 68), 2, 1, 3, 0, 0, screen, false);
		assertEquals(100, ScrollingTextPanel.getContentWidth());
		assertEquals(68, ScrollingTextPanel.getInnerWidth());
		assertEquals(70 + 16 + 68, ScrollingTextPanel.getInnerRight());
		assertEquals(126 + 17 + 34, ScrollingTextPanel.getInnerBottom());
	}

	@Test
	public void edgeTilingDrawsCornerEdgeAndInteriorFramesWithAndWithoutTheCacheAndAfterItsRelease() {
		// Nine 20 px frames, each its own colour, as a 3 x 3 panel of 60 x 60 px at (90, 130).
		Image sheet = Image.createImage(20, 180);
		Graphics graphics = sheet.getGraphics();
		for (int frame = 0; frame < 9; frame++) {
			graphics.setColor(0x102030 * (frame + 1));
			graphics.fillRect(0, 20 * frame, 20, 20);
		}
		ScrollingTextPanel.init(sheet, 9, 3, 3, 0, 0, screen, true);
		ScrollingTextPanel.setWrappedText(new StringBuffer());
		// Frames by column and row: 1 top-left, 5 top, 2 top-right, 7 left, 0 inside, 8 right,
		// 3 bottom-left, 6 bottom, 4 bottom-right.
		int[] frames = { 1, 7, 3, 5, 0, 6, 2, 8, 4 };
		for (int cached = 0; cached < 3; cached++) {
			// The third round paints with the cache on again after releasing it.
			if (cached == 2) {
				ScrollingTextPanel.releaseCache();
			}
			ScrollingTextPanel.setCached(cached > 0);
			ScrollingTextPanel.setDirty(true);
			Image image = Image.createImage(240, 320);
			ScrollingTextPanel.paint(image.getGraphics());
			int[] rgb = new int[1];
			for (int tile = 0; tile < 9; tile++) {
				image.getRGB(rgb, 0, 1, 90 + 20 * (tile / 3) + 3, 130 + 20 * (tile % 3) + 3, 1, 1);
				assertEquals(0x102030 * (frames[tile] + 1), rgb[0] & 0xFFFFFF);
			}
		}
	}

	/** Seven lines in the six that the single-image panel's 102 px hold, one line when short. */
	private static final String SEVEN_LINES = "A\u00A7A\u00A7A\u00A7A\u00A7A\u00A7A\u00A7A";

	@Test
	public void theScrollCursorStepsBetweenTheFirstAndTheLastScrollPosition() {
		initSingleImage();
		ScrollingTextPanel.setCursorColor(0xFF0000);
		ScrollingTextPanel.setWrappedText(new StringBuffer(SEVEN_LINES));
		// Two scroll positions, 7 - 6 + 1, of 102 / 2 = 51 px from the text area's top at 109.
		assertArrayEquals(new int[] { 109, 51 }, cursor());
		int[] keys = { Phone.DOWN, Phone.DOWN, Phone.UP, Phone.UP };
		int[] tops = { 160, 160, 109, 109 };
		for (int i = 0; i < keys.length; i++) {
			poll(keys[i]);
			assertEquals(tops[i], cursor()[0]);
		}
		// Six lines fit: no scroll bar.
		ScrollingTextPanel.setWrappedText(new StringBuffer(SEVEN_LINES.substring(2)));
		assertEquals(0, cursor()[1]);
	}

	@Test
	public void pollKeyActionTakesUpThenDownThenTheLeftThenTheRightBound() {
		initSingleImage();
		ScrollingTextPanel.setCursorColor(0xFF0000);
		ScrollingTextPanel.setWrappedText(new StringBuffer(SEVEN_LINES));
		ScrollingTextPanel.setIndicatorBounds(0, GameScreen.KEY_LEFT, 1, GameScreen.KEY_RIGHT);
		assertEquals(0, poll(Phone.DOWN, Phone.LEFT));
		assertEquals(160, cursor()[0]);
		assertEquals(0, poll(Phone.DOWN, Phone.UP));
		assertEquals(109, cursor()[0]);
		assertEquals(1, poll(Phone.RIGHT, Phone.LEFT));
		assertEquals(2, poll(Phone.RIGHT));
	}

	/** Presses the keys together for one pollKeyAction, then releases them and clears the latch. */
	private static int poll(int... keys) {
		for (int key : keys) {
			screen.keyPressed(key);
		}
		int action = ScrollingTextPanel.pollKeyAction();
		for (int key : keys) {
			screen.keyReleased(key);
		}
		GameScreen.resetKeyStates();
		return action;
	}

	/** The top and height of the scroll cursor painted in red on the bar at x 207, height 0 if none. */
	private static int[] cursor() {
		ScrollingTextPanel.setDirty(true);
		Image image = Image.createImage(240, 320);
		ScrollingTextPanel.paint(image.getGraphics());
		int[] column = new int[320];
		image.getRGB(column, 0, 1, 207, 0, 1, 320);
		int top = -1, height = 0;
		for (int y = 0; y < 320; y++) {
			if ((column[y] & 0xFFFFFF) == 0xFF0000) {
				top = top < 0 ? y : top;
				height++;
			}
		}
		return new int[] { top, height };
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
