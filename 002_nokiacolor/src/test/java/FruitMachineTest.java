/*
 * Tests the fruit machine game and its BSMenu shell by running the MIDlet in MicroEmulator's
 * headless mode and working on the canvas fields directly. Key presses and state changes go
 * through ui, which runs them with Display.callSerially and waits up to 5 s, so they land between
 * the game's own paints. waitFor then polls for up to 5 s. Each test begins with newGame, which
 * leaves the canvas for the menu if needed and picks New game. Protected and private members of
 * the menu, canvas and DeviceControl are read by reflection, and records come straight from the
 * "spleen" store.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import com.jalderia.nokiacolor.BSMenu;
import com.nokia.mid.ui.DeviceControl;

public class FruitMachineTest {

	static BSMenu midlet;
	static Display display;
	static FruitMachineCanvas canvas;

	@BeforeClass
	public static void start() throws Exception {
		Headless.main(new String[] {"--usesystemclassloader", "FruitMachine"});
		midlet = (BSMenu) MIDletBridge.getCurrentMIDlet();
		display = Display.getDisplay(midlet);
		// The menu List is the first screen, shown once startApp has run.
		waitFor(() -> display.getCurrent() instanceof List);
		// canvas is protected in BSMenu, so it is read by reflection.
		canvas = (FruitMachineCanvas) field(midlet, "canvas");
		try {
			// Starts with a fresh store: no high score and no saved game.
			RecordStore.deleteRecordStore("spleen");
		} catch (Exception e) {
			// no store yet
		}
	}

	@Test
	public void newGameGivesThreeFreePlaysAndSpinUsesOne() throws Exception {
		newGame();
		// A new game starts with three free plays and no cash, and key 3 spins, using one play.
		assertEquals(3, canvas.plays);
		assertEquals(0, canvas.cash);
		key(Canvas.KEY_NUM3);
		waitFor(() -> canvas.plays == 2 && canvas.spinmode);
		waitFor(() -> !canvas.spinmode);
	}

	@Test
	public void heldReelStaysAndNudgeMovesOneReelOneStep() throws Exception {
		newGame();
		// Both flags are set in one event-thread step, so the game never sees one changed without
		// the other.
		ui(() -> {
			canvas.waitmode = false;
			canvas.holdmode = true;
		});
		// Key 7 holds reel 1, which then does not spin, so its position is unchanged once the
		// other reels stop.
		key(Canvas.KEY_NUM7);
		waitFor(() -> canvas.hold1);
		int reel1 = canvas.reel1pos;
		key(Canvas.KEY_NUM3);
		waitFor(() -> canvas.spinmode && canvas.plays == 2);
		assertFalse(canvas.spinning1);
		waitFor(() -> !canvas.spinning2 && !canvas.spinning3);
		assertEquals(reel1, canvas.reel1pos);

		waitFor(() -> !canvas.spinmode && !canvas.scrollmode);
		// One nudge is left, and key 9 moves reel 3 one step, from 2 to 3, while reel 2 stays at
		// 1.
		ui(() -> {
			clearModes();
			canvas.nudgemode = true;
			canvas.nudges = 1;
			canvas.reel1pos = 0; // middle line bar, seven, lemon: no win
			canvas.reel2pos = 1;
			canvas.reel3pos = 2;
		});
		key(Canvas.KEY_NUM9);
		waitFor(() -> canvas.nudges == 0 && !canvas.spinning3);
		assertEquals(1, canvas.reel2pos);
		assertEquals(3, canvas.reel3pos);
	}

	@Test
	public void threeOfAKindOnTheMiddleLinePaysItsPrize() throws Exception {
		// symbol on the middle line at reel position p is {0,1,2,3,4,0,...}[p+1]
		int[] position = {4, 0, 1, 2, 3};
		int[] prize = {100, 400, 500, 200, 300}; // cherries, bar, seven, lemon, star
		newGame();
		// Six checks: five lines of three alike, and a sixth of cherries, bar, cherries (reel 2 at
		// 0) that pays nothing.
		int[] paid = new int[6];
		ui(() -> {
			// checkWon needs a Graphics, and an off-screen 128×128 image supplies one.
			Graphics g = Image.createImage(128, 128).getGraphics();
			for (int s = 0; s < 6; s++) {
				canvas.reel1pos = position[s % 5];
				canvas.reel2pos = s < 5 ? position[s] : 0;
				canvas.reel3pos = position[s % 5];
				int cash = canvas.cash;
				canvas.checkWon(g);
				// The change in cash is what checkWon paid for that line.
				paid[s] = canvas.cash - cash;
			}
		});
		assertArrayEquals(new int[] {100, 400, 500, 200, 300, 0}, paid);
	}

	@Test
	public void hiLoRightGuessClimbsTheLadderAndSixCollects() throws Exception {
		newGame();
		// With die 1 and lhi set, key 3 raises hilowin to 100, and key 6 then moves it into cash
		// and ends the gamble.
		hiLo(1);
		key(Canvas.KEY_NUM3);
		waitFor(() -> canvas.hilowin == 100);
		waitFor(() -> !canvas.scrollmode);
		key(Canvas.KEY_NUM6);
		waitFor(() -> canvas.waitmode && !canvas.hilomode);
		assertEquals(100, canvas.cash);
		assertEquals(0, canvas.hilowin);
	}

	@Test
	public void hiLoWrongGuessLosesTheGamble() throws Exception {
		newGame();
		// With die 6 and the same flags, key 3 ends the gamble with nothing won and nothing paid.
		hiLo(6);
		key(Canvas.KEY_NUM3);
		waitFor(() -> !canvas.hilomode);
		assertTrue(canvas.waitmode);
		assertEquals(0, canvas.hilowin);
		assertEquals(0, canvas.cash);
	}

	@Test
	public void buyPlayForTwentyPenceThenCashOutEndsTheGameWithTheScore() throws Exception {
		newGame();
		ui(() -> {
			// No plays and 100 in cash: key 6 buys one play for 20, leaving 80.
			canvas.plays = 0;
			canvas.cash = 100;
		});
		waitFor(() -> canvas.collectmode);
		key(Canvas.KEY_NUM6);
		waitFor(() -> canvas.plays == 1);
		assertEquals(80, canvas.cash);

		// Key 0 cashes out and ends the game. The menu comes back with 80 as the five-digit high
		// score, both in record 1 and in its title, and with no Continue row because play has
		// stopped.
		key(Canvas.KEY_NUM0);
		waitFor(() -> canvas.finalmode);
		waitFor(() -> display.getCurrent() instanceof List);
		assertEquals(80, canvas.getScore());
		assertArrayEquals("00080".getBytes(), record(1));
		assertTrue(menu().getTitle().endsWith("00080"));
		assertEquals(-1, indexOf("Continue"));
	}

	@Test
	public void outOfPlaysWithLessThanTwentyPenceEndsTheGame() throws Exception {
		newGame();
		// No plays and only 10 in cash, less than one play costs, so the game ends by itself with
		// a score of 10.
		ui(() -> {
			canvas.plays = 0;
			canvas.cash = 10;
		});
		waitFor(() -> canvas.finalmode);
		waitFor(() -> display.getCurrent() instanceof List);
		assertEquals(10, canvas.getScore());
	}

	@Test
	public void menuPausesTheGameUntilContinue() throws Exception {
		newGame();
		// Key 1 opens the menu and pauses the game. Pause shows the canvas still paused, and key
		// -7 followed by Continue unpauses it.
		key(Canvas.KEY_NUM1);
		waitFor(() -> display.getCurrent() instanceof List);
		assertTrue((Boolean) field(canvas, "paused"));
		choose("Pause");
		waitFor(() -> display.getCurrent() == canvas);
		assertTrue((Boolean) field(canvas, "paused"));
		key(-7);
		choose("Continue");
		waitFor(() -> display.getCurrent() == canvas);
		assertFalse((Boolean) field(canvas, "paused"));
	}

	@Test
	public void menuSavesTheGameInTheRecordStoreAndLoadsItBack() throws Exception {
		newGame();
		key(Canvas.KEY_NUM1);
		waitFor(() -> display.getCurrent() instanceof List);
		canvas.cash = 1234;
		canvas.plays = 5;
		canvas.reel2pos = 4;
		choose("Save game");
		// Save game writes 1 to record 3 and the 32-byte save to record 2, and Load game then
		// brings back all three changed values.
		assertArrayEquals(new byte[] {1}, record(3));
		assertEquals(32, record(2).length);

		canvas.cash = 40;
		canvas.plays = 1;
		canvas.reel2pos = 0;
		choose("Load game");
		waitFor(() -> display.getCurrent() == canvas);
		assertEquals(1234, canvas.cash);
		assertEquals(5, canvas.plays);
		assertEquals(4, canvas.reel2pos);
	}

	@Test
	public void menuSwitchesSoundVibrationAndLights() throws Exception {
		newGame();
		key(Canvas.KEY_NUM1);
		// Labels are matched by prefix, so "Sound" finds its row whatever state follows the colon.
		boolean sound = canvas.getSound();
		boolean vibrate = canvas.getVibrate();
		choose("Sound");
		assertEquals(!sound, canvas.getSound());
		choose("Vibration");
		assertEquals(!vibrate, canvas.getVibrate());
		// The lights row toggles from on to off and back, and DeviceControl's lights array holds
		// the last level set: 0 after off, 100 after on.
		choose("Lights: on");
		assertEquals(0, ((int[]) field(null, DeviceControl.class, "lights"))[0]);
		choose("Lights: off");
		assertEquals(100, ((int[]) field(null, DeviceControl.class, "lights"))[0]);
		assertTrue(indexOf("Sound: " + (sound ? "off" : "on")) >= 0);
	}

	// ---- helpers

	static void newGame() throws Exception {
		// Key -7 brings up the menu when the canvas is showing.
		if (display.getCurrent() == canvas) {
			key(-7);
		}
		choose("New game");
		// waitmode marks a game that is ready for its first spin.
		waitFor(() -> display.getCurrent() == canvas && canvas.isShown() && canvas.waitmode);
	}

	/**
	 * Puts the canvas straight into the hi-lo gamble with every other mode off, a large
	 * hilocounter and a fixed die.
	 */
	static void hiLo(int die) throws Exception {
		ui(() -> {
			clearModes();
			canvas.hilomode = true;
			canvas.lhi = true;
			canvas.llo = false;
			canvas.hilocounter = 1000;
			canvas.dieroll = die;
		});
	}

	static void clearModes() {
		canvas.waitmode = false;
		canvas.spinmode = false;
		canvas.holdmode = false;
		canvas.collectmode = false;
		canvas.nudgemode = false;
		canvas.rnudgemode = false;
		canvas.scrollmode = false;
	}

	static void choose(String label) throws Exception {
		// Waits until the menu is showing and has been rebuilt with the label before using it.
		waitFor(() -> display.getCurrent() != canvas && indexOf(label) >= 0);
		List list = menu();
		int i = indexOf(label);
		ui(() -> {
			// Selecting the row and sending SELECT_COMMAND on the event thread is what happens
			// when a user picks a row in the List.
			list.setSelectedIndex(i, true);
			midlet.commandAction(List.SELECT_COMMAND, list);
		});
	}

	static List menu() throws Exception {
		return (List) field(midlet, "menu");
	}

	/**
	 * Index of the first row whose text starts with label, or -1 if there is none.
	 */
	static int indexOf(String label) throws Exception {
		List list = menu();
		for (int i = 0; i < list.size(); i++) {
			if (list.getString(i).startsWith(label)) {
				return i;
			}
		}
		return -1;
	}

	/** Key presses and state changes go on the event thread, between the game's paints. */
	static void key(int code) throws Exception {
		ui(() -> canvas.keyPressed(code));
	}

	static void ui(Runnable r) throws Exception {
		// A RuntimeException thrown on the event thread is carried back and thrown again here, so
		// the test fails on it.
		CountDownLatch done = new CountDownLatch(1);
		RuntimeException[] failed = new RuntimeException[1];
		display.callSerially(() -> {
			try {
				r.run();
			} catch (RuntimeException e) {
				failed[0] = e;
			}
			done.countDown();
		});
		assertTrue(done.await(5, TimeUnit.SECONDS));
		if (failed[0] != null) {
			throw failed[0];
		}
	}

	interface Condition {
		boolean holds() throws Exception;
	}

	static void waitFor(Condition condition) throws Exception {
		// 100 tries 50 ms apart, about 5 s in all.
		for (int i = 0; i < 100; i++) {
			if (condition.holds()) {
				return;
			}
			Thread.sleep(50);
		}
		fail("timed out");
	}

	static byte[] record(int id) throws Exception {
		RecordStore rs = RecordStore.openRecordStore("spleen", false);
		byte[] data = rs.getRecord(id);
		rs.closeRecordStore();
		return data;
	}

	static Object field(Object o, String name) throws Exception {
		// Walks up from the object's own class, so fields declared in BSMenu are found through the
		// FruitMachine subclass.
		for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
			try {
				return field(o, c, name);
			} catch (NoSuchFieldException e) {
				// look in the superclass
			}
		}
		throw new NoSuchFieldException(name);
	}

	/**
	 * With o null, this reads a static field, as it does for DeviceControl.
	 */
	static Object field(Object o, Class<?> c, String name) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}
}
