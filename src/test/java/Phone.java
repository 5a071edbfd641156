import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDeviceDisplay;

/**
 * Runs a MIDlet in MicroEmulator's headless host inside the test's JVM, as the emulator does, and
 * plays it through the phone's keys and screen.
 */
final class Phone {
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
	static final int HIGHLIGHT = 0xAD7AD1, SPLASH = 0x8E5CB5, TITLE = 0x532177, GLYPH = 0x202020;

	interface Condition {
		boolean holds();
	}

	/** Starts the named MIDlet on the 240x320 device with a record store in memory or in files. */
	static void start(final String midlet, final String rms) {
		new Thread(new Runnable() {
			public void run() {
				Headless.main(new String[] { "--device", "org/microemu/device/large/device.xml", "--rms", rms,
						"--appclassloader", "system", midlet });
			}
		}).start();
	}

	static void startGame() {
		startGame("memory");
	}

	/** Starts AgMIDlet and waits for its game loop. */
	static void startGame(String rms) {
		start("AgMIDlet", rms);
		waitFor(new Condition() {
			public boolean holds() {
				return AgMIDlet.fsmHandler != null && AgMIDlet.fsmHandler.isRunning();
			}
		});
	}

	/** Starts the game and answers the first-run questions (English, sound off) up to the carousel. */
	static void toCarousel() {
		startGame();
		waitForText("ENGLISH", -1, 49);
		press(FIRE);
		waitForText("Sound:", -1, 126);
		press(DOWN);
		press(FIRE);
		waitForColour(TITLE, 240 * 320);
		press(FIRE);
		waitForText("New game", -1, 233);
	}

	/** Starts the emulator's device with a MIDlet that does nothing, for tests of single parts. */
	static void startHost() {
		start("Host", "memory");
		waitFor(new Condition() {
			public boolean holds() {
				return com.agitatio.global.AgBaseMIDlet.loader != null;
			}
		});
	}

	/**
	 * Starts the host, loads font 0 and shows a GameScreen, whose run() switches it to full screen
	 * as the game does. Its GameController is never started; it only takes the screen's calls.
	 */
	static GameScreen startScreen() {
		startHost();
		BitmapFont.allocate(1);
		BitmapFont.loadFont(0, "/font.png", "/font.dat");
		BitmapFont.setCurrentFont(0);
		GameScreen screen = new GameScreen(false, new GameController());
		Display.getDisplay(com.agitatio.global.AgBaseMIDlet.loader).setCurrent(screen);
		screen.run();
		return screen;
	}

	/** A short press, then time for the game to take it. */
	static void press(int key) {
		AgMIDlet.canvas.keyPressed(key);
		sleep(30);
		AgMIDlet.canvas.keyReleased(key);
		sleep(200);
	}

	static void press(int key, int times) {
		for (int i = 0; i < times; i++) {
			press(key);
			sleep(400);
		}
	}

	/** Presses the keys in turn, slowly enough for name entry's key delay. */
	static void type(int... keys) {
		for (int key : keys) {
			press(key);
			sleep(150);
		}
	}

	static int[] screen() {
		int[] rgb = new int[240 * 320];
		((J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay()).getDisplayImage().getRGB(rgb, 0, 240, 0, 0, 240, 320);
		for (int i = 0; i < rgb.length; i++) {
			rgb[i] &= 0xFFFFFF;
		}
		return rgb;
	}

	static int count(int[] screen, int rgb) {
		int n = 0;
		for (int pixel : screen) {
			if (pixel == rgb) {
				n++;
			}
		}
		return n;
	}

	/**
	 * Whether the text stands on the screen as the game draws it in font 0: centred across the
	 * screen with its top at y when x is negative, else from (x, y). Only the glyphs' pixels within
	 * the columns that the text covers are compared.
	 */
	static boolean shows(String text, int x, int y) {
		AgMIDlet.fsmHandler.pause();
		sleep(100);
		int[] screen = screen();
		Image image = Image.createImage(240, 320);
		if (x < 0) {
			BitmapFont.drawAligned(image.getGraphics(), new StringBuffer(text), 0, y, 240, 17, 0, 2);
		} else {
			BitmapFont.drawText(image.getGraphics(), new StringBuffer(text), x, y);
		}
		AgMIDlet.fsmHandler.resume();
		int[] mine = new int[240 * 320];
		image.getRGB(mine, 0, 240, 0, 0, 240, 320);
		int left = 240, right = -1;
		for (int i = y * 240; i < (y + 17) * 240; i++) {
			if ((mine[i] & 0xFFFFFF) == GLYPH) {
				left = Math.min(left, i % 240);
				right = Math.max(right, i % 240);
			}
		}
		for (int row = y; row < y + 17; row++) {
			for (int col = left; col <= right; col++) {
				int i = row * 240 + col;
				if (((mine[i] & 0xFFFFFF) == GLYPH) != (screen[i] == GLYPH)) {
					return false;
				}
			}
		}
		return right >= 0;
	}

	static void waitForText(final String text, final int x, final int y) {
		waitFor(new Condition() {
			public boolean holds() {
				return shows(text, x, y);
			}
		});
	}

	/** Waits until the screen shows at least the given number of pixels of a colour. */
	static void waitForColour(final int rgb, final int pixels) {
		waitFor(new Condition() {
			public boolean holds() {
				return count(screen(), rgb) >= pixels;
			}
		});
	}

	static void waitFor(Condition condition) {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.holds()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			sleep(50);
		}
	}

	static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}
}
