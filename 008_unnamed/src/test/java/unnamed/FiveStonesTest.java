/*
 * Drives the Five Stones MIDlet headless by calling GameView.keyPressed, and reads private fields
 * with get(), which also searches superclasses. The tests run in name order on one game, each from
 * the screen the last left. They cover language, settings, help, games against the phone, two
 * players, a draw, and the opening rules of the two game types. Board tests write cells directly,
 * with 0 and 1 as the two sides' stones and -1 for an empty cell, then make one move so the game
 * checks the position. waitTurn and back sync on which input handler is active.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** The jobs of Five Stones, one after the other on one phone, driven through the game's keys. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FiveStonesTest {

	/**
	 * Key codes as passed to GameView.keyPressed.
	 */
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT = -6;

	static MIDlet midlet;
	static Display display;
	static GameView view;

	@BeforeClass
	public static void start() throws Exception {
		Headless.main(new String[] {"--usesystemclassloader", "com.sonyericsson.app.game.fivestones.FSMidlet"});
		midlet = MIDletBridge.getCurrentMIDlet();
		display = Display.getDisplay(midlet);
		waitFor(() -> display.getCurrent() instanceof GameView && get(display.getCurrent(), "menuScreen") != null);
		view = (GameView) display.getCurrent();
		// Keys only work once inputHandler is set, so this is waited for separately from
		// menuScreen.
		waitFor(() -> get(view, "inputHandler") != null);
	}

	@Test
	public void a_firstLaunchAsksForTheLanguage() throws Exception {
		MenuScreen2 menu = (MenuScreen2) get(view, "menuScreen");
		assertEquals(4, get(menu, "screen"));
		assertEquals(2, Utils.languageNames.length);
		press(DOWN, FIRE);
		assertEquals(1, Utils.languageIndex);
		assertEquals("Neues Spiel", Utils.textLines[1]);
		assertEquals(0, get(menu, "screen"));
	}

	@Test
	public void b_settingsSetLanguageSoundAndVibration() throws Exception {
		MenuScreen2 menu = (MenuScreen2) get(view, "menuScreen");
		// Settings is entry 4. Its entry 0 sets the language, entry 1 the sound mode and entry 2
		// the volume; each choice is the item number, so 1 gives 1 and 0 gives 0.
		menu(4);
		menu(0);
		menu(0);
		assertEquals(0, Utils.languageIndex);
		assertEquals("New game", Utils.textLines[1]);
		menu(1);
		menu(1);
		assertEquals(1, Utils.soundMode);
		menu(2);
		menu(1);
		assertEquals(1, Utils.volume);
		menu(1);
		menu(0);
		menu(2);
		menu(0);
		assertEquals(0, Utils.soundMode);
		assertEquals(0, Utils.volume);
		back();
		assertEquals(0, get(menu, "screen"));
	}

	@Test
	public void c_helpShowsTheHelpText() throws Exception {
		menu(5);
		waitFor(() -> display.getCurrent() instanceof Form);
		Form help = (Form) display.getCurrent();
		assertEquals("Help", help.getTitle());
		assertTrue(help.size() >= 5);
		InfoScreen info = (InfoScreen) get(view, "dialogScreen");
		// The Help form is closed by calling the info screen's OK command directly.
		info.commandAction((Command) get(info, "okCommand"), help);
		waitFor(() -> display.getCurrent() == view);
	}

	@Test
	public void d_playAgainstThePhone() throws Exception {
		// Game type 1, level 2, human starts. The first fire puts stone 0 on the centre cell (7,7)
		// and the phone answers, making two moves. A second fire on the same cell must leave
		// moveCount at 2.
		newGameVsPhone(1, 2, 0);
		AbstractBoard board = board();
		assertTrue(board instanceof BoardModeScreen);
		assertEquals(2, ((StoneAi) board.player2).getLevel());
		press(FIRE);
		waitTurn(board, 2);
		assertEquals(0, board.board[7][7]);
		assertEquals(1, count(board, 1));
		press(FIRE);
		assertEquals("an occupied cell takes no stone", 2, board.moveCount);
	}

	@Test
	public void e_thePhoneMayStart() throws Exception {
		back();
		newGameVsPhone(1, 0, 1);
		AbstractBoard board = board();
		waitTurn(board, 1);
		assertEquals(0, board.board[7][7]);
		assertEquals(1, board.player1.getKind());
		assertEquals(0, board.player2.getKind());
	}

	@Test
	public void f_aFiveWinsAgainstThePhone() throws Exception {
		back();
		newGameVsPhone(1, 0, 0);
		AbstractBoard board = board();
		// Four stones of side 0 on row 7 at x = 3..6; with the cursor moved to x = 7, the fire
		// press makes five.
		for (int x = 3; x < 7; x++) {
			board.board[x][7] = 0;
		}
		board.cursorX = 7;
		press(FIRE);
		waitFor(() -> "You win!".equals(get(engine(), "statusText")));
		waitFor(() -> board.winCount == 4);
	}

	@Test
	public void g_thePhoneCompletesItsFive() throws Exception {
		back();
		newGameVsPhone(1, 1, 0);
		AbstractBoard board = board();
		// Four stones of side 1 in column 12 at y = 3..6. The human plays far off at (0,0), so the
		// phone at level 1 should complete the five.
		for (int y = 3; y < 7; y++) {
			board.board[12][y] = 1;
		}
		board.cursorX = 0;
		board.cursorY = 0;
		press(FIRE);
		waitFor(() -> "Phone wins".equals(get(engine(), "statusText")));
	}

	@Test
	public void h_twoPlayersTakeTurns() throws Exception {
		back();
		menu(2);
		AbstractBoard board = board();
		assertEquals(0, board.player1.getKind());
		assertEquals(0, board.player2.getKind());
		press(FIRE);
		waitTurn(board, 1);
		// Player 1 starts on the centre; right then fire puts player 2 on (8,7).
		press(RIGHT, FIRE);
		waitTurn(board, 2);
		assertEquals(0, board.board[7][7]);
		assertEquals(1, board.board[8][7]);
		assertEquals(0, board.currentPlayer.getState());
	}

	@Test
	public void i_aFullBoardIsADraw() throws Exception {
		AbstractBoard board = board();
		for (int x = 0; x < 15; x++) {
			for (int y = 0; y < 15; y++) {
				// Stones follow (x/2 + y) % 2, so row 0 reads 0,0,1,1,0,0… and no run reaches
				// five. The last cell is left empty with moveCount 224, so player 2's move fills
				// the board and must give a draw, status 9.
				board.board[x][y] = (x / 2 + y) % 2;
			}
		}
		board.board[14][14] = -1;
		board.moveCount = 224;
		board.currentPlayer = board.player2;
		board.startPlayer = board.player2;
		board.cursorX = 14;
		board.cursorY = 14;
		press(FIRE);
		waitFor(() -> "Draw".equals(get(engine(), "statusText")));
		assertEquals(9, board.status);
	}

	@Test
	public void j_gameTypeWuziqiKeepsTheOpeningRules() throws Exception {
		back();
		// Game type entry 0 sets Utils.counter to 0 and gives a GomokuScreen. A stone off the
		// centre is refused with a banner and no move; the centre is then accepted. A second stone
		// two cells away, outside the 3×3 square, leaves moveCount at 1.
		menu(3);
		menu(0);
		assertEquals(0, Utils.counter);
		menu(2);
		AbstractBoard board = board();
		assertTrue(board instanceof GomokuScreen);
		press(LEFT, FIRE);
		assertEquals(Boolean.TRUE, get(engine(), "showBanner"));
		assertEquals(0, board.moveCount);
		waitFor(() -> !(Boolean) get(engine(), "showBanner"));
		press(RIGHT, FIRE);
		waitTurn(board, 1);
		press(RIGHT, RIGHT, FIRE);
		assertEquals("the 2nd stone goes within the 3x3 square", 1, board.moveCount);
	}

	@Test
	public void k_wuziqiOffersTheSwapAfterTheThirdStone() throws Exception {
		back();
		// Wuziqi, level 0, phone starts: the phone lays three stones, then a ChoiceKeyHandler
		// offers the swap. Fire accepts it, and the human becomes side 0 with the move.
		newGameVsPhone(0, 0, 1);
		AbstractBoard board = board();
		waitFor(() -> get(view, "inputHandler") instanceof ChoiceKeyHandler);
		assertEquals(3, board.moveCount);
		assertEquals(Boolean.TRUE, get(engine(), "isLoss"));
		press(FIRE);
		assertEquals("the human takes black", 0, board.player1.getKind());
		assertEquals(0, board.player1.getState());
	}

	@Test
	public void l_blackMayNotMakeADoubleThree() throws Exception {
		back();
		menu(2);
		AbstractBoard board = board();
		// Black (0) stones at (5,7), (6,7), (7,5) and (7,6), with white in the four corners and
		// moveCount 8. Black's move on (7,7) makes two threes at once, which must end the game as
		// status 3 with white the winner.
		board.board[5][7] = 0;
		board.board[6][7] = 0;
		board.board[7][5] = 0;
		board.board[7][6] = 0;
		board.board[0][0] = 1;
		board.board[14][0] = 1;
		board.board[0][14] = 1;
		board.board[14][14] = 1;
		board.moveCount = 8;
		press(FIRE);
		waitFor(() -> "Black: double three".equals(get(engine(), "titleText")));
		assertEquals(3, board.status);
		assertEquals("white wins", board.player2, board.getWinner());
	}

	@Test
	public void m_gameTypeFiveInARowHasNoForbiddenMoves() throws Exception {
		back();
		menu(3);
		menu(1);
		assertEquals(1, Utils.counter);
		menu(2);
		AbstractBoard board = board();
		assertTrue(board instanceof BoardModeScreen);
		// The same shape in five-in-a-row is legal: the move counts, status stays 0 and the turn
		// passes on.
		board.board[5][7] = 0;
		board.board[6][7] = 0;
		board.board[7][5] = 0;
		board.board[7][6] = 0;
		press(FIRE);
		waitTurn(board, 1);
		assertEquals(0, board.status);
		assertEquals(1, board.currentPlayer.getState());
	}

	// helpers

	static GameController engine() {
		return (GameController) get(view, "engine");
	}

	static AbstractBoard board() {
		return (AbstractBoard) get(engine(), "currentPlay");
	}

	static int count(AbstractBoard board, int side) {
		int n = 0;
		for (int x = 0; x < 15; x++) {
			for (int y = 0; y < 15; y++) {
				if (board.board[x][y] == side) {
					n++;
				}
			}
		}
		return n;
	}

	/** Waits until the stones are down and a human has the move. */
	static void waitTurn(AbstractBoard board, int moves) throws Exception {
		// ActionDispatcher is the handler while a human has the move.
		waitFor(() -> board.moveCount == moves && get(view, "inputHandler") instanceof ActionDispatcher);
	}

	/** Game type, AI level 0..3, 0 = the human starts or 1 = the phone starts. */
	static void newGameVsPhone(int type, int level, int side) throws Exception {
		menu(3);
		menu(type);
		// Path: game-type menu, type, versus-phone entry 1, AI level. On the side screen that
		// follows, right chooses the phone as starter and fire begins.
		menu(1);
		menu(level);
		assertTrue(get(view, "inputHandler") instanceof MenuScreen);
		if (side == 1) {
			press(RIGHT);
		}
		press(FIRE);
	}

	/** Moves the menu cursor to the item and selects it. */
	static void menu(int item) throws Exception {
		MenuScreen2 menu = (MenuScreen2) get(view, "menuScreen");
		assertEquals(menu, get(view, "inputHandler"));
		// At most ten steps; the assertion then catches a cursor that never reached the item.
		for (int i = 0; i < 10 && (Integer) get(menu, "cursor") != item; i++) {
			press((Integer) get(menu, "cursor") < item ? DOWN : UP);
		}
		assertEquals(item, get(menu, "cursor"));
		press(FIRE);
	}

	/** The Back command: the soft key in a game, the command on the menus. */
	static void back() throws Exception {
		// Waits out any animation. During play the soft key goes back; on menus the view's primary
		// command is invoked directly.
		waitFor(() -> !(get(view, "inputHandler") instanceof AnimationController));
		if (get(view, "inputHandler") instanceof ActionDispatcher) {
			press(SOFT);
		} else {
			view.commandAction((Command) get(view, "addCommandPrimary"), view);
		}
		waitFor(() -> get(view, "inputHandler") == get(view, "menuScreen"));
	}

	static void press(int... keys) throws Exception {
		for (int key : keys) {
			view.keyPressed(key);
			// 20 ms after each key gives the game time to handle it before the next.
			Thread.sleep(20);
		}
	}

	static Object get(Object target, String name) {
		try {
			// Walks up the class chain, so inherited fields are found too; a name that isn't found
			// fails the test.
			for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
				for (Field f : c.getDeclaredFields()) {
					if (f.getName().equals(name)) {
						f.setAccessible(true);
						return f.get(target);
					}
				}
			}
		} catch (IllegalAccessException e) {
			throw new AssertionError(e);
		}
		throw new AssertionError("no field " + name);
	}

	static void waitFor(Callable<Boolean> condition) throws Exception {
		// 100 polls 50 ms apart, about 5 s, and then one final check that fails with "timed out".
		for (int i = 0; i < 100; i++) {
			if (condition.call()) {
				return;
			}
			Thread.sleep(50);
		}
		assertTrue("timed out", condition.call());
	}
}
