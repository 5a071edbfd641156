/*
 * Draws a framed, centred text box on a GameScreen. The frame comes from tiles cut out of a
 * vertical tile sheet, or from one whole background image. The box shows a title in the top
 * border, a scrolling body of wrapped text, an optional right-hand text column, left and right
 * indicator images, and a scroll bar. All state is static and shared, and init must run first
 * because it creates the buffers and sets the tile and inner-area geometry that every other method
 * reads. Setters change text, geometry, colours and indicators and mark the panel dirty.
 * pollKeyAction turns key states into scrolling or a 1/2 choice. paint rebuilds the background
 * cache after a layout change and redraws only while dirty.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ScrollingTextPanel {
    /**
     * Screen whose getKeyStates feeds pollKeyAction; the logical screen size comes from
     * GameScreen's static methods instead.
     */
    private static GameScreen host;
    /**
     * Either a vertical sheet of equal tile frames (tile mode, column and row counts above 1) or
     * one whole background image drawn as is.
     */
    private static Image sourceImage;
    /**
     * Top-left corner of the panel on screen; init and recenter centre it, and rebuildCache sets
     * it to 0 on an axis where the panel is larger than the screen.
     */
    private static int originX;
    private static int originY;
    private static int tileWidth;
    private static int tileHeight;
    private static int columnCount;
    private static int rowCount;
    private static int contentWidth;
    private static int contentHeight;
    /**
     * titleText holds the wrapped title; sourceText keeps the unwrapped body so updateLayout can
     * re-wrap it after a size change, and wrappedText is the wrapped body that paint draws.
     */
    private static StringBuffer titleText;
    private static StringBuffer wrappedText;
    private static StringBuffer sourceText;
    private static StringBuffer secondaryText;
    private static StringBuffer tempText;
    /**
     * When false, every tile uses sheet frame 0; when true, border tiles pick corner and edge
     * frames.
     */
    private static boolean edgeTiling;
    /**
     * The inner text rectangle runs from innerX to innerRight and from innerTop to innerBottom,
     * one tile in from each panel edge.
     */
    private static int innerWidth;
    private static int innerHeight;
    private static int innerX;
    private static int innerRight;
    private static int innerTop;
    private static int innerBottom;
    private static int borderColor;
    private static int textColor;
    /**
     * Index of the first wrapped line shown, from 0 to scrollBarSteps - 1; the scroll cursor is
     * drawn at innerTop + scrollStepSize * scrollRow.
     */
    private static int scrollRow;
    /**
     * Size of one indicator frame; indicatorImage stacks its frames vertically.
     */
    private static int indicatorWidth;
    private static int indicatorHeight;
    private static int indicatorPadding;
    private static int indicatorOffset;
    private static int leftFrame;
    private static int rightFrame;
    private static int leftKey;
    private static int rightKey;
    private static int leftIndicatorY;
    private static int rightIndicatorY;
    private static int leftIndicatorX;
    private static int rightIndicatorX;
    private static int overlayX;
    private static int overlayY;
    private static int titleFont;
    private static int textFont;
    private static int scrollDownKey;
    private static int scrollUpKey;
    private static int highlightColor;
    private static int cursorColor;
    private static int scrollBarLength;
    private static int cursorX;
    private static int cursorY;
    private static int cursorWidth;
    private static int borderWidth;
    private static int scrollBarX;
    private static int scrollStepSize;
    private static int scrollBarSteps;
    private static int tileX;
    private static int tileY;
    private static int tileIndex;
    private static long startTime;
    private static long timeout;
    private static Image indicatorImage;
    private static boolean indicatorVisible;
    /**
     * Set by every visual change; paint redraws only while it is true and clears it after drawing.
     */
    private static boolean dirty;
    private static boolean splitMode;
    /**
     * Set when tile geometry changes; the next paint rebuilds cacheImage before drawing.
     */
    private static boolean layoutDirty;
    /**
     * When true, paint blits cacheImage at the origin instead of drawing each tile.
     */
    private static boolean cached;
    private static boolean showScrollBar;
    private static Image overlayImage;
    private static Image cacheImage;

    private ScrollingTextPanel() {
    }

    /**
     * Re-wraps sourceText to innerWidth and scrolls back to the top. The step count is the number
     * of scroll positions, one more than the lines that do not fit. For example, 20 lines of 10 px
     * in 120 px give 20 - 12 + 1 = 9 steps of 120 / 9 = 13 px. The count is at least 2 whenever
     * the text overflows.
     */
    private static final void updateLayout() {
        // The body font must be current before wrapping and measuring, since the line height used
        // below is read after selecting it.
        BitmapFont.setCurrentFont(textFont);
        wrappedText = BitmapFont.wrapText(sourceText, innerWidth);
        // Every new wrap restarts at the top, so an old scroll position cannot point past the new
        // last line.
        scrollRow = 0;
        final int textHeight = BitmapFont.countLines(wrappedText) * BitmapFont.getLineHeight();
        final int availableH = innerBottom - innerTop;
        if (textHeight > availableH) {
            scrollBarSteps = BitmapFont.countLines(wrappedText) - availableH / BitmapFont.getLineHeight() + 1;
            scrollStepSize = availableH / scrollBarSteps;
            scrollBarLength = innerBottom - innerTop;
            // This centres a bar of borderWidth inside the right border column.
            scrollBarX = innerRight + ((tileWidth >> 1) - (borderWidth >> 1));
            cursorX = scrollBarX + 1;
            cursorY = innerTop + scrollStepSize * scrollRow;
            showScrollBar = true;
        } else {
            // With no overflow there is a single step spanning the whole inner height, and the bar
            // is hidden.
            scrollStepSize = availableH;
            scrollBarSteps = 1;
            scrollBarLength = innerBottom - innerTop;
            scrollBarX = innerRight + ((tileWidth >> 1) - (borderWidth >> 1));
            cursorX = scrollBarX + 1;
            cursorY = innerTop + scrollStepSize * scrollRow;
            showScrollBar = false;
        }
    }

    /**
     * Each of sheetRows, colCount and rowTotal above 1 selects tile mode. Any one of them at 1 or
     * less selects single-image mode, framed by a 16 px side margin and a title-font line-height
     * margin at top and bottom.
     */
    public static final void init(final Image image, final int sheetRows, final int colCount, final int rowTotal, final int textFontId, final int titleFontId, final GameScreen screen, final boolean tiling) {
        host = screen;
        titleText = new StringBuffer();
        wrappedText = new StringBuffer();
        sourceText = new StringBuffer();
        secondaryText = new StringBuffer();
        tempText = new StringBuffer();
        textFont = textFontId;
        titleFont = titleFontId;
        layoutDirty = true;
        sourceImage = image;
        if (sheetRows > 1 && colCount > 1 && rowTotal > 1) {
            tileHeight = sourceImage.getHeight() / sheetRows;
            tileWidth = sourceImage.getWidth();
            edgeTiling = tiling;
            columnCount = colCount;
            rowCount = rowTotal;
            // For a 16x144 sheet with 9 rows, tiles are 16x16, and 10 columns by 8 rows give a
            // 128x96 inner area inside a 160x128 panel.
            innerWidth = (columnCount - 2) * tileWidth;
            innerHeight = (rowCount - 2) * tileHeight;
            contentWidth = columnCount * tileWidth;
            contentHeight = rowCount * tileHeight;
        } else {
            BitmapFont.setCurrentFont(titleFontId);
            tileHeight = BitmapFont.getLineHeight();
            tileWidth = 16;
            edgeTiling = false;
            columnCount = 1;
            rowCount = 1;
            innerWidth = sourceImage.getWidth() - (tileWidth << 1);
            innerHeight = sourceImage.getHeight() - (tileHeight << 1);
            contentWidth = sourceImage.getWidth();
            contentHeight = sourceImage.getHeight();
        }
        // Shift binds looser than minus, so this is (screen width - panel width) / 2; a 240 px
        // screen and a 160 px panel give originX 40.
        originX = GameScreen.getLogicalWidth() - contentWidth >> 1;
        originY = GameScreen.getLogicalHeight() - contentHeight >> 1;
        innerX = originX + tileWidth;
        innerRight = innerX + innerWidth;
        innerTop = originY + tileHeight;
        innerBottom = innerTop + innerHeight;
        scrollBarX = innerRight + ((tileWidth >> 1) - (borderWidth >> 1));
        cursorX = scrollBarX + 1;
        cursorY = innerTop + scrollStepSize * scrollRow;
        // borderWidth leaves 1 px on each side of the border column, and cursorWidth leaves
        // another 1 px on each side of the bar, so a 16 px tile gives a 14 px bar and a 12 px
        // cursor.
        borderWidth = tileWidth - 2;
        cursorWidth = borderWidth - 2;
        // Default bar and cursor colours; setHighlightColor and setCursorColor replace them.
        highlightColor = -2004318072;
        cursorColor = -1431655766;
        // scrollUpKey and scrollDownKey are the key-state masks that pollKeyAction tests for
        // scrolling up and down.
        scrollDownKey = GameScreen.KEY_DOWN;
        scrollUpKey = GameScreen.KEY_UP;
        dirty = true;
    }

    public static final void setDirty(final boolean value) {
        dirty = value;
    }

    public static final boolean isDirty() {
        return dirty;
    }

    public static final int getContentWidth() {
        return contentWidth;
    }

    /**
     * Reports the line height of whichever font is current: the body font after paint or
     * setWrappedText, the title font after setText.
     */
    public static final int getLineHeight() {
        return BitmapFont.getLineHeight();
    }

    public static final int getInnerBottom() {
        return innerBottom;
    }

    public static final int getInnerTop() {
        return innerTop;
    }

    public static final int getInnerX() {
        return innerX;
    }

    public static final int getInnerRight() {
        return innerRight;
    }

    public static final int getInnerWidth() {
        return innerWidth;
    }

    /**
     * Only paint calls this, with zeros, to clear an elapsed timeout.
     */
    private static void setTiming(final long timeoutValue, final long startValue) {
        timeout = timeoutValue;
        startTime = startValue;
        dirty = true;
    }

    /**
     * Width of the scroll-bar track, with the cursor kept 2 px narrower; scrollBarX is not
     * recomputed here.
     */
    public static final void setBorderWidth(final int width) {
        borderWidth = width;
        cursorWidth = borderWidth - 2;
        dirty = true;
    }

    /**
     * Title text, wrapped with the titleFont font. paint draws it in the top border row. titleText is
     * replaced by the wrapped result.
     */
    public static final void setText(final StringBuffer buffer) {
        titleText.setLength(0);
        titleText.append((Object)buffer);
        // Leaves the title font current for later callers of getLineHeight.
        BitmapFont.setCurrentFont(titleFont);
        titleText = BitmapFont.wrapText(titleText, innerWidth);
        dirty = true;
    }

    /**
     * The step count is the number of scroll positions, as in updateLayout; a partly shown line at
     * the bottom does not count as shown. For example, 125 px with 10 px lines and 20 lines gives
     * 20 - 12 + 1 = 9 steps of 13 px.
     */
    public static final void setWrappedText(final StringBuffer buffer) {
        BitmapFont.setCurrentFont(textFont);
        // append copies the characters, so the caller may reuse buffer afterwards.
        sourceText.setLength(0);
        sourceText.append((Object)buffer);
        wrappedText = BitmapFont.wrapText(sourceText, innerWidth);
        scrollRow = 0;
        final int textHeight = BitmapFont.countLines(wrappedText) * BitmapFont.getLineHeight();
        final int availableH = innerBottom - innerTop;
        if (textHeight > availableH) {
            scrollBarSteps = BitmapFont.countLines(wrappedText) - availableH / BitmapFont.getLineHeight() + 1;
            scrollStepSize = availableH / scrollBarSteps;
            showScrollBar = true;
        } else {
            scrollStepSize = availableH;
            scrollBarSteps = 1;
            showScrollBar = false;
        }
        // These are recomputed in both branches so the cursor goes back to innerTop after the
        // scroll reset.
        scrollBarLength = innerBottom - innerTop;
        scrollBarX = innerRight + ((tileWidth >> 1) - (borderWidth >> 1));
        cursorX = scrollBarX + 1;
        cursorY = innerTop + scrollStepSize * scrollRow;
        dirty = true;
    }

    /**
     * Text for the right-hand column in split mode. It is drawn unwrapped from the same scrollRow
     * as the main text, and scrollBarSteps still follow wrappedText only.
     */
    public static final void setSecondaryText(final StringBuffer buffer) {
        BitmapFont.setCurrentFont(textFont);
        tempText.setLength(0);
        tempText.append((Object)buffer);
        // secondaryText becomes the shared tempText buffer, so the next call replaces its content
        // in place.
        secondaryText = tempText;
        splitMode = true;
        dirty = true;
    }

    /**
     * Re-centres on the logical screen, then reapplies the counts so the inner rectangle follows
     * the new origin and the body is re-wrapped. Each of the two setters runs updateLayout,
     * resetting the scroll to the top.
     */
    public static final void recenter() {
        originX = GameScreen.getLogicalWidth() - contentWidth >> 1;
        originY = GameScreen.getLogicalHeight() - contentHeight >> 1;
        setColumnCount(columnCount);
        setRowCount(rowCount);
    }

    public static final void setSplitMode(final boolean value) {
        splitMode = value;
    }

    /**
     * frameCount must be non-zero because indicator frames are stacked vertically. A negative
     * rightFrame means one indicator, centred horizontally. leftKey and rightKey are key
     * masks, reset here to GameScreen.keyCodeMask.
     */
    public static final void setIndicatorImage(final Image image, final int frameCount, final int padding, final int offset) {
        indicatorImage = image;
        indicatorPadding = padding;
        indicatorOffset = offset;
        leftKey = GameScreen.keyCodeMask;
        rightKey = GameScreen.keyCodeMask;
        scrollDownKey = GameScreen.KEY_DOWN;
        scrollUpKey = GameScreen.KEY_UP;
        leftFrame = 0;
        rightFrame = -1;
        indicatorWidth = indicatorImage.getWidth();
        // Integer division: a 64 px tall image with 4 frames gives 16 px frames. Positions are not
        // computed here; setIndicatorBounds, setIndicatorX or setIndicatorY set them.
        indicatorHeight = indicatorImage.getHeight() / frameCount;
        dirty = true;
    }

    public static final void setIndicatorY(final int value) {
        indicatorOffset = value;
        if (rightFrame < 0) {
            // Bottom-aligned inside the panel: originY 40, contentHeight 128, offset 4 and height
            // 16 put the indicators at y 148.
            leftIndicatorY = originY + contentHeight - indicatorOffset - indicatorHeight;
        } else {
            leftIndicatorY = originY + contentHeight - indicatorOffset - indicatorHeight;
            rightIndicatorY = leftIndicatorY;
        }
        dirty = true;
    }

    public static final void setIndicatorX(final int value) {
        indicatorPadding = value;
        if (rightFrame < 0) {
            // Centred: with contentWidth 160 and indicatorWidth 16, this is originX + 72.
            leftIndicatorX = originX + (contentWidth - indicatorWidth >> 1);
        } else {
            leftIndicatorX = originX + indicatorPadding;
            // The right indicator mirrors the left one, padding px in from the right edge.
            rightIndicatorX = originX + contentWidth - indicatorPadding - indicatorWidth;
        }
        dirty = true;
    }

    /**
     * frameLeft and frameRight pick the sheet frames, and a negative frameRight selects single,
     * centred mode. pollKeyAction returns 1 for keyLeft and 2 for keyRight.
     */
    public static final void setIndicatorBounds(final int frameLeft, final int keyLeft, final int frameRight, final int keyRight) {
        leftFrame = frameLeft;
        rightFrame = frameRight;
        leftKey = keyLeft;
        rightKey = keyRight;
        if (frameRight < 0) {
            leftIndicatorX = originX + (contentWidth - indicatorWidth >> 1);
            leftIndicatorY = originY + contentHeight - indicatorOffset - indicatorHeight;
        } else {
            leftIndicatorX = originX + indicatorPadding;
            leftIndicatorY = originY + contentHeight - indicatorOffset - indicatorHeight;
            rightIndicatorX = originX + contentWidth - indicatorPadding - indicatorWidth;
            rightIndicatorY = leftIndicatorY;
        }
        dirty = true;
    }

    // Scrolls on up/down keys; returns 1 or 2 when one of the bound keys is held, else 0.
    public static final int pollKeyAction() {
        final int keyStates;
        // Checks run in the order up, down, left, right, so a held scroll key wins over a bound
        // key, and a scroll poll always returns 0; a mask of 0 never matches.
        if (((keyStates = host.getKeyStates()) & scrollUpKey) != 0x0) {
            scrollUp();
            return 0;
        }
        if ((keyStates & scrollDownKey) != 0x0) {
            scrollDown();
            return 0;
        }
        if ((keyStates & leftKey) != 0x0) {
            return 1;
        }
        if ((keyStates & rightKey) != 0x0) {
            return 2;
        }
        return 0;
    }

    public static final void setHighlightColor(final int color) {
        highlightColor = color;
        dirty = true;
    }

    public static final void setCursorColor(final int color) {
        cursorColor = color;
        dirty = true;
    }

    private static void scrollUp() {
        // Post-decrement: at row 0 the value becomes -1 and is put back to 0, so the top acts as a
        // floor.
        if (scrollRow-- <= 0) {
            scrollRow = 0;
        }
        cursorY = innerTop + scrollStepSize * scrollRow;
        dirty = true;
    }

    private static void scrollDown() {
        // The last position is scrollBarSteps - 1; with 9 steps of 13 px, scrolling stops at row 8
        // with the cursor at innerTop + 104.
        if (scrollRow + 1 < scrollBarSteps) {
            ++scrollRow;
        }
        if (scrollRow < scrollBarSteps) {
            cursorY = innerTop + scrollStepSize * scrollRow;
        } else {
            cursorY = innerBottom - scrollStepSize;
        }
        dirty = true;
    }

    public static final void setEdgeTiling(final boolean value) {
        edgeTiling = value;
        // The change shows when paint next rebuilds the cache or draws the tiles.
        layoutDirty = true;
    }

    public static final void setColumnCount(final int count) {
        layoutDirty = true;
        columnCount = count;
        // A count of 2 or more keeps tile mode with one border tile on each side; a count of
        // exactly 2 leaves a zero-width inner area.
        if (count > 1) {
            tileWidth = sourceImage.getWidth();
            innerWidth = (columnCount - 2) * tileWidth;
            contentWidth = columnCount * tileWidth;
            innerX = originX + tileWidth;
            innerRight = innerX + innerWidth;
        } else {
            // A count of 1 or less falls back to single-image mode for the width, as init does.
            tileWidth = 16;
            edgeTiling = false;
            columnCount = 1;
            innerWidth = sourceImage.getWidth() - (tileWidth << 1);
            contentWidth = sourceImage.getWidth();
            innerX = originX + tileWidth;
            innerRight = innerX + innerWidth;
        }
        // Re-wraps the body to the new innerWidth and scrolls back to the top.
        updateLayout();
    }

    public static final void setRowCount(final int count) {
        layoutDirty = true;
        rowCount = count;
        if (count > 1) {
            // Tile heights stay as init set them; only the number of rows changes.
            innerHeight = (rowCount - 2) * tileHeight;
            contentHeight = rowCount * tileHeight;
            innerTop = originY + tileHeight;
            innerBottom = innerTop + innerHeight;
        } else {
            innerTop = originY;
            // Takes its margin from whatever font is current at the call, which need not be the
            // title font that init used.
            tileHeight = BitmapFont.getLineHeight();
            tileWidth = 16;
            edgeTiling = false;
            columnCount = 1;
            innerHeight = sourceImage.getHeight() - (tileHeight << 1);
            contentHeight = sourceImage.getHeight();
            innerTop = originY + tileHeight;
            innerBottom = innerTop + innerHeight;
        }
        updateLayout();
    }

    /**
     * Moves the inner rectangle with the origin. Indicator positions stay until the next
     * setIndicator call, and the text is not re-wrapped since the inner size is unchanged.
     */
    public static final void setOriginX(final int value) {
        layoutDirty = true;
        originX = value;
        innerX = originX + tileWidth;
        innerRight = innerX + innerWidth;
    }

    public static final void setOriginY(final int value) {
        layoutDirty = true;
        originY = value;
        innerTop = originY + tileHeight;
        innerBottom = innerTop + innerHeight;
    }

    /**
     * Drops the cached background image and asks the collector to reclaim it.
     */
    public static final void releaseCache() {
        cacheImage = null;
        // The next paint builds the cache again.
        layoutDirty = true;
        System.gc();
    }

    /**
     * Turning caching off releases and rebuilds the cache at once and clears layoutDirty, so paint
     * does not rebuild it again.
     */
    public static final void setCached(final boolean value) {
        cached = value;
        if (!cached) {
            releaseCache();
            rebuildCache();
            layoutDirty = false;
        }
    }

    /**
     * Returns false once a non-zero timeout has elapsed, resetting the timing. Otherwise it
     * returns true and draws only when dirty.
     */
    public static final boolean paint(final Graphics graphics) {
        // Rebuilding here keeps the cache in step with geometry changes even when caching is off;
        // rebuildCache may clamp contentWidth, contentHeight and the origin to the screen.
        if (layoutDirty) {
            rebuildCache();
            layoutDirty = false;
        }
        // Elapsed time counts from startTime, and a timeout of 0 never expires.
        if (System.currentTimeMillis() - startTime >= timeout && timeout != 0L) {
            setTiming(0L, 0L);
            return false;
        }
        if (dirty) {
            // Each layer below sets its own clip, so the clip is first widened to the whole
            // logical screen for the background.
            graphics.setClip(0, 0, GameScreen.getLogicalWidth(), GameScreen.getLogicalHeight());
            if (cached) {
                graphics.drawImage(cacheImage, originX, originY, Graphics.TOP | Graphics.LEFT);
            } else {
                paintTiles(graphics);
            }
            if (overlayImage != null && indicatorVisible) {
                graphics.setClip(overlayX, overlayY, overlayImage.getWidth(), overlayImage.getHeight());
                graphics.drawImage(overlayImage, overlayX, overlayY, Graphics.TOP | Graphics.LEFT);
            }
            graphics.setColor(borderColor);
            // Title clip: the top border row between the two corner columns.
            graphics.setClip(originX + tileWidth, originY, innerWidth, tileHeight);
            BitmapFont.setCurrentFont(titleFont);
            // A panel narrower than the screen aligns the title within its inner width; otherwise
            // the title is centred on the whole screen by its measured width.
            if (contentWidth < GameScreen.getLogicalWidth()) {
                BitmapFont.drawAligned(graphics, titleText, originX + tileWidth, originY, innerWidth, tileHeight, 0, 2);
            } else {
                BitmapFont.drawAligned(graphics, titleText, GameScreen.getLogicalWidth() - BitmapFont.measureWidth(titleText, 0) >> 1, originY, GameScreen.getLogicalWidth(), tileHeight, 0, 0);
            }
            graphics.setColor(textColor);
            graphics.setClip(innerX, innerTop, innerWidth, innerHeight);
            BitmapFont.setCurrentFont(textFont);
            // Split mode gives each text half of the inner width, and both halves start at
            // scrollRow.
            if (splitMode) {
                BitmapFont.drawAligned(graphics, wrappedText, innerX, innerTop, innerWidth >> 1, innerHeight, scrollRow, 0);
                BitmapFont.drawAligned(graphics, secondaryText, innerX + (innerWidth >> 1), innerTop, innerWidth >> 1, innerHeight, scrollRow, 1);
            } else {
                BitmapFont.drawAligned(graphics, wrappedText, innerX, innerTop, innerWidth, innerHeight, scrollRow, 2);
            }
            if (indicatorImage != null) {
                graphics.setClip(leftIndicatorX, leftIndicatorY, indicatorWidth, indicatorHeight);
                // Shifting the image up by frame × height lines that frame up with the clip; with
                // 16 px frames, frame 2 is drawn at y - 32, so sheet rows 32 to 47 show.
                graphics.drawImage(indicatorImage, leftIndicatorX, leftIndicatorY - indicatorHeight * leftFrame, Graphics.TOP | Graphics.LEFT);
                graphics.setClip(rightIndicatorX, rightIndicatorY, indicatorWidth, indicatorHeight);
                graphics.drawImage(indicatorImage, rightIndicatorX, rightIndicatorY - indicatorHeight * rightFrame, Graphics.TOP | Graphics.LEFT);
            }
            // The track spans the full inner height; the cursor is one step tall at cursorY.
            if (showScrollBar) {
                graphics.setClip(scrollBarX, innerTop, borderWidth, scrollBarLength);
                graphics.setColor(highlightColor);
                graphics.fillRect(scrollBarX, innerTop, borderWidth, scrollBarLength);
                graphics.setClip(cursorX, cursorY, cursorWidth, scrollStepSize);
                graphics.setColor(cursorColor);
                graphics.fillRect(cursorX, cursorY, cursorWidth, scrollStepSize);
            }
            // After this, calls return true without drawing until a setter or a key scroll marks
            // the panel dirty again.
            dirty = false;
            return true;
        }
        return true;
    }

    private static void rebuildCache() {
        // The old image is dropped first so it can be collected before the new one is allocated.
        cacheImage = null;
        System.gc();
        int tileDrawW = tileWidth;
        int tileDrawH = tileHeight;
        // A panel larger than the logical screen is clamped to it and pinned to the screen edge;
        // contentWidth and contentHeight stay clamped afterwards.
        if (contentWidth > GameScreen.getLogicalWidth()) {
            contentWidth = GameScreen.getLogicalWidth();
            originX = 0;
        }
        if (contentHeight > GameScreen.getLogicalHeight()) {
            contentHeight = GameScreen.getLogicalHeight();
            originY = 0;
        }
        cacheImage = Image.createImage(contentWidth, contentHeight);
        final Graphics graphics = cacheImage.getGraphics();
        // Tiles are drawn at cache coordinates from 0,0; paint adds the origin when it blits the
        // cache.
        if (columnCount > 1 && rowCount > 1) {
            for (int col = 0; col < columnCount; ++col) {
                for (int row = 0; row < rowCount; ++row) {
                    tileX = col * tileWidth;
                    tileY = row * tileHeight;
                    // Frame in the tile sheet: corners, edges, or 0 for the interior
                    tileIndex = 0;
                    // Frames 1 to 4 are the top-left, top-right, bottom-left and bottom-right
                    // corners, 5 and 6 the top and bottom edges, and 7 and 8 the left and right
                    // edges.
                    if (edgeTiling) {
                        if (row == 0) {
                            if (col == 0) {
                                tileIndex = 1;
                            } else if (col == columnCount - 1) {
                                tileIndex = 2;
                            } else {
                                tileIndex = 5;
                            }
                        } else if (row == rowCount - 1) {
                            if (col == 0) {
                                tileIndex = 3;
                            } else if (col == columnCount - 1) {
                                tileIndex = 4;
                            } else {
                                tileIndex = 6;
                            }
                        } else if (col == 0) {
                            tileIndex = 7;
                        } else if (col == columnCount - 1) {
                            tileIndex = 8;
                        }
                    }
                    // A tile crossing the screen edge is clipped to its on-screen part, so a tile
                    // at x 232 on a 240 px screen is drawn 8 px wide; the sizes are restored after
                    // each tile.
                    if (tileX + tileWidth > GameScreen.getLogicalWidth()) {
                        tileDrawW = GameScreen.getLogicalWidth() - tileX;
                    }
                    if (tileY + tileHeight > GameScreen.getLogicalHeight()) {
                        tileDrawH = GameScreen.getLogicalHeight() - tileY;
                    }
                    graphics.setClip(tileX, tileY, tileDrawW, tileDrawH);
                    // Shifting the sheet up by tileHeight * tileIndex places that frame at tileY
                    // inside the clip.
                    graphics.drawImage(sourceImage, tileX, tileY - tileHeight * tileIndex, Graphics.TOP | Graphics.LEFT);
                    if (tileDrawW != tileWidth) {
                        tileDrawW = tileWidth;
                    }
                    if (tileDrawH != tileHeight) {
                        tileDrawH = tileHeight;
                    }
                }
            }
        } else {
            // Single-image mode copies the whole image as the background.
            graphics.setClip(0, 0, contentWidth, contentHeight);
            graphics.drawImage(sourceImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
        System.gc();
    }

    /**
     * Makes the same tile choice as rebuildCache but draws straight to the screen at the origin,
     * without clipping to the screen edge.
     */
    private static void paintTiles(final Graphics graphics) {
        if (columnCount > 1 && rowCount > 1) {
            for (int col = 0; col < columnCount; ++col) {
                for (int row = 0; row < rowCount; ++row) {
                    tileX = col * tileWidth;
                    tileY = row * tileHeight;
                    tileIndex = 0;
                    if (edgeTiling) {
                        if (row == 0) {
                            if (col == 0) {
                                tileIndex = 1;
                            } else if (col == columnCount - 1) {
                                tileIndex = 2;
                            } else {
                                tileIndex = 5;
                            }
                        } else if (row == rowCount - 1) {
                            if (col == 0) {
                                tileIndex = 3;
                            } else if (col == columnCount - 1) {
                                tileIndex = 4;
                            } else {
                                tileIndex = 6;
                            }
                        } else if (col == 0) {
                            tileIndex = 7;
                        } else if (col == columnCount - 1) {
                            tileIndex = 8;
                        }
                    }
                    graphics.setClip(originX + tileX, originY + tileY, tileWidth, tileHeight);
                    graphics.drawImage(sourceImage, originX + tileX, originY + tileY - tileHeight * tileIndex, Graphics.TOP | Graphics.LEFT);
                }
            }
        } else {
            graphics.setClip(originX, originY, contentWidth, contentHeight);
            graphics.drawImage(sourceImage, originX, originY, Graphics.TOP | Graphics.LEFT);
        }
    }
}
