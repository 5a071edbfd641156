import com.agitatio.global.AgBaseMIDlet;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Static module responsible for managing a set of bitmap font files. Each font
 * is marked by a unique identifier of its index in the font arrays allocated in
 * the allocate() function. Additionally, drawing functions are provided to
 * render characters, strings, and text boxes onto the input graphics object.
 * This system supports carriage-return and can add hyphens where necessary to
 * wrap text.
 * 
 */
public final class BitmapFont {

	/**
	 * Set to the character that wraps to a new line during rendering. This
	 * character is not rendered.
	 */
	private final static char TERMINATOR = '§';
	/**
	 * Set to the character that conditionally wraps to a new line during rendering
	 * if needed. This character is not rendered.
	 */
	private final static char CONDITIONAL_TERMINATOR = '|';
	/**
	 * Array of all currently loaded bitmap fonts.
	 */
	private static Image fontImages[];
	/**
	 * Index of the currently selected font.
	 */
	private static int currentFont;
	/**
	 * These arrays contain information on each glyph. charWidths[] represents the
	 * width of each individual character, and offsets[] represents the relative
	 * offset of each character in each bitmap.
	 */
	private static short offsets[][];
	/**
	 * fontSpecs per font, as filled by loadFont(): [0] uniform-cell flag, [1] cell width, [2]
	 * glyph height, [3] space and fallback width, [4] spacing after each glyph, [5] extra line
	 * gap, [6] widest glyph.
	 */
	private static byte charWidths[][];
	private static byte fontSpecs[][];
	/**
	 * This array is the heart of the font system. Each character is mapped to an
	 * index in the font's offset or charWidth arrays. The character table array is
	 * sorted for binary search by character value. Odd character table indexes act
	 * as the array index here.
	 */
	private static short charTable[][];
	/**
	 * The total number of fonts and line height of the current font (in pixels).
	 */
	private static int fontCount;
	/**
	 * fontHeight is fontSpecs[2] + fontSpecs[5] of the current font.
	 */
	private static int fontHeight;
	/**
	 * The number of elements in the character look-up table, stored for quick
	 * access.
	 */
	private static int tableEntries;
	/**
	 * Flag indicating whether or not the font is fixed width.
	 */
	private static boolean isFixedWidth;
	/**
	 * Flag indicating whether or not the font has a regular hyphen character.
	 */
	private static boolean hasHyphen;
	/**
	 * This string buffer is used for parsing individual words in the wrapText()
	 * function.
	 */
	private static StringBuffer wordBuffer;
	/**
	 * Clipping region of graphics to restore.
	 */
	private static int clipX;
	private static int clipY;
	private static int clipWidth;
	private static int clipHeight;

	// Make sure this can't be called
	private BitmapFont() {
	}

	/**
	 * Draw one character to "graphics", clipped to the glyph.
	 * 
	 * @return the width of the character printed is returned.
	 */
	private static int drawChar(Graphics graphics, char ch, int x, int y) {
		int width = 0;
		int placement = 0;
		int offset;
		if (ch == CONDITIONAL_TERMINATOR) {
			return 0;
		}
		placement = findGlyph(ch);
		// Characters not in the font draw a grey outline box of space width by glyph height and
		// advance by the space width.
		if (placement < 0) {
			graphics.setColor(0x888888);
			graphics.setClip(x, y, fontSpecs[currentFont][3], fontSpecs[currentFont][2]);
			graphics.drawRect(x, y, fontSpecs[currentFont][3] - 1, fontSpecs[currentFont][2] - 1);
			return fontSpecs[currentFont][3];
		}
		// When the flag is set glyphs sit in equal cells, so the offset is index times cell width;
		// otherwise offsets[] holds the running sum of widths.
		if (isFixedWidth) {
			offset = placement * fontSpecs[currentFont][1];
		} else {
			offset = offsets[currentFont][placement];
		}
		width = charWidths[currentFont][placement];
		graphics.setClip(x, y, width, fontHeight);
		// The whole strip image is drawn shifted left by the offset and clipped to one glyph, e.g.
		// offset 12 and width 4 show image columns 12 to 15. The clip and color stay changed;
		// callers restore the clip.
		graphics.drawImage(fontImages[currentFont], x - offset, y, Graphics.TOP | Graphics.LEFT);
		return width;
	}

	/**
	 * Draw a line of text up to the next terminator (§) or the end of the buffer.
	 * 
	 * @return Returns the new index in the string buffer, or -1 when the end of the
	 *         buffer was reached.
	 */
	private static int drawLine(Graphics graphics, StringBuffer buffer, int index, int x, int y, boolean drawText) {
		int length = buffer.length();
		char ch;
		// Spaces only advance x and conditional terminators are skipped; with drawText false the
		// line is only scanned, which is how drawAligned() skips lines.
		while (index < length) {
			if ((ch = buffer.charAt(index++)) == TERMINATOR) {
				// we stopped at a terminator
				return index;
			}
			if (ch == ' ') {
				x += fontSpecs[currentFont][3];
				continue;
			}
			if (ch == CONDITIONAL_TERMINATOR) {
				continue;
			}
			if (drawText) {
				x += (drawChar(graphics, ch, x, y) + fontSpecs[currentFont][4]);
			}
		}
		/* We reach the end of the string. */
		return -1;
	}

	/**
	 * Get the index of the specified character in the font. A binary search is
	 * performed on the character lookup table, after which the glyph index is
	 * returned (to the caller).
	 * 
	 * @return Returns the glyph's index within the font data array if it exists. A
	 *         result of -1 is returned if the character is not found in the table.
	 */
	private static int findGlyph(char ch) {
		short letter = (short) ch;
		int mid = 0;
		int start = 0;
		// two shorts per table entry
		int end = tableEntries - 1;
		try {
			// The search narrows to two neighbouring entries and then checks both, so a match at
			// either end of the table is still found. Needs setCurrentFont() first and at least
			// one entry.
			while ((end - start) > 1) {
				mid = (start + end) >> 1;
				short midChar = charTable[currentFont][(mid << 1) + 0];
				if (letter < midChar) {
					end = mid;
				} else if (letter > midChar) {
					start = mid;
				} else if (letter == midChar) {
					return charTable[currentFont][(mid << 1) + 1];
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Check the remaining boundary entries
		if (letter == charTable[currentFont][(start << 1) + 0]) {
			return charTable[currentFont][(start << 1) + 1];
		}
		if (letter == charTable[currentFont][(end << 1) + 0]) {
			return charTable[currentFont][(end << 1) + 1];
		}
		return -1;
	}

	/**
	 * Get the width of a character in the currently active font, not including
	 * the letter spacing.
	 * 
	 * @return Returns the width of the input character. A -1 is returned if the
	 *         character is not in the font table.
	 */
	private static int charWidth(char ch) {
		if (ch == ' ') {
			return fontSpecs[currentFont][3];
		}
		if (isFixedWidth) {
			return fontSpecs[currentFont][1];
		}
		int placement = findGlyph(ch);
		if (placement < 0) {
			return -1;
		}
		return charWidths[currentFont][placement];
	}

	/**
	 * Append the contents of the source buffer to the output buffer and reset the
	 * source buffer count to 0.
	 * 
	 */
	private static void flushBuffer(StringBuffer source, StringBuffer dest) {
		int length = source.length();
		for (int i = 0; i < length; i++) {
			dest.append(source.charAt(i));
		}
		source.setLength(0);
	}

	/**
	 * Get the total width of a line of text, starting at the given index and
	 * ending at the next terminator or the end of the buffer.
	 * 
	 * @return Returns the length of the string. A -1 is returned if the input
	 *         buffer is not valid.
	 */
	public static int measureWidth(StringBuffer buffer, int index) {
		if (buffer == null || index < 0) {
			return -1;
		}
		int length = buffer.length();
		if (index >= length) {
			return -1;
		}
		int sum = 0;
		char ch;
		while (index < length) {
			if ((ch = buffer.charAt(index++)) == TERMINATOR) {
				break;
			}
			if (ch == CONDITIONAL_TERMINATOR) {
				continue;
			}
			int width = charWidth(ch);
			if (width < 0) {
				width = fontSpecs[currentFont][3];
			}
			// Spacing is added after every glyph including the last; unknown glyphs count as space
			// width. Example: "ab" with widths 5 and 6 and spacing 1 gives 13.
			// A space takes no spacing, as in drawLine.
			sum += width + (ch == ' ' ? 0 : fontSpecs[currentFont][4]);
		}
		return sum;
	}

	/**
	 * Save the clipping region of graphics.
	 * 
	 */
	private static void saveClip(Graphics graphics) {
		clipX = graphics.getClipX();
		clipY = graphics.getClipY();
		clipWidth = graphics.getClipWidth();
		clipHeight = graphics.getClipHeight();
	}

	/**
	 * Restore the previously saved clipping region state to graphics.
	 * 
	 */
	private static void restoreClip(Graphics graphics) {
		graphics.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	/**
	 * Allocates an internal array for the specified number of fonts. A
	 * StringBuffer used to manage word wrapping is also allocated in this function.
	 * 
	 */
	public static void allocate(int count) {
		fontSpecs = new byte[count][7];
		charWidths = new byte[count][];
		offsets = new short[count][];
		charTable = new short[count][];
		fontImages = new Image[count];
		fontCount = count;
		wordBuffer = new StringBuffer(16);
		// -1 makes the first setCurrentFont() call always load the cached font values.
		currentFont = -1;
	}

	/**
	 * Load the font data from an image file and a descriptor file. As the
	 * descriptor file is parsed, several tables are loaded into RAM for use during
	 * character rendering. The character table is built in sorted order.
	 * 
	 */
	public static void loadFont(int index, String imageFile, String descriptorFile) {
		if (index < 0 || index >= fontCount)
			return;
		char glyphChars[];
		byte glyphWidths[];
		InputStream is = null;
		try {
			fontImages[index] = Image.createImage(imageFile);
			// Font descriptor loading
			is = AgBaseMIDlet.loader.getClass().getResourceAsStream(descriptorFile);
			DataInputStream dis = new DataInputStream(is);
			// Descriptor order: flag, cell width only if the flag is set, height, space width
			// (replaced by cell width when the flag is set), spacing, line gap, glyph count, then
			// each glyph as a UTF string plus a width byte when the flag is clear.
			fontSpecs[index][0] = (byte) dis.read();
			boolean isFixedWidth = fontSpecs[index][0] != 0;
			if (isFixedWidth)
				fontSpecs[index][1] = (byte) dis.read();
			fontSpecs[index][2] = (byte) dis.read();
			fontSpecs[index][3] = (byte) dis.read();
			if (isFixedWidth)
				fontSpecs[index][3] = fontSpecs[index][1];
			fontSpecs[index][4] = (byte) dis.read();
			fontSpecs[index][5] = (byte) dis.read();
			int count = dis.readUnsignedByte();
			// maximum width
			fontSpecs[index][6] = fontSpecs[index][1];

			glyphChars = new char[count];
			glyphWidths = new byte[count];
			for (int i = 0; i < count; i++) {
				glyphChars[i] = dis.readUTF().charAt(0);
				if (!isFixedWidth) {
					glyphWidths[i] = (byte) dis.read();
					if (glyphWidths[i] > fontSpecs[index][6])
						fontSpecs[index][6] = glyphWidths[i];
				}
			}
			// The tables are allocated in this function. Otherwise, they can have
			// arbitrary lengths.
			offsets[index] = new short[count];
			charWidths[index] = new byte[count];
			charTable[index] = new short[count << 1];
			char previous = 0;

			for (int i = 0; i < count; i++) {
				if (!isFixedWidth) {
					// Glyphs lie side by side in the image in descriptor order, so widths 5, 7, 4
					// give offsets 0, 5, 12.
					offsets[index][i] = (short) ((i == 0) ? 0 : (offsets[index][i - 1] + glyphWidths[i - 1]));
					charWidths[index][i] = glyphWidths[i];
				} else {
					charWidths[index][i] = fontSpecs[index][1];
				}
				// pick the next larger character for the sorted table
				char smallest = 0xefff;
				int smallestIndex = -1;
				for (int j = 0; j < count; j++) {
					char ch;
					if ((ch = glyphChars[j]) > previous && ch < smallest) {
						smallest = ch;
						smallestIndex = j;
					}
				}
				charTable[index][(i << 1) + 0] = (short) smallest;
				charTable[index][(i << 1) + 1] = (short) smallestIndex;
				previous = smallest;
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (is != null)
					is.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Select the font used by the following measuring and drawing calls.
	 * 
	 */
	public static void setCurrentFont(int fontId) {
		// Out-of-range ids and the already selected id are ignored; the cached height, table size,
		// width mode and hyphen flag are refreshed only here.
		if (fontId >= 0 && fontId < fontCount && fontId != currentFont) {
			currentFont = fontId;
			fontHeight = fontSpecs[currentFont][2] + fontSpecs[currentFont][5];
			tableEntries = charTable[currentFont].length >> 1;
			isFixedWidth = fontSpecs[currentFont][0] != 0;
			hasHyphen = findGlyph('-') >= 0;
		}
	}

	/**
	 * Get the line height of the current font.
	 * 
	 */
	public static int getLineHeight() {
		return fontHeight;
	}

	/**
	 * Draw a line of text to "graphics" with the upper left pixel at (x,y). The
	 * input buffer's length is limited by a terminator (§).
	 * 
	 */
	public static void drawText(Graphics graphics, StringBuffer buffer, int x, int y) {
		saveClip(graphics);
		int index = 0;
		while (index >= 0) {
			index = drawLine(graphics, buffer, index, x, y, true);
			y += fontHeight;
		}
		restoreClip(graphics);
	}

	/**
	 * Perform the text formatting necessary to implement the text wrapping defined
	 * in the current settings. When wrapping, the terminator character (§) is
	 * inserted at the appropriate index in the output buffer. A space is appended
	 * to the input buffer if it does not already end with one.
	 * 
	 * @return Returns a string which corresponds to the input string, yet is ready
	 *         for rendering onto the screen. Returns null if the buffer is null or
	 *         empty or the width is not positive.
	 */
	public static StringBuffer wrapText(StringBuffer buffer, int width) {
		if (buffer == null || width <= 0) {
			return null;
		}
		int length = buffer.length();
		if (length == 0) {
			return null;
		}
		// A space is appended to the caller's own buffer, so the last word is always committed by
		// the space branch below.
		if (buffer.charAt(length - 1) != ' ') {
			buffer.append(' ');
			length++;
		}
		StringBuffer output = new StringBuffer(length);
		int i = 0;
		int currentLength = 0;
		int wordLength = 0;
		boolean hyphen = false;
		char ch;
		int cw;

		// wordBuffer holds the word being built and wordLength its width; currentLength is the
		// width already committed to the line. Text fits only while the sum stays strictly below
		// width.
		while (i < length) {
			ch = buffer.charAt(i++);
			cw = charWidth(ch);

			// Special Case: Carriage Return
			if (ch == TERMINATOR) {
				// A forced break: if the pending word fits it ends the line; otherwise the line
				// breaks before the word and again after it.
				if ((currentLength + wordLength) < width) {
					// Place what we can on the line
					flushBuffer(wordBuffer, output);
					output.append(TERMINATOR);
					currentLength = 0;
					wordLength = 0;
					hyphen = false;
				} else {
					// Finish the previous line
					output.append(TERMINATOR);
					// Begin another line
					flushBuffer(wordBuffer, output);
					output.append(TERMINATOR);
					currentLength = 0;
					wordLength = 0;
					hyphen = false;
				}
			}
			// Special Case: Space
			else if (ch == ' ') {
				wordBuffer.append(' ');
				if ((currentLength + wordLength) < width) {
					flushBuffer(wordBuffer, output);
					currentLength += wordLength + cw;
					wordLength = 0;
					hyphen = false;
				} else {
					// hyphen is set only by a fitting conditional terminator, so a break at such a
					// split point shows '-' when the font has one.
					if (hyphen && hasHyphen) {
						output.append('-');
					}
					output.append(TERMINATOR);
					flushBuffer(wordBuffer, output);
					currentLength = wordLength + cw;
					wordLength = 0;
					hyphen = false;
				}
			}
			// Special Case: Conditional Carriage Return
			else if (ch == CONDITIONAL_TERMINATOR) {
				if ((currentLength + wordLength) < width) {
					flushBuffer(wordBuffer, output);
					currentLength += wordLength;
					wordLength = 0;
					// Mark a split point; the word so far is committed without a following space.
					hyphen = true;
				} else {
					if (hyphen && hasHyphen) {
						output.append('-');
					}
					output.append(TERMINATOR);
					flushBuffer(wordBuffer, output);
					currentLength = wordLength;
					wordLength = 0;
					hyphen = false;
				}
			} else {
				wordBuffer.append(ch);
				wordLength += fontSpecs[currentFont][4];
				if (cw < 0)
					wordLength += fontSpecs[currentFont][3];
				else
					wordLength += cw;
			}
		}
		flushBuffer(wordBuffer, output);
		return output;
	}

	/**
	 * Draw the string of text to graphics with the logical upper left pixel at
	 * (x,y). The first skipLines lines are skipped, and drawing stops when the
	 * next line would pass the given height. Each line is aligned horizontally
	 * within the given width: 1 aligns right, 2 centers, anything else aligns
	 * left. The previous clipping region is restored at the end of the function.
	 * Each line of text is cumulatively scanned for the formatting terminator
	 * character (§) in order to find the substring to render.
	 * 
	 */
	public static void drawAligned(Graphics graphics, StringBuffer buffer, int x, int y, int width, int height, int skipLines, int alignment) {
		if (buffer == null || buffer.length() == 0) {
			return;
		}
		saveClip(graphics);
		int index = 0;
		int currentLine = 0;
		int bottom = y + height;
		// Lines are drawn until the next one would pass y + height; skipped lines do not move y.
		while (index >= 0 & (y + fontHeight) <= bottom) {
			int xrel = x;
			if (currentLine < skipLines) {
				index = drawLine(graphics, buffer, index, x, y, false);
				currentLine++;
				continue;
			}
			if (alignment == 1) { // right
				xrel = x + width - measureWidth(buffer, index);
			} else if (alignment == 2) { // center
				// Centering example: width 40 and a 24-pixel line give x + 8. Measured widths
				// include the trailing spacing, so right and centred text sit slightly left.
				xrel = x + ((width - measureWidth(buffer, index)) >> 1);
			}
			index = drawLine(graphics, buffer, index, xrel, y, true);
			y += fontHeight;
		}
		restoreClip(graphics);
	}
	
	/**
	 * Get the total number of lines that constitute the input string. All lines
	 * end with the split (newline) command, so if no command is found in a >0 count
	 * of characters, we can assume that it is one line.
	 * 
	 * @return Returns the number of lines in the input string. The value -1 is
	 *         returned if the buffer is null.
	 */
	public static int countLines(StringBuffer buffer) {
		// we should return -1 in an error
		if (buffer == null) {
			return -1;
		}
		int length = buffer.length();
		if (length == 0) {
			return 0;
		}
		// Lines equal terminators plus one, so "a§b" gives 2 and a trailing terminator adds an
		// empty line.
		int lines = 1;
		for (int i = 0; i < length; i++) {
			if (buffer.charAt(i) == TERMINATOR) {
				lines++;
			}
		}
		return lines;
	}

	/**
	 * Appends without clearing out_array.
	 */
	public static void appendAll(StringBuffer in_array, StringBuffer out_array) {
		int length = in_array.length();
		for (int i = 0; i < length; i++)
			out_array.append(in_array.charAt(i));
	}

	/**
	 * Appends line number select, counted from 0, to out_arry without clearing it, and stops once
	 * a later line starts.
	 */
	public static void extractLine(StringBuffer in_arry, int select, StringBuffer out_arry) {
		int currentLine = 0;
		int length = in_arry.length();
		char ch;
		for (int i = 0; i < length; i++) {
			ch = in_arry.charAt(i);
			if (ch == TERMINATOR) {
				currentLine++;
			} else if (currentLine == select) {
				out_arry.append(ch);
			} else if (currentLine > select) {
				return;
			}
		}
	}
}
