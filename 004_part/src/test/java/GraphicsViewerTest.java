/*
 * Starts a slide-show MIDlet in a headless MicroEmulator with in-memory record stores on a 101 by
 * 80 device screen. It drives the MIDlet by calling its key handlers and commandAction directly
 * and reads its private fields by reflection. Because screens change on other threads, each step
 * waits with waitFor on a condition, failing after a time limit. Tests run in name order on the
 * one MIDlet: each starts from the presentation list the one before returned to, t4 turns back on
 * the sound it switches off, and t7 exits, so it must run last.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** The slide-show player on its Siemens phone, driven through its own screens and keys. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GraphicsViewerTest {

	/**
	 * A check polled by waitFor; if it throws, the wait ends with that error.
	 */
	interface Condition {
		boolean holds() throws Exception;
	}

	static GraphicsViewer viewer;
	static Display display;

	@BeforeClass
	public static void start() throws Exception {
		Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory",
				"--device", "devices/siemens/device.xml", "GraphicsViewer"});
		viewer = (GraphicsViewer) MIDletBridge.getCurrentMIDlet();
		display = Display.getDisplay(viewer);
		waitFor(new Condition() {
			public boolean holds() {
				return display.getCurrent() != null;
			}
		}, 3000);
	}

	/**
	 * Polls every 20 ms until the condition holds and fails once ms milliseconds have passed; the
	 * condition is tested before the deadline, so one already true passes at once.
	 */
	static void waitFor(Condition c, long ms) throws Exception {
		long end = System.currentTimeMillis() + ms;
		while (!c.holds()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}

	/**
	 * Reads a private field of the viewer by reflection; primitives come back boxed, so ints
	 * compare with equals.
	 */
	static Object get(String name) throws Exception {
		Field f = GraphicsViewer.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(viewer);
	}

	/**
	 * Calls a key handler declared on the screen's own class, on the test thread, in place of a
	 * real key event.
	 */
	static void key(Displayable canvas, String handler, int code) throws Exception {
		Method m = canvas.getClass().getDeclaredMethod(handler, int.class);
		m.setAccessible(true);
		m.invoke(canvas, code);
	}

	/**
	 * Finds a command by label among those on the current screen, through Displayable's private
	 * getCommands, and fails when none matches.
	 */
	static Command command(String label) throws Exception {
		Method commands = Displayable.class.getDeclaredMethod("getCommands");
		commands.setAccessible(true);
		for (Object c : (Vector) commands.invoke(display.getCurrent())) {
			if (((Command) c).getLabel().equals(label)) return (Command) c;
		}
		throw new AssertionError("no command " + label);
	}

	static Displayable waitForTitle(final String title) throws Exception {
		waitFor(new Condition() {
			public boolean holds() {
				return display.getCurrent() != null && title.equals(display.getCurrent().getTitle());
			}
		}, 3000);
		return display.getCurrent();
	}

	/**
	 * The presentation list is up once the current screen is a List of three entries; this may
	 * take up to 10 seconds.
	 */
	static void waitForList() throws Exception {
		waitFor(new Condition() {
			public boolean holds() {
				return display.getCurrent() instanceof List && ((List) display.getCurrent()).size() == 3;
			}
		}, 10000);
	}

	static void play(int index) throws Exception {
		waitForList();
		// Taken before selecting, so only a load started by this call satisfies the wait.
		final int loads = viewer.loadCount;
		List list = (List) display.getCurrent();
		list.setSelectedIndex(index, true);
		viewer.commandAction(List.SELECT_COMMAND, list);
		waitFor(new Condition() {
			public boolean holds() throws Exception {
				return viewer.loadCount > loads && ((Vector) get("slides")).size() > 0
						&& get("current") == slide(0) && display.getCurrent() instanceof Canvas;
			}
		}, 3000);
	}

	static Object slide(int n) throws Exception {
		return ((Vector) get("slides")).elementAt(n);
	}

	static void waitForSlide(final int n) throws Exception {
		waitFor(new Condition() {
			public boolean holds() throws Exception {
				// Compares by identity, since current holds the slide object itself.
				return get("current") == slide(n);
			}
		}, 8000);
	}

	@Test
	public void t1_splashThenAnyKeyShowsTheThreePresentations() throws Exception {
		Displayable splash = display.getCurrent();
		assertTrue(splash instanceof Canvas);
		assertEquals(101, splash.getWidth());
		assertEquals(80, splash.getHeight());
		// A press and release of 5 moves on from the splash screen.
		key(splash, "keyPressed", Canvas.KEY_NUM5);
		key(splash, "keyReleased", Canvas.KEY_NUM5);
		waitForList();
		List list = (List) display.getCurrent();
		assertEquals("Spring garden", list.getString(0));
		assertEquals("City at night", list.getString(1));
		assertEquals("Sea voyage", list.getString(2));
	}

	@Test
	public void t2_playShowsImagesTextsPopUpsSoundsAndTonesInTurn() throws Exception {
		play(0);
		assertEquals(1, viewer.loadCount);
		assertEquals(4, ((Vector) get("slides")).size());
		waitForSlide(0);
		Element first = (Element) slide(0);
		int[] pixel = new int[1];
		((Image) get("buffer")).getRGB(pixel, 0, 1, 50, 30, 1, 1);
		assertEquals(0x40a040, pixel[0] & 0xFFFFFF);
		assertEquals(2500, first.id);
		assertTrue(((Vector) get("scrollLines")).size() > 1);
		waitForSlide(1);
		// The second slide shows its message and starts a sound player, and a pop-up Alert
		// follows.
		waitFor(new Condition() {
			public boolean holds() throws Exception {
				return "The garden pond".equals(get("message")) && get("currentPlayer") != null;
			}
		}, 3000);
		waitFor(new Condition() {
			public boolean holds() {
				return display.getCurrent() instanceof Alert;
			}
		}, 3000);
		Alert popUp = (Alert) display.getCurrent();
		assertEquals("Did you know?", popUp.getTitle());
		assertEquals("Tulips came to Europe from Turkey.", popUp.getString());
		// Putting the canvas back lets the show go on after the pop-up.
		display.setCurrent((Displayable) get("canvas"));
		waitForSlide(3);
		Element last = (Element) slide(3);
		assertEquals(1, last.alignment);
		assertTrue(last.hasBounds);
		assertEquals(880, last.left);
		// After the last slide, the list returns and no player is left.
		waitForList();
		assertNull(get("currentPlayer"));
		// a field of a kind the player doesn't know is passed over whole: kind, length and its 2 bytes
		assertEquals(4, ScriptLoader.parseAttribute(new Element(), new byte[] {0x10, 2, 7, 7}, 0, ""));
	}

	@Test
	public void t3_onlyTheSiemensStopKeysStopThePlayback() throws Exception {
		// Each stop key is tried in a fresh playback: pressing 5, or only releasing the stop key,
		// must leave screen 13, while pressing the stop key brings screen 4 and rewinds to slide
		// 0.
		int[] stopKeys = {-4, -12};
		for (int i = 0; i < stopKeys.length; i++) {
			play(1);
			Displayable canvas = display.getCurrent();
			key(canvas, "keyPressed", Canvas.KEY_NUM5);
			key(canvas, "keyReleased", Canvas.KEY_NUM5);
			key(canvas, "keyReleased", stopKeys[i]);
			Thread.sleep(100);
			assertEquals(13, get("screen"));
			key(canvas, "keyPressed", stopKeys[i]);
			waitFor(new Condition() {
				public boolean holds() throws Exception {
					return get("screen").equals(4);
				}
			}, 2000);
			assertSame(slide(0), get("current"));
		}
	}

	@Test
	public void t4_settingsAreSavedInRmsAndSoundOffSilencesTheNextShow() throws Exception {
		waitForList();
		viewer.commandAction(command("Settings"), display.getCurrent());
		List settings = (List) waitForTitle("Settings");
		assertTrue(settings.isSelected(0));
		assertTrue(settings.isSelected(1));
		// Unticks entry 1; Back saves, and the first two bytes of the record are then checked as 0
		// and 1.
		settings.setSelectedIndex(1, false);
		viewer.commandAction(command("Back"), settings);
		waitForList();
		RecordStore store = RecordStore.openRecordStore("GraphicsViewer", false);
		byte[] saved = store.getRecord(1);
		store.closeRecordStore();
		assertEquals(0, saved[0]);
		assertEquals(1, saved[1]);

		play(0);
		waitForSlide(1);
		waitFor(new Condition() {
			public boolean holds() throws Exception {
				return "The garden pond".equals(get("message"));
			}
		}, 3000);
		// After a short wait, no player may exist for the sound slide while sound is off.
		Thread.sleep(100);
		assertNull(get("currentPlayer"));
		key(display.getCurrent(), "keyPressed", -12);
		waitForList();

		viewer.commandAction(command("Settings"), display.getCurrent());
		settings = (List) waitForTitle("Settings");
		assertFalse(settings.isSelected(1));
		// Sound is switched back on so the later tests play as before.
		settings.setSelectedIndex(1, true);
		viewer.commandAction(command("Back"), settings);
		waitForList();
	}

	@Test
	public void t5_helpInfoAndAboutAlerts() throws Exception {
		// Each alert is found by its title, must contain the given text and stays up until it is
		// dismissed.
		String[][] alerts = {{"Help", "Choose a slide show"}, {"Info", "Three slide shows"},
				{"About", "\nV 1.5 SLG 1"}};
		for (int i = 0; i < alerts.length; i++) {
			waitForList();
			Displayable list = display.getCurrent();
			viewer.commandAction(command(alerts[i][0]), list);
			Alert alert = (Alert) waitForTitle(alerts[i][0]);
			assertTrue(alert.getString(), alert.getString().indexOf(alerts[i][1]) >= 0);
			assertEquals(Alert.FOREVER, alert.getTimeout());
			// The list is put back by hand because a FOREVER alert never closes itself.
			display.setCurrent(list);
		}
	}

	@Test
	public void t6_scrollTextWrapsAtTheLastBreakThatFits() throws Exception {
		play(0);
		waitForSlide(0);
		Vector lines = (Vector) get("scrollLines");
		Font font = Font.getDefaultFont();
		String joined = "";
		for (int i = 0; i < lines.size(); i++) {
			String line = (String) lines.elementAt(i);
			joined += line;
			if (i + 1 < lines.size()) {
				String next = (String) lines.elementAt(i + 1);
				int space = next.indexOf(' ');
				String longer = line + (space < 0 ? next : next.substring(0, space));
				// Adding the next line's first word must reach at least 97 pixels in the default
				// font, so no line was broken before it had to be.
				assertTrue(longer, font.stringWidth(longer) >= 97);
			}
		}
		assertEquals("Tulips and daffodils open in the first warm days.", joined);
		key(display.getCurrent(), "keyPressed", -12);
		waitForList();
	}

	@Test
	public void t7_exitEndsTheMidlet() throws Exception {
		waitForList();
		// Exit must end the MIDlet, after which the emulator's current MIDlet is another one or
		// none.
		viewer.commandAction(command("Exit"), display.getCurrent());
		waitFor(new Condition() {
			public boolean holds() {
				return MIDletBridge.getCurrentMIDlet() != viewer;
			}
		}, 3000);
		assertNotSame(viewer, MIDletBridge.getCurrentMIDlet());
	}
}
