/*
 * STAND-IN for the game's levels, which are not part of this code. One plain level plays in their
 * place, so that a round's result reaches the menu. It shows the level's name, the score as six
 * digits and the marks as '#', and takes them from the keys: a digit appends itself to the score
 * (six digits at most), '#' and '*' raise and lower the marks (1 to 3), the left soft key ends the
 * level as played and the right soft key leaves it unplayed. It computes nothing else.
 */
import javax.microedition.lcdui.Graphics;

public final class Level {

	private static int level;
	private static int score;
	private static int digits;
	private static int marks;
	private static int lastKeys;
	private static final StringBuffer text = new StringBuffer();

	private Level() {
	}

	public static void start(int level) {
		Level.level = level;
		score = 0;
		digits = 0;
		marks = 1;
		lastKeys = 0;
		GameScreen.resetKeyStates();
	}

	/**
	 * Returns -1 while the level runs, 1 once it is played and 0 when it is left unplayed.
	 */
	public static int update() {
		int keys = AgMIDlet.canvas.getKeyStates();
		int pressed = keys & ~lastKeys;
		lastKeys = keys;
		for (int digit = 0; digit < 10; digit++) {
			if ((pressed & GameScreen.KEY_ZERO << digit) != 0 && digits < 6) {
				score = score * 10 + digit;
				digits++;
			}
		}
		if ((pressed & GameScreen.KEY_ROTATE_CLOCKWISE) != 0 && marks < 3) {
			marks++;
		}
		if ((pressed & GameScreen.KEY_ROTATE_COUNTER_CLOCKWISE) != 0 && marks > 1) {
			marks--;
		}
		if ((pressed & GameScreen.KEY_EXT_LEFT_SOFT) != 0) {
			return 1;
		}
		if ((pressed & GameScreen.KEY_EXT_RIGHT_SOFT) != 0) {
			return 0;
		}
		paint();
		return -1;
	}

	public static int getScore() {
		return score;
	}

	public static int getMarks() {
		return marks;
	}

	private static void paint() {
		Graphics graphics = GameScreen.getDrawGraphics();
		int width = GameScreen.getLogicalWidth();
		graphics.setClip(0, 0, width, GameScreen.getLogicalHeight());
		graphics.setColor(0xEEEEEE);
		graphics.fillRect(0, 0, width, GameScreen.getLogicalHeight());
		BitmapFont.setCurrentFont(0);
		BitmapFont.drawAligned(graphics, TextTable2.getLine(16 + level), 0, 100, width, 17, 0, 2);
		text.setLength(0);
		text.append(score);
		while (text.length() < 6) {
			text.insert(0, '0');
		}
		BitmapFont.drawAligned(graphics, text, 0, 140, width, 17, 0, 2);
		text.setLength(0);
		for (int i = 0; i < marks; i++) {
			text.append('#');
		}
		BitmapFont.drawAligned(graphics, text, 0, 170, width, 17, 0, 2);
		AgMIDlet.canvas.flushGraphics();
	}
}
