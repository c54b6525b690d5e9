/*
 * Drives the FishHunt MIDlet in a headless emulator through its menu and play. The class starts
 * the MIDlet once for all tests and shares it through static fields, so each test begins from
 * wherever the last one left off. Tests reach into the game's fields to force positions, timers
 * and counts, then wait for the game loop to react. press, hold, toMenuItem and startOrContinue
 * send raw key codes to the canvases, and waitFor polls until a condition holds.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

public class FishHuntTest {

	/**
	 * These are raw key codes handed straight to keyPressed and keyReleased. The tests assume the
	 * game's canvases read these negative values as the directions, fire and the left soft key.
	 */
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6;

	static FishHunt hunt;
	static Display display;

	@BeforeClass
	public static void start() throws Exception {
		Headless.main(new String[] {"--usesystemclassloader", "FishHunt"});
		hunt = (FishHunt) MIDletBridge.getCurrentMIDlet();
		display = Display.getDisplay(hunt);
		// Both record stores are deleted so the game-over test checks only the score and fish
		// count it saves itself. A missing store throws, which is ignored.
		for (String store : new String[] {"Fishhunt7", "Nooffishes"}) {
			try {
				RecordStore.deleteRecordStore(store);
			} catch (Exception e) {
				// not there yet
			}
		}
		// loading bar, then the intro waits for a key
		waitFor(() -> display.getCurrent() == hunt.intro && hunt.screen == 1);
		// FIRE on the intro screen (screen 1) opens the menu (screen 2), the state every test
		// expects to start from.
		press(hunt.intro, FIRE);
		waitFor(() -> hunt.screen == 2);
	}

	@Test
	public void menuOpensDescriptionControlsSoundAndTopScore() throws Exception {
		// Up on the first line is used up there: it doesn't undo the Down after it
		toMenuItem(1);
		press(hunt.intro, UP);
		Thread.sleep(200);
		press(hunt.intro, DOWN);
		waitFor(() -> hunt.selectno == 2);
		press(hunt.intro, FIRE);
		waitFor(() -> hunt.screen == 3);
		press(hunt.intro, FIRE);
		waitFor(() -> hunt.screen == 2);

		toMenuItem(3);
		press(hunt.intro, FIRE);
		waitFor(() -> hunt.screen == 4);
		press(hunt.intro, FIRE);
		waitFor(() -> hunt.screen == 2);

		toMenuItem(4);
		press(hunt.intro, FIRE);
		waitFor(() -> hunt.sound == 1);
		press(hunt.intro, FIRE);
		waitFor(() -> hunt.sound == 0);

		toMenuItem(5);
		press(hunt.intro, FIRE);
		waitFor(() -> hunt.screen == 5);
		press(hunt.intro, FIRE);
		waitFor(() -> hunt.screen == 2);
	}

	@Test
	public void playMovesTheBoatAndHookAndLandsFish() throws Exception {
		startOrContinue();
		clearWater();
		int x = hunt.manx;
		// The key is held rather than pressed once, so the boat keeps moving until it has gone at
		// least 10 pixels right.
		hold(hunt.obj, RIGHT, () -> hunt.manx >= x + 10);
		int y = hunt.stringy;
		hold(hunt.obj, DOWN, () -> hunt.stringy >= y + 10);

		// fish 1 at the hook: hooked, then landed by raising the hook: +5
		int score = hunt.score;
		int caught = hunt.caught;
		hookStill();
		// The fish is put 2 pixels above the hook and 10 to its left, so the game loop sees it at
		// the hook and hooks it.
		hunt.fish1y = hunt.hooky - 2;
		hunt.fish1x = hunt.hookx - 10;
		waitFor(() -> hunt.caught1 == 1);
		hold(hunt.obj, UP, () -> hunt.caught1 == 0);
		assertEquals(score + 5, hunt.score);
		assertEquals(caught + 1, hunt.caught);

		// fish 4: +10
		hold(hunt.obj, DOWN, () -> hunt.stringy >= 0);
		hookStill();
		hunt.fish4y = hunt.hooky - 2;
		hunt.fish4x = hunt.hookx - 5;
		waitFor(() -> hunt.caught4 == 1);
		hold(hunt.obj, UP, () -> hunt.caught4 == 0);
		assertEquals(score + 15, hunt.score);
	}

	@Test
	public void bigFishBitesOnlyAfterFourCatchesAndGivesTwenty() throws Exception {
		startOrContinue();
		clearWater();
		hold(hunt.obj, DOWN, () -> hunt.stringy >= 0);
		// With nooffish at 3, the big fish (fish 3) is put at the hook. After 300 ms it must still
		// not be hooked.
		hunt.nooffish = 3;
		hookStill();
		hunt.fish3y = hunt.hooky - 2;
		hunt.fish3x = hunt.hookx - 20;
		Thread.sleep(300);
		assertEquals(0, hunt.caught3);

		int score = hunt.score;
		hunt.nooffish = 4;
		// The big fish is put back at the hook, since it may have swum on during the 300 ms wait.
		hunt.fish3x = hunt.hookx - 20;
		waitFor(() -> hunt.caught3 == 1);
		hold(hunt.obj, UP, () -> hunt.caught3 == 0);
		assertEquals(score + 20, hunt.score);
		assertEquals(0, hunt.nooffish);
	}

	@Test
	public void leftSoftKeyGoesToTheMenuAndContinueResumes() throws Exception {
		startOrContinue();
		press(hunt.obj, LEFT_SOFT);
		waitFor(() -> display.getCurrent() == hunt.intro && hunt.screen == 2);
		assertEquals(1, hunt.game1); // "Continue2play"
		int score = hunt.score;
		int time = hunt.time;
		startOrContinue();
		assertEquals(score, hunt.score);
		// Continue resumes the same game, so time has not been reset. It can only have counted
		// down further, and stays above zero.
		assertTrue(hunt.time <= time && hunt.time > 0);
	}

	@Test
	public void threeTimedLevelsEachFasterThenGameOverSavesScoreAndFish() throws Exception {
		startOrContinue();
		int speed = hunt.speed;
		assertEquals(1, hunt.level);
		// Setting time to 1 makes the level end on the next countdown. The assertions expect each
		// new level to add 1 to speed and restart time at 60.
		hunt.time = 1;
		waitFor(() -> hunt.level == 2);
		assertEquals(speed + 1, hunt.speed);
		assertEquals(60, hunt.time);
		hunt.time = 1;
		waitFor(() -> hunt.level == 3);
		assertEquals(speed + 2, hunt.speed);

		hunt.score = 45;
		hunt.caught = 7;
		hunt.time = 1;
		// highscorecheck clearing is taken as the sign that the game-over screen has finished
		// saving to the record stores.
		waitFor(() -> display.getCurrent() == hunt.gameover && !hunt.highscorecheck);
		assertEquals(9, hunt.HighScoreDisplayDB());
		assertEquals(7, hunt.NooffishesDB());

		press(hunt.gameover, LEFT_SOFT);
		waitFor(() -> display.getCurrent() == hunt.intro && hunt.screen == 2);
		assertEquals(0, hunt.game1); // "Play Again"
		toMenuItem(5);
		press(hunt.intro, FIRE);
		waitFor(() -> hunt.screen == 5);
		press(hunt.intro, FIRE);
		waitFor(() -> hunt.screen == 2);

		// Play Again starts afresh
		startOrContinue();
		assertEquals(0, hunt.score);
		assertEquals(1, hunt.level);
	}

	// ---- helpers

	static void startOrContinue() throws Exception {
		// A call made while play is already showing does nothing, so tests can chain it after a
		// test that left the game running.
		if (display.getCurrent() == hunt.obj) {
			return;
		}
		toMenuItem(1);
		press(hunt.intro, FIRE);
		waitFor(() -> display.getCurrent() == hunt.obj && hunt.screen == 10 && hunt.obj.isShown());
	}

	/**
	 * This leaves play through the left soft key if needed, then steps the selection one move at a
	 * time. Each step waits for selectno to change before the next press, so keys are not sent
	 * faster than the menu takes them.
	 */
	static void toMenuItem(int item) throws Exception {
		if (display.getCurrent() == hunt.obj) {
			press(hunt.obj, LEFT_SOFT);
		}
		waitFor(() -> display.getCurrent() == hunt.intro && hunt.screen == 2);
		while (hunt.selectno != item) {
			int before = hunt.selectno;
			press(hunt.intro, hunt.selectno < item ? DOWN : UP);
			waitFor(() -> hunt.selectno != before);
		}
	}

	/**
	 * Play gets a press followed by a release, so no key is left held. The menu and game-over
	 * canvases get only the press.
	 */
	static void press(Canvas c, int key) throws Exception {
		if (c == hunt.intro) {
			hunt.intro.keyPressed(key);
		} else if (c == hunt.gameover) {
			hunt.gameover.keyPressed(key);
		} else {
			hunt.obj.keyPressed(key);
			hunt.obj.keyReleased(key);
		}
	}

	/** Holds a key in play until the game shows the wanted state. */
	static void hold(FishHunt.GameCanvas c, int key, Condition until) throws Exception {
		c.keyPressed(key);
		waitFor(until);
		c.keyReleased(key);
	}

	/** Waits until the game has drawn the hook where the boat and line now put it. */
	static void hookStill() throws Exception {
		Thread.sleep(150);
		// The loop is expected to place the hook 80 pixels below stringy and 50 pixels right of
		// manx. The 150 ms sleep lets a frame pass after the last move first.
		waitFor(() -> hunt.hooky == hunt.stringy + 80 && hunt.hookx == hunt.manx + 50);
	}

	/** Sends the swimming fish far off to the left, so that only the fish a test puts at the hook bites. */
	static void clearWater() {
		hunt.fish1x = hunt.fish2x = hunt.fish3x = hunt.fish4x = hunt.fish5x = -1000;
	}

	interface Condition {
		boolean holds() throws Exception;
	}

	/**
	 * This polls 100 times at 50 ms, failing after about five seconds without the condition.
	 */
	static void waitFor(Condition condition) throws Exception {
		for (int i = 0; i < 100; i++) {
			if (condition.holds()) {
				return;
			}
			Thread.sleep(50);
		}
		fail("timed out");
	}
}
