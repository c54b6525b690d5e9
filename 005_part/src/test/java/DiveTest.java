/*
 * Drives one game, started once in startGame, through a whole session. The tests run in name order
 * and each starts in the state the one before left, so none can run alone. Private fields are read
 * and written through GameHelper's reflection helpers. photograph takes the place of aiming by
 * moving a fish under the camera before firing.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// World map, dive, results and hub, in the order a player meets them.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DiveTest extends GameHelper {

    /**
     * Also called by ExitTest. Once the main menu's actions are built, one press of 53 leads to
     * state 10 and two more reach the world map, state 2.
     */
    @BeforeClass
    public static void startGame() throws Exception {
        start();
        firstStart();
        waitFor(() -> get(game.navigator, "actions") != null);
        key(53);
        waitForState(10);
        key(53);
        key(53);
        waitForState(2);
    }

    /**
     * The dive's Level sits in the game's pageView field, so this only works while a dive is
     * running.
     */
    static Level level() throws Exception {
        return (Level)get(game, "pageView");
    }

    // puts a fish of that kind at the viewfinder's centre and presses 5
    static void photograph(int kind) throws Exception {
        Level level = level();
        Boid[][] boids = (Boid[][])get(level, "boids");
        for (Boid[] flock : boids) {
            // A flock is matched by its first boid's kind, and only that boid is moved and made
            // visible.
            if (flock[0].kind == kind) {
                flock[0].visible = true;
                flock[0].posX = num(level, "scrollPosX") + num(level, "cameraX");
                flock[0].posY = num(level, "scrollPosY") + num(level, "cameraY");
                key(53);
                return;
            }
        }
        throw new AssertionError("no fish of kind " + kind);
    }

    @Test
    public void a_worldMapBriefingAndDiveWithSteering() throws Exception {
        assertEquals(1, num(game, "cursor"));
        key(56); // site 2 is locked: the cursor moves, fire does nothing
        key(53);
        // The locked site changes no state, so there is nothing to wait for; the pause lets frames
        // pass before checking that the state is still 2.
        Thread.sleep(200);
        assertEquals(2, num(game, "gameState"));
        key(50);
        key(53);
        waitForState(11);
        assertTrue(((String[][])get(game, "pageLines"))[0][0].startsWith("Coral Garden"));
        key(53);
        key(53);
        waitForState(3);
        Level level = level();
        // Pressed and released directly instead of through key, so the key stays held for 300 ms
        // while the camera moves.
        screen.keyPressed(54);
        assertTrue((Boolean)get(level, "rightPressed"));
        Thread.sleep(300);
        screen.keyReleased(54);
        assertTrue(num(level, "cameraX") > num(level, "targetX"));
        int time = num(level, "remainingTime");
        assertTrue(time < 100000 && time > 90000);
    }

    @Test
    public void b_photoOfTheGoalFishScoresAndShowsTheFirstGoalTutorial() throws Exception {
        // Kind 1 is this site's goal fish; its capture sets bit 1 << 1 = 2 in capturedKinds.
        photograph(1);
        waitForState(17);
        Level level = level();
        // The points may still be in shotScore or already added to totalScore, so the sum is
        // checked.
        assertTrue(num(level, "totalScore") + num(level, "shotScore") > 0);
        assertTrue((Boolean)get(level, "goalReached"));
        assertEquals(2, num(level, "capturedKinds") & 2);
        key(53);
        waitForState(3);
    }

    @Test
    public void c_pointsOverAThousandGiveBonusTime() throws Exception {
        Level level = level();
        // Waits until no earlier shot or bonus count is running before the fields are set.
        waitFor(() -> !(Boolean)get(level, "shooting") && !(Boolean)get(level, "bonusCounting"));
        set(level, "totalScore", 995);
        set(level, "remainingTime", 50000);
        // From 995, any scoring shot crosses 1000: 25000 is added to the 50000 remaining, giving
        // more than 75000, and the next threshold becomes 2000.
        photograph(0);
        waitFor(() -> num(level, "bonusTime") == 25000);
        assertTrue(num(level, "remainingTime") > 75000);
        assertEquals(2000, num(level, "bonusThreshold"));
    }

    @Test
    public void d_zeroEndsTheDiveAndTheResultsUnlockTheNextSiteAndKeepTheScores() throws Exception {
        Level level = level();
        waitFor(() -> !(Boolean)get(level, "shooting"));
        key(48);
        // Key 48 zeroes the timer at once, before the results appear.
        assertEquals(0, num(level, "remainingTime"));
        waitForState(12);
        assertEquals(2, num(game, "unlockedLevel"));
        int score = ((int[][])get(game, "levelResult"))[0][0];
        assertEquals(score, game.highScores.get(0, 0));
        assertEquals(1, num(game, "starRating"));
        int[] best = (int[])get(game, "bestRecord");
        assertEquals(best[8], game.highScores.get(1, 0));
        String text = "";
        // Joins every page's lines and skips null pages, so the checks below do not depend on
        // where the text was wrapped.
        for (String[] lines : (String[][])get(game, "pageLines")) {
            for (int i = 0; lines != null && i < lines.length; i++) {
                text += lines[i] + " ";
            }
        }
        assertTrue(text, text.contains("Score: " + score));
        assertTrue(text, text.contains("New high score!"));
    }

    @Test
    public void e_progressIsSavedAndRestoredOnContinue() throws Exception {
        // Presses 53 at most twelve times, stopping as soon as state 7 is reached.
        for (int i = 0; i < 12 && num(game, "gameState") != 7; i++) {
            key(53);
            Thread.sleep(150);
        }
        waitForState(7);
        DataInputStream in = GameMIDlet.store.openInput("gamedata");
        // The saved data starts with 2; after unlockedLevel is forced back to 1, loadGame restores
        // 2 from it.
        assertEquals(2, in.readInt());
        GameMIDlet.store.closeStream();
        assertEquals(3, num(game, "completedMask"));
        set(game, "unlockedLevel", 1);
        set(game, "completedMask", 0);
        game.loadGame();
        assertEquals(2, num(game, "unlockedLevel"));
        assertEquals(1, GameMIDlet.store.read(7));
    }

    @Test
    public void f_hubShowsBoardBestPhotoAndAlbum() throws Exception {
        key(56);
        key(53);
        waitForState(9);
        key(53);
        waitForState(5);
        // From states 5 and 6, -6 returns to state 7; from state 15 it leads on to state 16, where
        // -7 steps back.
        key(-6);
        waitForState(7);
        key(56);
        key(56);
        key(53);
        waitForState(6);
        assertNotNull(get(game, "pageView"));
        key(-6);
        waitForState(7);
        key(56);
        key(56);
        key(56);
        key(53);
        waitForState(14);
        key(53);
        waitForState(15);
        key(-6);
        waitForState(16);
        key(56);
        key(56);
        assertEquals(2, num(game, "cursor")); // theme 1, third fish: kind 1, photographed
        // Labels come from the language left selected by firstStart, which never moves the
        // language cursor.
        assertEquals("Sergeant major", ((String[])get(game, "labels"))[2]);
        key(-7);
        waitForState(15);
        key(-7);
        waitForState(7);
    }

    @Test
    public void g_bonusDiveBringsTheRareFishAndItsBriefingShowsTheLastFish() throws Exception {
        key(53); // world map
        waitForState(2);
        set(game, "unlockedLevel", 10);
        set(game, "bonusMask", 1 << 9);
        // With ten sites unlocked and bit 9 of bonusMask set, seven presses of 56 must bring the
        // cursor to site 9.
        for (int i = 0; i < 7; i++) {
            key(56);
        }
        assertEquals(9, num(game, "cursor"));
        key(53);
        waitForState(11);
        assertEquals(1, num(game, "resultKind"));
        assertEquals(27, ((int[])get(game, "pageMarkers"))[0]); // __FISH?26, the last fish, drawn and preloaded
        boolean rare = false;
        // The rare fish is kind 26; some flock's lead boid must be of that kind.
        for (Boid[] flock : (Boid[][])get(level(), "boids")) {
            rare |= flock[0].kind == 26;
        }
        assertTrue(rare);
    }
}
