/*
 * Plays the game from launch through splash, language list, sound question and title, pressing
 * FIRE at each, and checks each screen's text or colour and the choices kept.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** J1: from the start to the carousel. */
public class StartTest {

	@Test
	public void splashLanguageSoundAndTitleLeadToTheCarouselOnNewGame() {
		Phone.startGame();
		Phone.waitForColour(Phone.SPLASH, 160 * 80);
		Phone.waitForText("ENGLISH", -1, 49);
		// The list's 17 px lines put SVENSKA twelve lines below ENGLISH, at y 49 + 204 = 253.
		assertTrue(Phone.shows("SVENSKA", -1, 49 + 12 * 17));
		Phone.press(Phone.FIRE);
		assertEquals(1, GameController.getSavedLanguage());
		Phone.waitForText("Sound:", -1, 126);
		// Unlike Phone.toCarousel, no DOWN comes first, so the sound stays on.
		Phone.press(Phone.FIRE);
		assertTrue(MenuScreen.sfxEnabled);
		Phone.waitForColour(Phone.TITLE, 240 * 320);
		Phone.press(Phone.FIRE);
		Phone.waitForText("New game", -1, 233);
	}
}
