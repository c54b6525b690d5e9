/*
 * Walks the menus from the splash screen. Covers the five main entries, the new-flight setup, the
 * controls and about pages, and the opening scripts of four lessons, reaching each through
 * toMainMenu or openFromMainMenu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

public class FreeFlightMenusTest extends FreeFlightDriver {

	@BeforeClass
	public static void start() throws Exception {
		startGame();
	}

	@Test
	public void splashOpensTheMainMenuOfFiveEntries() throws Exception {
		toMainMenu();
		select(0);
		boolean[] seen = new boolean[5];
		for (int i = 0; i < 5; i++) {
			int from = canvas.select;
			// Five down presses from entry 0 visit every entry and wrap back to 0.
			hold(down, () -> canvas.select != from);
			seen[canvas.select] = true;
		}
		assertEquals(0, canvas.select);
		for (int i = 0; i < 5; i++) {
			assertTrue(seen[i]);
		}
	}

	@Test
	public void newFlightSetupChoosesPlaneStartWindAndStarts() throws Exception {
		openFromMainMenu(0, 2);
		select(0);
		int plane = canvas.plane;
		hold(right, () -> canvas.plane != plane);
		// plane counts from 1, so plane % 4 indexes the next name: from plane 1 the test expects
		// "PITTS S2 SPECIAL".
		waitFor(() -> canvas.aircraftname.equals(new String[] {"CESSNA C172", "PITTS S2 SPECIAL", "P-51 MUSTANG", "F-16 FALCON"}[plane % 4]));
		select(1);
		while (canvas.pos != 2) {
			int from = canvas.pos;
			hold(right, () -> canvas.pos != from);
			waitFor(() -> canvas.pos <= 4);
		}
		waitFor(() -> canvas.positionstring.equals("ON FINAL"));
		select(2);
		int wind = canvas.wind;
		hold(right, () -> canvas.wind != wind);
		select(3);
		int winddir = canvas.winddir;
		hold(left, () -> canvas.winddir != winddir);
		// Left steps the wind direction back one of eight, wrapping, so 0 becomes 7.
		waitFor(() -> canvas.winddir == (winddir + 7) % 8);
		select(4);
		hold(fire, () -> canvas.introspeed < 0);
		waitFor(() -> canvas.gamestatus == 10);
		// Start position 2 puts the plane near y = -2690.
		assertEquals(-2690, canvas.locationy, 100);
		// Wind has four values, so one right press gives (wind + 1) % 4.
		assertEquals((wind + 1) % 4, canvas.wind);
	}

	@Test
	public void controlsAndAboutPagesTurnWithFireBackToTheMenu() throws Exception {
		// Entry 2 opens status 8, where three fire presses turn pages 1 to 3 and then return to
		// the menu; entry 3 opens status 9, which returns after two.
		openFromMainMenu(2, 8);
		for (int page = 1; page <= 3; page++) {
			int from = canvas.slideshow;
			hold(fire, () -> canvas.slideshow != from);
			assertEquals(page, canvas.slideshow);
		}
		waitFor(() -> canvas.gamestatus == 1);
		openFromMainMenu(3, 9);
		for (int page = 1; page <= 2; page++) {
			int from = canvas.slideshow;
			hold(fire, () -> canvas.slideshow != from);
		}
		waitFor(() -> canvas.gamestatus == 1);
	}

	@Test
	public void lessonsOneToFourPlayTheirScripts() throws Exception {
		String[] firstStep = {"Welcome to", "LESSON 2:", "LESSON 3:", "LESSON 4:"};
		String[] firstTask = {"From now on, you'll have", "LESSON 2:", "Set throttle to FULL to", "Roll 180 degrees left,"};
		// The number of fire presses before each lesson's first task; lesson 2's task is its
		// opening step, so it needs none.
		int[] firstTaskStep = {5, 0, 7, 5};
		for (int lesson = 0; lesson < 4; lesson++) {
			openFromMainMenu(1, 3);
			select(lesson);
			hold(fire, () -> canvas.introspeed < 0);
			int status = 11 + lesson;
			// Lesson n, counted from 0, runs with gamestatus 11 + n.
			waitFor(() -> canvas.gamestatus == status);
			waitForMessage(firstStep[lesson]);
			while (canvas.slideshow < firstTaskStep[lesson]) {
				int from = canvas.slideshow;
				hold(fire, () -> canvas.slideshow != from);
			}
			waitForMessage(firstTask[lesson]);
			if (lesson == 3) {
				// Lesson 4's roll step moves on to step 6 only once key 6 is held.
				hold(Canvas.KEY_NUM6, () -> canvas.slideshow == 6);
				waitForMessage("Good!Now familiarize with");
			}
			// Leaves through the pause menu; the next openFromMainMenu goes on from status 98.
			hold(Canvas.KEY_NUM0, () -> canvas.gamestatus == 98);
		}
	}

	@Test
	public void lessonTwoShowsBothStripeMessagesInTurn() throws Exception {
		// After the F-16 flight, the speed check shows that lesson 2 sets up its own plane.
		startFlight(4, 1); // an F-16 flight before the lesson
		openFromMainMenu(1, 3);
		select(1);
		hold(fire, () -> canvas.introspeed < 0);
		waitFor(() -> canvas.gamestatus == 12);
		assertEquals(90, canvas.currentspeed, 15); // the lesson's C172 on final, not the F-16's speed
		// Jumps straight to step 9 with the counter at zero; once counter reaches standardtimer,
		// the step moves to 10 and shows its second message.
		canvas.counter = 0;
		canvas.slideshow = 9;
		waitForMessage("Look at the stripes");
		canvas.counter = canvas.standardtimer;
		waitForMessage("Three strips per side");
		assertEquals(10, canvas.slideshow);
	}
}
