import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Starts FreeFlight in MicroEmulator and drives its canvas through its own key handlers. */
abstract class FreeFlightDriver {
	static PaintCanvas canvas;
	static int fire, up, down, left, right;

	static void startGame() throws Exception {
		// The system class loader option lets the test cast the current screen to PaintCanvas and
		// read its fields.
		Headless.main(new String[] {"--usesystemclassloader", "FreeFlight"});
		Display display = Display.getDisplay(MIDletBridge.getCurrentMIDlet());
		waitFor(() -> display.getCurrent() instanceof PaintCanvas);
		canvas = (PaintCanvas) display.getCurrent();
		// Key codes come from the canvas so they match the emulated device's mapping.
		fire = canvas.getKeyCode(Canvas.FIRE);
		up = canvas.getKeyCode(Canvas.UP);
		down = canvas.getKeyCode(Canvas.DOWN);
		left = canvas.getKeyCode(Canvas.LEFT);
		right = canvas.getKeyCode(Canvas.RIGHT);
	}

	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Polls up to 1500 times, 10 ms apart (about 15 s), then fails the test.
		for (int i = 0; i < 1500 && !condition.getAsBoolean(); i++) {
			Thread.sleep(10);
		}
		assertTrue(condition.getAsBoolean());
	}

	/** Holds a key until the game has done what it should, as a player would. */
	static void hold(int key, BooleanSupplier done) throws InterruptedException {
		// The key is released in finally, so a failed wait never leaves it held for the next step.
		canvas.keyPressed(key);
		try {
			for (int i = 0; i < 3000 && !done.getAsBoolean(); i++) {
				Thread.sleep(1);
			}
		} finally {
			canvas.keyReleased(key);
		}
		assertTrue("state " + canvas.gamestatus + "/" + canvas.select + "/" + canvas.slideshow, done.getAsBoolean());
	}

	/** Moves a menu's cursor to an entry, one step a key press. */
	static void select(int entry) throws InterruptedException {
		while (canvas.select != entry) {
			int from = canvas.select;
			// Each press moves the cursor one entry, and select is read again after every press.
			hold(entry < from ? up : down, () -> canvas.select != from);
		}
	}

	/** From the splash or any menu, back to the main menu. */
	static void toMainMenu() throws InterruptedException {
		// Statuses 10..97 are flights and lessons, 98 is the pause menu, 99 the crash screen, 0
		// the splash and 1 the main menu. Entry 0 of the pause menu ends the flight.
		if (canvas.gamestatus >= 10 && canvas.gamestatus < 98) {
			hold(Canvas.KEY_NUM0, () -> canvas.gamestatus == 98);
		}
		if (canvas.gamestatus == 98) {
			select(0);
			hold(fire, () -> canvas.gamestatus <= 1);
		}
		if (canvas.gamestatus == 99) {
			hold(fire, () -> canvas.gamestatus <= 1);
		}
		if (canvas.gamestatus == 0) {
			// Fire on the splash makes introspeed negative, and the main menu follows when that
			// transition ends.
			hold(fire, () -> canvas.introspeed < 0);
		}
		waitFor(() -> canvas.gamestatus == 1);
	}

	/** Chooses a main menu entry (0 new flight ... 4 quit) and waits for its screen. */
	static void openFromMainMenu(int entry, int status) throws InterruptedException {
		toMainMenu();
		select(entry);
		hold(fire, () -> canvas.introspeed < 0);
		waitFor(() -> canvas.gamestatus == status);
	}

	/** Sets up a new flight with the given plane (1-4) and start position (1-4) and starts it. */
	static void startFlight(int plane, int position) throws InterruptedException {
		openFromMainMenu(0, 2);
		select(0);
		while (canvas.plane != plane) {
			int from = canvas.plane;
			hold(right, () -> canvas.plane != from);
			// Waits for plane to be back in 1..4 before comparing it again.
			waitFor(() -> canvas.plane <= 4);
		}
		select(1);
		while (canvas.pos != position) {
			int from = canvas.pos;
			hold(right, () -> canvas.pos != from);
			waitFor(() -> canvas.pos <= 4);
		}
		// Row 4 starts the flight; the wind rows 2 and 3 keep their values.
		select(4);
		hold(fire, () -> canvas.introspeed < 0);
		waitFor(() -> canvas.gamestatus == 10);
	}

	static void waitForMessage(String text) throws InterruptedException {
		waitFor(() -> text.equals(canvas.messaggio1));
	}
}
