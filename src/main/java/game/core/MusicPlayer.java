/*
 * Plays MIDI tracks held as bytes. load takes a track's bytes from ResourceLoader, drops that
 * cache entry, and returns the track's position in the list as its id. play stops any current
 * player and builds a new one from those bytes.
 */
package game.core;

import java.io.ByteArrayInputStream;
import java.util.Vector;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

// MIDI tracks from the jar; without sound the game plays on in silence
public final class MusicPlayer {
	private static MusicPlayer instance;
	private Vector tracks = new Vector();
	private Player player;

	public static MusicPlayer getInstance() {
		if (instance == null)
			instance = new MusicPlayer();
		return instance;
	}

	public int load(String name) {
		tracks.addElement(ResourceLoader.getInstance().loadBytes(name));
		ResourceLoader.getInstance().release(name);
		return tracks.size() - 1;
	}

	public synchronized void play(int id, boolean loop) {
		stop();
		try {
			player = Manager.createPlayer(new ByteArrayInputStream((byte[]) tracks.elementAt(id)), "audio/midi");
			player.realize();
			player.prefetch();
			// A loop count of -1 repeats without end.
			player.setLoopCount(loop ? -1 : 1);
			player.start();
		} catch (Throwable t) {
			player = null;
		}
	}

	public synchronized void stop() {
		if (player == null)
			return;
		try {
			player.stop();
		} catch (Throwable t) {
		}
		player.close();
		player = null;
	}
}
