/*
 * Walks a fresh game from its first start through the main menu and the pause menu, checking what
 * lands in GameMIDlet.store along the way. Tests run in name order on one MIDlet, each continuing
 * from the screen the previous one left. The first-start steps are made here directly, not through
 * firstStart.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

// First start, main menu and pause, in the order a player meets them.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartMenuTest extends GameHelper {

    @BeforeClass
    public static void startGame() throws Exception {
        start();
    }

    @Test
    public void a_firstStartAsksLanguageAndSoundThenSplashesSkipWithAnyKey() throws Exception {
        waitFor(() -> num(game, "menuState") == 1 && (Boolean)get(game, "listBuilt"));
        assertTrue(GameMIDlet.store.firstRun);
        // Key 56 picks the second language, which the German texts checked after -6 bear out.
        key(56);
        assertEquals(1, GameMIDlet.store.counter);
        key(-6);
        waitFor(() -> (Boolean)get(game, "optionsBuilt"));
        assertEquals("Deutsch", SaveData.getText(3));
        assertEquals("Ton einschalten?", SaveData.getText(8));
        key(-7);
        waitFor(() -> num(game, "menuState") == 3);
        // Declining sound with -7 leaves 1 in store slot 3; test b switches sound on and the slot
        // becomes 0.
        assertEquals(1, GameMIDlet.store.read(3));
        assertFalse(GameMIDlet.store.firstRun);
        waitFor(() -> num(game, "phase") == 0);
        key(53);
        waitFor(() -> num(game, "phase") == 1);
        key(53);
        waitFor(() -> get(game, "currentScreen") == game.navigator);
        assertEquals(0, GameMIDlet.store.getState());
        assertEquals(null, get(game.sound, "player")); // sound was declined: the title music stays off
    }

    @Test
    public void b_mainMenuTogglesSoundShowsScoresAndPlays() throws Exception {
        waitFor(() -> get(game.navigator, "actions") != null);
        int[] actions = (int[])get(game.navigator, "actions");
        assertEquals(4, actions.length); // no progress yet: Play, Sound, High scores, Exit
        // With no progress, the second action is Sound and the third High scores. A second 53 on
        // the scores closes them, and the next 53 starts play in state 10.
        key(56);
        key(53);
        assertEquals(0, GameMIDlet.store.read(3));
        waitFor(() -> (Boolean)get(game, "soundOn"));
        waitFor(() -> get(game.sound, "player") != null); // the menu music starts
        key(56);
        key(53);
        assertTrue((Boolean)get(game.navigator, "showScores"));
        key(53);
        assertFalse((Boolean)get(game.navigator, "showScores"));
        assertEquals(0, GameMIDlet.store.counter);
        key(53);
        waitFor(() -> get(game, "currentScreen") == game);
        waitForState(10);
        assertEquals(1, GameMIDlet.store.read(7));
    }

    @Test
    public void c_backSoftKeyPausesAndResumeContinues() throws Exception {
        // Key -7 in play opens page 2 of the navigator, whose first action returns to the game
        // still in state 10.
        key(-7);
        waitFor(() -> get(game, "currentScreen") == game.navigator);
        assertEquals(2, num(game.navigator, "page"));
        waitFor(() -> get(game.navigator, "actions") != null);
        key(53);
        waitFor(() -> get(game, "currentScreen") == game);
        assertEquals(10, num(game, "gameState"));
    }

    @Test
    public void d_hiddenScreenPausesSavesAndResumesToThePauseMenu() throws Exception {
        // pauseApp is called directly, as the platform would call it when the screen is hidden:
        // the game thread is dropped and progress saved. startApp starts a new thread and shows
        // the pause page rather than the game.
        MIDletBridge.getMIDletAccess(game).pauseApp();
        assertTrue((Boolean)get(game, "paused"));
        assertEquals(null, get(game, "gameThread"));
        DataInputStream saved = GameMIDlet.store.openInput("gamedata");
        assertEquals(1, saved.readInt());
        GameMIDlet.store.closeStream();
        MIDletBridge.getMIDletAccess(game).startApp();
        assertNotNull(get(game, "gameThread"));
        waitFor(() -> get(game, "currentScreen") == game.navigator);
        assertEquals(2, num(game.navigator, "page"));
        key(53);
        waitFor(() -> get(game, "currentScreen") == game);
        assertEquals(10, num(game, "gameState"));
    }

    @Test
    public void e_resetProgressWipesTheSavedGame() throws Exception {
        set(game, "completedMask", 5);
        set(game, "screenState", 1); // the game's way back to the main menu
        // With completedMask 5 the main menu is expected to show five actions, and four again
        // after the reset.
        waitFor(() -> get(game, "currentScreen") == game.navigator);
        // Continue, Reset, Sound, Scores, Exit
        waitFor(() -> get(game.navigator, "actions") != null && ((int[])get(game.navigator, "actions")).length == 5);
        key(56);
        key(53);
        // After the reset, store slot 7 is 0 and the saved data begins 1, 0.
        waitFor(() -> GameMIDlet.store.read(7) == 0);
        waitFor(() -> get(game, "currentScreen") == game.navigator);
        waitFor(() -> get(game.navigator, "actions") != null && ((int[])get(game.navigator, "actions")).length == 4);
        DataInputStream saved = GameMIDlet.store.openInput("gamedata");
        assertEquals(1, saved.readInt());
        assertEquals(0, saved.readInt());
        GameMIDlet.store.closeStream();
    }
}
