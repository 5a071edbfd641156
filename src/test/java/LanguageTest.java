import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/** J2: the language chosen on the first run is stored, its texts show, and the next start skips the list. */
public class LanguageTest {

	@Test
	public void theChosenLanguageIsStoredAndTheNextStartSkipsTheList() throws Exception {
		File home = Files.createTempDirectory("home").toFile();
		System.setProperty("user.home", home.getPath());
		Phone.startGame("file");
		Phone.waitForText("ENGLISH", -1, 49);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		Phone.waitForText("Ton:", -1, 126);
		assertEquals(2, GameController.getSavedLanguage());
		Phone.press(Phone.FIRE);
		Phone.waitForColour(Phone.TITLE, 240 * 320);
		Phone.press(Phone.FIRE);
		Phone.waitForText("Neues Spiel", -1, 233);
		Process second = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Djava.awt.headless=true",
				"-Duser.home=" + home, "-cp", System.getProperty("java.class.path"), "LanguageTest").redirectErrorStream(true)
				.redirectOutput(new File(home, "second-start.log")).start();
		assertEquals(0, second.waitFor());
	}

	/** The second start: the sound question comes in German straight after the splash. */
	public static void main(String[] args) {
		int status = 1;
		try {
			Phone.startGame("file");
			Phone.waitForColour(Phone.SPLASH, 160 * 80);
			Phone.waitFor(new Phone.Condition() {
				public boolean holds() {
					assertFalse(Phone.shows("ENGLISH", -1, 49));
					return Phone.shows("Ton:", -1, 126);
				}
			});
			status = 0;
		} finally {
			System.exit(status);
		}
	}
}
