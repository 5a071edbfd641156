/*
 * Every test first clears the latch and then feeds key codes to one shared screen, reading
 * getKeyStates poll by poll. The first poll after a press carries the keyCodeMask bit. Later polls
 * report only the keys still held, and a release is reported once more before the key is gone.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** GameScreen's key latch, driven through keyPressed, keyReleased and getKeyStates. */
public class GameScreenTest {
	/**
	 * This bit marks only the first poll after a press, so each expectation ORs it in just there.
	 */
	private static final int PRESS = GameScreen.keyCodeMask;
	private static GameScreen screen;

	@BeforeClass
	public static void startScreen() {
		screen = Phone.startScreen();
	}

	@Before
	public void clearKeys() {
		// The screen is shared, so a key latched by one test would otherwise show in the next
		// test's first poll.
		GameScreen.resetKeyStates();
	}

	@Test
	public void aTapShorterThanAPollIsSeenOnce() {
		screen.keyPressed(Phone.UP);
		screen.keyReleased(Phone.UP);
		// Press and release both come before the poll, yet the press is still reported with its
		// bit, and is then forgotten.
		assertEquals(PRESS | GameScreen.KEY_UP, screen.getKeyStates());
		assertEquals(0, screen.getKeyStates());
	}

	@Test
	public void aHeldKeyIsReportedAtEveryPollUntilAPollAfterItsRelease() {
		screen.keyPressed(Phone.RIGHT);
		assertEquals(PRESS | GameScreen.KEY_RIGHT, screen.getKeyStates());
		assertEquals(GameScreen.KEY_RIGHT, screen.getKeyStates());
		assertEquals(GameScreen.KEY_RIGHT, screen.getKeyStates());
		screen.keyReleased(Phone.RIGHT);
		// Still down through the interval since the last poll, so reported once more.
		assertEquals(GameScreen.KEY_RIGHT, screen.getKeyStates());
		assertEquals(0, screen.getKeyStates());
	}

	@Test
	public void digitsReportThemselvesAndTwoFourSixEightFiveTheDirectionsAndFire() {
		// Key codes paired by index with the states they must latch: the four direction digits and
		// five also set the direction or fire bit, and the others set only their own.
		int[] keys = { GameScreen.KEY_NUM2, GameScreen.KEY_NUM4, GameScreen.KEY_NUM6, GameScreen.KEY_NUM8,
				GameScreen.KEY_NUM5, GameScreen.KEY_NUM1, GameScreen.KEY_STAR, GameScreen.KEY_POUND };
		int[] states = { GameScreen.KEY_TWO | GameScreen.KEY_UP, GameScreen.KEY_FOUR | GameScreen.KEY_LEFT,
				GameScreen.KEY_SIX | GameScreen.KEY_RIGHT, GameScreen.KEY_EIGHT | GameScreen.KEY_DOWN,
				GameScreen.KEY_FIVE | GameScreen.KEY_FIRE, GameScreen.KEY_ONE,
				GameScreen.KEY_ROTATE_COUNTER_CLOCKWISE, GameScreen.KEY_ROTATE_CLOCKWISE };
		for (int i = 0; i < keys.length; i++) {
			screen.keyPressed(keys[i]);
			assertEquals(PRESS | states[i], screen.getKeyStates());
			screen.keyReleased(keys[i]);
			// The release clears the direction with the digit.
			assertEquals(states[i], screen.getKeyStates());
			assertEquals(0, screen.getKeyStates());
		}
	}

	@Test
	public void softKeysAndBackLatchForOnePollEvenWhileHeld() {
		// Key codes paired by index with the states below.
		int[] keys = { Phone.LEFT_SOFT, Phone.RIGHT_SOFT, -8 };
		int[] states = { GameScreen.KEY_EXT_LEFT_SOFT, GameScreen.KEY_EXT_RIGHT_SOFT, GameScreen.KEY_BACK };
		for (int i = 0; i < keys.length; i++) {
			screen.keyPressed(keys[i]);
			assertEquals(PRESS | states[i], screen.getKeyStates());
			// Unlike the game keys, these are gone at the second poll even though they are still
			// held.
			assertEquals(0, screen.getKeyStates());
			screen.keyReleased(keys[i]);
			assertEquals(0, screen.getKeyStates());
		}
	}
}
