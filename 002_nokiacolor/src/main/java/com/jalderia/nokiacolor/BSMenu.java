/*
 * A MIDlet that wraps a BSCanvas game in an implicit List menu. On first start it reads /lang.txt
 * into the canvas's langA bytes and langT lines, then shows the menu. The canvas reports through
 * commands: DISPLAY_MENU pauses it and shows the menu, DISPLAY_CANVAS resumes it, and GAME_ENDED
 * stores a new high score; list picks go to select. The menu is built anew each time it is shown,
 * so its rows follow whether a game is playing and whether record 3 marks a saved game, and items
 * maps each row back to its langT entry. Every record access opens and closes the "spleen" store,
 * and a failure counts as missing data.
 */
package com.jalderia.nokiacolor;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

// Menu shell for the canvas of each sub-game: shows it, gives it its text from /lang.txt (one string a line)
// and answers its commands; its menu starts, pauses, saves and loads the game and sets sound, vibration and lights.

public class BSMenu extends MIDlet implements CommandListener
{
	//record store: record 1 the high score (5 digits), record 2 the saved game, record 3 1 if a game is saved
	private static final String STORE = "spleen";

	//langT entries of the menu, after the game's own
	private static final int CONTINUE = 16;
	private static final int PAUSE = 17;
	private static final int NEW_GAME = 18;
	private static final int SAVE_GAME = 19;
	private static final int LOAD_GAME = 20;
	private static final int SOUND = 21;
	private static final int VIBRATE = 22;
	private static final int LIGHTS = 23;
	/**
	 * ON and OFF are appended to the sound, vibration and lights rows.
	 */
	private static final int ON = 24;
	private static final int OFF = 25;
	private static final int EXIT = 26;
	private static final int HIGH_SCORE = 27;
	private static final int SAVED = 28;
	private static final int LOADED = 29;

	protected BSCanvas canvas;
	protected Display display;
	protected List menu;
	/**
	 * Set by DISPLAY_CANVAS and cleared by GAME_ENDED; while it is set, Continue, Pause and Save
	 * game are shown.
	 */
	protected boolean playing;
	/**
	 * Held here and passed to the canvas on start and on each toggle.
	 */
	protected boolean lights = true;

	private int[] items = new int[9]; //langT entry of each menu line


	/**
	 * Sound and vibration go to the canvas at once, while lights wait until startApp.
	 */
	public BSMenu(BSCanvas canvas, boolean sound, boolean vibrate, int[] fonts)
	{
		this.canvas = canvas;
		canvas.setSound(sound);
		canvas.setVibrate(vibrate);
		canvas.setCommandListener(this);
	}

	public void startApp()
	{
		// display doubles as a first-start flag, so loading the text and building the menu run
		// only once, even if startApp is called again.
		if (display == null)
		{
			display = Display.getDisplay(this);
			loadText();
			canvas.setLights(lights);
			showMenu();
		}
	}

	public void pauseApp()
	{
	}

	public void destroyApp(boolean unconditional)
	{
	}

	public void commandAction(Command c, Displayable d)
	{
		if (c == BSCanvas.DISPLAY_MENU)
		{
			canvas.setPaused(true);
			showMenu();
		}
		else if (c == BSCanvas.DISPLAY_CANVAS)
		{
			playing = true;
			canvas.setPaused(false);
			display.setCurrent(canvas);
		}
		else if (c == BSCanvas.GAME_ENDED)
		{
			playing = false;
			// Padded to five digits by putting zeros in front and keeping the last five: 80
			// becomes "0000080", then "00080".
			if (canvas.getScore() > highScore())
			{
				String s = "00000" + canvas.getScore();
				write(1, s.substring(s.length() - 5).getBytes());
			}
			showMenu();
		}
		else if (c == List.SELECT_COMMAND)
		{
			// Menu rows and items share indexes, so the selected row gives its langT entry.
			select(items[menu.getSelectedIndex()]);
		}
	}

	private void select(int item)
	{
		// A fresh gauge passed to the canvas's start, save and load calls.
		Gauge gauge = new Gauge(null, false, 100, 0);
		switch (item)
		{
			case CONTINUE:
				canvas.setPaused(false);
				display.setCurrent(canvas);
				break;
			case PAUSE: //the game stays paused on show, until Continue
				display.setCurrent(canvas);
				break;
			case NEW_GAME:
				canvas.startGame(0, gauge);
				break;
			case SAVE_GAME:
				// Record 2 gets the save and record 3 the flag that adds Load game; the rebuilt
				// menu follows the alert.
				write(2, canvas.saveGame(gauge));
				write(3, new byte[] {1});
				display.setCurrent(alert(SAVED), buildMenu());
				break;
			case LOAD_GAME:
				// A new game is started first and the saved record is then loaded over it, so a
				// failed load leaves the new game in play.
				canvas.startGame(0, gauge);
				try
				{
					canvas.loadGame(read(2), gauge);
				}
				catch (Exception e)
				{}
				display.setCurrent(alert(LOADED), canvas);
				break;
			case SOUND:
				canvas.setSound(!canvas.getSound());
				showMenu();
				break;
			case VIBRATE:
				canvas.setVibrate(!canvas.getVibrate());
				showMenu();
				break;
			case LIGHTS:
				lights = !lights;
				canvas.setLights(lights);
				showMenu();
				break;
			case EXIT:
				destroyApp(true);
				notifyDestroyed();
				break;
		}
	}

	private void showMenu()
	{
		// Keeps the cursor on the same row across rebuilds, unless the new menu is shorter.
		// buildMenu replaces menu, so size here is the new list's.
		int selected = menu == null ? 0 : menu.getSelectedIndex();
		display.setCurrent(buildMenu());
		if (selected < menu.size()) menu.setSelectedIndex(selected, true);
	}

	private List buildMenu()
	{
		String[] t = canvas.langT;
		String s = "00000" + highScore();
		menu = new List(t[HIGH_SCORE] + " " + s.substring(s.length() - 5), List.IMPLICIT);
		int n = 0;
		// At most nine rows: three while playing, New game, Load game if there is a save, and four
		// more.
		if (playing)
		{
			items[n++] = CONTINUE;
			items[n++] = PAUSE;
			items[n++] = SAVE_GAME;
		}
		items[n++] = NEW_GAME;
		byte[] saved = read(3);
		// Load game needs record 3 to exist with 1 as its first byte; a missing store or record
		// reads as null.
		if (saved != null && saved[0] == 1) items[n++] = LOAD_GAME;
		items[n++] = SOUND;
		items[n++] = VIBRATE;
		items[n++] = LIGHTS;
		items[n++] = EXIT;
		for (int i = 0; i < n; i++)
		{
			String label = t[items[i]];
			if (items[i] == SOUND) label += ": " + t[canvas.getSound() ? ON : OFF];
			if (items[i] == VIBRATE) label += ": " + t[canvas.getVibrate() ? ON : OFF];
			if (items[i] == LIGHTS) label += ": " + t[lights ? ON : OFF];
			menu.append(label, null);
		}
		menu.setCommandListener(this);
		return menu;
	}

	private Alert alert(int text)
	{
		Alert a = new Alert(null, canvas.langT[text], null, AlertType.INFO);
		a.setTimeout(1500);
		return a;
	}

	private void loadText()
	{
		try
		{
			InputStream in = getClass().getResourceAsStream("/lang.txt");
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// The resource is read to its end one byte at a time.
			for (int b = in.read(); b != -1; b = in.read()) out.write(b);
			in.close();
			canvas.langA = out.toByteArray();

			String text = new String(canvas.langA, "UTF-8");
			Vector lines = new Vector();
			int start = 0;
			// A line is kept only when a '\n' ends it, so text after the last newline does not
			// become a line, and a '\r' before a newline stays in its line.
			for (int end = text.indexOf('\n'); end != -1; end = text.indexOf('\n', start))
			{
				lines.addElement(text.substring(start, end));
				start = end + 1;
			}
			canvas.langT = new String[lines.size()];
			lines.copyInto(canvas.langT);
		}
		catch (Exception e)
		{}
	}

	private int highScore()
	{
		byte[] data = read(1);
		int score = 0;
		// Only a five-byte record is read, as ASCII digits, so "00080" gives 80 and anything else
		// counts as 0.
		for (int i = 0; data != null && data.length == 5 && i < 5; i++) score = score * 10 + data[i] - '0';
		return score;
	}

	private byte[] read(int id)
	{
		try
		{
			// Opened with create set to false, so reading never makes the store, and a missing
			// store or record gives null.
			RecordStore rs = RecordStore.openRecordStore(STORE, false);
			byte[] data = rs.getRecord(id);
			rs.closeRecordStore();
			return data;
		}
		catch (Exception e)
		{
			return null;
		}
	}

	private void write(int id, byte[] data)
	{
		try
		{
			RecordStore rs = RecordStore.openRecordStore(STORE, true);
			while (rs.getNumRecords() < 3) rs.addRecord(new byte[] {0}, 0, 1);
			rs.setRecord(id, data, 0, data.length);
			rs.closeRecordStore();
		}
		catch (Exception e)
		{}
	}
}
