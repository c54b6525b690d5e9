/*
 * Checks game rules by changing level 1's state by hand inside whilePaused, so the game thread
 * sees the changes only after resume, then letting the game run. The rules covered are a boulder
 * falling on a monster, the clock running out, game over with a high-score name, and the end after
 * level index 9. The tests share one GameCanvas in name order: c ends the game, and d starts a new
 * one from the menu that the high-score screen goes back to.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The rules a level rests on, set up on level 1 (map 0) while paused, and the two ways a game ends. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RulesTest extends GameTestSupport {
	static GameCanvas game;

	@BeforeClass
	public static void start() throws Exception {
		startGame();
		MenuCanvas title = (MenuCanvas) current();
		// Fire leaves the title here.
		title.keyPressed(FIRE);
		waitFor("main menu", () -> current() == MenuCanvas.mainMenu);
		startNewGameFromTitle(title);
		game = game();
	}

	@Test
	public void a_aFallingBoulderKillsAMonsterForPoints() throws Exception {
		// The first monster is put on tile 6,4 and held still with direction -1. Tile 6,3 is
		// cleared to 1, so nothing stands between the monster and what tryPlace(6, 2, 6) puts at
		// 6,2.
		Monster monster = (Monster) game.enemies.elementAt(0);
		int score = getInt(game, "score");
		whilePaused(() -> {
			monster.position[0] = 6 * 16;
			monster.position[1] = 4 * 16;
			monster.direction = -1;
			game.setTile((byte) 1, 6, 3);
			assertTrue(Walker.tryPlace(6, 2, 6));
		});
		waitFor("monster hit", () -> monster.state == 2);
		nextFrame();
		// One kill scores 15 * 250 = 3750, read a frame after the monster's state turns to 2.
		assertEquals(score + 15 * 250, getInt(game, "score"));
		waitFor("monster gone", () -> game.enemies.isEmpty());
		assertEquals(0, game.playerState);
	}

	@Test
	public void b_whenTimeRunsOutTheExitOpensAndThePartnerComes() throws Exception {
		assertEquals(18, game.mapTiles[2][9]);
		// With timeLeft at 1, the next tick empties the clock. The exit tile turns from 18 to 19,
		// and a hero of type 1 is added to the enemies vector with wilmaFrames as partnerFrames.
		whilePaused(() -> game.timeLeft = 1);
		waitFor("partner", () -> game.hero != null);
		assertEquals(19, game.mapTiles[2][9]);
		nextFrame();
		assertEquals(1, game.hero.type);
		assertTrue(game.enemies.contains(game.hero));
		assertSame(game.wilmaFrames, game.partnerFrames);
	}

	@Test
	public void c_gameOverAsksForANameSavedAndShownInHighScores() throws Exception {
		int score = getInt(game, "score");
		// With lives at 0, the restart entry (string 10) ends the game and opens a name form
		// titled string 17, whose default name is string 16.
		whilePaused(() -> game.lives = 0);
		command(game, (Command) get(game, "menuCommand"), game);
		waitFor("main menu", () -> current() == MenuCanvas.mainMenu);
		choose(MenuCanvas.mainMenu, Strings.get(10), game);
		waitFor("name entry", () -> current() instanceof Form);
		Form form = (Form) current();
		assertEquals(Strings.get(17), form.getTitle());
		TextField name = (TextField) form.get(0);
		assertEquals(Strings.get(16), name.getString());
		name.setString("Wilma");
		command(midlet.highScores, (Command) get(midlet.highScores, "saveCommand"), form);
		waitFor("high scores", () -> current() == midlet.highScores);
		assertEquals("Wilma", midlet.highScores.names[0]);

		// Record 1 of the high-score store starts with the score as an int, followed by the name
		// as UTF.
		DataInputStream saved = new DataInputStream(new ByteArrayInputStream(record("Flintstone HighScore")));
		assertEquals(score, saved.readInt());
		assertEquals("Wilma", saved.readUTF());
	}

	@Test
	public void d_afterTheTenthLevelAScoreOffTheTableGoesBackToTheMenu() throws Exception {
		command(midlet.highScores, (Command) get(midlet.highScores, "backCommand"), midlet.highScores);
		waitFor("main menu", () -> current() == MenuCanvas.mainMenu);
		choose(MenuCanvas.mainMenu, Strings.get(1), game);
		skipStoryAndEnterLevel();
		whilePaused(() -> {
			// Jumps to level index 9 with the exit already open and the player placed on exitPos.
			// Every stored score is raised to 1000000 so this game ranks below the table, and the
			// end goes straight back to the menu.
			short[] exit = (short[]) get(game, "exitPos");
			set(game, "levelIndex", (short) 9);
			set(game, "exitOpen", true);
			game.placePlayer(exit[0], exit[1]);
			for (int i = 0; i < midlet.highScores.scores.length; i++) {
				midlet.highScores.scores[i] = 1000000;
			}
		});
		waitFor("last level done", () -> game.gameState == 6);
		waitFor("end picture", () -> game.gameState == 10);
		assertNotNull(game.endStoryImage);
		game.keyPressed(FIRE);
		waitFor("main menu", () -> current() == MenuCanvas.mainMenu);
		game.keyReleased(FIRE);
		nextFrame();
		// Once the menu is up, gameState is -1.
		assertEquals(-1, game.gameState);
	}
}
