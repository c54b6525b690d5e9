/*
 * Runs one playable level: it reads the level record and images in numbered loading stages, then
 * advances a scrolling world each frame and paints it. The world has parallax background layers,
 * drifting coins, creatures spawned from areas and moving obstacle chains. Creatures caught inside
 * a finder rectangle when a shot is taken are scored. Callers must use setLevelMode first and then
 * loadStage(2), 3, 4 and 5 in that order, because each stage reads fields set by the one before.
 * After that, update(time) and paint(g) are called per frame, with pressKey/releaseKey setting the
 * input flags. getState reports the results, and its second array is the input format drawPreview
 * replays.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Level {
	/**
	 * worldWidth starts as a count of ground tiles and becomes pixels in stage 4; worldHeight is
	 * in pixels from the start (byte times 16).
	 */
	private int worldWidth, worldHeight;
	/**
	 * Read as a tile count and turned in stage 4 into hill image width times count times 7, the
	 * same seventh-pixel scale that itemOffset uses.
	 */
	private int hillWidth;
	/**
	 * Whole-pixel view origin, set from scrollPos >> 10 near the end of update, so the layer and
	 * coin code earlier in update still sees the previous frame's values.
	 */
	public int viewX, viewY;
	/**
	 * Grows by velocityX*time in the same 10-bit fixed point as scrollPosX but never wraps; paint
	 * passes it to the starfield.
	 */
	public int starOffsetX;
	/**
	 * Fixed point with 10 fractional bits. X wraps inside worldWidth << 10; Y is clamped to
	 * 0..(worldHeight - screenHeight) << 10.
	 */
	private int scrollPosX, scrollPosY;
	/**
	 * Fixed-point units per millisecond, clamped to ±80 in update.
	 */
	private int velocityX, velocityY;
	/**
	 * Only the first held flag in the order up, down, left, right accelerates in a frame.
	 */
	private boolean upPressed, downPressed, leftPressed, rightPressed;
	/**
	 * Accumulate view pixel deltas. At draw time hill and sun offsets are divided by 7 and the
	 * cloud offset by 14, so those layers scroll slower than the ground.
	 */
	private int hillOffset, cloudOffset, sunOffset, itemOffset;
	private int[] cloudIds;
	/**
	 * playTime stops while a shot is shown; totalTime always advances.
	 */
	private int playTime;
	private int totalTime;
	private int hillColor;
	private int cloudBandColor;
	private int skyColor;
	private int cameraX;
	private int cameraY;
	private boolean shooting;
	/**
	 * Starts true so no shot is processed until pressKey(5) clears it.
	 */
	private boolean shotProcessed = true;
	private int shotTimer;
	private int flashTimer;
	private boolean flashEnabled = true;
	private int shotScore;
	private int totalScore;
	private int displayedScore;
	private int shotBoidCount;

	/**
	 * Screen height << 9 is half the screen height in 10-bit fixed point; e.g. height 320 gives
	 * 160 << 10, the vertical centre.
	 */
	private static final int targetY = GameMIDlet.screenHeight << 9;
	private int targetX = GameMIDlet.screenWidth << 9;

	/**
	 * Vertical point the camera springs back to. It is pushed up to scrollLimit away from targetY
	 * when the world can no longer scroll at the top or bottom edge.
	 */
	private int scrollY = targetY;
	private int cameraRange;
	private int scrollLimit;
	private boolean bonusCounting;
	private int bonusTimer;
	/**
	 * 0 = idle, 1 = a creature is inside the finder, 2 = the level goal would be met now. paint
	 * turns this into a cell of the finder image.
	 */
	private int finderFrame = 0;
	private int frameBorder, frameBottom;
	private int level;
	public boolean finished;
	private boolean timeUp;
	private int endTimer;
	/**
	 * Milliseconds left, capped at 100000, which is also the full height of the time gauge.
	 */
	private int remainingTime = 100000;
	/**
	 * Six slots where -1 means empty, filled with distinct kinds on zero-based level 5 in mode 0;
	 * the goal is met once the last slot is filled.
	 */
	private int[] collectedKinds = { -1, -1, -1, -1, -1, -1 };
	private int mode;

	private Image groundImage = null;
	private Image hillImage = null;
	private Image[] cloudImages = null;
	private Image balloonBg = null;
	private Image finderImage = null;
	private Image warningImage = null;
	/**
	 * Rows of [image index, x in pixels, height of bottom edge above world bottom in pixels].
	 */
	private int[][] obstacles;
	/**
	 * Rows of [sprite index, x in the hill layer's pixels, height above the hill baseline].
	 */
	private int[][] items;
	private Image[] obstacleImages = null;
	/**
	 * Width and height per obstacle image index, at 2*index and 2*index+1, so culling needs no
	 * Image calls.
	 */
	private int[] obstacleSizes = null;
	private Image[] itemImages = null;
	private Image numberImage = null;
	private Image GaugeBg = null;
	private Image coinImage = null;
	private Image bonusCoinImage = null;
	private Image bonusImage = null;
	private Image signImage = null;
	private int signType;
	private int signStartTime;
	private int blinkCount = 0;
	/**
	 * Rows of [x, y, blink phase 0..9] for the sparkles drawn after a scoring shot.
	 */
	private int[][] sparkles;
	/**
	 * Rows of [active flag, x and y in 10-bit fixed point, period ms, start playTime, x drift sign
	 * flag, y drift sign flag].
	 */
	private int[][] coins;
	/**
	 * Same first five columns as coins, but positions are plain integers that drawBackground
	 * halves.
	 */
	private int[][] bonusCoins;
	/**
	 * Bit (1 << kind) is set for every creature kind captured in any shot.
	 */
	private int capturedKinds;
	private boolean goalReached;
	/**
	 * Rows of [kind, spawn chance percent, creature count, x, top y, width, height]; active areas
	 * are moved to the front while loading.
	 */
	private int[][] spawnAreas;
	/**
	 * One row per active spawn area, each sized by that area's count.
	 */
	private Boid[][] boids;
	private int spawnTimer = 0;
	/**
	 * Groups of four (x, height, width, height) for obstacles near the view, ended by -1; doubles
	 * in size when full.
	 */
	private int[] obstacleRects = new int[100];
	public static Random random = new Random(System.currentTimeMillis());
	private int drawOffsetX;
	private int drawOffsetY;
	private int bestShotScore;
	/**
	 * Index 0-5 view and layer offsets, 6-7 finder top-left, 8 score, 9 one-based level, 10 frame
	 * height.
	 */
	private int[] bestShotState = new int[11];
	/**
	 * Rows of [area index, creature index, posX, posY, direction] for the creatures caught in the
	 * best shot.
	 */
	private int[][] bestShotBoids;
	private Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
	/**
	 * Total score that earns a time bonus; raised in steps of 1000 past the score each time it is
	 * earned.
	 */
	private int bonusThreshold = 1000;
	/**
	 * Milliseconds granted by the next bonus; shrinks by 5000 per award down to 0.
	 */
	private int bonusTime = 30000;
	private int messageTimer = 0;
	private String[] messageLines;
	/**
	 * Six ints per chain: [length, step counter, direction sign, last step time, step interval ms,
	 * index of first obstacle].
	 */
	private int[] platforms;
	private int previewX;
	private int previewY;
	private boolean previewMode = false;

	public final void setLevelMode(int level, int mode) {
		// Stored zero-based (level 1 becomes 0); loadStage(2) uses it to find the level record.
		this.level = level - 1;
		this.mode = mode;
	}

	/**
	 * Stage 2 parses the level record and loads ground, hill, cloud and obstacle images. Stage 3
	 * loads item sprites, and stage 4 loads the overlay images and converts widths to pixels.
	 * Stage 5 builds creatures, coins, frame sizes and platform chains, then runs one update. Any
	 * other value does nothing.
	 */
	public final void loadStage(int stage) {
		switch (stage) {
		case 2:
			int i;
			int theme = 0;
			// Layout: one skipped byte, then a table of two-byte offsets. The entry for this level
			// is read, and that many further bytes are skipped from the position just after the
			// entry.
			DataInputStream in = ResourceLoader.openStream(106);
			try {
				in.readByte();
				in.skip(level * 2);
				int offset = in.readShort();
				in.skip(offset);
				worldWidth = in.read();
				i = in.read();
				obstacles = new int[i][3];
				for (int i1 = 0; i1 < i; i1++) {
					obstacles[i1][0] = in.read();
					// Obstacle x is stored in 16-pixel units as a short; height is a byte in the
					// same unit.
					obstacles[i1][1] = in.readShort() * 16;
					obstacles[i1][2] = in.read() * 16;
				}
				hillWidth = in.read();
				i = in.read();
				items = new int[i][3];
				for (int i1 = 0; i1 < i; i1++) {
					items[i1][0] = in.read();
					// Multiplied by 16 and divided by 7 in integer math, e.g. a stored 7 gives 16
					// and a stored 1 gives 2.
					items[i1][1] = (in.readShort() * 16) / 7;
					items[i1][2] = in.read() * 16;
				}
				i = in.read();
				cloudIds = new int[i];
				for (int i1 = 0; i1 < i; i1++) {
					cloudIds[i1] = in.read();
				}
				theme = in.read();
				signType = in.read();
				// A sign in the level shows up only with a 30% roll. Its start time is set to a
				// random moment up to 100 seconds past the current playTime.
				if (signType != 0) {
					int rand = (int) Math.abs(random.nextInt());
					if (rand % 100 < 30) {
						signStartTime = ((playTime + (rand % 100000)));
					} else {
						signType = 0;
					}
				}
				worldHeight = in.read() * 16;
				spawnAreas = new int[8][7];
				int minNumberOfBoid = 0;
				for (int x = 0; x < spawnAreas.length; x++) {
					// Stored kinds are one-based, so a stored 0 becomes -1 and marks the area
					// inactive.
					spawnAreas[x][0] = in.read() - 1;
					spawnAreas[x][1] = in.read();
					spawnAreas[x][2] = in.read();
					spawnAreas[x][3] = in.read() * 16;
					spawnAreas[x][4] = in.read() * 16;
					spawnAreas[x][5] = in.read() * 16;
					spawnAreas[x][6] = in.read() * 16;
					// Converts a y measured up from the world bottom into a top edge, e.g.
					// worldHeight 480, y 32, height 64 gives 384.
					spawnAreas[x][4] = ((worldHeight - (spawnAreas[x][4] + spawnAreas[x][6])));
					// Outside modes 1 and 3, kinds above 17 are disabled.
					if (mode != 1 && mode != 3) {
						if (spawnAreas[x][0] > 17) {
							spawnAreas[x][0] = -1;
						}
					}
					// Swaps each active area into the next front slot, so the first
					// minNumberOfBoid rows are exactly the active ones in file order.
					if (spawnAreas[x][0] >= 0) {
						int[] area = spawnAreas[minNumberOfBoid];
						spawnAreas[minNumberOfBoid] = spawnAreas[x];
						spawnAreas[x] = area;
						minNumberOfBoid++;
					}
				}
				boids = new Boid[minNumberOfBoid][];
				for (i = 0; i < minNumberOfBoid; i++) {
					boids[i] = new Boid[spawnAreas[i][2]];
				}
			} catch (IOException e) {
			}
			WaterWorld.setProgressAndRefresh(22);
			if (groundImage == null) {
				// The theme picks a pair of adjacent image ids, ground first and hill second.
				groundImage = (Image) WaterWorld.getImage(-2147483640 + theme * 2);
			}
			if (hillImage == null) {
				hillImage = (Image) WaterWorld.getImage(-2147483639 + theme * 2);
			}
			if (cloudImages == null) {
				cloudImages = new Image[cloudIds.length];
				for (int x = 0; x < cloudImages.length; x++) {
					cloudImages[x] = (Image) WaterWorld.getImage(-2147483634 + cloudIds[x]);
				}
			}
			if (balloonBg == null) {
				balloonBg = (Image) WaterWorld.getImage(-2147483629);
			}
			WaterWorld.setProgressAndRefresh(25);
			// Sized to match the 24 indices getTileId knows. Each distinct index is fetched once
			// and its size is cached in obstacleSizes.
			if (obstacleImages == null) {
				obstacleImages = new Image[24];
				obstacleSizes = new int[48];
				for (int i1 = 0; i1 < obstacles.length; i1++) {
					if (obstacleImages[obstacles[i1][0]] == null) {
						obstacleImages[obstacles[i1][0]] = (Image) WaterWorld.getImage(getTileId(obstacles[i1][0]));
						obstacleSizes[obstacles[i1][0] * 2 + 0] = obstacleImages[obstacles[i1][0]].getWidth();
						obstacleSizes[obstacles[i1][0] * 2 + 1] = obstacleImages[obstacles[i1][0]].getHeight();
					}
				}
			}
			WaterWorld.setProgressAndRefresh(35);
			cloudBandColor = 0x66aa;
			hillColor = 0xdddddd;
			skyColor = 0x55bb;
			if (theme == 1) {
				hillColor = 0xffeecc;
				skyColor = 0x55bb;
			} else if (theme == 2) {
				hillColor = 0xddffcc;
				skyColor = 0x55bb;
			}
			break;
		case 3:
			// Sized to the 21 indices getSpriteId knows; each distinct index is fetched once.
			if (itemImages == null) {
				itemImages = new Image[21];
				for (int i1 = 0; i1 < items.length; i1++) {
					if (itemImages[items[i1][0]] == null) {
						itemImages[items[i1][0]] = (Image) WaterWorld.getImage(getSpriteId(items[i1][0]));
					}
				}
			}
			break;
		case 4:
			WaterWorld.setProgressAndRefresh(65);
			if (signType != 0) {
				if (signImage == null) {
					// signType is one-based here, so type 1 uses the first of the adjacent ids.
					signImage = (Image) WaterWorld.getImage(-2147483586 + signType - 1);
				}
			}
			if (finderImage == null) {
				finderImage = (Image) WaterWorld.getImage(-2147483584);
			}
			WaterWorld.setProgressAndRefresh(70);
			if (warningImage == null) {
				warningImage = (Image) WaterWorld.getImage(-2147483583);
			}
			if (bonusImage == null) {
				bonusImage = (Image) WaterWorld.getImage(-2147483582);
			}
			if (numberImage == null) {
				numberImage = (Image) WaterWorld.getImage(-2147483581);
			}
			WaterWorld.setProgressAndRefresh(75);
			if (GaugeBg == null) {
				GaugeBg = (Image) WaterWorld.getImage(-2147483580);
			}
			// The result is dropped; paint fetches this same id again for each sparkle it draws.
			WaterWorld.getImage(-2147483579);
			if (coinImage == null) {
				coinImage = (Image) WaterWorld.getImage(-2147483578);
			}
			if (bonusCoinImage == null) {
				bonusCoinImage = (Image) WaterWorld.getImage(-2147483577);
			}
			WaterWorld.setProgressAndRefresh(77);

			// Needs the stage 2 images: e.g. 10 ground tiles 64 pixels wide give a 640-pixel
			// world.
			worldWidth *= groundImage.getWidth();
			hillWidth = hillWidth * hillImage.getWidth() * 7;
			break;
		case 5:
			// Each creature gets its area kind, its own row as the flock, the ground image height
			// and the world size.
			for (int bc = 0; bc < boids.length; bc++) {
				int progress = 80 + bc * 2;
				WaterWorld.setProgressAndRefresh(progress);
				for (int boid = 0; boid < boids[bc].length; boid++) {
					boids[bc][boid] = new Boid(spawnAreas[bc][0], boids[bc], groundImage.getHeight(), worldWidth, worldHeight);
				}
			}
			WaterWorld.setProgressAndRefresh(95);
			// The camera starts at the screen centre.
			cameraX = targetX;
			cameraY = targetY;

			coins = new int[10][7];
			bonusCoins = new int[10][7];

			// Half the finder image is one cell; e.g. a 240-pixel image gives a 120-pixel cell,
			// border 4 and bottom strip 28.
			frameBorder = finderImage.getWidth() / 2 / 30;
			frameBottom = 7 * frameBorder;

			// One fifth of a cell in fixed point, e.g. 24 << 10 for a 120-pixel cell; the camera
			// may drift this far from its centre point.
			cameraRange = (finderImage.getWidth() / 2 / 5) << 10;
			// Room left between the finder and the screen edge after subtracting the drift range
			// and the frame. E.g. screen 320, finder 100 high, range 24, border plus bottom 32
			// gives 110 - 24 - 32 = 54 pixels, shifted by 10.
			scrollLimit = (((GameMIDlet.screenHeight / 2) - finderImage.getHeight() / 2) << 10) - cameraRange - ((frameBorder + frameBottom) << 10);
			finished = false;

			// count the moving platform chains
			int j = 0;
			// Chain starts are obstacles with image index 7 or 12; the two ids tested are the ones
			// getTileId returns for those.
			for (int i1 = 0; i1 < obstacles.length; i1++) {
				if (getTileId(obstacles[i1][0]) == -2147483621 || getTileId(obstacles[i1][0]) == -2147483616) {
					j++;
				}
			}
			platforms = new int[j * 6];
			j = 0;
			int c = 0;
			int st = 0;
			boolean en = false;
			// After a start, c counts every obstacle up to and including an end marker (index 11
			// or 15). E.g. start, middle, end gives length 2 with st pointing at the start.
			for (int i1 = 0; i1 < obstacles.length; i1++) {
				if (en)
					c++;
				if (getTileId(obstacles[i1][0]) == -2147483621 || getTileId(obstacles[i1][0]) == -2147483616) {
					en = true;
					st = i1;
				}
				if (getTileId(obstacles[i1][0]) == -2147483617 || getTileId(obstacles[i1][0]) == -2147483613) {
					en = false;
					platforms[0 + j * 6] = c;
					// The counter begins at -1 so that the first step raises it to 0; the
					// direction begins at +1.
					platforms[1 + j * 6] = -1;
					platforms[2 + j * 6] = 1;
					// Each chain steps every 50 to 249 ms.
					platforms[4 + j * 6] = 50 + (Math.abs(random.nextInt()) % 200);
					platforms[5 + j * 6] = st;
					c = 0;
					j++;
				}
			}

			// The view starts at the bottom of the world.
			scrollPosY = ((worldHeight - GameMIDlet.screenHeight) << 10);
			// A zero-time update fills in view positions, layer offsets and coins before the first
			// paint.
			update(0);

			break;
		default:
			break;
		}
	}

	/**
	 * Maps obstacle indices 0..23 to consecutive image ids; any other index gives 0.
	 */
	private static int getTileId(int id) {
		int id1 = 0;

		switch (id) {
		case 0:
			id1 = -2147483628;
			break;
		case 1:
			id1 = -2147483627;
			break;
		case 2:
			id1 = -2147483626;
			break;
		case 3:
			id1 = -2147483625;
			break;
		case 4:
			id1 = -2147483624;
			break;
		case 5:
			id1 = -2147483623;
			break;
		case 6:
			id1 = -2147483622;
			break;
		case 7:
			id1 = -2147483621;
			break;
		case 8:
			id1 = -2147483620;
			break;
		case 9:
			id1 = -2147483619;
			break;
		case 10:
			id1 = -2147483618;
			break;
		case 11:
			id1 = -2147483617;
			break;
		case 12:
			id1 = -2147483616;
			break;
		case 13:
			id1 = -2147483615;
			break;
		case 14:
			id1 = -2147483614;
			break;
		case 15:
			id1 = -2147483613;
			break;
		case 16:
			id1 = -2147483612;
			break;
		case 17:
			id1 = -2147483611;
			break;
		case 18:
			id1 = -2147483610;
			break;
		case 19:
			id1 = -2147483609;
			break;
		case 20:
			id1 = -2147483608;
			break;
		case 21:
			id1 = -2147483607;
			break;
		case 22:
			id1 = -2147483606;
			break;
		case 23:
			id1 = -2147483605;
			break;
		default:
		}

		return id1;
	}

	/**
	 * Maps item indices 0..20 to image ids. Indices 2, 7 and 8 give -1 and are skipped, so the
	 * other ids are consecutive. Out-of-range indices give 0.
	 */
	private static int getSpriteId(int id) {
		int id1 = 0;
		switch (id) {
		case 0:
			id1 = -2147483604;
			break;
		case 1:
			id1 = -2147483603;
			break;
		case 2:
			id1 = -1;
			break;
		case 3:
			id1 = -2147483602;
			break;
		case 4:
			id1 = -2147483601;
			break;
		case 5:
			id1 = -2147483600;
			break;
		case 6:
			id1 = -2147483599;
			break;
		case 7:
			id1 = -1;
			break;
		case 8:
			id1 = -1;
			break;
		case 9:
			id1 = -2147483598;
			break;
		case 10:
			id1 = -2147483597;
			break;
		case 11:
			id1 = -2147483596;
			break;
		case 12:
			id1 = -2147483595;
			break;
		case 13:
			id1 = -2147483594;
			break;
		case 14:
			id1 = -2147483593;
			break;
		case 15:
			id1 = -2147483592;
			break;
		case 16:
			id1 = -2147483591;
			break;
		case 17:
			id1 = -2147483590;
			break;
		case 18:
			id1 = -2147483589;
			break;
		case 19:
			id1 = -2147483588;
			break;
		case 20:
			id1 = -2147483587;
			break;
		}

		return id1;
	}

	/**
	 * time is the elapsed milliseconds. When not shooting it moves the world, camera, coins,
	 * creatures and platforms. While shooting it scores the shot on the first frame and then ends
	 * the shot display after one second.
	 */
	public final void update(int time) {
		this.totalTime += time;
		if (!shooting) {
			this.playTime += time;
			if (remainingTime > 0) {
				remainingTime -= time;
			}
			// When the clock runs out, all keys are cleared and up is forced on. The view then
			// drifts up for 3 seconds before finished is set; key handlers ignore input from then
			// on.
			if (remainingTime <= 0 && !timeUp) {
				remainingTime = 0;
				timeUp = true;
				endTimer = 3000;
				upPressed = downPressed = leftPressed = rightPressed = false;
				upPressed = true;
			}
			if (timeUp) {
				endTimer -= time;
				if (endTimer < 0) {
					this.finished = true;
				}
			}

			if (this.messageTimer > 0) {
				this.messageTimer -= time;
			}
			// After 2 seconds of bonus display the shot's score is added to the total.
			if (bonusCounting) {
				this.bonusTimer += time;
				if (this.bonusTimer > 2000) {
					this.totalScore += this.shotScore;
					this.displayedScore = this.totalScore;
					bonusCounting = false;
				}
			}
			if (upPressed) {
				// Acceleration is 2*time*16 >> 8, i.e. time/8; e.g. a 40 ms frame adds 5.
				this.velocityY -= ((((2 * (time)) * 16) >> 8));
			} else if (downPressed) {
				this.velocityY += ((((2 * (time)) * 16) >> 8));
			} else if (leftPressed) {
				this.velocityX -= ((((2 * (time)) * 16) >> 8));
			} else if (rightPressed) {
				this.velocityX += ((((2 * (time)) * 16) >> 8));
			}
			if (this.velocityY > 80) {
				this.velocityY = 80;
			}
			if (this.velocityY < (-80)) {
				this.velocityY = -80;
			}
			if (this.velocityX > 80) {
				this.velocityX = 80;
			}
			if (this.velocityX < (-80)) {
				this.velocityX = -80;
			}
			// Friction of time/4 per frame (time*16 >> 6) pulls an axis toward zero unless its
			// matching key is held, and stops at 0 rather than reversing.
			if (!downPressed && this.velocityY > 0) {
				this.velocityY -= (((time * 16) >> 6));
				if (this.velocityY < 0) {
					this.velocityY = 0;
				}
			}
			if (!upPressed && this.velocityY < 0) {
				this.velocityY += (((time * 16) >> 6));
				if (this.velocityY > 0) {
					this.velocityY = 0;
				}
			}
			if (!rightPressed && this.velocityX > 0) {
				this.velocityX -= (((time * 16) >> 6));
				if (this.velocityX < 0) {
					this.velocityX = 0;
				}
			}
			if (!leftPressed && this.velocityX < 0) {
				this.velocityX += (((time * 16) >> 6));
				if (this.velocityX > 0) {
					this.velocityX = 0;
				}
			}

			// E.g. velocity 80 for 40 ms adds 3200, a little over 3 pixels.
			this.scrollPosY += ((this.velocityY * time));
			this.scrollPosX += ((this.velocityX * time));

			this.starOffsetX += ((this.velocityX * time));

			// hill parallax offset
			this.hillOffset += ((this.scrollPosX >> 10)) - this.viewX;
			int hillWrap = this.hillImage.getWidth() * 7;
			if (this.hillOffset > hillWrap) {
				this.hillOffset -= hillWrap;
			}
			if (this.hillOffset < 0) {
				this.hillOffset = hillWrap + this.hillOffset;
			}

			// cloud parallax offset
			this.cloudOffset += ((this.scrollPosX >> 10)) - this.viewX;
			// The cloud loop length is the summed cloud widths times 14, matching the /14 used
			// when drawing.
			int ka = 0;
			for (int x = 0; x < cloudImages.length; x++) {
				ka += cloudImages[x].getWidth() * 14;
			}
			if (this.cloudOffset > ka) {
				this.cloudOffset += -ka;
			}
			if (this.cloudOffset < 0) {
				this.cloudOffset = ka + this.cloudOffset;
			}

			this.sunOffset += ((this.scrollPosX >> 10)) - this.viewX;
			// Half the image is one of its two frames; the wrap is that width times 7.
			int sunSpotWidth = balloonBg.getWidth() / 2 * 7;
			if (this.sunOffset > sunSpotWidth) {
				this.sunOffset += -sunSpotWidth;
			}
			if (this.sunOffset < 0) {
				this.sunOffset = sunSpotWidth + this.sunOffset;
			}

			// item layer offset
			this.itemOffset += ((this.scrollPosX >> 10)) - this.viewX;
			// hillWidth already carries the factor 7, so it is used directly as the wrap length.
			int hilWidth = this.hillWidth;
			if (this.itemOffset >= hilWidth) {
				this.itemOffset += -hilWidth;
			}
			if (this.itemOffset < 0) {
				this.itemOffset = hilWidth + this.itemOffset;
			}

			// At the top edge the world stops scrolling, and further upward speed moves scrollY
			// instead, up to scrollLimit above the centre. Speed is zeroed at that limit. While
			// scrollY is still off-centre, the world stays pinned until scrollY has come back.
			if (this.scrollPosY < 0) {
				this.scrollPosY = 0;
				if (this.scrollY > targetY - this.scrollLimit) {
					this.scrollY += ((this.velocityY * time));
					if (this.scrollY < targetY - this.scrollLimit) {
						this.scrollY = targetY - this.scrollLimit;
						this.velocityY = 0;
					}
				}
			} else if (this.scrollY < targetY) {
				this.scrollPosY = 0;
				this.scrollY += ((this.velocityY * time));
				if (this.scrollY > targetY) {
					this.scrollY = targetY;
				}
			}

			// Same as the top edge, mirrored for the bottom of the world.
			if (this.scrollPosY > ((this.worldHeight - GameMIDlet.screenHeight) << 10)) {
				this.scrollPosY = ((this.worldHeight - GameMIDlet.screenHeight) << 10);
				if (this.scrollY < targetY + this.scrollLimit) {
					this.scrollY += ((this.velocityY * time));
					if (this.scrollY > targetY + this.scrollLimit) {
						this.scrollY = targetY + this.scrollLimit;
						this.velocityY = 0;
					}
				}
			} else if (this.scrollY > targetY) {
				this.scrollPosY = ((this.worldHeight - GameMIDlet.screenHeight) << 10);
				this.scrollY += ((this.velocityY * time));
				if (this.scrollY < targetY) {
					this.scrollY = targetY;
				}
			}

			// Horizontal position wraps, so the world is a loop of worldWidth pixels.
			if (this.scrollPosX < 0) {
				this.scrollPosX = (this.worldWidth << 10) + this.scrollPosX;
			}
			if (this.scrollPosX > (this.worldWidth << 10)) {
				this.scrollPosX -= (this.worldWidth << 10);
			}

			// update coin pos ======================================
			for (int i = 0; i < coins.length; i++) {
				// A free slot respawns at a random on-screen spot with a period of 1000 to 1999
				// ms.
				if (coins[i][0] == 0) {
					int rnd0 = Math.abs(random.nextInt());
					coins[i][1] = ((rnd0) % GameMIDlet.screenWidth) << 10;
					int rnd1 = Math.abs(random.nextInt());
					coins[i][2] = ((rnd1) % GameMIDlet.screenHeight) << 10;
					coins[i][3] = 1000 + ((rnd1) % 1000);
					coins[i][4] = this.playTime;
					coins[i][5] = 0;
					coins[i][6] = 0;
					coins[i][0] = 1;
				}

				if (coins[i][0] == 1) {
					// These seam corrections keep the frame's delta small when the view has just
					// wrapped across the world edge.
					int actualTileX = this.scrollPosX >> 10;

					if (this.viewX > worldWidth - GameMIDlet.screenWidth && actualTileX < GameMIDlet.screenWidth) {
						actualTileX += worldWidth;
					}
					if (this.viewX < GameMIDlet.screenWidth && actualTileX > worldWidth - GameMIDlet.screenWidth) {
						actualTileX -= worldWidth;
					}

					// Shifting by the old view minus the new one keeps the coin fixed in the world
					// as the view scrolls.
					coins[i][1] += (((this.viewX - actualTileX) << 10));
					coins[i][2] += (((this.viewY - (this.scrollPosY >> 10)) << 10));

					// Random jitter below 320 fixed-point units (under a third of a pixel) per
					// axis. Its sign flips with a 5% chance per frame, so coins wander.
					int rnd0 = Math.abs(random.nextInt());
					if (coins[i][5] == 1) {
						rnd0 = -rnd0;
					}
					coins[i][1] += ((rnd0) % 320);

					int rnd1 = Math.abs(random.nextInt());
					if (coins[i][6] == 1) {
						rnd1 = -rnd1;
					}
					coins[i][2] += ((rnd1) % 320);

					int rnd2 = Math.abs(random.nextInt());
					if ((rnd2) % 100 < 5) {
						coins[i][5] = (coins[i][5] + 1) % 2;
					}
					int rnd3 = Math.abs(random.nextInt());
					if ((rnd3) % 100 < 5) {
						coins[i][6] = (coins[i][6] + 1) % 2;
					}
					// Expires after seven periods; drawCoins spends that time on frames
					// 0,1,2,3,2,1,0.
					if (this.playTime - coins[i][4] > coins[i][3] * 7) {
						coins[i][0] = 0;
					}
				}
			}

			// update bonus coin pos ======================================
			for (int i = 0; i < bonusCoins.length; i++) {
				if (bonusCoins[i][0] == 0) {
					int rnd0 = Math.abs(random.nextInt());
					bonusCoins[i][1] = ((rnd0) % (GameMIDlet.screenWidth * 7));
					int rnd1 = Math.abs(random.nextInt());
					bonusCoins[i][2] = ((rnd1) % (GameMIDlet.screenHeight * 7));
					bonusCoins[i][3] = 1000 + ((rnd1) % 1000);
					bonusCoins[i][4] = this.playTime;
					bonusCoins[i][0] = 1;
				}

				if (bonusCoins[i][0] == 1) {
					int actualTileX = this.scrollPosX >> 10;

					if (this.viewX > worldWidth - GameMIDlet.screenWidth && actualTileX < GameMIDlet.screenWidth) {
						actualTileX += worldWidth;
					}
					if (this.viewX < GameMIDlet.screenWidth && actualTileX > worldWidth - GameMIDlet.screenWidth) {
						actualTileX -= worldWidth;
					}

					// Bonus coins move by whole view deltas but are drawn at half their position.
					// They therefore drift at half the world's speed and have no jitter.
					bonusCoins[i][1] += ((this.viewX - actualTileX));
					bonusCoins[i][2] += ((this.viewY - (this.scrollPosY >> 10)));

					if (this.playTime - bonusCoins[i][4] > bonusCoins[i][3] * 7) {
						bonusCoins[i][0] = 0;
					}
				}
			}

			// =====================================================
			this.viewX = this.scrollPosX >> 10;
			this.viewY = this.scrollPosY >> 10;

			// While a key is held, the camera follows the world velocity only inside its allowed
			// range. A velocity component against the held key is ignored. Vertical keys take
			// priority over horizontal ones.
			if (upPressed || downPressed) {
				if (cameraY > scrollY - cameraRange && cameraY < scrollY + cameraRange) {
					int vy = this.velocityY;
					if (upPressed && vy > 0 || downPressed && vy < 0) {
						vy = 0;
					}
					cameraY += ((vy * time));
				}
			} else if (leftPressed || rightPressed) {
				if (cameraX < targetX + cameraRange && cameraX > targetX - cameraRange) {
					int vx = this.velocityX;
					if (rightPressed && vx < 0 || leftPressed && vx > 0) {
						vx = 0;
					}
					cameraX += (((vx) * time));
				}
			}
			// Only one axis is clamped per frame because this is an else-if chain.
			if (cameraY < scrollY - cameraRange) {
				cameraY = scrollY - cameraRange;
			} else if (cameraY > scrollY + cameraRange) {
				cameraY = scrollY + cameraRange;
			} else if (cameraX > targetX + cameraRange) {
				cameraX = targetX + cameraRange;
			} else if (cameraX < targetX - cameraRange) {
				cameraX = targetX - cameraRange;
			}

			// Springs back by 1/32 of the offset per frame (16 >> 9), e.g. 3200 becomes 100
			// closer. The vertical axis springs only when no key pushes it that way; the
			// horizontal axis always does.
			if (!upPressed && cameraY < scrollY) {
				cameraY -= ((cameraY - scrollY) * 16 >> 9);
			}
			if (!downPressed && cameraY > scrollY) {
				cameraY -= ((cameraY - scrollY) * 16 >> 9);
			}
			cameraX -= ((cameraX - targetX) * 16 >> 9);

			// update boid
			this.spawnTimer -= time;
			if (this.spawnTimer < 0) {
				this.spawnTimer = 1 * 1000;
				// spawn
				for (int bc = 0; bc < boids.length; bc++) {
					if (this.viewX + GameMIDlet.screenWidth > spawnAreas[bc][3] && this.viewX < spawnAreas[bc][3] + spawnAreas[bc][5]) {
						if (this.viewY + GameMIDlet.screenHeight > spawnAreas[bc][4] && this.viewY < spawnAreas[bc][4] + spawnAreas[bc][6]) {
							if ((Math.abs(random.nextInt()) % 100) < spawnAreas[bc][1]) {
								// direction of spawned boid
								int direction = (int) Math.abs(random.nextInt()) % 2;
								for (int boid = 0; boid < boids[bc].length; boid++) {
									if (!boids[bc][boid].visible) {
										if (boids[bc][0].flocking == 1) {
											boids[bc][boid].spawn(this.viewX, this.viewY, direction, this.viewX + (cameraX >> 10), this.viewY + (cameraY >> 10));
										} else {
											boids[bc][boid].spawn(this.viewX, this.viewY, 2, this.viewX + (cameraX >> 10), this.viewY + (cameraY >> 10));
											break;
										}
									}
								}
							}
						}
					}
				}
			}

			// =====================================
			updatePlatforms();
			int sp = 0;
			for (int i = 0; i < obstacles.length; i++) {
				int ax = obstacles[i][1];
				if (viewX > worldWidth - GameMIDlet.screenWidth && ax < GameMIDlet.screenWidth) {
					ax += worldWidth;
				}
				if (isOnScreen(ax - viewX, worldHeight - obstacles[i][2] - this.viewY, obstacleImages[obstacles[i][0]].getWidth(),
						obstacleImages[obstacles[i][0]].getHeight(), true)) {
					// Grows when fewer than five slots remain, leaving room for one more group and
					// the -1 end marker.
					if (obstacleRects.length - 1 < sp + 4) {
						int temp[] = new int[obstacleRects.length];
						for (int x = 0; x < obstacleRects.length; x++) {
							temp[x] = obstacleRects[x];
						}
						obstacleRects = new int[obstacleRects.length << 1];
						for (int x = 0; x < temp.length; x++) {
							obstacleRects[x] = temp[x];
						}
					}
					// The stored x is the unadjusted world x; ax is used only for the visibility
					// test.
					obstacleRects[sp + 0] = obstacles[i][1];
					obstacleRects[sp + 1] = obstacles[i][2];
					obstacleRects[sp + 2] = obstacleImages[obstacles[i][0]].getWidth();
					obstacleRects[sp + 3] = obstacleImages[obstacles[i][0]].getHeight();
					sp += 4;
				}
			}
			obstacleRects[sp] = -1;

			for (int bc = 0; bc < boids.length; bc++) {
				for (int boid = 0; boid < boids[bc].length; boid++) {
					// The camera centre is passed in world pixels.
					boids[bc][boid].update(time, this.viewX, this.viewY, obstacleRects, this.viewX + (cameraX >> 10), this.viewY + (cameraY >> 10));
				}
			}
			// Reset every frame; checkGoal can set 1, and 2 is used only when the goal check
			// passes in modes 0 and 1.
			this.finderFrame = 0;
			if (checkGoal() && !goalReached && mode != 2 && mode != 3) {
				this.finderFrame = 2;
			}
		} else {
			shotTimer += time;
			this.flashTimer += time;
			if (!shotProcessed) {
				// Grows by one row per caught creature; it becomes bestShotBoids if this shot is
				// the best.
				int ret[][] = new int[0][5];
				// A quarter of the finder image is half a cell, and conta is 90% of that; e.g. a
				// 240-pixel image gives a ±54-pixel box around the camera.
				int m = (finderImage.getWidth() / 2) >> 1;
				int conta = m - m / 10;
				for (int bc = 0; bc < boids.length; bc++) {
					for (int boid = 0; boid < boids[bc].length; boid++) {
						if (boids[bc][boid].visible && !boids[bc][boid].isBlocked(true)) {
							int dposX = boids[bc][boid].posX - this.scrollPosX;
							int dposY = boids[bc][boid].posY - this.scrollPosY;
							if (this.viewX > worldWidth - GameMIDlet.screenWidth && dposX < worldWidth - GameMIDlet.screenWidth) {
								dposX += worldWidth << 10;
							}
							int cdiffX = cameraX - dposX;
							int cdiffY = cameraY - dposY;

							if (((cdiffX >> 10) < conta) && ((cdiffX >> 10) > -conta)) {
								if (((cdiffY >> 10) < conta) && ((cdiffY >> 10) > -conta)) {
									int tm[][] = new int[ret.length + 1][5];
									for (int i = 0; i < (tm.length - 1); i++) {
										tm[i] = ret[i];
									}
									ret = new int[tm.length][5];
									for (int i = 0; i < ret.length; i++) {
										ret[i] = tm[i];
									}
									ret[ret.length - 1][0] = bc;
									ret[ret.length - 1][1] = boid;
									ret[ret.length - 1][2] = boids[bc][boid].posX;
									ret[ret.length - 1][3] = boids[bc][boid].posY;
									ret[ret.length - 1][4] = boids[bc][boid].direction;
									this.shotBoidCount++;
									// points fall off with the distance from the finder centre
									int heightp = WaterWorld.approximateLength(cdiffX, cdiffY) >> 10;
									int heightn = WaterWorld.approximateLength(conta, conta);
									int heightnp = heightn - heightp;
									if (heightnp < 0)
										heightnp = 0;
									this.shotScore += (heightnp) * boids[bc][boid].range / heightn;
									this.capturedKinds |= 1 << boids[bc][boid].kind;
									// collect distinct kinds
									if (mode == 0 && !goalReached && level == 5) {
										boolean therere = false;
										for (int i = 0; i < collectedKinds.length; i++) {
											if (!therere) {
												if (boids[bc][boid].kind == collectedKinds[i]) {
													therere = true;
												}
												if (collectedKinds[i] == -1) {
													collectedKinds[i] = boids[bc][boid].kind;
													therere = true;
												}
											}
										}
										if (collectedKinds[collectedKinds.length - 1] != -1) {
											goalReached = true;
										}
									}

									// Called for every creature counted in the shot.
									boids[bc][boid].startCooldown();
								}
							}
						}
					}
				}

				// The sum is multiplied by the number caught, e.g. 30 + 20 from two creatures
				// gives 100.
				this.shotScore = this.shotScore * this.shotBoidCount;

				if (mode == 0 && !goalReached) {
					// score goals
					if (level == 4) {
						if (totalScore + this.shotScore > 2000) {
							goalReached = true;
						}
					} else if (level == 8) {
						if (totalScore + this.shotScore > 3000) {
							goalReached = true;
						}
					}
				}

				// check goal
				if (mode != 2 && mode != 3) {
					if (!goalReached) {
						boolean reached = checkGoal();
						if (reached) {
							goalReached = true;
							// On level 0, clearing flashEnabled makes paint skip the white flash
							// after the goal shot.
							if (level == 0) {
								flashEnabled = false;
							}
						}
					}
				}
				// One sparkle per 10 points, none under 40 points, and at most 20.
				int nobj = this.shotScore / 10;
				if (nobj < 4) {
					nobj = 0;
				} else if (nobj > 20) {
					nobj = 20;
				}
				sparkles = new int[nobj][3];
				for (int i = 0; i < sparkles.length; i++) {
					sparkles[i][0] = Math.abs(random.nextInt()) % GameMIDlet.screenWidth;
					sparkles[i][1] = Math.abs(random.nextInt()) % GameMIDlet.screenHeight;
					sparkles[i][2] = Math.abs(random.nextInt()) % 10;
				}
				// ===================================
				shotProcessed = true;
				this.shotTimer = 0;
				// Only a strictly higher score replaces the stored best shot; ties keep the
				// earlier one.
				if (this.shotScore > this.bestShotScore) {
					this.bestShotScore = this.shotScore;

					int h = this.finderImage.getHeight();
					// Matches the full frame height drawn in paint: cell height plus two borders
					// plus the bottom strip.
					int bh = h + (frameBorder << 1) + frameBottom;

					bestShotState[0] = this.viewX;
					bestShotState[1] = this.viewY;
					bestShotState[2] = this.hillOffset;
					bestShotState[3] = this.cloudOffset;
					bestShotState[4] = this.sunOffset;
					bestShotState[5] = this.itemOffset;
					// Subtracting half a cell (a quarter of the image) from the camera centre
					// gives the finder's top-left.
					bestShotState[6] = (cameraX >> 10) - (this.finderImage.getWidth() >> 2);
					bestShotState[7] = (cameraY >> 10) - (this.finderImage.getHeight() >> 1);
					bestShotState[8] = this.bestShotScore;
					bestShotState[9] = this.level + 1;
					bestShotState[10] = bh;

					bestShotBoids = ret;
				}
			} else {
				// The shot stays on screen for one second. Then bonus counting starts, which is
				// when the score is finally added.
				if (this.shotTimer > 1 * 1000) {
					shooting = false;
					bonusCounting = true;
					this.bonusTimer = 0;

					// totalScore does not include this shot yet, so the shot is added by hand
					// here.
					if ((this.totalScore + this.shotScore) > this.bonusThreshold && this.bonusTime > 0) {
						String kanouTime = "" + this.bonusTime / 1000;
						String str[] = { kanouTime };
						this.messageLines = TextFormatter.wrap(ResourceLoader.getFormatted(127, str),
								GameMIDlet.screenWidth, this.font);
						// E.g. threshold 1000 and a new total of 2500 move the threshold to 3000.
						while (this.bonusThreshold < this.totalScore + this.shotScore) {
							this.bonusThreshold += 1000;
						}
						remainingTime += this.bonusTime;
						if (remainingTime > 100000) {
							remainingTime = 100000;
						}
						// Successive bonuses give 30, 25, 20, 15, 10, 5 and then 0 seconds.
						this.bonusTime -= 5000;
						if (this.bonusTime < 0) {
							this.bonusTime = 0;
						}
						this.messageTimer = 4000;
					}
				}
			}
		}
	}

	/**
	 * Checks visible, unblocked creatures inside the same finder box as scoring and sets
	 * finderFrame to 1 if any is found. It returns true when the current level's mode 0 rule, or
	 * the mode 1 kind rule, is met by the creatures in the box. Counters and flags build up across
	 * the whole scan.
	 */
	private boolean checkGoal() {
		boolean run = false;
		int m = (finderImage.getWidth() / 2) >> 1;
		int c = m - m / 10;
		int boid = 0;
		boolean ll = false;
		boolean ch = false;
		int tsno = 0;
		for (int bc = 0; bc < boids.length; bc++) {
			for (boid = 0; boid < boids[bc].length; boid++) {
				if (boids[bc][boid].visible) {
					int dposX = boids[bc][boid].posX - this.scrollPosX;
					int dposY = boids[bc][boid].posY - this.scrollPosY;
					if (this.viewX > worldWidth - GameMIDlet.screenWidth && dposX < worldWidth - GameMIDlet.screenWidth) {
						dposX += worldWidth << 10;
					}
					int cdiffX = cameraX - dposX;
					int cdiffY = cameraY - dposY;
					if (((cdiffX >> 10) < c) && ((cdiffX >> 10) > -c)) {
						if (((cdiffY >> 10) < c) && ((cdiffY >> 10) > -c)) {
							if ((!boids[bc][boid].isBlocked(true))) {
								this.finderFrame = 1;

								if (mode == 0 && !goalReached) {
									switch (level) {
									case 0:
										if (boids[bc][boid].kind == 1) {
											run = true;
										}
										break;
									case 1:
										if (boids[bc][boid].kind == 2) {
											run = true;
										}
										break;
									// Needs three or more creatures of any kind in the box.
									case 2:
										tsno++;
										if (tsno > 2) {
											run = true;
										}
										break;
									case 3:// 4 - 1
										if (boids[bc][boid].kind == 10) {
											run = true;
										}
										break;
									// True if the last creature scanned in the box has a kind not
									// yet in collectedKinds.
									case 5:// 6 - 1
										run = true;
										for (int km = 0; km < collectedKinds.length; km++) {
											if (boids[bc][boid].kind == collectedKinds[km]) {
												run = false;
											}
										}
										break;
									// Needs four or more kind-16 creatures in the box.
									case 6:// 7 - 1
										if (boids[bc][boid].kind == 16) {
											tsno++;
											if (tsno > 3) {
												run = true;
											}
										}
										break;
									// Needs a kind-14 creature and a creature of any other kind in
									// the box together.
									case 7:// 8 - 1
										if (boids[bc][boid].kind == 14) {
											ll = true;
										}
										if (boids[bc][boid].kind != 14) {
											ch = true;
										}
										if (ll && ch) {
											run = true;
										}
										break;
									default:
										break;
									}
								} else if (mode == 1) {
									// Mode 1 wants kind 18 plus the zero-based level.
									if (boids[bc][boid].kind == 18 + level) {
										run = true;
									}
								}
							}
						}
					}
				}
			}
		}

		return run;
	}

	/**
	 * Each chain steps once per interval. The counter runs 0..2*length and then resets with the
	 * direction flipped. Obstacles after position pos move by dir, and the second half mirrors the
	 * first. E.g. length 2: counters 0..4 move obstacles 1-2, 2, none, 2 back, 1-2 back, so the
	 * chain returns to its start.
	 */
	private void updatePlatforms() {
		for (int i = 0; i < platforms.length; i += 6) {
			int loop = 0;
			if (this.playTime - platforms[3 + i] > platforms[4 + i]) {
				platforms[3 + i] = this.playTime;
				platforms[1 + i]++;
				if (platforms[1 + i] > platforms[0 + i] * 2) {
					platforms[1 + i] = 0;
					platforms[2 + i] = -platforms[2 + i];
				}
				int dir = platforms[2 + i];
				int pos = platforms[1 + i];
				if (pos > platforms[0 + i]) {
					pos = platforms[0 + i] * 2 - pos;
					dir = -dir;
				}
				for (int ks = 0; ks < platforms[0 + i] + 1; ks++) {
					if (loop > pos) {
						obstacles[platforms[5 + i] + ks][1] = obstacles[platforms[5 + i] + ks][1] + dir;
					}
					loop++;
				}
			}
		}
	}

	/**
	 * Draws the background, the creatures' false-flag pass, obstacles, the true-flag pass, coins,
	 * then the finder or shot overlay, and last the time gauge, score and message.
	 */
	public final void paint(Graphics g) {
		drawBackground(g);
		for (int bc = 0; bc < boids.length; bc++) {
			for (int boid = 0; boid < boids[bc].length && !finished; boid++) {
				boids[bc][boid].draw(g, this.viewX, this.viewY, false);
			}
		}
		drawObstacles(g);

		for (int bc = 0; bc < boids.length; bc++) {
			for (int boid = 0; boid < boids[bc].length && !finished; boid++) {
				boids[bc][boid].draw(g, this.viewX, this.viewY, true);
			}
		}
		if (!this.previewMode) {
			drawCoins(g);
		}

		// One finder cell; sx, sy is the top-left that centres it on the camera.
		int sw = this.finderImage.getWidth() / 2; // for sprite
		int sh = this.finderImage.getHeight();
		int sx = (cameraX >> 10) - (sw >> 1);
		int sy = (cameraY >> 10) - (sh >> 1);

		if (shooting) {
			// For the first 200 ms after a shot is scored the screen is white, unless flashEnabled
			// is off. After that, everything outside the finder is filled, a white frame with a
			// deep bottom strip is drawn, and the shot score goes in that strip.
			if ((this.shotProcessed && this.flashTimer >= 200) || !this.flashEnabled) {
				// =============
				g.setColor(0x15287);
				g.fillRect(0, 0, GameMIDlet.screenWidth, sy);
				g.fillRect(0, sy, sx, sh);
				g.fillRect(sx + sw, sy, GameMIDlet.screenWidth - sx - sw, sh);
				g.fillRect(0, sy + sh, GameMIDlet.screenWidth, GameMIDlet.screenHeight - sy - sh);
				int sx1 = sx - this.frameBorder;
				int sx2 = sx + sw;
				int sy1 = sy - this.frameBorder;
				int sy2 = sy + sh;

				int dwLargeTsuku = sw + 2 * this.frameBorder;
				int dhLargeTsuku = sh + 2 * this.frameBorder + this.frameBottom;
				g.setColor(0xffffff);
				g.fillRect(sx1, sy1, dwLargeTsuku, this.frameBorder);
				g.fillRect(sx1, sy1, this.frameBorder, dhLargeTsuku);
				g.fillRect(sx2, sy1, this.frameBorder, dhLargeTsuku);
				g.fillRect(sx1, sy2, dwLargeTsuku, this.frameBorder + this.frameBottom);

				int scorePointX = sx1 + (sw >> 1);
				int scorePointY = sy2 + ((this.frameBorder + this.frameBottom) >> 1);

				StringBuffer s = new StringBuffer("");
				int points = this.shotScore;
				// With several creatures the score reads count/points-each, e.g. 100 from two
				// shows "2/50".
				if (this.shotBoidCount > 1) {
					s.append("" + this.shotBoidCount + "/");
					points /= this.shotBoidCount;
				}
				s.append("" + points);

				drawText(g, s.toString(), scorePointX, scorePointY, Graphics.HCENTER | Graphics.VCENTER);
				// =============

				g.setClip(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
				// blinkCount runs 1..10, one per paint. A sparkle with phase p shows while p-4 <
				// count < p and falls 2 pixels per count; e.g. phase 7 shows at counts 4, 5 and 6.
				if (this.blinkCount < 10) {
					this.blinkCount++;
					for (int i = 0; i < this.sparkles.length; i++) {
						if (this.sparkles[i][2] > this.blinkCount && this.sparkles[i][2] - 4 < this.blinkCount) {
							int img = -2147483579;
							g.drawImage((Image) WaterWorld.getImage(img), this.sparkles[i][0], this.sparkles[i][1] + 2 * this.blinkCount, Graphics.TOP | Graphics.LEFT);
						}
					}
				}
			} else {
				g.setColor(0xffffff);
				g.fillRect(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
			}
			// ===========================
		} else {
			if (!timeUp) {
				int flag = 0;
				// Goal state blinks the warning image every 500 ms and draws cell 1 (2 - 1) of the
				// finder image.
				if (finderFrame == 2) {
					flag = -1;
					if (((playTime / 500) % 2) == 0) {
						g.drawImage(this.warningImage, sx, sy, Graphics.TOP | Graphics.LEFT);
					}
				}
				g.setClip(sx, sy, sw, sh);
				// The clip shows one cell; shifting the image left by cell*sw selects which cell.
				g.drawImage(this.finderImage, sx - (finderFrame + flag) * sw, sy, Graphics.TOP | Graphics.LEFT);
				g.setClip(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);

				if (bonusCounting) {
					int blej = (this.bonusImage.getHeight() >> 1);
					int blex = sx + (sw >> 1) - (bonusImage.getWidth() >> 1);
					int blem = sy + sh + blej;
					int absPosY = blem;
					// Every other 500 ms the left 7 pixels of the bonus image are clipped away,
					// which makes that part blink.
					if ((this.bonusTimer / 500 % 2) == 1) {
						g.setClip(blex + 7, absPosY, this.bonusImage.getWidth() - 7, this.bonusImage.getHeight());
					}
					g.drawImage(this.bonusImage, blex, absPosY, Graphics.TOP | Graphics.LEFT);
					g.setClip(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
					g.setColor(0x12f81);
					int bbg = 2;
					int ncb = 2000;
					// The bar grows to 49 pixels over 2000 ms. The shown score counts up in step,
					// e.g. halfway through adds half of the shot score.
					g.fillRoundRect(blex + 23, absPosY + bbg, 49 * this.bonusTimer / ncb, 5, 0, 0);
					this.displayedScore = this.totalScore + this.shotScore * this.bonusTimer / ncb;
				}
			}

		}
		this.numberImage.getWidth();
		int hj = this.numberImage.getHeight() >> 1;

		// The gauge image holds two halves side by side. The first half is drawn whole, and the
		// second is clipped to a lower part whose height is proportional to the time left.
		int drmTime = this.remainingTime / 1000;
		int Snum = drmTime;
		int pu = (this.GaugeBg.getWidth() >> 1);

		int pix = (this.GaugeBg.getHeight() >> 0);

		int px = pu >> 1;
		int py = hj;
		g.setClip(px, py, pu, pix);
		g.drawImage(this.GaugeBg, px, py, Graphics.TOP | Graphics.LEFT);
		// E.g. gauge height 60 and 50000 ms left start the second half 30 pixels below the top.
		int disi = py + pix - this.remainingTime * pix / 100000;
		// Under 10 seconds, every other 500 ms the second half is shown at full height, so the
		// gauge blinks.
		if (Snum < 10) {
			if (((this.playTime / 500) % 2) == 0) {
				disi = py;
			}
		}
		g.setClip(px, disi, pu, pix);
		g.drawImage(this.GaugeBg, px - pu, py, Graphics.TOP | Graphics.LEFT);
		g.setClip(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);

		if (goalReached) {
			g.drawImage(this.warningImage, pu + pu + pu, hj, Graphics.TOP | Graphics.LEFT);
		}

		// The score is right-aligned half a gauge cell from the right screen edge.
		int imgX = GameMIDlet.screenWidth - (pu >> 1);
		drawText(g, "" + this.displayedScore, imgX, hj, Graphics.TOP | Graphics.RIGHT);
		// The message blinks every 500 ms, is centred vertically with a quarter font height
		// between lines, and each line gets a 1-pixel shadow.
		if (this.messageTimer > 0) {
			int le = 0;
			if ((playTime / 500) % 2 == 0 && this.messageLines != null) {
				int ncy = this.font.getHeight() >> 2;
				g.setClip(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
				g.setFont(this.font);
				int i1 = (GameMIDlet.screenHeight - (this.font.getHeight() * this.messageLines.length + ncy * (this.messageLines.length - 1))) >> 1;
				for (int i = 0; i < this.messageLines.length; i++) {
					le = (GameMIDlet.screenWidth - this.font.stringWidth(this.messageLines[i])) >> 1;
					g.setColor(0x12f81);
					g.drawString(this.messageLines[i], le + 1, i1 + 1, Graphics.TOP | Graphics.LEFT);
					g.setColor(0xf7f700);
					g.drawString(this.messageLines[i], le, i1, Graphics.TOP | Graphics.LEFT);

					i1 += this.font.getHeight() + ncy;
				}
			}
		}
	}

	/**
	 * Draws back to front: sky, clouds and their fill band, sign, hills and their fill, starfield,
	 * items, bonus coins, ground, and the two-frame strip at the top. drawOffsetX/Y shift most
	 * layers for drawPreview.
	 */
	private void drawBackground(Graphics g) {
		int bgw = groundImage.getWidth();
		int hilw = hillImage.getWidth();
		int cloudw = 0;

		for (int i = 0; i < cloudImages.length; i++) {
			cloudw += cloudImages[i].getWidth();
		}
		int sunw = balloonBg.getWidth() / 2;
		int bgh = groundImage.getHeight();
		int hilh = hillImage.getHeight();
		int cloudh = cloudImages[0].getHeight();

		int bgx = -(this.viewX % bgw);
		// Dividing offsets by 7 or 14 gives slower layers: a 14-pixel view move shifts hills 2
		// pixels and clouds 1 pixel.
		int hilx = -((this.hillOffset / 7) % hilw);
		int cloudx = -((this.cloudOffset / 14) % cloudw);
		int sunx = -((this.sunOffset / 7) % sunw);

		// positionY is the world bottom on screen. Hills move 3/4 as far vertically as the ground,
		// and clouds 1/2 as far.
		int positionY = this.worldHeight - this.viewY;
		int hilY = positionY - ((positionY - GameMIDlet.screenHeight) / 4) - bgh;
		int cloudY = positionY - ((positionY - GameMIDlet.screenHeight) / 2) - bgh - hilh;
		g.setColor(this.skyColor);
		g.fillRect(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
		for (int x = cloudx; x < GameMIDlet.screenWidth; x += cloudw) {
			int cx1 = 0;
			for (int i = 0; i < cloudImages.length; i++) {
				g.drawImage(cloudImages[i], x + cx1 + this.drawOffsetX, cloudY + this.drawOffsetY, Graphics.BOTTOM | Graphics.LEFT);
				cx1 += cloudImages[i].getWidth();
			}
		}

		g.setColor(this.cloudBandColor);
		g.fillRect(0, cloudY + this.drawOffsetY, GameMIDlet.screenWidth, GameMIDlet.screenHeight - cloudY + this.drawOffsetY);

		if (signType != 0) {
			int signMSec;
			int signX;
			int signY;
			signMSec = (this.playTime - signStartTime);
			// The sign crosses one screen width per 15 seconds from its start time, on frames
			// 0,1,2,1 at 500 ms each.
			signX = (signMSec * GameMIDlet.screenWidth / 15000);
			signY = cloudY - cloudh - (this.signImage.getHeight() << 1);
			int max = 3;
			int fr = this.playTime / 500 % 4;
			if (fr == 3) {
				fr = 1;
			}
			int itemW = this.signImage.getWidth() / max;
			int itemH = this.signImage.getHeight();
			if (isOnScreen(signX, signY, itemW, itemH, false)) {
				drawFrame(signImage, signX, signY, fr, max, g);
			}
		}

		for (int x = hilx; x < GameMIDlet.screenWidth; x += hilw) {
			g.drawImage(hillImage, x + this.drawOffsetX, hilY + this.drawOffsetY, Graphics.BOTTOM | Graphics.LEFT);
		}
		g.setColor(this.hillColor);
		g.fillRect(0, hilY + this.drawOffsetY, GameMIDlet.screenWidth, GameMIDlet.screenHeight - hilY + this.drawOffsetY);

		// starfield
		if (!previewMode) {
			// The starfield gets 5/8 of the scroll offsets and a count scaled by screen area, e.g.
			// 240x320 gives 117.
			WaterWorld.paintStarfield(GameMIDlet.screenHeight, GameMIDlet.screenWidth, (this.starOffsetX >> 10) * 5 >> 3,
					this.viewY * 5 >> 3, this.playTime >> 1, 100 * GameMIDlet.screenWidth * GameMIDlet.screenHeight >> 16, g);
		}

		// draw item
		for (int i = 0; i < items.length; i++) {
			int x = items[i][1];

			// Near the end of the item loop, items near its start are moved forward one loop
			// (hillWidth/7 pixels), so they show again after the wrap.
			if (this.itemOffset > (hillWidth - GameMIDlet.screenWidth * 7) && x < ((GameMIDlet.screenWidth))) {
				x += hillWidth / 7;
			}
			int drawX = x - (this.itemOffset / 7);
			int drawY = -items[i][2] + hilY + bgh;

			if (isOnScreen(drawX, drawY, this.itemImages[items[i][0]].getWidth(), this.itemImages[items[i][0]].getHeight(), true)) {
				// The sprite for index 20 is drawn as a four-frame animation stepping every 500
				// ms.
				if (getSpriteId(items[i][0]) == -2147483587) {
					drawFrame(itemImages[items[i][0]], drawX + this.drawOffsetX, drawY + this.drawOffsetY - itemImages[items[i][0]].getHeight(),
							this.playTime / 500 % 4, 4, g);
				} else {
					g.drawImage(this.itemImages[items[i][0]], drawX + this.drawOffsetX, drawY + this.drawOffsetY, Graphics.BOTTOM | Graphics.LEFT);
				}
			}
		}

		// draw bonus coin
		if (!previewMode) {
			for (int i = 0; i < bonusCoins.length; i++) {
				if (bonusCoins[i][0] == 1) {
					// Elapsed time over the period gives 0..6, folded to frames 0,1,2,3,2,1,0.
					int rp = ((playTime - bonusCoins[i][4]) * 7) / (bonusCoins[i][3] * 7);

					if (rp > 3) {
						rp = 6 - rp;
					}
					int actualX = ((bonusCoins[i][1] / 2));
					int actualY = ((bonusCoins[i][2] / 2));
					if (isOnScreen(actualX, actualY, this.bonusCoinImage.getWidth(), this.bonusCoinImage.getHeight(), false)) {
						drawFrame(this.bonusCoinImage, actualX, actualY, rp, 4, g);
					}
				}
			}
		}
		for (int x = bgx; x < GameMIDlet.screenWidth; x += bgw) {
			g.drawImage(groundImage, x + this.drawOffsetX, positionY + this.drawOffsetY, Graphics.BOTTOM | Graphics.LEFT);
		}
		for (int x = sunx; x < GameMIDlet.screenWidth; x += sunw) {
			// The top strip is tiled across the screen, follows the view vertically and toggles
			// between two frames every 500 ms.
			drawFrame(balloonBg, x + this.drawOffsetX, (-this.viewY) + this.drawOffsetY, this.playTime / 500 % 2, 2, g);
		}
	}

	/**
	 * Obstacles near the start of the world are shifted by one world width when the view is near
	 * its end, so the seam shows no gap. Drawing is bottom-anchored, so drawY is the obstacle's
	 * bottom edge, and cached sizes cull off-screen ones.
	 */
	private void drawObstacles(Graphics g) {
		int bgw = worldWidth;
		int bgh = 0;
		int hpx = GameMIDlet.screenWidth;
		int hpy = GameMIDlet.screenHeight;

		for (int i = 0; i < obstacles.length; i++) {
			int x = obstacles[i][1];

			if (viewX > bgw - hpx && x < hpx) {
				x += bgw;
			}
			int drawX = x - viewX;
			int drawY = worldHeight - obstacles[i][2] - viewY;

			int sz = obstacles[i][0];
			if (drawX + obstacleSizes[sz * 2 + 0] <= 0 || drawX >= hpx || drawY <= bgh || drawY - obstacleSizes[sz * 2 + 1] >= hpy) {
				continue;
			}
			g.drawImage(obstacleImages[obstacles[i][0]], drawX + this.drawOffsetX, drawY + this.drawOffsetY, Graphics.BOTTOM | Graphics.LEFT);
		}
	}

	private void drawCoins(Graphics g) {
		for (int i = 0; i < coins.length; i++) {
			if (coins[i][0] == 1) {
				int rp = ((playTime - coins[i][4]) * 7) / (coins[i][3] * 7);
				if (rp > 3) {
					rp = 6 - rp;
				}
				int actualX = (coins[i][1] >> 10);
				int actualY = (coins[i][2] >> 10);
				if (isOnScreen(actualX, actualY, this.coinImage.getWidth(), this.coinImage.getHeight(), false)) {
					drawFrame(this.coinImage, actualX, actualY, rp, 4, g);
				}
			}
		}
	}

	/**
	 * Draws one frame of a horizontal strip with framenum equal cells. It trims the clip on the
	 * left and top, intersects it with the caller's clip, and restores the previous clip
	 * afterwards. Nothing is drawn when the frame lies wholly left of or above the screen.
	 */
	private static void drawFrame(Image img, int x, int y, int frame, int framenum, Graphics g) {
		int cX = g.getClipX();
		int cY = g.getClipY();
		int cW = g.getClipWidth();
		int cH = g.getClipHeight();
		int frW = img.getWidth() / framenum;
		int frH = img.getHeight();

		int offsetX = frW;

		if (x + frW <= 0 || y + frH <= 0) {
			return;
		}

		int actualX = x;
		int actualY = y;
		if (x < 0) {
			frW += x;
			x = 0;
		}
		if (y < 0) {
			frH += y;
			y = 0;
		}

		g.clipRect(x, y, frW, frH);
		g.drawImage(img, actualX - frame * offsetX, actualY, Graphics.TOP | Graphics.LEFT);
		g.setClip(cX, cY, cW, cH);

	}

	/**
	 * Each glyph cell is 1/11 of numberImage. Text is centred on the point unless the anchor is
	 * exactly TOP|RIGHT, which right-aligns it at the top. Character code minus 47 picks the cell,
	 * so '/' is cell 0 and '9' is cell 10.
	 */
	private void drawText(Graphics g, String str, int pointX, int pointY, int anchor) {
		char[] uSc = str.toCharArray();
		int gseparationx = this.numberImage.getWidth() / 11;
		int gseparationy = this.numberImage.getHeight();
		int suku = (uSc.length * gseparationx) >> 1;
		int ndf = gseparationy >> 1;
		if (anchor == (Graphics.TOP | Graphics.RIGHT)) {
			suku = uSc.length * gseparationx;
			ndf = 0;
		}
		int cX = g.getClipX();
		int cY = g.getClipY();
		int cW = g.getClipWidth();
		int cH = g.getClipHeight();

		// each character is a cell of the digit strip, '0' being the second cell
		for (int i = 0; i < uSc.length; i++) {
			g.clipRect(pointX - suku + (gseparationx * i), pointY - ndf, gseparationx, gseparationy);
			// Slot i's left edge minus (code-47) cells puts the wanted cell exactly inside the
			// clipped slot.
			g.drawImage(numberImage, pointX - suku - (gseparationx * (uSc[i] - 47 - i)), pointY - ndf, Graphics.TOP | Graphics.LEFT);
			g.setClip(cX, cY, cW, cH);
		}
	}

	/**
	 * With minus set, y is the bottom edge of a bottom-anchored image, so it must be below the
	 * screen top and the top edge y-h above the screen bottom. Otherwise y is the top edge.
	 */
	private static boolean isOnScreen(int x, int y, int w, int h, boolean minus) {
		if (minus) {
			if ((x + w > 0 && x < GameMIDlet.screenWidth && y > 0 && y - h < GameMIDlet.screenHeight)) {
				return true;
			}
			return false;
		}
		if (x + w <= 0 || x >= GameMIDlet.screenWidth || y + h <= 0 || y >= GameMIDlet.screenHeight) {
			return false;
		}
		return true;
	}

	/**
	 * The first array is [total score, 1 if the goal was reached else 0, captured kind bits]. The
	 * second is the best shot flattened as 11 state values plus 5 per creature, or null before
	 * time is up or when no shot has scored.
	 */
	public final int[][] getState() {
		int st[] = new int[3];

		st[0] = this.totalScore;
		if (goalReached) {
			st[1] = 1;
		} else {
			st[1] = 0;
		}
		st[2] = this.capturedKinds;

		int rt[][] = new int[2][];
		rt[0] = st;

		if (timeUp && bestShotBoids != null) {
			int length = bestShotBoids.length;
			int ret[] = new int[bestShotState.length + (length * 5)];
			for (int i = 0; i < bestShotState.length; i++) {
				ret[i] = bestShotState[i];
			}
			int ii = 0;
			for (int x = 0; x < length; x++) {
				for (int f = 0; f < 5; f++) {
					ret[bestShotState.length + ii] = bestShotBoids[x][f];
					ii++;
				}
			}
			rt[1] = ret;
		} else {
			rt[1] = null;
		}

		return rt;
	}

	/**
	 * Replays a best shot from getState's array, with its frame centred on px, py. It swaps in the
	 * saved view and layer offsets, draws background, obstacles and recorded creatures clipped to
	 * the finder cell, draws the frame and score, and then restores the view, offsets and draw
	 * shift.
	 */
	public final void drawPreview(int input[], int px, int py, Graphics g) {
		this.previewMode = true;

		int sw = this.finderImage.getWidth() / 2; // for sprite
		int sh = this.finderImage.getHeight();
		int bh = sh + frameBorder + frameBottom;

		int ocX = g.getClipX();
		int ocY = g.getClipY();
		int ocW = g.getClipWidth();
		int ocH = g.getClipHeight();

		this.previewX = px - (sw >> 1);
		this.previewY = py - (bh >> 1);

		int savedx = this.viewX;
		int savedy = this.viewY;
		int savedw1 = this.hillOffset;
		int savedw2 = this.cloudOffset;
		int savedw3 = this.sunOffset;
		int savedw4 = this.itemOffset;

		this.viewX = input[0];
		this.viewY = input[1];
		this.hillOffset = input[2];
		this.cloudOffset = input[3];
		this.sunOffset = input[4];
		this.itemOffset = input[5];

		this.drawOffsetX = this.previewX - input[6];
		// The shift moves the saved finder top-left onto the preview's inner area, just below the
		// top border.
		this.drawOffsetY = this.previewY - input[7] + frameBorder;

		this.bestShotScore = input[8];
		this.signType = 0;

		g.clipRect(previewX, previewY + frameBorder, sw, sh);
		drawBackground(g);
		drawObstacles(g);

		// Creature records follow the 11 state values, five ints each.
		int sa = (input.length - 11) / 5;
		for (int i = 0; i < sa; i++) {
			int bi1 = input[11 + (i * 5) + 0];
			int bi2 = input[11 + (i * 5) + 1];
			int bi3 = input[11 + (i * 5) + 2];
			int bi4 = input[11 + (i * 5) + 3];
			int bi5 = input[11 + (i * 5) + 4];

			// The first two values index this object's boids, so the input must come from a Level
			// loaded with the same level data.
			boids[bi1][bi2].drawAt(g, this.viewX, this.viewY, bi3, bi4, bi5, 1, this.drawOffsetX, this.drawOffsetY);
		}

		int bleft = previewX - frameBorder;
		int bright = previewX + sw;
		int btop = previewY;
		int bbtm = previewY + sh + frameBorder;

		g.setColor(0xffffff);
		g.setClip(ocX, ocY, ocW, ocH);
		g.fillRect(bleft, btop, sw + 2 * frameBorder, frameBorder);
		g.fillRect(bleft, btop, frameBorder, sh + 2 * frameBorder + frameBottom);
		g.fillRect(bright, btop, frameBorder, sh + 2 * frameBorder + frameBottom);
		g.fillRect(bleft, bbtm, sw + 2 * frameBorder, frameBorder + frameBottom);

		int scorePointX = bleft + (sw >> 1);
		int scorePointY = bbtm + ((frameBorder + frameBottom) >> 1);
		drawText(g, "" + this.bestShotScore, scorePointX, scorePointY, Graphics.HCENTER | Graphics.VCENTER);

		this.viewX = savedx;
		this.viewY = savedy;
		this.hillOffset = savedw1;
		this.cloudOffset = savedw2;
		this.sunOffset = savedw3;
		this.itemOffset = savedw4;

		this.drawOffsetX = 0;
		this.drawOffsetY = 0;

		this.previewMode = false;
	}

	/**
	 * Codes 0-3 hold directions. Code 5 starts a shot only when no shot or bonus display is
	 * running. Code 6 empties the clock when not shooting. All input is ignored after time is up.
	 */
	public final void pressKey(int code) {
		if (timeUp) {
			return;
		}
		switch (code) {
		case 0:
			upPressed = true;
			break;
		case 1:
			downPressed = true;
			break;
		case 2:
			leftPressed = true;
			break;
		case 3:
			rightPressed = true;
			break;
		case 5:
			if (!shooting) {
				if (!bonusCounting) {
					shooting = true;
					shotProcessed = false;
					shotScore = 0;
					shotBoidCount = 0;
					blinkCount = 0;
					this.flashTimer = 0;
					this.flashEnabled = true;
				}
			}
			break;
		case 6:
			if (!shooting) {
				this.remainingTime = 0;
			}
			break;
		default:
			break;
		}
	}

	public final void releaseKey(int code) {
		if (timeUp) {
			return;
		}
		switch (code) {
		case 0:
			upPressed = false;
			break;
		case 1:
			downPressed = false;
			break;
		case 2:
			leftPressed = false;
			break;
		case 3:
			rightPressed = false;
			break;
		default:
			break;
		}
	}

	/**
	 * Clears only the direction flags; shooting and timers are untouched.
	 */
	public final void releaseAll() {
		upPressed = downPressed = leftPressed = rightPressed = false;
	}
}
