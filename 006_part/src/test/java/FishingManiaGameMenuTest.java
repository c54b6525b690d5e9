/*
 * Exercises the pop-up game menu on one game set up in start, which skips the intro and chooses
 * Start game. The tests run in name order and each relies on the state the one before left. Keys
 * go straight to the canvas's keyPressed, so most effects are checked right after the call.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** The in-game pop-up menu: pause and resume, restart, sound and vibration, back to menu, exit. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FishingManiaGameMenuTest extends FishingManiaTestBase {

	@BeforeClass
	public static void start() throws Exception {
		startGame();
		skipIntro();
		choose("Start game");
	}

	@Test
	public void t1_pauseHoldsTheCastAndResumeGoesOn() throws Exception {
		// KEY_NUM1 picks a venue and KEY_NUM6 casts at point 6, so a cast is running when the menu
		// opens.
		game.keyPressed(Canvas.KEY_NUM1);
		game.keyPressed(Canvas.KEY_NUM6);
		assertTrue(game.casting);
		game.keyPressed(RIGHT_SOFT);
		assertEquals("Game menu", menu().title);
		assertArrayEquals(new String[] {"Pause", "Restart", "Sound on", "Vibrator on", "Back to menu",
				"Exit", "Resume"}, menuLabels());
		choose("Pause");
		assertTrue(game.paused);
		// Over 600 ms the pull holds while paused and drops once resumed.
		int pull = game.pullPower;
		Thread.sleep(600);
		assertEquals(pull, game.pullPower);
		choose("Resume");
		assertFalse(game.paused);
		Thread.sleep(600);
		assertTrue(game.pullPower < pull);
	}

	@Test
	public void t2_soundAndVibrationSwitchInTheGame() throws Exception {
		// Each toggle also changes its own label, so the next choose must use the new text.
		choose("Sound on");
		assertFalse(game.soundOn);
		choose("Vibrator on");
		assertFalse(game.vibrationOn);
		assertEquals("Sound off", menuLabels()[2]);
		assertEquals("Vibrator off", menuLabels()[3]);
		choose("Sound off");
		choose("Vibrator off");
		assertTrue(game.soundOn);
		assertTrue(game.vibrationOn);
		choose("Resume");
		assertFalse(menu().isVisible());
	}

	@Test
	public void t3_restartGoesBackToTheVenueChoice() throws Exception {
		assertEquals(game.stateVenue, game.state);
		choose("Restart");
		// Restart drops the cast and returns to the game menu, where KEY_NUM4 picks areaIndex 3.
		assertEquals(game.stateGameMenu, game.state);
		assertFalse(game.casting);
		game.keyPressed(Canvas.KEY_NUM4);
		assertEquals(3, game.areaIndex);
		assertEquals(game.stateVenue, game.state);
	}

	@Test
	public void t4_backToMenuAndExit() throws Exception {
		choose("Back to menu");
		assertEquals(game.stateTitle, game.state);
		assertEquals("Main menu", menu().title);
		choose("Start game");
		assertEquals(game.stateGameMenu, game.state);
		choose("Exit");
		// Exit ends the MIDlet, so the emulator's current MIDlet must change within 3 s.
		waitFor(new Condition() {
			public boolean holds() {
				return MIDletBridge.getCurrentMIDlet() != midlet;
			}
		}, 3000);
		assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
	}
}
