import javax.microedition.lcdui.Graphics;

/**
 * All state is static, so only one entry control exists at a time; init() must run before any
 * other call.
 */
public final class TextEntry {

	// Game system options
	private static Graphics graphics;
	private static GameScreen canvas;

	// Text Entering Current items
	private static int textX;
	private static int rowY;
	private static int baselineY;
	private static char[] chars;
	private static StringBuffer charBuffer = new StringBuffer(1);
	private static StringBuffer textBuffer;

	private static int cursorColor;
	private static int borderColor;
	private static int textLength;

	private static int cursorIndex;
	private static int rowCount;
	private static int charsPerRow;
	private static int fontId;
	private static int maxLength;
	private static int inputLength;
	private static int charWidth;
	private static int charHeight;
	private static int lastKeyTime;
	private static int keyRepeatDelay;
	private static int blinkInterval;
	private static int viewWidth;
	private static int wrapWidth;
	private static int lastBlinkTime;

	// Draw Flag
	private static boolean dirty;
	private static boolean cursorVisible;

	/**
	 * Initialize the text entry control.
	 * 
	 */
	public static void init(GameScreen screen, int font) {
		canvas = screen;
		graphics = GameScreen.getDrawGraphics();
		viewWidth = GameScreen.getLogicalWidth();
		wrapWidth = viewWidth;
		fontId = font; // Owner font
		BitmapFont.setCurrentFont(fontId);
		// Cells start square, one line height on each side, until setCharSize() sets them.
		charWidth = BitmapFont.getLineHeight();
		charHeight = BitmapFont.getLineHeight();
		cursorColor = 0x532177;
		borderColor = 0x000000;
		maxLength = 5;
		textBuffer = new StringBuffer(maxLength);
		keyRepeatDelay = 250; // Default key delay
		blinkInterval = 400; // Default cursor blink
		dirty = true;
	}

	/**
	 * Set the origin of the control. This does not place the logical origin of
	 * the entire control, but places the origins of the individual text rows. The
	 * logical origin of this control is predetermined by its construction
	 * relative to the containing window's origin.
	 * 
	 */
	public static void setOrigin(int x, int y) {
		baselineY = x;
		rowY = y;
		dirty = true;
	}

	/**
	 * Set the color used to highlight the currently selected character.
	 * 
	 */
	public static void setHighlightColor(int color) {
		cursorColor = color;
		dirty = true;
	}

	/**
	 * Set the maximum total width of the control. This is used to format the
	 * display text.
	 * 
	 */
	public static void setWrapWidth(int width) {
		wrapWidth = width;
		recalculateRows();
	}

	/**
	 * Set the text to be displayed.
	 * 
	 */
	public static void setText(StringBuffer string) {
		textLength = string.length();
		chars = new char[textLength];
		for (int i = 0; i < textLength; i++) {
			chars[i] = string.charAt(i);
		}
		recalculateRows();
	}

	/**
	 * Set the size of each character individually. This also calls
	 * recalculateRows().
	 * 
	 */
	public static void setCharSize(int width, int height) {
		charWidth = width;
		charHeight = height;
		recalculateRows();
	}

	/**
	 * Draw the control to the back buffer.
	 * 
	 */
	public static void paint() {
		// no updates are necessary
		if (!dirty) {
			return;
		}

		BitmapFont.setCurrentFont(fontId);
		// The character grid is centred horizontally, e.g. viewWidth 176 with 10 cells of 12
		// pixels gives x = (176 - 120) / 2 = 28.
		int x = (viewWidth - (charsPerRow * charWidth)) >> 1;
		int y = rowY;

		// draw individual characters
		for (int i = 0; i < rowCount; i++) {
			for (int j = 0; j < charsPerRow; j++) {
				int idx = (i * charsPerRow) + j;
				if (idx >= textLength)
					break;
				// draw the currently selected character
				if (idx == cursorIndex) {
					// The highlight is filled before the glyph so the character stays visible on
					// top of it.
					graphics.setClip(x + (j * charWidth), y, charWidth, charHeight);
					graphics.setColor(cursorColor);
					graphics.fillRect(x + (j * charWidth), y, charWidth, charHeight);
				}
				// draw the current character, centered
				charBuffer.setLength(0);
				charBuffer.append(chars[idx]);
				BitmapFont.drawAligned(graphics, charBuffer, x + (j * charWidth), y, charWidth, BitmapFont.getLineHeight() + 1, 0, 2);
			}
			y += BitmapFont.getLineHeight();
		}
		// Border
		if (borderColor >= 0) {
			graphics.setClip(0, baselineY - 1, viewWidth, charHeight + 3);
			graphics.setColor(borderColor);
			graphics.drawRect((viewWidth - maxLength * (charWidth)) >> 1, baselineY - 1, (maxLength * (charWidth)), charHeight + 2);
		}
		// draw out the string
		BitmapFont.drawText(graphics, textBuffer, textX, baselineY);
		dirty = false;
	}

	/**
	 * Move the cursors based on keypad input.
	 * 
	 * @return Returns true when the user is finished.
	 */
	public static boolean handleInput(int currentTime) {
		int keys = 0;
		// Keys are read only after keyRepeatDelay ms since the last press; in between keys stays
		// 0, so a held key repeats every 250 ms by default.
		if ((currentTime - lastKeyTime) > keyRepeatDelay) {
			if ((keys = canvas.getKeyStates()) != 0) {
				lastKeyTime = currentTime;
			}
		}
		// Input process
		if ((keys & GameScreen.KEY_LEFT) != 0) {
			if (cursorIndex >= 0) {
				cursorIndex--;
				if (cursorIndex < 0) {
					cursorIndex = textLength - 1;
				}
				dirty = true;
			}
		} else if ((keys & GameScreen.KEY_RIGHT) != 0) {
			if (cursorIndex >= 0) {
				cursorIndex++;
				if (cursorIndex == textLength) {
					cursorIndex = 0;
				}
				dirty = true;
			}
		} else if ((keys & GameScreen.KEY_DOWN) != 0) {
			// Moving down past the last row wraps to the first row of the same column, e.g. 26
			// chars, 9 per row: 20 goes to 29, then back to 2.
			cursorIndex = cursorIndex + charsPerRow;
			if (cursorIndex >= textLength) {
				while (cursorIndex >= charsPerRow) {
					cursorIndex = cursorIndex - charsPerRow;
				}
			}
			dirty = true;
		} else if ((keys & GameScreen.KEY_UP) != 0) {
			// Moving up past the first row wraps to the lowest row that has this column, e.g. 26
			// chars, 9 per row: 2 goes to 20.
			cursorIndex = cursorIndex - charsPerRow;
			if (cursorIndex < 0) {
				while ((cursorIndex + charsPerRow) < textLength) {
					cursorIndex = cursorIndex + charsPerRow;
				}
			}
			dirty = true;
		} else if ((keys & GameScreen.KEY_FIRE) != 0) { // select
			if (inputLength < maxLength) {
				// Drop the blinking preview character before appending the chosen one, then
				// recentre the typed text.
				textBuffer.setLength(inputLength);
				textBuffer.append(chars[cursorIndex]);
				textX = (viewWidth - BitmapFont.measureWidth(textBuffer, 0)) >> 1;
				inputLength++;
				dirty = true;
			}
		} else if ((keys & GameScreen.KEY_EXT_LEFT_SOFT) != 0) { // submit
			// Submitting needs at least one typed character.
			if (inputLength > 0) {
				return true; // Finish input
			}
		} else if ((keys & GameScreen.KEY_EXT_RIGHT_SOFT) != 0) { // delete
			if (inputLength > 0) {
				inputLength--;
				textBuffer.setLength(inputLength);
				textX = (viewWidth - BitmapFont.measureWidth(textBuffer, 0)) >> 1;
				dirty = true;
			}
		}

		// Input position cursor blinking
		if ((currentTime - lastBlinkTime) > blinkInterval) {
			lastBlinkTime = currentTime;
			cursorVisible = !cursorVisible;
			dirty = true;
		}
		// While the cursor is visible and room remains, the character under the cursor is shown
		// after the typed text as a preview; getText() cuts it off.
		textBuffer.setLength(inputLength);
		if (cursorVisible & (inputLength < maxLength)) {
			textBuffer.append(chars[cursorIndex]);
		}
		return false;
	}

	/**
	 * Set the maximum length of the entry.
	 * 
	 */
	public static void setMaxLength(int length) {
		maxLength = length;
		textBuffer.setLength(maxLength);
		if (maxLength < inputLength) {
			inputLength = maxLength;
		}
		dirty = true;
	}

	/**
	 * Get the length of the typed text.
	 * 
	 */
	public static int getLength() {
		return inputLength;
	}

	/**
	 * Get the text that was entered.
	 * 
	 */
	public static void getText(StringBuffer buffer) {
		buffer.setLength(0);
		textBuffer.setLength(inputLength);
		BitmapFont.appendAll(textBuffer, buffer);
	}

	/**
	 * Clear the text entered thus far, but leave the char string and font
	 * intact. The cursor is moved back to the first character.
	 * 
	 */
	public static void clear() {
		textBuffer.setLength(0);
		cursorIndex = 0;
		inputLength = 0;
		textX = viewWidth >> 1;
		dirty = true;
	}

	/**
	 * Return whether or not the control needs to be updated.
	 * 
	 * @return Returns false if the control doesn't need to be updated.
	 */
	public static boolean isDirty() {
		return dirty;
	}

	/**
	 * Recalculate the number of rows and the characters per row from the text
	 * length, character width and wrap width.
	 * 
	 */
	private static void recalculateRows() {
		BitmapFont.setCurrentFont(fontId);
		// skip insignificant input strings
		if (textLength <= 0)
			return;
		// Rows come from the total pixel width over the wrap width, e.g. 27 chars of 12 pixels on
		// 176: 324 / 176 + 1 = 2 rows.
		rowCount = ((textLength * charWidth) / wrapWidth) + 1;
		charsPerRow = textLength / rowCount;
		if (rowCount > 1) {
			// Widen rows until the last row is no longer than the others; for 27 chars in 2 rows,
			// 13 per row grows to 14.
			while (textLength - (charsPerRow * (rowCount - 1)) > charsPerRow) {
				charsPerRow++;
			}
		}
		dirty = true;
	}
}
