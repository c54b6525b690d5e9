/*
 * Drives the title canvas and the main menu of a MIDlet started once in @BeforeClass, with the
 * tests run in name order because each leaves the menu as the next one expects. The tests go from
 * the title to the main menu, the level list, the high scores, help and about, and the settings
 * form. They end with Exit, which ends the MIDlet, so it must sort last. The menu entries are
 * matched by Strings ids 1 to 7, and the saved state is read as the first byte of record 1 in the
 * levels and settings stores.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Splash, title and the main menu with its screens, before any game. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest extends GameTestSupport {
	static MenuCanvas title;

	@BeforeClass
	public static void start() throws Exception {
		startGame();
		// The title canvas stays the command listener that choose and command report to
		// throughout.
		title = (MenuCanvas) current();
	}

	@Test
	public void a_titleThenMainMenuWithSevenDistinctEntries() throws Exception {
		assertEquals(2, title.state);
		// The title must be in state 2, and the key '1' then brings up the main menu.
		title.keyPressed('1');
		waitFor("main menu", () -> current() == MenuCanvas.mainMenu);
		List menu = MenuCanvas.mainMenu;
		String[] expected = {Strings.get(1), Strings.get(2), Strings.get(3), Strings.get(4),
				Strings.get(5), Strings.get(6), Strings.get(7)};
		assertEquals(expected.length, menu.size());
		HashSet<String> seen = new HashSet<String>();
		for (int i = 0; i < expected.length; i++) {
			assertEquals(expected[i], menu.getString(i));
			seen.add(menu.getString(i));
		}
		// Seven distinct texts matter because choose picks the first entry whose text matches; a
		// repeated text would hide the later entry.
		assertEquals(7, seen.size());
		assertEquals("Settings", Strings.get(4));
		// Checks {0} substitution in Strings.get: id 22 with the parameter "3" gives "Level 3".
		assertEquals("Level 3", Strings.get(22, new String[] {"3"}));
	}

	@Test
	public void b_selectLevelListsOnlyTheUnlockedLevels() throws Exception {
		// First byte 0 in the levels store goes with a list of just Level 1; PlayTest sees the
		// byte become 1 and the list grow to two.
		assertEquals(0, record("levels")[0]);
		choose(MenuCanvas.mainMenu, Strings.get(2), title);
		waitFor("level list", () -> current() instanceof List && current() != MenuCanvas.mainMenu);
		List levels = (List) current();
		assertEquals(1, levels.size());
		assertEquals("Level 1", levels.getString(0));
		command(title, MenuCanvas.backCommand, levels);
		waitFor("main menu", () -> current() == MenuCanvas.mainMenu);
	}

	@Test
	public void c_highScoresHelpAndAbout() throws Exception {
		choose(MenuCanvas.mainMenu, Strings.get(3), title);
		waitFor("high scores", () -> current() == midlet.highScores);
		assertEquals(Strings.get(16), midlet.highScores.names[0]);
		// The high-score screen is driven through its own private backCommand, read by reflection,
		// not MenuCanvas.backCommand.
		command(midlet.highScores, (javax.microedition.lcdui.Command) get(midlet.highScores, "backCommand"), midlet.highScores);
		waitFor("main menu", () -> current() == MenuCanvas.mainMenu);

		choose(MenuCanvas.mainMenu, Strings.get(5), title);
		waitFor("help", () -> current() == MenuCanvas.helpForm);
		assertEquals(Strings.get(11), ((StringItem) MenuCanvas.helpForm.get(0)).getText());
		command(title, MenuCanvas.backCommand, MenuCanvas.helpForm);
		waitFor("main menu", () -> current() == MenuCanvas.mainMenu);

		choose(MenuCanvas.mainMenu, Strings.get(6), title);
		waitFor("about", () -> current() == MenuCanvas.aboutForm);
		assertEquals(Strings.get(6), MenuCanvas.aboutForm.getTitle());
		command(title, MenuCanvas.backCommand, MenuCanvas.aboutForm);
		waitFor("main menu", () -> current() == MenuCanvas.mainMenu);
	}

	@Test
	public void d_settingsFormFromTheMenuSavesToRms() throws Exception {
		// The settings byte starts at 7. Clearing choice 0 turns off GameCanvas.useDirectMode, and
		// the byte stored after OK is 6, one less.
		assertEquals(7, record("settings")[0]);
		choose(MenuCanvas.mainMenu, Strings.get(4), title);
		waitFor("settings", () -> current() == MenuCanvas.settingsForm);
		Form form = MenuCanvas.settingsForm;
		assertEquals(Strings.get(4), form.getTitle());
		assertTrue(MenuCanvas.settingsChoices.isSelected(0));
		MenuCanvas.settingsChoices.setSelectedIndex(0, false);
		command(title, MenuCanvas.okCommand, form);
		waitFor("main menu", () -> current() == MenuCanvas.mainMenu);
		assertFalse(GameCanvas.useDirectMode);
		assertEquals(6, record("settings")[0]);
	}

	@Test
	public void e_exitEndsTheMidlet() throws Exception {
		// Exit is seen through FlintstoneMidlet.instance turning null, so this test must run after
		// all others that use the menu.
		assertSame(midlet, FlintstoneMidlet.instance);
		choose(MenuCanvas.mainMenu, Strings.get(7), title);
		waitFor("MIDlet ended", () -> FlintstoneMidlet.instance == null);
		assertNull(FlintstoneMidlet.instance);
	}
}
