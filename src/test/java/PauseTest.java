import static org.junit.Assert.assertArrayEquals;

import javax.microedition.lcdui.Graphics;

import org.junit.Test;

/** J13: nothing is drawn and no key acts while the MIDlet is paused; on its return the screen is drawn again. */
public class PauseTest {

	@Test
	public void aPausedMidletDrawsNothingAndIsDrawnAgainOnItsReturn() {
		Phone.startGame();
		Phone.waitForText("ENGLISH", -1, 49);
		AgMIDlet.midlet.pauseApp();
		Phone.sleep(100);
		Graphics graphics = GameScreen.getDrawGraphics();
		graphics.setColor(0);
		graphics.fillRect(0, 0, 240, 320);
		AgMIDlet.canvas.flushGraphics();
		int[] covered = Phone.screen();
		Phone.press(Phone.DOWN);
		Phone.sleep(500);
		assertArrayEquals(covered, Phone.screen());
		AgMIDlet.midlet.startApp();
		Phone.waitForText("ENGLISH", -1, 49);
	}
}
