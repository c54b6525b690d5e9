import static org.junit.Assert.assertEquals;

import java.io.DataInputStream;

import org.junit.Test;
import org.microemu.MIDletBridge;

// Exit from the pause menu after a dive: the progress is saved and the MIDlet ends.
public class ExitTest extends GameHelper {

    @Test
    public void exitFromThePauseMenuSavesTheDiveAndEndsTheMidlet() throws Exception {
        // This calls start() itself, so this test needs no other test to run first.
        DiveTest.startGame(); // first start, Play, on to the world map
        key(53);
        waitForState(11);
        key(53);
        key(53);
        waitForState(3);
        DiveTest.photograph(1); // the goal fish
        waitForState(17);
        key(53);
        waitForState(3);
        waitFor(() -> !(Boolean)get(DiveTest.level(), "shooting"));
        key(48);
        waitForState(12); // results: site 2 unlocked
        // From the results, -7 opens the pause menu. Wait until its actions are built before
        // moving the cursor.
        key(-7);
        waitFor(() -> get(game, "currentScreen") == game.navigator && get(game.navigator, "actions") != null);
        key(56);
        key(56);
        key(56); // Resume, Sound, High scores, Exit
        key(53);
        Thread gameThread = (Thread)get(game, "gameThread");
        // Done once the game thread has ended and the emulator no longer holds this MIDlet.
        waitFor(() -> !gameThread.isAlive() && MIDletBridge.getCurrentMIDlet() != game);
        DataInputStream saved = GameMIDlet.store.openInput("gamedata");
        // The save written on exit holds 2, the site the dive unlocked.
        assertEquals(2, saved.readInt());
        GameMIDlet.store.closeStream();
    }
}
