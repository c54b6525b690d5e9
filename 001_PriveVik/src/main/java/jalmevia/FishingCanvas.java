/*
 * Runs a fishing game on a Nokia full-screen canvas as one state machine. The field screen decides
 * what paint draws, how keyPressed reacts and what updateState advances, and run calls updateState
 * every 200 ms unless the canvas is hidden. After the logo, loadImages reads every image and sound
 * from packed resources while drawing a progress bar. A round moves from the tabbed selection
 * screens through casting and waiting for a bite to a gauge fight: setupFishing, computeOdds,
 * applyBait and computeWind set the odds and timing before startCast and updateLine run the fight.
 * Caught fish fill a 16-slot net kept as 32 bytes in the record store "fish".
 */
package jalmevia;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import app.io.ResourceReader;

import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

class FishingCanvas
		extends FullCanvas implements Runnable {

	/**
	 * Passed to setColor(int) it gives pure blue (0x0000FF); drawLoadingBar also uses it as the
	 * starting red channel of its fading segments.
	 */
	static final int COLOR_FULL = 255;

	int width = getWidth();

	int height = getHeight();

	/**
	 * Left edge of the 140-pixel-wide panel centred on screen. Shift binds looser than minus, so a
	 * width of 176 gives (176 - 140) >> 1 = 18.
	 */
	int panelLeft = width - 140 >> 1;

	/**
	 * Top edge of the 100-pixel-high panel centred vertically, e.g. a height of 208 gives 54. Like
	 * width and height, it is fixed when the canvas is built.
	 */
	int panelTop = height - 100 >> 1;

	Display display;

	/**
	 * Taken from the first Graphics that paint sees in STATE_INIT. drawSelectMenu needs it for the
	 * rotated arrow, so it is null until that first paint.
	 */
	DirectGraphics directGraphics;

	/**
	 * Built at the end of loadImages from four clips in the order intro.ott, win.ott, lose.ott,
	 * cast.wav, and playSound indices 0..3 follow that array order. It stays null if loading fails
	 * before that point.
	 */
	SoundPlayer soundPlayer;

	JalmeVia game;

	Image baitImage;

	Image backIcon;

	Image[] tabImages = new Image[2];

	Image[] lineImages = new Image[3];

	Image[] cornerImages = new Image[4];

	Image[] hookImages = new Image[3];

	Image meterImage;

	Image[] menuIcons = new Image[5];

	Image[] fishImages = new Image[9];

	Image[] rodImages = new Image[3];

	Image bottomIcon;

	Image[] sceneImages = new Image[2];

	Image checkOffIcon;

	Image[] labelImages = new Image[6];

	Image panelImage;

	Image[] panelTabImages = new Image[3];

	Image settingsIcon;

	Image boxImage;

	Image floatImage;

	Image[] cursorImages = new Image[2];

	Image[] fisherImages = new Image[2];

	Image gaugeImage;

	Image backKeyIcon;

	Image helpIcon;

	Image[] selectArrows = new Image[2];

	Image castButton;

	Image[] handImages = new Image[2];

	Image catchImage;

	Image[] statusImages = new Image[2];

	Image checkedIcon;

	Image windImage;

	Image[] countImages = new Image[4];

	Image[] timeImages = new Image[2];

	int[][] fishOffsets = { { 88, 40 }, { 89, 43 }, { 98, 42 }, { 100, 35 }, { 100, 45 }, { 83, 23 }, { 81, 45 }, { 98, 25 }, { 94, 39 } };

	int[] labelOffsets = { 66, 73, 81, 47, 46, 26 };

	int[] labelHeights = { 14, 14, 12, 14, 12, 12 };

	/**
	 * Current state, one of the STATE_ constants. paint, keyPressed and updateState each switch on
	 * it, and a state without a branch in one of them does nothing there.
	 */
	int screen;

	int spareInt;

	/**
	 * 0 while a cast waits for a bite, 1 or 2 after a miss (2 also costs the hook), and 3 after a
	 * landed fish. drawHookSelect picks its pictures from it, and STATE_WEATHER only counts toward
	 * a bite while it is 0.
	 */
	int fishState;

	/**
	 * Rerolled to 0..9 on every even tick of a fight.
	 */
	int idleRoll;

	/**
	 * Slot 0..4 that has focus in the select tab, used as an index into choices, choiceCounts and
	 * selectTitles. prepareRound points it at the slot that must be refilled.
	 */
	int selectedSlot;

	/**
	 * Net entry being shown or removed; the net screens keep it within 0..catchCount-1.
	 */
	int netIndex;

	/**
	 * Per-state tick or animation counter that most transitions reset to 0. In the main menu it
	 * only toggles between 0 and 1 to blink the cursor.
	 */
	int frameCounter;

	/**
	 * Set by prepareRound: 0 when a hook is needed, 1 when bait is needed, 2 when ready. It
	 * indexes hintLines, and only 2 lets the player reach the cast screen.
	 */
	int hookStatus;

	/**
	 * Focus depth inside the selection tabs: 0 on the tab row, 1 on the slot or location row, 2
	 * while editing the value of the chosen slot.
	 */
	int subState;

	/**
	 * Location 0 or 1. It picks the background tab image, the arrow on the location tab and the
	 * 8-value block of rodStatTable that setupFishing copies.
	 */
	int locationIndex;

	/**
	 * Current option for each slot (rod, line, hook, bait, float). A value of -1 marks a hook
	 * (slot 2) or bait (slot 3) that was lost and must be chosen again before casting.
	 */
	int[] choices = { 1, 1, 1, 1, 1 };

	/**
	 * Wrap limits for choices: slot 4 cycles 0, 1, 2 and the other slots cycle 0..5.
	 */
	int[] choiceCounts = { 6, 6, 6, 6, 3 };

	/**
	 * Rolled as 0..2 for each cast by setupFishing. Values 1 and 2 shift the location stats, and
	 * computeWind reuses the value as the weather index.
	 */
	int bonusType;

	/**
	 * 0..4, derived from the clock by computeWind. It indexes timeLabels and scales biteChance.
	 */
	int timeOfDay;

	int[] timeStamp = new int[2];

	int lineLevel;

	int rodLevel;

	/**
	 * rodLevel + lineLevel, so 2..12. It divides biteChance, and in STATE_10 a roll below it sends
	 * a nibble back to waiting.
	 */
	int totalLevel;

	/**
	 * Horizontal limit for the escape test in updateLine. After 60 fight ticks the fish gets away
	 * once abs(tiltX) exceeds this and abs(tiltY) exceeds maxPower.
	 */
	int maxPitch;

	int maxPower;

	/**
	 * Cast strength 0..5, chosen on the cast screen. A value of 0 makes the cast fail, and
	 * setupFishing folds the other values into three bands.
	 */
	int castPower;

	/**
	 * Sum of the species weights before the latest multiplier step; computeOdds and applyBait
	 * scale biteChance by its ratio to totalOdds.
	 */
	int weightSum;

	int totalOdds;

	/**
	 * Number of STATE_WEATHER ticks before a bite is rolled. It is built up in turn by
	 * computeOdds, applyBait, setupFishing and computeWind.
	 */
	int biteChance;

	static final int STATE_LOGO = 1;

	static final int STATE_PLAYING = 2;

	static final int STATE_MAIN_MENU = 3;

	static final int STATE_FLOAT_SELECT = 4;

	static final int STATE_SELECT_MENU = 5;

	static final int STATE_BAIT_SELECT = 6;

	static final int STATE_CAST_NOW = 7;

	static final int STATE_WAITING = 8;

	static final int STATE_WEATHER = 9;

	/**
	 * Bite-roll state. paint has no branch for it, and the next updateState tick turns it into
	 * STATE_WEATHER or STATE_CATCH_RESULT.
	 */
	static final int STATE_10 = 10;

	static final int STATE_CATCH_RESULT = 11;

	static final int STATE_FISHING = 12;

	static final int STATE_HOOK_SELECT = 13;

	static final int STATE_FISH_DETAIL = 14;

	static final int STATE_EMPTY_NET = 15;

	static final int STATE_16 = 16;

	static final int STATE_NET_EMPTY = 17;

	static final int STATE_CAUGHT_FISH = 18;

	static final int STATE_NET_FULL = 23;

	static final int STATE_RELEASE_FISH = 24;

	static final int STATE_LOADING = 25;

	static final int STATE_INIT = 26;

	static final int STATE_CREDITS = 27;

	static final int STATE_INSTRUCTIONS = 28;

	static final int STATE_SETTINGS = 29;

	/**
	 * Raw key codes that the handler compares with keyCode directly for the left and right soft
	 * keys.
	 */
	static final int SOFT_KEY_LEFT = -6;

	static final int SOFT_KEY_RIGHT = -7;

	static final int SPARE_9 = 9;

	static final int SPARE_108 = 108;

	static final int STATE_16_ALT = 16;

	/**
	 * Horizontal gauge offset during the fight, clamped to -36..36. tiltY is the vertical offset,
	 * clamped to -24..24.
	 */
	int tiltX;

	int tiltY;

	/**
	 * Last direction the player pushed tiltX (0 left, 1 right). tiltXRepeat counts presses in a
	 * row that way and adds to each step; tiltYDir and tiltYRepeat do the same with 2 for up and 3
	 * for down.
	 */
	int tiltXDir;

	int tiltYDir;

	int tiltXRepeat;

	int tiltYRepeat;

	/**
	 * Base distance of one player press. startCast sets it to 1 + 6 / lineStrength, so weaker fish
	 * are corrected in bigger steps.
	 */
	int tiltStep;

	/**
	 * Consecutive fight ticks with both gauges within 7 of centre. calmTicks counts every such
	 * tick and is not reset during a fight, so either counter can land the fish.
	 */
	int calmCount;

	int calmTicks;

	/**
	 * Weight bounds of the hooked species in tenths of a pound, taken from fields 2 and 3 of its
	 * fishTable row.
	 */
	int maxWeight;

	int minWeight;

	/**
	 * Reused by startCast: first a roll in 0..totalOdds-1, then the chosen species index 0..8,
	 * which also indexes fishNames and fishImages.
	 */
	int catchWeight;

	/**
	 * Reused by startCast: first a percent roll, then a size class 1..4, then the final weight in
	 * tenths of a pound (37 is shown as 3.7 lbs).
	 */
	int catchSize;

	/**
	 * Pull strength of the hooked fish. startCast scales it from the species row by size class,
	 * then reduces it to 1 + value / 4, which updateLine uses as the upper bound of each random
	 * tug.
	 */
	int lineStrength;

	/**
	 * Direction in which the fish currently drags tiltX (0 negative, 1 positive). windDirY uses 2
	 * and 3 for tiltY, and the windRepeat counters grow while a direction holds.
	 */
	int windDir;

	int windRepeatX;

	int windRepeatY;

	int windDirY;

	/**
	 * Odds for each species. Each starts at field 11 of its fishTable row and is multiplied by
	 * matching stats and bait.
	 */
	int[] fishWeights = new int[9];

	/**
	 * Prefix sums of fishWeights, so cumulativeWeights[8] is the total that startCast rolls
	 * against.
	 */
	int[] cumulativeWeights = new int[9];

	/**
	 * The 8 values of the chosen location block. Indices 3, 4 and 5 are compared with fishTable
	 * fields, index 2 seeds biteChance, index 6 is compared with the cast band and index 7 with
	 * the rod choice.
	 */
	int[] currentStats = new int[8];

	/**
	 * Species held in each net slot, paired by index with catchWeights; slots emptied by the net
	 * screens are set to 126.
	 */
	int[] catchFish = new int[16];

	int[] catchWeights = new int[16];

	/**
	 * Number of filled net slots, kept packed at the front. It reaches 16 only until the net-full
	 * screens release a fish.
	 */
	int catchCount;

	/**
	 * Index into weatherLabels: either bonusType 0..2 or the 3..4 that computeWind rolls.
	 */
	int windLevel;

	// 12 values per fish species, 9 species
	int[] fishTable = {
			1,
			3,
			40,
			10,
			2,
			3,
			11,
			11,
			3,
			2,
			200,
			1,
			2,
			4,
			55,
			15,
			1,
			1,
			12,
			12,
			2,
			2,
			300,
			1,
			3,
			4,
			80,
			20,
			2,
			1,
			14,
			31,
			4,
			2,
			400,
			1,
			4,
			4,
			80,
			20,
			2,
			1,
			14,
			31,
			4,
			2,
			300,
			1,
			5,
			2,
			80,
			20,
			1,
			1,
			11,
			11,
			2,
			2,
			200,
			1,
			6,
			1,
			12,
			5,
			0,
			0,
			0,
			0,
			0,
			0,
			0,
			3,
			7,
			1,
			25,
			5,
			0,
			0,
			0,
			0,
			0,
			0,
			0,
			3,
			8,
			3,
			25,
			5,
			0,
			2,
			21,
			0,
			0,
			1,
			0,
			3,
			9,
			2,
			15,
			5,
			0,
			0,
			0,
			0,
			0,
			0,
			0,
			3 };

	// 8 values per location
	int[] rodStatTable = {
			1,
			5,
			100,
			11,
			200,
			3,
			2,
			2,
			2,
			3,
			120,
			31,
			300,
			4,
			2,
			3 };

	/**
	 * Bait code for each bait option. applyBait compares its tens digit with field 5 of a species
	 * row and the whole code with field 6, so option 1 (code 12) is in group 1.
	 */
	int[] baitCodes = { 11, 12, 13, 22, 21, 31 };

	int menuIndex;

	int scrollIndex;

	int creditsIndex;

	boolean running = true;

	boolean shakeOn;

	boolean soundOn;

	/**
	 * Set while the canvas is hidden, so run stops calling updateState without ending its loop.
	 */
	boolean paused;

	/**
	 * Makes the wind image bounce in drawBackground. It climbs 1..6, is negated to -6 and climbs
	 * back, giving x positions between 25 and 49.
	 */
	int windFrame;

	/**
	 * Number of 4-pixel segments in the loading bar; each paint in STATE_LOADING adds one.
	 */
	int loadProgress;

	/**
	 * -1 before loading, then cycled 0..3 in STATE_WEATHER. Values 0 and 1 show the weather label
	 * and values 2 and 3 the time label.
	 */
	int dayFrame;

	int centerX = width >> 1;

	int centerY = height >> 1;

	/**
	 * Save image of the net: one byte pair (species, weight) for each of the 16 slots.
	 */
	byte[] saveData = new byte[32];

	/**
	 * Shared label table for the select tab, indexed as choice + slot * 6, minus 6 for slots 2..4.
	 * Slot 0 uses 0..5, slot 1 uses 6..11 with " lbs", slot 2 also uses 6..11, slot 3 uses the
	 * bait names 12..17 and slot 4 the sizes 18..20.
	 */
	static final String[] optionLabels = {
			"7 ft",
			"8 ft",
			"9 ft",
			"10 ft",
			"12 ft",
			"15 ft",
			"2",
			"3",
			"4",
			"5",
			"6",
			"7",
			"Bread",
			"Fish meal",
			"Cheese",
			"Maggot",
			"Worm",
			"Mixed",
			"Small",
			"Normal",
			"Large" };

	/**
	 * Indexed by timeOfDay; entry 5 is shown instead when a cast is made with no power.
	 */
	static final String[] timeLabels = {
			"Dawn",
			"Morning",
			"Noon",
			"Evening",
			"Mid night",
			"No power" };

	static final String[] weatherLabels = {
			"Sunny",
			"Raining",
			"Overcast",
			"Clear",
			"Windy" };

	static final String[] selectTitles = {
			"Rod select",
			"Line select",
			"Hook select",
			"Bait select",
			"Float select" };

	static final String[] fishNames = {
			"Carp",
			"Carp(common)",
			"Barbel",
			"Tench",
			"Crucian Carp",
			"Dace",
			"Zander",
			"Catfish",
			"Perch" };

	static final String[] mainMenuItems = {
			"Go fishing",
			"Fishing net",
			"Instructions",
			"Settings",
			"Credits" };

	/**
	 * One two-line notice for each hookStatus value, shown on the third tab.
	 */
	static final String[][] hintLines = {
			{
					"Need a new hook",
					"preparing!" },
			{
					"Need a new bait",
					"preparing!" },
			{
					"Press key 5",
					"to start!" } };

	static final String[] settingLabels = {
			"Sound on",
			"Shake on" };

	static final String[] creditLinks = {
			"www.developer.example",
			"www.publisher.example" };

	/**
	 * 25 lines shown 8 at a time, so scrollIndex runs 0..17 on the instructions screen.
	 */
	static final String[] instructionLines = {
			"Before fishing you need",
			"to choose where to fish",
			"and what rod,line,hook,",
			"bait and float to use.",
			"Use keys 4 and 6 to move",
			"between screens to make",
			"selections. Select screens",
			"with key 5 and scroll",
			"through choices using keys",
			"4 and 6. To finalise",
			"selections press key 2.",
			"Having made selections",
			"press key 5 to go through",
			"to fish and then press",
			"keys 4 and 6 to control",
			"power of cast before",
			"casting(press key 5). When",
			"fish bites (float sinks)",
			"press key 5 to strike and",
			"then keep direction and",
			"power gauges centred",
			"(they can be viewed on top",
			"and right of screen)",
			"with key 4 and 6(direction)",
			"and keys 2 and 8(power)." };

	Random random = new Random();

	/**
	 * Starts in STATE_INIT so that the first paint can fetch DirectGraphics. The net is read from
	 * storage before any image exists, and the starting location is rolled as 0 or 1.
	 */
	public FishingCanvas(Display display, JalmeVia jalmeVia) {
		super();

		game = jalmeVia;
		this.display = display;
		shakeOn = true;
		soundOn = true;
		screen = 26;
		dayFrame = -1;
		loadSaveData();
		locationIndex = randomRange(0, 2);

	}

	/**
	 * Reads up to length bytes of a classpath resource, looping because read may return fewer
	 * bytes than asked. On any exception it prints the name and returns whatever array exists,
	 * which may be null or only partly filled.
	 */
	private byte[] readResource(String str, int length) {

		byte[] bytes = null;

		try {
			InputStream object = getClass()
					.getResourceAsStream(new StringBuffer().append("/").append(str).toString());

			bytes = new byte[length];
			int off = 0, n;
			while (off < length && (n = object.read(bytes, off, length - off)) > 0) off += n;

			object.close();
		} catch (Exception ex) {
			System.out.println(str);
		}

		return bytes;
	}

	/**
	 * Decodes big-endian 16-bit values from a resource. The & 255 stops the low byte from
	 * sign-extending, so bytes 0x01, 0xFF give 511; an odd final byte is ignored.
	 */
	private short[] loadShorts(String str, int length) {
		byte[] bytes = readResource(str, length);

		short[] result = new short[length >> 1];

		for (int i = 0; i < result.length; i++) {
			result[i] = (short) (bytes[2 * i] << 8 | bytes[2 * i + 1] & 255);
		}

		return result;
	}

	/**
	 * Reads images in a fixed order, taking each length from size.dat and that many bytes from
	 * image.dat, so the order of these reads must match the packed files exactly. Each repaint of
	 * the loading-bar rectangle followed by serviceRepaints paints at once and so adds one bar
	 * segment. Any exception stops loading silently and leaves the remaining fields null.
	 */
	void loadImages() {

		String imageFile = "image.dat";
		String sizeFile = "size.dat";

		ResourceReader imageReader = new ResourceReader(imageFile);
		ResourceReader sizeReader = new ResourceReader(sizeFile);

		int k = 0;
		int l = 0;
		int i1;
		byte[] bytes;
		try {
			i1 = sizeReader.readInt();
			bytes = imageReader.read(i1);
			baitImage = Image.createImage(bytes, 0, i1);

			i1 = sizeReader.readInt();
			bytes = imageReader.read(i1);
			backIcon = Image.createImage(bytes, 0, i1);

			repaint(38, 170, 102, 12);
			serviceRepaints();

			for (l = 0; l < tabImages.length; l++) {
				i1 = sizeReader.readInt();
				bytes = imageReader.read(i1);
				tabImages[l] = Image.createImage(bytes, 0, i1);
			}

			repaint(38, 170, 102, 12);
			serviceRepaints();

			for (l = 0; l < lineImages.length; l++) {
				i1 = sizeReader.readInt();
				bytes = imageReader.read(i1);
				lineImages[l] = Image.createImage(bytes, 0, i1);
			}

			repaint(38, 170, 102, 12);
			serviceRepaints();

			for (l = 0; l < cornerImages.length; l++) {
				i1 = sizeReader.readInt();
				bytes = imageReader.read(i1);
				cornerImages[l] = Image.createImage(bytes, 0, i1);
			}

			repaint(38, 170, 102, 12);
			serviceRepaints();

			for (l = 0; l < hookImages.length; l++) {
				i1 = sizeReader.readInt();
				bytes = imageReader.read(i1);
				hookImages[l] = Image.createImage(bytes, 0, i1);
			}

			repaint(38, 170, 102, 12);
			serviceRepaints();

			i1 = sizeReader.readInt();
			bytes = imageReader.read(i1);
			meterImage = Image.createImage(bytes, 0, i1);

			for (l = 0; l < menuIcons.length; l++) {
				i1 = sizeReader.readInt();
				bytes = imageReader.read(i1);
				menuIcons[l] = Image.createImage(bytes, 0, i1);
			}

			repaint(38, 170, 102, 12);
			serviceRepaints();

			for (l = 0; l < fishImages.length; l++) {
				i1 = sizeReader.readInt();
				bytes = imageReader.read(i1);
				fishImages[l] = Image.createImage(bytes, 0, i1);
			}

			repaint(38, 170, 102, 12);
			serviceRepaints();

			for (l = 0; l < rodImages.length; l++) {
				i1 = sizeReader.readInt();
				bytes = imageReader.read(i1);
				rodImages[l] = Image.createImage(bytes, 0, i1);
			}

			i1 = sizeReader.readInt();
			bytes = imageReader.read(i1);
			bottomIcon = Image.createImage(bytes, 0, i1);

			repaint(38, 170, 102, 12);
			serviceRepaints();

			for (l = 0; l < sceneImages.length; l++) {
				i1 = sizeReader.readInt();
				bytes = imageReader.read(i1);
				sceneImages[l] = Image.createImage(bytes, 0, i1);
			}

			repaint(38, 170, 102, 12);
			serviceRepaints();

			i1 = sizeReader.readInt();
			bytes = imageReader.read(i1);
			checkOffIcon = Image.createImage(bytes, 0, i1);

			for (l = 0; l < labelImages.length; l++) {
				i1 = sizeReader.readInt();
				bytes = imageReader.read(i1);
				labelImages[l] = Image.createImage(bytes, 0, i1);
			}

			repaint(38, 170, 102, 12);
			serviceRepaints();

			i1 = sizeReader.readInt();
			bytes = imageReader.read(i1);
			panelImage = Image.createImage(bytes, 0, i1);

			for (l = 0; l < panelTabImages.length; l++) {
				i1 = sizeReader.readInt();
				bytes = imageReader.read(i1);
				panelTabImages[l] = Image.createImage(bytes, 0, i1);
			}

			repaint(38, 170, 102, 12);
			serviceRepaints();

			i1 = sizeReader.readInt();
			bytes = imageReader.read(i1);
			settingsIcon = Image.createImage(bytes, 0, i1);

			i1 = sizeReader.readInt();
			bytes = imageReader.read(i1);
			boxImage = Image.createImage(bytes, 0, i1);

			repaint(38, 170, 102, 12);
			serviceRepaints();

			i1 = sizeReader.readInt();
			bytes = imageReader.read(i1);
			floatImage = Image.createImage(bytes, 0, i1);

			repaint(38, 170, 102, 12);
			serviceRepaints();

			for (l = 0; l < cursorImages.length; l++) {
				i1 = sizeReader.readInt();
				bytes = imageReader.read(i1);
				cursorImages[l] = Image.createImage(bytes, 0, i1);
			}

			repaint(38, 170, 102, 12);
			serviceRepaints();

			for (l = 0; l < fisherImages.length; l++) {
				i1 = sizeReader.readInt();
				bytes = imageReader.read(i1);
				fisherImages[l] = Image.createImage(bytes, 0, i1);
			}

			repaint(38, 170, 102, 12);
			serviceRepaints();

			i1 = sizeReader.readInt();
			bytes = imageReader.read(i1);
			gaugeImage = Image.createImage(bytes, 0, i1);

			repaint(38, 170, 102, 12);
			serviceRepaints();

			i1 = sizeReader.readInt();
			bytes = imageReader.read(i1);
			backKeyIcon = Image.createImage(bytes, 0, i1);

			repaint(38, 170, 102, 12);
			serviceRepaints();

			i1 = sizeReader.readInt();
			bytes = imageReader.read(i1);
			helpIcon = Image.createImage(bytes, 0, i1);

			repaint(38, 170, 102, 12);
			serviceRepaints();

			for (l = 0; l < selectArrows.length; l++) {
				i1 = sizeReader.readInt();
				bytes = imageReader.read(i1);
				selectArrows[l] = Image.createImage(bytes, 0, i1);
			}

			repaint(38, 170, 102, 12);
			serviceRepaints();

			i1 = sizeReader.readInt();
			bytes = imageReader.read(i1);
			castButton = Image.createImage(bytes, 0, i1);

			for (l = 0; l < handImages.length; l++) {
				i1 = sizeReader.readInt();
				bytes = imageReader.read(i1);
				handImages[l] = Image.createImage(bytes, 0, i1);
			}

			repaint(38, 170, 102, 12);
			serviceRepaints();

			for (l = 0; l < statusImages.length; l++) {
				i1 = sizeReader.readInt();
				bytes = imageReader.read(i1);
				statusImages[l] = Image.createImage(bytes, 0, i1);
			}

			repaint(38, 170, 102, 12);
			serviceRepaints();

			i1 = sizeReader.readInt();
			bytes = imageReader.read(i1);
			catchImage = Image.createImage(bytes, 0, i1);

			repaint(38, 170, 102, 12);
			serviceRepaints();

			i1 = sizeReader.readInt();
			bytes = imageReader.read(i1);
			checkedIcon = Image.createImage(bytes, 0, i1);

			repaint(38, 170, 102, 12);
			serviceRepaints();

			i1 = sizeReader.readInt();
			bytes = imageReader.read(i1);
			windImage = Image.createImage(bytes, 0, i1);

			for (l = 0; l < countImages.length; l++) {
				i1 = sizeReader.readInt();
				bytes = imageReader.read(i1);
				countImages[l] = Image.createImage(bytes, 0, i1);
			}

			repaint(38, 170, 102, 12);
			serviceRepaints();

			for (l = 0; l < timeImages.length; l++) {
				i1 = sizeReader.readInt();
				bytes = imageReader.read(i1);
				timeImages[l] = Image.createImage(bytes, 0, i1);
			}

			repaint(38, 170, 102, 12);
			serviceRepaints();

			byte[][] soundData = new byte[4][];

			// The sound clips are read by name with fixed byte counts rather than through
			// size.dat.
			soundData[0] = imageReader.readResource("intro.ott", 29);

			soundData[1] = imageReader.readResource("win.ott", 20);

			soundData[2] = imageReader.readResource("lose.ott", 28);

			soundData[3] = imageReader.readResource("cast.wav", 1784);

			soundPlayer = new SoundPlayer(soundData);

			imageReader.close();
			sizeReader.close();
			bytes = null;

			imageReader = null;
			sizeReader = null;

			repaint(38, 170, 102, 12);
			serviceRepaints();
		} catch (Exception ex) {

		}
	}

	/**
	 * Loads the logo on every paint and centres it, since anchor 3 is HCENTER | VCENTER. A failed
	 * load draws nothing.
	 */
	void drawLogo(Graphics g) {
		try {
			Image ldcImage = Image.createImage("/ldc.png");

			g.drawImage(ldcImage,
					width >> 1,
					height >> 1,
					3);

		} catch (Exception e) {

		}

	}

	void drawCredits(Graphics g) {
		drawPanel(g);

		g.setFont(Font.getFont(32, 0, 8));
		for (int i = 0; i < creditLinks.length; i++) {
			g.drawString(creditLinks[i],
					width >> 1,
					panelTop + 30 + i * 30,
					17);
		}
		g.drawImage(backIcon,
				width - 35,
				height - 14,
				20);
	}

	/**
	 * Ticks every 200 ms. Exceptions from a tick are swallowed, so one failure does not end the
	 * loop.
	 */
	public void run() {
		while (running) {
			try {
				Thread.sleep(200L);
				if (!paused) {
					updateState();
				}
			} catch (Exception ex) {

			}
		}
	}

	public void hideNotify() {
		paused = true;
	}

	public void showNotify() {
		paused = false;
	}

	/**
	 * Dispatches drawing on screen. STATE_INIT draws nothing; it grabs DirectGraphics and moves to
	 * STATE_LOGO, so the next paint shows the logo.
	 */
	public void paint(Graphics graphics) {
		switch (screen) {
			case STATE_LOGO:
				drawLogo(graphics);
				break;
			case STATE_PLAYING:
				drawPlaying(graphics);
				break;
			case STATE_MAIN_MENU:
				drawMainMenu(graphics);
				break;
			case STATE_FLOAT_SELECT:
				drawFloatSelect(graphics);
				break;
			case STATE_SELECT_MENU:
				drawSelectMenu(graphics);
				break;
			case STATE_BAIT_SELECT:
				drawBaitNotice(graphics);
				break;
			case STATE_CAST_NOW:
				drawCastNow(graphics);
				break;
			case STATE_WAITING:
				drawWaiting(graphics);
				break;
			case STATE_WEATHER:
				drawWeather(graphics);
				break;
			case STATE_CATCH_RESULT:
				drawCatchResult(graphics);
				break;
			case STATE_FISHING:
				drawFishing(graphics);
				break;
			case STATE_HOOK_SELECT:
				drawHookSelect(graphics);
				break;
			case STATE_FISH_DETAIL:
				drawNetFish(graphics);
				break;
			case STATE_EMPTY_NET:
				drawEmptyNet(graphics);
				break;
			case STATE_NET_EMPTY:
				drawEmptyNetFish(graphics);
				break;
			case STATE_CAUGHT_FISH:
				drawCaughtFish(graphics);
				break;
			case STATE_NET_FULL:
				drawNetFull(graphics);
				break;
			case STATE_RELEASE_FISH:
				drawFishDetail(graphics);
				break;
			case STATE_LOADING:
				drawLoadingBar(graphics);
				break;
			case STATE_INIT:
				directGraphics = DirectUtils.getDirectGraphics(graphics);
				screen = STATE_LOGO;
				break;
			case STATE_CREDITS:
				drawCredits(graphics);
				break;
			case STATE_INSTRUCTIONS:
				drawScrollText(graphics, "Instructions", instructionLines);
				break;
			case STATE_SETTINGS:
				drawSettings(graphics);
				break;
		}

	}

	/**
	 * Each call adds one 4-pixel segment and redraws all earlier ones, with red falling by 4 per
	 * segment. The third call draws segments at x 39, 43 and 47 with red 255, 251 and 247.
	 */
	void drawLoadingBar(Graphics graphics) {
		graphics.setColor(COLOR_FULL);
		graphics.drawRect(38, 170, 101, 11);
		loadProgress++;

		for (int i = 0; i < loadProgress; i++) {
			graphics.setColor(COLOR_FULL - (i << 2), 33, 33);
			graphics.fillRect(39 + (i << 2), 171, 4, 10);
		}
	}

	public synchronized void keyPressed(int keyCode) {
		// Game actions used below are 1 UP, 2 LEFT, 5 RIGHT, 6 DOWN and 8 FIRE. The digit cases
		// 50..56 are raw codes of keys 2..8 for devices that map them to none of these actions.
		int gameAction = getGameAction(keyCode);
		switch (gameAction) {
			default:
				// keys without one of these game actions are handled by their key code
				gameAction = keyCode;
				break;
			case 2:
			case 5:
			case 6:
			case 1:
			case 8:
				break;

		}
		switch (screen) {
			case STATE_PLAYING:
				// Any key leaves the title screen. catchImage is dropped because only the title
				// screen draws it.
				frameCounter = 0;
				System.gc();
				screen = STATE_MAIN_MENU;
				repaint(0, 0, width, height);
				catchImage = null;
				return;

			case STATE_MAIN_MENU:
				// The left soft key or FIRE opens the highlighted entry; menuIndex 5 exits the
				// application.
				if (keyCode == SOFT_KEY_LEFT || gameAction == 8) {
					if (menuIndex == 0) {
						screen = STATE_FLOAT_SELECT;
						subState = 0;
						locationIndex = 0;
						frameCounter = 0;
						repaint(0, 0, width, height);
					} else if (menuIndex == 1) {
						if (catchCount == 0) {
							screen = STATE_EMPTY_NET;
							frameCounter = 0;
							repaint(0, 0, width, height);
						} else {
							screen = STATE_FISH_DETAIL;
							subState = 0;
							locationIndex = 0;
							frameCounter = 0;

							netIndex = 0;
						}

						repaint(0, 0, width, height);
					} else if (menuIndex == 2) {
						screen = STATE_INSTRUCTIONS;
						scrollIndex = 0;
						creditsIndex = 0;
						frameCounter = 0;
						repaint(0, 0, width, height);
					} else if (menuIndex == 3) {
						screen = STATE_SETTINGS;
						scrollIndex = 0;
						frameCounter = 0;
						repaint(0, 0, width, height);
					} else if (menuIndex == 4) {
						screen = STATE_CREDITS;
						frameCounter = 0;
						repaint(0, 0, width, height);
					} else if (menuIndex == 5) {
						game.destroyApp(true);
					}

					return;
				}
				switch (gameAction) {
					default:
						break;

					case 1:
						if (menuIndex > 0) {
							menuIndex--;
						}
						break;

					case 6:
						// menuIndex ranges 0..5, matching the six label images that drawMainMenu
						// stacks.
						if (menuIndex < 5) {
							menuIndex++;
						}
						break;
				}

				break;

			// Location tab. On the tab row (subState 0), LEFT wraps round to the notice tab and
			// RIGHT goes to the select tab. On the location row, LEFT and RIGHT cycle
			// locationIndex between 0 and 1.
			case STATE_FLOAT_SELECT:
				if (keyCode == SOFT_KEY_LEFT || keyCode == SOFT_KEY_RIGHT) {
					screen = STATE_MAIN_MENU;
					repaint(0, 0, width, height);
					return;
				}
				switch (gameAction) {
					default:
						break;
					case 1:
						if (subState == 1) {
							subState = 0;
						}
						repaint(0, 0, width, height);
						break;

					case 2:
						if (subState == 0) {
							// prepareRound must run before the notice tab is shown, because
							// hookStatus chooses its text.
							prepareRound();
							screen = STATE_BAIT_SELECT;
							repaint(0, 0, width, height);
						} else {
							locationIndex--;
							if (locationIndex < 0) {
								locationIndex = 1;
							}
							repaint(0, 0, width, height);
						}
						break;

					case 5:
						if (subState == 0) {
							screen = STATE_SELECT_MENU;
							repaint(0, 0, width, height);
						} else {
							locationIndex++;
							if (locationIndex > 1) {
								locationIndex = 0;
							}
							repaint(0, 0, width, height);
						}
						break;

					case 6:
						if (subState == 0) {
							subState = 1;
						}
						repaint(0, 0, width, height);
						break;
					case 8:
					// FIRE or key 5 toggles between the tab row and the location row.
					case 53:
						subState++;
						if (subState > 1) {
							subState = 0;
						}
						repaint(0, 0, width, height);
						break;

				}

				break;

			// Select tab. At subState 0 LEFT and RIGHT move between tabs, at 1 they move
			// selectedSlot round 0..4, and at 2 they step that slot's value with wrap-around.
			case STATE_SELECT_MENU:
				if (keyCode == SOFT_KEY_LEFT || keyCode == SOFT_KEY_RIGHT) {
					screen = STATE_MAIN_MENU;
					repaint(0, 0, width, height);
					return;
				}
				switch (gameAction) {
					default:
						break;

					case 1:
						if (subState > 0) {
							subState--;
						}
						repaint(0, 0, width, height);
						break;

					case 2:
						if (subState == 0) {
							screen = STATE_FLOAT_SELECT;
							repaint(0, 0, width, height);
						} else if (subState == 1) {
							selectedSlot--;
							if (selectedSlot < 0) {
								selectedSlot = 4;
							}
							repaint(0, 0, width, height);
						} else {
							choices[selectedSlot]--;
							if (choices[selectedSlot] < 0) {
								// Stepping below zero wraps to the last option, e.g. slot 4 goes
								// from 0 to 2.
								choices[selectedSlot] = choiceCounts[selectedSlot] - 1;
							}
							repaint(0, 0, width, height);
						}
						break;

					case 5:
						if (subState == 0) {
							prepareRound();
							screen = STATE_BAIT_SELECT;
							repaint(0, 0, width, height);
						} else if (subState == 1) {
							selectedSlot++;
							if (selectedSlot > 4) {
								selectedSlot = 0;
							}
							repaint(0, 0, width, height);
						} else {
							choices[selectedSlot]++;
							if (choices[selectedSlot] >= choiceCounts[selectedSlot]) {
								choices[selectedSlot] = 0;
							}
							repaint(0, 0, width, height);
						}
						break;

					case 6:
					case 8:
					case 53:
						if (subState < 2) {
							subState++;
						}
						// A slot cleared to -1 after a loss starts editing at option 0, which
						// keeps the label index in drawSelectMenu valid.
						if (subState == 2 && choices[selectedSlot] == -1) {
							choices[selectedSlot] = 0;
						}
						repaint(0, 0, width, height);
						break;

				}

				break;

			// Notice tab. LEFT and RIGHT move to the neighbouring tabs, and FIRE reaches the cast
			// screen only when prepareRound found both hook and bait present.
			case STATE_BAIT_SELECT:
				if (keyCode == SOFT_KEY_LEFT || keyCode == SOFT_KEY_RIGHT) {
					screen = STATE_MAIN_MENU;
					repaint(0, 0, width, height);
					return;
				}
				switch (gameAction) {
					default:
						break;
					case 2:
						screen = STATE_SELECT_MENU;
						repaint(0, 0, width, height);
						break;

					case 5:
						screen = STATE_FLOAT_SELECT;
						repaint(0, 0, width, height);
						break;

					case 8:
						if (hookStatus == 2) {
							screen = STATE_CAST_NOW;
							repaint(0, 0, width, height);
							break;
						}
						break;
				}

				break;

			// Cast screen. LEFT and RIGHT set castPower within 0..5; FIRE or key 5 casts and
			// starts the STATE_WAITING animation.
			case STATE_CAST_NOW:
				switch (gameAction) {
					default:
						break;

					case 2:
						if (castPower > 0) {
							castPower--;
						}
						repaint(0, 0, width, height);
						break;

					case 5:
						if (castPower < 5) {
							castPower++;
						}
						repaint(0, 0, width, height);
						break;

					case 8:
					case 53:
						screen = STATE_WAITING;
						frameCounter = 0;
						repaint(0, 0, width, height);
						if (shakeOn) {
							SoundPlayer.vibrate(50, 500L);
						}
						break;

				}

				break;

			// FIRE while waiting for a bite reels in: the hook screen is shown and fishState is
			// left unchanged.
			case STATE_WEATHER:
				switch (gameAction) {
					default:
						break;

					case 8:
					case 53:
						screen = STATE_HOOK_SELECT;
						frameCounter = 0;
						repaint(0, 0, width, height);
						if (soundOn) {
							soundPlayer.playSound(2);
						}
						break;

				}

				break;

			// Striking. Three or more ticks after the float starts to sink, the fight begins. An
			// earlier strike fails and costs the bait, and also the hook when fishState rolls 2.
			case STATE_CATCH_RESULT:
				switch (gameAction) {
					default:
						break;

					case 8:
					case 53:
						if (frameCounter >= 3) {
							startCast();
							screen = STATE_FISHING;
							frameCounter = 0;
							// Returns without repainting; the next STATE_FISHING tick repaints.
							return;
						}

						fishState = randomRange(1, 3);
						choices[3] = -1;
						if (fishState == 2) {
							choices[2] = -1;
						}
						screen = STATE_HOOK_SELECT;
						frameCounter = 0;
						if (soundOn) {
							soundPlayer.playSound(2);
						}

						repaint(0, 0, width, height);
						break;

				}

				break;

			// Fight. Each press moves a gauge against the fish by tiltStep plus the number of
			// earlier presses in the same direction, so with tiltStep 2 three LEFT presses move
			// tiltX by 2, 3 and 4. UP and DOWN move tiltY, LEFT and RIGHT move tiltX, and keys 2,
			// 4, 6 and 8 do the same by key code.
			case STATE_FISHING:
				switch (gameAction) {
					default:
						break;

					case 1:
					case 50:
						if (tiltYDir == 2) {
							tiltYRepeat++;
						} else {
							tiltYDir = 2;
							tiltYRepeat = 0;
						}
						tiltY -= tiltStep + tiltYRepeat;
						if (tiltY < -24) {
							tiltY = -24;
						}
						break;

					case 2:
					case 52:
						if (tiltXDir == 0) {
							tiltXRepeat++;
						} else {
							tiltXDir = 0;
							tiltXRepeat = 0;
						}
						tiltX -= tiltStep + tiltXRepeat;
						if (tiltX < -36) {
							tiltX = -36;
						}
						break;

					case 5:
					case 54:
						if (tiltXDir == 1) {
							tiltXRepeat++;
						} else {
							tiltXDir = 1;
							tiltXRepeat = 0;
						}
						tiltX += tiltStep + tiltXRepeat;
						if (tiltX > 36) {
							tiltX = 36;
						}
						break;

					case 6:
					case 56:
						if (tiltYDir == 3) {
							tiltYRepeat++;
						} else {
							tiltYDir = 3;
							tiltYRepeat = 0;
						}
						tiltY += tiltStep + tiltYRepeat;
						if (tiltY > 24) {
							tiltY = 24;
						}
						break;
				}

				break;

			case STATE_HOOK_SELECT:
				switch (gameAction) {
					default:
						break;

					case 8:
					case 53:
						// prepareRound decides whether the player must refill the hook or bait
						// before the next cast.
						prepareRound();
						System.gc();
						screen = STATE_BAIT_SELECT;
						frameCounter = 0;
						repaint(0, 0, width, height);
						break;

				}

				break;

			// Net viewer. The right soft key leaves, the left soft key removes the fish shown, and
			// LEFT and RIGHT browse within 0..catchCount-1.
			case STATE_FISH_DETAIL:
				switch (keyCode) {
					case SOFT_KEY_RIGHT: {
						netIndex = 0;
						screen = STATE_MAIN_MENU;
						repaint(0, 0, width, height);
						return;

					}

					case SOFT_KEY_LEFT: {
						removeFirstEntry();
						if (catchCount == 0) {
							screen = STATE_EMPTY_NET;
							repaint(0, 0, width, height);
							return;
						} else {
							// Keeps netIndex on a valid entry after the list shrinks: removing
							// index 2 out of 3 entries leaves index 1.
							if (netIndex >= catchCount) netIndex = catchCount - 1;
							repaint(0, 0, width, height);
							break;
						}
					}
				}
				switch (gameAction) {
					case 2: {
						if (netIndex > 0) {
							netIndex--;
						}

						repaint(0, 0, width, height);
						break;
					}
					case 5: {
						if (netIndex < catchCount - 1) {
							netIndex++;
						}
						repaint(0, 0, width, height);
						break;
					}
				}
				break;

			case STATE_EMPTY_NET:
				switch (keyCode) {
					case SOFT_KEY_RIGHT: {
						screen = STATE_MAIN_MENU;
						repaint(0, 0, width, height);
						break;
					}
				}

				break;

			case STATE_NET_EMPTY:
				switch (gameAction) {
					case 8:
					case 53: {
						frameCounter = 0;
						screen = STATE_CAUGHT_FISH;
						repaint(0, 0, width, height);
						break;
					}
				}

				break;

			// Decision on a landed fish, which recordCatch has already put in the net. The right
			// soft key keeps it and saves, unless the net now holds 16 fish, in which case nothing
			// is saved yet. The left soft key empties the newest slot again without saving.
			case STATE_CAUGHT_FISH:
				switch (keyCode) {
					case SOFT_KEY_RIGHT: {
						if (catchCount < 16) {
							saveSaveData();
							prepareRound();
							screen = STATE_BAIT_SELECT;
							frameCounter = 0;
							repaint(0, 0, width, height);
							return;
						} else {
							// A net with 16 fish cannot take another, so one must be released
							// before fishing resumes.
							screen = STATE_NET_FULL;
							frameCounter = 0;
							repaint(0, 0, width, height);
							return;
						}
					}
					case SOFT_KEY_LEFT: {
						catchCount--;
						catchFish[catchCount] = catchWeights[catchCount] = 126;
						prepareRound();
						screen = STATE_BAIT_SELECT;
						repaint(0, 0, width, height);
						return;
					}

				}

				break;

			case STATE_NET_FULL:
				switch (keyCode) {
					case SOFT_KEY_LEFT: {
						netIndex = 0;
						screen = STATE_RELEASE_FISH;
						frameCounter = 0;
						repaint(0, 0, width, height);
						return;
					}
				}
				break;

			// Release screen. The left soft key removes the browsed fish (removeFirstEntry also
			// saves); the right soft key drops the newly caught one.
			case STATE_RELEASE_FISH:
				switch (keyCode) {
					case SOFT_KEY_LEFT: {
						removeFirstEntry();
						screen = STATE_BAIT_SELECT;
						prepareRound();
						repaint(0, 0, width, height);

						break;
					}
					case SOFT_KEY_RIGHT: {
						catchCount--;
						catchFish[catchCount] = catchWeights[catchCount] = 126;
						screen = STATE_BAIT_SELECT;
						prepareRound();
						repaint(0, 0, width, height);
						break;
					}

				}

				switch (gameAction) {
					default:
						break;
					case 2: {
						if (netIndex > 0) {
							netIndex--;
						}

						repaint(0, 0, width, height);
						break;
					}
					case 5: {
						if (netIndex < catchCount - 1) {
							netIndex++;

						}
						repaint(0, 0, width, height);
						break;
					}
				}
				break;

			case STATE_CREDITS:
				if (keyCode == SOFT_KEY_RIGHT) {
					screen = STATE_MAIN_MENU;
					repaint(0, 0, width, height);
				}
				break;

			case STATE_INSTRUCTIONS:
				if (keyCode == SOFT_KEY_RIGHT) {
					screen = STATE_MAIN_MENU;
					repaint(0, 0, width, height);
					return;
				}
				switch (gameAction) {
					default:
						break;

					case 1:
						if (scrollIndex > 0) {
							scrollIndex--;

						}
						repaint(0, 0, width, height);
						break;

					case 6:
						// Stops at instructionLines.length - 8 so the 8-line window never reads
						// past the last line.
						if (scrollIndex < instructionLines.length - 8) {
							scrollIndex++;

						}
						repaint(0, 0, width, height);
						break;

				}

				break;

			// Settings. The left soft key goes back, the right soft key toggles the highlighted
			// option, and UP and DOWN move the highlight between the two options.
			case STATE_SETTINGS:
				if (keyCode == SOFT_KEY_LEFT) {
					screen = STATE_MAIN_MENU;
					repaint(0, 0, width, height);
				} else if (keyCode == SOFT_KEY_RIGHT) {

					switch (scrollIndex) {
						default:
							break;
						case 0:
							soundOn = !soundOn;
							repaint(0, 0, width, height);
							break;
						case 1:
							shakeOn = !shakeOn;
							repaint(0, 0, width, height);
							break;

					}

				}

				switch (gameAction) {
					case 1:
						if (scrollIndex > 0) {
							scrollIndex--;
						}
						repaint(0, 0, width, height);
						break;
					case 6:
						if (scrollIndex < settingLabels.length - 1) {
							scrollIndex++;
						}
						repaint(0, 0, width, height);
				}
				break;

		}

	}

	/**
	 * Advances the timed states once per run tick. It runs on the run thread, so the logo wait and
	 * image loading below hold up all other ticks until they finish.
	 */
	void updateState() {
		switch (screen) {
			case STATE_LOGO:
				repaint(0, 0, width, height);
				try {
					Thread.sleep(1000L);
				} catch (Exception ex) {
				}
				// STATE_LOADING is set before loadImages so that each serviceRepaints inside it
				// draws the loading bar.
				screen = STATE_LOADING;
				loadImages();
				screen = STATE_PLAYING;
				frameCounter = 0;
				dayFrame = 0;
				if (soundOn) {
					soundPlayer.playSound(0);
				}
				System.gc();
				repaint(0, 0, width, height);
				break;

			case STATE_PLAYING:
				repaint(0, 0, width, height);
				frameCounter++;
				break;

			case STATE_MAIN_MENU:

				repaint(0, 0, width, height);
				// Toggles between 0 and 1 to blink the cursor in drawMainMenu.
				frameCounter = ++frameCounter & 1;
				break;

			case STATE_WAITING:
				// A cast with no power shows "No power" for a couple of ticks and returns to the
				// cast screen. Otherwise the cast animation runs for seven ticks before
				// setupFishing prepares the odds.
				if (castPower == 0) {
					if (frameCounter > 1) {
						screen = STATE_CAST_NOW;
						frameCounter = 0;
						repaint(0, 0, width, height);
						break;
					}
				} else {
					if (frameCounter > 6) {
						setupFishing();
						screen = STATE_WEATHER;
						frameCounter = 0;
						repaint(0, 0, width, height);
						break;
					}
					repaint(0, 0, width, height);
				}
				frameCounter++;
				break;

			case STATE_WEATHER:
				// Cycles 0..3, switching the top label between weather and time every two ticks.
				dayFrame++;
				if (dayFrame > 3) {
					dayFrame = 0;
				}
				// Only a cast still waiting (fishState 0) counts toward biteChance; after a miss
				// the player has to reel in with FIRE.
				if (fishState == 0) {
					frameCounter++;
					if (frameCounter >= biteChance) {
						frameCounter = 0;
						screen = STATE_10;

					}

				}
				repaint(0, 0, width, height);
				break;

			case STATE_10:
				// A roll in 0..23 below totalLevel is only a nibble: the game goes back to waiting
				// with the counter reset, and half the time the bait is gone. Any other roll makes
				// the float sink. With totalLevel 8, rolls 0..7 (one in three) are nibbles.
				if (totalLevel > randomRange(0, 24)) {
					frameCounter = 0;

					if (randomRange(0, 2) == 1) {
						fishState = 1;
						choices[3] = -1;
					}

					screen = STATE_WEATHER;
					if (shakeOn) {
						SoundPlayer.vibrate(50, 150L);

					}
				} else {
					if (shakeOn) {
						SoundPlayer.vibrate(50, 400L);
					}
					frameCounter = 0;
					screen = STATE_CATCH_RESULT;
				}
				break;

			case STATE_CATCH_RESULT:
				// Eleven ticks without a strike let the fish take the bait.
				if (frameCounter > 10) {
					screen = STATE_WEATHER;
					fishState = 1;
					choices[3] = -1;
					frameCounter = 0;
					break;
				}
				repaint(0, 0, width, height);

				frameCounter++;

				break;

			case STATE_FISHING:
				frameCounter++;
				if ((frameCounter & 1) == 0) {
					idleRoll = randomRange(0, 10);
				}

				// updateLine may already have switched to STATE_HOOK_SELECT because the fish
				// escaped, so the landing checks run only while the fight goes on.
				updateLine();
				if (screen == 12) {
					// Fifteen calm ticks in a row, or more than 24 in total, land the fish.
					if (calmCount > 14) {
						recordCatch();
					} else if (calmTicks > 24) {
						recordCatch();
					} else {
						// At the time limit (tick 121 when slot 1 is at option 0), the outcome
						// depends on total calm ticks. More than 19 gives a one-in-three chance of
						// landing, more than 15 a one-in-six chance, and fewer loses the fish.
						if (frameCounter > 120 - choices[1]) {
							System.out.println(frameCounter - choices[1]);
							if (calmTicks > 19) {
								if (randomRange(0, 3) == 0) {
									recordCatch();
								} else {
									screen = STATE_HOOK_SELECT;
								}

							} else if (calmTicks > 15) {
								if (randomRange(0, 6) == 0) {
									recordCatch();
								} else {
									screen = STATE_HOOK_SELECT;
								}

							} else {
								screen = STATE_HOOK_SELECT;
							}

						} else {
							repaint(0, 0, width, height);
						}

					}

				}

				// Every lost fight ends here: the bait is always lost, and the hook too when
				// fishState rolls 2.
				if (screen == STATE_HOOK_SELECT) {
					fishState = randomRange(1, 3);
					choices[3] = -1;

					if (fishState == 2) {
						choices[2] = -1;
					}

					repaint(0, 0, width, height);
					if (soundOn) {
						soundPlayer.playSound(2);
					}
				}

				break;

			case STATE_NET_EMPTY:
				repaint(0, 0, width, height);
				frameCounter++;
				break;

			case 25:
				repaint(0, 0, width, height);
				break;

			case 26:
				repaint(0, 0, width, height);
				break;

		}

	}

	/**
	 * Returns a value in min..max-1, e.g. (-7, 7) gives -7..6. max must be greater than min,
	 * because a remainder by zero would throw.
	 */
	int randomRange(int min, int max) {
		int rnd = random.nextInt();

		if (rnd < 0) {
			rnd = -rnd;
		}

		return rnd % (max - min) + min;
	}

	/**
	 * Makes sure the store "fish" exists. Opening without create fails on the first run, so the
	 * fallback creates the store with one 32-byte record of 126s, which becomes record 1, the ID
	 * that every store method here uses.
	 */
	private void openRecordStore() {
		RecordStore store = null;

		try {
			store = RecordStore.openRecordStore("fish", false);
		} catch (Exception ex) {
			try {
				// new store: every slot marked empty
				byte[] data = new byte[32];

				for (int i = 0; i < data.length; i++) {
					data[i] = 126;
				}

				store = RecordStore.openRecordStore("fish", true);
				store.addRecord(data, 0, data.length);
			} catch (Exception createEx) {
			}
		} finally {
			try {
				if (store != null) {
					store.closeRecordStore();
				}
			} catch (Exception closeEx) {
			}

		}

	}

	/**
	 * Overwrites record 1 with the whole buffer. Failures are ignored, and the store is closed
	 * whenever it was opened.
	 */
	private void saveRecord(byte[] data) {
		RecordStore store = null;

		try {
			store = RecordStore.openRecordStore("fish", false);
			store.setRecord(1, data, 0, data.length);
		} catch (Exception ex) {
		} finally {

			try {
				if (store != null) {
					store.closeRecordStore();
				}
			} catch (Exception closeEx) {
			}

		}

	}

	/**
	 * Returns record 1, or null if the store cannot be opened or read.
	 */
	private byte[] loadRecord() {
		RecordStore store = null;

		byte[] data = null;
		try {
			store = RecordStore.openRecordStore("fish", false);
			data = store.getRecord(1);
		} catch (Exception ex) {

		} finally {
			try {
				if (store != null) {
					store.closeRecordStore();
				}
			} catch (Exception closeEx) {
			}

		}

		return data;
	}

	/**
	 * Counts the slots whose two bytes both differ from 126, then copies that many leading pairs.
	 * This relies on filled slots being packed at the front, as saveSaveData and removeFirstEntry
	 * leave them. If no record can be read, the net stays empty and the buffer is zero-filled.
	 */
	void loadSaveData() {
		openRecordStore();
		saveData = loadRecord();
		catchCount = 0;
		if (saveData == null) {
			saveData = new byte[32];
		} else {

			for (int i = 0; i < 16; i++) {
				catchFish[i] = 126;
				catchWeights[i] = 126;
				if (saveData[i << 1] != 126 && saveData[(i << 1) + 1] != 126) {
					catchCount++;
				}
			}

			int pos = 0;

			for (int i = 0; i < catchCount; i++) {
				catchFish[i] = saveData[pos++];
				catchWeights[i] = saveData[pos++];
			}

		}
	}

	/**
	 * Writes all 16 slots as they stand in the arrays. Each value is cast to a byte, which holds
	 * because species are 0..8 and no maximum weight in fishTable exceeds 80.
	 */
	void saveSaveData() {
		int pos = 0;

		for (int i = 0; i < 16; i++) {
			saveData[pos++] = (byte) catchFish[i];
			saveData[pos++] = (byte) catchWeights[i];
		}

		saveRecord(saveData);
	}

	/**
	 * Deletes the entry at netIndex by shifting later entries down, e.g. [A, B, C] with netIndex 1
	 * becomes [A, C, empty]. It saves before lowering catchCount.
	 */
	void removeFirstEntry() {
		for (int i = netIndex; i < 15; i++) {
			catchFish[i] = catchFish[i + 1];
			catchWeights[i] = catchWeights[i + 1];
		}

		catchFish[15] = 126;
		catchWeights[15] = 126;
		saveSaveData();
		catchCount = catchCount - 1;
	}

	/**
	 * Decides what the notice tab asks for, checking the hook before the bait, and points
	 * selectedSlot at the missing slot so the select tab opens there.
	 */
	void prepareRound() {
		if (choices[2] == -1) {
			hookStatus = 0;
			selectedSlot = 2;
		} else if (choices[3] == -1) {
			hookStatus = 1;
			selectedSlot = 3;
		} else {
			hookStatus = 2;
		}

		subState = 0;
		netIndex = 2;
	}

	/**
	 * Derives timeOfDay from the clock as ((hours & 1) * 60 + minutes) % 5, where both counts run
	 * from the epoch. It then scales biteChance by 3/5 for values 0 and 3 and by 4/5 for 1 and 4,
	 * leaving 2 unchanged.
	 */
	void computeWind() {
		fillTime(timeStamp);
		timeStamp[0] = timeStamp[0] & 1;
		timeStamp[0] = timeStamp[0] * 60 + timeStamp[1];
		timeOfDay = timeStamp[0] % 5;
		switch (timeOfDay) {
			default:
				break;
			case 0:
			case 3:
				biteChance = biteChance * 3 / 5;
				break;

			case 1:
			case 4:
				biteChance = (biteChance << 2) / 5;
				break;

		}
		// Weather follows bonusType, except that outside timeOfDay 2 a bonus of 0 becomes 3 or 4.
		windLevel = bonusType;
		if (timeOfDay != 2 && bonusType == 0) {
			windLevel = randomRange(3, 5);
		}

	}

	/**
	 * Starts each species at its base weight (field 11) and compares its fields 7, 8 and 10 with
	 * location stats 3, 5 and 4. All three matching gives x10, fields 7 and 8 or fields 8 and 10
	 * give x5, and any other match gives x2. For location 0 with no bonus, species 0 matches 11, 3
	 * and 200 and gets 10, totalOdds is 27 and weightSum is 17, so biteChance = 50 + 50 * 17 / 27
	 * = 81.
	 */
	void computeOdds() {
		weightSum = 0;
		totalOdds = 0;

		for (int i = 0; i < 9; i++) {
			fishWeights[i] = fishTable[i * 12 + 11];
			weightSum += fishWeights[i];
		}

		for (int i = 0; i < 9; i++) {
			if (currentStats[3] == fishTable[i * 12 + 7]) {
				if (currentStats[5] == fishTable[i * 12 + 8]) {
					if (currentStats[4] == fishTable[i * 12 + 10]) {
						fishWeights[i] = fishWeights[i] * 10;
					} else {
						fishWeights[i] = fishWeights[i] * 5;
					}
				} else {
					fishWeights[i] = fishWeights[i] * 2;
				}
			} else if (currentStats[5] == fishTable[i * 12 + 8]) {
				if (currentStats[4] == fishTable[i * 12 + 10]) {

					fishWeights[i] = fishWeights[i] * 5;
				} else {

					fishWeights[i] = fishWeights[i] * 2;
				}
			} else if (currentStats[4] == fishTable[i * 12 + 10]) {

				fishWeights[i] = fishWeights[i] * 2;
			}

			totalOdds += fishWeights[i];
		}

		biteChance = currentStats[2] >> 1;

		biteChance += biteChance * weightSum / totalOdds;
	}

	/**
	 * Doubles a species' weight when the bait's tens digit equals its field 5, and doubles it
	 * again when the whole code equals field 6; bait option 1 (code 12) quadruples species 1
	 * (fields 1 and 12). weightSum here is the total from computeOdds before the bait step, and
	 * biteChance is halved and then raised by the same ratio. choices[3] must hold a real option,
	 * which the cast screen ensures by requiring hookStatus 2.
	 */
	void applyBait() {
		weightSum = 0;
		totalOdds = 0;

		for (int i = 0; i < 9; i++) {
			weightSum += fishWeights[i];
			int baitCode = baitCodes[choices[3]];
			if (baitCode / 10 == fishTable[i * 12 + 5]) {
				if (baitCode == fishTable[i * 12 + 6]) {
					fishWeights[i] = fishWeights[i] << 1;
				}

				fishWeights[i] = fishWeights[i] << 1;
			}

			totalOdds += fishWeights[i];
		}

		biteChance = biteChance >> 1;
		biteChance += biteChance * weightSum / totalOdds;
	}

	/**
	 * Picks a species by weighted roll: the first prefix sum greater than the roll wins, so with
	 * sums 10, 11, 12 a roll of 10 picks species 1.
	 */
	void startCast() {
		totalOdds = cumulativeWeights[8];
		catchWeight = randomRange(0, totalOdds);

		for (int i = 0; i < 9; i++) {
			if (catchWeight < cumulativeWeights[i]) {
				catchWeight = i;
				break;
			}
		}

		if (catchWeight >= 9) {
			catchWeight = 8;
		}

		maxWeight = fishTable[catchWeight * 12 + 2];
		minWeight = fishTable[catchWeight * 12 + 3];
		catchSize = randomRange(1, 101);

		int r = 0;

		// size class 1..4, larger classes are rarer
		for (int i = 1; i < 5; i++) {
			// Thresholds run 1, 9, 36, 100: a roll of 1 gives class 1, 2..9 class 2, 10..36 class
			// 3 and 37..100 class 4.
			r += i * i * i;
			if (catchSize <= r) {
				catchSize = i;
				break;
			}
		}

		if (catchSize > 4) {
			catchSize = 4;
		}

		// For species 0 (maximum 40, minimum 10), r is 7, so class 1 weighs 33..40, class 2
		// 26..33, class 3 19..26 and class 4 10..19 tenths of a pound.
		r = maxWeight - minWeight >> 2;

		switch (catchSize) {
			default:
				break;
			case 1:
				lineStrength = fishTable[catchWeight * 12 + 1] << 2;

				catchSize = randomRange(maxWeight - r, maxWeight + 1);
				break;

			case 2:
				lineStrength = fishTable[catchWeight * 12 + 1] * 3;

				catchSize = randomRange(maxWeight - (r << 1), maxWeight - r + 1);
				break;

			case 3:
				lineStrength = fishTable[catchWeight * 12 + 1] >> 1;

				catchSize = randomRange(maxWeight - r * 3, maxWeight - r * 2 + 1);
				break;

			case 4:
				lineStrength = fishTable[catchWeight * 12 + 1];

				catchSize = randomRange(minWeight, maxWeight - r * 3 + 1);

				break;

		}

		// The fight opens with tiltX pushed to a random side by the scaled strength plus 0..9, and
		// tiltY by up to the reduced strength. Species 0 in class 1 has strength 12, so tiltX
		// starts at ±12..21; the strength then becomes 4 and tiltStep becomes 2.
		r = randomRange(lineStrength, lineStrength + 10);

		switch (randomRange(0, 2)) {
			default:
				break;
			case 0:
				tiltX = -r;
				windDir = 0;

				break;

			case 1:
				tiltX = r;
				windDir = 1;

				break;

		}

		lineStrength = 1 + (lineStrength >> 2);
		tiltStep = 1 + 6 / lineStrength;
		r = randomRange(0, lineStrength);

		switch (randomRange(0, 2)) {
			default:
				break;
			case 0:
				tiltY = -r;
				windDirY = 2;

				break;

			case 1:
				tiltY = r;
				windDirY = 3;

				break;

		}

		// Resets every drift and press counter so nothing carries over from the last fight.
		// Because tiltXDir is 0 and tiltYDir is 2, a first LEFT or UP press already counts as a
		// repeat.
		windRepeatX = 0;
		windRepeatY = 0;
		tiltXRepeat = 0;
		tiltYRepeat = 0;
		tiltXDir = 0;
		tiltYDir = 2;
		calmCount = 0;
		calmTicks = 0;
		frameCounter = 0;
	}

	/**
	 * Adds the hooked fish at slot catchCount and shows the landing. The net-full flow keeps
	 * catchCount below 16 before any fight, so the slot exists. The bait is always used up.
	 */
	void recordCatch() {
		fishState = 3;

		choices[3] = -1;
		catchFish[catchCount] = catchWeight;
		catchWeights[catchCount] = catchSize;
		netIndex = catchCount;
		catchCount = catchCount + 1;
		frameCounter = 0;
		screen = STATE_NET_EMPTY;

		if (soundOn) {
			soundPlayer.playSound(1);
		}

	}

	/**
	 * One tick of the fish's pull. On each axis it keeps dragging away from centre three times in
	 * four and turns toward centre one time in four. Each step is a random 1..lineStrength plus
	 * half the current run length in that direction, so with lineStrength 4 and a run of 4, tiltX
	 * moves by 3..6.
	 */
	void updateLine() {
		int r = randomRange(0, lineStrength) + 1;
		if (tiltX < 0) {
			if (randomRange(0, 4) == 0) {
				if (windDir == 1) {
					windRepeatX++;
				} else {
					windRepeatX = 0;
					windDir = 1;
				}
			} else if (windDir == 0) {
				windRepeatX++;
			} else {
				windRepeatX = 0;
				windDir = 0;
			}
		} else if (randomRange(0, 4) == 0) {
			if (windDir == 0) {
				windRepeatX++;
			} else {
				windRepeatX = 0;
				windDir = 0;
			}
		} else if (windDir == 1) {
			windRepeatX++;
		} else {
			windRepeatX = 0;
			windDir = 1;
		}

		int t = randomRange(0, lineStrength) + 1;
		// Strong tugs on both axes, above two thirds of lineStrength, may vibrate on every third
		// tick. With lineStrength 4 the limit is 2, so both rolls must be 3 or 4.
		int lim = (lineStrength << 1) / 3;
		if (r > lim && t > lim) {
			if (shakeOn && frameCounter % 3 == 0) {
				SoundPlayer.vibrate(50, randomRange(50, 400));
			}

		}

		if (tiltY < 0) {
			if (randomRange(0, 4) == 0) {
				if (windDirY == 3) {
					windRepeatY++;
				} else {
					windRepeatY = 0;
					windDirY = 3;
				}
			} else if (windDirY == 2) {
				windRepeatY++;
			} else {
				windRepeatY = 0;
				windDirY = 2;
			}
		} else if (randomRange(0, 4) == 0) {
			if (windDirY == 2) {
				windRepeatY++;
			} else {
				windRepeatY = 0;
				windDirY = 2;
			}
		} else if (windDirY == 3) {
			windRepeatY++;
		} else {
			windRepeatY = 0;
			windDirY = 3;
		}

		if (windDir == 0) {
			tiltX -= r + (windRepeatX >> 1);
		} else {
			tiltX += r + (windRepeatX >> 1);
		}

		if (windDirY == 2) {
			tiltY -= t + (windRepeatY >> 1);
		} else {
			tiltY += t + (windRepeatY >> 1);
		}

		if (tiltX < -36) {
			tiltX = -36;
		} else if (tiltX > 36) {
			tiltX = 36;
		}

		if (tiltY < -24) {
			tiltY = -24;
		} else if (tiltY > 24) {
			tiltY = 24;
		}

		// Escape needs both gauges past their limits and more than 60 ticks, so early swings
		// cannot lose the fish.
		if (abs(tiltX) > maxPitch && abs(tiltY) > maxPower && frameCounter > 60) {
			screen = STATE_HOOK_SELECT;
		}

		// A tick with both axes within 7 of centre is calm; leaving that box resets only the
		// consecutive count.
		if (abs(tiltX) < 8 && abs(tiltY) < 8) {
			calmCount++;
			calmTicks++;
		} else {
			calmCount = 0;
		}

	}

	/**
	 * Prepares a cast in order: copies the location stats, applies the bonus roll, runs
	 * computeOdds and then applyBait on its results, folds in tackle, cast band and clock, and
	 * finally builds the prefix sums that startCast needs.
	 */
	void setupFishing() {
		for (int i = 0; i < 8; i++) {
			currentStats[i] = rodStatTable[(locationIndex << 3) + i];
		}

		bonusType = randomRange(0, 3);
		switch (bonusType) {
			default:
				break;
			case 1:
				currentStats[5]++;
				currentStats[4] = currentStats[4] + 100;
				break;

			case 2:
				currentStats[4] = currentStats[4] + 100;
				break;

		}

		computeOdds();
		applyBait();

		tiltY = 0;
		tiltX = 0;
		// Options 0..5 of slots 1 and 2 become levels 6..1, so the lowest option gives the highest
		// level and totalLevel runs 2..12.
		rodLevel = 6 - choices[1];
		lineLevel = 6 - choices[2];
		totalLevel = rodLevel + lineLevel;

		// Multiplies by 4 before dividing to keep precision, so a biteChance of 80 with totalLevel
		// 8 becomes 40.
		biteChance = (biteChance << 2) / totalLevel;

		// (37 - 3 * lineLevel) >> 1, ranging from 9 at lineLevel 6 to 17 at lineLevel 1; lineLevel
		// 5 gives 11.
		maxPitch = 37 - lineLevel * 3 >> 1;

		maxPower = 24 - rodLevel;
		if (choices[0] == currentStats[7]) {
			biteChance -= biteChance / 10;
		}

		// castPower folds into band 1 (values 1-2), band 2 (value 3) and band 3 (values 4-5).
		// Matching the location's stat 6 cuts the wait by a quarter.
		int r = 0;
		switch (castPower) {
			default:
				break;
			case 1:
			case 2:
				r = 1;
				break;
			case 3:
				r = 2;
				break;
			case 4:
			case 5:
				r = 3;
				break;
		}

		if (r == currentStats[6]) {
			biteChance = biteChance * 3 >> 2;
		}

		computeWind();
		biteChance += randomRange(0, 20);

		// cumulativeWeights[i] is the sum of fishWeights[0..i], recomputed from scratch for each
		// i.
		for (int i = 0; i < 9; i++) {
			cumulativeWeights[i] = 0;

			for (r = 0; r < i + 1; r++) {
				cumulativeWeights[i] += fishWeights[r];
			}

		}

		frameCounter = 0;
		// fishState 0 lets STATE_WEATHER count toward a bite.
		fishState = 0;
	}

	int abs(int n) {
		return n < 0 ? -n : n;
	}

	/**
	 * Fills r with the whole hours and whole minutes elapsed since the epoch.
	 */
	void fillTime(int[] r) {
		r[0] = (int) (System.currentTimeMillis() / 3600000L);
		r[1] = (int) (System.currentTimeMillis() / 60000L);
	}

	/**
	 * Title screen: background, angler, a rod line whose end jitters by up to 7 pixels on each
	 * paint, the title art and the bottom soft-key bar. Anchor 20 is TOP | LEFT, 16 | 1 is TOP |
	 * HCENTER and 32 | 1 is BOTTOM | HCENTER.
	 */
	void drawPlaying(Graphics graphics) {
		drawBackground(graphics);
		graphics.drawImage(fisherImages[1],
				23,
				height - 76,
				20);

		graphics.drawImage(sceneImages[1],
				6,
				height - 64,
				20);

		graphics.setColor(0);
		graphics.drawLine(69,
				height - 76,
				90 + randomRange(-7, 7),
				height - 48 + randomRange(-7, 7));

		graphics.drawImage(catchImage,
				85,
				112,
				20);

		graphics.drawImage(statusImages[0],
				25,
				2,
				20);

		graphics.drawImage(statusImages[1],
				93,
				29,
				20);

		graphics.drawImage(bottomIcon,
				centerX,
				height - 1,
				32 | 1);

	}

	/**
	 * Main menu: six label images stacked 20 pixels apart from panelTop, with one of two cursor
	 * images beside the entry at menuIndex, chosen by the blink bit in frameCounter.
	 */
	void drawMainMenu(Graphics graphics) {
		drawBackground(graphics);
		graphics.drawImage(fisherImages[1],
				23,
				height - 76,
				20);

		graphics.drawImage(sceneImages[1],
				6,
				height - 64,
				20);

		graphics.setColor(0);
		graphics.drawLine(69,
				height - 76,
				90 + randomRange(-7, 7),
				height - 48 + randomRange(-7, 7));

		graphics.drawImage(statusImages[0],
				25,
				2,
				20);

		graphics.drawImage(statusImages[1],
				93,
				29,
				20);

		for (int i = 0; i < 6; i++) {
			graphics.drawImage(labelImages[i],
					width >> 1,
					panelTop + i * 20,
					16 | 1);

		}

		if ((frameCounter & 1) == 0) {
			graphics.drawImage(cursorImages[0],
					23,
					panelTop + 20 * menuIndex,
					20);
		} else {
			graphics.drawImage(cursorImages[1],
					23,
					panelTop + 20 * menuIndex,
					20);
		}

		graphics.drawImage(helpIcon,
				1,
				height - 14,
				20);

		graphics.drawImage(bottomIcon,
				centerX,
				height - 1,
				32 | 1);

	}

	/**
	 * Location tab: the map image and an arrow placed at one of two spots by locationIndex.
	 */
	void drawFloatSelect(Graphics g) {
		drawMenuFrame(g);

		g.drawImage(floatImage,
				panelLeft + 10,
				panelTop + 27,
				20);

		if (locationIndex == 0) {
			g.drawImage(selectArrows[locationIndex],
					panelLeft + 80,
					panelTop + 29,
					20);
		} else {
			g.drawImage(selectArrows[locationIndex],
					panelLeft + 15,
					panelTop + 69,
					20);
		}

	}

	/**
	 * Select tab: five slot icons 27 pixels apart and a red box around selectedSlot once the slot
	 * row is active. At subState 2 it shows the current value between two arrows, the right one
	 * drawn through DirectGraphics rotated by 180 degrees.
	 */
	void drawSelectMenu(Graphics graphics) {
		drawMenuFrame(graphics);

		for (int i = 0; i < 5; i++) {
			graphics.drawImage(menuIcons[i],
					panelLeft + 6 + 27 * i,
					panelTop + 19,
					20);
		}

		if (subState < 2) {
			graphics.setColor(0);
			graphics.setFont(Font.getFont(32, 0, 8));
			graphics.drawString("Press key 5 or down",
					centerX,
					panelTop + 74,
					16 | 1);

		}

		if (subState > 0) {

			graphics.setColor(16711680);
			graphics.drawRect(panelLeft + 5 + selectedSlot * 27,
					panelTop + 18,
					20,
					19);

			graphics.setColor(0);
			graphics.setFont(Font.getFont(32, 0, 8));

			graphics.drawString(selectTitles[selectedSlot],
					centerX,
					panelTop + 52,
					16 | 1);

			// Base index into optionLabels; slots 2, 3 and 4 subtract 6 below.
			int index = selectedSlot * 6;
			if (subState == 2) {
				graphics.drawImage(boxImage,
						width - 71 >> 1,
						panelTop + 70,
						20);
				graphics.drawImage(baitImage,
						panelLeft + 15,
						panelTop + 74,
						20);
				directGraphics.drawImage(baitImage,
						panelLeft + 115,
						panelTop + 74,
						20,
						180);
				graphics.setColor(0);
				if (selectedSlot != 2 && selectedSlot != 3) {
					if (selectedSlot == 4) {
						// Slot 4 has only three labels, so a value above 2 is reset to 0 here.
						if (choices[selectedSlot] > 2) {
							choices[selectedSlot] = 0;
						}
						graphics.drawString(optionLabels[choices[selectedSlot] + index - 6],
								centerX,
								panelTop + 77,
								16 | 1);
					} else if (selectedSlot == 1) {
						graphics.drawString(new StringBuffer().append(optionLabels[choices[selectedSlot] + index]).append(" lbs").toString(),
								centerX,
								panelTop + 77,
								16 | 1);
					} else {
						graphics.drawString(optionLabels[choices[selectedSlot] + index],
								centerX,
								panelTop + 77,
								16 | 1);
					}
				} else {
					graphics.drawString(optionLabels[choices[selectedSlot] + index - 6],
							centerX,
							panelTop + 77,
							16 | 1);
				}
			}

		}
	}

	/**
	 * Notice tab: the two hintLines for hookStatus in a medium-size font.
	 */
	void drawBaitNotice(Graphics graphics) {
		drawMenuFrame(graphics);
		graphics.setColor(0);
		graphics.setFont(Font.getFont(32, 0, 0));
		for (int i = 0; i < 2; i++) {
			graphics.drawString(hintLines[hookStatus][i],
					width >> 1,
					panelTop + 40 + i * 16,
					16 | 1);

		}

	}

	/**
	 * Cast screen: label, cast button and a grey power bar of 9 pixels per castPower level, 45
	 * pixels at most.
	 */
	void drawCastNow(Graphics graphics) {
		drawBackground(graphics);
		drawTopBar(graphics);
		graphics.setColor(0);
		graphics.setFont(Font.getFont(32, 0, 8));
		graphics.drawString("Cast Now",
				30,
				1,
				16 | 1);

		graphics.drawImage(castButton,
				width - 120 >> 1,
				height - 30,
				20);

		if (castPower > 0) {
			graphics.setColor(8421504);
			graphics.fillRect((width - 120 >> 1) + 50,
					height - 26,
					castPower * 9,
					6);

		}

	}

	/**
	 * Casting animation. With no power it shows the "No power" label. Otherwise it shows the swing
	 * pose for frames 0..2, playing the cast sound when frame 1 is painted, and then the waiting
	 * pose with a still line.
	 */
	void drawWaiting(Graphics graphics) {
		drawBackground(graphics);
		if (castPower == 0) {
			drawTopBar(graphics);
			graphics.setColor(0);
			graphics.setFont(Font.getFont(32, 0, 8));
			graphics.drawString(timeLabels[5],
					30,
					1,
					16 | 1);

			graphics.drawImage(castButton,
					width - 120 >> 1,
					height - 30,
					20);

		} else if (frameCounter < 3) {
			graphics.drawImage(sceneImages[0],
					6,
					height - 64,
					20);

			graphics.drawImage(fisherImages[0],
					11,
					height - 125,
					20);

			if (frameCounter == 1) {
				if (soundOn) {
					soundPlayer.playSound(3);
				}

			}

		} else {
			graphics.drawImage(fisherImages[1],
					23,
					height - 76,
					20);
			graphics.drawImage(sceneImages[1],
					6,
					height - 64,
					20);

			graphics.setColor(0);
			graphics.drawLine(69,
					height - 76,
					90,
					height - 48);

		}

	}

	/**
	 * Waiting for a bite: a top label that alternates between weather and time of day by dayFrame,
	 * plus the indicator box, whose images alternate with the low bit of dayFrame.
	 */
	void drawWeather(Graphics graphics) {
		drawBackground(graphics);
		graphics.setColor(0);
		graphics.drawImage(fisherImages[1],
				23,
				height - 76,
				20);

		graphics.drawImage(sceneImages[1],
				6,
				height - 64,
				20);

		graphics.setColor(0);
		graphics.drawLine(69,
				height - 76,
				90,
				height - 48);

		drawTopBar(graphics);
		graphics.setColor(0);
		graphics.setFont(Font.getFont(32, 0, 8));
		if (dayFrame > 1) {
			graphics.drawString(timeLabels[timeOfDay],
					30,
					1,
					16 | 1);

		} else {
			graphics.drawString(weatherLabels[windLevel],
					30,
					1,
					16 | 1);

		}

		drawWindIndicator(graphics);

		graphics.drawImage(timeImages[dayFrame & 1],
				width - 53,
				25,
				20);

		switch (dayFrame & 1) {
			default:
				break;
			case 0:
				graphics.drawImage(countImages[0],
						width - 30,
						4,
						20);

				break;

			case 1:
				graphics.drawImage(countImages[1],
						width - 30,
						11,
						20);

				break;
		}

	}

	/**
	 * Shared backdrop: four frame images, the location tab and the moving wind image, placed at x
	 * = 25 + 4 * abs(windFrame).
	 */
	void drawBackground(Graphics graphics) {
		graphics.drawImage(cornerImages[0],
				0,
				0,
				20);

		graphics.drawImage(cornerImages[1],
				width - 28,
				0,
				20);

		graphics.drawImage(cornerImages[2],
				28,
				0,
				20);

		graphics.drawImage(cornerImages[3],
				28,
				height - 32,
				20);

		graphics.drawImage(tabImages[locationIndex],
				28,
				96,
				20);

		graphics.drawImage(windImage,
				25 + (abs(++windFrame) << 2),
				145,
				20);

		if (windFrame > 5) {
			windFrame = -windFrame;
		}

	}

	/**
	 * Hook screen. fishState 0 shows rod and line pictures chosen by the bait option (0..2, 3, 4
	 * or 5), 1 shows the rod alone and 2 shows the other rod picture. The side image is
	 * hookImages[0] only when fishState is 0.
	 */
	void drawHookSelect(Graphics g) {
		drawInfoFrame(g);
		switch (fishState) {
			default:
				break;
			case 0:
				if (choices[3] != 5) {
					g.drawImage(rodImages[0],
							centerX - 9,
							panelTop + 1,
							20);

					if (choices[3] < 3) {
						g.drawImage(lineImages[0],
								centerX - 16,
								panelTop + 46,
								20);

					} else if (choices[3] - 2 == 1) {
						g.drawImage(lineImages[1],
								centerX - 14,
								panelTop + 41,
								20);

					} else if (choices[3] - 2 == 2) {
						g.drawImage(lineImages[2],
								centerX - 15,
								panelTop + 50,
								20);

					}

				} else {
					g.drawImage(rodImages[1],
							centerX - 14,
							panelTop + 1,
							20);

					g.drawImage(lineImages[2],
							centerX + 1,
							panelTop + 49,
							20);

					g.drawImage(lineImages[0],
							centerX - 21,
							panelTop + 48,
							20);

				}

				g.drawImage(hookImages[0],
						panelLeft + 96,
						panelTop + 3,
						20);

				break;

			case 1:

				if (choices[3] != 5) {
					g.drawImage(rodImages[0],
							centerX - 9,
							panelTop + 1,
							20);

				} else {

					g.drawImage(rodImages[1],
							centerX - 14,
							panelTop + 1,
							20);

				}

				g.drawImage(hookImages[1],
						panelLeft + 96,
						panelTop + 3,
						20);

				break;

			case 2:
				g.drawImage(rodImages[2],
						centerX - 2,
						panelTop + 1,
						20);

				g.drawImage(hookImages[1],
						panelLeft + 96,
						panelTop + 3,
						20);

				break;

		}

	}

	/**
	 * Fight screen. The line end moves by half of each gauge, with tiltY on x and tiltX on y. The
	 * red bar grows from x 100 by tiltX and the green bar from panelTop + 53 by tiltY, each toward
	 * the sign of its value.
	 */
	void drawFishing(Graphics graphics) {
		drawBackground(graphics);
		graphics.drawImage(fisherImages[1],
				23,
				height - 76,
				20);

		graphics.drawImage(sceneImages[1],
				6,
				height - 64,
				20);

		graphics.setColor(0);
		graphics.drawLine(69,
				height - 76,
				90 + (tiltY >> 1),
				height - 48 + (tiltX >> 1));

		graphics.drawImage(meterImage,
				38,
				0,
				20);

		graphics.drawImage(gaugeImage,
				width - 10,
				panelTop + 2,
				20);

		graphics.setColor(16711680);
		if (tiltX >= 0) {
			graphics.fillRect(100,
					2,
					tiltX + 1,
					6);

		} else {
			graphics.fillRect(100 + tiltX,
					2,
					-tiltX + 1,
					6);

		}

		graphics.setColor(65280);
		if (tiltY >= 0) {
			graphics.fillRect(width - 8,
					panelTop + 53,
					6,
					tiltY);

		} else {
			graphics.fillRect(width - 8,
					panelTop + 52 + tiltY,
					6,
					-tiltY);

		}

	}

	/**
	 * Sinking float: countImages 0..3 step down through y 4, 11, 18 and 24 over the first four
	 * ticks, then images 3 and 2 alternate at y 24 and 18.
	 */
	void drawCatchResult(Graphics g) {
		drawBackground(g);
		g.drawImage(fisherImages[1],
				23,
				height - 76,
				20);

		g.drawImage(sceneImages[1],
				6,
				height - 64,
				20);

		g.setColor(0);
		g.drawLine(69,
				height - 76,
				90,
				height - 48);

		drawWindIndicator(g);

		g.drawImage(timeImages[frameCounter & 1],
				width - 53,
				25,
				20);

		if (frameCounter == 0) {
			g.drawImage(countImages[frameCounter],
					width - 27,
					4,
					20);

		} else if (frameCounter == 1) {
			g.drawImage(countImages[frameCounter],
					width - 30,
					11,
					20);

		} else if (frameCounter == 2) {
			g.drawImage(countImages[frameCounter],
					width - 30,
					18,
					20);

		} else if (frameCounter == 3) {
			g.drawImage(countImages[frameCounter],
					width - 30,
					24,
					20);

		}

		if (frameCounter > 3) {
			g.drawImage(countImages[3 - (frameCounter & 1)],
					width - 30,
					24 - 6 * (frameCounter & 1),
					20);

		}

	}

	/**
	 * Landing animation: two hand images alternating with frameCounter.
	 */
	void drawEmptyNetFish(Graphics g) {
		drawInfoFrame(g);
		g.drawImage(hookImages[2],
				panelLeft + 96,
				panelTop + 3,
				20);

		g.drawImage(rodImages[2],
				centerX - 2,
				panelTop + 1,
				20);

		g.drawImage(handImages[frameCounter & 1],
				centerX - 10,
				panelTop + 42,
				20);

	}

	/**
	 * Shows the landed fish. catchSize is in tenths of a pound, so 37 is written as "3.7 lbs".
	 */
	void drawCaughtFish(Graphics g) {
		drawDialogFrame(g);

		g.setColor(0);
		g.setFont(Font.getFont(32, 0, 8));
		g.drawImage(fishImages[catchWeight],
				width >> 1,
				panelTop + 10,
				16 | 1);

		g.drawString(new StringBuffer().append(fishNames[catchWeight]).append(": ").append(catchSize / 10).append(".").append(catchSize % 10).append(" lbs").toString(),
				centerX,
				panelTop + 70,
				16 | 1);

	}

	/**
	 * Shows the net entry at netIndex in the same format; this needs catchCount > 0 because empty
	 * slots hold 126.
	 */
	void drawNetFish(Graphics g) {
		drawDialogFrame(g);

		g.setColor(0);
		g.setFont(Font.getFont(32, 0, 8));

		g.drawImage(fishImages[catchFish[netIndex]],
				centerX,
				panelTop + 10,
				16 | 1);

		g.drawString(new StringBuffer().append(fishNames[catchFish[netIndex]]).append(": ").append(catchWeights[netIndex] / 10).append(".").append(catchWeights[netIndex] % 10).append(" lbs").toString(),
				centerX,
				panelTop + 70,
				16 | 1);

		g.drawImage(bottomIcon,
				centerX,
				height - 1,
				32 | 1);

	}

	void drawEmptyNet(Graphics g) {
		drawDialogFrame(g);

		g.setFont(Font.getFont(32, 0, 0));

		g.drawString("Empty net",
				centerX,
				panelTop + 40,
				16 | 1);

		g.setFont(Font.getFont(32, 1, 8));
	}

	/**
	 * Black panel with a white border under the title image of the menu entry at menuIndex; shared
	 * by the credits, instructions and settings screens.
	 */
	void drawPanel(Graphics g) {
		drawBackground(g);

		g.setColor(0);
		g.fillRect(panelLeft - 5, 38, 150, 150);

		g.setColor(16777215);
		g.drawRect(panelLeft - 5, 38, 149, 149);

		g.drawImage(labelImages[menuIndex],
				centerX,
				30,
				16 | 1);

		g.drawImage(bottomIcon,
				centerX,
				height - 1,
				32 | 1);

	}

	/**
	 * Shows lines scrollIndex..scrollIndex+7, so lines needs at least 8 entries. The scroll thumb
	 * is 126 / (length - 7) pixels high: with 25 lines that is 7, drawn at 54 + 7 * scrollIndex
	 * and pinned to the bottom at the last position.
	 */
	void drawScrollText(Graphics g, String s, String[] lines) {
		drawPanel(g);

		g.drawLine(panelLeft + 139, 52, panelLeft + 139, height - 30);

		g.setFont(Font.getFont(32, 0, 8));
		g.setColor(16777215);
		for (int i = scrollIndex; i < scrollIndex + 8; i++) {
			g.drawString(lines[i],
					panelLeft - 3,
					56 + (i - scrollIndex) * 16,
					20);

		}

		int h = 126 / (lines.length - 7);
		if (scrollIndex < lines.length - 8) {
			g.fillRect(panelLeft + 138,
					54 + scrollIndex * h,
					3,
					h);

		} else {
			g.fillRect(panelLeft + 138,
					178 - h,
					3,
					h);

		}

		g.drawImage(backIcon,
				width - 35,
				height - 14,
				20);

	}

	/**
	 * Settings. A fill highlights the row at scrollIndex (its text is drawn in black over the
	 * fill), filled boxes mark options that are on, and the right soft-key icon shows the state of
	 * the highlighted option.
	 */
	void drawSettings(Graphics g) {
		drawPanel(g);

		Font f = Font.getFont(32, 0, 0);
		g.setFont(f);
		g.fillRect(panelLeft + 15,
				panelTop + 35 + scrollIndex * 40,
				125,
				f.getHeight() + 4);

		for (int i = 0; i < settingLabels.length; i++) {
			g.drawRect(panelLeft,
					panelTop + 38 + i * 40,
					11,
					11);

		}

		for (int i = 0; i < settingLabels.length; i++) {
			if (i == scrollIndex) {
				g.setColor(0);
			} else {
				g.setColor(16777215);
			}
			g.drawString(settingLabels[i],
					panelLeft + 20,
					panelTop + 37 + i * 40,
					20);

		}

		g.setColor(16777215);

		if (soundOn) {
			g.fillRect(panelLeft + 2,
					panelTop + 40,
					8,
					8);

			if (scrollIndex == 0) {
				g.drawImage(checkedIcon,
						width - 55,
						height - 12,
						20);

			}

		} else if (scrollIndex == 0) {
			g.drawImage(checkOffIcon,
					width - 36,
					height - 14,
					20);

		}

		if (shakeOn) {
			g.fillRect(panelLeft + 2,
					panelTop + 80,
					8,
					8);

			if (scrollIndex == 1) {
				g.drawImage(checkedIcon,
						width - 55,
						height - 12,
						20);

			}

		} else if (scrollIndex == 1) {
			g.drawImage(checkOffIcon,
					width - 36,
					height - 14,
					20);

		}

		g.drawImage(settingsIcon,
				2,
				height - 14,
				20);

	}

	/**
	 * Prompt shown when the sixteenth fish has filled the net.
	 */
	void drawNetFull(Graphics g) {
		drawDialogFrame(g);

		g.setFont(Font.getFont(32, 0, 8));

		g.drawString("The net is full.",
				centerX,
				panelTop + 30,
				16 | 1);

		g.drawString("Select to return fish",
				centerX,
				panelTop + 50,
				16 | 1);

	}

	/**
	 * Release screen: the browsed fish, shown in the same format as the net viewer.
	 */
	void drawFishDetail(Graphics g) {
		drawDialogFrame(g);

		g.drawImage(fishImages[catchFish[netIndex]],
				centerX,
				panelTop + 10,
				16 | 1);

		g.setColor(0);
		String s = new StringBuffer().append(fishNames[catchFish[netIndex]]).append(": ").append(catchWeights[netIndex] / 10).append(".").append(catchWeights[netIndex] % 10).append(" lbs").toString();
		g.setFont(Font.getFont(32, 0, 8));
		g.drawString(s,
				centerX,
				panelTop + 70,
				16 | 1);

	}

	/**
	 * Frame of the three selection tabs; the highlighted tab image and its offset (0, 51 or 109)
	 * follow screen 4, 5 or 6.
	 */
	void drawMenuFrame(Graphics g) {
		drawBackground(g);

		g.drawImage(panelImage, panelLeft, panelTop, 20);

		if (screen == STATE_FLOAT_SELECT) {
			g.drawImage(panelTabImages[0], panelLeft, panelTop, 20);
		} else if (screen == 5) {
			g.drawImage(panelTabImages[1], panelLeft + 51, panelTop, 20);
		} else if (screen == 6) {
			g.drawImage(panelTabImages[2], panelLeft + 109, panelTop, 20);
		}

		g.setColor(13421772);
		g.fillRect(panelLeft, panelTop + 15, 140, 85);

		g.setColor(0);
		g.drawRect(panelLeft, panelTop + 15, 139, 84);
	}

	/**
	 * Dialog frame for the fish and net screens. The back-key icon is left out on screen 15, where
	 * only the right soft key does anything.
	 */
	public void drawDialogFrame(Graphics g) {
		drawBackground(g);
		g.setColor(10079487);
		g.fillRect(panelLeft, panelTop, 140, 99);

		g.setColor(16777215);
		g.fillRect(panelLeft + 5, panelTop + 5, 129, 80);

		g.setColor(0);
		g.drawRect(panelLeft + 3, panelTop + 3, 133, 84);
		g.drawRect(panelLeft, panelTop, 139, 99);

		g.setColor(10066431);
		g.drawRect(panelLeft + 4, panelTop + 4, 131, 82);
		g.drawRect(panelLeft + 5, panelTop + 5, 129, 80);

		g.drawImage(labelImages[1], centerX, panelTop - 10, 16 | 1);
		g.drawImage(backIcon, width - 35, height - 14, 20);

		if (screen != 15) {
			g.drawImage(backKeyIcon, 2, height - 14, 20);
		}

	}

	/**
	 * Panel for the hook and landing screens, with a side box that holds the hook images.
	 */
	void drawInfoFrame(Graphics g) {
		drawBackground(g);
		g.setColor(10079487);
		g.fillRect(panelLeft, panelTop, 140, 100);

		g.setColor(0);
		g.drawRect(panelLeft, panelTop, 139, 99);
		g.drawRect(panelLeft + 1, panelTop + 1, 137, 97);

		g.setColor(16763904);
		g.drawRect(panelLeft + 91, panelTop + 2, 46, 59);

		g.setColor(10079232);
		g.fillRect(panelLeft + 92, panelTop + 3, 45, 58);

	}

	/**
	 * Box at the top right that holds the indicator images of the weather and float screens.
	 */
	void drawWindIndicator(Graphics g) {
		int x = width - 59;

		g.setColor(13421568);
		g.drawRect(x, 0, 58, 47);

		g.setColor(10066176);
		g.drawRect(x + 1, 1, 56, 45);

		g.setColor(12377340);
		g.fillRect(x + 2, 2, 55, 44);

	}

	/**
	 * White label box at the top left for the cast and weather screens.
	 */
	private void drawTopBar(Graphics g) {
		g.setColor(16777215);
		g.fillRect(1, 1, 58, 14);

		g.setColor(0);
		g.drawRect(0, 0, 59, 15);

	}

}
