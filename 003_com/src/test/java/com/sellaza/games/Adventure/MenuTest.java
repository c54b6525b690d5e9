/*
 * Drives the game through the Phone helpers (start, press, pick, state and the shared canvas) and
 * checks which state each key or menu pick leads to. All tests share one running game, so JUnit
 * runs them in name order and each one after t1 returns to state 4 for the next. t4 must stay last
 * because it leaves the game and reads the settings it saved.
 */
package com.sellaza.games.Adventure;

import static com.sellaza.games.Adventure.Phone.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

// The title and the main menu; the last test leaves the game
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {

	@BeforeClass
	public static void startGame() throws Exception {
		// Runs once for the whole class, so the title screen is still showing when t1 presses
		// FIRE.
		start();
	}

	// The font tables cover every character of the texts: menus use the large font, the
	// scrolling texts and the story the small one, the item picked is named in the large one
	@Test
	public void t0_everyTextCharacterHasAGlyph() throws Exception {
		for (int id = 0; id < 77; id++) {
			String s = canvas.texts.getString(id);
			// Large-font texts are ids below 32 except 14 and 15, plus 33, 34 and 39; id 14, for
			// example, is checked in the small font only.
			boolean large = id < 32 && id != 14 && id != 15 || id == 33 || id == 34 || id == 39;
			for (int i = 0; i < s.length(); i++) {
				String c = s.substring(i, i + 1);
				// A width above zero in font 1 (small) means a glyph exists; spaces are skipped
				// because they may measure zero.
				assertTrue(id + " '" + c + "'", c.equals(" ") || canvas.measureString(c, 1) > 0);
				assertTrue(id + " '" + c + "' large", !large || c.equals(" ") || canvas.measureString(c, 0) > 0);
			}
		}
		assertEquals(15, canvas.getFontHeight(0));
		assertEquals(13, canvas.getFontHeight(1));
	}

	@Test
	public void t1_titleLeadsToTheMainMenu() throws Exception {
		press(FIRE);
		// By the assertions here, 4 is the main menu, 6 the New game / Continue menu, 8 Help, 9
		// About, 5 the exit question and 7 the sound menu.
		assertEquals(4, state());
		Menu menu = canvas.mainMenu;
		assertEquals(5, menu.count);
		assertArrayEquals(new String[] {"Play", "Sound", "Help", "About", "Exit"},
				java.util.Arrays.copyOf(menu.labels, 5));
		pick(menu, 0);
		assertEquals("Play opens New game / Continue", 6, state());
		assertEquals("New game", canvas.loadMenu.labels[0]);
		assertEquals("Continue", canvas.loadMenu.labels[1]);
		press(RIGHT_SOFT);
		assertEquals(4, state());
	}

	@Test
	public void t2_helpAndAboutScrollAndGoBack() throws Exception {
		pick(canvas.mainMenu, 2);
		assertEquals(8, state());
		assertTrue(canvas.textMenu.scrollLines[0].toString().startsWith("You are Sherlock Holmes."));
		press(DOWN);
		// Expects the scroll offset to start at 0, so one DOWN gives 1.
		assertEquals("the help text scrolls", 1, canvas.textMenu.scrollOffset);
		press(RIGHT_SOFT);
		assertEquals(4, state());
		pick(canvas.mainMenu, 3);
		assertEquals(9, state());
		assertTrue(canvas.infoMenu.scrollLines[0].toString().startsWith("Sherlock Holmes and"));
		press(RIGHT_SOFT);
		assertEquals(4, state());
	}

	@Test
	public void t3_exitAsksFirstAndNoStays() throws Exception {
		pick(canvas.mainMenu, 4);
		assertEquals(5, state());
		// Because No is preselected, a plain FIRE answers No and stays in the game.
		assertEquals("No", canvas.exitMenu.labels[canvas.exitMenu.selected]);
		press(FIRE);
		assertEquals(4, state());
		press(RIGHT_SOFT);
		assertEquals("the right soft key asks too", 5, state());
		press(RIGHT_SOFT);
		assertEquals(4, state());
	}

	@Test
	public void t4_musicSwitchIsShownAndSavedOnExit() throws Exception {
		boolean music = canvas.musicEnabled, sound = canvas.soundEnabled;
		// Imitates an interruption such as an incoming call.
		canvas.hideNotify();
		canvas.showNotify();
		assertEquals("a call leaves the music as it was", music, canvas.musicEnabled);
		pick(canvas.mainMenu, 1);
		assertEquals(7, state());
		press(FIRE);
		assertEquals(!music, canvas.musicEnabled);
		assertEquals(music ? "Music: Off" : "Music: On", canvas.soundMenu.labels[0]);
		press(RIGHT_SOFT);
		assertEquals(4, state());
		pick(canvas.mainMenu, 4);
		// Moves the selection off the preselected No so that FIRE confirms the exit.
		press(DOWN);
		press(FIRE);
		// Waits at most 50 × 100 ms, about five seconds, for the game to shut down.
		for (int i = 0; i < 50 && AdvMain.instance != null; i++) {
			Thread.sleep(100);
		}
		assertNull("the game has left", AdvMain.instance);
		// Passing false opens only an existing store, so this works only if exiting wrote it; byte
		// 0 holds music and byte 1 sound.
		RecordStore store = RecordStore.openRecordStore("Adventure_sherlock_2", false);
		byte[] saved = store.getRecord(1);
		store.closeRecordStore();
		assertEquals(!music, saved[0] != 0);
		assertEquals(sound, saved[1] != 0);
	}
}
