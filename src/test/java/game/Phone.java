package game;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDeviceDisplay;

/**
 * Runs game.game_2 in MicroEmulator with no window, in this JVM, and plays it with the handset's
 * key codes.
 */
final class Phone {
	static final int UP = -59, DOWN = -60, LEFT = -61, RIGHT = -62, OK = -26, SOFT1 = -1, SOFT2 = -4;

	static GameScreen screen;
	/** The thread of the game's main loop, and those of the games started before. */
	static Thread loop;
	static java.util.Set<Thread> loops = new java.util.HashSet<>();

	/**
	 * Starts the MIDlet with the file record store under user.home, emptied first when asked, and
	 * waits for its screen. The game started before is left as its exit row leaves it, first.
	 */
	static GameScreen start(boolean emptyStore) {
		if (screen != null) {
			screen._mainState = GameScreen.S_EXIT;
			try {
				loop.join(2000); // a loop whose screen was hidden may stay parked in serviceRepaints
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		if (emptyStore) {
			File[] files = new File(System.getProperty("user.home"), ".microemulator/suite-null").listFiles();
			if (files != null) for (File f : files) f.delete();
		}
		Headless.main(new String[] { "--rms", "file", "--appclassloader", "system", "game.game_2" });
		waitFor(() -> MIDletBridge.getCurrentMIDlet() instanceof game_2
				&& Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent() instanceof GameScreen, 5000);
		waitFor(() -> display().getDisplayImage() != null, 5000);
		for (Thread t : Thread.getAllStackTraces().keySet())
			for (StackTraceElement e : t.getStackTrace())
				if (e.getClassName().equals("game.GameScreen") && e.getMethodName().equals("run") && loops.add(t)) loop = t;
		return screen = (GameScreen) Display.getDisplay(midlet()).getCurrent();
	}

	/** Starts the MIDlet and waits for the main menu, skipping the logos' six seconds. */
	static GameScreen toMenu(boolean emptyStore) {
		GameScreen s = start(emptyStore);
		s._begin -= 6000;
		waitFor(() -> s._mainState == GameScreen.S_MENU, 5000);
		frames(s, 2);
		return s;
	}

	/** From the main menu, starts a game and waits for play. */
	static void play(GameScreen s) {
		press(s, OK);
		waitFor(() -> s._mainState == GameScreen.S_GAME && s._gameState == GameScreen.G_PLAYING, 5000);
	}

	/** Waits for a moving pastille in the hit zone and presses its digit; returns it. */
	static Pastille hit(GameScreen s) {
		Pastille[] found = new Pastille[1];
		waitFor(() -> {
			for (Pastille p : s._past)
				if (p._state == GameScreen.MOVE && p._posY >= GameScreen.ZONE_TOP && p._posY + 2 * p._speed <= GameScreen.ZONE_BOTTOM)
					found[0] = p;
			return found[0] != null;
		}, 10000);
		press(s, 48 + found[0]._value);
		return found[0];
	}

	static MIDlet midlet() {
		return MIDletBridge.getCurrentMIDlet();
	}

	static void waitFor(BooleanSupplier condition, long ms) {
		long end = System.currentTimeMillis() + ms;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			sleep(5);
		}
	}

	/** Waits until the game has run n more frames, or has left its loop. */
	static void frames(GameScreen s, int n) {
		int end = s._cptMain + n;
		waitFor(() -> s._cptMain >= end || s._mainState == GameScreen.S_EXIT, 40L * n + 5000);
	}

	/** Holds the key down for two frames, then lets it go. */
	static void press(GameScreen s, int key) {
		s.keyPressed(key);
		frames(s, 2);
		s.keyReleased(key);
		frames(s, 1);
	}

	static void press(GameScreen s, int... keys) {
		for (int k : keys) press(s, k);
	}

	/** Colour of one pixel of the phone's screen, as 0xRRGGBB. */
	static int pixel(int x, int y) {
		int[] rgb = new int[1];
		display().getDisplayImage().getRGB(rgb, 0, 1, x, y, 1, 1);
		return rgb[0] & 0xffffff;
	}

	static J2SEDeviceDisplay display() {
		return (J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay();
	}

	static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}
}
