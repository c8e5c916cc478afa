/*
 * Picks the menu item two left presses away, waits for the exit state, and after two seconds
 * expects the emulator's launcher to be the current MIDlet.
 */
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.launcher.Launcher;

public class ExitTest {

	@Test
	public void exitShowsTheMessageAndEndsTheMidlet() {
		Phone.menu();
		Phone.keys(Phone.LEFT, Phone.LEFT, Phone.FIRE);
		Phone.waitFor(GameScreen.STATE_EXIT);
		Phone.sleep(2000);
		assertTrue(MIDletBridge.getCurrentMIDlet() instanceof Launcher);
	}
}
