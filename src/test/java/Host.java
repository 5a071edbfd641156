import com.agitatio.global.AgBaseMIDlet;

/**
 * A MIDlet that does nothing, so that a test of one part runs in the emulator's device, with
 * AgBaseMIDlet.loader set, without the game running beside it.
 */
public class Host extends AgBaseMIDlet {
	protected void startApp() {
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
	}
}
