import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Starts FlintstoneMidlet in MicroEmulator in-process and drives it. */
public abstract class GameTestSupport {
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
		waitFor(what, condition, 20000);
	}

	static void waitFor(String what, BooleanSupplier condition, long timeout) throws Exception {
		long end = System.currentTimeMillis() + timeout;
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
	static void choose(List list, String item, CommandListener listener) {
		for (int i = 0; i < list.size(); i++) {
			if (list.getString(i).equals(item)) {
				list.setSelectedIndex(i, true);
				listener.commandAction(List.SELECT_COMMAND, list);
				return;
			}
		}
		throw new AssertionError("no entry " + item);
	}

	static Object get(Object target, String name) throws Exception {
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
		waitFor("story", () -> game.gameState == 10);
		game.keyPressed(FIRE);
		waitFor("level opening", () -> game.gameState == 5);
		game.keyReleased(FIRE);
		waitFor("play", () -> game.gameState == 1);
	}

	/** Holds a direction key until the player stands on the given pixel row or column. */
	static void walk(int key, int axis, int target) throws Exception {
		GameCanvas game = game();
		game.keyPressed(key);
		waitFor("player at " + target, () -> game.playerPos[axis] == target, 10000);
		game.keyReleased(key);
		Thread.sleep(200);
	}

	/** Pauses with *, runs the set-up, resumes with *. */
	static void whilePaused(ThrowingRunnable setUp) throws Exception {
		GameCanvas game = game();
		game.keyPressed('*');
		waitFor("pause", () -> game.gameState == 2);
		Thread.sleep(100);
		setUp.run();
		game.keyPressed('*');
	}

	interface ThrowingRunnable {
		void run() throws Exception;
	}
}
