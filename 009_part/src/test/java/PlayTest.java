/*
 * Plays one new game through the key handlers of GameCanvas, with the tests in name order, each
 * starting where the last left the player. It digs down level 1, collects its gems, hammer and
 * heart, smashes a boulder and walks into the exit, then checks the map view, pause and in-game
 * menu on level 2. Positions are pixels at 16 to a tile, and mapTiles is indexed [column][row]:
 * the player starts at pixel 32,16, tile 2,1, above the exit at [2][9]. That exit tile reads 18
 * while shut and 19 once open.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.List;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * A new game played with the keys: level 1 (map 0) dug through, its gems, hammer and heart
 * taken, a boulder smashed, the exit reached; then the level's end, map view, pause and the
 * in-game menu on level 2.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest extends GameTestSupport {
	static GameCanvas game;

	@BeforeClass
	public static void start() throws Exception {
		startGame();
		MenuCanvas title = (MenuCanvas) current();
		// Here '5' leaves the title; the other tests use '1' and fire.
		title.keyPressed('5');
		waitFor("main menu", () -> current() == MenuCanvas.mainMenu);
		startNewGameFromTitle(title);
		game = game();
	}

	@Test
	public void a_newGameOpensTheFirstLevel() throws Exception {
		assertEquals(0, getInt(game, "levelIndex"));
		assertEquals(2, game.lives);
		assertEquals(32, game.playerPos[0]);
		assertEquals(16, game.playerPos[1]);
		// Four targets on this level; blocksPlaced counts how many are done.
		assertEquals(4, getInt(game, "totalTargets"));
		assertEquals(18, game.mapTiles[2][9]);
	}

	@Test
	public void b_digCollectGemsHammerAndHeartThenTheExitOpens() throws Exception {
		// Walking down to y 80 (row 5) digs column 2, with [2][4] now 1. By then three targets are
		// placed and the hammer has given one ammo, while the exit is still shut.
		walk(DOWN, 1, 80);
		assertEquals(1, game.mapTiles[2][4]);
		assertEquals(3, getInt(game, "blocksPlaced"));
		assertEquals(1, game.ammoCount);
		assertEquals(18, game.mapTiles[2][9]);
		int score = getInt(game, "score");
		assertTrue(score > 0);

		// To row 7 (y 112). The fourth target is waited for rather than asserted right after walk;
		// the heart takes lives from 2 to 3 and the exit opens.
		walk(DOWN, 1, 112);
		waitFor("last gem", () -> getIntQuietly("blocksPlaced") == 4);
		nextFrame();
		assertEquals(3, game.lives);
		assertEquals(19, game.mapTiles[2][9]);
		assertTrue(getInt(game, "score") > score);
	}

	@Test
	public void c_theHammerSmashesTheBoulderFaced() throws Exception {
		// Row 8 (y 128) leaves the boulder, tile 9, right next to the player at column 3. A short
		// RIGHT only turns him (facing 5), as x stays 32. '5' then swings the hammer, leaving tile
		// 1 and ammo 0.
		walk(DOWN, 1, 128);
		assertEquals(9, game.mapTiles[3][8]);
		game.keyPressed(RIGHT);
		waitFor("facing right", () -> game.facing == 5);
		game.keyReleased(RIGHT);
		assertEquals(32, game.playerPos[0]);
		game.keyPressed('5');
		waitFor("boulder smashed", () -> game.mapTiles[3][8] == 1);
		game.keyReleased('5');
		nextFrame();
		assertEquals(0, game.ammoCount);
	}

	@Test
	public void d_theExitEndsTheLevelWithBonusStoryAndUnlocksTheNext() throws Exception {
		int score = getInt(game, "score");
		// DOWN from row 8 steps onto the exit. gameState 6 is the level's end and 10 the story
		// picture; highestLevel and the levels store byte both become 1.
		game.keyPressed(DOWN);
		waitFor("level end", () -> game.gameState == 6);
		game.keyReleased(DOWN);
		assertEquals(1, GameCanvas.highestLevel);
		assertEquals(1, record("levels")[0]);
		waitFor("story picture", () -> game.gameState == 10);
		assertTrue(getInt(game, "score") > score);
		assertTrue(game.timeLeft == 0);

		// menuCommand from the story opens the main menu with the game as listener, which now
		// lists Level 2. pauseCommand given on the menu returns to the story.
		command(game, (Command) get(game, "menuCommand"), game);
		waitFor("main menu", () -> current() == MenuCanvas.mainMenu);
		choose(MenuCanvas.mainMenu, Strings.get(2), game);
		waitFor("level list", () -> current() instanceof List && current() != MenuCanvas.mainMenu);
		List levels = (List) current();
		assertEquals(2, levels.size());
		assertEquals("Level 2", levels.getString(1));
		command(game, MenuCanvas.backCommand, levels);
		waitFor("main menu", () -> current() == MenuCanvas.mainMenu);
		command(game, (Command) get(game, "pauseCommand"), MenuCanvas.mainMenu);
		waitFor("back to the story", () -> current() == game);
	}

	@Test
	public void e_mapOverviewAndPauseOnTheNextLevel() throws Exception {
		skipStoryAndEnterLevel();
		assertEquals(1, getInt(game, "levelIndex"));
		// On level index 1, playerFrames is the barneyFrames array itself.
		assertSame(game.barneyFrames, game.playerFrames);

		game.keyPressed('0');
		// The release and the second press of '0' wait until pendingInput is -1 as well as
		// gameState 9, so the second press leaves the map view.
		waitFor("map view", () -> game.gameState == 9 && getIntQuietly("pendingInput") == -1);
		game.keyReleased('0');
		game.keyPressed('0');
		waitFor("back to play", () -> game.gameState == 1);
		game.keyReleased('0');

		game.keyPressed('*');
		waitFor("paused", () -> game.gameState == 2);
		// nextFrame lets the frame in progress finish before timeLeft is read, so the 1.2 s sleep
		// shows that no tick lowers it while gameState is 2.
		nextFrame();
		int time = game.timeLeft;
		Thread.sleep(1200);
		assertEquals(time, game.timeLeft);
		game.keyPressed('*');
		waitFor("running", () -> game.gameState == 1);
		waitFor("clock runs", () -> game.timeLeft < time);
	}

	@Test
	public void f_inGameMenuBackOrRestartForALife() throws Exception {
		Command menu = (Command) get(game, "menuCommand");
		command(game, menu, game);
		waitFor("main menu", () -> current() == MenuCanvas.mainMenu);
		// While a game runs, entry 0 of the main menu is string 10. Choosing it costs one life and
		// restarts the same level with blocksPlaced back to 0.
		assertEquals(Strings.get(10), MenuCanvas.mainMenu.getString(0));
		command(game, (Command) get(game, "pauseCommand"), MenuCanvas.mainMenu);
		waitFor("back in the game", () -> current() == game && game.gameState == 1);

		int lives = game.lives;
		command(game, menu, game);
		waitFor("main menu", () -> current() == MenuCanvas.mainMenu);
		choose(MenuCanvas.mainMenu, Strings.get(10), game);
		waitFor("life lost", () -> game.lives == lives - 1);
		waitFor("level restarted", () -> game.gameState == 1);
		assertEquals(1, getInt(game, "levelIndex"));
		assertEquals(0, getInt(game, "blocksPlaced"));
	}

	/**
	 * Wraps the reflective read so it can sit in waitFor's BooleanSupplier, which cannot throw
	 * checked exceptions.
	 */
	static int getIntQuietly(String name) {
		try {
			return getInt(game, name);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}
}
