package com.melderio.formula;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.Sprite3D;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import unnamed.Steerer;
import unnamed.PvsCuller;
import unnamed.Log;
import unnamed.Car;
import unnamed.Hud;
import unnamed.MenuScreen;
import unnamed.ChaseCamera;
import unnamed.Track;
import unnamed.Sound;
import unnamed.ContactSolver;
import unnamed.HighScores;
import unnamed.LensFlare;

/**
 * MIDlet entry point for the car racing game.
 * Initializes configuration, manages game states (menu/race/results),
 * loads assets, handles input, and drives the main game loop.
 *
 * Screen size and languages are read from the device config file and
 * lang.txt. Game state transitions are managed via 
 * a state machine with update/paint dispatched per state.
 */
public class Formula extends MIDlet implements CommandListener, Runnable {

	public static String deviceName;

	private static final String[] carModelPaths = new String[] { "/cars/red.m3g", "/cars/green.m3g", "/cars/cyan.m3g", "/cars/blue.m3g"};

	public static int languageIndex = 0;
	public static boolean useQuickStart = false;

	public static String[] langNames, langStrings, texts;
	public static int screenWidth = 0, screenHeight = 0, logoDelayMs = 1500, menuDelayMs = 1500, splashDelayMs = 1500, raceStartDelayMs = 1500;
	public static int lapTimeLimit = 4000, minTickMs = 150;
	public static float steerSensitivity = 0.5f, aspectRatio = 0f, timeScale = 1f;
	public static float finishHoldSeconds = 3f, crashHoldSeconds = 3f;
	public static boolean gameOver = false;
	public static String appVersion = "";

	public static int totalRacers = 3;

	private Hud hud;
	private int raceStep;

	public static boolean aspectComputed = false;
	public static boolean canPaint = true, needsTrackReload = false;
	private TimerTask repaintTask = null;

	/**
	 * Reads the MIDlet version, registers the singleton instance and
	 * strips the version-control markers from the build strings.
	 */
	public Formula() {
		appVersion = getAppProperty("MIDlet-Version");
		Log.log("Formula version is " + appVersion);
		instance = this;
		// Drops the first and last character of each build string, so each must be at least two
		// characters long.
		buildDate = buildDate.substring(1, buildDate.length() - 1);
		buildRevision = buildRevision.substring(1, buildRevision.length() - 1);
	}

	/**
	 * Unused; the game loop is driven from paintFrame.
	 */
	public final void run() {
	}

	/**
	 * Removes // comments from each line in the string array.
	 * @param str Config lines to process in place
	 */
	private static void stripComments(String[] str) {
		// Slots past the end of file are null and are skipped.
		for (int i = 0; i < str.length; i++)
			if (str[i] == null)
				continue;
			else {
				final int j = str[i].indexOf("//");
				if (j != -1)
					str[i] = str[i].substring(0, j).trim();
			}
	}

	/**
	 * Loads the text table of the current language.
	 * @throws Exception if loading fails
	 */
	public static void loadTexts() throws Exception {
		texts = readLines(langStrings[languageIndex], 350);
		MenuScreen.loadTexts();
		System.gc();
		Thread.sleep(1L);
	}

	/**
	 * Reads the device config (name and screen size) and the language list,
	 * then loads the texts of the current language.
	 * @throws Exception if loading fails
	 */
	private static void loadConfig() throws Exception {
		String[] config = readLines("/Nokia-6630-cfg.txt", 10);
		stripComments(config);
		deviceName = config[1];
		// Only lines carrying a // comment get trimmed, so any other numeric line must have no
		// surrounding spaces.
		screenWidth = Integer.parseInt(config[2]);
		screenHeight = Integer.parseInt(config[3]);
		config = readLines("/lang.txt", 50);
		stripComments(config);
		final int totalStrings = Integer.parseInt(config[0]);
		langNames = new String[totalStrings];
		langStrings = new String[totalStrings];
		for (int i = 0; i < totalStrings; i++)
			langNames[i] = config[i + 1];

		for (int i = 0; i < totalStrings; i++)
			langStrings[i] = config[totalStrings + 1 + i];

		loadTexts();
	}

	/**
	 * Reads the lines of a UTF-8 resource from the application jar.
	 * @param fileName Path within application jar
	 * @param lineCount Max number of lines to read
	 * @throws Exception If file can't be read or has more lines than lineCount
	 */
	private static String[] readLines(final String fileName, int lineCount) throws Exception {
		// Resolves the resource through instance, so the constructor must have run first.
		InputStreamReader reader = new InputStreamReader(
				instance.getClass().getResourceAsStream(fileName), "UTF-8");
		String[] buffer = new String[lineCount];
		// Each line may hold at most 256 characters; a longer one overflows this buffer.
		char[] line = new char[256];
		boolean reachedEof = false;
		// A file needs a free slot for the read that hits end of file. "a\nb\n" fills slots 0 and
		// 1 and then an empty slot 2, so it needs a lineCount of at least 3. Unused slots stay
		// null.
		for (int i = 0; i < lineCount && !reachedEof; i++) {
			int lineLength;
			int c;
			for (lineLength = 0; (c = byteRead(reader, i)) != -1
					&& c != 10;)
				if (c != 13)
					line[lineLength++] = (char) c;

			if (c == -1)
				reachedEof = true;
			if (lineLength > 0)
				buffer[i] = new String(line, 0, lineLength);
			else
				buffer[i] = "";
		}

		if (!reachedEof)
			throw new Exception("Out of string buffer");
		return buffer;
	}

	/**
	 * Reads a single character from the reader.
	 * @param reader
	 * @param fromIndex index of the line being read, used in the log message
	 * @return character read, or -1 at the end of the stream
	 * @throws Exception
	 */
	private static int byteRead(InputStreamReader reader, int fromIndex)
			throws Exception {
		try {
			return reader.read();
		} catch (Exception ex) {
			Log.log("Failed to read string " + (fromIndex + 1));
			throw ex;
		}
	}

	/**
	 * Calls initApp and shows any error as a modal alert.
	 * @throws MIDletStateChangeException
	 */
	public final void startApp() throws MIDletStateChangeException {
		try {
			initApp();
		} catch (Exception ex) {
			showError(ex);
		}
	}

	/**
	 * Full startup sequence: creates game canvas, loads config, allocates scratch, initializes track/car/camera, selects appropriate menu screen based on mode/load result.
	 * @throws Exception If an error occurs during initialization
	 */
	private void initApp() throws Exception {
		// A later startApp after pauseApp only resumes the existing canvas.
		if (gameCanvas != null) {
			gameCanvas.showNotify();
			return;
		} else {
			display = Display.getDisplay(this);
			loadConfig();
			gameCanvas = new GameScreen();
			gameCanvas.removeCommand(exitCommand);
			gameCanvas.setFullScreenMode(true);
			gameCanvas.setCommandListener(this);
			display.setCurrent(gameCanvas);
			allocateScratch(300);
			showSplash(screenResourcePath("/logo1.png"), 0x000000);
			timer = new Timer();
			
			flatPolygonMode = new PolygonMode();
			flatPolygonMode.setCulling(PolygonMode.CULL_BACK);
			flatPolygonMode.setPerspectiveCorrectionEnable(false);
			flatPolygonMode.setWinding(PolygonMode.WINDING_CCW);
			perspectivePolygonMode = new PolygonMode();
			perspectivePolygonMode.setCulling(PolygonMode.CULL_BACK);
			perspectivePolygonMode.setPerspectiveCorrectionEnable(true);
			perspectivePolygonMode.setWinding(PolygonMode.WINDING_CCW);
			
			try {
				sound = new Sound();
				sound.loadSounds(50);
			} catch (Exception ex) {
				Log.log("ERROR in startApp(1): Failed to play wav sound on this phone");
				ex.printStackTrace();
			}

			while (splashElapsedMs() < logoDelayMs);
			showSplash("/menu/logo2.png", 0x000000);
			saveData = new HighScores();

			menuBackground = loadImage(screenResourcePath("/menubg.png"));
			menu = new MenuScreen(gameCanvas, menuBackground, saveData);
			saveData.load();
			loadTexts();

			while (splashElapsedMs() < menuDelayMs);
			showSplash(screenResourcePath("/splash.png"), 0x000000);
			Sound.play(Sound.ENGINE_SOUND);
			createCars();
			
			background = Track.loadBackground("/tracks/bg.png");


			while (splashElapsedMs() < splashDelayMs);
			if (PvsCuller.writing) {
				showSplash("/tracks/bg.png", 0x000000);
				preloadTracks();
			}

			// The menu state is entered before the splash is hidden, so the first paint after
			// hideSplash draws the menu.
			setState(4);

			if (useQuickStart)
				menu.setScreen(0);
			else
				menu.setScreen(17);
			
			hideSplash();
		}
	}

	/**
	 * Full-screen canvas that forwards painting, keys and visibility
	 * changes to the MIDlet.
	 */
	final class GameScreen extends GameCanvas {
		private Formula formula;

		{
			formula = Formula.this;
		}

		GameScreen() {
			// false keeps key events flowing to keyPressed and keyReleased.
			super(false);
		}

		public final void paint(Graphics g) {
			if (formula != null && canPaint)
				formula.paintFrame(g);
		}

		public final void keyPressed(int keyCode) {
			if (formula != null)
				formula.keyPressed2(keyCode);
		}

		public final void keyReleased(int keyCode) {
			if (formula != null)
				formula.keyReleased2(keyCode);
		}

		/*
		 * Resume on show notify (app startup and after a system dialog)
		 * Pause on hide notify (before a system dialog)
		 * Resume on start app (from hibernate)
		 * Pause on pause app (to hibernate)
		 */
		public final void showNotify() {
			if (formula != null) {
				Formula.canPaint = true;
				// Makes paintFrame reseed its anchor, so time spent hidden is not replayed as
				// ticks.
				Formula.frameStartMs = 0L;
				// Unpausing first restores a paused race to its previous state. The check below
				// then pauses it again, so coming back to a race always lands in the pause menu.
				formula.setPaused(false);
				if (Formula.getGameState(formula) == 3
						|| Formula.getGameState(formula) == 2)
					formula.setPaused(true);
			}
		}

		public final void hideNotify() {
			if (formula != null) {
				Formula.canPaint = false;
				formula.setPaused(true);
			}
		}

	}

	/**
	 * Temporarily allocates rows to force memory pressure, used at
	 * startup to validate available heap.
	 * @param count Number of 256-element rows to allocate
	 * @throws Exception if allocation fails
	 */
	private static void allocateScratch(int count) throws Exception {
		try {
			// 300 rows of 256 ints is 76,800 ints, about 300 KB, allocated and dropped at once.
			// Any Throwable, including running out of memory, becomes an Exception carrying
			// MenuScreen.hintText.
			scratchRows = new int[count][];
			for (int i = 0; i < scratchRows.length; i++)
				scratchRows[i] = new int[256];

			scratchRows = null;
			System.gc();
			Thread.sleep(1L);
		} catch (Throwable t) {
			scratchRows = null;
			throw new Exception(MenuScreen.hintText);
		}
	}

	/**
	 * Returns a screen-specific resource path by prefixing the
	 * screen dimensions (e.g. /ScreenSize.240x320/logo1.png).
	 * @param name Resource name to prefix with dimensions.
	 */
	private static String screenResourcePath(String name) {
		return "/ScreenSize." + screenWidth + "x" + screenHeight + name;
	}

	/**
	 * Creates the player car (blue) and AI opponents (rotating through
	 * red, green, cyan models).
	 * @return always true
	 * @throws Exception If a car fails to load
	 */
	private boolean createCars() throws Exception {
		int aiModel = 0;
		playerCar = new Car(carModelPaths[3], 3, false);

		aiCars = new Steerer[3];

		for (int i = 0; i < aiCars.length; i++) {
			// Skips model 3, which the player uses, so the AI cars get models 1, 2 and 0.
			aiModel = (aiModel + 1) % 4;
			if (aiModel == 3)
				aiModel = (aiModel + 1) % 4;
			aiCars[i] = new Steerer(carModelPaths[aiModel], aiModel, aiModel);
		}

		// Capacity for the player and the three AI cars.
		carSet = new ContactSolver(4);
		carSet.addBody(playerCar);

		for (int i = 0; i < aiCars.length; i++)
			if (aiCars[i] != playerCar)
				carSet.addBody(aiCars[i]);

		camera = new ChaseCamera(playerCar);
		hud = new Hud();
		return true;
	}

	/**
	 * Loads or finishes track loading, attaches physics bodies, positions camera, and starts base race parameters.
	 * @return true if track was previously loaded
	 * @throws Exception if an error occurs during track loading
	 */
	private boolean loadTrackData() throws Exception {
		Log.check(menu != null, "menu null at loadTrack");
		boolean wasLoaded;
		if (!(wasLoaded = track.isLoaded())) {
			Log.log("!isloaded");
			track.loadWorld();
		}
		playerCar.attachTrack(track);
		for (int i = 0; i < aiCars.length; i++)
			if (aiCars[i] != playerCar)
				aiCars[i].attachTrack(track);

		camera.setTrack(track);
		// The flare renderer must exist before createLightSprites, which builds every sprite with
		// its appearance.
		renderer = new LensFlare();
		renderer.setPosition(track.curvatures[0], track.curvatures[1],
				track.curvatures[2]);
		createLightSprites();
		// The track is already set here, so startRace takes its reset branch and moves to state 2.
		startRace();
		return wasLoaded;
	}

	public final void setPaused(boolean inputOnly) {
		paused = inputOnly;

		clearInputState();
		if (paused) {
			pausedByMenu = true;
			Sound.stopAll();
			if (playerCar != null) {
				playerCar.brake = 0.0F;
				playerCar.throttle = 0.0F;
			}
			// Only a race in state 2 or 3 moves into state 5 with menu screen 3; the state it left
			// is kept for restorePreviousState.
			if (gameState == 2 || gameState == 3) {
				menu.setScreen(3);
				setState(5);
			}
		} else {
			if (gameState == 5)
				restorePreviousState();
		}
	}

	private boolean isMenuInteractive() {
		if (paused || pausedByMenu)
			return false;
		if (gameState == 4 && menu.screenId != 4)
			return true;
		if (gameState == 1)
			return true;

		return false;
	}

	/**
	 * Adds each light sprite to the track through addNode; does nothing before createLightSprites
	 * has run.
	 */
	private void removeLightSprites() {
		if (lightSprites != null)
			for (int i = 0; i < lightSprites.length; i++)
				track.addNode(lightSprites[i]);
	}

	private void createLightSprites() throws Exception {
		final Image src = loadImage("/HUD/red_light.png");
		final Image2D img2D = new Image2D(100, src);
		lightSprites = new Sprite3D[track.normals.length];
		for (int i = 0; i < lightSprites.length; i++) {
			lightSprites[i] = new Sprite3D(true, img2D, renderer.appearance);
			lightSprites[i].setScale(5.0F, 5.0F, 5.0F);
			lightSprites[i].setTranslation(track.normals[i][0],
					track.normals[i][1], track.normals[i][2]);
			lightSprites[i].setRenderingEnable(false);
		}
		removeLightSprites();
	}

	/**
	 * Sets active/inactive state of the three countdown light sprites
	 * and plays a tone for the new stage.
	 * @param light1 Whether to show light stage 1
	 * @param light2 Whether to show light stage 2
	 * @param light3 Whether to show light stage 3
	 * @param freq Tone frequency to play
	 * @param duration Tone duration
	 */
	private void setLightStage(boolean light1, boolean light2, boolean light3, int freq, int duration) {
		// A non-positive frequency skips the tone. freq is the note number and duration is in
		// milliseconds, as Manager.playTone takes them.
		if (freq > 0)
			try {
				Manager.playTone(freq, duration, Sound.getVolume());
			} catch (MediaException mex) {
				System.out.println("ERROR: cant play tone");
				mex.printStackTrace();
			}
		// Needs at least 15 light sprites, so track.normals must have 15 or more entries. Sprites
		// 0-4, 5-9 and 10-14 form the three stages.
		for (int i = 0; i < 5; i++)
			lightSprites[i].setRenderingEnable(light1);

		for (int i = 5; i < 10; i++)
			lightSprites[i].setRenderingEnable(light2);

		for (int i = 10; i < 15; i++)
			lightSprites[i].setRenderingEnable(light3);
	}

	private void detachLightSprites() {
		for (int i = 0; i < lightSprites.length; i++)
			track.world.removeChild(lightSprites[i]);
	}

	private void restorePreviousState() {
		// setState overwrites previousStateTime, so the saved time is read first and put back
		// after the switch.
		final float previousTime = previousStateTime;
		setState(previousState);
		stateTime = previousTime;
	}

	/**
	 * Also resets the paint anchors, so the next paint counts ticks from the moment of the switch.
	 */
	private void setState(int set) {
		previousStateTime = stateTime;
		previousState = gameState;
		stateTime = 0.0f;
		gameState = set;
		lastPaintMs = System.currentTimeMillis();
		frameStartMs = lastPaintMs;
	}

	private void updateCarVisibility() {
		if (aiCars != null) {
			for (int i = 0; i < aiCars.length; i++)
				((Node) aiCars[i].carGroup).setRenderingEnable(isAnimatingMenu());
		}
	}

	private void startRace() throws Exception {
		Log.check(menu != null, "menu null in startRace");
		lapIndex = 0;
		finishTimer = 0f;
		raceStep = 0;

		// Two-phase start: a new or different track enters state 1, whose loader later calls
		// loadTrackData, which calls back here. The track index then matches, so this branch
		// resets cars, camera and HUD and enters state 2.
		if (track == null || track.index != menu.selectedSlot) {
			track = new Track(menu.selectedSlot, background);
			setState(1);
		} else {
			setState(2);
			if (playerCar != null)
				playerCar.reset();
			if (aiCars != null)
				for (int i = 0; i < aiCars.length; i++)
					if (aiCars[i] != null)
						aiCars[i].reset();
			if (camera != null) {
				camera.reset();
				camera.update(1.0f, true);
				renderer.placeFlares(camera);
			}
			if (hud != null) {
				hud.reset();
			}
			frameCounter = 0;
			paintCount = 0;
			stuckTimer = 0.0f;
			if (menu != null)
				menu.reset();
			clearInputState();
			removeLightSprites();
		}
	}

	public final void pauseApp() {
		if (gameCanvas != null)
			gameCanvas.hideNotify();
	}

	/**
	 * Cleans up resources (timer, game canvas, track).
	 * Called by the application manager when the MIDlet is being destroyed.
	 * @param unconditional Whether to force destruction
	 * @throws MIDletStateChangeException
	 */
	public final void destroyApp(boolean unconditional) throws MIDletStateChangeException {
		if (timer != null) {
			// Cancelling the timer drops any pending repaint task, and scheduleRepaint skips
			// scheduling once timer is null.
			timer.cancel();
			timer = null;
		}
		repaintTask = null;
		track = null;
		gameCanvas = null;
	}

	/**
	 * Triggers phone vibration if enabled.
	 * @param duration Vibration duration in milliseconds
	 */
	public final void vibrate(int duration) {
		// Vibrates only while the menu toggle is on, so menu must already exist.
		if (display != null && menu.isToggleOn())
			display.vibrate(duration);
	}

	public final boolean isAnimatingMenu() {
		return menu != null && menu.championshipMode != 3;
	}

	private void updateStuckTimer(float dt) {
		if (playerCar.isReversing()) {
			stuckTimer += dt;
			// With crashHoldSeconds of 3, 60 ticks of reversing move the player car on along its
			// centerline. This uses dt, which is zero while paused.
			if (stuckTimer > crashHoldSeconds) {
				playerCar.advanceCenterline();
				stuckTimer = 0.0f;
			}
		} else {
			stuckTimer = 0.0f;
		}
	}

	private void updateRace(float dt) throws Exception {
		// Cars advance at 1.1 times the frame time, while the stuck timer, camera and HUD use the
		// unscaled time.
		final float scaledDt = 1.1f * dt;
		boolean crossedLine = false;
		if (playerCar.update(scaledDt))
			crossedLine = true;
		updateStuckTimer(dt);
		if (playerCar.onRoad)
			vibrate(300);
		// AI cars move, and collisions are resolved, only while isAnimatingMenu holds; otherwise
		// only the player car advances.
		if (isAnimatingMenu()) {
			for (int i = 0; i < aiCars.length; i++) {
				if (playerCar != aiCars[i])
					aiCars[i].update(scaledDt);
				aiCars[i].updateBoost(scaledDt, playerCar);
			}
			carSet.resolveAll();
		}
		camera.update(dt, false);
		renderer.placeFlares(camera);
		updateHud(dt, crossedLine);
		// Maps 0 to max speed onto a background scroll step of 0 to 8, truncated; half of max
		// speed gives 4.
		final int scrollStep = (int) ((8.0f / playerCar.getMaxSpeed()) * playerCar.speed);
		track.scrollBackground(camera.yaw, scrollStep);
	}

	private void updateHud(float dt, boolean crossedLine) throws Exception {
		Log.check(track != null, "updateHUDState: m_track==null");
		Log.check(playerCar != null, "updateHUDState: m_playerCar==null");
		Log.check(hud != null, "updateHUDState: m_hud==null");

		// track.types holds pairs: an even entry is a nearestIndex threshold and the odd entry
		// after it is the sign shown on passing it. lapIndex steps by two and wraps, so the length
		// must be even. With length 4, signs come from types[1] and types[3].
		if (track.types.length > 0 && !playerCar.onRoad
				&& playerCar.speed > 0.0f
				&& playerCar.nearestIndex >= track.types[lapIndex]
				&& !checkpointPassed) {
			hud.showSign(track.types[lapIndex + 1], 2000);
			lapIndex += 2;
			lapIndex %= track.types.length;
			// After the last pair, no more signs show until the player's nearestIndex drops below
			// types[0] again.
			if (lapIndex == 0)
				checkpointPassed = true;
		}
		if (track.types.length > 0 && checkpointPassed
				&& playerCar.nearestIndex < track.types[0])
			checkpointPassed = false;
		hud.speed = (int) (playerCar.speed * 2.0f);
		hud.setPosition(playerCar.getRank(), aiCars.length + 1);
		final int displayLap = playerCar.lapProgress + 1;
		hud.setLaps(displayLap, totalRacers);
		if (crossedLine) {
			int currentLap = hud.bestLapTime;
			final int lastLap = hud.lapTime;
			// A best lap of 0 means none is recorded yet, so the first completed lap always
			// becomes the best.
			if (lastLap < currentLap || currentLap == 0)
				currentLap = lastLap;
			hud.setTimes(0, currentLap);
			final int scoreResult = saveData.scoreDelta(lastLap,
					1 + track.index, -1);
			// A negative scoreDelta result makes the best-lap display blink for lapTimeLimit.
			if (scoreResult < 0)
				hud.bestLapBlink = lapTimeLimit;
		} else if (!playerCar.finished) {
			hud.addTime(dt);
		}
	}

	/**
	 * Dispatches state transitions for each frame and
	 * dispatches update logic to the current state.
	 * @param dt Duration of this frame in seconds.
	 * @throws Exception if an error occurs during transition
	 */
	private void updateState(float dt) throws Exception {
		// Menu music runs only while the menu accepts input, and is stopped on every other tick.
		if (isMenuInteractive())
			Sound.play(Sound.MENU_MUSIC);
		else
			Sound.stop2(Sound.MENU_MUSIC);

		switch (gameState) {
		case 1:
			switch (raceStep) {
			case 0:
				resetSplashTimer();
				raceStep = 1;
				break;
			case 1:
				if (splashElapsedMs() > 100L)
					raceStep = 2;
				break;
			case 2:
				loadTrackData();
				raceStep = 3;
				break;
			case 3:
				if (splashElapsedMs() > (long) raceStartDelayMs)
					setState(2);
				raceStep = 0;
				break;
			}
			break;

		case 2:
			if (paused)
				dt = 0.0f;
			// Each countdown tick pulls the camera in by 1.0 and down by 0.33 until it reaches
			// 20.8 and 5.0. A value already at or under the floor is set to the floor. From 30.8,
			// the distance settles after 10 ticks.
			if ((camera.chaseDistance - 1.0f) > 20.8f)
				camera.chaseDistance -= 1.0f;
			else
				camera.chaseDistance = 20.8f;
			if ((camera.chaseHeight - 0.330f) > 5.0f)
				camera.chaseHeight -= 0.330f;
			else
				camera.chaseHeight = 5.0f;
			// frameCounter grows by 20 per 50 ms tick, so this fires every 20 ticks, once a
			// second. The lights are off at 0 s, show one to three groups at 1, 2 and 3 s, and at
			// 4 s go out as the race starts.
			if (frameCounter % 400 == 0) {
				track.scrollBackground(camera.yaw, 0);
				if (frameCounter / 400 == 0)
					setLightStage(false, false, false, -1, -1);
				else if (frameCounter / 400 == 1)
					setLightStage(true, false, false, 69, 300);
				else if (frameCounter / 400 == 2)
					setLightStage(true, true, false, 69, 300);
				else if (frameCounter / 400 == 3)
					setLightStage(true, true, true, 69, 300);
				else if (frameCounter / 400 == 4) {
					setLightStage(false, false, false, 75, 900);
					detachLightSprites();
					setState(3);
				}
			}
			camera.update(dt, false);
			frameCounter += 20;
			break;

		case 3:
			if (paused)
				dt = 0.0f;
			updateRace(dt);
			if (playerCar.finished) {
				Sound.play(Sound.JINGLE_SOUND);
				// Once the player has finished, the race runs for finishHoldSeconds more before
				// the results menu appears.
				finishTimer += dt;
				if (finishTimer > finishHoldSeconds) {
					setState(4);
					menu.setScreen(4);
				}
			}
			break;

		case 4:
		case 5:
			// On menu screen 4 the race keeps updating behind the menu.
			if (menu.screenId != 4) {
				// The cars and camera drop their track references before track is nulled, so the
				// next startRace builds a new Track.
				if (needsTrackReload) {
					playerCar.release();
					for (int i = 0; i < aiCars.length; i++)
						aiCars[i].release();
					camera.clearTrack();
					track = null;
					System.gc();
					Thread.sleep(1L);
					needsTrackReload = false;
				}
			} else {
				updateRace(dt);
			}
			handleMenuResult(dt);
			break;
		}
		stateTime += dt;
	}

	/**
	 * Polls menu state and dispatches commands (exit, new race,
	 * resume). Also advances key-hold timers.
	 * @param dt Frame duration in seconds
	 * @throws Exception if an error occurs
	 */
	private void handleMenuResult(float dt) throws Exception {
		final int result = menu.update(dt, keyPressedEdge, keyHeldTime);
		switch (result) {
		case -5:
			// Result codes: -5 returns to menu screen 0, -4 unpauses and restarts, -3 resumes, -2
			// restarts without unpausing, -1 exits.
			setPaused(false);
			// setPaused(false) may restore the previous state first; setState(4) then records that
			// one as the state to return to.
			setState(4);
			menu.setScreen(0);
			break;
		case -4:
			setPaused(false);
			startRace();
			break;
		case -3:
			setPaused(false);
			break;
		case -2:
			startRace();
			break;
		case -1:
			Sound.stopAll();
			commandAction(exitCommand, gameCanvas);
			break;
		}
		// Press edges are cleared after each menu update, so a press is seen by exactly one tick;
		// held keys keep adding frame time.
		for (int i = 0; i < keyHeld.length; i++) {
			keyPressedEdge[i] = false;
			if (keyHeld[i])
				keyHeldTime[i] += dt;
		}
	}

	/**
	 * Monitors wall-clock time to advance the game state in 50ms
	 * timesteps, catching up to real time if the phone is slow.
	 * Handles paint dispatch per game state (loading screen, race,
	 * menu).
	 * @param graphics Graphics context from the game canvas
	 */
	public final void paintFrame(Graphics graphics) {
		if (gameOver)
			return;
		if (showingSplash) {
			drawSplash(graphics);
			return;
		}
		graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));
		
		long now = System.currentTimeMillis();
		// A zero anchor, set at startup and by showNotify, is reseeded 50 ms in the past. Exactly
		// one tick then runs, and time spent hidden is not replayed.
		if (frameStartMs == 0L) {
			frameStartMs = now - 50L;
			lastPaintMs = frameStartMs;
		}
		lastPaintMs = now;
		if (gameCanvas == null)
			return;
		if (!aspectComputed) {
			// Float arithmetic throughout: 240x320 gives 0.8 * 240 / 320 = 0.6.
			aspectRatio = 0.8f * screenWidth / screenHeight;
			Log.check(aspectRatio != 0.0f, "ASPECT_RATIO=0");
			aspectComputed = true;
		}

		// Only one repaint task is kept pending; the one that led to this paint is cancelled
		// before a new one is scheduled.
		if (repaintTask != null) {
			repaintTask.cancel();
			repaintTask = null;
		}
		final int startingState = gameState;
		boolean didUpdate = false;

		// Fixed 50 ms steps: each tick advances frameStartMs by 50, so a paint arriving 130 ms
		// after the last tick runs two updates and carries 30 ms over. The catch-up has no cap, so
		// a long stall runs every missed tick in one paint.
		while (now - frameStartMs >= 50L) {
			try {
				updateState(0.05f);
			} catch (Exception ex) {
				showError(ex);
			} catch (Error err) {
				gameOver = true;
			}
			frameStartMs += 50L;
			didUpdate = true;
		}
		if (didUpdate) {

			switch (gameState) {
			case 1:
				setClipRect(graphics, 0, 0, screenWidth, screenHeight);
				// Anchor 3 is HCENTER | VCENTER, which centres the image on the point.
				drawImage(graphics, menuBackground, screenWidth / 2, screenHeight / 2, 3);
				menu.drawMessage(graphics);
				break;
			case 2:
				// The paint on which state 2 was entered draws nothing, since its ticks started in
				// another state.
				if (startingState == gameState) {
					renderScene(graphics);
					hud.paint(graphics);
				}
				break;
			case 3:
				renderScene(graphics);
				hud.paint(graphics);
				if (playerCar.finished) {
					if (camera.elapsedTime > 1.5f)
						menu.drawChampionshipScore(graphics);
				} else if (stuckTimer > 0.0f) {
					MenuScreen.drawTitle(graphics);
				}
				break;
			case 4:
				if (menu.screenId == 4)
					renderScene(graphics);
				menu.paint(graphics);
				break;
			case 5:
				renderScene(graphics);
				menu.paint(graphics);
				break;
			}
			++paintCount;
		}
		// Each paint schedules the next repaint through the timer, which keeps the loop running.
		// The early returns for game over and the splash stop the loop until something else calls
		// repaint.
		scheduleRepaint();
	}

	/**
	 * Shows a modal error alert with the exception message and prints stack trace.
	 * @param exception The exception to display
	 */
	private void showError(Exception exception) {
		Log.log("ERROR " + exception.toString() + ": " + exception.getMessage());
		exception.printStackTrace();
		Alert errorAlert = new Alert("Error!", exception.getMessage(), null, AlertType.ERROR);
		errorAlert.setCommandListener(this);
		// -2 is Alert.FOREVER: the alert stays until dismissed, and its Exit command reaches
		// commandAction.
		errorAlert.setTimeout(-2);
		errorAlert.addCommand(exitCommand);
		display.setCurrent(errorAlert);
		// Stops further paints and updates.
		gameOver = true;
	}

	/**
	 * Schedules the next repaint of the game canvas through the timer.
	 */
	private void scheduleRepaint() {
		repaintTask = new TimerTask() {
			public final Formula formula;

			{
				formula = Formula.this;
			}

			public final void run() {
				getGameCanvas(formula).repaint();
			}

		};
		if (timer != null)
			timer.schedule(repaintTask, 1L);
	}

	/**
	 * Renders the 3D scene: enables the camera's cell,
	 * adds lens flares, renders the world, restores cell state.
	 * @param graphics Graphics context from the game canvas
	 */
	private void renderScene(Graphics graphics) {
		if (!track.isLoaded())
			return;
		updateCarVisibility();
		final Graphics3D graphics3d = Graphics3D.getInstance();
		// bindTarget must be paired with releaseTarget, which is why the release sits in finally.
		graphics3d.bindTarget(graphics);
		try {
			// Only the cell holding the camera is switched on for this render, and it is switched
			// off again afterwards.
			final int currentLeaf = track.driver.findCell(camera.getPosition());
			track.driver.setCellRendering(currentLeaf, true);
			// Flares are in the world only for the duration of this render.
			renderer.addToWorld(track.world);
			// The viewport leaves a 15-pixel band at the top of the screen.
			graphics3d.setViewport(0, 15, screenWidth, screenHeight - 15);
			graphics3d.render(track.world);
			renderer.removeFromWorld(track.world);
			track.driver.setCellRendering(currentLeaf, false);
		} catch (Exception ex) {
			Log.log("Paint error:" + ex.getMessage());
			ex.printStackTrace();
			Alert errorAlert = new Alert("Warning!", ex.getMessage(), null, AlertType.ERROR);
			errorAlert.setTimeout(-2);
			Display.getDisplay(this).setCurrent(errorAlert);
		} finally {
			graphics3d.releaseTarget();
		}
	}

	public final void commandAction(Command command, Displayable screen) {
		if (command == exitCommand) {
			// Saving has its own try, so a failed save still lets the app exit.
			try {
				if (saveData != null)
					saveData.save();
			} catch (Exception ex) {
				Log.log("Exit save error: " + ex.getMessage());
				ex.printStackTrace();
			}
			try {
				Sound.stopAll();
				destroyApp(false);
				notifyDestroyed();
			} catch (Exception ex) {
				Log.log("Exit command error: " + ex.getMessage());
				ex.printStackTrace();
			}
		}
	}

	public final void keyPressed2(int keycode) {
		handleKey(keycode, true);
	}

	public final void keyReleased2(int keycode) {
		handleKey(keycode, false);
	}

	/**
	 * Routes key events to the appropriate handler based on game state.
	 * @param keycode Phone keypad code (mapped game action)
	 * @param pressed true for press, false for release
	 */
	private void handleKey(int keycode, boolean pressed) {
		switch (gameState) {
		case 3:
			// No break: during the race a key also goes to the soft-key check below.
			applyKeyControl(keycode, pressed ? 1.0f : 0.0f);
		case 2:
			handleSoftKey(keycode, pressed);
			break;
		case 1:
			break;
		case 4:
		case 5:
			handleGameKey(keycode, pressed);
			return;
		}
	}

	private void clearInputState() {
		if (keyHeld != null)
			for (int i = 0; i < keyHeld.length; i++) {
				keyPressedEdge[i] = false;
				keyHeld[i] = false;
				keyHeldTime[i] = 0.0f;
			}
	}

	private void handleSoftKey(int keycode, boolean pressedOrReleased) {
		// Either soft key pauses, both during the countdown and during the race.
		if (pressedOrReleased)
			switch (keycode) {
			case -6:
			case -7:
				setPaused(true);
				break;
			}
	}

	/**
	 * Maps keypad/direction-pad keys to vehicle controls
	 * (steering, throttle, brake, special cheat).
	 * @param keyCode Phone keypad code
	 * @param pressedOrReleased 1.0 for pressed, 0.0 for released
	 */
	private void applyKeyControl(int keyCode, float pressedOrReleased) {
		switch (keyCode) {
		// No break: after the name check, key 0 falls through to the ignored keys.
		case 48:
			if (menu != null
					&& MenuScreen.getNameInput().equals("DBGZ"))
				playerCar.markFinished();

		case 51:
		case 49:
			break;

		// Keypad keys 5, 8, 7 and 9 all drive the brake; 1 and 3 are ignored.
		case 53:
		case 56:
			playerCar.brake = pressedOrReleased;
			break;

		case 55:
			playerCar.brake = pressedOrReleased;
			break;

		case 57:
			playerCar.brake = pressedOrReleased;
			break;

		default:
			// Canvas game actions: LEFT writes +value and RIGHT writes -value to throttle.
			// Releasing either writes zero, even while the other is still held.
			switch (gameCanvas.getGameAction(keyCode)) {
			case 2:
				playerCar.throttle = pressedOrReleased;
				break;
			case 5:
				playerCar.throttle = -pressedOrReleased;
				break;
			}
			break;
		}
		return;
	}

	/**
	 * Maps phone keys to menu game actions and updates
	 * keyPressedEdge, keyHeld, and keyHeldTime arrays.
	 * @param keyCode Phone key code
	 * @param pressed true if key is pressed
	 */
	private void handleGameKey(int keyCode, boolean pressed) {
		int indexForKey = -1;
		switch (keyCode) {
		case -7:
			indexForKey = 5;
			break;
		case -6:
			indexForKey = 4;
			break;
		default:
			// Menu key slots are 0 UP, 1 DOWN, 2 LEFT, 3 RIGHT, 4 FIRE or the -6 key, and 5 the -7
			// key. A release clears both the edge and the held flag.
			switch (gameCanvas.getGameAction(keyCode)) {
			case 1:
				indexForKey = 0;
				break;
			case 6:
				indexForKey = 1;
				break;
			case 2:
				indexForKey = 2;
				break;
			case 5:
				indexForKey = 3;
				break;
			case 8:
				indexForKey = 4;
				break;
			}
			break;
		}
		if (-1 != indexForKey) {
			keyPressedEdge[indexForKey] = pressed;
			keyHeld[indexForKey] = pressed;
			keyHeldTime[indexForKey] = 0.0f;
		}
	}

	public static void clearSettingFlag(int index) {
		if (index >= 0 && index < instance.optionFlags.length)
			instance.optionFlags[index] = false;
	}

	public static boolean getSettingFlag(int index) {
		// The index must be 0, 1 or 2.
		return instance.optionFlags[index];
	}

	public static Hud getHud() {
		return instance.hud;
	}

	/**
	 * Writes all game state to a DataOutputStream for RMS persistence.
	 * @param out Output stream for serialized state
	 * @throws Exception If serialization fails
	 */
	public final void saveState(DataOutputStream out) throws Exception {
		// Field order must match loadState exactly.
		out.writeInt(SAVE_VERSION);
		out.writeInt(languageIndex);
		out.writeBoolean(useQuickStart);
		for (int i = 0; i < optionFlags.length; i++)
			out.writeBoolean(optionFlags[i]);
		if (menu != null) {
			out.writeUTF(MenuScreen.getNameInput());
			menu.saveChampionshipState(out);
		}
		menu.saveState(out);
	}

	/**
	 * Reads all game state from a DataInputStream for RMS persistence.
	 * Rejects other save versions.
	 * @param in Input stream for serialized state
	 * @throws Exception If deserialization fails (invalid save data)
	 */
	public final void loadState(DataInputStream in) throws Exception {
		Log.log("Read State!");
		// The flags are set to their defaults before the version check, so a rejected save leaves
		// them at false, true, true.
		for (int i = 0; i < optionFlags.length; i++)
			optionFlags[i] = true;
		optionFlags[0] = false;
		final int version = in.readInt();
		// Data from any other SAVE_VERSION is rejected, so a layout change is only detected if
		// SAVE_VERSION changes with it.
		if (version != SAVE_VERSION)
			throw new Exception("Invalid settings; uninstall old game!");
		languageIndex = in.readInt();
		useQuickStart = in.readBoolean();
		for (int i = 0; i < optionFlags.length; i++)
			optionFlags[i] = in.readBoolean();

		if (menu != null) {
			MenuScreen.setNameInput(in.readUTF());
			menu.loadChampionshipState(in);
		}
		menu.loadState(in);
	}

	/**
	 * Applies the appropriate polygon mode (perspective or flat) to all renderable meshes in a scene graph.
	 * @param group Scene graph root
	 * @param usePerspective Whether to use perspective-corrected rendering
	 */
	public static void setMeshPolygonMode(Group group, boolean usePerspective) {
		for (int i = 0; i < group.getChildCount(); i++) {
			final Node child = group.getChild(i);
			if (child instanceof Mesh) {
				final Mesh mesh = (Mesh) child;
				// Meshes with rendering disabled keep their mode. Every appearance shares one of
				// two PolygonMode objects, so changing one affects all meshes using it.
				if (mesh.isRenderingEnabled())
					for (int j = 0; j < mesh.getSubmeshCount(); j++) {
						final Appearance appear = mesh.getAppearance(j);
						appear.setPolygonMode(usePerspective ? perspectivePolygonMode : flatPolygonMode);
					}

			} else if (child != null && child instanceof Group)
				setMeshPolygonMode((Group) child, usePerspective);
		}
	}

	public static int getCarSpeed(int index) {
		// Index 0 is the player; 1 to 3 map to aiCars[0..2].
		if (index == 0)
			return instance.playerCar.getRank();
		return instance.aiCars[index - 1].getRank();
	}

	/**
	 * Loads each of the three tracks while PvsCuller.writing is set,
	 * then clears the flag.
	 * @throws Exception If track generation fails
	 */
	private void preloadTracks() throws Exception {
		// Loads each of the three tracks once while PvsCuller.writing is set, then drops it;
		// collecting before each load frees the previous one.
		for (int i = 0; i < 3; i++) {
			System.gc();
			final Track track2 = new Track(i, background);
			track2.loadWorld();
		}
		PvsCuller.writing = false;
	}

	public static int getMenuCode() {
		return instance.menu.getLeagueIndex();
	}

	public static void drawImage(Graphics graphics, Image image, int x, int y, int anchor) {
		graphics.drawImage(image, x, y, anchor);
	}

	public static void setClipRect(Graphics graphics, int i, int j, int k,
			int l) {
		graphics.setClip(i, j, k, l);
	}

	/**
	 * Loads an image resource, logging an error on failure.
	 * @param name Resource path within the application jar
	 * @return The loaded image
	 * @throws IOException If the image cannot be read
	 */
	public static Image loadImage(String name) throws IOException {
		try {
			final Image image = Image.createImage(name);
			return image;
		} catch (IOException e) {
			Log.log("ERROR: failed to load image " + name);
			throw e;
		}
	}

	/**
	 * Searches the localized string table for a text id token.
	 * @param searchToken Token to locate
	 * @return Index of the id token in the texts array
	 * @throws Exception If the token is not found
	 */
	public static int findTextIndex(String searchToken) throws Exception {
		for (int i = 0; i < texts.length; i++) {
			if (texts[i].equals(searchToken))
				return i;
		}
		throw new Exception("Missing text id:" + searchToken);
	}

	/**
	 * Returns a single text entry from the string table by token.
	 * @param token Text id token
	 * @param lineOffset Zero-based offset from the found token
	 * @return The text at (token index + 2 + offset)
	 * @throws Exception If the token is not found
	 */
	public static String getText(String token, int lineOffset) throws Exception {
		final int index = findTextIndex(token);
		// Skips the token line and the one after it: a token at index 10 with offset 0 returns
		// texts[12].
		return texts[index + 2 + lineOffset];
	}

	/**
	 * Returns a batch of text entries from the string table after a text id token.
	 * @param token Text id token
	 * @param count Number of strings to retrieve
	 * @return Array of retrieved text strings
	 * @throws Exception If the token is not found
	 */
	public static String[] getTexts(final String token, int count) throws Exception {
		final String[] strings = new String[count];
		int i2 = findTextIndex(token) + 2;

		for (int i = 0; i < count; i++)
			strings[i] = texts[i2++];

		return strings;
	}

	/**
	 * Builds a 2D array of text entries from the string table.
	 * The first offset rows are empty; each following row holds
	 * totalCols entries and is preceded by one skipped entry.
	 *
	 * @param token  Text id token
	 * @param offset Number of leading empty rows
	 * @param total  Number of rows to read
	 * @param totalCols Entries per row
	 * @return 2D string array with offset + total rows
	 * @throws Exception If the token is not found
	 */
	public static String[][] getTextTable(String token, int offset, int total, int totalCols) throws Exception {
		final String[][] result = new String[offset + total][];
		for (int i = 0; i < offset; i++)
			result[i] = new String[0];
		// Each row skips one entry before reading totalCols. A token at 10 with 2 columns gives
		// row 0 from texts[12..13] and row 1 from texts[15..16].
		int langIndex = findTextIndex(token) + 1;
		for (int i = 0; i < total; i++) {
			++langIndex;
			result[offset + i] = new String[totalCols];
			for (int j = 0; j < totalCols; j++)
				result[offset + i][j] = texts[langIndex++];
		}
		return result;
	}

	/**
	 * Loads a splash image, marks it for display, repaints and
	 * restarts the timer read by splashElapsedMs().
	 * @param resourcePath Splash image resource path
	 * @param bgColor Color behind the image
	 * @throws Exception If the image fails to load
	 */
	private void showSplash(String resourcePath, int bgColor) throws Exception {
		splashImage = Image.createImage(resourcePath);
		splashColor = bgColor;
		showingSplash = true;
		gameCanvas.repaint();
		resetSplashTimer();
	}

	/** Removes the splash overlay and triggers a repaint.
	 */
	private void hideSplash() {
		showingSplash = false;
		gameCanvas.repaint();
	}

	/** Fills the entire clip rect with splashColor and draws
	 * the splash image centered.
	 * @param graphics Graphics context from the game canvas
	 */
	private void drawSplash(Graphics graphics) {
		final int clipWidth = graphics.getClipWidth();
		final int clipHeight = graphics.getClipHeight();
		graphics.setClip(0, 0, clipWidth, clipHeight);
		graphics.setColor(splashColor);
		graphics.fillRect(0, 0, clipWidth, clipHeight);
		graphics.drawImage(splashImage, clipWidth / 2, clipHeight / 2, 3);
	}

	/**
	 * Resets the timer anchor to the current wall-clock time so
	 * splashElapsedMs() measures duration from this moment.
	 */
	private void resetSplashTimer() {
		splashStartMs = System.currentTimeMillis();
	}

	/**
	 * @return elapsed milliseconds since resetSplashTimer() was last called
	 */
	private long splashElapsedMs() {
		return System.currentTimeMillis() - splashStartMs;
	}

	public static GameScreen getGameCanvas(Formula formula) {
		return formula.gameCanvas;
	}

	public static int getGameState(Formula formula) {
		return formula.gameState;
	}

	private int lapIndex;
	private boolean checkpointPassed;

	private Background background;

	private float finishTimer;

	private static final int SAVE_VERSION = 257;

	public static Formula instance;

	private Timer timer = null;

	private ChaseCamera camera = null;

	private Car playerCar = null;

	private Steerer[] aiCars = null;

	/** Processes physical collisions between all car bodies each frame. */
	private ContactSolver carSet = null;

	private Track track = null;

	/**
	 * Command type 7 is Command.EXIT.
	 */
	private Command exitCommand = new Command("Exit", 7, 1);

	private Display display = null;

	private GameScreen gameCanvas = null;

	private Sound sound = null;

	private MenuScreen menu = null;

	private HighScores saveData = null;

	private int gameState = 0;

	public float stateTime = 0.0f;

	private int previousState = -1;

	private float previousStateTime = 0.0f;

	private int frameCounter = 0;

	private int paintCount = 0;

	public static long frameStartMs = 0L;

	private long lastPaintMs = 0L;

	private boolean[] keyHeld = new boolean[6];

	private float[] keyHeldTime = new float[6];

	private boolean[] keyPressedEdge = new boolean[6];

	private LensFlare renderer;

	private Sprite3D[] lightSprites = null;

	private boolean paused = false;

	private Image menuBackground;

	private boolean[] optionFlags = { false, true, true };

	private static PolygonMode flatPolygonMode;
	private static PolygonMode perspectivePolygonMode;

	private float stuckTimer;

	private boolean showingSplash;

	private Image splashImage;

	private int splashColor;

	private long splashStartMs;
	private static int[][] scratchRows;

	public static boolean pausedByMenu = false;

	public static String buildDate = "$Date: 2005/09/28 15:04:56 $";
	public static String buildRevision = "$Revision: 1.241 $";
}
