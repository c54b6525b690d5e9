/*
 * Runs the fruit puzzle MIDlet in MicroEmulator's headless mode and checks its states by calling
 * keyPressed directly on the displayed DisplayEngineen. One emulator run and one game object, set
 * up once in start, are shared by every test. The tests run in name order and each begins where
 * the last left the game: a to c walk from the logo through the options into play, and later tests
 * reset the board with newGame. Waits poll the game's fields every 20 ms until a condition holds
 * or a timeout fails the test, and the tests make their grid and column edits under the game's
 * monitor.
 */
package PriveVik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** The fruit puzzle, driven through its own key handler; the tests run in name order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameZoneTest {

	/**
	 * Key codes as the emulated device passes them to keyPressed; SELECT rotates the column in
	 * play and confirms on menu pages.
	 */
	static final int SELECT = -5, LEFT = -3, RIGHT = -4, UP = -1, DOWN = -2, SOFT_LEFT = -6;
	/**
	 * Fruit image IDs as stored in iActorImgID and the column's image fields, where -1 marks an
	 * empty cell.
	 */
	static final int APPLE = 0, BANANA = 1, GRAPE = 5;

	/**
	 * The game canvas taken from the display once in start and shared by every test.
	 */
	static DisplayEngineen game;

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

	/**
	 * Used where the game changes state by itself on its timer, such as the logo giving way to the
	 * main menu.
	 */
	static void waitState(final int state, long ms) throws InterruptedException {
		waitFor(new Cond() {
			public boolean ok() {
				return game.iState == state;
			}
		}, ms);
	}

	/**
	 * Calls keyPressed on the test thread in the order given, so anything keyPressed sets can be
	 * asserted as soon as press returns.
	 */
	static void press(int... keys) {
		for (int k : keys) {
			game.keyPressed(k);
		}
	}

	@BeforeClass
	public static void start() throws Exception {
		// The system class loader is asked for so that the cast to DisplayEngineen and the static
		// fields read later refer to the classes the game itself runs.
		Headless.main(new String[] {"--usesystemclassloader", "PriveVik.GameZone"});
		waitFor(new Cond() {
			public boolean ok() {
				return Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent() != null;
			}
		}, 5000);
		game = (DisplayEngineen) Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
		// Image 16 being loaded is taken as the sign that the image library is ready before any
		// test starts.
		assertTrue(game.imgLibrary[16] != null);
	}

	/** A game begun from the options page with the grid emptied and the falling column set. */
	static void newGame(int top, int middle, int bottom) {
		// InitGame comes first and the column is set after it, so the chosen fruits replace
		// whatever InitGame put in the column.
		synchronized (game) {
			game.InitGame();
			game.iState = DisplayEngineen.I_STATE_GAME;
			game.ActorAryTeam[0].ChangeImg(top, middle, bottom);
		}
	}

	@Test
	public void a_logoTitleThenOptions() throws Exception {
		// Holds only as the first test, since the class starts with the MIDlet still on its logo.
		assertEquals(DisplayEngineen.I_STATE_LOGO, game.iState);
		waitState(DisplayEngineen.I_STATE_MAIN_MENU, 6000);
		press(SELECT);
		assertEquals(DisplayEngineen.I_STATE_OPTION_PAGE, game.iState);
	}

	@Test
	public void b_optionsSetLevelSoundAndShowHighScores() throws Exception {
		// The cursor starts on row 0, the level. From level 1, LEFT wraps to 9, and three RIGHTs
		// go 9, 1, 2, 3, so RIGHT wraps after 9.
		assertEquals(0, game.iSelectFlag);
		press(LEFT);
		assertEquals(9, game.iLevel);
		press(RIGHT, RIGHT, RIGHT);
		assertEquals(3, game.iLevel);
		// Row 1 is sound: RIGHT turns effects off and LEFT turns them back on.
		press(DOWN, RIGHT);
		assertFalse(game.bEffect);
		press(LEFT);
		assertTrue(game.bEffect);
		// Row 2 opens the high-score table, and SELECT there returns to the options with the
		// cursor still on row 2.
		press(DOWN, SELECT);
		assertEquals(DisplayEngineen.I_STATE_HIGHEST_SCORE, game.iState);
		press(SELECT);
		assertEquals(DisplayEngineen.I_STATE_OPTION_PAGE, game.iState);
		// Three UPs from row 2 go 2, 1, 0, 4, so the cursor wraps over five rows. DOWN then wraps
		// to row 0, and two LEFTs take the level from 3 back to 1.
		press(UP, UP, UP);
		assertEquals(4, game.iSelectFlag);
		press(DOWN, LEFT, LEFT);
		assertEquals(1, game.iLevel);
	}

	@Test
	public void c_startMoveRotateAndDrop() throws Exception {
		// Three DOWNs from row 0 reach row 3, which starts play at level 1.
		press(DOWN, DOWN, DOWN, SELECT);
		assertEquals(DisplayEngineen.I_STATE_GAME, game.iState);
		Actor column = game.ActorAryTeam[0];
		// A known column: apple on top, banana in the middle, grape at the bottom.
		synchronized (game) {
			column.ChangeImg(APPLE, BANANA, GRAPE);
		}
		// A new column appears at x 3, so two LEFTs bring it to column 1.
		press(LEFT, LEFT);
		assertEquals(1, column.iPosX);
		press(SELECT);
		assertEquals(GRAPE, column.iCurrentImgID1);
		assertEquals(APPLE, column.iCurrentImgID2);
		assertEquals(BANANA, column.iCurrentImgID3);
		// DOWN drops the column to the floor at once. Row 15 is the bottom, so the column's top
		// sits at y 13 and its fruits fill rows 13 to 15 of column 1, with the bottom fruit
		// lowest.
		press(DOWN);
		assertEquals(13, column.iPosY);
		assertEquals(BANANA, game.Cell2dAryWorld[1][15].iActorImgID);
		assertEquals(APPLE, game.Cell2dAryWorld[1][14].iActorImgID);
		assertEquals(GRAPE, game.Cell2dAryWorld[1][13].iActorImgID);
		// at the next tick the column has landed and a new one falls from the middle
		waitFor(new Cond() {
			public boolean ok() {
				return game.ActorAryTeam[0].iPosX == 3;
			}
		}, 3000);
		// The landed fruits stay in the grid once the next column appears at x 3.
		assertEquals(BANANA, game.Cell2dAryWorld[1][15].iActorImgID);
	}

	@Test
	public void d_groupsOfThreeClearWithComboScoring() throws Exception {
		// The column is grape over banana over apple, and the floor has apples at x 0 and 1 in row
		// 15 and bananas at x 0 and 1 in row 14.
		newGame(GRAPE, BANANA, APPLE);
		synchronized (game) {
			game.Cell2dAryWorld[0][15].iActorImgID = APPLE;
			game.Cell2dAryWorld[1][15].iActorImgID = APPLE;
			game.Cell2dAryWorld[0][14].iActorImgID = BANANA;
			game.Cell2dAryWorld[1][14].iActorImgID = BANANA;
		}
		// One LEFT puts the column at x 2, so the drop lands its apple beside the two floor apples
		// in row 15 and its banana beside the two bananas in row 14.
		press(LEFT, DOWN);
		// three apples go, the bananas fall into a row of three: a combo of level 1
		waitFor(new Cond() {
			public boolean ok() {
				// 10 for each of the three apples (30), plus 50 for a level-1 combo and 10 for
				// each of its three bananas (80): 110 in all.
				return game.iScore == 3 * 10 + (1 * 50 + 3 * 10);
			}
		}, 5000);
		// Once both rows are gone, the grape falls from row 13 to the floor of column 2, and row
		// 15 of columns 0 and 1 is left empty.
		assertEquals(GRAPE, game.Cell2dAryWorld[2][15].iActorImgID);
		assertEquals(-1, game.Cell2dAryWorld[0][15].iActorImgID);
		assertEquals(-1, game.Cell2dAryWorld[1][15].iActorImgID);
	}

	@Test
	public void e_pauseAndResume() throws Exception {
		// While paused, the column's y must stay the same over a whole second.
		press(SOFT_LEFT);
		assertEquals(DisplayEngineen.I_STATE_PAUSE, game.iState);
		int y = game.ActorAryTeam[0].iPosY;
		Thread.sleep(1000);
		assertEquals(y, game.ActorAryTeam[0].iPosY);
		press(SELECT);
		assertEquals(DisplayEngineen.I_STATE_GAME, game.iState);
		// Key '1' sets GameZone's static pause flag while the state stays in play, and SELECT
		// clears the flag.
		press('1');
		assertTrue(GameZone.bPauseFlag);
		press(SELECT);
		assertFalse(GameZone.bPauseFlag);
		assertEquals(DisplayEngineen.I_STATE_GAME, game.iState);
	}

	@Test
	public void f_trialEndsTheGameAt500Points() throws Exception {
		// The score ends this game once it passes 500: 480 plus 30 for three apples gives 510.
		newGame(GRAPE, BANANA, APPLE);
		synchronized (game) {
			game.iScore = 480;
			game.Cell2dAryWorld[0][15].iActorImgID = APPLE;
			game.Cell2dAryWorld[1][15].iActorImgID = APPLE;
		}
		press(LEFT, DOWN);
		waitState(DisplayEngineen.I_STATE_GAME_OVER, 5000);
		assertEquals(510, game.iScore);
		// not placed in the table: any key goes back to the options
		press(SELECT);
		assertEquals(DisplayEngineen.I_STATE_OPTION_PAGE, game.iState);
	}

	@Test
	public void g_gameOverScorePlacedFifthIsShownAndSaved() throws Exception {
		// A known table whose lowest entry is 0, so a score of 120 ranks fifth (index 4). It is
		// copied into the static array the game reads.
		int[] table = {4000, 3000, 2000, 1000, 0};
		System.arraycopy(table, 0, DisplayEngineen.iAryHighestScoreValue, 0, 5);
		newGame(GRAPE, BANANA, APPLE);
		synchronized (game) {
			game.iScore = 120;
			// Rows 3 to 15 of column 3, where new columns appear, are filled with alternating
			// fruits so no three match upright, which leaves no room for the next column and ends
			// the game on its own tick.
			for (int y = 3; y < 16; y++) {
				game.Cell2dAryWorld[3][y].iActorImgID = (y % 2 == 0) ? APPLE : BANANA;
			}
		}
		waitState(DisplayEngineen.I_STATE_GAME_OVER, 3000);
		// iInRecord holds the rank the score was given, and the table text pads the score to four
		// digits.
		assertEquals(4, DisplayEngineen.iInRecord);
		assertEquals("0120", DisplayEngineen.sAryHighestScore[4]);
		press(SELECT);
		assertEquals(DisplayEngineen.I_STATE_HIGHEST_SCORE, game.iState);
		// SELECT leaves the table for the options, and UP then lands on row 4.
		press(SELECT, UP);
		assertEquals(4, game.iSelectFlag);
		// Exit saves the table and ends the MIDlet; the key is pressed on a thread of
		// its own, as its repaint is never served once the MIDlet has ended
		Thread exit = new Thread() {
			public void run() {
				press(SELECT);
			}
		};
		// A daemon thread, so a keyPressed call that never returns cannot keep the JVM alive.
		exit.setDaemon(true);
		exit.start();
		// Taken as the sign that the exit ran: a MIDlet is current in the emulator and it is no
		// longer GameZone.
		waitFor(new Cond() {
			public boolean ok() {
				return MIDletBridge.getCurrentMIDlet() != null
						&& !(MIDletBridge.getCurrentMIDlet() instanceof GameZone);
			}
		}, 3000);
		// The store keeps one record per rank, as decimal text with no padding, so rank 1 reads
		// "4000" and rank 5 reads "120".
		RecordStore store = RecordStore.openRecordStore("HS", false);
		assertEquals("4000", new String(store.getRecord(1)));
		assertEquals("120", new String(store.getRecord(5)));
		store.closeRecordStore();
	}
}
