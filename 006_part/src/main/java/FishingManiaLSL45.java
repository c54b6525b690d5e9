/*
 * Runs a fishing game as a MIDlet on a Siemens handset. The MIDlet builds four melodies, then a
 * game canvas that loads every image into the MIDlet's fields along with a back buffer, and it
 * starts a thread on that canvas. The thread loops forever, calling updateState for the current
 * state; each call draws one frame into the back buffer and asks for a repaint, and paint then
 * copies the buffer to the screen. Key presses change the state, the popup menu and the casting
 * cursor, so the loop and the key handlers share the same state fields. A second canvas shows text
 * pages and a top-five catch table kept in a record store, and the menu switches the display
 * between the two canvases.
 */
import com.siemens.mp.game.Melody;
import com.siemens.mp.game.MelodyComposer;
import com.siemens.mp.game.Vibrator;

import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;

/**
 * Holds resources shared by both canvases: the random source, all images, the back buffer and its
 * Graphics, the fish names and the melodies. The nested canvases reach them through the app
 * reference they are given.
 */
public class FishingManiaLSL45 extends MIDlet {

	/**
	 * Points to this instance once the constructor ends; exitApp uses it to destroy and leave the
	 * MIDlet.
	 */
	FishingManiaLSL45 midlet;
	Display display;
	GameCanvas gameCanvas;

	/**
	 * Shared by randomRange and randomInt, so every random choice in the game draws from one
	 * sequence.
	 */
	Random random = new Random();
	Image logoImage; /* Main title logo image */
	Image menuImage; /* Game menu image */
	Image areaImage; /* Venue selection image */
	Image[] areaImages; /* Game venues images array */
	Image[] pullImages;
	Image[] multiImages;
	Image[] pointImages; /* Game cast points images array */
	Image targetImage; /* Target proper image */
	Image fishImage; /* Fish image used in target */
	Image tImage;
	Image[] fishImages; /* Fish Image used for caugth images array */
	Image fish99Image;
	Image splashLogo; /* Splash logo image */
	Image resultImage; /* Fish result image */
	Image successImage; /* Successful catch image */
	Image failImage; /* Not successful catch image */
	/**
	 * Off-screen image the game canvas draws every frame into; GameCanvas.paint only copies it to
	 * the screen, so half-drawn frames are not shown.
	 */
	Image backBuffer; /* Back buffer image */

	/**
	 * Obtained once in the GameCanvas constructor and used by all of its draw methods.
	 */
	Graphics graphics; /* Graphics of the back buffer */

	/**
	 * Index order matters: fishImages, the weight table in startFishing and the saved scores all
	 * use these positions. Indices from 8 up are special catches that get no weight caption and
	 * are not saved.
	 */
	String[] fishNames = { "Crucian Carp", "Carp", "Catfish", "Barbel", "Chub",
			"Bream", "Snakehead", "Salmon", "Girl", "Mermaid", "Shoe", "Can" };

	private Melody introMelody;
	private Melody winMelody;
	private Melody loseMelody;
	private Melody reelMelody;

	/**
	 * Notes and durations are parallel arrays with one duration per note. createMelody pairs them
	 * by index, so each durations array must be at least as long as its notes array.
	 */
	int[] introNotes = { 43, 48, 48, 48, 52, 48, 48, 48, 48, 47, 48, 50, 50, 52,
			52, 48, 48, 50, 52, 55, 55, 53, 52, 50, 52, 52, 50, 48, 47, 45, 45,
			47, 45, 47, 48, 50, 47, 48, 48, 48 };
	int[] introDurations = { 3, 3, 3, 3, 3, 3, 3, 3, 4, 3, 4, 3, 4, 4, 2, 4, 4,
			4, 4, 3, 4, 4, 3, 3, 3, 4, 4, 3, 3, 3, 4, 4, 4, 4, 4, 4, 3, 4, 4, 2 };
	int[] winNotes = { 48, 43, 48, 50, 48, 50, 55, 55 };
	int[] winDurations = { 3, 3, 3, 3, 3, 3, 2, 1 };
	int[] loseNotes = { 57, 52, 50, 48, 47, 45 };
	int[] loseDurations = { 3, 3, 2, 2, 2, 1 };
	int[] reelNotes = { 52, 50, 49, 47, 50, 49, 47, 45, 47, 45, 44, 42, 40, 45 };
	int[] reelDurations = { 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 2, 2 };

	/* Creates the melodies, the display and the game canvas, and starts
	 * the game thread.
	 */

	public FishingManiaLSL45() {

		// The third argument is the tempo in beats per minute; each melody is built once and
		// played again on demand.
		introMelody = createMelody(introNotes, introDurations, 150);
		winMelody = createMelody(winNotes, winDurations, 180);
		loseMelody = createMelody(loseNotes, loseDurations, 120);
		reelMelody = createMelody(reelNotes, reelDurations, 180);

		display = Display.getDisplay(this); /* Initialize display */
		gameCanvas = new GameCanvas(this); /* Initialize game canvas */
		midlet = this;
		// The game loop may start before startApp shows the canvas; until then it only draws into
		// the back buffer and requests repaints.
		new Thread(gameCanvas).start(); /* run game canvas thread */
	}

	/**
	 * Builds a melody by appending each note with its duration at the given tempo. If the composer
	 * rejects any note, the whole melody is dropped and null is returned instead of a partial
	 * tune.
	 */
	public Melody createMelody(int[] n, int[] d, int bpm) {
		MelodyComposer melodyComposer = new MelodyComposer();
		melodyComposer.setBPM(bpm);

		try {
			for (int i = 0; i < n.length; i++) {
				melodyComposer.appendNote(n[i], d[i]);
			}
		} catch (Exception e) {
			return null;
		}
		return melodyComposer.getMelody();
	}

	/* Signals that the midlet must be destroyed. */
	public void destroyApp(boolean unconditional) {

	}

	/* Signals that the midlet has to stop itself */
	public void pauseApp() {

	}

	/* Called when the midlet is started; shows the game canvas. */
	public void startApp() throws MIDletStateChangeException {

		// Each call, including one after a pause, brings the game canvas to the front.
		display.setCurrent(gameCanvas);
	}

	/* Canvas that shows scrolling text pages and the high score table. */
	static class ScoresScreen extends Canvas {
		/* Defined the width and height of the canvas */
		int width;
		int height;
		/**
		 * Chooses the page; the exact text "Scores" switches showScreen, paint and the number keys
		 * to the score table logic.
		 */
		String title;
		/**
		 * Lines currently shown; for the score table they are rebuilt from records on every
		 * showScreen call.
		 */
		String[] lines;
		/**
		 * Index of the first visible line; paint shows five lines from here.
		 */
		int scrollOffset;
		/**
		 * Five rows of {rank, weight padded to three characters, fish index as text}; a row whose
		 * third cell holds emptyMarker is an unused slot.
		 */
		String[][] records;
		/**
		 * Stored in the fish cell of unused slots and found again with indexOf, so the saved text
		 * after the three weight characters still matches it on load.
		 */
		String emptyMarker;
		/**
		 * Stays -1; addScore uses it as the weight of empty slots, which any positive weight
		 * beats.
		 */
		int selectedRow;
		/**
		 * Name of the store that holds one record per table row at IDs 1 to 5.
		 */
		String recordStoreName;
		RecordStore recordStore;
		/**
		 * True while one catch is drawn full-screen instead of the table; key -4 clears it before
		 * leaving the screen.
		 */
		boolean showingDetail;
		/**
		 * Row of records shown in the detail view, 0 to 4.
		 */
		int detailRow;
		private final FishingManiaLSL45 app;

		public ScoresScreen(FishingManiaLSL45 app) {
			this.app = app;
			scrollOffset = 0;
			emptyMarker = " - - - ";
			selectedRow = -1;
			recordStoreName = "FishManiaa";
			recordStore = null;
			showingDetail = false;
			detailRow = 1;

			// Defaults shown until a record store is read: ranks 1 to 5, with empty weight and
			// fish cells.
			records = new String[5][3];

			for (int n = 0; n < records.length; ++n) {
				records[n][0] = "" + (n + 1);
				records[n][1] = emptyMarker;
				records[n][2] = emptyMarker;

			}

			this.width = getWidth();
			this.height = getHeight();
		}

		/**
		 * Resets scrolling and the detail view. It then either uses the given text or, for the
		 * title "Scores", reloads the store and ignores text, so null is allowed for that title.
		 */
		void showScreen(String title, String[] text) {
			this.title = title;
			scrollOffset = 0;
			showingDetail = false;
			if (title.equals("Scores")) {
				loadScores();
			}

			if (title.equals("Scores")) {
				// Each row takes two slots, a name line and a weight line. An empty row gets its
				// rank-and-marker line plus a bare marker line that is dropped below, so texts
				// counts 1 for an empty row and 2 for a filled one.
				String[] scores = new String[2 * records.length];
				int texts = 0;
				for (int i = 0; i < records.length; i++) {
					if (records[i][2].indexOf(emptyMarker) >= 0) {
						scores[(2 * i)] = (records[i][0] + ". " + records[i][2]);

						scores[(2 * i + 1)] = emptyMarker;
						texts++;
					} else {
						// The fish cell holds an index into fishNames; trim drops the padding
						// before parsing.
						scores[(2 * i)] = (records[i][0] + ". " + app.fishNames[Integer
								.parseInt(records[i][2].trim())]);

						scores[(2 * i + 1)] = ("                 "
								+ records[i][1] + "lbs");

						texts += 2;
					}
				}

				// Keeps every line except the bare marker lines. Example: with row 1 filled and
				// rows 2 to 5 empty, the 10 slots become 6 kept lines.
				String[] newScores = new String[texts];
				int n = 0;
				for (int i = 0; i < scores.length; i++) {
					if (!scores[i].equals(emptyMarker)) {
						newScores[n++] = scores[i];
					}

				}

				this.lines = newScores;
			} else {
				this.lines = text;
			}
		}

		/* display the canvas and its text lines */
		public void paint(Graphics g) {

			Font font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD,
					Font.SIZE_MEDIUM);
			/* paint the background white */

			g.setColor(0x00FFFFFF);
			g.fillRect(0, 0, width, height);

			/* Either the selected catch in detail or the title and text lines */
			if ((title.trim().equals("Scores")) && (showingDetail)) {
				// Detail view: the stored fish image sits 9 pixels above centre, with its name and
				// weight written beneath it.
				int len = 0;

				int n = 0;
				Image img = app.fishImages[Integer
						.parseInt(records[detailRow][2].trim())];
				int titleX = ((getWidth() / 2)); /* Image x-point */
				int titleY = ((getHeight() / 2) - 9); /* Image y-point */
				g
						.drawImage(img, titleX, titleY, Graphics.HCENTER
								| Graphics.VCENTER);

				g.setColor(0);

				g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN,
						Font.SIZE_SMALL));
				String str = app.fishNames[Integer
						.parseInt(records[detailRow][2].trim())]
						+ records[detailRow][1] + "lbs";
				// Sums the per-character widths of the bold medium font to centre the caption on x
				// 48; the caption itself is drawn in the small plain font set above.
				for (int n1 = 0; n1 < str.length(); n1++) {
					len += font.stringWidth(str.substring(n1, n1 + 1));
				}
				// Anchor 20 is TOP | LEFT, so x is the left edge after centring.
				g.drawString(str, 48 - (len / 2), 45, 20);
			} else {
				/* black for the title */
				g.setColor(0x00000000);
				g.setFont(font);
				g.drawString(this.title, 2, 1, Graphics.LEFT | Graphics.TOP);
				g.drawLine(0, 12, width - 1, 12);

				/* Smaller font for the text lines */
				Font contentFont = Font.getFont(Font.FACE_MONOSPACE,
						Font.STYLE_PLAIN, Font.SIZE_SMALL);
				g.setFont(contentFont);

				/* Draw up to five text lines from the scroll offset */
				for (int disp = scrollOffset; disp < scrollOffset + 5; disp++) {
					// Guards the last page, where fewer than five lines remain.
					if (disp < lines.length) {
						g.drawString(lines[disp], 0, 14 + (disp - scrollOffset)
								* 12, Graphics.LEFT | Graphics.TOP);
					}
				}
				/* Draw scroll bar */
				g.drawLine(width - 2, 12, width - 2, height);
				// Pixel step per line for the scroll thumb. With 6 lines on a canvas 80 pixels
				// high the step is 13, so offset 2 puts the 8-pixel thumb at y 38.
				int topPosition = (getHeight() / lines.length);
				g.fillRect(width - 3, 12 + (scrollOffset * topPosition), 3, 8);
				g.setColor(0x00FFFFFF);
				/* Fill rectangle inside the scroll bar */
				g.fillRect(width - 2, 12 + (scrollOffset * topPosition), 1, 8);
			}
			/* black box with the 'OK' label */
			g.setColor(0x00000000);
			g.fillRect(width - 40, height - 12, 40, 12);

			g.setColor(0x00FFFFFF);
			g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD,
					Font.SIZE_MEDIUM));
			g.drawString("OK", width - 20, height - 11, Graphics.TOP
					| Graphics.HCENTER);
		}

		protected void keyPressed(int keyCode) {

			int actions = getGameAction(keyCode);
			/* Key -4 leaves the detail view or returns to the game canvas */
			if (keyCode == -4) {
				// In the detail view, the first press of -4 returns to the table; otherwise it
				// hands the display back to the game canvas. The return skips both scrolling and
				// the number keys.
				if (!showingDetail) {
					app.display.setCurrent(app.gameCanvas);
				} else {
					showingDetail = false;
					repaint();

				}

				return;

			}

			// Game actions 1 and 6 are Canvas.UP and Canvas.DOWN.
			switch (actions) {

			case 1: /* up */

				/* Stop at the first line */

				--scrollOffset;
				if (scrollOffset < 0) {
					scrollOffset = 0;
				}

				repaint();
				break;
			case 6:
				/* Down */

				scrollOffset += 1;
				// Down stops once the last line is at the top, so the offset never exceeds
				// lines.length - 1.
				if (scrollOffset >= lines.length - 1) {
					scrollOffset = (lines.length - 1);
				}
				repaint();
				break;
			}
			actions = keyCode > 0 ? keyCode : actions;
			if ((title.trim().equals("Scores")) && (keyCode >= KEY_NUM1)
					&& (keyCode <= KEY_NUM5)) {
				// KEY_NUM1 is 49, so keys 1 to 5 select rows 0 to 4; picking an empty row keeps
				// the table view.
				if (records[keyCode - 49][2].indexOf(emptyMarker) >= 0) {
					showingDetail = false;
					detailRow = 0;
				} else {
					detailRow = keyCode - 49;
					showingDetail = true;

				}
				repaint();
			}

		}

		/**
		 * Opens the store, creating it if absent, and reads records 1 to 5 into rows 0 to 4. Any
		 * exception, such as a record not yet written, silently ends the loop and leaves the rows
		 * read so far beside the earlier contents.
		 */
		public void loadScores() {
			try {
				recordStore = RecordStore.openRecordStore(recordStoreName, true);
				for (int i = 0; i < records.length; i++) {

					records[i][0] = ("" + (i + 1));

					String record = new String(recordStore.getRecord(i + 1));

					// The first three characters are the padded weight and the rest is the fish
					// index or emptyMarker, matching the layout saveScores writes.
					records[i][1] = record.substring(0, 3);
					records[i][2] = record.substring(3, record.length());
				}

				recordStore.closeRecordStore();
			} catch (Exception e) {
			}
		}

		/**
		 * Inserts a catch into the top-five table, kept in descending order, and saves it; weights
		 * of 0 or less are ignored. The table is reloaded first so the insertion works on what is
		 * stored.
		 */
		public void addScore(int index, int points) {
			if (points <= 0) {
				return;

			}

			int[] tempPoints = new int[5];
			int[] tempIndex = new int[5];

			loadScores();
			for (int i = 0; i < records.length; i++) {

				// Empty slots get weight -1 (selectedRow), so any positive weight outranks them.
				if (records[i][2].indexOf(emptyMarker) >= 0) {

					tempPoints[i] = selectedRow;
					tempIndex[i] = selectedRow;
				} else {

					tempPoints[i] = Integer.parseInt(records[i][1].trim());
					tempIndex[i] = Integer.parseInt(records[i][2].trim());
				}
			}

			// One insertion pass: when the carried weight beats a slot, it takes that slot and the
			// displaced entry is carried on down. Example: weights 20, -1, -1, -1, -1 plus 30 give
			// 30, 20, -1, -1, -1; once all slots are filled the fifth entry falls off. A tie keeps
			// the older entry higher.
			for (int i = 0; i < tempPoints.length; i++) {

				if (points > tempPoints[i]) {

					int oldValue = tempPoints[i];
					int oldIndex = tempIndex[i];
					tempPoints[i] = points;
					tempIndex[i] = index;
					points = oldValue;
					index = oldIndex;

				}
			}

			// Slots still at -1 are written back as empty; formatWeight turns -1 into " -1", which
			// loadScores reads back as the weight of an empty row.
			for (int i = 0; i < tempPoints.length; i++) {
				if (tempPoints[i] == selectedRow) {

					records[i][1] = formatWeight("" + selectedRow);
					records[i][2] = emptyMarker;
				} else {

					records[i][1] = formatWeight("" + tempPoints[i]);
					records[i][2] = ("" + tempIndex[i]);
				}
			}
			saveScores();
		}

		/* Since we only have space for three lbs lets pad or trim the str to three */
		public String formatWeight(String points) {
			// Pads on the left or cuts to three characters so the weight fits the fixed-width
			// prefix of a saved record: 7 becomes "  7", 42 becomes " 42" and 1234 becomes "123".
			int len = points.length();
			if (len <= 1) {

				return ("  " + points);
			}

			if (len <= 2) {

				return (" " + points);
			}

			if (len > 3) {

				String stripedPoints = points.substring(0, 3);
				return stripedPoints;
			}
			return points;

		}

		/**
		 * Writes each row to records 1 to 5 as its weight followed by its fish cell. Exceptions
		 * are swallowed, so a failed save leaves the table changed in memory while the store is
		 * unchanged or only partly written.
		 */
		public void saveScores() {
			try {
				recordStore = RecordStore.openRecordStore(recordStoreName, true);
				// Record IDs below the next free ID already exist and are overwritten; from that
				// ID on, rows are added. On a new store the next ID is 1, so all five rows are
				// added and take IDs 1 to 5.
				int lastID = recordStore.getNextRecordID();
				for (int i = 1; i <= 5; i++) {
					if (i >= lastID) {

						byte[] pointsBytes = (records[(i - 1)][1] + records[(i - 1)][2])
								.getBytes();
						recordStore.addRecord(pointsBytes, 0, pointsBytes.length);
					} else {
						byte[] pointsBytes = (records[(i - 1)][1] + records[(i - 1)][2])
								.getBytes();
						recordStore.setRecord(i, pointsBytes, 0, pointsBytes.length);
					}

				}

				recordStore.closeRecordStore();

			} catch (Exception e) {
			}
		}
	}

	/**
	 * Game canvas with its loop: state picks which draw method runs each frame, keyPressed moves
	 * between states, and the back buffer in app carries each frame to paint.
	 */
	static class GameCanvas extends Canvas implements Runnable {
		/**
		 * Holds one of the state constants; updateState switches on their numeric values directly,
		 * so the two must stay in step.
		 */
		int state; /* The current state of the application */
		public final int stateIntro = 10;
		public final int stateTitle = 20;
		public final int stateGameMenu = 30;
		public final int stateVenue = 40;

		public final int stateCasting = 55;
		public final int stateFail = 60;
		public final int stateSuccess = 70;
		public final int stateFishShown = 80;
		public final int stateEnd = 90;

		/**
		 * Catching the fish at this index leads on to the end screen; fish at this index or above
		 * are not saved as scores.
		 */
		public final int specialFishIndex = 8;

		public final int indexZero = 0;
		public final int indexOne = 1;
		public final int indexTwo = 2;
		public final int indexThree = 3;

		public final int vibrateDuration = 300;

		public final int menuX = 75; /* Menu x-point */
		public final int menuY = 64; /* Menu y-point */
		public final int minX = 7;
		public final int maxX = 74;
		public final int minY = 7;
		public final int maxY = 71;
		public final int startX = 42;
		public final int startY = 40;
		public final int pauseDelay = 500;
		public final int shortDelay = 200;
		/**
		 * pullPower window for a valid strike, set per difficulty by startFishing; it gets
		 * narrower as difficulty rises.
		 */
		int pullLimit = 5;
		int negativePullLimit = -5;
		/**
		 * Number of centre hits needed to land the fish; startFishing sets it from the fish's
		 * weight.
		 */
		int hitsNeeded = 3;
		int canvasWidth; /* Canvas width */
		int canvasHeight; /* Canvas height */

		/**
		 * Per-cast counters updated by updateCasting; three misses fail the cast, and the fail and
		 * success screens reset both counters.
		 */
		int missCount;
		int hitCount;
		int cursorX;
		int cursorY;
		int areaIndex;
		int pointIndex;
		/**
		 * Flips on every venue frame so the animation images and the wave pattern alternate
		 * between two phases.
		 */
		boolean animFrame;
		boolean casting;
		/**
		 * Countdown started at 40 to 69 when a cast point is chosen; it falls by one on each
		 * unpaused venue frame.
		 */
		int pullPower;
		int jitterY;
		int jitterX;
		int fishIndex;
		int fishWeight;
		/**
		 * Sleep between loop frames in ms: 150 during the intro, 500 on the title, and 200 from
		 * the game menu onward.
		 */
		int frameDelay = 150; /* delay between frames */
		/**
		 * Counts loop frames and is capped at 22 by run; drawIntro uses it to type out the splash
		 * text.
		 */
		int introTick;
		boolean blink; /* menu option blink */
		boolean soundOn = true;
		boolean vibrationOn = true;
		boolean paused;
		/**
		 * Ranges from 0 to 3 and is rerolled on every key press in the game menu. It sets the
		 * strike window, the weight bonus and the wave size.
		 */
		int difficulty;

		/**
		 * Rows of menu actions, each ending in -1: row 1 is the main menu, row 2 the in-game menu
		 * and row 3 the paused menu. Each value is a case of handleMenuAction.
		 */
		byte[][] menuTable = {
				{ -1 },

				{ 1, 2, 4, 6, 7, 8, 14, 13, 0, -1 },

				{ 10, 11, 4, 6, 12, 13, 15, -1 },

				{ 9, 11, 4, 6, 12, 13, -1 } };

		/**
		 * Working copy of the current menu row, filled by setMenu; slots 2 and 3 are rewritten
		 * whenever sound or vibration is toggled.
		 */
		byte[] menuAction = { -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1 };

		String[] menuLabels = { "Start game", "Scores", "Objective",
				"Sound on", "Sound off", "Vibrator on", "Vibrator off",
				"Controls", "Tip", "Resume", "Pause", "Restart",
				"Back to menu", "Exit", "Credits", "Resume", "Continue" };

		String[] objectiveText = { "Ever wanted to go ", "for a quiet ",
				"morning's fishing. ", "Whilst sitting on ",
				"the bus? ", "Well now you can ", "with Fishing Mania.",
				"You can choose ", "where to fish and", "then cast your ",
				"line in. If you're ", "lucky you can ", "catch a monster;",
				"no fisherman's ", "tale there. ", "Once you've ",
				"hooked the fish ", "the fun starts as ",
				"you keep the fish ", "in the cross hairs ",
				"on your screen to ", "win." };
		String[] controlsText = { "1,2,3, and 4 : ", "  Choose Venue ",
				"1 to 6 : ", " Choose Cast Point", "5 : Pull up (Strike) ",
				"  and Restart", "2,4,6 and 8 : ", "  Casting Control ",
				"Left,Right,Up,Down" };

		String[] creditsText = { "Gamevox:", "eng.gamevox.example", "Pelican-Soft:",
				"www.pelican-soft", ".example" };

		String[] tipText = { "If you want to ", "catch larger fish, ",
				"please visit high ", "water(after rain). ",
				"Remember larger ", "fish more difficult",
				"it is to control. " };

		private MenuPopup menu;
		byte menuCursor;
		byte menuCount;

		ScoresScreen scoresScreen;
		private final FishingManiaLSL45 app;

		/**
		 * Loads every image into the MIDlet's fields, creates the back buffer, the menu and the
		 * score canvas, and starts in the intro state. Load failures are swallowed, so any field
		 * after the failing image stays unset.
		 */
		public GameCanvas(FishingManiaLSL45 app) {
			this.app = app;
			canvasWidth = getWidth();
			canvasHeight = getHeight();

			try {
				app.splashLogo = Image.createImage("/ldc.png");
				app.logoImage = Image.createImage("/logo.png");
				app.menuImage = Image.createImage("/menu.png");
				app.areaImage = Image.createImage("/area.png");
				app.areaImages = new Image[4];

				for (int n = 1; n <= 4; n++) {
					if (n == 2) {
						app.areaImages[(n - 1)] = Image.createImage("/area_" + (n) + ".png");
					} else {
						app.areaImages[(n - 1)] = Image.createImage("/area_" + (n) + ".png");
					}
				}

				app.pullImages = new Image[2];
				app.multiImages = new Image[2];
				for (int n = 1; n <= 2; n++) {
					app.pullImages[(n - 1)] = Image.createImage("/pul_" + (n) + ".png");
					app.multiImages[(n - 1)] = Image.createImage("/mul_" + (n) + ".png");
				}
				app.pointImages = new Image[6];
				for (int n = 1; n <= 6; n++) {
					app.pointImages[(n - 1)] = Image.createImage("/point_" + (n) + ".png");
				}

				app.targetImage = Image.createImage("/Ttarget.png");

				app.fishImage = Image.createImage("/fish.png");

				app.tImage = Image.createImage("/T.png");
				app.fishImages = new Image[12];

				for (int n = 1; n <= 12; n++) {
					app.fishImages[(n - 1)] = Image.createImage("/f_" + (n) + ".png");
				}

				app.fish99Image = Image.createImage("/f_99.png");

				app.resultImage = Image.createImage("/result.png");
				app.successImage = Image.createImage("/success.png");
				app.failImage = Image.createImage("/fail.png");

				// Sized to the canvas so paint can copy it at 0, 0.
				app.backBuffer = Image.createImage(canvasWidth, canvasHeight);
			} catch (Exception e) {
			}

			menu = new MenuPopup(menuLabels);

			// The main menu is loaded first because the title screen is where the menu first
			// opens.
			setMenu(1);

			scoresScreen = new ScoresScreen(app);
			app.graphics = app.backBuffer.getGraphics();
			state = stateIntro;

		}

		/**
		 * Runs one frame of the current state by drawing into the back buffer and requesting a
		 * repaint. The case labels are the numeric values of the state constants.
		 */
		public void updateState() {
			switch (state) {
			case 10:
				drawIntro();
				repaint();
				break;

			case 20:
				frameDelay = 500;
				drawTitleScreen();
				repaint();
				break;

			case 30:
				frameDelay = 200;
				drawGameMenu();
				repaint();
				break;

			case 40:
				drawVenueScreen();
				repaint();
				break;
			case 55:
				updateCasting();
				repaint();
				break;
			case 60:
				// drawFailScreen zeroes missCount, so the flag is read first. Only the first fail
				// frame after a casting loss pauses for pauseDelay; a fail from the pull
				// countdown, where missCount is 0, does not.
				boolean missed = missCount != 0;
				drawFailScreen();
				repaint();
				if (missed) {
					sleep(pauseDelay);
				}
				break;
			case 70:
				// Same ordering as the fail case: the 2.5 s hold happens only on the first success
				// frame, before the counters are cleared.
				boolean hit = hitCount != 0;
				drawSuccessScreen();
				repaint();
				if (hit) {
					sleep(2500);
				}
				break;
			case 80:
				drawFishCaught();
				repaint();
				break;
			case 90:
				drawEndScreen();
				repaint();
				break;
			}
		}

		/**
		 * Each screen draws this last, so the popup lies over the pause overlay.
		 */
		public void drawMenu() {
			if (menu.isVisible()) {
				menu.paint(app.graphics, menuCursor, menuCount,
						menuAction);
			}
		}

		public void drawFishCaught() {
			clearScreen();
			app.graphics.drawImage(app.resultImage, 0, 0, Graphics.LEFT
					| Graphics.TOP);
			// Special catches are drawn centred with no caption; ordinary fish sit 9 pixels
			// higher, with their name and weight underneath.
			if (fishIndex >= specialFishIndex) {
				app.graphics.drawImage(app.fishImages[fishIndex], canvasWidth / 2,
						canvasHeight / 2, Graphics.HCENTER
								| Graphics.VCENTER);
			} else {
				app.graphics.drawImage(app.fishImages[fishIndex], canvasWidth / 2,
						(canvasHeight / 2) - 9, Graphics.HCENTER
								| Graphics.VCENTER);
				app.graphics.setColor(0);
				app.graphics.setFont(Font.getFont(Font.FACE_MONOSPACE,
						Font.STYLE_PLAIN, Font.SIZE_SMALL));
				app.graphics.drawString(app.fishNames[fishIndex] + fishWeight
						+ " lbs", 48, 61, Graphics.HCENTER | Graphics.TOP);
			}
			drawPauseOverlay();
			drawMenu();
		}

		/**
		 * Shown after the fish at specialFishIndex has been displayed; key 5 returns to the venue.
		 */
		public void drawEndScreen() {
			clearScreen();
			app.graphics.setColor(0x00000000);
			app.graphics.drawRect(0, 0, canvasWidth - 1, canvasHeight - 1);
			app.graphics.drawRect(2, 2, canvasWidth - 5, canvasHeight - 5);
			app.graphics.drawImage(app.fish99Image, canvasWidth / 2,
					canvasHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
			drawPauseOverlay();
			drawMenu();
		}

		/**
		 * Called on key 5 at the success screen. Only ordinary fish, at indices below 8, go to the
		 * score table, with their weight as the score.
		 */
		public void recordCatch() {
			if (soundOn) {
				app.reelMelody.play();
			}
			if (fishIndex < specialFishIndex) {
				scoresScreen.addScore(fishIndex, fishWeight);
			}
		}

		/**
		 * Besides drawing, this ends the cast: clearing casting sends the venue back to cast-point
		 * choice, and the counters start from zero on the next cast.
		 */
		public void drawFailScreen() {
			clearScreen();
			app.graphics.drawImage(app.failImage, 0, 0, Graphics.LEFT | Graphics.TOP);
			drawPauseOverlay();
			drawMenu();
			casting = false;
			hitCount = 0;
			missCount = 0;
		}

		public void drawSuccessScreen() {
			clearScreen();
			app.graphics.drawImage(app.successImage, 0, 0, Graphics.LEFT
					| Graphics.TOP);
			drawPauseOverlay();
			drawMenu();
			casting = false;
			hitCount = 0;
			missCount = 0;
		}

		/**
		 * Draws the venue with its animated sprites and waves, then either the six cast-point
		 * numbers or the active cast, and runs the pull-up countdown.
		 */
		public void drawVenueScreen() {
			clearScreen();
			app.graphics.drawImage(app.areaImages[areaIndex], 56, 0, Graphics.LEFT
					| Graphics.TOP);
			int offsetFrame = 0;
			// Toggled before drawWavesForLevel runs, so the waves use the new phase.
			if (animFrame) {
				offsetFrame = 0;
				animFrame = false;
			} else {
				offsetFrame = 1;
				animFrame = true;
			}

			app.graphics.drawImage(app.pullImages[offsetFrame], 19, 30, Graphics.LEFT
					| Graphics.TOP);
			app.graphics.drawImage(app.pullImages[offsetFrame], 9, 6, Graphics.LEFT
					| Graphics.TOP);
			app.graphics.drawImage(app.pullImages[offsetFrame], 40, 10, Graphics.LEFT
					| Graphics.TOP);
			app.graphics.drawImage(app.pullImages[offsetFrame], 15, 55, Graphics.LEFT
					| Graphics.TOP);
			app.graphics.drawImage(app.pullImages[offsetFrame], 43, 55, Graphics.LEFT
					| Graphics.TOP);

			app.graphics.drawImage(app.multiImages[offsetFrame], 6, 4, Graphics.LEFT
					| Graphics.TOP);
			app.graphics.drawImage(app.multiImages[offsetFrame], 30, 7, Graphics.LEFT
					| Graphics.TOP);
			app.graphics.drawImage(app.multiImages[offsetFrame], 55, 3, Graphics.LEFT
					| Graphics.TOP);
			app.graphics.drawImage(app.multiImages[offsetFrame], 3, 35, Graphics.LEFT
					| Graphics.TOP);
			app.graphics.drawImage(app.multiImages[offsetFrame], 5, 22, Graphics.LEFT
					| Graphics.TOP);
			app.graphics.drawImage(app.multiImages[offsetFrame], 35, 27, Graphics.LEFT
					| Graphics.TOP);
			app.graphics.drawImage(app.multiImages[offsetFrame], 33, 46, Graphics.LEFT
					| Graphics.TOP);
			app.graphics.drawImage(app.multiImages[offsetFrame], 13, 52, Graphics.LEFT
					| Graphics.TOP);
			app.graphics.drawImage(app.multiImages[offsetFrame], 33, 54, Graphics.LEFT
					| Graphics.TOP);
			app.graphics.drawImage(app.multiImages[offsetFrame], 4, 60, Graphics.LEFT
					| Graphics.TOP);
			app.graphics.drawImage(app.multiImages[offsetFrame], 28, 65, Graphics.LEFT
					| Graphics.TOP);
			app.graphics.drawImage(app.multiImages[offsetFrame], 6, 73, Graphics.LEFT
					| Graphics.TOP);
			app.graphics.drawImage(app.multiImages[offsetFrame], 35, 75, Graphics.LEFT
					| Graphics.TOP);
			app.graphics.drawImage(app.multiImages[offsetFrame], 55, 75, Graphics.LEFT
					| Graphics.TOP);

			drawWavesForLevel();
			if (casting) {
				app.graphics.drawImage(app.pointImages[pointIndex], 0, 0, Graphics.LEFT
						| Graphics.TOP);

				// Paused frames freeze the countdown but still check it.
				if (!paused) {
					pullPower -= 1;
				}
				// Inside the window the player is prompted and the phone vibrates on each frame.
				// Example at difficulty 0 and 200 ms frames: starting from 50, the window opens
				// after 46 frames, about 9 s, and stays open for 10 frames.
				if ((pullPower >= negativePullLimit) && (pullPower < pullLimit)) {
					vibrate();
					for (int n = 0; n < 5; n++) {

						if (n % 2 == 0) {
							app.graphics.setColor(0);
						} else {
							app.graphics.setColor(0x00FFFFFF);
						}

						app.graphics.fillRoundRect(n * 1 + 10, n * 1 + 10,
								canvasWidth - 20 - (n * 1 * 2), canvasHeight
										- 20 - (n * 1 * 2), 10, 10);
					}
					app.graphics.setColor(0);
					app.graphics.setFont(Font.getFont(0, 0, 16));
					app.graphics.drawString("Pull up 5", 22, 35, Graphics.LEFT
							| Graphics.TOP);

				} else if (pullPower < negativePullLimit) {
					// Dropping below the window loses the cast without a strike.
					if (soundOn) {
						app.loseMelody.play();
					}
					vibrate();
					state = stateFail;
				}
			} else {
				// With no cast yet, the numbers mark the six points chosen with keys 1 to 6.
				app.graphics.setColor(0);
				app.graphics.setFont(Font.getFont(0, 1, 8));
				app.graphics.drawChar('1', 10, 68, Graphics.LEFT | Graphics.TOP);
				app.graphics.drawChar('2', 13, 42, Graphics.LEFT | Graphics.TOP);
				app.graphics.drawChar('3', 17, 16, Graphics.LEFT | Graphics.TOP);
				app.graphics.drawChar('4', 33, 59, Graphics.LEFT | Graphics.TOP);
				app.graphics.drawChar('5', 36, 39, Graphics.LEFT | Graphics.TOP);
				app.graphics.drawChar('6', 38, 21, Graphics.LEFT | Graphics.TOP);
			}

			drawPauseOverlay();
			drawMenu();
		}

		public void vibrate() {
			if (vibrationOn) {
				Vibrator.triggerVibrator(vibrateDuration);
			}
		}

		/**
		 * Difficulty 0 draws no waves; difficulties 1 to 3 draw them at scale 3, 2 and 1.
		 */
		public void drawWavesForLevel() {
			switch (difficulty) {
			case 1:
				drawWaves(3);
				break;
			case 2:
				drawWaves(2);
				break;
			case 3:
				drawWaves(1);
				break;
			}
		}

		/**
		 * Draws 30 short slanted lines, six columns by five rows, scaled by size; the offsets
		 * change with animFrame, so alternate frames show the lines in two positions.
		 */
		void drawWaves(int size) {

			int x = 0;
			int y = 0;
			app.graphics.setColor(0);
			for (int n = 1; n < 7; n++) {
				for (int i = 0; i < 5; i++) {

					if (animFrame) {
						x = (n << 4) - (n << i & 7) - 8;
						y = (i << 4) - (i & 7);
					} else {
						x = (n << 4) - 2 - (n >> i & 7);
						y = (i << 4) + 4 - (i & 7);
					}
					app.graphics.drawLine(x * size, y * size + 8,
							x * size + (2 * size), y * size + 12);
				}
			}
		}

		public void drawGameMenu() {
			clearScreen();
			app.graphics.drawImage(app.areaImage, 0, 0, Graphics.LEFT | Graphics.TOP);
			drawPauseOverlay();
			drawMenu();
		}

		/**
		 * Five nested rounded rectangles, each 1 pixel smaller and alternating black and white,
		 * form a ringed box with "Pause" written inside.
		 */
		public void drawPauseOverlay() {
			if (paused) {
				for (int n = 0; n < 5; n++) {

					if (n % 2 == 0) {
						app.graphics.setColor(0);
					} else {
						app.graphics.setColor(0x00FFFFFF);
					}

					app.graphics.fillRoundRect(n * 1 + 10, n * 1 + 20,
							canvasWidth - 20 - (n * 1 * 2), canvasHeight
									- 40 - (n * 1 * 2), 10, 10);
				}
				app.graphics.setColor(0);
				app.graphics.setFont(Font.getFont(0, 0, 16));
				app.graphics.drawString("Pause", 33, 34, Graphics.TOP | Graphics.LEFT);
			}
		}

		/**
		 * Shows the menu when it is open. Otherwise the menu image is drawn on every other frame,
		 * which at 500 ms per frame makes it blink once a second.
		 */
		public void drawTitleScreen() {
			clearScreen();
			/* We draw the logo image */
			app.graphics.drawImage(app.logoImage, 0, 0, Graphics.LEFT | Graphics.TOP);
			if (menu.isVisible()) {
				menu.paint(app.graphics, menuCursor, menuCount,
						menuAction);
			} else {
				if (blink) {
					app.graphics.drawImage(app.menuImage, 75, 64, Graphics.TOP
							| Graphics.LEFT);
					blink = false;
				} else {
					blink = true;
				}
			}
		}

		public void clearScreen() {

			app.graphics.setColor(0x00FFFFFF);
			app.graphics.fillRect(0, 0, getWidth(), getHeight());
		}

		/**
		 * One step of the casting minigame: the fish sprite drifts at random, bounces back 20
		 * pixels when it reaches an edge, and is thrown off when it sits in the centre box. It is
		 * synchronized because both the loop and the movement keys call it.
		 */
		public synchronized void updateCasting() {
			if (!paused) {
				// The edge tests run before the centre test, and only one branch runs per call;
				// these limits equal minX, maxX, minY and maxY.
				if (cursorX <= 7) {

					cursorX += 20;
					missCount += 1;
					vibrate();
				} else if (cursorX >= 74) {
					cursorX -= 20;
					missCount += 1;
					vibrate();
				} else if (cursorY <= 7) {
					cursorY += 20;
					missCount += 1;
					vibrate();
				} else if (cursorY >= 71) {
					cursorY -= 20;
					missCount += 1;
					vibrate();
				}

				else if ((cursorX >= 38) && (cursorX <= 46)
						&& (cursorY >= 36) && (cursorY <= 44)) {

					// A centre hit counts and knocks the fish away: randomInt(-15, 15) yields -15
					// to 14, and randomInt(-20, 20) yields -20 to 19.
					jitterY = randomInt(-15, 15);
					jitterX = randomInt(-20, 20);
					cursorY -= jitterY;
					cursorX -= jitterX;
					hitCount += 1;
					vibrate();
				} else {

					// Elsewhere the fish drifts a few pixels per call, -3 to 2 vertically and -4
					// to 3 horizontally.
					jitterY = randomInt(-3, 3);
					jitterX = randomInt(-4, 4);
					cursorY -= jitterY;
					cursorX -= jitterX;
				}
			}

			app.graphics.drawImage(app.targetImage, 0, 0, Graphics.TOP | Graphics.LEFT);
			app.graphics.drawImage(app.fishImage, cursorX, cursorY, Graphics.HCENTER
					| Graphics.VCENTER);
			app.graphics.drawImage(app.tImage, 42, 40, Graphics.HCENTER | Graphics.VCENTER);
			app.graphics.setColor(0);
			// The hit bar grows upward from y 43 and is full at hitsNeeded; with hitsNeeded 5 and
			// 2 hits it is 44 / 5 = 8 pixels tall.
			app.graphics.fillRect(85, 43 - ((hitCount * 22) / hitsNeeded), 4, (hitCount * 22)
					/ hitsNeeded);
			for (int i = 0; i < missCount; i++) {

				app.graphics.fillRect(96, 22 + i * 8, 2, 4);
			}

			// Three misses fail the cast; otherwise enough hits win it, and each result plays its
			// own melody.
			if (missCount >= 3) {
				state = stateFail;
				if (soundOn) {
					app.loseMelody.play();
				}
				vibrate();
			} else if (hitCount >= hitsNeeded) {
				if (soundOn) {
					app.winMelody.play();
				}
				vibrate();
				state = stateSuccess;
			}
			drawPauseOverlay();
			drawMenu();

		}

		/**
		 * Handles keys in a fixed order and returns after the first rule that applies: intro skip,
		 * exit, opening the menu, running a menu action, menu navigation, then the number keys of
		 * the current state.
		 */
		public void keyPressed(int keyCode) {
			/* Any key during the intro plays the intro melody and shows the title */
			if (state == stateIntro) {
				if (soundOn) {
					app.introMelody.play();
				}
				state = stateTitle;

				return;

			}

			int actions = getGameAction(keyCode);

			/* Key -12 exits the game, except while playing */
			if (keyCode == -12) {
				// Key -12 exits only from the title screen, since every later state is listed
				// here.
				if ((state == stateGameMenu) || (state == stateVenue)
						|| (state == stateCasting) || (state == stateFail)
						|| (state == stateSuccess) || (state == stateFishShown)
						|| (state == stateEnd)) {
					return;
				}
				exitApp();
			}

			/* Key -4 opens the menu, or runs the selected menu entry */
			if (((state == stateTitle) || (state == stateGameMenu)
					|| (state == stateVenue) || (state == stateCasting)
					|| (state == stateFail) || (state == stateSuccess)
					|| (state == stateFishShown) || (state == stateEnd))
					&& (!menu.isVisible()) && (keyCode == -4)) {
				// Opening the menu pauses play; in this handler, key -4 is the only way in, from
				// any state after the intro.
				paused = true;
				menu.setVisible(true);
				repaint();
				return;
			}

			if ((((state == stateTitle) || (state == stateGameMenu)
					|| (state == stateVenue) || (state == stateCasting)
					|| (state == stateFail) || (state == stateSuccess)
					|| (state == stateFishShown) || (state == stateEnd)))
					&& (menu.isVisible()) && (keyCode == -4)) {
				// Unpauses before running the action, so only action 10 leaves the game paused.
				paused = false;
				handleMenuAction(menuAction[menuCursor]);
				repaint();
				return;
			}

			if ((((state == stateTitle) || (state == stateGameMenu)
					|| (state == stateVenue) || (state == stateCasting)
					|| (state == stateFail) || (state == stateSuccess)
					|| (state == stateFishShown) || (state == stateEnd)))
					&& (menu.isVisible()) && (keyCode != -4)) {
				// While the menu is open, other keys only move the cursor, wrapping at both ends,
				// and are not passed on.
				switch (actions) {
				case 1:
					menuCursor -= 1;
					if (menuCursor < 0) {
						menuCursor = (byte) (menuCount - 1);
					}
					break;
				case 6:
					menuCursor += 1;
					if (menuCursor >= menuCount) {
						menuCursor = 0;
					}
					break;
				}
				repaint();
				return;
			}

			// Digit keys have positive codes equal to the KEY_NUM values and are used as they are;
			// other keys fall back to their game action.
			actions = keyCode > 0 ? keyCode : actions;
			if (state == stateGameMenu) {
				switch (actions) {
				case KEY_NUM1:
					areaIndex = 0;
					state = stateVenue;
					break;
				case KEY_NUM2:
					areaIndex = 1;
					state = stateVenue;
					break;
				case KEY_NUM3:
					areaIndex = 2;
					state = stateVenue;
					break;
				case KEY_NUM4:
					areaIndex = 3;
					state = stateVenue;
					break;
				}
				// This runs on every key here, so difficulty is rerolled, 0 to 3, even by keys
				// that do not pick a venue.
				difficulty = randomRange(0, 4);
				return;

			}if ((state == stateVenue) && (!casting)) {
				switch (actions) {
				case KEY_NUM1:
					pointIndex = 0;
					startFishing();
					break;
				case KEY_NUM2:
					pointIndex = 1;
					startFishing();
					break;
				case KEY_NUM3:
					pointIndex = 2;
					startFishing();
					break;
				case KEY_NUM4:
					pointIndex = 3;
					startFishing();
					break;
				case KEY_NUM5:
					pointIndex = 4;
					startFishing();
					break;
				case KEY_NUM6:
					pointIndex = 5;
					startFishing();
					break;
				}
				return;

			}if ((state == stateVenue) && (casting)) {
				switch (actions) {
				// The strike is accepted at both ends of the window, inclusive. It starts the
				// casting minigame with the fish at 34, 20, outside the centre box.
				case KEY_NUM5:
					if ((pullPower >= negativePullLimit)
							&& (pullPower <= pullLimit)) {
						state = stateCasting;
						cursorX = 34;
						cursorY = 20;
					} else {
						if (soundOn) {
							app.loseMelody.play();
						}
						vibrate();
						state = stateFail;
					}
					break;
				}
				return;

			}if (state == stateCasting) {
				switch (actions) {
				case KEY_NUM2:
					moveUp();
					break;
				case KEY_NUM4:
					moveLeft();
					break;
				case KEY_NUM6:
					moveRight();
					break;
				case KEY_NUM8:
					moveDown();
					break;
				}
				return;

			}if (state == stateSuccess) {
				switch (actions) {
				case KEY_NUM5:
					recordCatch();
					state = stateFishShown;
					break;
				}
				return;

			}if ((state == stateFail) || (state == stateFishShown)) {
				// Switches on the raw key code, which equals KEY_NUM5 for key 5.
				switch (keyCode) {
				case KEY_NUM5:
					if ((state == stateFishShown) && (fishIndex == specialFishIndex)) {
						state = stateEnd;
					} else {
						state = stateVenue;
					}
					// Draws the next screen at once instead of waiting for the loop's next frame.
					updateState();
					break;
				}
				return;
			}

			if (state == stateEnd) {
				switch (keyCode) {
				case KEY_NUM5:
					state = stateVenue;
					updateState();
					break;
				}
			}
		}

		/**
		 * Begins a cast: sets the countdown, then the strike window and weight bonus from
		 * difficulty, then rolls the fish and the number of hits it needs.
		 */
		public void startFishing() {
			casting = true;
			// randomRange excludes its upper bound, so this gives 40 to 69.
			pullPower = randomRange(40, 70);
			int tempScore = 0;
			// Bonus ranges by difficulty: 1 to 2, 3 to 5, 6 to 7 and 8 to 10.
			switch (difficulty) {
			case 0:
				pullLimit = 5;
				negativePullLimit = -5;
				tempScore = randomRange(1, 3);
				break;
			case 1:
				pullLimit = 4;
				negativePullLimit = -4;
				tempScore = randomRange(3, 6);
				break;
			case 2:
				pullLimit = 3;
				negativePullLimit = -3;
				tempScore = randomRange(6, 8);
				break;
			case 3:
				pullLimit = 2;
				negativePullLimit = -2;
				tempScore = randomRange(8, 11);
				break;
			}

			// Any of the 12 names, 0 to 11, including the special ones, which get fixed weights.
			fishIndex = randomRange(0, app.fishNames.length);
			switch (fishIndex) {
			case 0:
				fishWeight = randomRange(5, 15);
				break;
			case 1:
				fishWeight = randomRange(5, 30);
				break;
			case 2:
				fishWeight = randomRange(5, 30);
				break;
			case 3:
				fishWeight = randomRange(10, 60);
				break;
			case 4:
				fishWeight = randomRange(10, 60);
				break;
			case 5:
				fishWeight = randomRange(15, 60);
				break;
			case 6:
				fishWeight = randomRange(10, 40);
				break;
			case 7:
				fishWeight = randomRange(50, 110);
				break;
			case 8:
				fishWeight = 90;
				break;
			case 9:
				fishWeight = 60;
				break;
			case 10:
				fishWeight = 15;
				break;
			case 11:
				fishWeight = 5;
				break;
			}
			fishWeight += tempScore;
			// Heavier fish need more hits. Example: index 7 rolled at 80 with a difficulty-2 bonus
			// of 7 weighs 87 and needs 7 hits, while index 0 rolled at 10 plus 1 weighs 11 and
			// needs 4.
			if (fishWeight <= 5) {
				hitsNeeded = 3;
			} else if (fishWeight <= 20) {
				hitsNeeded = 4;
			} else if (fishWeight <= 40) {
				hitsNeeded = 5;
			} else if (fishWeight <= 80) {
				hitsNeeded = 6;
			} else {
				hitsNeeded = 7;
			}
		}

		/**
		 * Each movement key shifts the fish 2 pixels and runs a casting step at once, so key
		 * presses also make the fish drift and can score hits or misses.
		 */
		public synchronized void moveDown() {
			cursorY += 2;
			updateCasting();
		}

		public synchronized void moveLeft() {
			cursorX -= 2;
			updateCasting();
		}

		public synchronized void moveRight() {
			cursorX += 2;
			updateCasting();
		}

		public synchronized void moveUp() {
			cursorY -= 2;
			updateCasting();
		}

		/* Copies the back buffer to the screen. */
		public void paint(Graphics g) {

			// Only copies the back buffer; all drawing happens in the loop and the key handlers.
			g.drawImage(app.backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);

		}

		/**
		 * Types out the splash text one character per frame: ticks 0 to 10 show up to 10
		 * characters of the first line, and ticks 11 to 17 show the second. The buffer is not
		 * cleared, so the first line stays. At tick 21, about 3 s at 150 ms per frame, it plays
		 * the intro melody and moves to the title.
		 */
		public void drawIntro() {
			String text1 = "Powered by";
			String text2 = "Gamevox";

			app.graphics.drawImage(app.splashLogo, (canvasWidth - app.splashLogo.getWidth()) / 2,
					8, Graphics.LEFT | Graphics.TOP);

			/* make the font pretty big */
			Font courier = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
					Font.SIZE_LARGE);
			app.graphics.setFont(courier);
			app.graphics.setColor(0x00000000);

			if (introTick < text1.length() + 1) {

				int x = (getWidth() - courier.stringWidth(text1)) >> 1;

				app.graphics.drawString(text1.substring(0, introTick), x, 43,
						Graphics.LEFT | Graphics.TOP);
			} else if (introTick < text1.length() + 1 + text2.length()) {

				int x = (getWidth() - courier.stringWidth(text2)) >> 1;
				app.graphics.drawString(
						text2.substring(0, introTick - text1.length()), x, 57,
						Graphics.LEFT | Graphics.TOP);
			}

			if (introTick == 21) {
				if (soundOn) {
					app.introMelody.play();
				}
				state = stateTitle;

			}

		}

		/**
		 * Loads a menuTable row into menuAction and sets the starting cursor; row 0 has no entries
		 * and returns before any slot changes.
		 */
		public void setMenu(int menuId) {

			for (int n = 0; n < menuAction.length; n++) {
				menuAction[n] = -1;
			}

			// The trailing -1 is copied but not counted, so row 1 has 10 values and 9 entries.
			menuCount = (byte) (menuTable[menuId].length - 1);
			System.arraycopy(menuTable[menuId], 0, menuAction, 0,
					menuTable[menuId].length);

			if (menuCount <= 0) {
				return;
			}
			// Slot 2 holds action 3 while sound is on and 4 while it is off; slot 3 does the same
			// with 5 and 6 for vibration. The table rows hold the values for off.
			if (soundOn) {
				if (menuId == 1) {
					menuAction[2] = 3;
				} else {
					menuAction[2] = 3;
				}
			}
			if (vibrationOn) {
				if (menuId == 1) {
					menuAction[3] = 5;
				} else {
					menuAction[3] = 5;
				}
			}

			// Starting cursor: row 1 starts at its last entry, action 0; row 2 at its last entry,
			// action 15; any other row at its first entry.
			if (menuId == 1) {
				menuCursor = 8;
			} else if (menuId == 2) {
				menuCursor = 6;
			} else {
				menuCursor = 0;
			}
		}

		/**
		 * The score canvas handles every text page and returns to this canvas itself on key -4.
		 */
		void openTextScreen(String name, String[] lines) {
			scoresScreen.showScreen(name, lines);
			app.display.setCurrent(scoresScreen);
		}

		/**
		 * Runs the menu action chosen with key -4. Actions that change the screen also hide the
		 * menu, while the sound and vibration toggles leave it open and swap their slot's action.
		 */
		void handleMenuAction(int actions) {
			switch (actions) {
			case 0:
				menu.setTitle("Game menu");
				setMenu(2);
				menu.setVisible(false);
				state = stateGameMenu;
				break;
			case 1:
				// The Scores page builds its own lines from the record store, so no text is
				// passed.
				openTextScreen("Scores", null);
				menu.setVisible(false);
				break;
			case 2:
				menu.setVisible(false);
				openTextScreen("Objective",
						objectiveText);
				break;
			case 3:

				soundOn = false;
				if (state == 20) {
					menuAction[2] = 4;
				} else {
					menuAction[2] = 4;
				}
				break;
			case 4:

				soundOn = true;
				if (state == 20) {
					menuAction[2] = 3;
				} else {
					menuAction[2] = 3;
				}
				break;
			case 5:

				vibrationOn = false;
				if (state == 20) {
					menuAction[3] = 6;
				} else {
					menuAction[3] = 6;
				}
				break;
			case 6:

				vibrationOn = true;
				if (state == 20) {
					menuAction[3] = 5;
				} else {
					menuAction[3] = 5;
				}
				break;
			case 7:
				menu.setVisible(false);
				openTextScreen("Control", controlsText);

				break;
			case 8:
				menu.setVisible(false);
				openTextScreen("Tip", tipText);

				break;
			case 9:
				// Resume restores the in-game menu and unpauses.
				setMenu(2);
				paused = false;
				menu.setVisible(false);
				break;
			case 10:
				// Switches to the paused menu, whose first entry is action 9, and stays paused
				// after keyPressed has cleared the flag.
				setMenu(3);
				paused = true;
				menu.setVisible(false);
				repaint();
				break;
			case 11:
				menu.setTitle("Game menu");
				// Restart drops any cast in progress and returns to venue choice.
				casting = false;
				paused = false;
				setMenu(2);

				menu.setVisible(false);

				state = stateGameMenu;
				break;
			case 12:
				// Returns to the title screen with the main menu.
				setMenu(1);
				menu.setTitle("Main menu");
				casting = false;
				paused = false;
				menu.setVisible(false);
				state = stateTitle;
				break;
			case 13:
				menu.setVisible(false);
				exitApp();
				break;
			case 14:
				menu.setVisible(false);
				openTextScreen("Credits", creditsText);
				break;
			case 19:
				menu.setVisible(false);
				break;
			case 15:
				menu.setVisible(false);
				break;
			case 16:
				menu.setTitle("Game menu");
				menu.setVisible(false);
				break;
			case 20:
				menu.setVisible(false);
				break;

			}
		}

		/* Game loop: updates the current state, then waits for the
		 * current frame delay.
		 */
		public void run() {
			// Runs forever; the thread ends only when the MIDlet does.
			for (;;) {
				updateState();
				sleep(frameDelay);
				if (introTick < 22) {
					introTick += 1;
				}
			}
		}

		/**
		 * Returns a value from min to max - 1.
		 */
		private int randomRange(int min, int max) {
			return Math.abs(app.random.nextInt()) % (max - min) + min;

		}

		/**
		 * The unsigned shift makes the value non-negative before the modulo, so the result is min
		 * to max - 1.
		 */
		private int randomInt(int min, int max) {
			int i = app.random.nextInt();
			return (i >>> 1) % (max - min) + min;

		}

		/**
		 * An interrupted sleep just ends early.
		 */
		public void sleep(int delay) {
			try {
				Thread.sleep(delay);
			} catch (InterruptedException e) {
			}
		}

		/**
		 * Lets destroyApp run before telling the platform that the MIDlet has ended.
		 */
		public void exitApp() {

			app.midlet.destroyApp(false);
			app.midlet.notifyDestroyed();
		}

		public void setMenuTitle(String title) {

		}

		public void idleHook(int milliseconds) {

		}
	}
}
