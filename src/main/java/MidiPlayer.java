import com.agitatio.global.AgBaseMIDlet;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * Wrapper for playing MIDI music using the MMAPI.
 * 
 */
public final class MidiPlayer implements PlayerListener {
	/**
	 * Is the MidiPlayer able to play?
	 */
	public boolean enabled = false;
	/**
	 * Is the MidiPlayer currently playing?
	 */
	public boolean playing = false;
	/**
	 * Should the MidiPlayer loop the sound when played?
	 */
	public boolean looping = true;
	/**
	 * The underlying MMAPI Player.
	 */
	private Player player;
	/**
	 * Set to true if loading failed.
	 */
	private boolean failed = false;
	/**
	 * The name of the file to play
	 */
	private String fileName = "noFile";

	/**
	 * Load the current MIDI file for playback.
	 * 
	 * @throws MediaException
	 */
	private void load() throws MediaException {
		// A SecurityException from an earlier load sets failed for good, so every later load, play
		// and enable call does nothing.
		if (failed) {
			return;
		}
		// A player made before, by prepare_file or play, is stopped and released first.
		if (player != null) {
			stopPlayback();
		}
		// Load the MIDI file
		InputStream is = AgBaseMIDlet.loader.getClass().getResourceAsStream(fileName);
		try {
			player = Manager.createPlayer(is, "audio/midi");
			player.addPlayerListener(this);
		} catch (SecurityException se) {
			failed = true;
			playing = false;
		} catch (IOException ie) {
			ie.printStackTrace();
		} finally {
			// A player reads the stream as it plays, so only a stream that no player took is closed.
			if (player == null && is != null) {
				try {
					is.close();
				} catch (IOException ie) {
					ie.printStackTrace();
				}
			}
		}
	}

	// close the file, etc.
	private synchronized void stopPlayback() throws MediaException {
		// After this the player is null, so load() must run again before the next startPlayback().
		// The listener's thread and the caller's may both come here; the second finds no player.
		playing = false;
		if (player == null) {
			return;
		}
		player.stop();
		// free resources for any potential other player
		player.deallocate();
		player.close();
		player = null;// this will be re-created when we load() again
	}

	/**
	 * Play a loaded MIDI file. This assumes that load() has already been called.
	 * 
	 * @throws MediaException
	 */
	private void startPlayback() throws MediaException {
		// No player is left when load() could not read the file.
		if (failed || player == null) {
			return;
		}
		// Move the player towards PREFETCHED before start(); start() performs any remaining
		// transitions itself.
		int playerState = player.getState();
		if (playerState == Player.CLOSED) {
			player.prefetch();
		} else if (playerState == Player.UNREALIZED) {
			player.realize();
		} else if (playerState == Player.REALIZED) {
			player.prefetch();
		}

		// MMAPI rejects setLoopCount on a started player, so the count is set before start(). A
		// very large count keeps a looping tune repeating.
		if (looping) {
			player.setLoopCount(268435455);
		} else {
			player.setLoopCount(1);
		}
		player.start();
		playing = true;
	}

	/**
	 * Set whether playback is enabled.
	 * 
	 * @param enable
	 *            If false, playback will be disabled.
	 */
	public final void setEnabled(boolean enable) {
		if (failed) {
			return;
		}
		// Disabling stops and releases current playback before the flag changes, so nothing keeps
		// sounding while disabled.
		if ((!enable) && playing) {
			try {
				stopPlayback();
			} catch (MediaException me) {
				me.printStackTrace();
			}
		}
		enabled = enable;
	}

	/**
	 * Initiate a loop of the given file.
	 * 
	 * @param aFileName
	 *            The name of the file to begin playing.
	 */
	public final void play(String aFileName) {
		// Playback is disabled
		if (!enabled) {
			return;
		}
		// Stop the file now playing
		if (playing) {
			stop();
		}

		fileName = aFileName;
		try {
			load();
			startPlayback();
		} catch (MediaException me) {
			me.printStackTrace();
		}
	}

	public final boolean prepare_file(String inFileName) {
		fileName = inFileName;
		try {
			load();
		} catch (MediaException me) {
			me.printStackTrace();
		}
		// Reports only the permanent security failure; an IOException during load still returns
		// true.
		if (!failed)
			return true;
		else
			return false;
	}

	public final void stop() {
		// Playback is disabled or nothing is playing
		if (!enabled || !playing) {
			return;
		}
		// End the music loop in progress
		try {
			stopPlayback();
		} catch (MediaException me) {
			me.printStackTrace();
		}
	}

	// =====================================================
	// PlayerListener implementation
	// =====================================================
	public final void playerUpdate(Player player, String event, Object eventData) {
		if (event.equals(PlayerListener.END_OF_MEDIA)) {
			try {
				// Release the player when not looping
				if (!looping) {
					stopPlayback();
				}
			} catch (MediaException me) {
				me.printStackTrace();
			}
		}
	}
}
