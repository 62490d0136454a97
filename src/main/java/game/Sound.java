package game;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * The game's music through the phone's media player. Media errors are dropped so that the game
 * goes on without sound.
 */
class Sound {
	Player _player;

	/** Every caller passes true, true and slot 0: a MIDI track that loops. */
	void loadMidiWaveFile(String path, boolean midi, boolean loop, int slot) {
		try {
			_player = Manager.createPlayer(getClass().getResourceAsStream(path), midi ? "audio/midi" : "audio/x-wav");
			if (loop) _player.setLoopCount(-1);
			_player.realize();
		} catch (Exception e) {
		}
	}

	void startMusic(int slot) {
		try {
			_player.start();
		} catch (Exception e) {
		}
	}

	void stopMusic(int slot) {
		try {
			_player.stop();
		} catch (Exception e) {
		}
	}

	void freeMusic() {
		if (_player != null) _player.close();
		_player = null;
	}
}
