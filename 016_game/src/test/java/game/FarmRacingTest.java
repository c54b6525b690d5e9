/*
 * Plays FarmRacing's menus and races on one emulated phone started once. Tests run in name order,
 * and each begins where the previous one left the menu cursor, the unlocked tracks and the stored
 * records, so renaming or reordering a test changes what the next one sees. Keys go through the
 * device file's named buttons; game state is read by reflection and sometimes written directly.
 * Every check polls the game, which moves on by itself between presses.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Enumeration;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Display;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEButton;

/** The jobs of FarmRacing, one after the other on its own phone, driven through the phone's keys. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FarmRacingTest {

	/**
	 * Shared with QuitTest, which sets it to its own phone.
	 */
	static GameScreen screen;

	@BeforeClass
	public static void start() throws Exception {
		screen = startPhone();
		// MENU 2 is the main menu in every test below.
		waitFor(() -> menu() == 2);
	}

	static GameScreen startPhone() throws Exception {
		// The device file supplies the button names that code looks up.
		Headless.main(new String[] {"--usesystemclassloader", "--device", "devices/farmracing/device.xml", "game.game_2"});
		Display display = Display.getDisplay(MIDletBridge.getCurrentMIDlet());
		waitFor(() -> display.getCurrent() instanceof GameScreen);
		return (GameScreen) display.getCurrent();
	}

	@Test
	public void a_theMenuStepsThroughArcadeTimeTrialHelpAboutQuit() throws Exception {
		assertEquals(0, get("iMenu"));
		int[] seen = new int[5];
		for (int i = 0; i < 5; i++) {
			press("RIGHT");
			seen[i] = (Integer) get("iMenu");
		}
		// Right presses from 0 give 1, 3, 4, 5, then wrap to 0: entry 2 is passed over.
		assertEquals("one step a press, Options skipped", "[1, 3, 4, 5, 0]", java.util.Arrays.toString(seen));
		press("LEFT");
		assertEquals(5, get("iMenu"));
		// Left from 0 wraps to 5, and two more lefts reach 3, which is Help.
		press("LEFT", "LEFT");
		assertEquals("Help", screen.sMenu[3][0]);
		press("SELECT");
		assertEquals(3, menu());
		// Three more presses stay on help (MENU 3); the fourth returns to the main menu.
		press("SELECT", "SELECT", "SELECT");
		assertEquals("4 help pages", 3, menu());
		press("SELECT");
		assertEquals(2, menu());
		// SOFT1 opens About like SELECT, and four more SOFT1 presses return.
		press("RIGHT", "SOFT1");
		assertEquals("About", screen.sMenu[4][0]);
		assertEquals(4, menu());
		press("SOFT1", "SOFT1", "SOFT1", "SOFT1");
		assertEquals(2, menu());
		// From About at 4, lefts go 4, 3, 1, 0, skipping 2 again.
		press("LEFT", "LEFT", "LEFT");
		assertEquals(0, get("iMenu"));
	}

	@Test
	public void b_threeCarsTwoLocked() throws Exception {
		press("SELECT");
		assertEquals(5, menu());
		assertEquals(0, get("iCar"));
		// RIGHT steps the car index down and LEFT up, over three cars: RIGHT takes 0 to 2, two
		// LEFTs go 2, 0, 1, and RIGHT takes 1 to 0.
		press("RIGHT");
		waitFor(() -> menu() == 5);
		assertEquals(2, get("iCar"));
		press("SELECT");
		assertEquals("car 3 is locked before 6 tracks", 5, menu());
		press("LEFT");
		waitFor(() -> menu() == 5);
		press("LEFT");
		waitFor(() -> menu() == 5);
		assertEquals(1, get("iCar"));
		press("SELECT");
		assertEquals("car 2 is locked before 3 tracks", 5, menu());
		press("RIGHT");
		waitFor(() -> menu() == 5);
		assertEquals(0, get("iCar"));
		press("SOFT2");
		assertEquals(2, menu());
	}

	@Test
	public void c_arcadeRacesTheTracksInARowAndUnlocksThem() throws Exception {
		// The first SELECT opens the car choice and the second starts an arcade race with car 0.
		press("SELECT", "SELECT");
		PlayGame race = race();
		assertTrue(race.bArcade);
		assertEquals(1, race.level);
		CarEngine track = race.crng;
		assertEquals(240, track.iRoadLength);
		waitFor(() -> track.ifSpeed > 0);
		int before = track.iTime;
		// Passing flag 0 on its own side adds more than 30 to the clock and starts the checkpoint
		// flash.
		passFlag(race, 0, true);
		assertTrue("a checkpoint on its side adds time", track.iTime > before + 30);
		assertTrue(race.iFlashCheckpoint > 0);

		// Five checkpoints done plus flag 5 make six, which completes a lap.
		track.iCheckpointsDone = 5;
		passFlag(race, 5, flagLeft(track, 5));
		assertEquals("six checkpoints make a lap", 1, track.iLap);
		track.iLap = 3;
		// With lap 3 set, returning the road to 0 ends the track: level 2 loads with the lap count
		// reset and damage at 100.
		track.iRoadCounter = 0;
		waitFor(() -> race.level == 2 && !race.bLoadNextLevel);
		assertEquals("three laps lead to the next track", 0, track.iLap);
		assertEquals(100, race.iCarDamage);

		press("SOFT2");
		assertTrue(race.bPause);
		press("SOFT1");
		waitFor(() -> menu() == 2);
		assertEquals("reaching track 2 unlocks track 1", 1, get("iTrackUnBlocked"));
		// Quitting from pause saves the progress: one track unlocked and "1" in the lapsdone
		// record.
		assertEquals("1", new Store("farmy").getRecord("lapsdone")[0]);
	}

	@Test
	public void d_timeTrialRacesAnUnlockedTrackAndKeepsTheBestLap() throws Exception {
		// From main entry 1, after the car screen, the track choice opens as MENU 6.
		press("RIGHT", "SELECT", "SELECT");
		assertEquals(6, menu());
		assertEquals(0, get("iTrack"));
		press("RIGHT", "SELECT");
		assertEquals("track 2 is still locked", 6, menu());
		press("LEFT", "SELECT");
		PlayGame race = race();
		assertFalse(race.bArcade);
		assertEquals(1, race.level);
		CarEngine track = race.crng;
		waitFor(() -> track.iTime > 0);
		// Clock at 300, lap at 1 and road at 0 end a lap; the best lap lands between 300 and 309
		// because the clock keeps running briefly.
		track.iTime = 300;
		track.iLap = 1;
		track.iRoadCounter = 0;
		waitFor(() -> track.iBestLap > 0);
		int best = track.iBestLap;
		assertTrue(best >= 300 && best < 310);
		assertEquals("the lap clock starts again", 0, track.iLap);
		press("SOFT2", "SOFT1");
		// A new best lap leads to name entry, MENU 14, after quitting.
		waitFor(() -> menu() == 14);

		press("SELECT", "RIGHT", "SELECT", "SOFT2", "RIGHT", "SELECT", "RIGHT", "SELECT");
		Keyboard keyboard = (Keyboard) get("keyboard");
		assertEquals("A, B, erase, C, D", "ACD", keyboard.name);
		press("DOWN", "DOWN", "DOWN", "RIGHT", "RIGHT", "SELECT");
		// The name is confirmed with the cursor moves below and stored as the first best time.
		waitFor(() -> menu() == 6);
		assertEquals(best, screen.iBestTime[0]);
		assertEquals("ACD", screen.sBestTime[0]);
		Store store = new Store("farmy");
		store.loadHiscores();
		// The hiscore table stores 999 minus the lap time, so a best of 303 is saved as 696; the
		// empty second slot reads "NONE".
		assertEquals(999 - best, store.iHiscoreScore[0]);
		assertEquals("ACD", store.sHiscorePseudo[0]);
		assertEquals("NONE", store.sHiscorePseudo[1]);
	}

	@Test
	public void e_aSlowerLapIsNoRecord() throws Exception {
		// SELECT on MENU 6 races the same track again.
		press("SELECT");
		PlayGame race = race();
		waitFor(() -> race.crng.iTime > 0);
		race.crng.iTime = 400;
		race.crng.iLap = 1;
		race.crng.iRoadCounter = 0;
		waitFor(() -> race.crng.iBestLap > 0);
		int best = screen.iBestTime[0];
		press("SOFT2", "SOFT1");
		waitFor(() -> menu() == 6);
		// A 400 lap keeps the earlier best under 310, and quitting goes straight back to MENU 6
		// without name entry.
		assertTrue(best < 310);
		assertEquals(best, screen.iBestTime[0]);
	}

	@Test
	public void f_pauseResumesOrQuitsTheRace() throws Exception {
		press("SELECT");
		PlayGame race = race();
		press("SOFT2");
		assertTrue(race.bPause);
		int road = race.crng.iRoadCounter;
		Thread.sleep(300);
		// The road counter must not move for 300 ms while paused, and must move again after
		// resuming.
		assertEquals("the race stands still while paused", road, race.crng.iRoadCounter);
		press("SOFT2");
		assertFalse(race.bPause);
		waitFor(() -> race.crng.iRoadCounter != road);
		press("SOFT2", "SOFT1");
		waitFor(() -> menu() == 6);
		// Quitting drops the race object; two SOFT2 presses back out of the track and car screens.
		assertEquals(null, screen.playgame);
		press("SOFT2", "SOFT2");
		assertEquals(2, menu());
	}

	@Test
	public void g_checkpointsOnTheWrongSide() throws Exception {
		// LEFT moves the cursor from time trial back to arcade.
		press("LEFT", "SELECT", "SELECT");
		PlayGame race = race();
		CarEngine track = race.crng;
		waitFor(() -> track.ifSpeed > 0);
		int before = track.iTime;
		passFlag(race, 0, !flagLeft(track, 0));
		// The clock runs down, so with no bonus it is below its earlier value.
		assertTrue("arcade: a missed checkpoint adds no time", track.iTime < before);
		assertTrue(race.iFlashMissCheckpoint > 0);
		press("SOFT2", "SOFT1");
		waitFor(() -> menu() == 2);
	}

	@Test
	public void h_anArcadeRaceEndsWhenTheTimeRunsOut() throws Exception {
		press("SELECT", "SELECT");
		PlayGame race = race();
		waitFor(() -> race.crng.ifSpeed > 0);
		// A clock of -39 ends the arcade race and returns to the main menu without unlocking a
		// track.
		race.crng.iTime = -39;
		waitFor(() -> menu() == 2);
		assertEquals("no new track unlocked", 1, get("iTrackUnBlocked"));
	}

	@Test
	public void i_anEnemyCarBesideMeSitsInItsLane() throws Exception {
		press("SELECT", "SELECT");
		PlayGame race = race();
		CarEngine track = race.crng;
		waitFor(() -> track.ifSpeed > 0);
		press("SOFT2");
		// Positions are fixed point with 8 fraction bits: 50 << 8 is 12800, and car 5 sits one
		// road unit behind at lane 2.
		track.iRoadCounter = 50 << 8;
		race.iCarYFix[5] = 49 << 8;
		race.iCarXFix[5] = 2 << 8;
		// Unpausing through the field avoids the key press, so the game moves on from exactly
		// these values.
		race.bPause = false;
		waitFor(() -> race.iCarXPixPos[5] == track.iObstacleStartX + 2 * track.iObstacleDeltaX);
		press("SOFT2", "SOFT1");
		waitFor(() -> menu() == 2);
	}

	// helpers

	static PlayGame race() throws Exception {
		// A race is ready once MENU is 0 and both playgame and its crng exist.
		waitFor(() -> menu() == 0 && screen.playgame != null && screen.playgame.crng != null);
		return screen.playgame;
	}

	static boolean flagLeft(CarEngine track, int flag) {
		return ((boolean[]) get(track, "bFlagLeft"))[flag];
	}

	/** Puts the car on one side of the road just before the flag and lets it drive past. */
	static void passFlag(PlayGame race, int flag, boolean left) throws Exception {
		CarEngine track = race.crng;
		int done = track.iCheckpointsDone;
		int at = ((int[]) get(track, "iFlag"))[flag];
		// Shifting to fixed point, x = 70 puts the car on the left side and 106 on the right; the
		// road is set to the flag's own position.
		race.iXCarFix = (left ? 70 : 106) << 8;
		track.iRoadCounter = at << 8;
		// Returns once the checkpoint counter moves, whichever side the car passed.
		waitFor(() -> track.iCheckpointsDone != done);
	}

	static int code(String button) {
		// Looks the button up among the emulated device's buttons; an unknown name fails the test.
		for (Enumeration<?> e = DeviceFactory.getDevice().getButtons().elements(); e.hasMoreElements();) {
			J2SEButton b = (J2SEButton) e.nextElement();
			if (b.getName().equals(button)) {
				return b.getKeyCode();
			}
		}
		throw new AssertionError("no button " + button);
	}

	/** Holds each of the phone's buttons for two frames of the game. */
	static void press(String... buttons) throws Exception {
		for (String button : buttons) {
			int code = code(button);
			screen.keyPressed(code);
			Thread.sleep(200);
			screen.keyReleased(code);
			Thread.sleep(50);
		}
	}

	static int menu() {
		return (Integer) get("MENU");
	}

	static Object get(String name) {
		return get(screen, name);
	}

	static Object get(Object target, String name) {
		try {
			// Walks up the superclasses so inherited fields are found too; the first field with
			// that name wins.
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
		// Polls 100 times with 50 ms between, about five seconds, then makes one last check that
		// fails with "timed out".
		for (int i = 0; i < 100; i++) {
			if (condition.call()) {
				return;
			}
			Thread.sleep(50);
		}
		assertTrue("timed out", condition.call());
	}
}
