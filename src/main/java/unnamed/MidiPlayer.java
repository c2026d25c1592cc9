/*
 * Plays one MIDI resource at a time through a single shared Player. play releases whatever was
 * playing, then builds, realizes and prefetches a new player from the resource, sets its loop
 * count and starts it. stop releases the player and resets the count to 1. Setup and start errors
 * are only printed.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public final class MidiPlayer {
  private static final MidiPlayer instance = new MidiPlayer();
  private Player player;
  private boolean muted;
  private int loopCount = 1;

  public static MidiPlayer getInstance() {
    return instance;
  }

  private MidiPlayer() {
  }

	public final void play(String resource, int times) {
		// A muted call returns before releasing, so whatever is playing keeps playing.
		if (this.muted)
			return;
		// Release comes before the null check, so play(null) just stops the current sound.
		releasePlayer();
		if (resource == null)
			return;
		this.loopCount = times;
		InputStream is = null;
		try {
			is = getClass().getResourceAsStream(resource);
			this.player = Manager.createPlayer(is, "audio/midi");
			this.player.realize();
			this.player.prefetch();
			this.player.setLoopCount(this.loopCount);
		} catch (IOException e) {
			e.printStackTrace();
		} catch (MediaException e) {
			e.printStackTrace();
		} finally {
			// The stream is closed only after prefetch has read it, or once a setup step failed.
			try {
				if (is != null)
					is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		if (this.player != null) {
			try {
				this.player.start();
			} catch (MediaException e) {
				e.printStackTrace();
			}
		}
	}

	public final void stop() {
		releasePlayer();
		this.loopCount = 1;
	}

	private void releasePlayer() {
		if (this.player != null) {
			this.player.deallocate();
			this.player.close();
			this.player = null;
		}
	}
}
