package handset;

import java.util.Map;

import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.microedition.ImplementationInitialization;

/**
 * Stand-in for the handset's power key, loaded into MicroEmulator with --impl: MicroEmulator's
 * window ends the JVM when it is closed without ending the running MIDlet, so this ends it then,
 * as a phone does when it is switched off.
 */
public class SwitchOff implements ImplementationInitialization {
	public void registerImplementation(Map parameters) {
		Runtime.getRuntime().addShutdownHook(new Thread() {
			public void run() {
				MIDlet midlet = MIDletBridge.getCurrentMIDlet();
				if (midlet != null) {
					try {
						MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		});
	}

	public void notifyMIDletStart() {
	}

	public void notifyMIDletDestroyed() {
	}
}
