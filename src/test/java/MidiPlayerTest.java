/*
 * Runs fresh MidiPlayers in the idle Host MIDlet and checks the playing flag after each call. Play
 * starts the tune only once the player is enabled, and disabling, stop or prepare_file end it.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class MidiPlayerTest {

	@BeforeClass
	public static void host() {
		Phone.startHost();
	}

	@Test
	public void aDisabledPlayerIgnoresPlayAndDisablingStopsIt() {
		MidiPlayer player = new MidiPlayer();
		// A new player starts disabled, so this play is ignored.
		player.play("/music.mid");
		assertFalse(player.playing);
		player.setEnabled(true);
		player.play("/music.mid");
		assertTrue(player.playing);
		player.setEnabled(false);
		assertFalse(player.playing);
	}

	@Test
	public void playWhilePlayingStartsTheNewTune() {
		MidiPlayer player = new MidiPlayer();
		player.setEnabled(true);
		player.play("/music.mid");
		player.play("/music.mid");
		assertTrue(player.playing);
		player.stop();
		assertFalse(player.playing);
	}

	@Test
	public void preparingATuneStopsTheOneThatPlays() {
		MidiPlayer player = new MidiPlayer();
		player.setEnabled(true);
		player.play("/music.mid");
		player.prepare_file("/music.mid");
		assertFalse(player.playing);
	}
}
