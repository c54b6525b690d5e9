package game;

import static game.FarmRacingTest.get;
import static game.FarmRacingTest.menu;
import static game.FarmRacingTest.press;
import static game.FarmRacingTest.waitFor;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class QuitTest {

	@Test
	public void quitEndsTheGame() throws Exception {
		// Starts its own phone and points FarmRacingTest's shared screen at it, so the imported
		// helpers act on this game.
		FarmRacingTest.screen = FarmRacingTest.startPhone();
		waitFor(() -> menu() == 2);
		// On a fresh start the store holds "0" laps done and sound "1".
		assertEquals("the first lap records the store", "0", new Store("farmy").getRecord("lapsdone")[0]);
		assertEquals("sound is on when nothing is stored", "1", new Store("farmy").getRecord("sound")[0]);
		// LEFT from entry 0 wraps to the last entry, Quit.
		press("LEFT");
		assertEquals("Quit", FarmRacingTest.screen.sMenu[(Integer) get("iMenu")][0]);
		press("SELECT");
		// Passes once the emulator no longer runs game_2.
		waitFor(() -> !(MIDletBridge.getCurrentMIDlet() instanceof game_2));
	}
}
