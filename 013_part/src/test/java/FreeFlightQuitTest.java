/*
 * Chooses Quit, main menu entry 4, and passes once the emulator's current MIDlet is no longer the
 * started game.
 */
import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class FreeFlightQuitTest extends FreeFlightDriver {

	@Test
	public void quitFromTheMainMenuEndsTheGame() throws Exception {
		startGame();
		MIDlet game = MIDletBridge.getCurrentMIDlet();
		openFromMainMenu(4, 1);
		waitFor(() -> MIDletBridge.getCurrentMIDlet() != game);
	}
}
