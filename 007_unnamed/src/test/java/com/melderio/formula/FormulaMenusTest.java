/*
 * Walks the menus of a freshly started game in name order. The tests cover the first-launch
 * language screen, the options sliders and toggles, credits, help scrolling, the high score
 * tables, a locked track and exit. start() presses nothing, so the first test still sees screen
 * 17. The exit test ends the MIDlet, which is why it is last, and then reloads the save to check
 * that the quick-start flag was stored.
 */
package com.melderio.formula;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Font;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import unnamed.HighScores;
import unnamed.MenuScreen;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FormulaMenusTest extends FormulaDriver {

	@BeforeClass
	public static void start() throws Exception {
		startGame();
	}

	static int[] slider(String name) {
		return (int[]) field(MenuScreen.class, name);
	}

	@Test
	public void a_firstLaunchAsksTheLanguageThenShowsTheMainMenu() throws Exception {
		assertEquals(17, menu().screenId);
		assertEquals("English", Formula.langNames[0]);
		press(fire);
		waitFor(() -> menu().screenId == 0);
		assertTrue(Formula.useQuickStart);
	}

	@Test
	public void b_optionsSetVolumeAndVibrationAndShowCreditsAndLanguage() throws Exception {
		open(4, 1);
		// sliderValues is a static array of MenuScreen whose entry 1 these tests treat as the
		// volume. Left lowers it by 1 and fire stores it negated: for example 5 becomes 4, then
		// -4. The second fire is not checked.
		int volume = slider("sliderValues")[1];
		press(left);
		assertEquals(volume - 1, slider("sliderValues")[1]);
		press(fire);
		assertEquals(-(volume - 1), slider("sliderValues")[1]);
		press(fire);
		select(1);
		// Options entry 1 holds a toggle that starts on and flips with each fire.
		assertTrue(menu().isToggleOn());
		press(fire);
		assertFalse(menu().isToggleOn());
		press(fire);
		assertTrue(menu().isToggleOn());
		select(2);
		press(fire);
		waitFor(() -> menu().screenId == 15);
		press(RIGHT_SOFT);
		waitFor(() -> menu().screenId == 1);
		select(3);
		press(fire);
		// Options entry 3 reopens the language screen, and fire on it returns to options screen 1.
		waitFor(() -> menu().screenId == 17);
		press(fire);
		waitFor(() -> menu().screenId == 1);
	}

	@Test
	public void c_helpScrollsToItsLastLine() throws Exception {
		open(5, 16);
		String[] help = (String[]) field(MenuScreen.class, "helpTexts");
		int first = selected();
		press(down);
		assertEquals(first + 1, selected());
		for (int i = 0; i < help.length; i++) {
			press(down);
		}
		// More down presses than help lines are sent, yet the cursor must stop at the last index.
		assertEquals(help.length - 1, selected());
		// drawScrollingText draws row i at y_space - scroll + i*h in a clip y_space high
		int h = ((Font) field(menu(), "smallFont")).getHeight();
		// Example: with screenHeight 320, h 15, scroll 200 and the line at index 10, y = 160 − 200
		// + 150 = 110, and 110 + 15 ≤ 160 passes.
		int y = Formula.screenHeight / 2 - ((Float) field(menu(), "scrollPosition")).intValue()
				+ Arrays.asList(help).indexOf("alone for the best lap.") * h;
		assertTrue(y >= 0 && y + h <= Formula.screenHeight / 2);
	}

	@Test
	public void d_highScoreTablesSwitchWithUpAndDown() throws Exception {
		open(3, 2);
		assertEquals(0, selected());
		// Up and down switch between tables 0 to 3, one table per press.
		press(down);
		assertEquals(1, selected());
		press(down);
		press(down);
		assertEquals(3, selected());
	}

	@Test
	public void e_lockedTracksSayTheyAreLocked() throws Exception {
		open(1, 6);
		select(1);
		// Flag 1 is set, so fire on track entry 1 keeps screen 6 and puts the cursor back on entry
		// 0.
		assertTrue(Formula.getSettingFlag(1));
		press(fire);
		assertEquals(6, menu().screenId);
		assertEquals(0, selected());
	}

	@Test
	public void f_exitAsksFirstAndSavesSoLaterLaunchesSkipTheLanguage() throws Exception {
		toMainMenu();
		// The first right-soft press asks before exiting (screen 18), the second cancels back to
		// 0, and then fire on screen 18 exits, leaving gameCanvas null.
		press(RIGHT_SOFT);
		waitFor(() -> menu().screenId == 18);
		press(RIGHT_SOFT);
		waitFor(() -> menu().screenId == 0);
		press(RIGHT_SOFT);
		waitFor(() -> menu().screenId == 18);
		HighScores saved = (HighScores) field(game, "saveData");
		canvas.keyPressed(fire);
		waitFor(() -> field(game, "gameCanvas") == null);
		// Clearing the flag before load() shows the true value came back from the saved record.
		Formula.useQuickStart = false;
		saved.load();
		assertTrue(Formula.useQuickStart);
	}
}
