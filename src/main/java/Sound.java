import java.io.IOException;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

/**
 * One MMAPI player at a time: 0 is the music and loops, 1 the menu tick. Nothing plays while
 * GameScreen.soundSetting is 1 (off).
 */
public class Sound {

	static Player player;

	public static void play(int id) {
		if (GameScreen.soundSetting != 0) {
			return;
		}
		stop();
		release();
		try {
			player = Manager.createPlayer(Sound.class.getResourceAsStream("/" + id + ".mid"), "audio/midi");
			player.setLoopCount(id == 0 ? -1 : 1);
			player.start();
		} catch (MediaException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static void stop() {
		if (player != null) {
			try {
				player.stop();
			} catch (MediaException e) {
				e.printStackTrace();
			}
		}
	}

	public static void release() {
		if (player != null) {
			player.close();
			player = null;
		}
	}
}
