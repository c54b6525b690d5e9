/*
 * Plays one Fishing Mania game from the intro to a catch and on to the scores, with tests in name
 * order each continuing from the state the previous one left. Screen content is checked by
 * comparing back-buffer pixels with pixel (1, 1) of a game image. Saved catches are checked by
 * reading the FishManiaa record store directly.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** Intro, main menu, a game from venue to catch, the top-5 catches and the end key. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FishingManiaTest extends FishingManiaTestBase {

	@BeforeClass
	public static void start() throws Exception {
		startGame();
	}

	@Test
	public void t1_introThenThePopUpMainMenuAndItsEntries() throws Exception {
		// The 101 x 80 canvas comes from the device description passed in startGame.
		assertEquals(101, game.getWidth());
		assertEquals(80, game.getHeight());
		skipIntro();
		game.keyPressed(RIGHT_SOFT);
		assertTrue(menu().isVisible());
		assertEquals("Main menu", menu().title);
		assertArrayEquals(new String[] {"Scores", "Objective", "Sound on", "Vibrator on", "Controls",
				"Tip", "Credits", "Exit", "Start game"}, menuLabels());
		// The cursor starts on the last entry, Start game.
		assertEquals("Start game", game.menuLabels[game.menuAction[game.menuCursor]]);

		choose("Sound on");
		assertFalse(game.soundOn);
		choose("Sound off");
		assertTrue(game.soundOn);
		choose("Vibrator on");
		assertFalse(game.vibrationOn);
		choose("Vibrator off");
		assertTrue(game.vibrationOn);

		String[][] texts = {game.objectiveText, game.controlsText, game.tipText, game.creditsText};
		String[] entries = {"Objective", "Controls", "Tip", "Credits"};
		// Each text page opens on scoresScreen holding that very array. Key -60 scrolls it by one
		// line, and the right soft key returns to the game.
		for (int i = 0; i < entries.length; i++) {
			choose(entries[i]);
			waitFor(new Condition() {
				public boolean holds() {
					return display.getCurrent() == game.scoresScreen;
				}
			}, 2000);
			assertSame(texts[i], game.scoresScreen.lines);
			game.scoresScreen.keyPressed(-60);
			assertEquals(1, game.scoresScreen.scrollOffset);
			game.scoresScreen.keyPressed(RIGHT_SOFT);
			waitFor(new Condition() {
				public boolean holds() {
					return display.getCurrent() == game;
				}
			}, 2000);
		}
		assertFalse(menu().isVisible());
	}

	@Test
	public void t2_playVenueCastStrikeFightAndSeeTheCatch() throws Exception {
		choose("Start game");
		assertEquals(game.stateGameMenu, game.state);
		game.keyPressed(Canvas.KEY_NUM2);
		assertEquals(game.stateVenue, game.state);
		// Screen pixel (80, 40) matching venue 2's image colour is taken to mean that venue is
		// drawn.
		final int venue2 = colourOf("/area_2.png");
		waitFor(new Condition() {
			public boolean holds() {
				return pixel(80, 40) == venue2;
			}
		}, 2000);

		castStrikeAndPlay(3);
		assertEquals(game.stateSuccess, game.state);
		final int success = colourOf("/success.png");
		waitFor(new Condition() {
			public boolean holds() {
				// Also waits for hitCount to be back at 0 before the next press.
				return pixel(50, 70) == success && game.hitCount == 0;
			}
		}, 2000);
		game.keyPressed(Canvas.KEY_NUM5);
		assertEquals(game.stateFishShown, game.state);
		/* the pause after a catch: the picture of the catch comes after 2.5 s */
		Thread.sleep(1500);
		// 1.5 s after the press, the success picture is still shown.
		assertEquals(success, pixel(50, 70));
		final int result = colourOf("/result.png");
		waitFor(new Condition() {
			public boolean holds() {
				return pixel(1, 1) == result;
			}
		}, 2000);
		// Fish pictures are numbered from 1, so fishIndex 0 shows /f_1.png.
		assertEquals(colourOf("/f_" + (game.fishIndex + 1) + ".png"), pixel(50, 31));

		RecordStore store = RecordStore.openRecordStore("FishManiaa", true);
		int records = store.getNumRecords();
		String first = records > 0 ? new String(store.getRecord(1)) : "";
		store.closeRecordStore();
		// A regular catch is saved as its formatted weight followed by its index digit; a special
		// fish is not saved at all.
		if (game.fishIndex < game.specialFishIndex) {
			assertEquals(game.scoresScreen.formatWeight("" + game.fishWeight) + game.fishIndex, first);
		} else {
			assertEquals(0, records);
		}
		game.keyPressed(Canvas.KEY_NUM5);
		// A catch can lead to stateEnd, which takes one more press before the venue choice.
		if (game.state == game.stateEnd) {
			game.keyPressed(Canvas.KEY_NUM5);
		}
		assertEquals(game.stateVenue, game.state);
	}

	@Test
	public void t3_anEarlyStrikeOrThreeMissesLoseTheFish() throws Exception {
		// Striking at once, while pullPower is still above pullLimit, loses the fish.
		game.keyPressed(Canvas.KEY_NUM1);
		assertTrue(game.pullPower > game.pullLimit);
		game.keyPressed(Canvas.KEY_NUM5);
		assertEquals(game.stateFail, game.state);
		game.keyPressed(Canvas.KEY_NUM5);
		assertEquals(game.stateVenue, game.state);

		// This time the strike waits for the window. KEY_NUM4 is then pressed until the fish is
		// lost, and missCount peaks at 3.
		game.keyPressed(Canvas.KEY_NUM1);
		waitFor(new Condition() {
			public boolean holds() {
				return game.pullPower >= game.negativePullLimit && game.pullPower < game.pullLimit;
			}
		}, 20000);
		game.keyPressed(Canvas.KEY_NUM5);
		assertEquals(game.stateCasting, game.state);
		int misses = 0;
		for (int i = 0; i < 200 && game.state == game.stateCasting; i++) {
			game.keyPressed(Canvas.KEY_NUM4);
			misses = Math.max(misses, game.missCount);
		}
		assertEquals(game.stateFail, game.state);
		assertEquals(3, misses);
		game.keyPressed(Canvas.KEY_NUM5);
		assertEquals(game.stateVenue, game.state);
	}

	@Test
	public void t4_theTopFiveKeepTheHeaviestCatchesInOrder() throws Exception {
		// The ninth score goes to index 8 % 8 = 0. By weight the top five are 900 (index 5), 500
		// (2), 350 (7), 330 (4) and 300 (0), each stored as weight then index, so "9005" leads.
		// 250, 200, 0 and -5 drop out.
		int[] weights = {300, 0, 500, 250, 330, 900, 200, 350, -5};
		for (int i = 0; i < weights.length; i++) {
			game.scoresScreen.addScore(i % 8, weights[i]);
		}
		RecordStore store = RecordStore.openRecordStore("FishManiaa", false);
		String[] expected = {"9005", "5002", "3507", "3304", "3000"};
		assertEquals(5, store.getNumRecords());
		for (int i = 0; i < 5; i++) {
			assertEquals(expected[i], new String(store.getRecord(i + 1)));
		}
		store.closeRecordStore();
	}

	@Test
	public void t5_scoresShowTheCatchesAndKeysOneToFiveTheirPictures() throws Exception {
		game.keyPressed(RIGHT_SOFT);
		choose("Back to menu");
		assertEquals(game.stateTitle, game.state);
		choose("Scores");
		final FishingManiaLSL45.ScoresScreen scores = game.scoresScreen;
		waitFor(new Condition() {
			public boolean holds() {
				return display.getCurrent() == scores;
			}
		}, 2000);
		String pad = "                 ";
		// The same five ranked with padded weights: index 5 shows as Bream and index 0 as Crucian
		// Carp.
		assertArrayEquals(new String[] {"1. Bream", pad + "900lbs", "2. Catfish", pad + "500lbs",
				"3. Salmon", pad + "350lbs", "4. Chub", pad + "330lbs", "5. Crucian Carp", pad + "300lbs"},
				scores.lines);
		// Digit 3 opens the third row, detailRow 2. The right soft key closes the detail first and
		// then the screen.
		scores.keyPressed(Canvas.KEY_NUM3);
		assertTrue(scores.showingDetail);
		assertEquals(2, scores.detailRow);
		scores.keyPressed(RIGHT_SOFT);
		assertFalse(scores.showingDetail);
		scores.keyPressed(RIGHT_SOFT);
		waitFor(new Condition() {
			public boolean holds() {
				return display.getCurrent() == game;
			}
		}, 2000);
	}

	@Test
	public void t6_theEndKeyExitsFromTheTitleButNotDuringPlay() throws Exception {
		choose("Start game");
		// During play END is ignored: the MIDlet stays and the venue choice remains. From the
		// title, END ends the MIDlet.
		game.keyPressed(Canvas.KEY_NUM1);
		game.keyPressed(END);
		assertSame(midlet, MIDletBridge.getCurrentMIDlet());
		assertEquals(game.stateVenue, game.state);
		choose("Back to menu");
		assertEquals(game.stateTitle, game.state);
		game.keyPressed(END);
		waitFor(new Condition() {
			public boolean holds() {
				return MIDletBridge.getCurrentMIDlet() != midlet;
			}
		}, 3000);
		assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
	}
}
