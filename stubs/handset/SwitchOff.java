package handset;

import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.Map;

import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.microedition.ImplementationInitialization;

/**
 * Stand-in for the handset's power key, loaded into MicroEmulator with --impl. MicroEmulator's
 * window ends the JVM when it is closed without ending the running MIDlet; this ends the MIDlet
 * first, as a phone does when it is switched off.
 */
public class SwitchOff implements ImplementationInitialization {
	public void registerImplementation(Map parameters) {
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				for (Frame frame : Frame.getFrames()) {
					// ahead of the emulator's own listener, which exits
					WindowListener[] others = frame.getWindowListeners();
					for (WindowListener l : others) frame.removeWindowListener(l);
					frame.addWindowListener(new WindowAdapter() {
						public void windowClosing(WindowEvent e) {
							MIDlet midlet = MIDletBridge.getCurrentMIDlet();
							if (midlet != null) {
								try {
									MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
								} catch (Exception ex) {
									ex.printStackTrace();
								}
							}
						}
					});
					for (WindowListener l : others) frame.addWindowListener(l);
				}
			}
		});
	}

	public void notifyMIDletStart() {
	}

	public void notifyMIDletDestroyed() {
	}
}
