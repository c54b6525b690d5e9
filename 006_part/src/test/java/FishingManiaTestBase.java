/*
 * Shared set-up and drivers for the Fishing Mania tests. startGame runs the emulator headless with
 * in-memory record stores and keeps the MIDlet, its canvas and its display in static fields that
 * the helpers read. Input goes straight into the canvas's keyPressed, menus are read through the
 * canvas's label and action arrays, and screen checks read the MIDlet's back buffer.
 */
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Starts Fishing Mania on its Siemens phone and drives it through its own key handler. */
public abstract class FishingManiaTestBase {
	static final int RIGHT_SOFT = -4;
	static final int END = -12;

	/**
	 * Lets the anonymous conditions throw checked exceptions.
	 */
	interface Condition {
		boolean holds() throws Exception;
	}

	static FishingManiaLSL45 midlet;
	static FishingManiaLSL45.GameCanvas game;
	static Display display;

	static void startGame() throws Exception {
		Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory",
				"--device", "devices/siemens/device.xml", "FishingManiaLSL45"});
		midlet = (FishingManiaLSL45) MIDletBridge.getCurrentMIDlet();
		game = midlet.gameCanvas;
		display = Display.getDisplay(midlet);
		waitFor(new Condition() {
			public boolean holds() {
				return display.getCurrent() == game;
			}
		}, 3000);
	}

	/**
	 * The condition is tried before the deadline check, so one that holds late still passes;
	 * otherwise it is polled every 10 ms.
	 */
	static void waitFor(Condition c, long ms) throws Exception {
		long end = System.currentTimeMillis() + ms;
		while (!c.holds()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(10);
		}
	}

	static void waitForState(final int state, long ms) throws Exception {
		waitFor(new Condition() {
			public boolean holds() {
				return game.state == state;
			}
		}, ms);
	}

	static MenuPopup menu() throws Exception {
		// The menu field is private, so it is read by reflection.
		Field f = FishingManiaLSL45.GameCanvas.class.getDeclaredField("menu");
		f.setAccessible(true);
		return (MenuPopup) f.get(game);
	}

	/** The labels of the pop-up menu, from its first entry on. */
	static String[] menuLabels() throws Exception {
		// Entry i shows menuLabels[menuAction[i]], so the labels come out in menu order.
		String[] labels = new String[game.menuCount];
		for (int i = 0; i < labels.length; i++) {
			labels[i] = game.menuLabels[game.menuAction[i]];
		}
		return labels;
	}

	/** Opens the pop-up menu with the right soft key, moves to the entry and selects it. */
	static void choose(String label) throws Exception {
		if (!menu().isVisible()) game.keyPressed(RIGHT_SOFT);
		// Steps at most menuCount times, so a missing label ends the loop and the assertion names
		// it. The right soft key both opens the menu and selects.
		for (int i = 0; i < game.menuCount && !game.menuLabels[game.menuAction[game.menuCursor]].equals(label); i++) {
			game.keyPressed(-60);
		}
		assertTrue(label, game.menuLabels[game.menuAction[game.menuCursor]].equals(label));
		game.keyPressed(RIGHT_SOFT);
	}

	static void skipIntro() throws Exception {
		waitForState(game.stateIntro, 1000);
		game.keyPressed(Canvas.KEY_NUM5);
		waitForState(game.stateTitle, 1000);
	}

	/** From the venue choice: cast at a point, strike when told and steer the fish into the crosshair. */
	static void castStrikeAndPlay(int point) throws Exception {
		// KEY_NUM0 + point is that digit's key, so point 3 gives KEY_NUM3. The strike waits up to
		// 20 s for pullPower to enter [negativePullLimit, pullLimit).
		game.keyPressed(Canvas.KEY_NUM0 + point);
		waitFor(new Condition() {
			public boolean holds() {
				return game.pullPower >= game.negativePullLimit && game.pullPower < game.pullLimit;
			}
		}, 20000);
		game.keyPressed(Canvas.KEY_NUM5);
		long end = System.currentTimeMillis() + 15000;
		while (game.state == game.stateCasting && System.currentTimeMillis() < end) {
			int dx = game.cursorX - game.startX;
			int dy = game.cursorY - game.startY;
			// Presses along the axis of the larger offset: dx 5 and dy -2 send KEY_NUM4. This goes
			// on for up to 15 s or until casting ends.
			if (Math.abs(dx) >= Math.abs(dy)) {
				game.keyPressed(dx > 0 ? Canvas.KEY_NUM4 : Canvas.KEY_NUM6);
			} else {
				game.keyPressed(dy > 0 ? Canvas.KEY_NUM2 : Canvas.KEY_NUM8);
			}
			Thread.sleep(30);
		}
	}

	static int pixel(int x, int y) {
		int[] rgb = new int[1];
		midlet.backBuffer.getRGB(rgb, 0, 1, x, y, 1, 1);
		// Alpha is masked off so the value compares with colourOf.
		return rgb[0] & 0xFFFFFF;
	}

	static int colourOf(String image) throws Exception {
		int[] rgb = new int[1];
		// Takes the colour at (1, 1) of the named image.
		Image.createImage(image).getRGB(rgb, 0, 1, 1, 1, 1, 1);
		return rgb[0] & 0xFFFFFF;
	}
}
