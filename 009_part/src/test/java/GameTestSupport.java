import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts FlintstoneMidlet in MicroEmulator in-process and drives it. The game runs on its own
 * threads (MenuCanvas's timer, GameCanvas's loop), so each step waits for the state the game
 * needs before the next key or command; waits are long so a busy machine only makes them slower.
 */
public abstract class GameTestSupport {
	/**
	 * Negative key codes given straight to keyPressed and keyReleased.
	 */
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;

	static FlintstoneMidlet midlet;
	static Display display;

	/** Starts the MIDlet (headless MicroEmulator keeps its record stores in memory). */
	static void startGame() throws Exception {
		Headless.main(new String[] {"--usesystemclassloader", "FlintstoneMidlet"});
		waitFor("MIDlet started", () -> MIDletBridge.getCurrentMIDlet() instanceof FlintstoneMidlet);
		midlet = (FlintstoneMidlet) MIDletBridge.getCurrentMIDlet();
		display = Display.getDisplay(midlet);
		waitFor("title screen", () -> display.getCurrent() instanceof MenuCanvas);
	}

	static void waitFor(String what, BooleanSupplier condition) throws Exception {
		// Checks every 2 ms and fails after 60 s.
		long end = System.currentTimeMillis() + 60000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			Thread.sleep(2);
		}
	}

	static Displayable current() {
		return display.getCurrent();
	}

	/** Chooses the entry with the given text, as the select key does. */
	static void choose(List list, String item, CommandListener listener) throws Exception {
		for (int i = 0; i < list.size(); i++) {
			if (list.getString(i).equals(item)) {
				list.setSelectedIndex(i, true);
				command(listener, List.SELECT_COMMAND, list);
				return;
			}
		}
		throw new AssertionError("no entry " + item);
	}

	/**
	 * Gives a command to the listener. MenuCanvas and GameCanvas only note it; their thread
	 * handles it on its next tick and then clears the note, so a command given while the one
	 * before is still being handled (its new screen already showing) would be wiped out. Waits
	 * until the listener has none pending, gives it, and waits until it is handled.
	 */
	static void command(CommandListener listener, Command c, Displayable d) throws Exception {
		waitFor("the command before handled", () -> pendingCommand(listener) == null);
		listener.commandAction(c, d);
		waitFor("command handled", () -> pendingCommand(listener) == null);
	}

	static Command pendingCommand(CommandListener listener) {
		if (listener instanceof MenuCanvas) {
			return ((MenuCanvas) listener).pendingCommand;
		}
		if (listener instanceof GameCanvas) {
			return ((GameCanvas) listener).lastCommand;
		}
		return null; // others handle commands at once
	}

	static Command ignored; // made once the device is up

	/**
	 * Returns once the game's thread has finished the frame it is in: it takes a command only
	 * before a frame, and this one it ignores. So what that frame changes is all in place.
	 */
	static void nextFrame() throws Exception {
		if (ignored == null) {
			ignored = new Command("", Command.SCREEN, 99);
		}
		command(game(), ignored, game());
	}

	static Object get(Object target, String name) throws Exception {
		// Finds only fields declared on the object's own class, not inherited ones.
		Field f = target.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(target);
	}

	static void set(Object target, String name, Object value) throws Exception {
		Field f = target.getClass().getDeclaredField(name);
		f.setAccessible(true);
		f.set(target, value);
	}

	static int getInt(Object target, String name) throws Exception {
		// Goes through Number so short and byte fields read as int too.
		return ((Number) get(target, name)).intValue();
	}

	static byte[] record(String store) throws Exception {
		RecordStore rs = RecordStore.openRecordStore(store, false);
		try {
			return rs.getRecord(1);
		} finally {
			rs.closeRecordStore();
		}
	}

	static GameCanvas game() {
		return midlet.game;
	}

	/** From the main menu (before any game): New game, the story skipped with fire, until play starts. */
	static void startNewGameFromTitle(MenuCanvas menu) throws Exception {
		choose(MenuCanvas.mainMenu, Strings.get(1), menu);
		waitFor("game canvas", () -> midlet.game != null && current() == midlet.game);
		skipStoryAndEnterLevel();
	}

	/** Fire on the story screen, then waits through the level's opening until play starts. */
	static void skipStoryAndEnterLevel() throws Exception {
		GameCanvas game = game();
		// Story screen 10, then the level opening, then play (1).
		waitFor("story", () -> game.gameState == 10);
		game.keyPressed(FIRE);
		// Fire stays down until the story screen is left, so the press cannot fall between two
		// frames.
		waitFor("level opening", () -> game.gameState != 10);
		game.keyReleased(FIRE);
		waitFor("play", () -> game.gameState == 1);
	}

	/**
	 * Walks the player to the given pixel row or column: holds a direction key until the player
	 * has set out on the last tile, then lets go, so the game ends that step on the target and
	 * stops. Returns when the game has dealt with the tile reached.
	 */
	static void walk(int key, int axis, int target) throws Exception {
		GameCanvas game = game();
		// sign lets one check serve both directions. Going down from 16 to 80, sign is 1 and the
		// key is let go once the position passes 64.
		int sign = Integer.signum(target - game.playerPos[axis]);
		game.keyPressed(key);
		waitFor("player on the last tile before " + target, () -> sign * (target - game.playerPos[axis]) < 16);
		game.keyReleased(key);
		// Standing means no move direction and a position on the 16-pixel grid.
		waitFor("player standing", () -> game.moveDir == -1 && game.playerPos[axis] % 16 == 0);
		// Lets the frame that handles the tile reached finish before the position is checked.
		nextFrame();
		assertEquals(target, game.playerPos[axis]);
	}

	/** Pauses with *, runs the set-up, resumes with *. */
	static void whilePaused(ThrowingRunnable setUp) throws Exception {
		GameCanvas game = game();
		game.keyPressed('*');
		// Waits for the frame that takes the pause before checking state 2.
		nextFrame();
		assertEquals("paused", 2, game.gameState);
		setUp.run();
		// Only presses; callers wait for play themselves.
		game.keyPressed('*');
	}

	interface ThrowingRunnable {
		void run() throws Exception;
	}
}
