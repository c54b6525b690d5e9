/*
 * Flies short flights in a headless emulator, using the driver helpers and reading canvas fields
 * directly. Checks the keypad controls, the stall and overspeed flags, the pause menu, a runway
 * touchdown and a crash.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

public class FreeFlightFlyingTest extends FreeFlightDriver {

	@BeforeClass
	public static void start() throws Exception {
		startGame();
	}

	@Test
	public void freeFlightKeysFlyThePlane() throws Exception {
		startFlight(1, 3);
		// As these waits show, 8 and 2 move pitch up and down, 6 and 4 bank, and 9 returns both to
		// zero.
		hold(Canvas.KEY_NUM8, () -> canvas.pitch > 5);
		hold(Canvas.KEY_NUM2, () -> canvas.pitch < 0);
		hold(Canvas.KEY_NUM6, () -> canvas.bank > 5);
		hold(Canvas.KEY_NUM4, () -> canvas.bank < 0);
		hold(Canvas.KEY_NUM9, () -> canvas.pitch == 0 && canvas.bank == 0);
		// 1 and 5 give throttle level 2, which shows as "FULL"; 7 gives level 1.
		hold(Canvas.KEY_NUM1, () -> canvas.throttle == 2);
		hold(Canvas.KEY_NUM7, () -> canvas.throttle == 1);
		hold(Canvas.KEY_NUM5, () -> canvas.throttle == 2);
		waitFor(() -> canvas.throttlestr.equals("FULL"));
		float altitude = canvas.locationz;
		// Star climbs and pound descends, each checked by a change of more than 100 in locationz.
		hold(Canvas.KEY_STAR, () -> canvas.locationz > altitude + 100);
		float higher = canvas.locationz;
		hold(Canvas.KEY_POUND, () -> canvas.locationz < higher - 100);
		hold(Canvas.KEY_NUM3, () -> canvas.plane == 2);
		waitFor(() -> canvas.aircraftname.equals("PITTS S2 SPECIAL"));
	}

	@Test
	public void stallAndOverspeedAreWarned() throws Exception {
		startFlight(1, 4);
		assertEquals(0, canvas.stall);
		// Speed is written straight into the canvas: 10 below stall speed raises stall, and 1.5
		// times max speed raises overspeed.
		canvas.currentspeed = canvas.stallspeed - 10;
		waitFor(() -> canvas.stall == 1);
		canvas.currentspeed = canvas.maxspeed * 1.5f;
		waitFor(() -> canvas.overspeed == 1);
		// Both flags must clear again with no key held.
		waitFor(() -> canvas.overspeed == 0 && canvas.stall == 0);
	}

	@Test
	public void pauseMenuEndsOrResumesTheFlight() throws Exception {
		startFlight(1, 3);
		// 0 opens the pause menu (status 98); entry 1 resumes the flight and entry 0 leaves it.
		hold(Canvas.KEY_NUM0, () -> canvas.gamestatus == 98);
		select(1);
		hold(fire, () -> canvas.gamestatus == 10);
		hold(Canvas.KEY_NUM0, () -> canvas.gamestatus == 98);
		select(0);
		hold(fire, () -> canvas.gamestatus <= 1);
	}

	@Test
	public void touchdownOnTheRunwayIsNoCrash() throws Exception {
		startFlight(4, 1);
		hold(Canvas.KEY_STAR, () -> canvas.locationz > 100);
		// Climbing first lets the test see the touchdown flag go from 0 to 1 on landing.
		waitFor(() -> canvas.touchdown == 0);
		waitFor(() -> canvas.touchdown == 1);
		assertEquals(0, canvas.locationz, 0);
		assertEquals(0, canvas.crash);
		assertEquals(10, canvas.gamestatus);
	}

	@Test
	public void crashOffTheRunwayShowsTheCrackedGlassThenTheSplash() throws Exception {
		startFlight(4, 3);
		hold(Canvas.KEY_POUND, () -> canvas.locationz < 400);
		hold(Canvas.KEY_POUND, () -> canvas.locationz < 300);
		hold(Canvas.KEY_NUM2, () -> canvas.pitch < -60 || canvas.gamestatus == 99);
		waitFor(() -> canvas.gamestatus == 99);
		// The crash lies within 300 units of x = 0; fire on that screen returns toward the menus.
		assertTrue(canvas.locationx > 0 - 300 && canvas.locationx < 300);
		hold(fire, () -> canvas.gamestatus <= 1);
	}
}
