/*
 * Runs the fishing MIDlet in MicroEmulator's headless mode and drives its FishingCanvas by calling
 * keyPressed, with a 30 ms pause after each key so the game's own thread can act between keys.
 * start deletes the "fish" record store and reloads the save so the net begins empty, then waits
 * for the first screen the tests use. The tests share that canvas and run in name order, each
 * starting on the screen the previous one left. catchOne plays a whole catch by reading canvas
 * fields and answering with keys, and several tests write net records straight into the store and
 * reload them to set up the catch list.
 */
package jalmevia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;

import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEMutableImage;

/** The fishing game, driven through its own key handler; the tests run in name order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FishingTest {

	/**
	 * Arrow and select codes of the emulated device; the soft keys come from FishingCanvas's own
	 * constants.
	 */
	static final int SELECT = -5, LEFT = -3, RIGHT = -4, UP = -1, DOWN = -2;

	static FishingCanvas canvas;

	interface Cond {
		boolean ok();
	}

	/**
	 * Checks the deadline before each 20 ms sleep, so a condition already true returns at once and
	 * one still false after ms milliseconds fails with "timed out".
	 */
	static void waitFor(Cond c, long ms) throws InterruptedException {
		long end = System.currentTimeMillis() + ms;
		while (!c.ok()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}

	static void waitScreen(final int screen, long ms) throws InterruptedException {
		waitFor(new Cond() {
			public boolean ok() {
				return canvas.screen == screen;
			}
		}, ms);
	}

	/**
	 * Each key is followed by 30 ms of sleep, which gives the game's thread time to act before the
	 * next key.
	 */
	static void press(int... keys) throws InterruptedException {
		for (int k : keys) {
			canvas.keyPressed(k);
			Thread.sleep(30);
		}
	}

	@BeforeClass
	public static void start() throws Exception {
		// The system class loader is asked for so the casts to JalmeVia and FishingCanvas refer to
		// the classes the game itself runs.
		Headless.main(new String[] {"--usesystemclassloader", "jalmevia.JalmeVia"});
		JalmeVia midlet = (JalmeVia) MIDletBridge.getCurrentMIDlet();
		waitFor(new Cond() {
			public boolean ok() {
				return Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent() != null;
			}
		}, 5000);
		canvas = (FishingCanvas) Display.getDisplay(midlet).getCurrent();
		// an empty net to begin with: the game's own loader makes the store anew
		try {
			// Deleting fails when no store exists yet, and that case is ignored.
			RecordStore.deleteRecordStore("fish");
		} catch (Exception none) {
		}
		// Reloaded after the delete so the canvas's catch list matches the empty store, which the
		// loader then makes anew.
		canvas.loadSaveData();
		// The tests begin from STATE_PLAYING, the screen before the main menu.
		waitScreen(FishingCanvas.STATE_PLAYING, 10000);
	}

	static int screenPixel(int x, int y) {
		// Reads one pixel from the emulator's display image and drops the alpha byte, so the
		// result compares with a 0xRRGGBB value.
		J2SEDeviceDisplay display = (J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay();
		BufferedImage image = (BufferedImage) ((J2SEMutableImage) display.getDisplayImage()).getImage();
		return image.getRGB(x, y) & 0xFFFFFF;
	}

	@Test
	public void a_titleThenMenuWithItsEntries() throws Exception {
		// The sound player has to exist before the menu is used.
		assertTrue(canvas.soundPlayer != null);
		press(SELECT);
		assertEquals(FishingCanvas.STATE_MAIN_MENU, canvas.screen);
		// The screen each of menu rows 1 to 4 opens. Slot 0 holds -1 because row 0 starts play,
		// which test c covers.
		int[] entries = {-1, FishingCanvas.STATE_EMPTY_NET, FishingCanvas.STATE_INSTRUCTIONS,
				FishingCanvas.STATE_SETTINGS, FishingCanvas.STATE_CREDITS};
		for (int i = 1; i < entries.length; i++) {
			press(DOWN);
			assertEquals(i, canvas.menuIndex);
			press(SELECT);
			assertEquals(entries[i], canvas.screen);
			// Settings (row 3) is left with the left soft key and the other pages with the right
			// one.
			press(i == 3 ? FishingCanvas.SOFT_KEY_LEFT : FishingCanvas.SOFT_KEY_RIGHT);
			assertEquals(FishingCanvas.STATE_MAIN_MENU, canvas.screen);
		}
		// The loop ends on row 4. Two DOWNs stop at row 5 instead of going further, and five UPs
		// bring the cursor back to row 0.
		press(DOWN, DOWN);
		assertEquals(5, canvas.menuIndex);
		press(UP, UP, UP, UP, UP);
		assertEquals(0, canvas.menuIndex);
	}

	@Test
	public void b_settingsToggleSoundAndShake() throws Exception {
		// Settings has row 0 for sound and row 1 for shake, and the right soft key toggles the row
		// under the cursor.
		press(DOWN, DOWN, DOWN, SELECT);
		assertEquals(FishingCanvas.STATE_SETTINGS, canvas.screen);
		press(FishingCanvas.SOFT_KEY_RIGHT);
		assertFalse(canvas.soundOn);
		press(DOWN, FishingCanvas.SOFT_KEY_RIGHT);
		assertFalse(canvas.shakeOn);
		// Turns shake back on, then sound, leaving both as they began. Leaving settings and three
		// UPs bring the menu cursor from row 3 to row 0.
		press(FishingCanvas.SOFT_KEY_RIGHT, UP, FishingCanvas.SOFT_KEY_RIGHT);
		assertTrue(canvas.soundOn);
		assertTrue(canvas.shakeOn);
		press(FishingCanvas.SOFT_KEY_LEFT, UP, UP, UP);
		assertEquals(0, canvas.menuIndex);
	}

	@Test
	public void c_chooseLocationAndTackle() throws Exception {
		// Row 0 opens location choice. On its row 1, RIGHT steps the location to 1 and a second
		// RIGHT returns it to 0.
		press(SELECT);
		assertEquals(FishingCanvas.STATE_FLOAT_SELECT, canvas.screen);
		press(DOWN, RIGHT);
		assertEquals(1, canvas.locationIndex);
		press(RIGHT);
		assertEquals(0, canvas.locationIndex);
		// RIGHT on row 0 goes on to the tackle menu.
		press(UP, RIGHT);
		assertEquals(FishingCanvas.STATE_SELECT_MENU, canvas.screen);
		// These keys end on slot 2. Its current choice is noted so that RIGHT's step of one, and
		// LEFT's undoing of it, can be checked.
		press(DOWN, RIGHT, RIGHT, DOWN);
		assertEquals(2, canvas.selectedSlot);
		int hook = canvas.choices[2];
		press(RIGHT);
		assertEquals(hook + 1, canvas.choices[2]);
		// the option box shows the bait arrow on its left and, turned by the
		// kept DirectGraphics, on its right, in a paint long after the first
		Thread.sleep(300);
		// The arrow pixel is measured from the panel's top-left corner: 19 right and 78 down for
		// the left arrow, and 100 further right for the turned one.
		int arrowX = canvas.panelLeft + 15 + 4, arrowY = canvas.panelTop + 74 + 4;
		assertEquals(0xE8E040, screenPixel(arrowX, arrowY));
		assertEquals(0xE8E040, screenPixel(arrowX + 100, arrowY));
		// LEFT restores the choice and the UPs leave the sub-menu (subState 0) before the left
		// soft key returns to the main menu.
		press(LEFT, UP, UP);
		assertEquals(hook, canvas.choices[2]);
		assertEquals(0, canvas.subState);
		press(FishingCanvas.SOFT_KEY_LEFT);
		assertEquals(FishingCanvas.STATE_MAIN_MENU, canvas.screen);
	}

	/** Casts from the ready tab and plays until a fish is landed, re-baiting when it is lost. */
	static void catchOne() throws Exception {
		// The whole catch gets 90 s. Each round reads the screen, answers at most once, then waits
		// 60 ms for the game to move on.
		long end = System.currentTimeMillis() + 90000;
		while (canvas.screen != FishingCanvas.STATE_NET_EMPTY) {
			assertTrue("no fish landed", System.currentTimeMillis() < end);
			int screen = canvas.screen;
			if (screen == FishingCanvas.STATE_BAIT_SELECT) {
				// A hookStatus of 2, as on entry in test d, gets the cast key run. Any other value
				// gets the run that goes through the bait rows again.
				if (canvas.hookStatus == 2) {
					press(SELECT, RIGHT, RIGHT, RIGHT, SELECT);
				} else {
					press(LEFT, DOWN, DOWN, UP, UP, RIGHT);
				}
			} else if (screen == FishingCanvas.STATE_HOOK_SELECT
					|| screen == FishingCanvas.STATE_WEATHER && canvas.fishState != 0) {
				press(SELECT);
				waitScreen(FishingCanvas.STATE_HOOK_SELECT, 1000);
				press(SELECT);
			} else if (screen == FishingCanvas.STATE_CATCH_RESULT && canvas.frameCounter >= 3) {
				press(SELECT);
			} else if (screen == FishingCanvas.STATE_FISHING) {
				// A tilt beyond ±4 on either axis is met with the opposite arrow: tiltX of -6 gets
				// RIGHT, and tiltY of 5 gets UP.
				if (canvas.tiltX < -4) {
					press(RIGHT);
				} else if (canvas.tiltX > 4) {
					press(LEFT);
				}
				if (canvas.tiltY < -4) {
					press(DOWN);
				} else if (canvas.tiltY > 4) {
					press(UP);
				}
			}
			Thread.sleep(60);
		}
	}

	@Test
	public void d_castStrikeFightAndKeep() throws Exception {
		assertEquals(FishingCanvas.STATE_MAIN_MENU, canvas.screen);
		// From the main menu, SELECT and two RIGHTs pass location and tackle and reach bait choice
		// with hookStatus 2.
		press(SELECT, RIGHT, RIGHT);
		assertEquals(FishingCanvas.STATE_BAIT_SELECT, canvas.screen);
		assertEquals(2, canvas.hookStatus);
		long t = System.currentTimeMillis();
		catchOne();
		System.out.println("caught in " + (System.currentTimeMillis() - t));
		// SELECT shows the landed fish, and the right soft key keeps it in the net.
		press(SELECT);
		assertEquals(FishingCanvas.STATE_CAUGHT_FISH, canvas.screen);
		press(FishingCanvas.SOFT_KEY_RIGHT);
		assertEquals(1, canvas.catchCount);
		// Record 1 holds the net as fish and weight byte pairs followed by 126, so one kept fish
		// fills bytes 0 and 1 and byte 2 is 126.
		RecordStore store = RecordStore.openRecordStore("fish", false);
		byte[] saved = store.getRecord(1);
		store.closeRecordStore();
		assertEquals(canvas.catchFish[0], saved[0]);
		assertEquals(canvas.catchWeights[0], saved[1]);
		assertEquals(126, saved[2]);
	}

	@Test
	public void e_releasedCatchStaysFreeAfterARestart() throws Exception {
		// Test d leaves the game back on bait choice, so this catch starts without going through
		// the menus.
		assertEquals(FishingCanvas.STATE_BAIT_SELECT, canvas.screen);
		catchOne();
		// The left soft key on the caught fish lets it go, so the count stays at 1.
		press(SELECT, FishingCanvas.SOFT_KEY_LEFT);
		assertEquals(1, canvas.catchCount);
		// free the kept fish in the net; then the net is empty, also when loaded anew
		press(FishingCanvas.SOFT_KEY_LEFT);
		assertEquals(FishingCanvas.STATE_MAIN_MENU, canvas.screen);
		// Row 1 opens the net on its one fish, and the left soft key frees it, which leaves the
		// empty-net page.
		press(DOWN, SELECT);
		assertEquals(FishingCanvas.STATE_FISH_DETAIL, canvas.screen);
		press(FishingCanvas.SOFT_KEY_LEFT);
		assertEquals(FishingCanvas.STATE_EMPTY_NET, canvas.screen);
		// Reloading from the store shows that the release was saved.
		canvas.loadSaveData();
		assertEquals(0, canvas.catchCount);
		// Returns to the main menu with the cursor on row 0, ready for the next test.
		press(FishingCanvas.SOFT_KEY_RIGHT, UP);
	}

	@Test
	public void f_browseTheNetAndReleaseTheLastFishShown() throws Exception {
		// A 32-byte net record holding three fish as fish and weight pairs, with 126 in every byte
		// after them.
		byte[] net = new byte[32];
		java.util.Arrays.fill(net, (byte) 126);
		byte[] fish = {0, 25, 3, 40, 8, 12};
		System.arraycopy(fish, 0, net, 0, fish.length);
		RecordStore store = RecordStore.openRecordStore("fish", false);
		store.setRecord(1, net, 0, net.length);
		store.closeRecordStore();
		canvas.loadSaveData();
		assertEquals(3, canvas.catchCount);
		assertEquals(0, canvas.menuIndex);
		press(DOWN, SELECT);
		assertEquals(FishingCanvas.STATE_FISH_DETAIL, canvas.screen);
		// The third RIGHT stays on the last fish, index 2.
		press(RIGHT, RIGHT, RIGHT);
		assertEquals(2, canvas.netIndex);
		// Letting the last fish go moves the view to the new last one, index 1, which holds fish 3
		// with weight 40.
		press(FishingCanvas.SOFT_KEY_LEFT);
		assertEquals(2, canvas.catchCount);
		assertEquals(1, canvas.netIndex);
		assertEquals(3, canvas.catchFish[canvas.netIndex]);
		// LEFT goes to fish 0 and releases it, so the saved record now starts with the fish 3 and
		// weight 40 pair, then 126.
		press(LEFT, FishingCanvas.SOFT_KEY_LEFT);
		store = RecordStore.openRecordStore("fish", false);
		byte[] saved = store.getRecord(1);
		store.closeRecordStore();
		assertEquals(3, saved[0]);
		assertEquals(40, saved[1]);
		assertEquals(126, saved[2]);
		press(FishingCanvas.SOFT_KEY_RIGHT);
		assertEquals(FishingCanvas.STATE_MAIN_MENU, canvas.screen);
	}

	@Test
	public void g_aFullNetTakesNoMoreThanItHolds() throws Exception {
		// Fifteen pairs of fish 1 with weights 10, 12, ... 38 fill 30 bytes, and the closing 126s
		// make a full net of 15.
		byte[] net = new byte[32];
		for (int i = 0; i < 30; i += 2) {
			net[i] = 1;
			net[i + 1] = (byte) (10 + i);
		}
		net[30] = net[31] = 126;
		RecordStore store = RecordStore.openRecordStore("fish", false);
		store.setRecord(1, net, 0, net.length);
		store.closeRecordStore();
		canvas.loadSaveData();
		assertEquals(15, canvas.catchCount);
		// UP moves from row 1 to row 0, and SELECT with two RIGHTs goes on to bait choice.
		press(UP, SELECT, RIGHT, RIGHT);
		assertEquals(FishingCanvas.STATE_BAIT_SELECT, canvas.screen);
		catchOne();
		// Keeping a sixteenth fish shows the net-full page and adds nothing.
		press(SELECT, FishingCanvas.SOFT_KEY_RIGHT);
		assertEquals(FishingCanvas.STATE_NET_FULL, canvas.screen);
		press(FishingCanvas.SOFT_KEY_LEFT);
		assertEquals(FishingCanvas.STATE_RELEASE_FISH, canvas.screen);
		// the new catch goes back to the water; the net keeps its 15, also when loaded anew
		press(FishingCanvas.SOFT_KEY_RIGHT);
		assertEquals(15, canvas.catchCount);
		// Opening the net and releasing one fish there drops the count to 14, and the store holds
		// 14 as well.
		press(FishingCanvas.SOFT_KEY_LEFT, DOWN, SELECT, FishingCanvas.SOFT_KEY_LEFT);
		assertEquals(14, canvas.catchCount);
		canvas.loadSaveData();
		assertEquals(14, canvas.catchCount);
	}

	@Test
	public void h_theMidletStartsAgainAfterAPause() throws Exception {
		// The game thread has to be running after pauseApp followed by startApp.
		JalmeVia midlet = (JalmeVia) MIDletBridge.getCurrentMIDlet();
		midlet.pauseApp();
		midlet.startApp();
		assertTrue(midlet.thread.isAlive());
	}
}
