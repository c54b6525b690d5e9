/*
 * Checks driving behaviour in name order on one game. Test a starts a time trial and checks the AI
 * cars stay hidden and still. Tests b and c keep driving that race to test leaving the road and
 * driving the wrong way. Test d quits through the pause menu and starts a single race to check
 * that overlapping cars are pushed apart. The player's lateralOffset is read by reflection and
 * compared with fixed thresholds.
 */
package com.melderio.formula;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import unnamed.Car;
import unnamed.Steerer;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FormulaDrivingTest extends FormulaDriver {

	@BeforeClass
	public static void start() throws Exception {
		startGame();
		press(fire);
		waitFor(() -> menu().screenId == 0);
	}

	static float lateral() {
		return ((Float) field(player(), "lateralOffset")).floatValue();
	}

	@Test
	public void a_timeTrialRacesAlone() throws Exception {
		open(2, 6);
		select(0);
		press(fire);
		waitForRaceStart();
		Steerer[] ai = (Steerer[]) field(game, "aiCars");
		// Copied so the later comparison uses the values from the start, whatever getPosition
		// returns afterwards.
		float[] before = ai[0].getPosition().clone();
		drive(() -> player().speed > 60, 10000);
		for (int i = 0; i < ai.length; i++) {
			assertFalse(ai[i].carGroup.isRenderingEnabled());
		}
		// Within 0.001 the first AI car has not moved while the player got past speed 60.
		assertEquals(before[0], ai[0].getPosition()[0], 0.001f);
		assertEquals(before[1], ai[0].getPosition()[1], 0.001f);
	}

	@Test
	public void b_offTheRoadTheCarSlowsAndFarOffItIsPutBack() throws Exception {
		Car car = player();
		// Starts from a fast car with a small offset so the turn off the road begins from the same
		// kind of state each time.
		drive(() -> car.speed > 100 && Math.abs(lateral()) < 10, 10000);
		float heading = car.heading;
		canvas.keyPressed(right);
		try {
			// Right is held until the heading has dropped by more than 50, then released in
			// finally.
			waitFor(() -> car.heading < heading - 50, 5000);
		} finally {
			canvas.keyReleased(right);
		}
		// The steps must happen in this order: onRoad reads true, speed falls 20 below its value
		// at that moment, the offset passes 100, then it comes back within 20.
		waitFor(() -> car.onRoad, 5000);
		float top = car.speed;
		waitFor(() -> car.speed < top - 20, 5000);
		waitFor(() -> Math.abs(lateral()) > 100, 5000);
		waitFor(() -> Math.abs(lateral()) < 20, 5000);
		assertFalse(car.isReversing());
	}

	@Test
	public void c_theWrongWayPutsTheCarBackAfterThreeSeconds() throws Exception {
		Car car = player();
		drive(() -> car.speed > 60 && Math.abs(lateral()) < 10, 10000);
		canvas.keyPressed(left);
		try {
			waitFor(car::isReversing, 5000);
		} finally {
			canvas.keyReleased(left);
		}
		long reversed = System.currentTimeMillis();
		// stuckTimer must start counting within 2 s, and the put-back may not come sooner than
		// 2500 ms after reversing began.
		waitFor(() -> ((Float) field(game, "stuckTimer")).floatValue() > 0, 2000);
		waitFor(() -> !car.isReversing(), 6000);
		assertTrue(System.currentTimeMillis() - reversed > 2500);
		assertTrue(Math.abs(lateral()) < 20);
	}

	@Test
	public void d_carsThatMeetArePushedApart() throws Exception {
		// LEFT_SOFT pauses (state 5), and entry 2 of the pause menu returns to main menu screen 0.
		press(LEFT_SOFT);
		waitFor(() -> state() == 5);
		select(2);
		press(fire);
		waitFor(() -> state() == 4 && menu().screenId == 0);
		open(1, 6);
		select(0);
		press(fire);
		waitForRaceStart();
		Steerer other = ((Steerer[]) field(game, "aiCars"))[0];
		float[] at = other.getPosition();
		// The player is placed 2 units from the AI car in x, at height 2.5. The test passes once
		// they are more than 6 apart in x or 16 in y within 3 s.
		player().carGroup.setTranslation(at[0] + 2, at[1], 2.5f);
		waitFor(() -> {
			float[] a = player().getPosition(), b = other.getPosition();
			return Math.abs(a[0] - b[0]) > 6 || Math.abs(a[1] - b[1]) > 16;
		}, 3000);
	}
}
