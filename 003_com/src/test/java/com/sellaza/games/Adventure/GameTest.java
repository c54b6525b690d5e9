/*
 * Plays one story from a new game to both endings through the Phone helpers, checking the scene
 * view, the script memory and the save record after each step. The tests run in name order and
 * share one started game. Each relies on the room, inventory and screen the one before left, so
 * running one alone or in another order breaks the chain.
 */
package com.sellaza.games.Adventure;

import static com.sellaza.games.Adventure.Phone.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.sellaza.games.common.GameScreen;

// One play through the story: each test goes on from where the one before left the game
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameTest {
	/**
	 * Class indices of the verbs in the order the first room adds them, and indices into the
	 * script memory that global reads.
	 */
	static final int LOOK = 0, TAKE = 1, USE = 2, GOTO = 3, TALK = 4, ITEMS = 5;
	static final int HAS_GLASS = 0, HAS_TELEGRAM = 1, CLUE = 2;

	@BeforeClass
	public static void startGame() throws Exception {
		start();
		press(FIRE);
	}

	static String text(int id) {
		return canvas.texts.getString(id);
	}

	/**
	 * Searches all entries, hidden or not, for one under this verb whose name is the text with
	 * this id.
	 */
	static boolean listed(int verb, int id) {
		SceneView view = canvas.sceneView;
		for (int i = 0; i < view.count; i++) {
			if (view.kinds[i] == verb && view.names[i].equals(text(id))) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void t1_newGameOpensTheFirstRoom() throws Exception {
		pick(canvas.mainMenu, 0);
		pick(canvas.loadMenu, 0);
		assertEquals(1, state());
		assertEquals(0, canvas.scriptIndex);
		SceneView view = canvas.sceneView;
		assertTrue(shown().startsWith("221B Baker Street."));
		assertEquals(text(71), view.hint);
		assertArrayEquals(new String[] {"Look", "Take", "Use", "Go to", "Talk", "Items"},
				java.util.Arrays.copyOf(view.classes, view.classCount));
		assertSame(GameScreen.images[15], view.background);
		assertSame(GameScreen.images[18], view.overlay);
		// Chrome slots 0 to 5 must hold GameScreen images 2 to 7, in that order.
		for (int slot = 0; slot < 6; slot++) {
			assertSame("each chrome image has its own slot", GameScreen.images[slot + 2], view.images[slot]);
		}
	}

	@Test
	public void t2_lookAndTakeMoveItemsToTheInventory() throws Exception {
		choose(LOOK, 33);
		assertEquals(text(43), shown());
		choose(TAKE, 33);
		assertEquals(1, global(HAS_GLASS));
		assertEquals(text(46), shown());
		// Taking an item moves it by name from the Take list to the Items list.
		assertFalse(listed(TAKE, 33));
		assertTrue(listed(ITEMS, 33));
		choose(TAKE, 34);
		assertEquals(1, global(HAS_TELEGRAM));
		assertTrue(listed(ITEMS, 34));
		// choose stepped right to TAKE, and nothing since has reset current.
		assertEquals("the room keeps its verb", TAKE, canvas.sceneView.current);
	}

	@Test
	public void t3_useAndTalk() throws Exception {
		choose(USE, 36);
		assertEquals(text(48), shown());
		choose(TALK, 38);
		String hint = canvas.sceneView.hint;
		// The hint may be any one of three texts, so each is accepted.
		assertTrue(hint.equals(text(49)) || hint.equals(text(50)) || hint.equals(text(51)));
	}

	@Test
	public void t4_hintsDoNotRunOutAfterTenCandidates() throws Exception {
		// Four more talks on top of t3's; the display must still show the canvas afterwards.
		for (int i = 0; i < 4; i++) {
			choose(TALK, 38);
			assertNotNull(canvas.sceneView.hint);
		}
		assertSame("no error screen", canvas, Display.getDisplay(AdvMain.instance).getCurrent());
	}

	@Test
	public void t5_goToAnotherRoomAndTheDocksNeedAClue() throws Exception {
		// The exit loads script 1; the docks then refuse without the clue, and the room stays.
		choose(GOTO, 37);
		assertEquals(1, canvas.scriptIndex);
		assertTrue(shown().startsWith("Baker Street."));
		assertSame(GameScreen.images[16], canvas.sceneView.background);
		choose(GOTO, 54);
		assertEquals(text(57), shown());
		assertEquals(1, canvas.scriptIndex);
	}

	@Test
	public void t6_itemsAreLookedAtUsedAndUsedWithEachOther() throws Exception {
		SceneView view = canvas.sceneView;
		// Each item pick opens the commands: no down press looks, one uses, two asks for a second
		// item, where the first other item is the casebook and the next the telegram.
		choose(ITEMS, 33);
		assertTrue(view.globalPending);
		press(FIRE);
		assertEquals("Look at", text(43), shown());
		choose(ITEMS, 33);
		press(DOWN);
		press(FIRE);
		assertEquals("Use", text(13), shown());
		choose(ITEMS, 33);
		press(DOWN, 2);
		press(FIRE);
		assertFalse(view.globalPending);
		press(FIRE);
		assertEquals("glass with casebook", text(66), shown());
		choose(ITEMS, 33);
		press(DOWN, 2);
		press(FIRE);
		press(DOWN);
		press(FIRE);
		assertEquals("glass with telegram", text(65), shown());
		assertEquals(1, global(CLUE));
		// Item 39 is the book item, so its pages are offered instead of commands.
		choose(ITEMS, 39);
		assertTrue("the casebook opens", view.bookPending);
		press(DOWN);
		press(FIRE);
		assertEquals(text(70), shown());
		choose(GOTO, 54);
		assertEquals(2, canvas.scriptIndex);
	}

	@Test
	public void t7_optionsMenuResumesAndQuitSavesForContinue() throws Exception {
		// The right soft key opens state 2, where entry 0 resumes play.
		press(RIGHT_SOFT);
		assertEquals(2, state());
		pick(canvas.optionsMenu, 0);
		assertEquals("Resume", 1, state());
		press(RIGHT_SOFT);
		// Entry 3 asks first; No goes back to the options, while Yes saves and goes to the main
		// menu.
		pick(canvas.optionsMenu, 3);
		assertEquals(11, state());
		pick(canvas.confirmMenu, 0);
		assertEquals("No goes back to the options", 2, state());
		pick(canvas.optionsMenu, 3);
		pick(canvas.confirmMenu, 1);
		assertEquals(4, state());
		// The first four ints of record 1 are compared as stored, and Continue must then bring
		// back script 2 with the clue set.
		RecordStore store = RecordStore.openRecordStore("Adventure_sherlock_1", false);
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
		store.closeRecordStore();
		assertArrayEquals(new int[] {1, 1, 1, 2}, new int[] {in.readInt(), in.readInt(), in.readInt(), in.readInt()});
		pick(canvas.mainMenu, 0);
		pick(canvas.loadMenu, 1);
		assertEquals(1, state());
		assertEquals(2, canvas.scriptIndex);
		assertEquals(1, global(CLUE));
		assertTrue(shown().startsWith("Wharf 9."));
	}

	@Test
	public void t8_endingsShowTheirOwnMessageAndReturnToTheMenu() throws Exception {
		assertEquals("Accuse", canvas.sceneView.classes[USE]);
		// A wrong accusation ends in state 14; Continue restores the saved room, so the other
		// accusation can be tried next.
		choose(USE, 60);
		assertEquals(14, state());
		assertEquals("The wrong man!", canvas.messageMenu.scrollLines[0].toString().trim());
		press(RIGHT_SOFT);
		assertEquals(4, state());
		pick(canvas.mainMenu, 0);
		pick(canvas.loadMenu, 1);
		choose(USE, 59);
		assertEquals(14, state());
		assertEquals("Case closed!", canvas.messageMenu.scrollLines[0].toString().trim());
		press(RIGHT_SOFT);
		assertEquals(4, state());
	}
}
