/*
 * Runs the front-end menus as a state machine that the game loop drives by calling update(now)
 * after start(). The states cover loading, splash, language choice, sound prompt, title, a
 * seven-slot rotating carousel, per-level score tables, help and about text, and high-score name
 * entry. Each state passes through phase 0 (enter), phase 1 (active) and phase 2 (leaving), and
 * changeState and advancePhase time these moves against stateStart. All data is static and shared,
 * so start() must run before update(), and reset() sets the state back to -1 and releases the
 * sprite sheets. Every list uses setupScrollList and pollKeys, the carousel moves through
 * startSlide, continueSlide and endSlide, and scores live in a 225-byte array loaded and saved
 * through GameController.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuScreen
{
    /**
     * Current state: -1 means inactive and makes update return -1 at once, and 0 to 10 select the
     * case in update. start() sets 0 and reset() sets -1 again.
     */
    private static int state = -1;
    /**
     * State that advancePhase switches to once phase 2 has lasted longer than stateTimeout; only
     * changeState sets it.
     */
    private static int nextState;
    /**
     * Time in ms at which the current phase began. advancePhase and changeState reset it, and the
     * splash measures its 1000 ms from it.
     */
    private static int stateStart;
    /**
     * How long phase 0 must last before phase 1 starts. Every shown caller passes 0, so phase 1
     * begins on the first update at least 1 ms later.
     */
    private static int stateDelay;
    /**
     * How long phase 2 plays before the state changes: 600 ms for the carousel fly-out and fly-in,
     * 0 elsewhere.
     */
    private static int stateTimeout;
    /**
     * 0 enters a state, 1 runs it and takes input, and 2 keeps painting the old state until
     * stateTimeout passes.
     */
    private static int phase;
    private static int now;
    private static int screenWidth;
    private static int screenHeight;
    /**
     * Set when the screen must be redrawn. The splash, language picker, sound prompt and name
     * entry draw only while it is set and clear it after flushing; the carousel, score table, help
     * and about draw every frame.
     */
    private static boolean repaint;
    /**
     * Key bits read by the last pollKeys call, or 0 inside its 100 ms window. Handlers also test
     * the soft-key bits in it.
     */
    private static int keyStates;
    /**
     * Scroll list shared by every state: itemCount entries, cursor the selected one, scrollPos the
     * first one shown and visibleCount how many are shown. setupScrollList fills these and
     * pollKeys moves them.
     */
    private static int itemCount;
    private static int cursor;
    private static int scrollPos;
    private static int visibleCount;
    /**
     * Key masks that pollKeys tests. The carousel swaps left and right compared with the other
     * lists.
     */
    private static int nextKey;
    private static int prevKey;
    private static int selectKey;
    private static boolean wrap;
    private static boolean selectOnFire;
    private static int lastKeyTime;
    /**
     * Hint setup kept by setupHints. The two hints are frame numbers when hintImage is a sheet,
     * text line numbers for drawHints when hintImage is negative, and -1 for an empty corner.
     */
    private static int leftHint;
    private static int rightHint;
    private static int hintImage;
    /**
     * Sprite ids of the corner hints, or -1 when there is none.
     */
    private static int leftSprite;
    private static int rightSprite;
    private static int titleKey;
    /**
     * Sprite made through createHeaderSprite by enterMenu. drawTitle paints its layers only when
     * the id is above 0.
     */
    private static int headerSprite;
    private static Graphics graphics;
    private static GameScreen canvas;
    /**
     * Loaded once on first run. The splash image is dropped after the splash, and titleBackground
     * is dropped when the title screen is left.
     */
    private static Image splashImage;
    private static Image titleBackground;
    /**
     * Language names separated by §. The line index is the language number that setLanguage maps
     * to a text bank and that saveLanguage stores as index + 1.
     */
    private static StringBuffer languageNames;
    /**
     * Set in handleSplash on first run. The carousel's language option cycles through
     * 0..languageCount-1.
     */
    private static int languageCount;
    /**
     * Caption under the carousel, rebuilt by updateMenuText; § separates its lines.
     */
    private static StringBuffer menuText;
    /**
     * Scratch buffer reused for rank numbers, names, zero-padded scores, marks and the entered
     * name.
     */
    private static StringBuffer numberText;
    private static StringBuffer helpText;
    private static StringBuffer aboutText;
    /**
     * True until the first handleLoading. Later loads skip the images, saved settings and the
     * splash-to-title sequence.
     */
    private static boolean firstRun;
    /**
     * When false, the sound prompt is skipped with sfx off, and the carousel's option rows lose
     * the sfx row.
     */
    public static boolean musicEnabled;
    public static boolean sfxEnabled;
    private static boolean hasSave;
    /**
     * Cycles 0, 1, 2 in the carousel and is written back through GameController.setOptionSetting.
     * It also picks which line of text 60 the caption shows.
     */
    public static int optionSetting;
    private static boolean imagesLoaded;
    /**
     * Index into languageNames, negative while no language is chosen or stored.
     */
    private static int selectedLanguage;
    /**
     * Slide state. animating is true from startSlide until 500 ms later, secondLegStarted marks
     * the switch at 250 ms, and slideBack tells continueSlide which way the slide runs.
     */
    private static boolean animating;
    private static boolean secondLegStarted;
    private static boolean slideBack;
    /**
     * Highest unlocked level index from GameController, clamped at 0 on first run. It sets how
     * many score tables can be browsed and whether their arrows show.
     */
    private static int difficulty;
    /**
     * Seven slot sprites on image 1 and three item icons on image 2. A menuSprites[0] below 0
     * tells enterMenu the sprites still need creating.
     */
    private static int[] menuSprites;
    private static int[] iconSprites;
    /**
     * Rest x,y pair of each of the seven slots, added to GameController's offsets in
     * layoutSprites. Slot 0 at (99, 132) holds the icon of the cursor item.
     */
    private static short[] anchorPositions;
    /**
     * Midpoint that each slot passes through when it moves one slot on. It is used only to build
     * deltaA and deltaB.
     */
    private static short[] targetPositions;
    /**
     * Outward direction per slot for endSlide, scaled by 3 or -3. Slot 0's (0, 105) points
     * straight down the screen.
     */
    private static byte[] offsets;
    private static short[] deltaA;
    private static short[] deltaB;
    /**
     * Layer offset per slot, added to 200: slots 3 and 4 get 203 and slot 0 gets 200.
     */
    private static byte[] depthTable;
    /**
     * Time startSlide began. continueSlide fires 250 ms after it and the slide ends 500 ms after
     * it.
     */
    private static int animStart;
    /**
     * Allocated once in loadBoardData on first run, reloaded by the score table, and rewritten by
     * name entry before saveScores.
     */
    private static byte[] scoreData;
    /**
     * Carousel item shown before the latest key. handleCarousel compares it with cursor to start a
     * slide, and icon 0 shows its frame during the slide.
     */
    private static int lastIndex;
    /**
     * Option rows under the current carousel item that UP and DOWN step through. An optionIndex of
     * -1 hides the option arrows.
     */
    private static int optionCount;
    private static int optionIndex;
    /**
     * Arrow sprites shared by the carousel option row, the score-table level switch and help/about
     * scrolling. Help and about change their image to 5, and refreshOptionSprites sets it back to
     * 3.
     */
    private static int prevSprite;
    private static int nextSprite;
    private static int helpLineCount;
    private static int aboutLineCount;
    /**
     * Text rows shown in help and about, set in the sound prompt's phase 0 from a 226 px area; -1
     * until then.
     */
    private static int visibleRows;
    /**
     * Result handed in by setLevelTarget. A newScore above the level's fifth stored score opens
     * name entry.
     */
    private static int newScore;
    private static int newMarks;
    private static int levelIndex;
    
    /**
     * Prepares a menu session: it builds the icon and slide animations, computes the slide rates
     * and enters state 0 in phase 1. It calls GameScreen.setKeysEnabled(false), which reset()
     * undoes. stateStart is the caller's current time, so the first phase timings count from
     * there.
     */
    public static void start(final GameScreen canvas, final int stateStart) {
        // For each item or slot i, animation i plays icon frames i*6 to i*6+3, the cursor item's
        // frame set. Animations 7+i and 14+i are that slot's backward and forward slide frame
        // sequences.
        for (int i = 0; i < 7; ++i) {
            SpriteEngine.setAnimation(0 + i, new short[] { 150, (short)(i * 6), (short)(i * 6 + 1), (short)(i * 6 + 2), (short)(i * 6 + 3) });
            // Neighbour slots wrap around the ring of seven: slot 0's previous slot is 6, and slot
            // 6's next slot is 0.
            int prevSlot = i - 1;
            if (prevSlot < 0) {
                prevSlot = 6;
            }
            int nextSlot = i + 1;
            if (nextSlot == 7) {
                nextSlot = 0;
            }
            // deltaA holds each slot's leg from its anchor to its target, and deltaB the leg from
            // that target to the next slot's anchor (slot 6 wraps to 0). Both are the leg length
            // times 1000/250, and each leg runs for 250 ms of the 500 ms slide in handleCarousel.
            // Example: slot 0 x goes from 99 to 139, so deltaA[0] = 40 * 1000 / 250 = 160, and
            // deltaB[0] = (178 - 139) * 4 = 156.
            MenuScreen.deltaA[i << 1] = (short)((MenuScreen.targetPositions[i << 1] - MenuScreen.anchorPositions[i << 1]) * 1000 / 250);
            MenuScreen.deltaA[(i << 1) + 1] = (short)((MenuScreen.targetPositions[(i << 1) + 1] - MenuScreen.anchorPositions[(i << 1) + 1]) * 1000 / 250);
            MenuScreen.deltaB[i << 1] = (short)((MenuScreen.anchorPositions[nextSlot << 1] - MenuScreen.targetPositions[i << 1]) * 1000 / 250);
            MenuScreen.deltaB[(i << 1) + 1] = (short)((MenuScreen.anchorPositions[(nextSlot << 1) + 1] - MenuScreen.targetPositions[(i << 1) + 1]) * 1000 / 250);
            // Backward set: the slot's own rest frame, then the previous slot's in-between frame
            // twice, then the previous slot's rest frame. Example for i = 0: frames 0, 13, 13, 12.
            SpriteEngine.setAnimation(7 + i, new short[] { 125, (short)(i << 1), (short)((prevSlot << 1) + 1), (short)((prevSlot << 1) + 1), (short)(prevSlot << 1) });
            // Forward set: the slot's own rest frame, its own in-between frame twice, then the
            // next slot's rest frame. Example for i = 6: frames 12, 13, 13, 0.
            SpriteEngine.setAnimation(14 + i, new short[] { 125, (short)(i << 1), (short)((i << 1) + 1), (short)((i << 1) + 1), (short)(nextSlot << 1) });
        }
        // Arrow animations 21 and 22 cycle frames 3, 4, 5, 4 and 0, 1, 2, 1 of image 3. enterMenu
        // starts them on prevSprite and nextSprite.
        SpriteEngine.setAnimation(21, new short[] { 100, 3, 4, 5, 4 });
        SpriteEngine.setAnimation(22, new short[] { 100, 0, 1, 2, 1 });
        // State 0 goes straight to handleLoading. Because changeState switches from state 0 at
        // once, loading leaves without a phase-2 frame.
        MenuScreen.state = 0;
        MenuScreen.phase = 1;
        MenuScreen.stateTimeout = 0;
        MenuScreen.stateStart = stateStart;
        MenuScreen.canvas = canvas;
        // Sprite ids set to -1 make enterMenu create the carousel sprites again and leave
        // clearHints nothing to remove.
        MenuScreen.leftSprite = -1;
        MenuScreen.rightSprite = -1;
        MenuScreen.headerSprite = -1;
        MenuScreen.titleKey = -1;
        MenuScreen.prevSprite = -1;
        MenuScreen.menuSprites[0] = -1;
        MenuScreen.iconSprites[0] = -1;
        MenuScreen.graphics = GameScreen.getDrawGraphics();
        MenuScreen.screenWidth = GameScreen.getLogicalWidth();
        MenuScreen.screenHeight = GameScreen.getLogicalHeight();
        GameScreen.setKeysEnabled(false);
    }
    
    /**
     * Ends the session. update returns -1 from now on, all sprites and the six sheet slots are
     * released, and the level result is cleared so the next load goes to the carousel.
     * imagesLoaded is cleared so loadMenuImages reloads the sheets.
     */
    public static void reset() {
        MenuScreen.state = -1;
        SpriteEngine.reset();
        for (int i = 0; i < 6; ++i) {
            SpriteEngine.unloadImage(i);
        }
        MenuScreen.newMarks = 0;
        MenuScreen.newScore = 0;
        MenuScreen.levelIndex = 0;
        MenuScreen.imagesLoaded = false;
        GameScreen.setKeysEnabled(true);
    }
    
    /**
     * Runs one frame of the current state at time now. It returns -1 to stay in the menu.
     * handleCarousel can return 1 or 2, and state 9 returns 3 on every call until reset().
     */
    public static int update(final int now) {
        if (MenuScreen.state == -1) {
            return -1;
        }
        MenuScreen.now = now;
        switch (MenuScreen.state) {
            case 0: {
                handleLoading();
                break;
            }
            case 1: {
                handleSplash();
                break;
            }
            case 2: {
                handleLanguagePicker();
                break;
            }
            case 3: {
                handleSoundPrompt();
                break;
            }
            case 4: {
                handleTitle();
                break;
            }
            case 5: {
                return handleCarousel();
            }
            case 6: {
                handleScoreTable();
                break;
            }
            case 7: {
                handleHelp();
                break;
            }
            case 8: {
                handleAbout();
                break;
            }
            case 9: {
                return 3;
            }
            case 10: {
                handleNameEntry();
                break;
            }
        }
        return -1;
    }
    
    /**
     * Forces a redraw in the states that paint only while repaint is set.
     */
    public static void requestRedraw() {
        MenuScreen.repaint = true;
    }
    
    public static boolean isActive() {
        return MenuScreen.state != -1;
    }
    
    /**
     * handleLoading reads these on the next start(). newMarks is stored in the record as
     * newMarks - 1.
     */
    public static void setLevelTarget(final int levelIndex, final int newScore, final int newMarks) {
        MenuScreen.levelIndex = levelIndex;
        MenuScreen.newScore = newScore;
        MenuScreen.newMarks = newMarks;
    }
    
    private static void handleLoading() {
        // hasSave is read again on every load, so a game saved or cleared during play changes
        // carousel item 0 the next time.
        MenuScreen.hasSave = GameController.hasSavedGame();
        // First run: loads the splash and title images, the saved language, option and difficulty,
        // and the score data, then goes to the splash. Later runs go straight to the carousel or
        // to name entry.
        if (MenuScreen.firstRun) {
            TextEntry.init(MenuScreen.canvas, 0);
            try {
                MenuScreen.splashImage = Image.createImage("/mal.png");
                MenuScreen.titleBackground = Image.createImage("/mspl.png");
            }
            catch (IOException ex) {
                ex.printStackTrace();
            }
            // saveLanguage is always given the index + 1, so subtracting 1 restores the index. A
            // stored value below 1 yields a negative index, which makes handleLanguagePicker show
            // the language list.
            MenuScreen.selectedLanguage = GameController.getSavedLanguage() - 1;
            MenuScreen.optionSetting = GameController.getOptionSetting();
            MenuScreen.difficulty = GameController.getDifficulty();
            if (MenuScreen.difficulty < 0) {
                MenuScreen.difficulty = 0;
            }
            loadBoardData();
            // Levels 0..difficulty are marked unlocked. With difficulty 2, entries 0, 1 and 2 are
            // true and the rest false.
            for (int i = 0; i < GameController.unlocked.length; ++i) {
                GameController.unlocked[i] = (i <= MenuScreen.difficulty);
            }
            // From state 0, changeState jumps to state 1 phase 0 at once. firstRun is cleared
            // afterwards so later start() calls skip this branch.
            changeState(1, 0, 0);
            MenuScreen.firstRun = false;
            return;
        }
        // The sheets are loaded before any sprite is made, because loadMenuImages calls
        // SpriteEngine.reset, which removes existing sprites.
        loadMenuImages();
        MenuScreen.difficulty = GameController.getDifficulty();
        // newScore and levelIndex come from setLevelTarget. A value above the level's lowest
        // stored score (record 4) opens name entry (state 10) instead of the carousel. reset()
        // zeroes the value, and since stored scores are never negative, 0 never triggers this.
        if (MenuScreen.newScore > getBoardScore(MenuScreen.levelIndex, 4)) {
            changeState(10, 0, 0);
            return;
        }
        // enterMenu turns item 0 into item 1 when no save exists.
        enterMenu(0);
    }
    
    private static void handleSplash() {
        // advancePhase runs first. On the frame the state changes, this handler then stops before
        // drawing the splash again.
        if (advancePhase()) {
            return;
        }
        switch (MenuScreen.phase) {
            case 0: {
                break;
            }
            case 1: {
                if (MenuScreen.repaint) {
                    MenuScreen.graphics.setClip(0, 0, MenuScreen.screenWidth, MenuScreen.screenHeight);
                    MenuScreen.graphics.setColor(15658734);
                    MenuScreen.graphics.fillRect(0, 0, MenuScreen.screenWidth, MenuScreen.screenHeight);
                    MenuScreen.graphics.drawImage(MenuScreen.splashImage, MenuScreen.screenWidth - MenuScreen.splashImage.getWidth() >> 1, MenuScreen.screenHeight - MenuScreen.splashImage.getHeight() >> 1, Graphics.TOP | Graphics.LEFT);
                    MenuScreen.canvas.flushGraphics();
                    MenuScreen.repaint = false;
                }
                // Phase 1 lasts just over 1000 ms from when advancePhase started it. On leaving,
                // the splash image is dropped and the language list is sized.
                if (MenuScreen.now - MenuScreen.stateStart > 1000) {
                    changeState(2, 0, 0);
                    MenuScreen.splashImage = null;
                    System.gc();
                    BitmapFont.setCurrentFont(0);
                    MenuScreen.languageCount = BitmapFont.countLines(MenuScreen.languageNames);
                    int shownCount = MenuScreen.languageCount;
                    // If all names together reach the screen height, one row fewer than fits is
                    // shown. Example: 13 names with 20 px lines on a 160 px screen give 260 >=
                    // 160, so 160 / 20 - 1 = 7 rows.
                    if (MenuScreen.languageCount * BitmapFont.getLineHeight() >= MenuScreen.screenHeight) {
                        shownCount = MenuScreen.screenHeight / BitmapFont.getLineHeight() - 1;
                    }
                    // Language list: no wrap, and select ends it. UP moves back, DOWN moves forward
                    // and FIRE selects.
                    setupScrollList(MenuScreen.languageCount, shownCount, 0, false, true, GameScreen.KEY_UP, GameScreen.KEY_DOWN, GameScreen.KEY_FIRE);
                    GameScreen.resetKeyStates();
                    break;
                }
                break;
            }
        }
    }
    
    private static void handleLanguagePicker() {
        // In phase 0 a stored language skips the list and goes to the sound prompt. In phase 1 the
        // list is drawn on repaint, and FIRE stores the cursor as the language.
        switch (MenuScreen.phase) {
            case 0: {
                if (MenuScreen.selectedLanguage >= 0) {
                    changeState(3, 0, 0);
                    setupScrollList(2, 2, 0, true, true, GameScreen.KEY_UP, GameScreen.KEY_DOWN, GameScreen.KEY_FIRE);
                    break;
                }
                break;
            }
            case 1: {
                if (MenuScreen.repaint) {
                    MenuScreen.graphics.setColor(15658734);
                    MenuScreen.graphics.fillRect(0, 0, MenuScreen.screenWidth, MenuScreen.screenHeight);
                    BitmapFont.setCurrentFont(0);
                    // The visible rows are centred vertically. The highlight bar is 750/1024 of
                    // the screen width, centred, 17 px high, and sits on row cursor - scrollPos.
                    // Example: a 240 px screen gives a 175 px bar starting at x = 32.
                    final int listTop = MenuScreen.screenHeight - MenuScreen.visibleCount * BitmapFont.getLineHeight() >> 1;
                    final int barWidth = 750 * MenuScreen.screenWidth >> 10;
                    MenuScreen.graphics.setColor(11369425);
                    MenuScreen.graphics.fillRect(MenuScreen.screenWidth - barWidth >> 1, listTop + (MenuScreen.cursor - MenuScreen.scrollPos) * BitmapFont.getLineHeight(), barWidth, 17);
                    BitmapFont.drawAligned(MenuScreen.graphics, MenuScreen.languageNames, 0, listTop, MenuScreen.screenWidth, MenuScreen.visibleCount * BitmapFont.getLineHeight(), MenuScreen.scrollPos, 2);
                    // An up-pointing triangle above the list shows that earlier names are scrolled
                    // off. Its rows are 1, 3, 5 and 7 px wide.
                    if (MenuScreen.scrollPos != 0) {
                        final int arrowTop = listTop - 3 - (BitmapFont.getLineHeight() - 17);
                        final int centreX = MenuScreen.screenWidth >> 1;
                        MenuScreen.graphics.setColor(11369425);
                        MenuScreen.graphics.drawLine(centreX, arrowTop, centreX, arrowTop);
                        MenuScreen.graphics.drawLine(centreX - 1, arrowTop + 1, centreX + 1, arrowTop + 1);
                        MenuScreen.graphics.drawLine(centreX - 2, arrowTop + 2, centreX + 2, arrowTop + 2);
                        MenuScreen.graphics.drawLine(centreX - 3, arrowTop + 3, centreX + 3, arrowTop + 3);
                    }
                    // A down-pointing triangle below the list shows that more names follow.
                    if (MenuScreen.scrollPos + MenuScreen.visibleCount < MenuScreen.itemCount) {
                        final int arrowTop = listTop + BitmapFont.getLineHeight() * MenuScreen.visibleCount;
                        final int centreX = MenuScreen.screenWidth >> 1;
                        MenuScreen.graphics.setColor(11369425);
                        MenuScreen.graphics.drawLine(centreX, arrowTop + 3, centreX, arrowTop + 3);
                        MenuScreen.graphics.drawLine(centreX - 1, arrowTop + 2, centreX + 1, arrowTop + 2);
                        MenuScreen.graphics.drawLine(centreX - 2, arrowTop + 1, centreX + 2, arrowTop + 1);
                        MenuScreen.graphics.drawLine(centreX - 3, arrowTop, centreX + 3, arrowTop);
                    }
                    MenuScreen.canvas.flushGraphics();
                    MenuScreen.repaint = false;
                }
                if (pollKeys()) {
                    // The language is stored as index + 1, the form handleLoading subtracts 1
                    // from.
                    MenuScreen.selectedLanguage = MenuScreen.cursor;
                    GameController.saveLanguage(MenuScreen.selectedLanguage + 1);
                    changeState(3, 0, 0);
                    // Sets up the sound prompt's two choices: wrapping, select on FIRE, cursor on
                    // the first choice.
                    setupScrollList(2, 2, 0, true, true, GameScreen.KEY_UP, GameScreen.KEY_DOWN, GameScreen.KEY_FIRE);
                    break;
                }
                break;
            }
        }
        // advancePhase runs last here, so a phase change takes effect on the next frame.
        advancePhase();
    }
    
    private static void handleSoundPrompt() {
        switch (MenuScreen.phase) {
            case 0: {
                // Phase 0 sets the background bars, loads the chosen text bank and wraps the help
                // and about text, so every later state reads translated lines.
                SpriteEngine.setBarColors(GameController.background, 0, 0, MenuScreen.screenWidth, MenuScreen.screenHeight);
                setLanguage(MenuScreen.selectedLanguage);
                loadHelpAboutTexts();
                // visibleRows is the number of lines that fit in 226 px, minus one. With 20 px
                // lines that is 226 / 20 - 1 = 10.
                MenuScreen.visibleRows = 226 / BitmapFont.getLineHeight() - 1;
                break;
            }
            case 1: {
                if (!MenuScreen.musicEnabled) {
                    MenuScreen.sfxEnabled = false;
                    changeState(4, 0, 0);
                    return;
                }
                if (MenuScreen.repaint) {
                    MenuScreen.graphics.setColor(15658734);
                    MenuScreen.graphics.fillRect(0, 0, MenuScreen.screenWidth, MenuScreen.screenHeight);
                    BitmapFont.setCurrentFont(0);
                    final int listTop = MenuScreen.screenHeight - 4 * BitmapFont.getLineHeight() >> 1;
                    final int barWidth = 750 * MenuScreen.screenWidth >> 10;
                    MenuScreen.graphics.setColor(11369425);
                    MenuScreen.graphics.fillRect(MenuScreen.screenWidth - barWidth >> 1, listTop + (2 + MenuScreen.cursor - MenuScreen.scrollPos) * BitmapFont.getLineHeight(), barWidth, 17);
                    BitmapFont.drawAligned(MenuScreen.graphics, TextTable2.getLine(53), 0, listTop, MenuScreen.screenWidth, 25, 0, 2);
                    BitmapFont.drawAligned(MenuScreen.graphics, TextTable2.getLine(54), 0, listTop + 2 * BitmapFont.getLineHeight(), MenuScreen.screenWidth, 25, 0, 2);
                    BitmapFont.drawAligned(MenuScreen.graphics, TextTable2.getLine(55), 0, listTop + 3 * BitmapFont.getLineHeight(), MenuScreen.screenWidth, 25, 0, 2);
                    MenuScreen.repaint = false;
                    MenuScreen.canvas.flushGraphics();
                }
                // Either the select key or KEY_EXT_LEFT_SOFT accepts the highlighted choice. Cursor
                // 0 (line 54) turns sfx on.
                if (!pollKeys() && (MenuScreen.keyStates & GameScreen.KEY_EXT_LEFT_SOFT) == 0x0) {
                    break;
                }
                MenuScreen.sfxEnabled = (MenuScreen.cursor == 0);
                changeState(4, 0, 0);
                break;
            }
        }
        advancePhase();
    }
    
    private static void handleTitle() {
        if (advancePhase()) {
            return;
        }
        switch (MenuScreen.phase) {
            case 0: {
                break;
            }
            case 1: {
                // Phase 1 repaints the title every frame and retries loadMenuImages each time
                // until the sheets are in, so the carousel can start straight away.
                MenuScreen.graphics.setColor(1118481);
                MenuScreen.graphics.fillRect(0, 0, MenuScreen.screenWidth, MenuScreen.screenHeight);
                MenuScreen.graphics.drawImage(MenuScreen.titleBackground, MenuScreen.screenWidth - MenuScreen.titleBackground.getWidth() >> 1, MenuScreen.screenHeight - MenuScreen.titleBackground.getHeight() >> 1, Graphics.TOP | Graphics.LEFT);
                MenuScreen.canvas.flushGraphics();
                loadMenuImages();
                // pollKeys is used here only to fill keyStates, at most once per 100 ms; its
                // return value is not used.
                pollKeys();
                // Either KEY_FIRE or KEY_EXT_LEFT_SOFT leaves the title screen. The background
                // image is released after use.
                if ((MenuScreen.keyStates & GameScreen.KEY_FIRE) != 0x0 || (MenuScreen.keyStates & GameScreen.KEY_EXT_LEFT_SOFT) != 0x0) {
                    MenuScreen.titleBackground = null;
                    enterMenu(0);
                    break;
                }
                break;
            }
        }
    }
    
    private static int handleCarousel() {
        switch (MenuScreen.phase) {
            // Phase 0 snaps slots and icons to rest and builds the caption and arrows for the
            // cursor item, then falls through to case 2 to paint one frame. Case 2 also paints
            // while endSlide's fly-out runs before the next state starts.
            case 0: {
                layoutSprites();
                layoutIcons();
                updateMenuText(true);
                refreshOptionSprites();
            }
            case 2: {
                SpriteEngine.paintBackground(MenuScreen.graphics);
                SpriteEngine.update(MenuScreen.now);
                SpriteEngine.paint(MenuScreen.graphics);
                MenuScreen.canvas.flushGraphics();
                break;
            }
            case 1: {
                SpriteEngine.paintBackground(MenuScreen.graphics);
                SpriteEngine.update(MenuScreen.now);
                // Input is taken only while no slide runs. A select returns a value for items 0
                // and 1, edits the option row for item 2, or leaves for states 6, 7, 8 or 9 for
                // items 3 to 6, each with a 600 ms fly-out.
                if (!MenuScreen.animating) {
                    if (pollKeys()) {
                        switch (MenuScreen.cursor) {
                            case 0: {
                                if (MenuScreen.hasSave) {
                                    return 1;
                                }
                                return -1;
                            }
                            case 1: {
                                return 2;
                            }
                            case 2: {
                                // Option rows map to action 0 (sfx), 1 (option setting) and 2
                                // (language). Without music there is no sfx row, so adding 1 moves
                                // row 0 to action 1. Example: with music off, optionIndex 1 gives
                                // action 2, the language.
                                switch (MenuScreen.optionIndex + ((!MenuScreen.musicEnabled) ? 1 : 0)) {
                                    case 0: {
                                        MenuScreen.sfxEnabled = !MenuScreen.sfxEnabled;
                                        break;
                                    }
                                    case 1: {
                                        // optionSetting cycles 0, 1, 2, 0 and is stored at once.
                                        if (++MenuScreen.optionSetting > 2) {
                                            MenuScreen.optionSetting = 0;
                                        }
                                        GameController.setOptionSetting(MenuScreen.optionSetting);
                                        break;
                                    }
                                    case 2: {
                                        // The language cycles through every name and wraps to 0.
                                        // The new bank is loaded and the help and about text
                                        // rewrapped, so their line counts match the new language.
                                        if (++MenuScreen.selectedLanguage >= MenuScreen.languageCount) {
                                            MenuScreen.selectedLanguage = 0;
                                        }
                                        setLanguage(MenuScreen.selectedLanguage);
                                        loadHelpAboutTexts();
                                        GameController.saveLanguage(MenuScreen.selectedLanguage + 1);
                                        break;
                                    }
                                }
                                // Passing false keeps optionIndex, so the arrows stay on the
                                // edited row.
                                updateMenuText(false);
                                break;
                            }
                            case 3: {
                                changeState(6, 600, 0);
                                // One table per unlocked level, at most 5 (the size of scoreData).
                                // The list starts on levelIndex, wraps, and select does nothing.
                                setupScrollList((MenuScreen.difficulty + 1 > 5) ? 5 : (MenuScreen.difficulty + 1), 1, MenuScreen.levelIndex, true, false, GameScreen.KEY_LEFT, GameScreen.KEY_RIGHT, GameScreen.KEY_FIRE);
                                endSlide(false);
                                break;
                            }
                            case 4: {
                                changeState(7, 600, 0);
                                // Help scrolls by start line, so there is one position for each
                                // possible first line. Example: 30 lines with 10 rows give 21
                                // positions. Fewer lines than rows still give one position.
                                int positionCount = MenuScreen.helpLineCount - MenuScreen.visibleRows + 1;
                                if (positionCount < 1) {
                                    positionCount = 1;
                                }
                                setupScrollList(positionCount, 1, 0, false, false, GameScreen.KEY_UP, GameScreen.KEY_DOWN, GameScreen.KEY_FIRE);
                                endSlide(false);
                                break;
                            }
                            case 5: {
                                changeState(8, 600, 0);
                                int positionCount = MenuScreen.aboutLineCount - MenuScreen.visibleRows + 1;
                                if (positionCount < 1) {
                                    positionCount = 1;
                                }
                                setupScrollList(positionCount, 1, 0, false, false, GameScreen.KEY_UP, GameScreen.KEY_DOWN, GameScreen.KEY_FIRE);
                                endSlide(false);
                                break;
                            }
                            case 6: {
                                changeState(9, 600, 0);
                                endSlide(false);
                                break;
                            }
                        }
                    }
                    else {
                        // A cursor move starts a slide. A step of 1, or -6 for the wrap from 6 to
                        // 0, runs the backward slide, which brings the next item from slot 1 to
                        // slot 0. A step of -1 or 6 slides the previous item in from slot 6.
                        if (MenuScreen.lastIndex != MenuScreen.cursor) {
                            final int step = MenuScreen.cursor - MenuScreen.lastIndex;
                            startSlide(step == 1 || step == -6);
                            MenuScreen.lastIndex = MenuScreen.cursor;
                        }
                        // Only items with option rows take KEY_UP and KEY_DOWN, clamped to
                        // 0..optionCount-1 without wrapping.
                        if (MenuScreen.optionCount > 0) {
                            if ((MenuScreen.keyStates & GameScreen.KEY_UP) != 0x0) {
                                if (MenuScreen.optionIndex > 0) {
                                    --MenuScreen.optionIndex;
                                    refreshOptionSprites();
                                }
                            }
                            else if ((MenuScreen.keyStates & GameScreen.KEY_DOWN) != 0x0 && MenuScreen.optionIndex < MenuScreen.optionCount - 1) {
                                ++MenuScreen.optionIndex;
                                refreshOptionSprites();
                            }
                        }
                    }
                }
                else {
                    // continueSlide must run exactly once per slide, and secondLegStarted guards
                    // it.
                    // At 500 ms layoutSprites puts every sprite back on its anchor, so the fixed
                    // slot layout returns with the new item shown. Keys are ignored until then.
                    if (!MenuScreen.secondLegStarted && MenuScreen.now - MenuScreen.animStart >= 250) {
                        continueSlide();
                    }
                    if (MenuScreen.now - MenuScreen.animStart >= 500) {
                        MenuScreen.animating = false;
                        layoutSprites();
                        layoutIcons();
                        updateMenuText(true);
                        refreshOptionSprites();
                    }
                }
                // Slots and caption are painted every frame. The caption starts at scaleY(760),
                // which is offsetY + 225.
                MenuScreen.graphics.setClip(0, 0, MenuScreen.screenWidth, MenuScreen.screenHeight);
                SpriteEngine.paint(MenuScreen.graphics);
                BitmapFont.drawAligned(MenuScreen.graphics, MenuScreen.menuText, 0, scaleY(760), MenuScreen.screenWidth, MenuScreen.screenHeight, 0, 2);
                MenuScreen.canvas.flushGraphics();
                break;
            }
        }
        advancePhase();
        return -1;
    }
    
    private static void handleScoreTable() {
        switch (MenuScreen.phase) {
            case 0: {
                // Phase 0 reloads the scores from storage, hides the carousel and reuses the arrow
                // sprites beside the level title. The arrows show only when more than one level is
                // unlocked.
                GameController.loadScores(MenuScreen.scoreData);
                hideMenuSprites();
                // The arrows sit on the title row at scaleY(260), 1 px above exact vertical
                // centring.
                final int arrowY = scaleY(260) + (BitmapFont.getLineHeight() - SpriteEngine.getSpriteHeight(MenuScreen.prevSprite) - 2 >> 1);
                SpriteEngine.setPosition(MenuScreen.prevSprite, scaleX(170), arrowY);
                SpriteEngine.setSpriteVisible(MenuScreen.nextSprite, MenuScreen.difficulty > 0);
                SpriteEngine.setPosition(MenuScreen.nextSprite, scaleX(854) - SpriteEngine.getSpriteWidth(MenuScreen.nextSprite), arrowY);
                SpriteEngine.setSpriteVisible(MenuScreen.prevSprite, MenuScreen.difficulty > 0);
                // Uses sheet 4 with 4 frames and shows only a right corner hint, frame 2.
                setupHints(4, 4, -1, 2);
                break;
            }
            case 1: {
                SpriteEngine.paintBackground(MenuScreen.graphics);
                SpriteEngine.update(MenuScreen.now);
                SpriteEngine.paint(MenuScreen.graphics);
                BitmapFont.drawAligned(MenuScreen.graphics, TextTable2.getLine(16 + MenuScreen.cursor), 0, scaleY(260), MenuScreen.screenWidth, 25, 0, 2);
                BitmapFont.drawText(MenuScreen.graphics, TextTable2.getLine(63), scaleX(180), scaleY(375));
                BitmapFont.drawText(MenuScreen.graphics, TextTable2.getLine(62), scaleX(500), scaleY(375));
                BitmapFont.drawText(MenuScreen.graphics, TextTable2.getLine(64), scaleX(780), scaleY(375));
                // Each of the five rows shows rank, name, score and marks, read from record i of
                // the shown level.
                for (int i = 0; i < 5; ++i) {
                    final int rowY = scaleY(475) + i * BitmapFont.getLineHeight();
                    final int recordOffset = 45 * MenuScreen.cursor + i * 9;
                    MenuScreen.numberText.setLength(0);
                    MenuScreen.numberText.append(i + 1);
                    BitmapFont.drawText(MenuScreen.graphics, MenuScreen.numberText, scaleX(60), rowY);
                    MenuScreen.numberText.setLength(0);
                    for (int j = 0; j < 5; ++j) {
                        final char stored = (char)MenuScreen.scoreData[recordOffset + j];
                        char shown = '-';
                        // Name characters outside line 65, the set handleNameEntry gives TextEntry,
                        // show as '-'.
                        for (int k = 0; k < TextTable2.getLine(65).length(); ++k) {
                            if (stored == TextTable2.getLine(65).charAt(k)) {
                                shown = stored;
                                break;
                            }
                        }
                        MenuScreen.numberText.append(shown);
                    }
                    BitmapFont.drawText(MenuScreen.graphics, MenuScreen.numberText, scaleX(180), rowY);
                    MenuScreen.numberText.setLength(0);
                    MenuScreen.numberText.append(getBoardScore(MenuScreen.cursor, i));
                    // Scores are padded with leading zeros to six digits, so 4200 becomes 004200.
                    // Longer numbers are printed as they are.
                    for (int length = 6 - MenuScreen.numberText.length(), l = 0; l < length; ++l) {
                        MenuScreen.numberText.insert(0, '0');
                    }
                    BitmapFont.drawText(MenuScreen.graphics, MenuScreen.numberText, scaleX(500), rowY);
                    MenuScreen.numberText.setLength(0);
                    // Byte 8 + 1 marks are drawn, so a stored 2 gives "###" and a stored -1 gives
                    // none.
                    for (int mark = 0; mark < MenuScreen.scoreData[recordOffset + 8] + 1; ++mark) {
                        MenuScreen.numberText.append('#');
                    }
                    BitmapFont.drawText(MenuScreen.graphics, MenuScreen.numberText, scaleX(780), rowY);
                }
                MenuScreen.canvas.flushGraphics();
                // The level list set up by the carousel makes LEFT and RIGHT change cursor, and
                // the table redraws from the new cursor on the next frame.
                pollKeys();
                // KEY_EXT_RIGHT_SOFT leaves and returns to carousel item 3.
                if ((MenuScreen.keyStates & GameScreen.KEY_EXT_RIGHT_SOFT) != 0x0) {
                    enterMenu(3);
                    SpriteEngine.setSpriteVisible(MenuScreen.prevSprite, false);
                    SpriteEngine.setSpriteVisible(MenuScreen.nextSprite, false);
                    clearHints();
                    break;
                }
                break;
            }
            case 2: {
                // Phase 2 paints while enterMenu's fly-in runs.
                SpriteEngine.paintBackground(MenuScreen.graphics);
                SpriteEngine.update(MenuScreen.now);
                SpriteEngine.paint(MenuScreen.graphics);
                MenuScreen.canvas.flushGraphics();
                break;
            }
        }
        advancePhase();
    }
    
    private static void handleHelp() {
        switch (MenuScreen.phase) {
            case 0: {
                // Phase 0 hides the carousel and switches both arrows to image 5. nextSprite goes
                // just above the text block and prevSprite 3 px above its bottom edge.
                hideMenuSprites();
                SpriteEngine.setSpriteImage(MenuScreen.nextSprite, 5, 6);
                SpriteEngine.setPosition(MenuScreen.nextSprite, MenuScreen.screenWidth - SpriteEngine.getSpriteWidth(MenuScreen.nextSprite) >> 1, scaleY(260) - SpriteEngine.getSpriteHeight(MenuScreen.nextSprite));
                setupHints(4, 4, -1, 2);
                SpriteEngine.setSpriteImage(MenuScreen.prevSprite, 5, 6);
                SpriteEngine.setPosition(MenuScreen.prevSprite, MenuScreen.screenWidth - SpriteEngine.getSpriteWidth(MenuScreen.prevSprite) >> 1, scaleY(260) + MenuScreen.visibleRows * BitmapFont.getLineHeight() - 3);
                setupHints(4, 4, -1, 2);
                break;
            }
            case 1: {
                SpriteEngine.paintBackground(MenuScreen.graphics);
                // The upper arrow shows while lines are scrolled off the top. The lower arrow
                // shows until the last line is on screen. cursor is the first shown line, so with
                // 30 lines and 10 rows the lower arrow goes at cursor 20.
                SpriteEngine.setSpriteVisible(MenuScreen.nextSprite, MenuScreen.cursor > 0);
                SpriteEngine.setSpriteVisible(MenuScreen.prevSprite, MenuScreen.cursor + MenuScreen.visibleRows < MenuScreen.helpLineCount);
                SpriteEngine.update(MenuScreen.now);
                SpriteEngine.paint(MenuScreen.graphics);
                BitmapFont.drawAligned(MenuScreen.graphics, MenuScreen.helpText, 0, scaleY(260), MenuScreen.screenWidth, MenuScreen.visibleRows * BitmapFont.getLineHeight(), MenuScreen.cursor, 2);
                MenuScreen.canvas.flushGraphics();
                MenuScreen.repaint = false;
                pollKeys();
                // The right soft key returns to carousel item 4 with the 600 ms fly-in.
                if ((MenuScreen.keyStates & GameScreen.KEY_EXT_RIGHT_SOFT) != 0x0) {
                    enterMenu(4);
                    SpriteEngine.setSpriteVisible(MenuScreen.prevSprite, false);
                    SpriteEngine.setSpriteVisible(MenuScreen.nextSprite, false);
                    clearHints();
                    break;
                }
                break;
            }
            case 2: {
                SpriteEngine.paintBackground(MenuScreen.graphics);
                SpriteEngine.update(MenuScreen.now);
                SpriteEngine.paint(MenuScreen.graphics);
                MenuScreen.canvas.flushGraphics();
                break;
            }
        }
        advancePhase();
    }
    
    /**
     * Works like handleHelp, but for text 69 and returning to item 5.
     */
    private static void handleAbout() {
        switch (MenuScreen.phase) {
            case 0: {
                hideMenuSprites();
                SpriteEngine.setSpriteImage(MenuScreen.nextSprite, 5, 6);
                SpriteEngine.setPosition(MenuScreen.nextSprite, MenuScreen.screenWidth - SpriteEngine.getSpriteWidth(MenuScreen.nextSprite) >> 1, scaleY(260) - SpriteEngine.getSpriteHeight(MenuScreen.nextSprite));
                setupHints(4, 4, -1, 2);
                SpriteEngine.setSpriteImage(MenuScreen.prevSprite, 5, 6);
                SpriteEngine.setPosition(MenuScreen.prevSprite, MenuScreen.screenWidth - SpriteEngine.getSpriteWidth(MenuScreen.prevSprite) >> 1, scaleY(260) + MenuScreen.visibleRows * BitmapFont.getLineHeight() - 3);
                setupHints(4, 4, -1, 2);
                break;
            }
            case 1: {
                SpriteEngine.paintBackground(MenuScreen.graphics);
                SpriteEngine.setSpriteVisible(MenuScreen.nextSprite, MenuScreen.cursor > 0);
                SpriteEngine.setSpriteVisible(MenuScreen.prevSprite, MenuScreen.cursor + MenuScreen.visibleRows < MenuScreen.aboutLineCount);
                SpriteEngine.update(MenuScreen.now);
                SpriteEngine.paint(MenuScreen.graphics);
                BitmapFont.drawAligned(MenuScreen.graphics, MenuScreen.aboutText, 0, scaleY(260), MenuScreen.screenWidth, MenuScreen.visibleRows * BitmapFont.getLineHeight(), MenuScreen.cursor, 2);
                MenuScreen.canvas.flushGraphics();
                MenuScreen.repaint = false;
                pollKeys();
                if ((MenuScreen.keyStates & GameScreen.KEY_EXT_RIGHT_SOFT) != 0x0) {
                    enterMenu(5);
                    SpriteEngine.setSpriteVisible(MenuScreen.prevSprite, false);
                    SpriteEngine.setSpriteVisible(MenuScreen.nextSprite, false);
                    clearHints();
                    break;
                }
                break;
            }
            case 2: {
                SpriteEngine.paintBackground(MenuScreen.graphics);
                SpriteEngine.update(MenuScreen.now);
                SpriteEngine.paint(MenuScreen.graphics);
                MenuScreen.canvas.flushGraphics();
                break;
            }
        }
        advancePhase();
    }
    
    private static void handleNameEntry() {
        switch (MenuScreen.phase) {
            case 0: {
                SpriteEngine.setBarColors(GameController.background, 0, 0, MenuScreen.screenWidth, MenuScreen.screenHeight);
                TextEntry.setText(TextTable2.getLine(65));
                TextEntry.setWrapWidth(256);
                TextEntry.setHighlightColor(11369425);
                TextEntry.setMaxLength(5);
                TextEntry.setCharSize(17, 17);
                TextEntry.setOrigin(scaleY(325), scaleY(450));
                TextEntry.clear();
                setTitle(87);
                setupHints(4, 4, 1, 2);
                break;
            }
            case 1: {
                // A true result from handleInput commits the name: the record is inserted and
                // saved, and the carousel opens on item 3.
                if (TextEntry.handleInput(MenuScreen.now)) {
                    int rank;
                    // Find the rank for the new score. rank starts at the last record (4) and moves
                    // up while the record above holds a smaller score, so equal scores stay above
                    // the new one. Example: scores 900, 700, 500, 300, 100 with a new score of 600
                    // give rank = 2.
                    for (rank = 4; rank > 0 && getBoardScore(MenuScreen.levelIndex, rank - 1) < MenuScreen.newScore; --rank) {}
                    // Shift records rank..3 down by one, working from the bottom up so each record
                    // is copied before it is overwritten. The old record 4 is dropped. A record is 9
                    // bytes and a level is 5 records, so a level starts at levelIndex * 45.
                    for (int i = 3; i >= rank; --i) {
                        final int offset = MenuScreen.levelIndex * 5 * 9 + i * 9;
                        for (int j = 0; j < 9; ++j) {
                            MenuScreen.scoreData[offset + 9 + j] = MenuScreen.scoreData[offset + j];
                        }
                    }
                    TextEntry.getText(MenuScreen.numberText);
                    for (int k = TextEntry.getLength(); k < 5; ++k) {
                        MenuScreen.numberText.append(' ');
                    }
                    // Names are always 5 bytes, padded with spaces above. handleLoading only
                    // enters this state when newScore beats record 4, so rank is always 0..4 here.
                    final int recordOffset = MenuScreen.levelIndex * 5 * 9 + rank * 9;
                    for (int l = 0; l < 5; ++l) {
                        MenuScreen.scoreData[recordOffset + l] = (byte)MenuScreen.numberText.charAt(l);
                    }
                    setBoardScore(MenuScreen.levelIndex, rank, MenuScreen.newScore);
                    // Byte 8 stores newMarks - 1. The score table prints byte 8 + 1 '#' marks, so
                    // newMarks 3 shows as "###".
                    MenuScreen.scoreData[recordOffset + 8] = (byte)(MenuScreen.newMarks - 1);
                    // All 225 bytes go back to storage at once.
                    GameController.saveScores(MenuScreen.scoreData);
                    clearHints();
                    enterMenu(3);
                }
                // Redraws when TextEntry reports a change, as well as when the state is entered.
                MenuScreen.repaint |= TextEntry.isDirty();
                if (MenuScreen.repaint) {
                    MenuScreen.graphics.setClip(0, 0, MenuScreen.screenWidth, MenuScreen.screenHeight);
                    SpriteEngine.update(MenuScreen.now);
                    SpriteEngine.paintBackground(MenuScreen.graphics);
                    drawTitle();
                    // The corner hints show only once at least one character has been entered.
                    SpriteEngine.setSpriteVisible(MenuScreen.leftSprite, TextEntry.getLength() > 0);
                    SpriteEngine.setSpriteVisible(MenuScreen.rightSprite, TextEntry.getLength() > 0);
                    drawHints();
                    BitmapFont.drawAligned(MenuScreen.graphics, TextTable2.getLine(88), 0, scaleY(200), MenuScreen.screenWidth, 25, 0, 2);
                    TextEntry.paint();
                    MenuScreen.canvas.flushGraphics();
                    MenuScreen.repaint = false;
                    break;
                }
                break;
            }
        }
        advancePhase();
    }
    
    /**
     * Moves phase 0 to phase 1 after stateDelay, and phase 2 to the next state after stateTimeout;
     * each move restarts stateStart and asks for a repaint. Only the state switch returns true,
     * telling handleSplash and handleTitle to stop this frame. The test is strictly greater: a
     * phase started at 1000 with a 600 ms timeout ends on the first update with now 1601 or later.
     */
    private static boolean advancePhase() {
        if (MenuScreen.phase == 0 && MenuScreen.now - MenuScreen.stateStart > MenuScreen.stateDelay) {
            MenuScreen.phase = 1;
            MenuScreen.stateStart = MenuScreen.now;
            MenuScreen.repaint = true;
            return false;
        }
        if (MenuScreen.phase == 2 && MenuScreen.now - MenuScreen.stateStart > MenuScreen.stateTimeout) {
            MenuScreen.phase = 0;
            MenuScreen.stateStart = MenuScreen.now;
            MenuScreen.state = MenuScreen.nextState;
            MenuScreen.repaint = true;
            return true;
        }
        return false;
    }
    
    /**
     * Schedules a switch to nextState. From state 0 it switches at once into phase 0. From any
     * other state it enters phase 2, so the current handler keeps painting, for example the
     * fly-out, until stateTimeout has passed and advancePhase makes the switch. stateDelay then
     * sets how long the new state waits in phase 0.
     */
    private static void changeState(final int nextState, final int stateTimeout, final int stateDelay) {
        if (MenuScreen.state == 0) {
            MenuScreen.phase = 0;
            MenuScreen.state = nextState;
        }
        else {
            MenuScreen.nextState = nextState;
            MenuScreen.phase = 2;
        }
        MenuScreen.stateStart = MenuScreen.now;
        MenuScreen.stateDelay = stateDelay;
        MenuScreen.stateTimeout = stateTimeout;
        MenuScreen.repaint = true;
    }
    
    /**
     * Callers pass GameScreen key masks (KEY_UP, KEY_LEFT, KEY_RIGHT, KEY_DOWN and KEY_FIRE), which
     * match the MIDP GameCanvas key-state bits.
     */
    private static void setupScrollList(final int itemCount, final int visibleCount, final int cursor, final boolean wrap, final boolean selectOnFire, final int prevKey, final int nextKey, final int selectKey) {
        MenuScreen.itemCount = itemCount;
        MenuScreen.visibleCount = visibleCount;
        MenuScreen.cursor = cursor;
        MenuScreen.wrap = wrap;
        MenuScreen.selectOnFire = selectOnFire;
        MenuScreen.nextKey = nextKey;
        MenuScreen.prevKey = prevKey;
        MenuScreen.selectKey = selectKey;
        // scrollPos starts at the cursor and is pulled back so the window ends on the last item.
        // Example: 7 items, 7 shown and cursor 3 give 0; 5 levels, 1 shown and cursor 4 give 4.
        MenuScreen.scrollPos = MenuScreen.cursor;
        if (MenuScreen.scrollPos + MenuScreen.visibleCount >= MenuScreen.itemCount) {
            MenuScreen.scrollPos = MenuScreen.itemCount - MenuScreen.visibleCount;
        }
    }
    
    /**
     * Keys are read at most once per 100 ms after the last handled move or select. keyStates is
     * zeroed first, so callers testing other bits see 0 inside that window. nextKey wins over
     * prevKey, and prevKey over selectKey; only one acts per call. nextKey moves the cursor
     * forward and prevKey moves it back. The method returns true only for selectKey when
     * selectOnFire is set.
     */
    private static boolean pollKeys() {
        MenuScreen.keyStates = 0;
        if (MenuScreen.now - MenuScreen.lastKeyTime > 100) {
            MenuScreen.keyStates = MenuScreen.canvas.getKeyStates();
            if ((MenuScreen.keyStates & MenuScreen.nextKey) != 0x0) {
                MenuScreen.lastKeyTime = MenuScreen.now;
                ++MenuScreen.cursor;
                MenuScreen.repaint = true;
                // Past the end, wrap returns to the top and resets the window; otherwise the
                // cursor stays on the last item.
                if (MenuScreen.cursor == MenuScreen.itemCount) {
                    if (MenuScreen.wrap) {
                        MenuScreen.cursor = 0;
                        MenuScreen.scrollPos = 0;
                    }
                    else {
                        MenuScreen.cursor = MenuScreen.itemCount - 1;
                    }
                }
                // Keeps the cursor inside the window by scrolling one row. Example: with 7 rows
                // shown from 0, moving to item 7 makes scrollPos 1.
                if (MenuScreen.scrollPos + MenuScreen.visibleCount == MenuScreen.cursor) {
                    ++MenuScreen.scrollPos;
                }
            }
            else if ((MenuScreen.keyStates & MenuScreen.prevKey) != 0x0) {
                MenuScreen.lastKeyTime = MenuScreen.now;
                --MenuScreen.cursor;
                MenuScreen.repaint = true;
                // Before the start, wrap jumps to the last item with the window at its end;
                // otherwise the cursor stays at 0.
                if (MenuScreen.cursor < 0) {
                    if (MenuScreen.wrap) {
                        MenuScreen.cursor = MenuScreen.itemCount - 1;
                        MenuScreen.scrollPos = MenuScreen.itemCount - MenuScreen.visibleCount;
                    }
                    else {
                        MenuScreen.cursor = 0;
                    }
                }
                // Scrolls up so that the cursor becomes the first shown row.
                if (MenuScreen.scrollPos > MenuScreen.cursor) {
                    MenuScreen.scrollPos = MenuScreen.cursor;
                }
            }
            else if ((MenuScreen.keyStates & MenuScreen.selectKey) != 0x0) {
                MenuScreen.lastKeyTime = MenuScreen.now;
                // Without selectOnFire, the select key only restarts the 100 ms window.
                if (MenuScreen.selectOnFire) {
                    return true;
                }
            }
        }
        return false;
    }
    
    /**
     * Replaces any hint sprites with up to two from image hintImage in the bottom corners. A
     * negative leftHint or rightHint leaves that corner empty. With a negative hintImage no
     * sprites are made and drawHints prints those text lines instead.
     */
    private static void setupHints(final int hintImage, final int frameCount, final int leftHint, final int rightHint) {
        clearHints();
        MenuScreen.hintImage = hintImage;
        MenuScreen.leftHint = leftHint;
        MenuScreen.rightHint = rightHint;
        if (hintImage >= 0) {
            if (leftHint >= 0) {
                MenuScreen.leftSprite = SpriteEngine.createStaticSprite(hintImage, frameCount, 100, 0, 0, MenuScreen.now);
                // The left hint sits 2 px from the left edge and the right hint 2 px from the
                // right edge, both 1 px above the bottom.
                SpriteEngine.setPosition(MenuScreen.leftSprite, 2, MenuScreen.screenHeight - SpriteEngine.getSpriteHeight(MenuScreen.leftSprite) - 1);
                SpriteEngine.setSpriteFrame(MenuScreen.leftSprite, leftHint);
            }
            if (rightHint >= 0) {
                MenuScreen.rightSprite = SpriteEngine.createStaticSprite(hintImage, frameCount, 100, 0, 0, MenuScreen.now);
                SpriteEngine.setPosition(MenuScreen.rightSprite, MenuScreen.screenWidth - 2 - SpriteEngine.getSpriteWidth(MenuScreen.rightSprite), MenuScreen.screenHeight - SpriteEngine.getSpriteHeight(MenuScreen.rightSprite) - 1);
                SpriteEngine.setSpriteFrame(MenuScreen.rightSprite, rightHint);
            }
        }
    }
    
    /**
     * Removes the hint sprites and sets both hints to -1, so drawHints prints nothing in text
     * mode. hintImage keeps its value.
     */
    private static void clearHints() {
        if (MenuScreen.leftSprite > 0) {
            SpriteEngine.remove(MenuScreen.leftSprite);
            MenuScreen.leftSprite = -1;
        }
        if (MenuScreen.rightSprite > 0) {
            SpriteEngine.remove(MenuScreen.rightSprite);
            MenuScreen.rightSprite = -1;
        }
        MenuScreen.rightHint = (MenuScreen.leftHint = -1);
    }
    
    /**
     * Text mode prints the left line from x = 2 and the right line in a box ending 2 px from the
     * right edge, both on the bottom row. Sprite mode paints layer 100, where setupHints put the
     * hint sprites.
     */
    private static void drawHints() {
        if (MenuScreen.hintImage < 0) {
            if (MenuScreen.leftHint >= 0) {
                BitmapFont.drawAligned(MenuScreen.graphics, TextTable2.getLine(MenuScreen.leftHint), 2, MenuScreen.screenHeight - BitmapFont.getLineHeight() - 1, MenuScreen.screenWidth, BitmapFont.getLineHeight() + 1, 0, 0);
            }
            if (MenuScreen.rightHint >= 0) {
                BitmapFont.drawAligned(MenuScreen.graphics, TextTable2.getLine(MenuScreen.rightHint), 0, MenuScreen.screenHeight - BitmapFont.getLineHeight() - 1, MenuScreen.screenWidth - 2, BitmapFont.getLineHeight() + 1, 0, 1);
            }
        }
        else {
            SpriteEngine.paintLayers(MenuScreen.graphics, 100, 100);
        }
    }
    
    /**
     * The header sprite is on layer 90, centred horizontally 4 px below offsetY, showing the given
     * frame.
     */
    private static void createHeaderSprite(final int image, final int frameCount, final int frame) {
        MenuScreen.headerSprite = SpriteEngine.createStaticSprite(image, frameCount, 90, 0, 0, MenuScreen.now);
        SpriteEngine.setPosition(MenuScreen.headerSprite, MenuScreen.screenWidth - SpriteEngine.getSpriteWidth(MenuScreen.headerSprite) >> 1, GameController.offsetY + 4);
        SpriteEngine.setSpriteFrame(MenuScreen.headerSprite, frame);
    }
    
    private static void setTitle(final int titleKey) {
        MenuScreen.titleKey = titleKey;
    }
    
    private static void drawTitle() {
        if (MenuScreen.headerSprite > 0) {
            SpriteEngine.paintLayers(MenuScreen.graphics, 90, 100);
        }
        if (MenuScreen.titleKey >= 0) {
            BitmapFont.drawAligned(MenuScreen.graphics, TextTable2.getLine(MenuScreen.titleKey), 0, 4 + GameController.offsetY, MenuScreen.screenWidth, MenuScreen.screenHeight, 0, 2);
        }
    }
    
    /**
     * Loads the six sprite sheets into slots 0..5, the slots reset() clears. SpriteEngine.reset()
     * runs first and removes any existing sprites. On an IOException imagesLoaded stays false, so
     * the next call retries; handleTitle calls this every frame.
     */
    private static void loadMenuImages() {
        if (MenuScreen.imagesLoaded) {
            return;
        }
        SpriteEngine.reset();
        try {
            SpriteEngine.loadImage(0, Image.createImage("/mpl.png"));
            SpriteEngine.loadImage(1, Image.createImage("/mtl.png"));
            SpriteEngine.loadImage(2, Image.createImage("/moi.png"));
            SpriteEngine.loadImage(3, Image.createImage("/mca.png"));
            SpriteEngine.loadImage(4, Image.createImage("/dbtn.png"));
            SpriteEngine.loadImage(5, Image.createImage("/mcva.png"));
            MenuScreen.imagesLoaded = true;
        }
        catch (IOException ex) {
            ex.printStackTrace();
            MenuScreen.imagesLoaded = false;
        }
    }
    
    /**
     * Maps a 0..1024 design coordinate onto 304 px below offsetY. Example: scaleY(260) = offsetY +
     * 77 and scaleY(760) = offsetY + 225.
     */
    private static int scaleY(final int value) {
        return GameController.offsetY + (value * 304 >> 10);
    }
    
    /**
     * Maps x across 256 px in the same way. Example: scaleX(170) = offsetX + 42 and scaleX(854) =
     * offsetX + 213.
     */
    private static int scaleX(final int value) {
        return GameController.offsetX + (value * 256 >> 10);
    }
    
    /**
     * Opens the carousel on item lastIndex, or on item 1 when item 0 is asked for without a save.
     * The first call after start() creates every carousel sprite and switches with no animation.
     * Later calls run endSlide(true)'s 600 ms fly-in as the leaving state's phase 2.
     */
    private static void enterMenu(int lastIndex) {
        if (lastIndex == 0 && !MenuScreen.hasSave) {
            lastIndex = 1;
        }
        SpriteEngine.setBarColors(GameController.background, 0, 0, MenuScreen.screenWidth, MenuScreen.screenHeight);
        createHeaderSprite(0, 1, 0);
        // Seven carousel items, all visible and wrapping. Here KEY_LEFT advances the cursor and
        // KEY_RIGHT moves it back.
        setupScrollList(7, 7, lastIndex, true, true, GameScreen.KEY_RIGHT, GameScreen.KEY_LEFT, GameScreen.KEY_FIRE);
        // Setting lastIndex to the cursor stops handleCarousel from starting a slide on entry.
        MenuScreen.lastIndex = lastIndex;
        if (MenuScreen.menuSprites[0] < 0) {
            changeState(5, 0, 0);
            for (int i = 0; i < 7; ++i) {
                // Slot sprites use image 1 with 14 frames, two per slot. Icons use image 2 with 42
                // frames, six per item. The arrows use image 3 with 6 frames.
                MenuScreen.menuSprites[i] = SpriteEngine.createMovingSprite(1, 14, 200, 0, 0, MenuScreen.now);
            }
            for (int j = 0; j < MenuScreen.iconSprites.length; ++j) {
                MenuScreen.iconSprites[j] = SpriteEngine.createMovingSprite(2, 42, 150, 0, 0, MenuScreen.now);
            }
            MenuScreen.prevSprite = SpriteEngine.createStaticSprite(3, 6, 120, 0, 0, MenuScreen.now);
            SpriteEngine.playAnimation(MenuScreen.prevSprite, 21, 0, false);
            MenuScreen.nextSprite = SpriteEngine.createStaticSprite(3, 6, 120, 0, 0, MenuScreen.now);
            SpriteEngine.playAnimation(MenuScreen.nextSprite, 22, 0, false);
        }
        else {
            // Coming from name entry, the carousel opens without the fly-in, because
            // endSlide(true) is skipped.
            if (MenuScreen.state == 10) {
                changeState(5, 0, 0);
                return;
            }
            changeState(5, 600, 0);
            endSlide(true);
        }
    }
    
    /**
     * Puts every slot back at rest and clears animating. Each slot's animation is stopped, and it
     * is made visible at its anchor plus the screen offsets, on rest frame 2i. Its motion is
     * stopped and its layer set to 200 + depthTable[i].
     */
    private static void layoutSprites() {
        MenuScreen.animating = false;
        for (int i = 0; i < 7; ++i) {
            SpriteEngine.stopAnimation(MenuScreen.menuSprites[i]);
            SpriteEngine.setSpriteVisible(MenuScreen.menuSprites[i], true);
            SpriteEngine.setPosition(MenuScreen.menuSprites[i], GameController.offsetX + MenuScreen.anchorPositions[i << 1], GameController.offsetY + MenuScreen.anchorPositions[(i << 1) + 1]);
            SpriteEngine.setSpriteFrame(MenuScreen.menuSprites[i], i << 1);
            SpriteEngine.moveBy(MenuScreen.menuSprites[i], 0, 0);
            SpriteEngine.setSpriteLayer(MenuScreen.menuSprites[i], 200 + MenuScreen.depthTable[i]);
        }
    }
    
    /**
     * Icons 0 and 1 sit centred on slots 0 and 1, and icon 2 on slot 6, the slot before 0. Icon
     * 0 plays the cursor item's frame set (0 + cursor, built in start()). Icons 1 and 2 show the
     * next and previous items, wrapping around itemCount.
     */
    private static void layoutIcons() {
        for (int i = 0; i < MenuScreen.iconSprites.length; ++i) {
            int posX = SpriteEngine.getSpriteX(MenuScreen.menuSprites[i]);
            if (i == 2) {
                posX = SpriteEngine.getSpriteX(MenuScreen.menuSprites[6]);
            }
            int posY = SpriteEngine.getSpriteY(MenuScreen.menuSprites[i]);
            if (i == 2) {
                posY = SpriteEngine.getSpriteY(MenuScreen.menuSprites[6]);
            }
            SpriteEngine.setPosition(MenuScreen.iconSprites[i], posX + (SpriteEngine.getSpriteWidth(MenuScreen.menuSprites[0]) - SpriteEngine.getSpriteWidth(MenuScreen.iconSprites[0]) >> 1), posY + (SpriteEngine.getSpriteHeight(MenuScreen.menuSprites[0]) - SpriteEngine.getSpriteHeight(MenuScreen.iconSprites[0]) >> 1));
            SpriteEngine.setSpriteVisible(MenuScreen.iconSprites[i], true);
            SpriteEngine.moveBy(MenuScreen.iconSprites[i], 0, 0);
        }
        SpriteEngine.playAnimation(MenuScreen.iconSprites[0], 0 + MenuScreen.cursor, 0, false);
        SpriteEngine.setSpriteTime(MenuScreen.iconSprites[0], MenuScreen.now);
        int prevItem = MenuScreen.cursor - 1;
        if (prevItem < 0) {
            prevItem = MenuScreen.itemCount - 1;
        }
        int nextItem = MenuScreen.cursor + 1;
        if (nextItem == MenuScreen.itemCount) {
            nextItem = 0;
        }
        // Each item has six frames on image 2: 6 * item is the main frame, + 4 the next-slot frame
        // and + 5 the previous-slot frame. Example: cursor 2 shows frames 12, 22 (item 3) and 11
        // (item 1).
        SpriteEngine.setSpriteFrame(MenuScreen.iconSprites[0], MenuScreen.cursor * 6);
        SpriteEngine.setSpriteFrame(MenuScreen.iconSprites[1], nextItem * 6 + 4);
        SpriteEngine.setSpriteFrame(MenuScreen.iconSprites[2], prevItem * 6 + 5);
    }
    
    /**
     * Builds the caption for the cursor item. With resetOptions true it also sets how many option
     * rows the item has: one for most items, none for item 0 without a save (optionIndex -1 hides
     * the arrows), and two or three for item 2.
     */
    private static void updateMenuText(final boolean resetOptions) {
        MenuScreen.menuText.setLength(0);
        switch (MenuScreen.cursor) {
            case 0: {
                if (MenuScreen.hasSave) {
                    BitmapFont.appendAll(TextTable2.getLine(57), MenuScreen.menuText);
                    if (resetOptions) {
                        MenuScreen.optionIndex = 0;
                        MenuScreen.optionCount = 1;
                    }
                    break;
                }
                BitmapFont.appendAll(TextTable2.getLine(58), MenuScreen.menuText);
                if (resetOptions) {
                    MenuScreen.optionIndex = -1;
                    MenuScreen.optionCount = 0;
                }
                break;
            }
            case 1: {
                BitmapFont.appendAll(TextTable2.getLine(59), MenuScreen.menuText);
                if (resetOptions) {
                    MenuScreen.optionIndex = 0;
                    MenuScreen.optionCount = 1;
                }
                break;
            }
            case 2: {
                if (MenuScreen.musicEnabled) {
                    BitmapFont.appendAll(TextTable2.getLine(53), MenuScreen.menuText);
                    MenuScreen.menuText.append(' ');
                    BitmapFont.appendAll(TextTable2.getLine(MenuScreen.sfxEnabled ? 54 : 55), MenuScreen.menuText);
                    MenuScreen.menuText.append('\u00a7');
                }
                BitmapFont.extractLine(TextTable2.getLine(60), MenuScreen.optionSetting, MenuScreen.menuText);
                MenuScreen.menuText.append('\u00a7');
                BitmapFont.extractLine(MenuScreen.languageNames, MenuScreen.selectedLanguage, MenuScreen.menuText);
                if (resetOptions) {
                    MenuScreen.optionIndex = 0;
                    MenuScreen.optionCount = 2 + (MenuScreen.musicEnabled ? 1 : 0);
                }
                break;
            }
            case 3: {
                BitmapFont.appendAll(TextTable2.getLine(61), MenuScreen.menuText);
                if (resetOptions) {
                    MenuScreen.optionIndex = 0;
                    MenuScreen.optionCount = 1;
                }
                break;
            }
            case 4: {
                BitmapFont.appendAll(TextTable2.getLine(66), MenuScreen.menuText);
                if (resetOptions) {
                    MenuScreen.optionIndex = 0;
                    MenuScreen.optionCount = 1;
                }
                break;
            }
            case 5: {
                BitmapFont.appendAll(TextTable2.getLine(68), MenuScreen.menuText);
                if (resetOptions) {
                    MenuScreen.optionIndex = 0;
                    MenuScreen.optionCount = 1;
                }
                break;
            }
            case 6: {
                BitmapFont.appendAll(TextTable2.getLine(70), MenuScreen.menuText);
                if (resetOptions) {
                    MenuScreen.optionIndex = 0;
                    MenuScreen.optionCount = 1;
                }
                break;
            }
        }
    }
    
    /**
     * Restores the arrows to image 3, since help and about switch them to image 5. It places them
     * on row optionIndex of the caption, 1 px above centre, between scaleX(170) and scaleX(854).
     */
    private static void refreshOptionSprites() {
        SpriteEngine.setSpriteImage(MenuScreen.prevSprite, 3, 6);
        SpriteEngine.setSpriteImage(MenuScreen.nextSprite, 3, 6);
        if (MenuScreen.optionIndex < 0) {
            SpriteEngine.setSpriteVisible(MenuScreen.prevSprite, false);
            SpriteEngine.setSpriteVisible(MenuScreen.nextSprite, false);
        }
        else {
            SpriteEngine.setSpriteVisible(MenuScreen.prevSprite, true);
            SpriteEngine.setSpriteVisible(MenuScreen.nextSprite, true);
            final int arrowY = scaleY(760) + MenuScreen.optionIndex * BitmapFont.getLineHeight() + (BitmapFont.getLineHeight() - SpriteEngine.getSpriteHeight(MenuScreen.prevSprite) - 2 >> 1);
            SpriteEngine.setPosition(MenuScreen.prevSprite, scaleX(170), arrowY);
            SpriteEngine.setPosition(MenuScreen.nextSprite, scaleX(854) - SpriteEngine.getSpriteWidth(MenuScreen.nextSprite), arrowY);
        }
    }
    
    /**
     * Starts the 500 ms carousel rotation. With slideBack true, each slot moves back to the
     * previous slot's anchor, icon 0 goes to slot 6 and icon 1 to slot 0. With false, each slot
     * moves to the next anchor, icon 0 goes to slot 1 and icon 2 to slot 0. The unused icon is
     * hidden, and icon 0 freezes on the old item's main frame.
     */
    private static void startSlide(final boolean slideBack) {
        MenuScreen.slideBack = slideBack;
        MenuScreen.secondLegStarted = false;
        MenuScreen.animStart = MenuScreen.now;
        MenuScreen.animating = true;
        for (int i = 0; i < 7; ++i) {
            if (slideBack) {
                SpriteEngine.playAnimation(MenuScreen.menuSprites[i], 7 + i, 1, false);
                SpriteEngine.setSpriteTime(MenuScreen.menuSprites[i], MenuScreen.now);
                if (i == 0) {
                    SpriteEngine.setSpriteVisible(MenuScreen.iconSprites[2], false);
                    SpriteEngine.stopAnimation(MenuScreen.iconSprites[0]);
                    SpriteEngine.setSpriteFrame(MenuScreen.iconSprites[0], MenuScreen.lastIndex * 6);
                    // Runs slot 6's second leg backwards, so slot 0 and icon 0 head from slot 0's
                    // anchor toward slot 6's midpoint.
                    SpriteEngine.moveBy(MenuScreen.iconSprites[0], -MenuScreen.deltaB[12], -MenuScreen.deltaB[13]);
                    SpriteEngine.moveBy(MenuScreen.iconSprites[1], -MenuScreen.deltaB[0], -MenuScreen.deltaB[1]);
                    SpriteEngine.moveBy(MenuScreen.menuSprites[i], -MenuScreen.deltaB[12], -MenuScreen.deltaB[13]);
                }
                else {
                    // Slot i runs slot i-1's second leg backwards, from its own anchor to slot
                    // i-1's midpoint.
                    SpriteEngine.moveBy(MenuScreen.menuSprites[i], -MenuScreen.deltaB[i - 1 << 1], -MenuScreen.deltaB[(i - 1 << 1) + 1]);
                }
            }
            else {
                if (i == 0) {
                    SpriteEngine.setSpriteVisible(MenuScreen.iconSprites[1], false);
                    SpriteEngine.stopAnimation(MenuScreen.iconSprites[0]);
                    SpriteEngine.setSpriteFrame(MenuScreen.iconSprites[0], MenuScreen.lastIndex * 6);
                    SpriteEngine.moveBy(MenuScreen.iconSprites[0], MenuScreen.deltaA[0], MenuScreen.deltaA[1]);
                    SpriteEngine.moveBy(MenuScreen.iconSprites[2], MenuScreen.deltaA[12], MenuScreen.deltaA[13]);
                }
                SpriteEngine.playAnimation(MenuScreen.menuSprites[i], 14 + i, 1, false);
                SpriteEngine.setSpriteTime(MenuScreen.menuSprites[i], MenuScreen.now);
                SpriteEngine.moveBy(MenuScreen.menuSprites[i], MenuScreen.deltaA[i << 1], MenuScreen.deltaA[(i << 1) + 1]);
            }
        }
    }
    
    /**
     * Starts the second 250 ms leg: the slots switch to the rest of their path, and the moving
     * icons change to the frame for where they land. Backward, icon 0 gains 5 and icon 1 loses 4;
     * forward, icon 0 gains 4 and icon 2 loses 5. Example: a cursor move from item 2 to item 1
     * changes icon 0 from 12 to 16 and icon 2 from 11 to 6.
     */
    private static void continueSlide() {
        MenuScreen.secondLegStarted = true;
        for (int i = 0; i < 7; ++i) {
            if (MenuScreen.slideBack) {
                if (i == 0) {
                    SpriteEngine.setSpriteFrame(MenuScreen.iconSprites[0], SpriteEngine.getSpriteFrame(MenuScreen.iconSprites[0]) + 5);
                    SpriteEngine.setSpriteFrame(MenuScreen.iconSprites[1], SpriteEngine.getSpriteFrame(MenuScreen.iconSprites[1]) - 4);
                    SpriteEngine.moveBy(MenuScreen.iconSprites[0], -MenuScreen.deltaA[12], -MenuScreen.deltaA[13]);
                    SpriteEngine.moveBy(MenuScreen.iconSprites[1], -MenuScreen.deltaA[0], -MenuScreen.deltaA[1]);
                    SpriteEngine.moveBy(MenuScreen.menuSprites[i], -MenuScreen.deltaA[12], -MenuScreen.deltaA[13]);
                }
                else {
                    SpriteEngine.moveBy(MenuScreen.menuSprites[i], -MenuScreen.deltaA[i - 1 << 1], -MenuScreen.deltaA[(i - 1 << 1) + 1]);
                }
            }
            else {
                if (i == 0) {
                    SpriteEngine.setSpriteFrame(MenuScreen.iconSprites[0], SpriteEngine.getSpriteFrame(MenuScreen.iconSprites[0]) + 4);
                    SpriteEngine.setSpriteFrame(MenuScreen.iconSprites[2], SpriteEngine.getSpriteFrame(MenuScreen.iconSprites[2]) - 5);
                    SpriteEngine.moveBy(MenuScreen.iconSprites[0], MenuScreen.deltaB[0], MenuScreen.deltaB[1]);
                    SpriteEngine.moveBy(MenuScreen.iconSprites[2], MenuScreen.deltaB[12], MenuScreen.deltaB[13]);
                }
                SpriteEngine.moveBy(MenuScreen.menuSprites[i], MenuScreen.deltaB[i << 1], MenuScreen.deltaB[(i << 1) + 1]);
            }
        }
    }
    
    /**
     * endSlide(false) moves every slot and its icon outward by offsets × 3 and hides the option
     * arrows. endSlide(true) applies the exact negation and shows everything again, so the two
     * calls must stay paired.
     */
    private static void endSlide(final boolean slideIn) {
        final int factor = slideIn ? -3 : 3;
        for (int i = 0; i < 7; ++i) {
            SpriteEngine.moveBy(MenuScreen.menuSprites[i], factor * MenuScreen.offsets[i << 1], factor * MenuScreen.offsets[(i << 1) + 1]);
            if (slideIn) {
                SpriteEngine.setSpriteVisible(MenuScreen.menuSprites[i], true);
                if (i < MenuScreen.iconSprites.length) {
                    SpriteEngine.setSpriteVisible(MenuScreen.iconSprites[i], true);
                }
            }
        }
        SpriteEngine.setSpriteVisible(MenuScreen.prevSprite, slideIn);
        SpriteEngine.setSpriteVisible(MenuScreen.nextSprite, slideIn);
        SpriteEngine.moveBy(MenuScreen.iconSprites[0], factor * MenuScreen.offsets[0], factor * MenuScreen.offsets[1]);
        SpriteEngine.moveBy(MenuScreen.iconSprites[1], factor * MenuScreen.offsets[2], factor * MenuScreen.offsets[3]);
        // Icon 2 moves with slot 6, because layoutIcons places it there.
        SpriteEngine.moveBy(MenuScreen.iconSprites[2], factor * MenuScreen.offsets[12], factor * MenuScreen.offsets[13]);
    }
    
    /**
     * moveBy(…, 0, 0) halts the motion endSlide gave the slots and icons before they are hidden.
     * Their positions are kept for the later endSlide(true).
     */
    private static void hideMenuSprites() {
        for (int i = 0; i < 7; ++i) {
            SpriteEngine.moveBy(MenuScreen.menuSprites[i], 0, 0);
            SpriteEngine.setSpriteVisible(MenuScreen.menuSprites[i], false);
            if (i < MenuScreen.iconSprites.length) {
                SpriteEngine.moveBy(MenuScreen.iconSprites[i], 0, 0);
                SpriteEngine.setSpriteVisible(MenuScreen.iconSprites[i], false);
            }
        }
    }
    
    /**
     * Maps a language index, in the order of languageNames, to the name of text bank 0. An index
     * outside 0..12 loads nothing.
     */
    private static void setLanguage(final int language) {
        switch (language) {
            case 0: {
                TextTable2.loadBank(0, "en-GB");
                break;
            }
            case 1: {
                TextTable2.loadBank(0, "de");
                break;
            }
            case 2: {
                TextTable2.loadBank(0, "fr");
                break;
            }
            case 3: {
                TextTable2.loadBank(0, "es-ES");
                break;
            }
            case 4: {
                TextTable2.loadBank(0, "it");
                break;
            }
            case 5: {
                TextTable2.loadBank(0, "dk");
                break;
            }
            case 6: {
                TextTable2.loadBank(0, "nl");
                break;
            }
            case 7: {
                TextTable2.loadBank(0, "no-nb");
                break;
            }
            case 8: {
                TextTable2.loadBank(0, "pl");
                break;
            }
            case 9: {
                TextTable2.loadBank(0, "pt-PT");
                break;
            }
            case 10: {
                TextTable2.loadBank(0, "ro");
                break;
            }
            case 11: {
                TextTable2.loadBank(0, "fi");
                break;
            }
            case 12: {
                TextTable2.loadBank(0, "se");
                break;
            }
        }
    }
    
    /**
     * Wraps texts 67 and 69 to 225 px; helpLineCount and aboutLineCount are their line counts,
     * used by states 7 and 8. Must run again after the bank changes.
     */
    private static void loadHelpAboutTexts() {
        MenuScreen.helpText = TextTable2.getLine(67);
        MenuScreen.aboutText = TextTable2.getLine(69);
        MenuScreen.helpText = BitmapFont.wrapText(MenuScreen.helpText, 225);
        MenuScreen.aboutText = BitmapFont.wrapText(MenuScreen.aboutText, 225);
        MenuScreen.helpLineCount = BitmapFont.countLines(MenuScreen.helpText);
        MenuScreen.aboutLineCount = BitmapFont.countLines(MenuScreen.aboutText);
    }
    
    /**
     * Allocates the score array and fills it from GameController; handleLoading calls it on first
     * run only.
     */
    private static void loadBoardData() {
        // 225 bytes = 5 levels × 5 records × 9 bytes. Each record holds name bytes 0..4, the
        // packed score in 5..7 and byte 8, as written by handleNameEntry.
        MenuScreen.scoreData = new byte[225];
        GameController.loadScores(MenuScreen.scoreData);
    }
    
    // Each level has 5 records of 9 bytes; the score is packed as three 7-bit bytes at offsets 5..7.
    private static int getBoardScore(final int level, final int rank) {
        final int offset = level * 5 * 9 + rank * 9;
        // Example: bytes 1, 28, 32 give 16384 + 3584 + 32 = 20000. The largest value that
        // setBoardScore can store is 2097151.
        return (MenuScreen.scoreData[offset + 5] << 14) + (MenuScreen.scoreData[offset + 6] << 7) + MenuScreen.scoreData[offset + 7];
    }
    
    /**
     * Splits the score into three 7-bit parts and drops anything above 21 bits, so 20000 is stored
     * as 1, 28, 32.
     */
    private static void setBoardScore(final int level, final int rank, final int score) {
        final int offset = level * 5 * 9 + rank * 9;
        MenuScreen.scoreData[offset + 5] = (byte)(score >> 14 & 0x7F);
        MenuScreen.scoreData[offset + 6] = (byte)(score >> 7 & 0x7F);
        MenuScreen.scoreData[offset + 7] = (byte)(score & 0x7F);
    }
    
    static {
        // Defaults used before any saved setting is read: music on, sfx off, option 1, no language
        // and difficulty 1. The line counts and visibleRows stay -1 until the sound prompt fills
        // them.
        MenuScreen.languageNames = new StringBuffer("ENGLISH§DEUTSCH§FRANÇAIS§ESPAÑOL§ITALIANO§DANSK§NEDERLANDS§NORSK§POLSKI§PORTUGUÊS§ROMÂN¤§SUOMI§SVENSKA");
        MenuScreen.menuText = new StringBuffer();
        MenuScreen.numberText = new StringBuffer();
        MenuScreen.firstRun = true;
        MenuScreen.musicEnabled = true;
        MenuScreen.sfxEnabled = false;
        MenuScreen.hasSave = false;
        MenuScreen.optionSetting = 1;
        MenuScreen.imagesLoaded = false;
        MenuScreen.selectedLanguage = -1;
        MenuScreen.animating = false;
        MenuScreen.difficulty = 1;
        MenuScreen.menuSprites = new int[7];
        MenuScreen.iconSprites = new int[3];
        MenuScreen.anchorPositions = new short[] { 99, 132, 178, 113, 177, 86, 129, 71, 68, 71, 27, 86, 23, 113 };
        MenuScreen.targetPositions = new short[] { 139, 129, 180, 96, 150, 75, 95, 68, 41, 75, 14, 96, 54, 129 };
        MenuScreen.offsets = new byte[] { 0, 105, 75, 75, 105, 0, 60, -90, -60, -90, -105, 0, -75, 75 };
        MenuScreen.deltaA = new short[14];
        MenuScreen.deltaB = new short[14];
        MenuScreen.depthTable = new byte[] { 0, 1, 2, 3, 3, 2, 1 };
        MenuScreen.helpLineCount = -1;
        MenuScreen.aboutLineCount = -1;
        MenuScreen.visibleRows = -1;
    }
}
