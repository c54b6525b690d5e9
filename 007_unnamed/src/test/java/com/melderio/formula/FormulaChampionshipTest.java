/*
 * Exercises championship mode on a single game started once in start(), with the tests run in name
 * order so each begins from the championship state the one before left. The first test drives a
 * whole race and checks the points handed out. Later tests reopen the championship, or write its
 * private fields by reflection through set() and jump to the end of a league to check promotion,
 * relegation, setting flags and the stored score. Screens and flags are checked by their raw ids.
 */
package com.melderio.formula;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import unnamed.HighScores;
import unnamed.MenuScreen;

/**
 * Name order matters: the continue/restart test relies on the championship the first test left at
 * race index 1.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FormulaChampionshipTest extends FormulaDriver {

	@BeforeClass
	public static void start() throws Exception {
		startGame();
		// A fresh game opens on the language screen (screen 17, as FormulaMenusTest shows); this
		// fire press gets past it to main menu screen 0.
		press(fire);
		waitFor(() -> menu().screenId == 0);
	}

	/**
	 * Looked up again on every call, so value() and set() always act on the menu's current
	 * championship object.
	 */
	static Object championship() {
		return field(menu(), "championshipState");
	}

	static int value(String name) {
		return ((Integer) field(championship(), name)).intValue();
	}

	/**
	 * getDeclaredField only sees fields declared in the championship object's own class, not
	 * inherited ones.
	 */
	static void set(String name, Object value) throws Exception {
		Field f = championship().getClass().getDeclaredField(name);
		f.setAccessible(true);
		f.set(championship(), value);
	}

	@Test
	public void a_aNewChampionshipTakesTheNameAndScoresTheFirstRace() throws Exception {
		open(0, 7);
		press(fire);
		waitFor(() -> menu().screenId == 5);
		// After two up presses the name entry is expected to read BAAA, and that name must reach
		// the championship as playerName.
		press(up);
		press(up);
		assertEquals("BAAA", MenuScreen.getNameInput());
		press(fire);
		waitFor(() -> menu().screenId == 11);
		assertEquals("BAAA", field(championship(), "playerName"));
		press(fire);
		waitFor(() -> menu().screenId == 8);
		assertEquals(0, menu().selectedSlot);
		press(fire);
		waitForRaceStart();
		// Drives for up to 120 s until the player finishes, then waits for the results screen
		// (screen 4 in game state 4).
		drive(() -> player().finished, 120000);
		waitFor(() -> state() == 4 && menu().screenId == 4, 10000);
		int rank = player().getRank();
		press(fire);
		waitFor(() -> menu().screenId == 11);
		// Points by rank are 3, 2, 1, 0; for example rank 2 picks index 1 and expects 2 points in
		// the player's entry, racePoints[0].
		assertEquals(new int[] {3, 2, 1, 0}[rank - 1], ((int[]) field(championship(), "racePoints"))[0]);
		assertEquals(1, value("raceIndex"));
		int total = 0;
		for (int points : (int[]) field(championship(), "racePoints")) {
			total += points;
		}
		// The four entries must add up to 3+2+1+0 = 6, so each place was scored exactly once.
		assertEquals(6, total);
		assertTrue(value("totalScore") > 0);
	}

	@Test
	public void b_anExistingChampionshipCanBeContinuedOrRestarted() throws Exception {
		// Screen 12 only appears because a championship is under way: entry 0 continues at race
		// index 1, and entry 1 restarts on screen 7 with raceIndex back at 0.
		open(0, 12);
		select(0);
		press(fire);
		waitFor(() -> menu().screenId == 11);
		assertEquals(1, value("raceIndex"));
		press(fire);
		waitFor(() -> menu().screenId == 8);
		assertEquals(0, menu().selectedSlot);
		open(0, 12);
		select(1);
		press(fire);
		waitFor(() -> menu().screenId == 7);
		assertEquals(0, value("raceIndex"));
	}

	/** The standings after a league's last race: first place moves up, last place down. */
	static void endLeague(int league, int[] points, int screen) throws Exception {
		// The fields are written from the main menu, then Continue is taken; with raceIndex 3 the
		// fire press on the standings screen must lead to the given screen. Examples from the next
		// test: {9,3,3,3} (player first) goes to 10, {0,3,3,3} (player last) goes to 13, {3,9,3,0}
		// goes to 14.
		toMainMenu();
		set("named", Boolean.TRUE);
		set("leagueIndex", Integer.valueOf(league));
		set("raceIndex", Integer.valueOf(3));
		set("racePoints", points);
		open(0, 12);
		select(0);
		press(fire);
		waitFor(() -> menu().screenId == 11);
		press(fire);
		waitFor(() -> menu().screenId == screen);
	}

	@Test
	public void c_winningALeaguePromotesAndUnlocksTracksLosingRelegates() throws Exception {
		endLeague(0, new int[] {9, 3, 3, 3}, 10);
		assertEquals(1, value("leagueIndex"));
		// Setting flag 1 reads true after promotion out of league 0 and false after promotion out
		// of league 1.
		assertTrue(Formula.getSettingFlag(1));
		endLeague(1, new int[] {9, 3, 3, 3}, 10);
		assertEquals(2, value("leagueIndex"));
		assertFalse(Formula.getSettingFlag(1));
		endLeague(1, new int[] {0, 3, 3, 3}, 13);
		assertEquals(0, value("leagueIndex"));
		// The player is neither first nor last here, so the league index stays at 0.
		endLeague(0, new int[] {3, 9, 3, 0}, 14);
		assertEquals(0, value("leagueIndex"));
	}

	@Test
	public void d_winningTheLastLeagueStoresTheChampionshipTime() throws Exception {
		set("totalScore", Integer.valueOf(123450));
		// totalScore is set first, so winning league 2 stores 123450; a scoreDelta of 0 against
		// table 0, row 0 is taken to mean that exact value is stored there.
		endLeague(2, new int[] {9, 3, 3, 3}, 9);
		assertFalse(Formula.getSettingFlag(2));
		press(fire);
		waitFor(() -> menu().screenId == 2);
		HighScores scores = (HighScores) field(game, "saveData");
		assertEquals(0, scores.scoreDelta(123450, 0, 0));
	}
}
