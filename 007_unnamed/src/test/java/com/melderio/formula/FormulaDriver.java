/*
 * Shared harness for the Formula tests. startGame boots the MIDlet headless in MicroEmulator with
 * record stores held in memory, waits for the canvas and game state 4, and caches the key codes.
 * Everything else reads the game's private fields by reflection and sends key events straight to
 * the canvas's keyPressed and keyReleased. Every wait is a polling loop that ends in an assertion.
 * press blocks until the game has consumed the key, so back-to-back presses stay separate, and
 * drive holds left or right to steer toward the next racing-line point.
 */
package com.melderio.formula;

import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import unnamed.Car;
import unnamed.MenuScreen;
import unnamed.Track;

/** Starts Formula GP Racing in MicroEmulator and drives it through its canvas's key handlers. */
abstract class FormulaDriver {
	/**
	 * Fixed codes for the soft keys, which have no game action to look up through getKeyCode.
	 */
	static final int LEFT_SOFT = -6, RIGHT_SOFT = -7;
	static Formula game;
	static Formula.GameScreen canvas;
	/**
	 * Filled in by startGame, so they are only valid after it has run.
	 */
	static int fire, up, down, left, right;

	static void startGame() throws Exception {
		Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory",
				"--propertiesjad", "src/main/jad/Formula.jad", "com.melderio.formula.Formula"});
		Display display = Display.getDisplay(MIDletBridge.getCurrentMIDlet());
		// Formula.instance and game state 4 must both be ready before any field is read or any key
		// is sent.
		waitFor(() -> display.getCurrent() instanceof Canvas && Formula.instance != null && state() == 4);
		game = Formula.instance;
		canvas = (Formula.GameScreen) display.getCurrent();
		fire = canvas.getKeyCode(Canvas.FIRE);
		up = canvas.getKeyCode(Canvas.UP);
		down = canvas.getKeyCode(Canvas.DOWN);
		left = canvas.getKeyCode(Canvas.LEFT);
		right = canvas.getKeyCode(Canvas.RIGHT);
	}

	static Object field(Object owner, String name) {
		try {
			// A Class owner means a static field of that class, read with a null instance;
			// otherwise an instance field declared in the owner's own class. Inherited fields are
			// not found.
			Field f = (owner instanceof Class ? (Class) owner : owner.getClass()).getDeclaredField(name);
			f.setAccessible(true);
			return f.get(owner instanceof Class ? null : owner);
		} catch (ReflectiveOperationException e) {
			// Reflection errors become an AssertionError so helpers need no checked exceptions and
			// a wrong field name fails the test.
			throw new AssertionError(e);
		}
	}

	static int state() {
		// Reads Formula.instance rather than game, so it already works inside startGame before
		// game is assigned.
		return ((Integer) field(Formula.instance, "gameState")).intValue();
	}

	static MenuScreen menu() {
		return (MenuScreen) field(game, "menu");
	}

	static int selected() {
		return ((Integer) field(menu(), "selectedIndex")).intValue();
	}

	static Car player() {
		return (Car) field(game, "playerCar");
	}

	static Track track() {
		return (Track) field(game, "track");
	}

	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		waitFor(condition, 15000);
	}

	static void waitFor(BooleanSupplier condition, int ms) throws InterruptedException {
		// Polls every 10 ms for up to ms/10 rounds: 15000 gives 1500 polls. The condition is
		// checked once more in the assertion, so one that turns true at the very end still passes.
		for (int i = 0; i < ms / 10 && !condition.getAsBoolean(); i++) {
			Thread.sleep(10);
		}
		assertTrue(condition.getAsBoolean());
	}

	/** A short press: held until the game has read it (a frame or two). */
	static void press(int key) throws InterruptedException {
		// The key counts as read once every entry of keyPressedEdge is false; the loop waits at
		// most 30 × 10 ms.
		boolean[] edges = (boolean[]) field(game, "keyPressedEdge");
		canvas.keyPressed(key);
		try {
			for (int i = 0; i < 30; i++) {
				Thread.sleep(10);
				boolean pending = false;
				for (int k = 0; k < edges.length; k++) {
					pending |= edges[k];
				}
				if (!pending) {
					break;
				}
			}
		} finally {
			// Released in finally so no key stays held if the wait is interrupted; the 60 ms that
			// follows lets the screen react.
			canvas.keyReleased(key);
		}
		Thread.sleep(60);
	}

	/** Moves the cursor of the current menu to an entry. */
	static void select(int entry) throws InterruptedException {
		while (selected() != entry) {
			// Steps one press at a time toward the entry, reading the cursor again after each
			// press.
			press(selected() < entry ? down : up);
		}
	}

	/** Back to the main menu from the menus. */
	static void toMainMenu() throws InterruptedException {
		// Up to five right-soft presses, stopping as soon as screen 0 is showing; the waitFor then
		// asserts it.
		for (int i = 0; i < 5 && menu().screenId != 0; i++) {
			press(RIGHT_SOFT);
		}
		waitFor(() -> menu().screenId == 0);
	}

	/** Chooses an entry of the main menu and waits for the screen it opens. */
	static void open(int entry, int screen) throws InterruptedException {
		toMainMenu();
		select(entry);
		press(fire);
		waitFor(() -> menu().screenId == screen);
	}

	/** Waits for the start lights to go out (state 3: racing). */
	static void waitForRaceStart() throws InterruptedException {
		waitFor(() -> state() == 3, 30000);
	}

	/** Steers the player's car along the racing line until the condition holds, as a player would. */
	static void drive(BooleanSupplier until, int ms) throws InterruptedException {
		int held = 0;
		long end = System.currentTimeMillis() + ms;
		try {
			while (!until.getAsBoolean() && System.currentTimeMillis() < end) {
				Car car = player();
				int[][] line = track().points;
				// The target is the line point after the car's nearest one, wrapping to point 0
				// past the end.
				int next = (car.nearestIndex + 1) % line.length;
				float[] pos = car.getPosition();
				float[] forward = car.getForward();
				// Signed angle in degrees from the car's forward direction to the target,
				// counter-clockwise positive. Example: forward (0,1) and target offset (-10,10)
				// give cross 10 and dot 10, so atan2 gives 45° and left is held.
				double error = Math.toDegrees(Math.atan2(
						forward[0] * (line[next][1] - pos[1]) - forward[1] * (line[next][0] - pos[0]),
						forward[0] * (line[next][0] - pos[0]) + forward[1] * (line[next][1] - pos[1])));
				// Within ±4° no key is held, which stops the steering from flickering.
				int want = error > 4 ? left : (error < -4 ? right : 0);
				// Events are sent only when the wanted key changes, releasing the old key before
				// pressing the new one, so at most one steering key is down.
				if (want != held) {
					if (held != 0) {
						canvas.keyReleased(held);
					}
					if (want != 0) {
						canvas.keyPressed(want);
					}
					held = want;
				}
				Thread.sleep(20);
			}
		} finally {
			// A timeout or exception never leaves the car steering.
			if (held != 0) {
				canvas.keyReleased(held);
			}
		}
		assertTrue(until.getAsBoolean());
	}
}
