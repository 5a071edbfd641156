import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * BitmapFont on two 3-glyph fonts over one strip, bf.png: 9x2 pixels, column c coloured
 * (c + 1) << 20, so a drawn pixel names the strip column it came from.
 * Font CELLS (bf-cells.dat): uniform cells of 3, glyphs z, a, m in that order, space byte 9 (to be
 * replaced by the cell), spacing 1, line gap 1, no '-'.
 * Font WIDTHS (bf-widths.dat): listed widths z 2, a 3, '-' 4, space 2, spacing 1, line gap 1.
 */
public class BitmapFontTest {
	static final int CELLS = 0, WIDTHS = 1;

	@BeforeClass
	public static void loadFonts() {
		Phone.startHost();
		BitmapFont.allocate(2);
		BitmapFont.loadFont(CELLS, "/bf.png", "/bf-cells.dat");
		BitmapFont.loadFont(WIDTHS, "/bf.png", "/bf-widths.dat");
	}

	/** Row y of the image: a digit for a strip column, '.' for white, '#' for the grey box. */
	static String row(Image image, int y) {
		int w = image.getWidth();
		int[] rgb = new int[w];
		image.getRGB(rgb, 0, w, 0, y, w, 1);
		StringBuffer s = new StringBuffer();
		for (int i = 0; i < w; i++) {
			int c = rgb[i] & 0xFFFFFF;
			s.append(c == 0xFFFFFF ? '.' : c == 0x888888 ? '#' : (c & 0xFFFF) == 0 ? (char) ('0' + (c >> 20) - 1) : '?');
		}
		return s.toString();
	}

	static String drawn(int font, String text, int width) {
		BitmapFont.setCurrentFont(font);
		Image image = Image.createImage(width, 2);
		BitmapFont.drawText(image.getGraphics(), new StringBuffer(text), 0, 0);
		assertEquals(row(image, 0), row(image, 1));
		return row(image, 0);
	}

	static String wrap(int font, String text, int width) {
		BitmapFont.setCurrentFont(font);
		return String.valueOf(BitmapFont.wrapText(new StringBuffer(text), width));
	}

	@Test
	public void loadFontReadsBothLayoutsAndFindsGlyphsAtTheTableEnds() {
		// Sorted tables: a m z (cells at 3, 6, 0) and - a z (offsets 5, 2, 0).
		assertEquals("345.012.678.", drawn(CELLS, "azm", 12));
		assertEquals("5678.234.01.", drawn(WIDTHS, "-az", 12));
		// Misses below and above the table are boxes of space width; a space only advances and
		// a bar is skipped.
		assertEquals("##...234.01.##.", drawn(WIDTHS, "~ a|z!", 15));
	}

	@Test
	public void measureWidthAddsSpacingPerGlyphUpToTheTerminator() {
		BitmapFont.setCurrentFont(WIDTHS);
		StringBuffer text = new StringBuffer("a?|z\u00a7aaa");
		assertEquals(4 + 3 + 3, BitmapFont.measureWidth(text, 0));
		assertEquals(12, BitmapFont.measureWidth(text, 5));
		assertEquals(-1, BitmapFont.measureWidth(text, 8));
		assertEquals(-1, BitmapFont.measureWidth(text, -1));
		assertEquals(-1, BitmapFont.measureWidth(null, 0));
		// In uniform cells the space is the cell, not the descriptor's 9, and as drawn it takes no
		// spacing.
		BitmapFont.setCurrentFont(CELLS);
		assertEquals(7, BitmapFont.measureWidth(new StringBuffer(" a"), 0));
	}

	@Test
	public void wrapTextBreaksAtSpacesAndTerminators() {
		BitmapFont.setCurrentFont(WIDTHS);
		assertNull(BitmapFont.wrapText(null, 10));
		assertNull(BitmapFont.wrapText(new StringBuffer(), 10));
		assertNull(BitmapFont.wrapText(new StringBuffer("a"), 0));
		// "az " is 7 + 2, so "az az" needs 9 + 7 = 16, which must stay below the width.
		StringBuffer text = new StringBuffer("az az");
		assertEquals("az \u00a7az ", String.valueOf(BitmapFont.wrapText(text, 16)));
		assertEquals("az az ", text.toString());
		assertEquals("az az ", String.valueOf(BitmapFont.wrapText(text, 17)));
		// A terminator ends the line after a fitting word, and before and after one that does not.
		assertEquals("az\u00a7a ", wrap(WIDTHS, "az\u00a7a", 8));
		assertEquals("a \u00a7az\u00a7 ", wrap(WIDTHS, "a az\u00a7", 8));
	}

	@Test
	public void wrapTextSplitsAtBarsWithAHyphenOnlyIfTheFontHasOne() {
		assertEquals("aa-\u00a7aa ", wrap(WIDTHS, "aa|aa", 12));
		assertEquals("aa\u00a7aa ", wrap(CELLS, "aa|aa", 12));
		assertEquals("aaaa ", wrap(WIDTHS, "aa|aa", 20));
		// A bar that does not fit breaks before the word part, with no hyphen.
		assertEquals("a \u00a7aaa\u00a7a ", wrap(WIDTHS, "a aaa|a", 12));
	}

	@Test
	public void linesAreCountedAndExtractedBetweenTerminators() {
		assertEquals(-1, BitmapFont.countLines(null));
		assertEquals(0, BitmapFont.countLines(new StringBuffer()));
		assertEquals(1, BitmapFont.countLines(new StringBuffer("a")));
		assertEquals(4, BitmapFont.countLines(new StringBuffer("a\u00a7\u00a7b\u00a7")));
		StringBuffer text = new StringBuffer("a\u00a7bc\u00a7d");
		StringBuffer out = new StringBuffer("x");
		BitmapFont.extractLine(text, 1, out);
		assertEquals("xbc", out.toString());
		BitmapFont.extractLine(text, 0, out);
		BitmapFont.extractLine(text, 3, out);
		assertEquals("xbca", out.toString());
	}

	@Test
	public void drawAlignedSkipsLinesInPlaceStopsAtTheHeightAndAligns() {
		BitmapFont.setCurrentFont(CELLS);
		Image image = Image.createImage(12, 9);
		BitmapFont.drawAligned(image.getGraphics(), new StringBuffer("a\u00a7z\u00a7m\u00a7a"), 0, 0, 12, 6, 1, 0);
		assertEquals("012.........", row(image, 0));
		assertEquals("............", row(image, 2));
		assertEquals("678.........", row(image, 3));
		assertEquals("............", row(image, 6));
		// "z" measures 4: right in 12 starts at 8, centred at 4.
		image = Image.createImage(12, 6);
		Graphics g = image.getGraphics();
		BitmapFont.drawAligned(g, new StringBuffer("z"), 0, 0, 12, 3, 0, 1);
		BitmapFont.drawAligned(g, new StringBuffer("z"), 0, 3, 12, 3, 0, 2);
		assertEquals("........012.", row(image, 0));
		assertEquals("....012.....", row(image, 3));
		assertEquals(12, g.getClipWidth());
	}
}
