/*
 * MIDlet lifecycle entry point. The first startApp records the MIDlet and its display, creates the
 * controller and screen, shows and runs the screen, then starts the controller. Later startApp
 * calls resume the game, pauseApp pauses it, and destroyApp exits through the controller.
 */
import com.agitatio.global.AgBaseMIDlet;

import javax.microedition.lcdui.Display;

public class AgMIDlet extends AgBaseMIDlet {

	private static boolean started = false;
	private static Display display;
	public static GameScreen canvas;
	public static GameController fsmHandler;
	public static AgMIDlet midlet;
	public static int numberOfAlpha;

	private static void showCanvas() {
		canvas = new GameScreen(false, fsmHandler);
		display.setCurrent(canvas);
		// setCurrent may take effect later, so this polls once a second until a displayable is
		// current before running the screen.
		while (display.getCurrent() == null) {
			try {				
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		canvas.run();
	}

	@Override
	public void startApp() {
	
		if (!started) {					
			midlet = this;
			display = Display.getDisplay(this);
			numberOfAlpha = display.numAlphaLevels();
			fsmHandler = new GameController();
			showCanvas();
			fsmHandler.start();
			// This is set only after setup finishes, so any later startApp resumes the game
			// instead of rebuilding it.
			started = true;
		} else {
			fsmHandler.resumeGame();
		}
	}

	@Override
	public void pauseApp() {
		fsmHandler.pauseGame();
	}

	@Override
	public void destroyApp(boolean unconditional) {
		GameController.exitGame();
	}


}
