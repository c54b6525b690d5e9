/*
 * Runs a single race and the screens around it on one game, in name order. Test a watches the
 * start lights, the first lap's HUD values and three laps to the results screen. Test b continues
 * from that results screen into lap-record name entry and the track table. Test c goes through
 * each pause-menu action. Test d ends a race at once and fills the lap table so the lap can't be a
 * record, then retries with the right soft key.
 */
package com.melderio.formula;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import javax.microedition.lcdui.Canvas;
import javax.microedition.m3g.Sprite3D;

import unnamed.HighScores;
import unnamed.Hud;
import unnamed.MenuScreen;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FormulaRaceTest extends FormulaDriver {

	@BeforeClass
	public static void start() throws Exception {
		startGame();
		press(fire);
		waitFor(() -> menu().screenId == 0);
	}

	@Test
	public void a_singleRaceHasStartLightsThreeLapsAndItsHud() throws Exception {
		open(1, 6);
		select(0);
		press(fire);
		// State 2 is the start sequence; lights 0 and 10 come on at different times, and all are
		// off once racing starts.
		waitFor(() -> state() == 2, 30000);
		Sprite3D[] lights = (Sprite3D[]) field(game, "lightSprites");
		waitFor(() -> lights[0].isRenderingEnabled() && !lights[5].isRenderingEnabled());
		waitFor(() -> lights[10].isRenderingEnabled());
		waitForRaceStart();
		assertFalse(lights[0].isRenderingEnabled());
		Hud hud = game.getHud();
		boolean[] signShown = new boolean[1];
		drive(() -> {
			// Checked inside the drive condition so a sign shown at any 20 ms poll of the first
			// lap is caught.
			signShown[0] |= ((Integer) field(hud, "signTimer")).intValue() > 0;
			return player().lapProgress == 1;
		}, 60000);
		assertTrue(signShown[0]);
		// After lap 1 the best lap is set and the running lap timer starts below it.
		waitFor(() -> hud.bestLapTime > 0 && hud.lapTime < hud.bestLapTime);
		assertEquals(2, ((Integer) field(hud, "lapNumber")).intValue());
		assertTrue(hud.speed > 0);
		assertTrue(hud.position >= 1 && hud.position <= 4);
		drive(() -> player().finished, 120000);
		assertEquals(3, player().lapProgress);
		waitFor(() -> state() == 4 && menu().screenId == 4, 10000);
	}

	@Test
	public void b_aLapRecordAsksTheNameAndGoesIntoTheTrackTable() throws Exception {
		assertEquals(4, menu().screenId);
		// The best lap is read before leaving the results screen so it can be found in table 1,
		// row 0 afterwards.
		int best = game.getHud().bestLapTime;
		press(fire);
		waitFor(() -> menu().screenId == 5);
		press(up);
		press(up);
		assertEquals("BAAA", MenuScreen.getNameInput());
		press(fire);
		waitFor(() -> menu().screenId == 2);
		assertEquals(1, selected());
		HighScores scores = (HighScores) field(game, "saveData");
		assertEquals(0, scores.scoreDelta(best, 1, 0));
	}

	@Test
	public void c_pauseMenuContinuesRestartsAndQuits() throws Exception {
		open(2, 6);
		select(0);
		press(fire);
		waitForRaceStart();
		press(LEFT_SOFT);
		waitFor(() -> state() == 5 && menu().screenId == 3);
		// In the pause menu, entry 3 is the volume slider and entry 4 a toggle pressed twice, back
		// to on. Entry 0 continues (state 3), entry 1 restarts (state 2) and entry 2 quits. The
		// right soft key pauses too.
		select(3);
		int volume = FormulaMenusTest.slider("sliderValues")[1];
		press(left);
		assertEquals(volume - 1, FormulaMenusTest.slider("sliderValues")[1]);
		select(4);
		press(fire);
		assertFalse(menu().isToggleOn());
		press(fire);
		select(0);
		press(fire);
		waitFor(() -> state() == 3);
		press(RIGHT_SOFT);
		waitFor(() -> state() == 5);
		select(1);
		press(fire);
		waitFor(() -> state() == 2);
		waitForRaceStart();
		press(LEFT_SOFT);
		waitFor(() -> state() == 5);
		select(2);
		press(fire);
		waitFor(() -> state() == 4 && menu().screenId == 0);
	}

	@Test
	public void d_withoutALapRecordTheRightSoftKeyRetries() throws Exception {
		MenuScreen.setNameInput("DBGZ");
		open(1, 6);
		select(0);
		press(fire);
		waitForRaceStart();
		// KEY_NUM0 ends the race straight away, leading to results screen 4.
		press(Canvas.KEY_NUM0);
		waitFor(() -> state() == 4 && menu().screenId == 4, 10000);
		HighScores scores = (HighScores) field(game, "saveData");
		// Every row of table 1 gets 10000 and the best lap is set to 20000, so the lap can't enter
		// the table and the right soft key restarts the race (state 2).
		for (int i = 0; i < scores.getRowCount(1); i++) {
			scores.insertScore(1, "FAST", 10000);
		}
		game.getHud().bestLapTime = 20000;
		press(RIGHT_SOFT);
		waitFor(() -> state() == 2, 10000);
	}
}
