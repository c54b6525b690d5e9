package com.sellaza.games.Adventure;

import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.microemu.app.Headless;

// Starts the game in MicroEmulator and drives it through its own key handler
class Phone {
	/**
	 * Key codes as the canvas reads them, passed straight to keyPressed.
	 */
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, RIGHT_SOFT = -7;
	static AdventureCanvas canvas;

	static void start() throws Exception {
		Headless.main(new String[] {"--usesystemclassloader", "com.sellaza.games.Adventure.AdvMain"});
		// Waits up to 10 s for the canvas and the title state 13.
		for (int i = 0; i < 100 && (AdvMain.canvas == null || state() != 13); i++) {
			Thread.sleep(100);
		}
		canvas = AdvMain.canvas;
		assertTrue("the title screen is up", canvas != null && state() == 13);
	}

	static int state() throws Exception {
		Field f = AdventureCanvas.class.getDeclaredField("state");
		f.setAccessible(true);
		return f.getInt(AdvMain.canvas);
	}

	static void press(int key) throws Exception {
		Method m = AdventureCanvas.class.getDeclaredMethod("keyPressed", int.class);
		m.setAccessible(true);
		m.invoke(canvas, key);
		// Keys are handled off this thread. Waits up to 2 s for keyPending to clear so the next
		// assertion sees the result.
		for (int i = 0; i < 100 && canvas.keyPending; i++) {
			Thread.sleep(20);
		}
		assertTrue("the key was handled", !canvas.keyPending);
	}

	static void press(int key, int times) throws Exception {
		for (int i = 0; i < times; i++) {
			press(key);
		}
	}

	// Picks the n-th entry of a main-menu-like Menu, from wherever its selection is
	static void pick(Menu menu, int n) throws Exception {
		// Only DOWN is pressed, at most 10 times; the assert fails if entry n is not reached.
		for (int i = 0; i < 10 && menu.selected != n; i++) {
			press(DOWN);
		}
		assertTrue("the menu entry is selected", menu.selected == n);
		press(FIRE);
	}

	// In a room: closes the text, goes to the verb (class) and chooses the entry with that text id
	static void choose(int verb, int textId) throws Exception {
		SceneView view = canvas.sceneView;
		if (view.showText) {
			press(FIRE);
		}
		// RIGHT is pressed only while no second choice is open, since left and right would close
		// it.
		for (int i = 0; i < 10 && view.pick == 0 && view.current != verb; i++) {
			press(RIGHT);
		}
		for (int i = 0; i < 10 && view.selected > 0; i++) {
			press(UP);
		}
		String name = canvas.texts.getString(textId);
		// n counts the entries of the verb before the match in array order. That is the list order
		// as long as none of them is hidden.
		int n = 0;
		for (int i = 0; i < view.count; i++) {
			if (view.names[i].equals(name) && view.kinds[i] == verb) {
				break;
			}
			if (view.kinds[i] == verb) {
				n++;
			}
		}
		press(DOWN, n);
		press(FIRE);
	}

	static String shown() {
		return canvas.sceneView.text.toString();
	}

	static int global(int i) {
		return canvas.script.memory[i];
	}
}
