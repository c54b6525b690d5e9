/*
 * Plays the action RPG on one MIDlet in MicroEmulator, with the tests in name order because each
 * carries on where the last stopped. The tests cover the logo, menus and options, the first story,
 * gold, climbing and fighting, then chests and the shop, floors, saves and chapters, and last
 * pause, death and Continue. Private GameScreen fields are read and written by reflection through
 * get, set and array. array hands back the game's own int arrays, so writing into them moves
 * enemies directly. key, hold, walk and go stand in for a player, polling the fields every 20 ms
 * until the game has caught up.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** The jobs of the action RPG, in the order a player meets them, on one running MIDlet. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DefaultTest {
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
	static GameScreen game;

	interface Condition {
		boolean holds() throws Exception;
	}

	@BeforeClass
	public static void start() throws Exception {
		// The --rms memory option keeps record stores in memory for this run.
		Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory", "Default"});
		final Display display = Display.getDisplay(MIDletBridge.getCurrentMIDlet());
		waitFor(new Condition() {
			public boolean holds() {
				return display.getCurrent() != null;
			}
		});
		game = (GameScreen) display.getCurrent();
	}

	static Field field(String name) throws Exception {
		// Looks only at fields declared on GameScreen itself, on each call.
		Field f = GameScreen.class.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	static int get(String name) throws Exception {
		return field(name).getInt(game);
	}

	static void set(String name, int value) throws Exception {
		field(name).setInt(game, value);
	}

	static int[] array(String name) throws Exception {
		// Field.get returns the array reference, so writes into it change the running game.
		return (int[]) field(name).get(game);
	}

	static void waitFor(Condition c) throws Exception {
		// At most 750 polls 20 ms apart, about 15 s. The assertTrue checks the condition once more
		// and fails the test if it still does not hold.
		for (int i = 0; i < 750 && !c.holds(); i++) {
			Thread.sleep(20);
		}
		assertTrue(c.holds());
	}

	static void waitFor(final String name, final int value) throws Exception {
		waitFor(new Condition() {
			public boolean holds() throws Exception {
				return get(name) == value;
			}
		});
	}

	/** A key press and release, with the repaint that MicroEmulator's window makes for each. */
	static void key(int code) throws InterruptedException {
		game.keyPressed(code);
		game.keyReleased(code);
		game.repaint();
		Thread.sleep(30);
	}

	/** Holds a key down until the field reaches the value, pressing it again when the hero stops. */
	static void hold(int code, String name, int value) throws Exception {
		game.keyPressed(code);
		game.repaint();
		// At most 300 polls, about 6 s. The hero counts as stopped when h_dir is 0 on screen 10 in
		// state 1, the same check as waitForPlay without p_mode.
		for (int i = 0; i < 300 && get(name) != value; i++) {
			Thread.sleep(20);
			if (get("h_dir") == 0 && get("screen") == 10 && get("state") == 1) {
				game.keyPressed(code);
			}
		}
		game.keyReleased(code);
		game.repaint();
		waitFor(name, value);
	}

	/** Holds a key until the field reaches the value, then waits until the hero can be moved again. */
	static void walk(int code, String name, int value) throws Exception {
		hold(code, name, value);
		waitForPlay();
	}

	/** Clears the floors of enemies, for the jobs that are not about fighting. */
	static void noEnemies() throws Exception {
		// e_stage -1 places each enemy on no floor. go compares st[i] with the hero's stage, so it
		// then finds none.
		java.util.Arrays.fill(array("e_stage"), -1);
	}

	/**
	 * Goes to x (if not -1), then holds the key until the field reaches the value, as a player does: turns to each
	 * enemy that comes near on the hero's floor, steps up to it and strikes until it falls; reads on past a chest.
	 */
	static void go(int x, int code, String name, int value) throws Exception {
		int[] ex = array("e_x"), ey = array("e_y"), st = array("e_stage"), kind = array("e_k");
		int held = 0;
		for (int n = 0; n < 3000 && get(name) != value; n++) {
			assertTrue("the hero lives", get("h_hp") > 0);
			int hx = get("h_x"), hy = get("h_y"), stage = get("stage"), hdir = get("h_dir");
			int want = x >= 0 && hx != x && hdir < 6 ? (x > hx ? RIGHT : LEFT) : code;
			boolean strike = false, reading = get("state") == 10;
			// A slot counts if it is on the hero's floor, alive (kind >= 0), on his row and under
			// 8 columns away; the last matching slot wins. For example, with the hero at x 10 and
			// an enemy at 13 the gap is 3, so he turns RIGHT and strikes.
			for (int i = 0; i < 10 && hdir >= 0 && hdir < 6; i++) {
				if (st[i] == stage && kind[i] >= 0 && ey[i] == hy && Math.abs(ex[i] - hx) < 8) {
					want = ex[i] > hx ? RIGHT : LEFT;
					strike = Math.abs(ex[i] - hx) <= 3;
				}
			}
			// State 10 is a text being read: no key is held, and fire pages on once ani_step
			// passes 1.
			if (reading) {
				want = 0;
			}
			// Any held key is let go before a strike or a change of direction, so no two direction
			// keys are down at once.
			if (strike || want != held) {
				if (held != 0) {
					game.keyReleased(held);
				}
				held = 0;
			}
			if (strike) {
				key(want);
				key('5');
			} else if (reading) {
				if (get("ani_step") > 1) {
					key(FIRE);
				}
			} else if (want != held || hdir == 0) {
				held = want;
				game.keyPressed(want);
			}
			Thread.sleep(20);
		}
		if (held != 0) {
			game.keyReleased(held);
		}
		waitFor(name, value);
	}

	static void waitForPlay() throws Exception {
		waitFor(new Condition() {
			public boolean holds() throws Exception {
				return get("screen") == 10 && get("state") == 1 && get("p_mode") == 2 && get("h_dir") == 0;
			}
		});
	}

	static int saved(String store) throws Exception {
		RecordStore rs = RecordStore.openRecordStore(store, false);
		try {
			// Only the first int of record 1 is read. Store c holds stage*1000 + x*10 + chapter,
			// so stage 6, x 19, chapter 0 gives 6190; store a holds hp*1000 + mp.
			return new DataInputStream(new ByteArrayInputStream(rs.getRecord(1))).readInt();
		} finally {
			rs.closeRecordStore();
		}
	}

	@Test
	public void a_logoIntroMenuHelpOptionsAndNewGame() throws Exception {
		waitFor("screen", 1);
		// The logo (screen 1) takes fire only once ani_step passes 7, which goes to screen 123.
		// Soft right there, after ani_step passes 1, reaches the menu on screen 2.
		waitFor(new Condition() {
			public boolean holds() throws Exception {
				return get("ani_step") > 7;
			}
		});
		key(FIRE);
		assertEquals(123, get("screen"));
		waitFor(new Condition() {
			public boolean holds() throws Exception {
				return get("ani_step") > 1;
			}
		});
		key(SOFT_RIGHT);
		assertEquals(2, get("screen"));

		// '3' opens help as screen -2; four RIGHT presses page b_step up to 4.
		key('3');
		assertEquals(-2, get("screen"));
		for (int page = 1; page <= 4; page++) {
			key(RIGHT);
		}
		assertEquals(4, get("b_step"));
		key(FIRE);
		assertEquals(2, get("screen"));

		// Options are screen -3. On the first row RIGHT turns vol from 1 to 0 and vib goes to -1
		// on the second. On the third row RIGHT lowers game_speed from 80 to 69 and LEFT puts it
		// back; both are waited for, not read at once.
		key('4');
		assertEquals(-3, get("screen"));
		key(LEFT);
		assertEquals(1, get("vol"));
		key(RIGHT);
		assertEquals("sound off", 0, get("vol"));
		key(LEFT);
		key(DOWN);
		key(RIGHT);
		assertEquals("vibration off", -1, get("vib"));
		key(DOWN);
		key(RIGHT);
		waitFor("game_speed", 69);
		key(LEFT);
		waitFor("game_speed", 80);
		key(FIRE);
		assertEquals(2, get("screen"));

		key('1');
		waitFor("screen", 200);
		key(SOFT_RIGHT);
		waitForPlay();
		assertEquals(1, get("stage"));
		assertEquals(0, get("chap"));
	}

	@Test
	public void b_playStoryGoldClimbAttackSpecialAndPotions() throws Exception {
		// The story scene is screen 77 and needs one fire per page, three here.
		hold(RIGHT, "screen", 77);
		assertEquals("the story scene has three pages", 3, get("ani_step"));
		key(FIRE);
		key(FIRE);
		key(FIRE);
		waitFor("screen", 10);
		assertEquals("the next scene waits on stage 2", 2, array("sn_m")[3]);

		hold(RIGHT, "gold", 25);
		walk(RIGHT, "h_x", 16);
		walk(UP, "h_y", 3);

		// Up to 100 strikes: before each '5', slot 0 is put one column right of the hero on row 3
		// of floor 1 with h_mo set to 0. The loop ends once kind[0] goes negative, the defeated
		// mark.
		int[] ex = array("e_x"), ey = array("e_y"), st = array("e_stage"), hp = array("e_hp"), kind = array("e_k");
		int full = hp[0];
		for (int i = 0; i < 100 && kind[0] >= 0; i++) {
			ex[0] = get("h_x") + 1;
			ey[0] = 3;
			st[0] = 1;
			set("h_mo", 0);
			key('5');
			Thread.sleep(100);
			if (i == 0) {
				assertTrue("the enemy is hurt", hp[0] < full);
			}
		}
		assertTrue("the enemy is defeated", kind[0] < 0);

		waitForPlay();
		key('2');
		assertTrue("jump", get("h_dir") >= 10);
		waitForPlay();

		set("mp", 70);
		key('0');
		assertEquals(2, get("special"));
		assertEquals(4, get("mp"));
		waitForPlay();
		waitFor("god", 0);
		waitForPlay();

		int[] potions = array("pt");
		set("h_hp", 50);
		// '7' uses the HP potion: 50 + 130/3 = 50 + 43 = 93 with integer division, and pt[0] falls
		// to 0. '9' does the same for mp: 10 + 33 = 43.
		key('7');
		assertEquals(50 + 130 / 3, get("h_hp"));
		assertEquals(0, potions[0]);
		set("mp", 10);
		key('9');
		assertEquals(10 + 100 / 3, get("mp"));
		assertEquals(0, potions[1]);
	}

	@Test
	public void c_chestStoryAndShop() throws Exception {
		waitForPlay();
		noEnemies();
		walk(LEFT, "h_x", 8);
		walk(UP, "h_y", 1);
		// Walking into the chest at column 15 on row 1 sets o_k[1] to 3 and opens a text in state
		// 10; fire once ani_step is 2.
		hold(RIGHT, "h_x", 15);
		assertEquals("the chest is open", 3, array("o_k")[1]);
		waitFor("state", 10);
		waitFor("ani_step", 2);
		key(FIRE);
		waitForPlay();

		hold(RIGHT, "stage", 2);
		walk(RIGHT, "h_x", 8);
		hold(DOWN, "screen", 77);
		assertEquals("the second scene has two pages", 2, get("ani_step"));
		key(FIRE);
		key(FIRE);
		waitForPlay();
		assertEquals(0, array("sn_m")[3]);
		walk(RIGHT, "h_x", 17);
		walk(DOWN, "h_y", 5);
		walk(LEFT, "h_x", 8);
		// UP faces the shop door and '5' enters it as screen 51.
		key(UP);
		key('5');
		waitFor("screen", 51);

		set("gold", 150);
		// 150 gold less the first sword leaves 30, so it costs 120. The second fire changes
		// nothing, as w_rng is already 2.
		key(FIRE);
		assertEquals("the first sword", 2, get("w_rng"));
		assertEquals(30, get("gold"));
		key(FIRE);
		assertEquals(2, get("w_rng"));
		key(RIGHT);
		key(FIRE);
		assertEquals("not enough gold", 30, get("gold"));
		key(RIGHT);
		key(RIGHT);
		set("gold", 40);
		int potions = array("pt")[0];
		// The HP potion takes 40 down to 5, so it costs 35.
		key(FIRE);
		assertEquals("an HP potion", potions + 1, array("pt")[0]);
		assertEquals(5, get("gold"));

		// Of the two rows below the items, the first shows the item's info and the second leaves
		// the shop.
		key(DOWN);
		key(FIRE);
		assertEquals("reading the item's info costs nothing", 5, get("gold"));
		assertEquals(potions + 1, array("pt")[0]);
		key(DOWN);
		key(FIRE);
		waitForPlay();
		key(DOWN);
		assertEquals("stepped away from the door", 2, get("h_mo"));
	}

	@Test
	public void d_floorsSavedAndChapters() throws Exception {
		// From here the hero fights his way through go, after game.init_en().
		game.init_en();
		go(16, UP, "h_y", 3);
		go(8, UP, "h_y", 1);
		go(-1, RIGHT, "stage", 3);
		assertEquals("the second chest is open", 3, array("o_k")[2]);
		go(19, UP, "stage", 6);
		waitForPlay();
		assertEquals(5, get("h_y"));
		// Climbing at column 19 to stage 6 saves 6*1000 + 19*10 + 0 = 6190 to store c, and hp*1000
		// + mp to store a.
		assertEquals("saved: stage, x and chapter", 6 * 1000 + 19 * 10, saved("c"));
		assertEquals(get("h_hp") * 1000 + get("mp"), saved("a"));

		set("stage", 21);
		game.make_map(8, 8);
		game.make_buf(8, 8);
		noEnemies();
		walk(LEFT, "h_x", 17);
		walk(UP, "h_y", 3);
		walk(LEFT, "h_x", 8);
		walk(UP, "h_y", 1);
		walk(RIGHT, "h_x", 19);
		hold(UP, "screen", 110);
		assertEquals("the next chapter", 1, get("chap"));
		waitForPlay();
		assertEquals(1, get("stage"));
		assertEquals("saved at the start of chapter 2", 1000 + 2 * 10 + 1, saved("c"));

		set("chap", 2);
		set("stage", 21);
		game.make_map(8, 8);
		game.make_buf(8, 8);
		set("h_x", 19);
		set("h_y", 1);
		hold(UP, "screen", 115);
		waitFor("screen", 2);
	}

	@Test
	public void e_pauseMenuDeathAndContinue() throws Exception {
		waitFor("ani_step", 2);
		key('2');
		waitForPlay();
		int save = saved("c");
		// Continue ('2') resumes from store c: 1021 gives stage 1021 / 1000 = 1 and chapter 1021 %
		// 10 = 1.
		assertEquals("continued from the save", save / 1000, get("stage"));
		assertEquals(save % 10, get("chap"));

		// Soft left pauses (state 20) and soft right resumes. Soft right in play opens the menu on
		// screen 100, where two DOWN then RIGHT turn the sound off and '2' opens help (-2).
		key(SOFT_LEFT);
		assertEquals(20, get("state"));
		key(SOFT_RIGHT);
		assertEquals(1, get("state"));

		key(SOFT_RIGHT);
		assertEquals(100, get("screen"));
		key(DOWN);
		key(DOWN);
		key(RIGHT);
		assertEquals("sound off", 0, get("vol"));
		key(LEFT);
		key('2');
		assertEquals(-2, get("screen"));
		key(FIRE);
		assertEquals(10, get("screen"));
		waitForPlay();

		int[] ex = array("e_x"), ey = array("e_y"), st = array("e_stage"), kind = array("e_k");
		// Slot 0 becomes kind 6 and is kept one column right of the hero on his row and floor
		// every 50 ms, with h_hp at 1, until state reads -100.
		kind[0] = 6;
		set("h_hp", 1);
		for (int i = 0; i < 100 && get("state") != -100; i++) {
			ex[0] = get("h_x") + 1;
			ey[0] = get("h_y");
			st[0] = get("stage");
			Thread.sleep(50);
		}
		waitFor("screen", 2);
		// Death leads to the menu on screen 2 with Continue picked (m_mode 1); fire then resumes
		// from the same save.
		assertEquals("Continue is picked", 1, get("m_mode"));
		waitFor("ani_step", 2);
		key(FIRE);
		waitForPlay();
		assertEquals(save / 1000, get("stage"));
		assertEquals(save % 10, get("chap"));
	}
}
