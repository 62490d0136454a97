package game;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet that the phone starts: it shows the one GameScreen, which ends it through
 * destroyApp.
 */
public class game_2 extends MIDlet {
	/** Language of the texts that MultiOutPut loads: fr, de, en, es, it or pt. */
	static String sLang = "en";

	GameScreen screen;
	/** The phone hides the screen while it ends the MIDlet, and the screen then asks to end it again. */
	boolean _destroyed;

	protected void startApp() {
		if (screen == null) screen = new GameScreen(this);
		Display.getDisplay(this).setCurrent(screen);
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
		if (_destroyed) return;
		_destroyed = true;
		notifyDestroyed();
	}
}
