/*
 * First checks the resources: font 0 must have a glyph for every character of the thirteen banks
 * and of the language names. Then it drives the options item: the setting cycles and is stored,
 * thirteen steps of the language come back to English, each one stored, and the sound toggles on.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Arrays;

import org.junit.Test;

/** J5: options toggle the sound, cycle the setting and the thirteen languages, and store them. */
public class OptionsTest {

	/**
	 * Resource names of the banks, in the order the language option steps through them; NAMES
	 * matches them by index.
	 */
	static final String[] BANKS = { "en-GB", "de", "fr", "es-ES", "it", "dk", "nl", "no-nb", "pl", "pt-PT", "ro", "fi", "se" };
	static final String[] NAMES = { "ENGLISH", "DEUTSCH", "FRANÇAIS", "ESPAÑOL", "ITALIANO", "DANSK", "NEDERLANDS", "NORSK",
			"POLSKI", "PORTUGUÊS", "ROMÂN¤", "SUOMI", "SVENSKA" };

	static String[] bank(String name) throws IOException {
		// A bank is one UTF string read with readUTF; the limit -1 keeps empty trailing lines, so
		// line indices hold.
		return new DataInputStream(OptionsTest.class.getResourceAsStream("/" + name)).readUTF().split("\n", -1);
	}

	/** Every character of every bank, and of the language names, is a glyph of font 0. */
	@Test
	public void theFontHoldsEveryCharacterOfTheBanks() throws IOException {
		DataInputStream font = new DataInputStream(OptionsTest.class.getResourceAsStream("/font.dat"));
		// The descriptor's first 5 bytes are skipped; after them comes a count, then that many
		// entries, each a UTF string of glyphs and one skipped byte.
		font.skipBytes(5);
		// Space, the § terminator and newline count as present without glyphs.
		StringBuilder glyphs = new StringBuilder(" \u00a7\n");
		for (int count = font.readUnsignedByte(); count > 0; count--) {
			glyphs.append(font.readUTF());
			font.skipBytes(1);
		}
		// Arrays.toString adds brackets, commas and spaces, so these must be glyphs too.
		StringBuilder text = new StringBuilder(Arrays.toString(NAMES));
		for (String name : BANKS) {
			text.append(Arrays.toString(bank(name)));
		}
		for (char c : text.toString().toCharArray()) {
			assertTrue("missing " + c, glyphs.indexOf(String.valueOf(c)) >= 0);
		}
	}

	@Test
	public void optionsChangeTheSoundTheSettingAndTheLanguage() throws IOException {
		Phone.toCarousel();
		Phone.press(Phone.LEFT);
		Phone.waitForText("Sound: Off", -1, 233);
		assertTrue(Phone.shows("Difficulty: Normal", -1, 250) && Phone.shows("ENGLISH", -1, 267));
		Phone.press(Phone.DOWN);
		String[] values = { "Difficulty: Easy", "Difficulty: Normal", "Difficulty: Hard" };
		// From Normal (1), each fire steps the setting 1 to 2 to 0 to 1: Hard, Easy, Normal.
		for (int setting : new int[] { 2, 0, 1 }) {
			Phone.press(Phone.FIRE);
			Phone.waitForText(values[setting], -1, 250);
			assertEquals(setting, GameController.getOptionSetting());
		}
		Phone.press(Phone.DOWN);
		for (int step = 1; step <= 13; step++) {
			// The thirteenth step gives 13 % 13 = 0, English again; the store keeps the index plus
			// one.
			int language = step % 13;
			String[] lines = bank(BANKS[language]);
			Phone.press(Phone.FIRE);
			Phone.waitForText(NAMES[language], -1, 267);
			assertTrue(Phone.shows(lines[53] + " " + lines[55], -1, 233));
			assertEquals(language + 1, GameController.getSavedLanguage());
		}
		Phone.press(Phone.UP, 2);
		Phone.press(Phone.FIRE);
		Phone.waitForText("Sound: On", -1, 233);
		assertTrue(MenuScreen.sfxEnabled);
	}
}
