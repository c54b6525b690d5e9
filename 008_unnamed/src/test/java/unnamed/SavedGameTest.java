/*
 * Runs the five-stones MIDlet headless in MicroEmulator and plays one move. It leaves the game
 * with Back so the game is stored, changes the sound setting through the menus and exits. It then
 * starts the MIDlet again on the same emulator and checks that the game and the setting came back.
 * startPhone boots or restarts the MIDlet and puts the ready view in FiveStonesTest.view before
 * the FiveStonesTest helpers are called. recordSize tells a stored game (a record larger than 1)
 * from an emptied store (size 1).
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static unnamed.FiveStonesTest.FIRE;
import static unnamed.FiveStonesTest.get;
import static unnamed.FiveStonesTest.waitFor;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/** Back saves the game and Exit the settings; both come back after a restart. */
public class SavedGameTest {

	/** Starts the phone, or starts the MIDlet again on the same phone (same record stores). */
	static GameView startPhone(boolean again) throws Exception {
		if (again) {
			((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
		} else {
			Headless.main(new String[] {"--usesystemclassloader", "com.sonyericsson.app.game.fivestones.FSMidlet"});
		}
		MIDlet midlet = MIDletBridge.getCurrentMIDlet();
		Display display = Display.getDisplay(midlet);
		// A current GameView is not enough; the wait also needs its inputHandler field to be set
		// before any key is sent.
		waitFor(() -> display.getCurrent() instanceof GameView && get(display.getCurrent(), "inputHandler") != null);
		FiveStonesTest.view = (GameView) display.getCurrent();
		return FiveStonesTest.view;
	}

	static int recordSize(String name) throws Exception {
		// Opened with create false, so a missing store throws instead of reporting a size; only
		// record 1 is read.
		RecordStore store = RecordStore.openRecordStore(name, false);
		try {
			return store.getRecordSize(1);
		} finally {
			store.closeRecordStore();
		}
	}

	@Test
	public void backSavesTheGameAndContinueResumesItAfterARestart() throws Exception {
		GameView first = startPhone(false);
		// New game through menu entry 2, one move with fire, then a wait until waitTurn sees
		// player 1, so the stored game holds exactly one stone.
		FiveStonesTest.press(FIRE);
		FiveStonesTest.menu(2);
		AbstractBoard board = FiveStonesTest.board();
		FiveStonesTest.press(FIRE);
		FiveStonesTest.waitTurn(board, 1);
		FiveStonesTest.back();
		assertTrue(recordSize("fsgame.dat") > 1);
		MenuScreen2 menu = (MenuScreen2) get(first, "menuScreen");
		// firstVisible 0 means the list starts at its first entry, where Continue shows once a
		// game is stored.
		assertEquals("Continue is on the menu", 0, get(menu, "firstVisible"));
		// These menu steps change the sound setting (checked after the restart as Utils.soundMode
		// 1). Entry 6 then ends the MIDlet, and a null engine field marks the shutdown.
		FiveStonesTest.menu(4);
		FiveStonesTest.menu(1);
		FiveStonesTest.menu(1);
		FiveStonesTest.back();
		FiveStonesTest.menu(6);
		waitFor(() -> get(first, "engine") == null);

		// The restart must give a new view object on the same phone; the assertions below read the
		// second view only.
		GameView second = startPhone(true);
		assertNotSame(first, second);
		menu = (MenuScreen2) get(second, "menuScreen");
		assertEquals("no language question after the first launch", 0, get(menu, "screen"));
		assertEquals("the sound setting was kept", 1, Utils.soundMode);
		FiveStonesTest.menu(0);
		AbstractBoard resumed = FiveStonesTest.board();
		// The resumed board has one move, 0 in cell [7][7] and player 1 to move.
		assertEquals(1, resumed.moveCount);
		assertEquals(0, resumed.board[7][7]);
		assertEquals("white stone next", 1, resumed.getCurrentPlayerId());
		assertTrue(get(second, "inputHandler") instanceof ActionDispatcher);
		// Choosing Continue shrinks record 1 back to size 1, the same size the test treats as no
		// stored game.
		assertEquals("a resumed game is taken out of the store", 1, recordSize("fsgame.dat"));
	}
}
