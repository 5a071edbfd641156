import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Runs the game loop on its own thread, drives the menu, and keeps the player's settings, scores
 * and saved game in the record store.
 */
public final class GameController implements Runnable {

	/**
	 * One flag per level; MenuScreen's score tables hold 5 levels.
	 */
	public static boolean[] unlocked = new boolean[5];
	/**
	 * Colours of SpriteEngine's background bands, top to bottom.
	 */
	public static int[] background = { 0xF4EEF8, 0xEDE3F3, 0xE6D8EE, 0xDFCDE9 };
	/**
	 * Centre MenuScreen's 256 x 304 layout on the screen.
	 */
	public static int offsetX;
	public static int offsetY;

	private static final String STORE = "AgMIDlet";
	// Record ids in the store, in the order they are created.
	private static final int LANGUAGE = 1;
	private static final int SETTING = 2;
	private static final int DIFFICULTY = 3;
	private static final int SCORES = 4;
	private static final int SAVED_GAME = 5;

	private static final String TUNE = "/music.mid";
	static final MidiPlayer music = new MidiPlayer();

	// The level being played; -1 while the menu runs.
	private static int level = -1;
	private static volatile boolean running;
	private static volatile boolean paused;
	private static long clockBase;
	private static long pausedAt;

	public void start() {
		new Thread(this).start();
	}

	public boolean isRunning() {
		return running;
	}

	public void run() {
		clockBase = System.currentTimeMillis();
		TextTable2.resetBanks(1);
		TextTable2.setCurrentBank(0);
		BitmapFont.allocate(1);
		BitmapFont.loadFont(0, "/font.png", "/font.dat");
		BitmapFont.setCurrentFont(0);
		int width = GameScreen.getLogicalWidth();
		int height = GameScreen.getLogicalHeight();
		offsetX = width - 256 >> 1;
		offsetY = height - 304 >> 1;
		SpriteEngine.init(16, 6, 23, 16, now(), 0, 0, width, height);
		MenuScreen.musicEnabled = music.prepare_file(TUNE);
		MenuScreen.start(AgMIDlet.canvas, now());
		running = true;
		while (running) {
			if (!paused) {
				update();
				// The tune follows the player's sound choice.
				if (music.enabled != MenuScreen.sfxEnabled) {
					music.setEnabled(MenuScreen.sfxEnabled);
					music.play(TUNE);
				}
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Runs the menu or the level for one frame and acts on their results.
	 */
	private void update() {
		if (level >= 0) {
			int result = Level.update();
			if (result >= 0) {
				endLevel(result == 1);
			}
			return;
		}
		switch (MenuScreen.update(now())) {
		case 1:
			play(read(SAVED_GAME)[0]);
			break;
		case 2:
			play(0);
			break;
		case 3:
			exitGame();
			break;
		}
	}

	private static void play(int next) {
		MenuScreen.reset();
		level = next;
		Level.start(level);
	}

	/**
	 * A level played hands its result to the menu and unlocks the next one, which becomes the
	 * saved game; after the last level no game is saved. A level left unplayed is saved.
	 */
	private static void endLevel(boolean played) {
		int saved = level;
		if (played) {
			MenuScreen.setLevelTarget(level, Level.getScore(), Level.getMarks());
			saved = level + 1;
			if (saved < unlocked.length) {
				unlocked[saved] = true;
				if (saved > getDifficulty()) {
					write(DIFFICULTY, new byte[] { (byte) saved });
				}
			}
		}
		write(SAVED_GAME, saved < unlocked.length ? new byte[] { (byte) saved } : new byte[0]);
		level = -1;
		MenuScreen.start(AgMIDlet.canvas, now());
	}

	/**
	 * Milliseconds of play: the time spent paused is left out, so nothing moves across a pause.
	 */
	private static int now() {
		return (int) (System.currentTimeMillis() - clockBase);
	}

	public void pause() {
		if (!paused) {
			pausedAt = System.currentTimeMillis();
			paused = true;
			music.stop();
		}
	}

	public void resume() {
		if (paused) {
			clockBase += System.currentTimeMillis() - pausedAt;
			paused = false;
			music.play(TUNE);
		}
		MenuScreen.requestRedraw();
	}

	public void pauseGame() {
		pause();
	}

	public void resumeGame() {
		resume();
	}

	public static void exitGame() {
		running = false;
		music.stop();
		AgMIDlet.midlet.notifyDestroyed();
	}

	public static void saveLanguage(int language) {
		write(LANGUAGE, new byte[] { (byte) language });
	}

	public static int getSavedLanguage() {
		byte[] data = read(LANGUAGE);
		return data == null ? 0 : data[0];
	}

	public static void setOptionSetting(int setting) {
		write(SETTING, new byte[] { (byte) setting });
	}

	public static int getOptionSetting() {
		byte[] data = read(SETTING);
		return data == null ? 1 : data[0];
	}

	public static int getDifficulty() {
		byte[] data = read(DIFFICULTY);
		return data == null ? 0 : data[0];
	}

	public static void saveScores(byte[] scores) {
		write(SCORES, scores);
	}

	public static void loadScores(byte[] scores) {
		byte[] data = read(SCORES);
		if (data != null) {
			System.arraycopy(data, 0, scores, 0, Math.min(data.length, scores.length));
		}
	}

	public static boolean hasSavedGame() {
		return read(SAVED_GAME) != null;
	}

	/**
	 * Opens the store with every record in place; a record not yet written is empty.
	 */
	private static RecordStore open() throws RecordStoreException {
		RecordStore store = RecordStore.openRecordStore(STORE, true);
		while (store.getNextRecordID() <= SAVED_GAME) {
			store.addRecord(new byte[0], 0, 0);
		}
		return store;
	}

	/**
	 * Returns the record's bytes, or null when it is empty or cannot be read.
	 */
	private static byte[] read(int id) {
		try {
			RecordStore store = open();
			byte[] data = store.getRecord(id);
			store.closeRecordStore();
			return data == null || data.length == 0 ? null : data;
		} catch (RecordStoreException e) {
			e.printStackTrace();
			return null;
		}
	}

	private static void write(int id, byte[] data) {
		try {
			RecordStore store = open();
			store.setRecord(id, data, 0, data.length);
			store.closeRecordStore();
		} catch (RecordStoreException e) {
			e.printStackTrace();
		}
	}
}
