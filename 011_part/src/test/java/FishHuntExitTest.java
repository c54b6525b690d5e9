/*
 * Starts the FishHunt MIDlet in a headless emulator, opens the menu, moves to item 6 and fires it.
 * The test then waits for the emulator to drop the MIDlet.
 */
import static org.junit.Assert.fail;

import javax.microedition.lcdui.Display;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

public class FishHuntExitTest {

	@Test
	public void exitInTheMenuEndsTheMidlet() throws Exception {
		Headless.main(new String[] {"--usesystemclassloader", "FishHunt"});
		FishHunt hunt = (FishHunt) MIDletBridge.getCurrentMIDlet();
		Display display = Display.getDisplay(hunt);
		// FishHuntTest's helpers read these static fields, so they must point at this run's MIDlet
		// before toMenuItem is called.
		FishHuntTest.hunt = hunt;
		FishHuntTest.display = display;
		FishHuntTest.waitFor(() -> hunt.screen == 1);
		hunt.intro.keyPressed(FishHuntTest.FIRE);
		FishHuntTest.toMenuItem(6);
		hunt.intro.keyPressed(FishHuntTest.FIRE);
		// This polls up to 100 times at 50 ms, about five seconds. It passes as soon as the
		// emulator's current MIDlet is no longer this one.
		for (int i = 0; i < 100; i++) {
			if (MIDletBridge.getCurrentMIDlet() != hunt) {
				return;
			}
			Thread.sleep(50);
		}
		fail("still running");
	}
}
