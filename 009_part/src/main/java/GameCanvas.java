/*
 * Runs the game screen of a tile puzzle. The constructor cuts sprite sheets and tile flags from
 * resources. A thread in run calls update about every 75 ms, and paint picks a drawing routine by
 * gameState. loadLevel fills three parallel tile grids, updatePlayer moves the player two pixels
 * per tick and changes tiles through setTile and pushTile, and every draw adds the camera offset
 * mapScreenX/mapScreenY to map coordinates. gameState goes from story (10) through curtain intro
 * (5), ready (4) and play (1) to tally (6) and the next story, with pause (2), lost life (3) and
 * end (-1). Commands and direction keys only store values that the next update consumes.
 */
import java.io.DataInputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

public class GameCanvas extends Canvas implements CommandListener, Runnable
{

	/**
	 * Flags per tile type, read from tiles.prop; hasTileFlag looks up mapTiles cells here. Types
	 * 26 and 27 get the shared static rows below instead of file data.
	 */
	public boolean[][] tileFlags;
	/**
	 * Flags that hasTileFlag reports for any cell outside the map: flag 0 set, all others clear.
	 */
	public boolean[] defaultTileFlags = new boolean[]
  	{
		true, false, false, false, false, false
	};
  	/**
  	 * Shared flag row for tile type 26, which is written into mapTiles for the tile the player is
  	 * entering or standing on.
  	 */
  	public static final boolean[] blockingTileFlags = new boolean[]
  	{
		true, true, false, false, false, false
	};
	/**
	 * Shared all-clear flag row for tile type 27.
	 */
	public static final boolean[] openTileFlags = new boolean[]
  	{
		false, false, false, false, false, false
	};
	public static final int TILE_SIZE = 16;
	public static boolean isPaused;
	public static boolean hasStarted;
	public static boolean useDirectMode;
	public static byte highestLevel;
	/**
	 * Level that the constructor passes to startStage; 0 begins with the opening story.
	 */
	public static byte startLevel = 0;
	private Command menuCommand = new Command(Strings.get(0),
			Command.SCREEN, 1);
	private Command pauseCommand = new Command(Strings.get(9),
			Command.BACK, 1);
	private List levelList;
	/**
	 * Maps a tile type to an index in smallTileSprites for the 6-pixel overview map; entry 1 also
	 * supplies the player cursor image.
	 */
	public static final byte[] tileImageIndex = new byte[]
  	{
		1, 0, 2, 2, 0, 2, 2, 6, 6, 3, 7, 9, 8, 13, 14, 10, 12, 11, 5, 5,
				4, 4, 4, 4, 4, 4, 0, 0
	};

	public short canvasWidth;
	public short canvasHeight;
	/**
	 * The play view fills the canvas width, and its height leaves room for the HUD panel drawn
	 * directly under it at hudY.
	 */
	public short viewWidth;
	public short viewHeight;
	public short viewX;
	public short viewY;
	/**
	 * Half the view size: the point that the camera tries to keep the player at.
	 */
	public short viewCenterX;
	public short viewCenterY;
	public short hudX;
	public short hudY;
	public short panelWidth;
	public short panelHeight;
	/**
	 * Added to the player position before centering the camera, so the camera centers on the
	 * middle of the 16-pixel sprite rather than its corner.
	 */
	public short mapOffsetX;
	public short mapOffsetY;
	/**
	 * Map size in tiles. It is read as an int and narrowed to byte, so a value above 127 wraps
	 * negative.
	 */
	public byte mapWidth;
	public byte mapHeight;
	public Random random;
	private Font font;
	/**
	 * Set by loadLevel to either fredFrames or barneyFrames, depending on level parity;
	 * partnerFrames gets wilmaFrames or bettyFrames the same way.
	 */
	public Sprite[] playerFrames;
	public Sprite[] fredFrames;
	public Sprite[] barneyFrames;
	public Sprite[] partnerFrames;
	public Sprite[] wilmaFrames;
	public Sprite[] bettyFrames;
	public Sprite[] enemyFrames;
	public Image[] tileImages;
	public Sprite[] smallTileSprites;
	public Sprite[] spareSprites;
	public Sprite[] pickupFrames;
	public Sprite[] digitSprites;
	public Sprite[] hammerFrames;
	public Sprite[] heartFrames;
	public Sprite boulderSprite;
	public Image gameOverImage;
	public Image readyImage;
	public Image endStoryImage;
	public Image panelImage;
	public Image storyImage;
	public Image skipImage;
	public Graphics cachedGraphics;
	private FlintstoneMidlet midlet;
	/**
	 * Logical tile types, used for flag lookups and movement. Cells may hold 26 or 27, which have
	 * no tile image.
	 */
	public byte[][] mapTiles;
	/**
	 * For each cell, the tile that setTile restores when it is asked for type 1: the loaded tile
	 * if that tile has flag 1, otherwise type 1.
	 */
	public byte[][] baseTiles;
	/**
	 * The grid that drawMap paints. setTile copies only types below 26 here, so a cell marked 26
	 * keeps showing its last visible tile.
	 */
	public byte[][] renderTiles;
	/**
	 * Current mode; update and paint both switch on it. Values used: 1 play, 2 paused, 3 waiting
	 * after a lost life, 4 ready image, 5 curtain intro, 6 tally, 8 ending, 9 overview map, 10
	 * story, -1 finished.
	 */
	public byte gameState;
	private short levelIndex;
	/**
	 * Fire charges. Each fire action spends one, drawGame draws one hammerFrames[0] icon per
	 * charge, and the tally turns leftover charges into points.
	 */
	public int ammoCount = 0;
	/**
	 * Targets filled so far. Reaching totalTargets, which is counted when the level loads, opens
	 * the exit.
	 */
	private int blocksPlaced;
	private int totalTargets;
	private int score = 0;
	/**
	 * Points earned since the last extra life; it goes back to 0 when it reaches 400000.
	 */
	private int bonusCounter = 0;
	/**
	 * Seconds left, shown in the HUD. When it reaches 0 and no hero exists, the exit opens and a
	 * type 1 Monster appears on it.
	 */
	public int timeLeft = 200;
	public byte lives;
	/**
	 * exitPos is kept in pixels, and spawnPos in tiles.
	 */
	private short[] exitPos = new short[2];
	private short[] spawnPos = new short[2];
	/**
	 * Reference time for whatever the current state waits on: the second countdown, the retry and
	 * ready delays, the intro pause, or the map cursor blink.
	 */
	public long stateTimer = 0L;
	/**
	 * Advances by a fixed 50 per play tick rather than by wall-clock time; each level load resets
	 * it to 0.
	 */
	public long gameTime = 0L;
	/**
	 * Game action of the key last pressed and still held, or -1. The story scroll also sets it to
	 * 8 to leave the story screen.
	 */
	private int pendingInput;
	private boolean exitOpen;
	/**
	 * When set, the next paint first clears the whole canvas to white.
	 */
	private boolean needsFullRedraw = false;
	/**
	 * Monster spawned at the exit when time runs out. It is also held in enemies, and killing it
	 * scores no popup.
	 */
	public Monster hero;
	public Vector enemies = new Vector();
	public Vector hazards = new Vector();
	public Vector pushedBlocks = new Vector();
	public Vector popups = new Vector();
	public Vector pickups = new Vector();
	private byte phase = 0;
	private long phaseStart;
	private Display display;
	/**
	 * Clearing this ends the run loop after the current frame.
	 */
	public boolean running = false;
	public boolean paused = false;
	/**
	 * Last command delivered by the platform, along with its screen; the next update hands it to
	 * handleCommand on the game thread.
	 */
	public Command lastCommand;
	public Displayable lastDisplayable;
	private String[] storyLines;
	private int storyScrollY = 0;
	private int storyLineIndex = 0;
	private long lastBlinkTime;
	private boolean blinkOn;
	/**
	 * False only during panView's blink repaint, so that drawMapView redraws the cursor without
	 * redrawing the whole map.
	 */
	private boolean flashOn = true;
	private boolean blinkState = true;
	private short mapPixelWidth;
	private short mapPixelHeight;
	private int mapDrawX;
	private int mapDrawY;
	private short cursorOffsetX;
	private short cursorOffsetY;
	/**
	 * Asks drawGame to redraw the HUD panel; drawHud clears it again.
	 */
	public boolean needsRepaint = false;
	/**
	 * White curtain bands used during the intro and the tally. curtainTop and curtainLeft are band
	 * thicknesses; curtainRight and curtainBottom move in step with them, and curtainRight
	 * reaching 0 ends the closing.
	 */
	public int curtainLeft;
	public int curtainTop;
	public int curtainRight;
	public int curtainBottom;
	/**
	 * 0 while the intro curtain opens and the player walks in; 1 during the 1.5 s pause before the
	 * ready state.
	 */
	public int transitionStep = 0;
	private boolean storyEnded = false;
	/**
	 * Makes the next paint draw drawOverlay once, whatever gameState is.
	 */
	private boolean forceRedraw = false;
	/**
	 * Animation sequences, given as indexes into playerFrames. There is one walking pair and one
	 * idle frame per direction, plus a two-frame death sequence.
	 */
	public static final byte[] walkUpAnim = new byte[]
  	{
		10, 11
	};
	public static final byte[] walkDownAnim = new byte[]
  	{
		7, 8
	};
	public static final byte[] walkLeftAnim = new byte[]
  	{
		1, 2
	};
	public static final byte[] walkRightAnim = new byte[]
  	{
		4, 5
	};
	public static final byte[] idleUpAnim = new byte[]
  	{
		9
	};
	public static final byte[] idleDownAnim = new byte[]
  	{
		6
	};
	public static final byte[] idleLeftAnim = new byte[]
  	{
		0
	};
	public static final byte[] idleRightAnim = new byte[]
  	{
		3
	};
	public static final byte[] deathAnim = new byte[]
  	{
		12, 13
	};
	public byte[] currentAnim;
	/**
	 * Player position in map pixels, at the top-left of the sprite.
	 */
	public int[] playerPos = new int[2];
	/**
	 * Pixels moved per tick. It must divide 16, or the % 16 alignment checks in updatePlayer are
	 * never met.
	 */
	public byte moveStep = 2;
	public byte animFrame;
	/**
	 * Direction of the step in progress as a game action (1 up, 2 left, 5 right, 6 down), or -1
	 * when the player is aligned on a tile. facing keeps the last direction for aiming fire.
	 */
	public byte moveDir;
	public byte facing;
	/**
	 * 0 while alive, 1 while dying; startDeath sets it to 1.
	 */
	public byte playerState;
	public long deathTime;
	public long animTime;
	public Image storyBackground;
	/**
	 * Map size in pixels and where map pixel (0, 0) lands on screen. The offset turns negative
	 * once the map scrolls, and the edge fields hold offset plus size.
	 */
	public int mapWidthPx;
	public int mapHeightPx;
	public int mapScreenX;
	public int mapScreenY;
	public int mapRightEdge;
	public int mapBottomEdge;
	/**
	 * Point that the camera follows, in map pixels.
	 */
	public int cameraX;
	public int cameraY;

	public GameCanvas(FlintstoneMidlet midlet) throws Exception
	{
		System.gc();
		this.midlet = midlet;
		this.display = Display.getDisplay(midlet);
		Pickup.game = this;
		this.random = new Random();
		this.font = Font.getFont(0, 0, 8);
		this.canvasWidth = (short) getWidth();
		this.canvasHeight = (short) getHeight();
		// The menu screens send their commands here as well, so handleCommand dispatches for all
		// of them.
		MenuCanvas.mainMenu.setCommandListener(this);
		MenuCanvas.settingsForm.setCommandListener(this);
		MenuCanvas.aboutForm.setCommandListener(this);
		MenuCanvas.helpForm.setCommandListener(this);
		addCommand(menuCommand);
		setCommandListener(this);

		// numbers.png supplies ten 5x7 digit cells for drawText.
		Sprite digits = new Sprite("/resources/numbers.png"); //$NON-NLS-1$
		digitSprites = new Sprite[10];
		for (byte index = 0; index < 10; index++)
    	{
			digitSprites[index] = new Sprite(digits, index, 0, 5, 7, 0, 0);
		}

		DataInputStream stream = new DataInputStream(getClass()
				.getResourceAsStream("/resources/tiles.prop")); //$NON-NLS-1$
		// tiles.prop starts with a tile count and a flags-per-tile count. Two extra types, 26 and
		// 27, are added after the file's types and read no bytes.
		short tileCount = (short) (stream.readShort() + 2);
		short flagCount = stream.readShort();
		tileFlags = new boolean[tileCount][flagCount];
		// If the file held 26 types with 6 flags, tileCount would be 28 and the loop would read 26
		// x 6 bytes, where any nonzero byte means true.
		for (byte tileType = 0; tileType < tileCount; tileType++)
    	{
			if (tileType == 26)
      		{
				tileFlags[tileType] = blockingTileFlags;
			}
			else if (tileType == 27)
      		{
				tileFlags[tileType] = openTileFlags;
			}
			else
      		{
				for (byte flagIndex = 0; flagIndex < flagCount; flagIndex++)
	        	{
					tileFlags[tileType][flagIndex] = stream.readByte() != 0;
				}
			}
		}
		stream.close();
		stream = null;
		Sprite smallTiles = new Sprite("/resources/smalltiles.png"); //$NON-NLS-1$
		smallTileSprites = new Sprite[15];
		for (byte index = 0; index < 15; index++)
    	{
			smallTileSprites[index] = new Sprite(smallTiles, index, 0, 6, 6, 0, 0);
		}
		smallTiles = null;

		// Each tile is copied out of one horizontal strip into its own 16x16 image by drawing the
		// sheet shifted left by index*16. Anchor 20 is TOP|LEFT.
		Image tileSheet = Image.createImage("/resources/tiles.png"); //$NON-NLS-1$
		tileImages = new Image[tileCount - 2];
		for (byte index = 0; index < tileCount - 2; index++)
    	{
			tileImages[index] = Image.createImage(16, 16);
			tileImages[index].getGraphics().drawImage(tileSheet, -index * 16, 0,
					20);
		}
		// Dropping each sheet reference, along with the System.gc calls, lets a large source image
		// be reclaimed before the next one loads.
		tileSheet = null;

		Sprite enemySheet = new Sprite("/resources/enemy0.png"); //$NON-NLS-1$
		enemyFrames = new Sprite[11];
		for (byte index = 0; index < 11; index++)
    	{
			enemyFrames[index] = new Sprite(enemySheet, index, 0, 16, 15, 0, 0);
		}
		enemySheet = null;

		Sprite fredSheet = new Sprite("/resources/fred.png"); //$NON-NLS-1$
		fredFrames = new Sprite[14];
		for (byte index = 0; index < 14; index++)
    	{
			fredFrames[index] = new Sprite(fredSheet, index, 0, 16, 16, 0, 0);
		}
		fredSheet = null;

		Sprite barneySheet = new Sprite("/resources/barney.png"); //$NON-NLS-1$
		barneyFrames = new Sprite[14];
		for (byte index = 0; index < 14; index++)
    	{
			barneyFrames[index] = new Sprite(barneySheet, index, 0, 16, 16, 0, 0);
		}
		barneySheet = null;

		Sprite wilmaSheet = new Sprite("/resources/wilma.png"); //$NON-NLS-1$
		wilmaFrames = new Sprite[14];
		for (byte index = 0; index < 10; index++)
    	{
			wilmaFrames[index] = new Sprite(wilmaSheet, index, 0, 16, 16, 0, 0);
		}
		wilmaSheet = null;

		Sprite bettySheet = new Sprite("/resources/betty.png"); //$NON-NLS-1$
		bettyFrames = new Sprite[14];
		for (byte index = 0; index < 10; index++)
    	{
			bettyFrames[index] = new Sprite(bettySheet, index, 0, 16, 16, 0, 0);
		}
		bettySheet = null;

		Sprite pickupSheet = new Sprite("/resources/pickupfx.png"); //$NON-NLS-1$
		pickupFrames = new Sprite[3];
		for (byte index = 0; index < 3; index++)
    	{
			pickupFrames[index] = new Sprite(pickupSheet, index, 0, 16, 16, 0, 0);
		}
		pickupSheet = null;

		Sprite hammerSheet = new Sprite("/resources/hammer.png"); //$NON-NLS-1$
		hammerFrames = new Sprite[4];
		for (byte index = 0; index < 4; index++)
    	{
			hammerFrames[index] = new Sprite(hammerSheet, index, 0, 16, 16, 0, 0);
		}
		hammerSheet = null;

		Sprite heartSheet = new Sprite("/resources/heart.png"); //$NON-NLS-1$
		heartFrames = new Sprite[3];
		for (byte index = 0; index < 3; index++)
    	{
			heartFrames[index] = new Sprite(heartSheet, index, 0, 16, 16, 0, 0);
		}
		heartSheet = null;

		this.boulderSprite = new Sprite("/resources/boulder.png"); //$NON-NLS-1$
		System.gc();

		this.readyImage = Image.createImage("/resources/ready.png"); //$NON-NLS-1$
		this.gameOverImage = Image.createImage("/resources/gameover.png"); //$NON-NLS-1$
		this.panelImage = Image.createImage("/resources/panel.png"); //$NON-NLS-1$
		this.skipImage = Image.createImage("/resources/skip.png"); //$NON-NLS-1$

		this.mapOffsetX = 8;
		this.mapOffsetY = 8;
		// The panel's height decides how much of the canvas loadLevel leaves for the play view.
		this.panelHeight = (short) this.panelImage.getHeight();
		this.panelWidth = (short) this.panelImage.getWidth();

		System.gc();
		// These static back-references must be set before startStage, which loads a level and
		// builds Monster, Pickup and related objects.
		Walker.setMap(this);
		SpriteAnimation.setMap(this);
		Monster.setGame(this);
		this.needsFullRedraw = true;
		// startStage comes last because the level and story setup need every image loaded above.
		startStage(startLevel);
		this.running = true;
	}

	/**
	 * Game loop: one update per frame, padded with sleep to about 75 ms. A frame that takes longer
	 * is followed at once by the next.
	 */
	public void run()
	{
		while (this.running)
    	{
			long frameStart = System.currentTimeMillis();
			update();
			int elapsed = (int) (System.currentTimeMillis() - frameStart);
			if (elapsed < 75)
      		{
				try
        		{
					Thread.sleep(75 - elapsed);
				}
        		catch (Exception ex)
        		{
				}
			}
		}
	}

	/**
	 * Draws a string left to right from (x, y). Digits 0 to 9 use the 5-pixel digit sprites; any
	 * other char is cast to a byte and drawn in the small system font, advancing x by its width.
	 * Example: "12/30" draws two digit sprites (10 px), the slash in the font, then two more
	 * digits.
	 */
	public void drawText(Graphics graphics, String text, int x, int y)
	{
		graphics.setFont(this.font);
		graphics.setColor(16777215);
		int length = text.length();
		for (int i = 0; i < length; i++)
    	{
			byte code = (byte) text.charAt(i);
			if (code >= 48 && code <= 57)
      		{
				this.digitSprites[code - 48].draw(graphics, x, y);
				x += 5;
			}
			else
      		{
				byte[] charBytes = new byte[]
          		{
					code
				};
				String piece = new String(charBytes);
				graphics.drawString(piece, x, y, 20);
				x += this.font.stringWidth(piece);
			}
		}
	}

	/**
	 * Adds units*250 points and shows that number as a Fade at map pixel (x, y); units 10 shows
	 * and adds 2500.
	 */
	public void spawnPopup(int units, int x, int y)
	{
		addScore(units);
		this.popups.addElement(new Fade(units * 250, x, y));
	}

	/**
	 * Each unit is worth 250 points. The points also accumulate in bonusCounter; at 400000 a life
	 * is added and the counter restarts at 0, discarding any excess. needsRepaint makes the HUD
	 * show the new score.
	 */
	public void addScore(int units)
	{
		int points = units * 250;
		this.score += points;
		this.bonusCounter += points;
		if (this.bonusCounter >= 400000)
    	{
			this.lives++;
			this.bonusCounter = 0;
		}
		this.needsRepaint = true;
	}

	/**
	 * Reads one flag of the tile at (x, y) in mapTiles. Off-map coordinates answer with
	 * defaultTileFlags, so only flag 0 is true there.
	 */
	public boolean hasTileFlag(byte flag, int x, int y)
	{
		if (x >= 0 && y >= 0 && x < this.mapWidth && y < this.mapHeight)
    	{
			return this.tileFlags[this.mapTiles[x][y]][flag];
		}
		return this.defaultTileFlags[flag];
	}

	public void showNotify()
	{
		this.needsRepaint = true;
	}

	/**
	 * Pauses only when paused is set, and then clears that flag.
	 */
	public void hideNotify()
	{
		if (this.paused)
    	{
			pauseGame();
			this.paused = false;
		}
	}

	/**
	 * Starts a new game at a level. It removes the Strings.get(10) menu entry, resets lives to 2
	 * along with score and time, then shows the opening story for level 0 or goes straight to the
	 * curtain intro. pauseCommand is added to the main menu so that it can lead back to this
	 * canvas.
	 */
	public void startStage(int level) throws Exception
	{
		noopP();
		if (MenuCanvas.mainMenu.getString(0).equals(Strings.get(10)))
    	{
			MenuCanvas.mainMenu.delete(0);
		}
		MenuCanvas.mainMenu.addCommand(this.pauseCommand);
		this.storyEnded = false;
		this.endStoryImage = null;
		this.lives = 2;
		this.score = 0;
		this.timeLeft = 200;
		// The byte cast keeps only the low 8 bits of level.
		this.levelIndex = (short) (byte) level;
		if (this.levelIndex == 0)
    	{
			prepareStory();
		}
		else
    	{
			enterLevel();
		}
		this.stateTimer = System.currentTimeMillis();
	}

	/**
	 * Only records the command. update passes it to handleCommand on the game thread, so menu
	 * actions never run in the middle of a tick; a second command arriving before the next tick
	 * replaces the first.
	 */
	public void commandAction(final Command command, final Displayable displayable)
	{
		lastCommand = command;
		lastDisplayable = displayable;
	}

	public void handleCommand(Command command, Displayable displayable)
	{
		try
		{
			if (command == this.menuCommand)
      		{
				Display.getDisplay(this.midlet).setCurrent(MenuCanvas.mainMenu);
			}
      		else if (command == this.pauseCommand)
      		{
				// Returning from the menu resumes a paused game. stateTimer restarts so that time
				// spent in the menu is not taken off the countdown.
				if (this.gameState == 2)
        		{
					this.gameState = 1;
				}
				this.stateTimer = System.currentTimeMillis();
				Display.getDisplay(this.midlet).setCurrent(this);
			}
      		else if (command == MenuCanvas.backCommand)
      		{
				Display.getDisplay(this.midlet).setCurrent(MenuCanvas.mainMenu);
			}
      		else if (command == MenuCanvas.okCommand)
      		{
				MenuCanvas.saveSettings();
				if (!useDirectMode)
        		{
					noopD(11);
				}
        		else
        		{
					noopB(11, 0);
				}
				Display.getDisplay(this.midlet).setCurrent(MenuCanvas.mainMenu);
			}
      		else if (command == List.SELECT_COMMAND)
      		{
				// A row picked in the level list starts that level; row 0 is labelled 1. A
				// negative index starts nothing but still returns to the canvas.
				if (displayable == this.levelList)
        		{
					if (this.levelList.getSelectedIndex() >= 0)
          			{
						if (MenuCanvas.mainMenu.getString(0).equals(Strings.get(10)))
	            		{
							MenuCanvas.mainMenu.delete(0);
						}
						startStage(this.levelList.getSelectedIndex());
					}
					Display.getDisplay(this.midlet).setCurrent(this);
				}
        		else
        		{
					String selected = MenuCanvas.mainMenu.getString(MenuCanvas.mainMenu.getSelectedIndex());
					if (selected.equals(Strings.get(10)))
          			{
						// Picking the Strings.get(10) entry puts the game back in play and starts
						// the death sequence, so the attempt ends with a lost life after the dying
						// animation.
						this.gameState = 1;
						startDeath();
						Display.getDisplay(this.midlet).setCurrent(this);
					}
          			else if (selected.equals(MenuCanvas.menuItems[0]))
          			{
						if (MenuCanvas.mainMenu.getString(0).equals(Strings.get(10)))
	            		{
							MenuCanvas.mainMenu.delete(0);
						}
						startStage(0);
						this.needsFullRedraw = true;
						Display.getDisplay(this.midlet).setCurrent(this);
					}
          			else if (selected.equals(MenuCanvas.menuItems[1]))
          			{
						// The list is rebuilt on every visit, with one entry per level reached,
						// highestLevel + 1 entries in all.
						String[] labels = new String[highestLevel + 1];
						Image[] images = new Image[highestLevel + 1];
						for (int i = 0; i < highestLevel + 1; i++)
	            		{
							images[i] = MenuCanvas.newGameIcon;
							labels[i] = Strings.get(22, new String[]
	                		{
								"" + (i + 1) //$NON-NLS-1$
	                		});
						}
						this.levelList = new List(Strings.get(2),
								Choice.IMPLICIT, labels, images);
						this.levelList.addCommand(MenuCanvas.backCommand);
						this.levelList.setCommandListener(this);
						Display.getDisplay(this.midlet).setCurrent(this.levelList);
					}
          			else if (selected.equals(MenuCanvas.menuItems[2]))
          			{
						this.midlet.highScores.showHighScores(MenuCanvas.mainMenu);
					}
          			else if (selected.equals(MenuCanvas.menuItems[3]))
          			{
						Display.getDisplay(this.midlet).setCurrent(MenuCanvas.helpForm);
					}
          			else if (selected.equals(MenuCanvas.menuItems[4]))
          			{
						Display.getDisplay(this.midlet).setCurrent(MenuCanvas.aboutForm);
					}
          			else if (selected.equals(Strings.get(4)))
          			{
						Display.getDisplay(this.midlet).setCurrent(MenuCanvas.settingsForm);
					}
          			else if (selected.equals(MenuCanvas.menuItems[5]))
          			{
						FlintstoneMidlet.shutdown();
					}
				}
			}
		}
		catch (Exception error)
		{
			// empty
		}
		// Cleared even after an exception, so a failing command is not handled again on every
		// tick.
		this.lastCommand = null;
		this.lastDisplayable = null;
	}

	/**
	 * Starts the curtain intro. The curtain begins fully closed, the level is loaded, and the
	 * player is placed one tile above the spawn tile so that updateIntro can walk it down. The
	 * spawn cell holds type 8 while the player walks in. A load error is reported through
	 * showError and leaves gameState unchanged.
	 */
	public void enterLevel()
	{
		this.curtainLeft = this.canvasWidth / 2;
		this.curtainTop = this.canvasHeight / 2;
		this.curtainRight = 0;
		this.curtainBottom = 0;
		try
		{
			loadLevel(levelIndex, false);
			// This runs after loadLevel has set mapWidthPx, so centerCamera clamps against the new
			// map.
			placePlayer((int) (spawnPos[0] * 16), (int) ((spawnPos[1] - 1) * 16));
			setTile((byte) 8, spawnPos[0], spawnPos[1]);
			gameState = 5;
		}
		catch (Exception error)
		{
			FlintstoneMidlet.showError(new StringBuffer().append("Failed to load level\n").append(error.toString()).toString()); //$NON-NLS-1$
			error.printStackTrace();
		}
	}

	/**
	 * Reads /resources/<level>.map as: int width, int height, width*height tile bytes column by
	 * column, an int count of 4-byte records that are skipped, then an int count of entities, each
	 * a byte type and short x, y. With retrying set, kind 1 pickups are dropped and read again,
	 * other pickups stay as they are, and type 2 entries are not added again.
	 */
	public void loadLevel(final short level, final boolean retrying) throws Exception
	{
		System.gc();
		hero = null;
		timeLeft = 200;
		ammoCount = 0;
		gameTime = 0L;
		DataInputStream stream = new DataInputStream(getClass().getResourceAsStream(new StringBuffer().append("/resources/").append(level).append(".map").toString())); //$NON-NLS-1$ //$NON-NLS-2$
		mapWidth = (byte)stream.readInt();
		mapHeight = (byte)stream.readInt();
		mapTiles = new byte[mapWidth][mapHeight];
		baseTiles = new byte[mapWidth][mapHeight];
		renderTiles = new byte[mapWidth][mapHeight];
		blocksPlaced = 0;
		pendingInput = -1;
		hazards.removeAllElements();
		enemies.removeAllElements();
		pushedBlocks.removeAllElements();
		popups.removeAllElements();

		// On a retry the remaining pickups survive. Kind 1 pickups are removed because the entity
		// list below adds them again; removing shifts later elements down, so the index and the
		// count both step back.
		if (retrying)
		{
			int index = 0;
			for (int pickupCount = pickups.size(); index < pickupCount; index++)
			{
				Pickup pickup = (Pickup) pickups.elementAt(index);
				if (pickup.kind == 1)
				{
					pickups.removeElementAt(index);
					index--;
					pickupCount--;
					continue;
				}
				pickup.lastFrameTime = gameTime;
			}
		}
		else
		{
			pickups.removeAllElements();
		}

		totalTargets = 0;

		// Column-major order: every row of column 0 comes first in the file.
		for (byte x = 0; x < mapWidth; x++)
    	{
			for (byte y = 0; y < mapHeight; y++)
        	{
				mapTiles[x][y] = stream.readByte();
				renderTiles[x][y] = mapTiles[x][y];
				if (mapTiles[x][y] == 7 /* player_start */)
          		{
					spawnPos[0] = x;
					spawnPos[1] = y;
				}
				// The exit position is stored in pixels. Any other tile with flag 5 adds one to
				// the number of targets to fill.
				if (mapTiles[x][y] == 18 /* exit_closed */)
          		{
					exitPos[0] = (short)(x * 16);
					exitPos[1] = (short)(y * 16);
				}
				else if (hasTileFlag((byte)5, x, y))
          		{
					totalTargets++;
				}
				// Cells holding a flag 1 tile keep that tile as the one to restore; every other
				// cell restores to type 1.
				if (hasTileFlag((byte)1, x, y))
          		{
					baseTiles[x][y] = mapTiles[x][y];
				}
				else
          		{
					baseTiles[x][y] = (byte)1;
				}
			}
		}
		// Moves past that block; its records are not used.
		stream.skip(stream.readInt() * 4);
		int entityCount = stream.readInt();
		for (byte index = 0; index < entityCount; index++)
    	{
			byte type = stream.readByte();
			short x = stream.readShort();
			short y = stream.readShort();
			switch (type)
      		{
			case 0:
				enemies.addElement(new Monster(x, y, (byte)0));
				break;
			case 1:
				pickups.addElement(new Pickup(x, y, (byte)1, hammerFrames));
				break;
			case 2:
				if (!retrying)
          		{
					pickups.addElement(new Pickup(x, y, (byte)2, heartFrames));
				}
				break;
			}
		}
		stream = null;

		// Even level indexes use the fredFrames/wilmaFrames pair, and odd ones the
		// barneyFrames/bettyFrames pair.
		if (level % 2 == 0)
    	{
			this.playerFrames = fredFrames;
			this.partnerFrames = wilmaFrames;
		}
    	else
    	{
			this.playerFrames = barneyFrames;
			this.partnerFrames = bettyFrames;
		}
		// The view fills the canvas width and everything above the panel; the HUD starts directly
		// below it.
		this.viewWidth = this.canvasWidth;
		this.viewHeight = (short) (this.canvasHeight - this.panelHeight);
		this.viewX = 0;
		this.viewY = 0;
		this.viewCenterX = (short) (this.viewWidth / 2);
		this.viewCenterY = (short) (this.viewHeight / 2);
		this.hudX = this.viewX;
		this.hudY = (short) (this.viewY + this.viewHeight);
		placePlayer(spawnPos[0] * 16, (spawnPos[1] + 1) * 16);
		System.gc();
		// Only the dimensions of the tile array set the map's pixel size.
		computeMapSize(this.mapTiles, this.playerPos[0] + this.mapOffsetX, this.playerPos[1] + this.mapOffsetY);
		System.gc();
		this.needsRepaint = true;
	}

	/**
	 * One tick. A stored command uses up the whole tick, and nothing runs while the canvas is
	 * hidden; otherwise the handler for gameState runs. State 2, state -1 and unlisted values do
	 * nothing here and wait for a key or a command.
	 */
	public void update()
	{
		if (lastCommand != null)
		{
			handleCommand(lastCommand, lastDisplayable);
			return;
		}
		if (!isShown())
		{
			return;
		}
		switch (gameState)
		{
		case 1:
			updateGame();
			break;
		// After a lost life the overlay stays for 1.5 s before the retry or the end.
		case 3:
			if (System.currentTimeMillis() - stateTimer >= 1500L)
			{
				retryOrEnd();
			}
			break;
		// The ready image stays for 1 s. Then play starts and stateTimer restarts for the
		// countdown.
		case 4:
			if (System.currentTimeMillis() - stateTimer >= 1000L)
			{
				noopB(11, 0);
				gameState = 1;
				stateTimer = System.currentTimeMillis();
			}
			break;
		case 5:
			updateIntro();
			break;
		case 6:
			updateScoreTally();
			break;
		case 8:
			updateStoryEnd();
			break;
		case 9:
			panView();
			break;
		case 10:
			updateStoryScreen();
			break;
		}
	}

	/**
	 * Frees the level data and loads the picture shown between levels. levelIndex 0 gets the
	 * scrolling opening text, above 9 the ending image (storyEnded then makes paint show only that
	 * image), and other odd or even levels a win picture. Every branch ends in state 10 with the
	 * skip prompt blinking.
	 */
	public void prepareStory() throws Exception
	{
		this.storyLines = null;
		this.storyImage = null;
		this.storyBackground = null;
		this.cachedGraphics = null;
		this.mapTiles = null;
		this.baseTiles = null;
		this.renderTiles = null;
		this.hazards.removeAllElements();
		this.enemies.removeAllElements();
		this.pushedBlocks.removeAllElements();
		this.popups.removeAllElements();
		this.pickups.removeAllElements();

		if (this.levelIndex == 0)
    	{
			this.storyImage = Image.createImage("/resources/storystart.png"); //$NON-NLS-1$
			// The text is wrapped to the canvas width. With storyScrollY at canvasHeight - 64 and
			// lines drawn from y 64, the first line starts at the bottom edge and scrolls up.
			this.storyLines = wrapText(Strings.get(23), this.canvasWidth, this.font);
			this.storyScrollY = this.canvasHeight - 64;
			this.storyLineIndex = 0;
		}
	    else if (this.levelIndex > 9)
		{
			noopB(5, 0);
			this.storyImage = Image.createImage("/resources/storyend.png");
			this.endStoryImage = this.storyImage;
			this.storyEnded = true;
	    }
	    else if (this.levelIndex % 2 == 1)
	    {
	    	this.storyImage = Image.createImage("/resources/flintstonewin.png");
	    }
	    else
	    {
	    	this.storyImage = Image.createImage("/resources/barneywin.png");
	    }

		this.pendingInput = -1;
		this.lastBlinkTime = System.currentTimeMillis();
		this.blinkOn = true;
		this.gameState = 10;
	}

	/**
	 * State 10 tick. The skip prompt toggles every 400 ms. After the last level, any key submits
	 * the score; a false result from insertScore shows the main menu, and the game ends. Otherwise
	 * fire (8) enters the level. The text rises 1 pixel per tick; after rising font height + 3 the
	 * offset resets and the top line advances, and after the last line the screen sets
	 * pendingInput to 8 to leave.
	 */
	public void updateStoryScreen()
	{
		if (System.currentTimeMillis() - this.lastBlinkTime >= 400L)
		{
			this.blinkOn = !this.blinkOn;
			this.lastBlinkTime = System.currentTimeMillis();
		}
		if (this.levelIndex > 9)
		{
			if (this.pendingInput != -1)
			{
				if (!this.midlet.highScores.insertScore(this.score, MenuCanvas.mainMenu))
				{
					this.display.setCurrent(MenuCanvas.mainMenu);
				}
				MenuCanvas.mainMenu.removeCommand(this.pauseCommand);
				this.gameState = -1;
			}
			repaint();
			serviceRepaints();
		}
		else if (this.pendingInput == 8)
		{
			this.storyImage = null;
			this.storyLines = null;
			enterLevel();
		}
		else
		{
			if (this.storyLines != null)
			{
				if (this.storyLineIndex < this.storyLines.length)
				{
					this.storyScrollY--;
					if (this.storyScrollY <= -(this.font.getHeight() + 3))
					{
						this.storyScrollY = 0;
						this.storyLineIndex++;
					}
				} else
				{
					this.pendingInput = 8;
				}
			}
			repaint();
			serviceRepaints();
		}
	}

	/**
	 * Draws the picture, then up to seven text lines from storyLineIndex, spaced font height + 3
	 * apart and shifted by storyScrollY. The lines are clipped to the area below y 64, so they
	 * scroll out under the picture; the skip image blinks on top.
	 */
	public void drawStory(Graphics graphics)
	{
		graphics.setClip(0, 0, this.canvasWidth, this.canvasHeight);
		graphics.setColor(0);
		graphics.fillRect(0, 0, this.canvasWidth, this.canvasHeight);
		graphics.drawImage(this.storyImage, 0, 0, 20);

		if (this.storyLines != null)
		{
			graphics.setClip(0, 64, this.canvasWidth, this.canvasHeight - 64);
			graphics.setFont(this.font);
			graphics.setColor(16777215);
			int lastLine = this.storyLineIndex + 7;
			if (lastLine >= this.storyLines.length)
			{
				lastLine = this.storyLines.length;
			}

			int lineY = 64;
			for (int line = this.storyLineIndex; line < lastLine; line++)
			{
				graphics.drawString(this.storyLines[line], 2, lineY + this.storyScrollY, 20);
				lineY += this.font.getHeight() + 3;
			}
		}

		graphics.setClip(0, 0, this.canvasWidth, this.canvasHeight);
		if (this.blinkOn)
		{
			graphics.drawImage(this.skipImage, 0, 0, 20);
		}
	}

	/**
	 * Splits text into lines no wider than maxWidth. Each line grows one nextBreak piece at a time
	 * until it becomes too wide or reaches a newline, and the last width that fit is kept. Example
	 * where "ab cd" fits but "ab cd ef" does not: "ab", then "ab cd", then too wide, so the line
	 * is "ab cd" and the next line starts at index 6, giving "ef".
	 */
	public static String[] wrapText(String text, int maxWidth, Font font)
	{
		Vector lines = new Vector();
		int lineStart = 0;
		int cursor = 0;
		int length = text.length();
		String line = null;
		do
		{
			int next = lineStart;
			// Index of the next newline (char 10) from the line start, or -1.
			int newline = text.indexOf(10, next);

			do
			{
				int before = next;
				String prevLine = line;
				next = nextBreak(text, next);
				if (newline > -1 && newline < next)
				{
					next = newline;
				}

				line = text.substring(lineStart, next).trim();

				// Inside a do-while, continue jumps to the next < length test, so the line keeps
				// growing while it fits and no newline ends it.
				if (font.stringWidth(line) <= maxWidth)
				{
					if (next != newline)
					{
						continue;
					}
					// The newline is consumed so that the next line does not start with it.
					++next;
				}
				else
				{
					// Even the first piece is too wide, so the longest prefix that fits is kept.
					// If not even one character fits, the piece stays whole.
					if (before == lineStart)
					{
						for (int cut = line.length() - 1; cut > 0; --cut)
						{
							String shorter = line.substring(0, cut);
							if (font.stringWidth(shorter) <= maxWidth)
							{
								next = before + cut;
								line = shorter;
								break;
							}
						}
					}
					else
					{
						// Back off to the previous break and the text that fit there.
						next = before;
						line = prevLine;
					}
				}
				// Every case except fitting without a newline ends the current line.
				break;
			} while (next < length);

			lines.addElement(line);
			lineStart = next;
		} while (lineStart < length);

		String[] result = new String[lines.size()];
		lines.copyInto(result);
		return result;
	}

	/**
	 * Returns where a line may break after start: right after a CJK char, before the first CJK
	 * char inside the word, just past the next space, or at the end of the text.
	 */
	private static int nextBreak(String text, int start)
	{
		if (isCjk(text.charAt(start)))
		{
			return start + 1;
		}

		while (text.indexOf(' ', start) == 0)
		{
			start++;
		}

		int space = text.indexOf(' ', start);
		int end = space;
		if (end == -1)
		{
			end = text.length();
		}
		else
		{
			end++;
		}

		for (int index = start + 1; index < end; index++)
		{
			if (isCjk(text.charAt(index)))
			{
				return index;
			}
		}

		return end;
	}

	/**
	 * True for code points from U+2E80 up to before U+AC00, from U+F900 up to before U+FB00, and
	 * from U+FF00 up to before U+FFE0.
	 */
	private static boolean isCjk(int code)
	{
		if (code >= 11904 && code < 44032)
		{
			return true;
		}
		if (code >= 63744 && code < 64256)
		{
			return true;
		}
		return code >= 65280 && code < 65504;
	}

	/**
	 * Sets up the overview map (state 9) at 6 pixels per tile, with the cursor on the player's
	 * tile. The map is centered if it fits the view; otherwise the cursor goes to the view center,
	 * clamped at the map edges. Example: viewWidth 176 (center 88), a 40-tile map (240 px), player
	 * in tile 30. The cursor at 180 is at least 240 - 88 = 152, so mapDrawX = 176 - 240 = -64.
	 */
	public void centerMap()
	{
		this.mapPixelWidth = (short) (6 * this.mapWidth);
		this.mapPixelHeight = (short) (6 * this.mapHeight);
		this.cursorOffsetX = (short) (this.playerPos[0] / 16 * 6);
		this.cursorOffsetY = (short) (this.playerPos[1] / 16 * 6);

		if (this.mapPixelWidth <= this.viewWidth)
		{
			this.mapDrawX = (this.viewWidth - this.mapPixelWidth) / 2;
		}
		else if (this.cursorOffsetX <= this.viewCenterX)
		{
			this.mapDrawX = 0;
		}
		else if (this.cursorOffsetX >= this.mapPixelWidth - this.viewCenterX)
		{
			this.mapDrawX = this.viewWidth - this.mapPixelWidth;
		}
		else
		{
			this.mapDrawX = this.viewCenterX - this.cursorOffsetX;
		}

		if (this.mapPixelHeight <= this.viewHeight)
		{
			this.mapDrawY = (this.viewHeight - this.mapPixelHeight) / 2;
		}
		else if (this.cursorOffsetY <= this.viewCenterY)
		{
			this.mapDrawY = 0;
		}
		else if (this.cursorOffsetY >= this.mapPixelHeight - this.viewCenterY)
		{
			this.mapDrawY = this.viewHeight - this.mapPixelHeight;
		}
		else
		{
			this.mapDrawY = this.viewCenterY - this.cursorOffsetY;
		}

		this.gameState = 9;
		repaint();
		serviceRepaints();
	}

	/**
	 * Overview map tick. Game action 9 returns to play. A held direction shifts the map 6 pixels
	 * per tick, never past an edge, and each shift restarts the 500 ms wait before the cursor
	 * blinks.
	 */
	public void panView()
	{
		if (this.pendingInput == 9)
		{
			this.gameState = 1;
			this.needsRepaint = true;
			this.pendingInput = -1;
			return;
		}
		switch (this.pendingInput)
		{
		case 1:
			if (this.mapDrawY < 0)
			{
				this.mapDrawY += 6;
				if (this.mapDrawY > 0)
				{
					this.mapDrawY = 0;
				}
				repaint();
				serviceRepaints();
				this.stateTimer = System.currentTimeMillis();
			}
			break;
		case 2:
			if (this.mapDrawX < 0)
			{
				this.mapDrawX += 6;
				if (this.mapDrawX > 0)
				{
					this.mapDrawX = 0;
				}
				repaint();
				serviceRepaints();
				this.stateTimer = System.currentTimeMillis();
			}
			break;
		case 5:
			if (this.mapDrawX + this.mapPixelWidth > this.viewWidth)
			{
				this.mapDrawX -= 6;
				if (this.mapDrawX < this.viewWidth - this.mapPixelWidth)
				{
					this.mapDrawX = this.viewWidth - this.mapPixelWidth;
				}
				repaint();
				serviceRepaints();
				this.stateTimer = System.currentTimeMillis();
			}
			break;
		case 6:
			if (this.mapDrawY + this.mapPixelHeight > this.viewHeight)
			{
				this.mapDrawY -= 6;
				if (this.mapDrawY < this.viewHeight - this.mapPixelHeight)
				{
					this.mapDrawY = this.viewHeight - this.mapPixelHeight;
				}
				repaint();
				serviceRepaints();
				this.stateTimer = System.currentTimeMillis();
			}
			break;
		}
		// flashOn is cleared around this paint so that drawMapView redraws only the cursor, not
		// every tile.
		if (System.currentTimeMillis() - this.stateTimer >= 500L)
		{
			this.flashOn = false;
			this.blinkState = !this.blinkState;
			repaint();
			serviceRepaints();
			this.flashOn = true;
			this.stateTimer = System.currentTimeMillis();
		}
	}

	public void drawMapView(Graphics graphics)
	{
		if (this.flashOn)
		{
			int drawX = this.mapDrawX;
			graphics.setClip(this.viewX, this.viewY, this.viewWidth, this.viewHeight);

			for (int column = 0; column < this.mapWidth; column++)
			{
				int drawY = this.mapDrawY;
				for (int row = 0; row < this.mapHeight; row++)
				{
					this.smallTileSprites[tileImageIndex[this.mapTiles[column][row]]].draw(graphics, drawX, drawY);
					drawY += 6;
				}
				drawX += 6;
			}

			graphics.setColor(0);
			graphics.drawRect(this.mapDrawX, this.mapDrawY, this.mapPixelWidth - 1, this.mapPixelHeight - 1);
		}

		int cursorX = this.mapDrawX + this.cursorOffsetX;
		int cursorY = this.mapDrawY + this.cursorOffsetY;
		// The cursor is drawn with tile type 1's small image, then covered in yellow (0xFFFF00) on
		// alternate blinks.
		this.smallTileSprites[tileImageIndex[1]].draw(graphics, cursorX, cursorY);

		if (this.blinkState)
		{
			graphics.setColor(16776960);
			graphics.fillRect(cursorX, cursorY, 6, 6);
		}
	}

	/**
	 * Redraws the panel under the view at fixed offsets from hudX/hudY: targets filled/total,
	 * score, lives (negatives shown as 0) and seconds left.
	 */
	private void drawHud(Graphics graphics)
	{
		graphics.setClip(0, 0, this.canvasWidth, this.canvasHeight);
		graphics.drawImage(this.panelImage, 0, this.hudY, 20);
		graphics.setColor(0);

		drawText(graphics, "" + this.blocksPlaced + "/" + this.totalTargets, this.hudX + 25, this.hudY + 2);
		drawText(graphics, "" + this.score, this.hudX + 38, this.hudY + 10);

		byte livesShown = this.lives;
		if (livesShown < 0)
		{
			livesShown = 0;
		}
		drawText(graphics, "" + livesShown, this.hudX + 109, this.hudY + 2);
		drawText(graphics, "" + this.timeLeft, this.hudX + 68, this.hudY + 2);

		this.needsRepaint = false;
	}

	/**
	 * One play tick, in order: hazards, block animations, player, enemies, pickups, popups. Then,
	 * only if still in state 1, come the countdown, the exit and hero logic, the repaint and the
	 * exit check. Earlier steps may change gameState (updatePlayer can call loseLife), and the
	 * check after the lists stops the rest in that case.
	 */
	public void updateGame()
	{
		this.gameTime += 50L;

		// Game action 9 opens the overview map in place of a normal tick.
		if (this.pendingInput == 9)
		{
			this.gameState = 9;
			centerMap();
			this.pendingInput = -1;
			return;
		}

		for (byte index = 0; index < this.hazards.size(); index++)
		{
			Walker walker = (Walker)this.hazards.elementAt(index);
			walker.move();
			if (walker.isOnScreen())
			{
				startDeath();
			}
		}

		for (byte index = 0; index < this.pushedBlocks.size(); index++)
		{
			((SpriteAnimation)this.pushedBlocks.elementAt(index)).animate();
		}

		updatePlayer(this.pendingInput);

		for (byte index = 0; index < this.enemies.size(); index++)
		{
			Monster monster = (Monster)this.enemies.elementAt(index);
			monster.update(this.playerPos[0], this.playerPos[1]);

			// startDeath ignores repeat calls, so several enemies colliding in one tick start only
			// one death.
			if (monster.collidesWithPlayer())
			{
				startDeath();
			}

			// A Monster next to a pushed block dies, and the block's delay counts its kills. With
			// delay 1 after the increment the popup is 15 units (3750 points); with 2 it is 7500.
			Walker walker = monster.findNearbyBlock();
			if (walker != null)
			{
				walker.delay++;
				monster.die();

				if (monster != this.hero)
				{
					spawnPopup(walker.delay * 15, monster.position[0], monster.position[1]);
				}

				this.needsRepaint = true;
			}
		}

		// Inactive pickups are removed during the loop, so the index and count step back to
		// revisit the element that moved into the slot.
		byte pickupIndex = 0;
		for (int pickupCount = this.pickups.size(); pickupIndex < pickupCount; pickupIndex++)
		{
			Pickup pickup = (Pickup)this.pickups.elementAt(pickupIndex);
			pickup.update();
			if (!pickup.active)
			{
				this.pickups.removeElement(pickup);
				pickupCount--;
				pickupIndex--;
			}
		}

		byte popupIndex = 0;
		for (int popupCount = this.popups.size(); popupIndex < popupCount; popupIndex++)
		{
			Fade fade = (Fade)this.popups.elementAt(popupIndex);
			fade.tick();
			if (!fade.active)
			{
				this.popups.removeElement(fade);
				popupCount--;
				popupIndex--;
			}
		}

		if (this.gameState != 1)
		{
			return;
		}

		// Timer.
		if (this.timeLeft > 0)
		{
			// Only whole seconds are taken off, and the leftover milliseconds stay in stateTimer.
			// Example: 2300 ms elapsed subtracts 2 and leaves stateTimer 300 ms in the past.
			int elapsed = (int) (System.currentTimeMillis() - this.stateTimer);
			int seconds = elapsed / 1000;
			if (seconds > 0)
			{
				this.stateTimer = System.currentTimeMillis() - (elapsed % 1000);
				this.timeLeft -= seconds;
				this.needsRepaint = true;
			}
		}

		if (this.hero != null)
		{
			// While a hero exists, an open exit closes again if targets remain unfilled and the
			// hero is above the map's last row.
			if (this.exitOpen && this.blocksPlaced < this.totalTargets && this.hero.position[1] <= (this.mapHeight - 2) * 16)
			{
				this.exitOpen = false;
				setTile((byte)18, this.exitPos[0] / 16, this.exitPos[1] / 16);
			}
		}
		else if (this.timeLeft <= 0)
		{
			this.exitOpen = true;
			setTile((byte)19, this.exitPos[0] / 16, this.exitPos[1] / 16);
			this.enemies.addElement(this.hero = new Monster(this.exitPos[0], this.exitPos[1], (byte)1));
			noopB(10, 1);
		}

		// Repaints only the view and the panel below it.
		repaint(this.viewX, this.viewY, this.viewWidth, this.viewHeight + this.panelHeight);
		serviceRepaints();

		// The level ends only when the player stands exactly on the exit's pixel position while
		// the exit is open.
		if (this.exitOpen && this.playerPos[0] == this.exitPos[0] && this.playerPos[1] == this.exitPos[1])
		{
			completeLevel();
		}
	}

	/**
	 * Draws in layers inside the view clip: visible tiles, enemies, player, hazards, block
	 * animations, pickups, score popups, then one hammer icon per charge along the top. Every map
	 * object is shifted by mapScreenX/Y. The HUD is drawn only when needsRepaint is set.
	 */
	public void drawGame(Graphics graphics)
	{
		graphics.setClip(this.viewX, this.viewY, this.viewWidth, this.viewHeight);
		drawMap(graphics, 0, 0);

		int size = this.enemies.size();
		for (int i = 0; i < size; i++)
		{
			((Monster)this.enemies.elementAt(i)).draw(graphics);
		}

		drawPlayer(graphics);

		int hazardCount = this.hazards.size();
		for (int i = 0; i < hazardCount; i++)
		{
			Walker walker = (Walker)this.hazards.elementAt(i);
			this.boulderSprite.draw(graphics, walker.pixelX + this.mapScreenX, walker.pixelY + this.mapScreenY);
		}

		int blockCount = this.pushedBlocks.size();
		for (int i = 0; i < blockCount; i++)
		{
			SpriteAnimation anim = (SpriteAnimation)this.pushedBlocks.elementAt(i);
			this.pickupFrames[anim.frame].draw(graphics, anim.x + this.mapScreenX, anim.y + this.mapScreenY);
		}

		int pickupCount = this.pickups.size();
		for (int i = 0; i < pickupCount; i++)
		{
			((Pickup)this.pickups.elementAt(i)).draw(graphics, this.mapScreenX, this.mapScreenY);
		}

		int popupCount = this.popups.size();
		for (int i = 0; i < popupCount; i++)
		{
			Fade fade = (Fade)this.popups.elementAt(i);
			// The Fade fields origin and remaining serve as the popup text's map x and y.
			drawText(graphics, "" + fade.value, this.mapScreenX + fade.origin, this.mapScreenY + fade.remaining);
		}

		int ammoX = 0;
		for (int ammo = 0; ammo < this.ammoCount; ammo++)
		{
			this.hammerFrames[0].draw(graphics, ammoX, 0);
			ammoX += 16;
		}

		graphics.setClip(this.viewX, this.viewY, this.viewWidth, this.viewHeight + this.panelHeight);
		if (this.needsRepaint)
		{
			drawHud(graphics);
		}
	}

	/**
	 * Curtain intro, state 5. Each tick each band opens by 2 pixels; with canvasWidth 176,
	 * curtainLeft goes from 88 to 0 in 44 ticks. The player then walks down until it is one tile
	 * below the spawn tile, which restores type 7 there. After 1.5 s the Strings.get(10) entry
	 * goes to the top of the main menu and the ready state begins.
	 */
	public void updateIntro()
	{
		if (this.transitionStep == 1)
		{
			if (System.currentTimeMillis() - this.stateTimer >= 1500L)
			{
				if (!MenuCanvas.mainMenu.getString(0).equals(Strings.get(10)))
				{
					MenuCanvas.mainMenu.insert(0, Strings.get(10), MenuCanvas.bigIcon);
				}
				this.gameState = 4;
				this.forceRedraw = true;
				repaint();
				serviceRepaints();
				this.stateTimer = System.currentTimeMillis();
				this.transitionStep = 0;
			}
		}
    	else
    	{
			this.curtainLeft -= 2;
			if (this.curtainLeft < 0)
			{
				this.curtainLeft = 0;
			}

			this.curtainTop -= 2;
			if (this.curtainTop < 0)
			{
				this.curtainTop = 0;
			}

			this.curtainRight += 4;
			if (this.curtainRight > this.canvasWidth)
			{
				this.curtainRight = this.canvasWidth;
			}

			this.curtainBottom += 4;
			if (this.curtainBottom > this.canvasHeight)
			{
				this.curtainBottom = this.canvasHeight;
			}

			// The walk-in uses the normal down move; pushTile returns at once outside state 1.
			if (this.curtainLeft <= 0)
			{
				updatePlayer(6);
			}

			if (this.playerPos[1] >= (this.spawnPos[1] + 1) * 16)
			{
				noopB(6, 1);
				this.playerPos[1] = (this.spawnPos[1] + 1) * 16;
				this.currentAnim = idleDownAnim;
				this.animFrame = 0;
				setTile((byte)7, this.spawnPos[0], this.spawnPos[1]);
				repaint();
				serviceRepaints();
				this.transitionStep = 1;
				this.stateTimer = System.currentTimeMillis();
			}
    		else
    		{
				repaint();
				serviceRepaints();
			}
		}
	}

	/**
	 * Ends a cleared level. It removes the Strings.get(10) menu entry, opens the curtain fully,
	 * and moves to the next level. A new level is recorded as reached only up to 9, so the level
	 * list never holds more than 10 rows. The tally follows.
	 */
	public void completeLevel()
	{
		noopP();
		noopB(3, 1);
		if (MenuCanvas.mainMenu.getString(0).equals(Strings.get(10)))
		{
			MenuCanvas.mainMenu.delete(0);
		}
		this.curtainLeft = 0;
		this.curtainTop = 0;
		this.curtainRight = this.canvasWidth;
		this.curtainBottom = this.canvasHeight;
		this.levelIndex++;

		if (this.levelIndex <= 9 && this.levelIndex > highestLevel)
		{
			highestLevel = (byte)this.levelIndex;
			MenuCanvas.saveLevels();
		}
		this.gameState = 6;
	}

	/**
	 * Tally, state 6. The player first walks down until its screen y reaches the bottom of the
	 * view. Each ammo charge then becomes 30 units (7500 points) with an animation, then the time
	 * goes 4 seconds per tick at 4 units (1000 points). Once the animations and popups are gone
	 * the curtain closes 2 pixels per tick, and when it is shut the next story screen is prepared.
	 */
	public void updateScoreTally()
	{
		if (this.playerPos[1] >= this.viewHeight - this.mapScreenY)
		{
			if (this.ammoCount > 0)
			{
				this.ammoCount--;
				this.pushedBlocks.addElement(new SpriteAnimation(0, 0));
				spawnPopup(30, 0, 16);
			}
    		else if (this.timeLeft > 0)
    		{
    			if (this.timeLeft >= 4)
    			{
					this.timeLeft -= 4;
					addScore(4);
				}
    			else
    			{
					// With fewer than 4 seconds left, the rest is added at 250 points per second.
					addScore(this.timeLeft * 1);
					this.timeLeft = 0;
				}
			}
    		else if (this.pushedBlocks.size() == 0 && this.popups.size() == 0)
    		{
    			// curtainRight drops 4 per tick from canvasWidth, so it reaches 0 on the same tick
    			// that curtainLeft reaches half the width.
    			if (this.curtainRight <= 0)
    			{
					try
					{
						prepareStory();
					}
    				catch (Exception error)
    				{
						// empty
					}
					return;
				}

    			this.curtainLeft += 2;
				if (this.curtainLeft > this.canvasWidth / 2)
				{
					this.curtainLeft = this.canvasWidth / 2;
				}

				this.curtainTop += 2;
				if (this.curtainTop > this.canvasHeight / 2)
				{
					this.curtainTop = this.canvasHeight / 2;
				}

				this.curtainRight -= 4;
				if (this.curtainRight < 0)
				{
					this.curtainRight = 0;
				}

				this.curtainBottom -= 4;
				if (this.curtainBottom < 0)
				{
					this.curtainBottom = 0;
				}
			}
		}
    	else
    	{
			updatePlayer(6);
		}

		for (int i = 0; i < this.pushedBlocks.size(); i++)
		{
			((SpriteAnimation)this.pushedBlocks.elementAt(i)).animate();
		}

		int popupIndex = 0;
		for (int popupCount = this.popups.size(); popupIndex < popupCount; popupIndex++)
		{
			Fade fade = (Fade)this.popups.elementAt(popupIndex);
			fade.tick();
			if (!fade.active)
			{
				this.popups.removeElement(fade);
				popupCount--;
				popupIndex--;
			}
		}

		repaint();
		serviceRepaints();
	}

	/**
	 * Used in states 5 and 6. Draws the game with its HUD, and in state 5 adds a box in the middle
	 * of the view with the level number (Strings.get(22) filled with levelIndex + 1). White bands
	 * go on top: top and bottom bands curtainTop high, left and right bands curtainLeft wide.
	 */
	public void drawLevelIntro(Graphics graphics)
	{
		this.needsRepaint = true;
		drawGame(graphics);

		// Level number box while the curtain opens.
		if (this.gameState == 5)
		{
			graphics.setFont(this.font);
			graphics.setColor(0);
			String label = Strings.get(22, new String[]
			{
				"" + (this.levelIndex + 1) //$NON-NLS-1$
			});
			int boxWidth = this.font.stringWidth(label) + 6;
			int boxHeight = this.font.getHeight() + 6;
			int boxX = (this.canvasWidth - boxWidth) / 2;
			int boxY = (this.viewHeight - boxHeight) / 2;
			graphics.setColor(16777215);
			graphics.fillRect(boxX, boxY, boxWidth, boxHeight);
			graphics.setColor(0);
			graphics.drawRect(boxX, boxY, boxWidth, boxHeight);
			graphics.drawString(label, boxX + 4, boxY + 4, 20);
		}

		graphics.setColor(16777215);
		graphics.setClip(0, 0, this.canvasWidth, this.canvasHeight);
		graphics.fillRect(0, 0, this.canvasWidth, this.curtainTop);
		graphics.fillRect(0, this.curtainTop, this.curtainLeft, this.curtainBottom);
		graphics.fillRect(this.canvasWidth - this.curtainLeft, this.curtainTop, this.curtainLeft, this.curtainBottom);
		graphics.fillRect(0, this.canvasHeight - this.curtainTop, this.canvasWidth, this.curtainTop);
	}

	/**
	 * State 8. After 2 s the ending image loads and storyEnded is set; after that any key submits
	 * the score to insertScore with this canvas and ends the game.
	 */
	public void updateStoryEnd()
	{
		if (this.storyEnded)
		{
			if (this.pendingInput != -1)
			{
				this.midlet.highScores.insertScore(this.score, this);
				this.gameState = -1;
			}
		}
    	else if (System.currentTimeMillis() - this.stateTimer >= 2000L)
    	{
			try
        	{
				noopB(9, 1);
				this.storyBackground = null;
				this.cachedGraphics = null;
				this.endStoryImage = Image.createImage("/resources/storyend.png"); //$NON-NLS-1$
				this.storyEnded = true;
				this.pendingInput = -1;
				repaint();
				serviceRepaints();
				this.stateTimer = System.currentTimeMillis();
			}
        	catch (Exception error)
        	{
				error.printStackTrace();
			}
		}
	}

	/**
	 * Draws the game and then, on top, the game over image when lives is negative; otherwise the
	 * message box in state 2 or the ready image in state 4. The box is sized to the widest line
	 * plus 4 pixels and clamped to the canvas.
	 */
	public void drawOverlay(Graphics graphics)
	{
		drawGame(graphics);

		int lineCount = 0;
		String[] lines = null;

		if (this.lives < 0)
		{
			// Anchor 3 is HCENTER|VCENTER, so the image is centered on the point given.
			graphics.drawImage(this.gameOverImage, this.canvasWidth / 2, this.viewY + this.viewCenterY, 3);
		}
    	else
    	{
			switch (this.gameState)
			{
			case 2:
				lineCount = 1;
				lines = new String[]
                {
					Strings.get(19)
				};
				break;
			case 4:
				graphics.drawImage(this.readyImage, this.canvasWidth / 2, this.viewY + this.viewCenterY, 3);
				break;
			}
		}

		if (lineCount > 0)
		{
			short maxWidth = 0;
			short totalHeight = 0;

			for (int i = 0; i < lineCount; i++)
			{
				short lineWidth = (short) this.font.stringWidth(lines[i]);
				if (lineWidth > maxWidth)
				{
					maxWidth = lineWidth;
				}
				totalHeight += (short) (this.font.getHeight() + 2);
			}

			short boxWidth = (short) (maxWidth + 4);
			if (boxWidth >= this.canvasWidth)
			{
				boxWidth = (short) (this.canvasWidth - 1);
			}
			if (totalHeight >= this.canvasHeight)
			{
				totalHeight = (short) (this.canvasHeight - 1);
			}

			short boxX = (short) (boxWidth >= this.canvasWidth ? 0 : (this.canvasWidth - boxWidth) / 2);
			short boxY = (short) (totalHeight >= this.canvasHeight ? 0 : (this.canvasHeight - totalHeight) / 2);

			graphics.setClip(0, 0, this.canvasWidth, this.canvasHeight);
			graphics.setColor(255, 255, 255);
			graphics.fillRect(boxX, boxY, boxWidth, totalHeight);

			graphics.setColor(0, 0, 0);
			for (int i = 0; i < lineCount; i++)
			{
				graphics.drawString(lines[i], this.canvasWidth / 2, boxY + 2 + this.font.getHeight() * i, 17);
			}

			graphics.drawRect(boxX, boxY, boxWidth, totalHeight);
			graphics.setClip(this.viewX, this.viewY, this.viewWidth, this.viewHeight + this.panelHeight);
		}
	}

	/**
	 * Picks what to draw. storyEnded shows only the ending image. forceRedraw draws drawOverlay
	 * once even during play, which is how pause, lost life and ready get their image on top.
	 */
	public void paint(Graphics graphics)
	{
		if (this.needsFullRedraw)
		{
			graphics.setColor(16777215);
			graphics.fillRect(0, 0, this.canvasWidth, this.canvasHeight);
			this.needsFullRedraw = false;
			this.forceRedraw = false;
		}
		graphics.setFont(this.font);
		if (this.storyEnded)
		{
			graphics.drawImage(this.endStoryImage, 0, 0, 20);
			return;
		}
		if (this.forceRedraw)
		{
			drawOverlay(graphics);
			this.forceRedraw = false;
		}
    	else
    	{
			switch (this.gameState)
			{
			case 1:
				drawGame(graphics);
				break;
			case 5:
			case 6:
				drawLevelIntro(graphics);
				break;
			case 9:
				drawMapView(graphics);
				break;
			case 10:
				drawStory(graphics);
				break;
			default:
				drawOverlay(graphics);
				break;
			}
		}
	}

	/**
	 * Maps digit keys before the device mapping: '0' to 9 (GAME_A, the overview map), '2' up, '4'
	 * left, '5' fire, '6' right, '8' down. Any other key falls back to the device's own mapping.
	 */
	public int getGameAction(int keyCode)
	{
		switch (keyCode)
		{
		case 48:
			return 9;
		case 50:
			return 1;
		case 52:
			return 2;
		case 53:
			return 8;
		case 54:
			return 5;
		case 56:
			return 6;
		default:
			return super.getGameAction(keyCode);
		}
	}

	/**
	 * '*' (key code 42) toggles pause. Any other key becomes the pending game action and replaces
	 * the previous one.
	 */
	public void keyPressed(int keyCode)
	{
		switch (keyCode)
		{
		case 42:
			if (this.gameState == 2)
			{
				this.gameState = 1;
				this.stateTimer = System.currentTimeMillis();
			}
			else
			{
				pauseGame();
			}
			break;
		default:
			this.pendingInput = getGameAction(keyCode);
			break;
		}
	}

	/**
	 * Clears the action only if the released key maps to the same one, so releasing an older key
	 * does not cancel a newer one.
	 */
	public void keyReleased(int keyCode)
	{
		if (getGameAction(keyCode) == this.pendingInput)
		{
			this.pendingInput = -1;
		}
	}

	/**
	 * Only the ready and play states can pause; other states ignore it. Resuming through '*' or
	 * pauseCommand always returns to play (1).
	 */
	public void pauseGame()
	{
		if (this.gameState == 4 || this.gameState == 1)
		{
			this.gameState = 2;
			this.forceRedraw = true;
			repaint();
			this.stateTimer = System.currentTimeMillis();
		}
	}

	/**
	 * Called once the dying animation has run for 2 s. lives can drop to -1, which drawOverlay
	 * shows as game over and retryOrEnd treats as the end.
	 */
	public void loseLife()
	{
		this.gameState = 3;
		this.lives--;
		this.forceRedraw = true;
		repaint();
		this.stateTimer = System.currentTimeMillis();
	}

	/**
	 * Runs after a lost life. With lives below 0, or in state 8, the score is submitted and the
	 * game ends; a false result from insertScore shows the main menu here. Otherwise the level
	 * reloads in retry mode, the Strings.get(10) entry returns, and the ready state begins.
	 */
	public void retryOrEnd()
	{
		if (this.lives < 0 || this.gameState == 8)
		{
			MenuCanvas.mainMenu.removeCommand(this.pauseCommand);
			if (!this.midlet.highScores.insertScore(this.score, MenuCanvas.mainMenu))
			{
				this.display.setCurrent(MenuCanvas.mainMenu);
			}
			this.gameState = -1;
		}
    	else
    	{
			try
        	{
				if (!MenuCanvas.mainMenu.getString(0).equals(Strings.get(10)))
				{
					MenuCanvas.mainMenu.insert(0, Strings.get(10), MenuCanvas.bigIcon);
				}
				loadLevel(this.levelIndex, true);
				this.gameState = 4;
				this.forceRedraw = true;
				repaint();
				this.stateTimer = System.currentTimeMillis();
			}
        	catch (Exception error)
        	{
				error.printStackTrace();
				System.out.println(error.toString());
			}
		}
	}

	/**
	 * Writes a tile type at (x, y) and ignores off-map cells. Type 1 means restore and is replaced
	 * by baseTiles. Types 26 and above change only mapTiles, so the logic sees the marker while
	 * the screen keeps the previous tile.
	 */
	public void setTile(byte tile, int x, int y)
	{
		if (x < 0 || y < 0 || x >= this.mapWidth || y >= this.mapHeight)
		{
			return;
		}
		if (tile == 1)
		{
			tile = this.baseTiles[x][y];
		}
		if (tile < 26)
		{
			this.renderTiles[x][y] = tile;
		}
		this.mapTiles[x][y] = tile;
	}

	/**
	 * Runs in play when the player completes a step from (fromX, fromY) onto (x, y). A flag 5
	 * target counts as filled, plays a block animation, adds 2500 points, and on the last target
	 * opens the exit; any other tile is reset to its base. The vacated cell is restored if it has
	 * flag 0, the new cell is marked 26, and revealAround runs on the vacated cell.
	 */
	public void pushTile(int fromX, int fromY, int x, int y)
	{
		if (this.gameState != 1)
		{
			return;
		}

    	if (hasTileFlag((byte)2, x, y))
    	{
			setTile((byte)1, x, y);
		}
    	else if (hasTileFlag((byte)5, x, y))
    	{
			setTile((byte)1, x, y);
			this.blocksPlaced++;
			this.pushedBlocks.addElement(new SpriteAnimation(x * 16, y * 16));

			// The >= test opens the exit on the step that brings blocksPlaced up to totalTargets.
			if (this.blocksPlaced >= this.totalTargets)
			{
				setTile((byte)19, this.exitPos[0] / 16, this.exitPos[1] / 16);
				this.phase = 0;
				this.phaseStart = System.currentTimeMillis();
				this.exitOpen = true;
				noopB(1, 1);
			}
    		else
    		{
				noopB(0, 1);
			}

			spawnPopup(10, x * 16, y * 16);
			this.needsRepaint = true;
		}
    	else
    	{
			setTile((byte)1, x, y);
		}

		if (hasTileFlag((byte)0, fromX, fromY))
		{
			setTile((byte)1, fromX, fromY);
		}

		setTile((byte)26, x, y);
		revealAround(fromX, fromY);
	}

	/**
	 * Calls Walker.tryPlace on five cells around (x, y): straight up with 6, up-left and left with
	 * 5, up-right and right with 2. The row below is not checked.
	 */
	public void revealAround(int x, int y)
	{
		Walker.tryPlace(x, y - 1, 6);
		Walker.tryPlace(x - 1, y - 1, 5);
		Walker.tryPlace(x - 1, y, 5);
		Walker.tryPlace(x + 1, y - 1, 2);
		Walker.tryPlace(x + 1, y, 2);
	}

	public static void noopC(int value)
	{
	}

	public static void noopO()
	{
	}

	public static void noopB(int value, int other)
	{
	}

	public static void noopD(int value)
	{
	}

	public static void noopP()
	{
	}

	/**
	 * Puts the player at map pixels (originX, x); the second argument is the y position. The
	 * player is left idle, facing down, with no step in progress, and the camera recenters on the
	 * middle of the sprite.
	 */
	public void placePlayer(int originX, int x)
	{
		this.playerPos[0] = originX;
		this.playerPos[1] = x;
		this.playerState = 0;
		this.animFrame = 0;
		this.moveDir = -1;
		this.facing = 6;
		this.currentAnim = idleDownAnim;
		centerCamera(this.playerPos[0] + this.mapOffsetX, this.playerPos[1] + this.mapOffsetY);
	}

	/**
	 * Player tick, where pending is the held game action. A step in progress advances moveStep
	 * pixels and scrolls the camera; on reaching a tile boundary it calls pushTile, and the same
	 * tick may start the next step. A step starts only into a flag 0 tile, or sideways onto a flag
	 * 3 tile with a flag 1 tile beyond it. In state 1 the death animation plays, and loseLife
	 * follows after 2 s.
	 */
	public void updatePlayer(int pending)
	{
		byte[] anim = this.currentAnim;

		switch (this.playerState)
		{
		case 0:
			int free = 1;

			switch (this.moveDir)
			{
			case 1:
				// Example: moving up from y 32, eight ticks bring y to 16; on the ninth, 16 % 16
				// is 0, so the step ends and pushTile runs.
				if (this.playerPos[1] % 16 != 0)
				{
					this.playerPos[1] -= this.moveStep;
					scrollCameraUp(this.moveStep);
					anim = walkUpAnim;
					free = 0;
				}
				else
				{
					int tileX = this.playerPos[0] / 16;
					int tileY = this.playerPos[1] / 16;
					// pushTile receives the tile just left (one below) and the tile now occupied.
					pushTile(tileX, tileY + 1, tileX, tileY);
					this.moveDir = -1;
					if (pending == -1)
					{
						anim = idleUpAnim;
					}
				}
				break;
			case 2:
				if (this.playerPos[0] % 16 != 0)
				{
					this.playerPos[0] -= this.moveStep;
					scrollCameraLeft(this.moveStep);
					anim = walkLeftAnim;
					free = 0;
				}
				else
				{
					int tileX = this.playerPos[0] / 16;
					int tileY = this.playerPos[1] / 16;
					pushTile(tileX + 1, tileY, tileX, tileY);
					this.moveDir = -1;
					if (pending == -1)
					{
						anim = idleLeftAnim;
					}
				}
				break;
			case 5:
				if (this.playerPos[0] % 16 != 0)
				{
					this.playerPos[0] += this.moveStep;
					scrollCameraRight(this.moveStep);
					anim = walkRightAnim;
					free = 0;
				}
				else
				{
					int tileX = this.playerPos[0] / 16;
					int tileY = this.playerPos[1] / 16;
					pushTile(tileX - 1, tileY, tileX, tileY);
					this.moveDir = -1;
					if (pending == -1)
					{
						anim = idleRightAnim;
					}
				}
				break;
			case 6:
				if (this.playerPos[1] % 16 != 0)
				{
					this.playerPos[1] += this.moveStep;
					scrollCameraDown(this.moveStep);
					anim = walkDownAnim;
					free = 0;
				}
				else
				{
					int tileX = this.playerPos[0] / 16;
					int tileY = this.playerPos[1] / 16;
					pushTile(tileX, tileY - 1, tileX, tileY);
					this.moveDir = -1;
					if (pending == -1)
					{
						anim = idleDownAnim;
					}
				}
				break;
			}

			if (free != 0)
			{
				int tileX = this.playerPos[0] / 16;
				int tileY = this.playerPos[1] / 16;
				switch (pending)
				{
				case 1:
					tileY--;
					if (hasTileFlag((byte)0, tileX, tileY))
					{
						this.playerPos[1] -= this.moveStep;
						// A flag 5 target is not marked 26 on entry, so pushTile still sees flag 5
						// on arrival and counts it.
						if (!hasTileFlag((byte)5, tileX, tileY))
						{
							setTile((byte)26, tileX, tileY);
						}
						scrollCameraUp(this.moveStep);
						this.moveDir = 1;
						this.facing = 1;
						anim = walkUpAnim;
					}
					else if (this.moveDir != 1)
					{
						anim = idleUpAnim;
						this.facing = 1;
					}
					break;
				case 2:
					tileX--;
					if (hasTileFlag((byte)0, tileX, tileY))
					{
						this.moveDir = 2;
						this.facing = 2;
						this.playerPos[0] -= this.moveStep;
						if (!hasTileFlag((byte)5, tileX, tileY))
						{
							setTile((byte)26, tileX, tileY);
						}
						scrollCameraLeft(this.moveStep);
						anim = walkLeftAnim;
					}
					else if (hasTileFlag((byte)1, tileX - 1, tileY) && hasTileFlag((byte)3, tileX, tileY))
					{
						this.moveDir = 2;
						this.facing = 2;
						new Walker(tileX, tileY, 2);
						this.playerPos[0] -= this.moveStep;
						setTile((byte)26, tileX, tileY);
						scrollCameraLeft(this.moveStep);
						anim = walkLeftAnim;
					}
					else if (this.moveDir != 2)
					{
						anim = idleLeftAnim;
						this.facing = 2;
					}
					break;
				case 5:
					tileX++;
					if (hasTileFlag((byte)0, tileX, tileY))
					{
						this.moveDir = 5;
						this.facing = 5;
						this.playerPos[0] += this.moveStep;
						if (!hasTileFlag((byte)5, tileX, tileY))
						{
							setTile((byte)26, tileX, tileY);
						}
						scrollCameraRight(this.moveStep);
						anim = walkRightAnim;
					}
					else if (hasTileFlag((byte)1, tileX + 1, tileY) && hasTileFlag((byte)3, tileX, tileY))
					{
						this.moveDir = 5;
						this.facing = 5;
						new Walker(tileX, tileY, 5);
						this.playerPos[0] += this.moveStep;
						setTile((byte)26, tileX, tileY);
						scrollCameraRight(this.moveStep);
						anim = walkRightAnim;
					}
					else if (this.moveDir != 5)
					{
						anim = idleRightAnim;
						this.facing = 5;
					}
					break;
				case 6:
					tileY++;
					if (hasTileFlag((byte)0, tileX, tileY))
					{
						this.playerPos[1] += this.moveStep;
						if (!hasTileFlag((byte)5, tileX, tileY))
						{
							setTile((byte)26, tileX, tileY);
						}
						scrollCameraDown(this.moveStep);
						this.moveDir = 6;
						this.facing = 6;
						anim = walkDownAnim;
					}
					else if (this.moveDir != 6)
					{
						anim = idleDownAnim;
						this.facing = 6;
					}
					break;
				// Fire hits only a flag 3 tile adjacent in the facing direction, restoring its
				// base tile and spending one charge.
				case 8:
					if (this.ammoCount > 0)
					{
						switch (this.facing)
						{
						case 1:
							if (hasTileFlag((byte)3, tileX, tileY - 1))
							{
								setTile((byte)1, tileX, tileY - 1);
								this.pushedBlocks.addElement(new SpriteAnimation(this.playerPos[0], this.playerPos[1] - 16));
								revealAround(tileX, tileY - 1);
								this.ammoCount--;
								noopB(8, 1);
							}
							break;
						case 2:
							if (hasTileFlag((byte)3, tileX - 1, tileY))
							{
								setTile((byte)1, tileX - 1, tileY);
								this.pushedBlocks.addElement(new SpriteAnimation(this.playerPos[0] - 16, this.playerPos[1]));
								revealAround(tileX - 1, tileY);
								this.ammoCount--;
								noopB(8, 1);
							}
							break;
						case 5:
							if (hasTileFlag((byte)3, tileX + 1, tileY))
							{
								setTile((byte)1, tileX + 1, tileY);
								this.pushedBlocks.addElement(new SpriteAnimation(this.playerPos[0] + 16, this.playerPos[1]));
								revealAround(tileX + 1, tileY);
								this.ammoCount--;
								noopB(8, 1);
							}
							break;
						case 6:
							if (hasTileFlag((byte)3, tileX, tileY + 1))
							{
								setTile((byte)1, tileX, tileY + 1);
								this.pushedBlocks.addElement(new SpriteAnimation(this.playerPos[0], this.playerPos[1] + 16));
								revealAround(tileX, tileY + 1);
								this.ammoCount--;
								noopB(8, 1);
							}
							break;
						}
					}
					// Clearing the pending action makes one key press fire once, even if the key
					// is held.
					pendingInput = -1;
					break;
				}
			}
			break;
		case 1:
			if (System.currentTimeMillis() - this.deathTime >= 2000L)
			{
				loseLife();
				return;
			}
			anim = deathAnim;
			break;
		}

		// A changed animation restarts at frame 0; an unchanged one advances every 200 ms and
		// wraps back to the start.
		if (anim != this.currentAnim)
		{
			this.animFrame = 0;
			this.currentAnim = anim;
		}
		else if (System.currentTimeMillis() - this.animTime >= 200L)
		{
			this.animFrame++;
			if (this.animFrame >= this.currentAnim.length)
			{
				this.animFrame = 0;
			}
			this.animTime = System.currentTimeMillis();
		}
	}

	public void drawPlayer(Graphics graphics)
	{
		this.playerFrames[this.currentAnim[this.animFrame]].draw(graphics, this.playerPos[0] + this.mapScreenX, this.playerPos[1] + this.mapScreenY);
	}

	/**
	 * Starts the 2 s death sequence once; calls made while already dying are ignored. Also removes
	 * the Strings.get(10) menu entry.
	 */
	public void startDeath()
	{
		if (this.playerState != 1)
		{
			if (MenuCanvas.mainMenu.getString(0).equals(Strings.get(10)))
	    	{
				MenuCanvas.mainMenu.delete(0);
			}
			this.currentAnim = deathAnim;
			this.playerState = 1;
			this.deathTime = System.currentTimeMillis();
			this.animTime = this.deathTime;
			noopP();
			noopB(2, 1);
			noopC(100);
		}
	}

	public void computeMapSize(byte[][] tiles, int x, int y)
	{
		this.mapWidthPx = 16 * tiles.length;
		this.mapHeightPx = 16 * tiles[0].length;
	}

	/**
	 * Places the map so the camera point sits at the view center, clamped so no space shows past a
	 * map edge, or centers a map smaller than the view. Example: viewWidth 176 and a 320-px map.
	 * cameraX 200 gives mapScreenX 88 - 200 = -112. cameraX 250 is past 320 - 88 = 232, so it
	 * clamps to 176 - 320 = -144.
	 */
	public void centerCamera(int cameraX, int cameraY)
	{
		this.cameraX = cameraX;
		this.cameraY = cameraY;

    	if (this.mapWidthPx <= this.viewWidth)
    	{
			this.mapScreenX = (this.viewWidth - this.mapWidthPx) / 2;
		}
    	else if (this.cameraX <= this.viewCenterX)
    	{
			this.mapScreenX = 0;
		}
    	else if (this.cameraX >= this.mapWidthPx - this.viewCenterX)
    	{
			this.mapScreenX = this.viewWidth - this.mapWidthPx;
		}
    	else
    	{
			this.mapScreenX = this.viewCenterX - this.cameraX;
		}

    	if (this.mapHeightPx <= this.viewHeight)
    	{
			this.mapScreenY = (this.viewHeight - this.mapHeightPx) / 2;
		}
    	else if (this.cameraY <= this.viewCenterY)
    	{
			this.mapScreenY = 0;
		}
    	else if (this.cameraY >= this.mapHeightPx - this.viewCenterY)
    	{
			this.mapScreenY = this.viewHeight - this.mapHeightPx;
		}
    	else
    	{
			this.mapScreenY = this.viewCenterY - this.cameraY;
		}

		this.mapRightEdge = this.mapScreenX + this.mapWidthPx;
		this.mapBottomEdge = this.mapScreenY + this.mapHeightPx;
	}

	/**
	 * Shifts the map right by the same amount only while the map is scrolled and the camera is
	 * outside the right-hand clamped zone; the shift stops at 0.
	 */
	public void scrollCameraLeft(int amount)
	{
		this.cameraX -= amount;

		if (this.mapScreenX < 0 && this.mapWidthPx - this.cameraX > this.viewCenterX)
		{
			this.mapScreenX += amount;
			if (this.mapScreenX > 0)
			{
				this.mapScreenX = 0;
			}

			this.mapRightEdge = this.mapScreenX + this.mapWidthPx;
		}
	}

	/**
	 * Shifts the map left only while it still extends past the view's right side and the camera
	 * has passed the center; the shift stops at viewWidth - mapWidthPx.
	 */
	public void scrollCameraRight(int amount)
	{
		this.cameraX += amount;
		if (this.mapRightEdge > this.viewWidth && this.cameraX > this.viewCenterX)
		{
			this.mapScreenX -= amount;

			if (this.mapScreenX < this.viewWidth - this.mapWidthPx)
			{
				this.mapScreenX = this.viewWidth - this.mapWidthPx;
			}

			this.mapRightEdge = this.mapScreenX + this.mapWidthPx;
		}
	}

	/**
	 * Vertical counterpart of scrollCameraLeft; the shift stops at 0 at the top edge.
	 */
	public void scrollCameraUp(int amount)
	{
		this.cameraY -= amount;

		if (this.mapScreenY < 0 && this.mapHeightPx - this.cameraY > this.viewCenterY)
		{
			this.mapScreenY += amount;
			if (this.mapScreenY > 0)
			{
				this.mapScreenY = 0;
			}
			this.mapBottomEdge = this.mapScreenY + this.mapHeightPx;
		}
	}

	/**
	 * Vertical counterpart of scrollCameraRight; the shift stops at viewHeight - mapHeightPx.
	 */
	public void scrollCameraDown(int amount)
	{
		this.cameraY += amount;

		if (this.mapBottomEdge > this.viewHeight && this.cameraY > this.viewCenterY)
		{
			this.mapScreenY -= amount;
			if (this.mapScreenY < this.viewHeight - this.mapHeightPx)
			{
				this.mapScreenY = this.viewHeight - this.mapHeightPx;
			}

			this.mapBottomEdge = this.mapScreenY + this.mapHeightPx;
		}
	}

	/**
	 * Draws from renderTiles only the tiles that can appear in the view. Example: mapScreenX -120
	 * gives startCol 7 and a first drawX of -8 (+viewX), so column 7 is cut 8 pixels on the left.
	 * endCol adds viewWidth/16 + 1 columns, capped at the last column.
	 */
	public void drawMap(Graphics graphics, int x, int y)
	{
		byte startCol = (byte)(-this.mapScreenX / 16);
		byte startRow = (byte)(-this.mapScreenY / 16);

		if (startCol < 0)
		{
			startCol = 0;
		}
		if (startRow < 0)
		{
			startRow = 0;
		}

		byte endCol = (byte)(startCol + this.viewWidth / 16 + 1);
		byte endRow = (byte)(startRow + this.viewHeight / 16 + 1);

		if (endCol >= this.mapWidth)
		{
			endCol = (byte)(this.mapWidth - 1);
		}
		if (endRow >= this.mapHeight)
		{
			endRow = (byte)(this.mapHeight - 1);
		}

		int drawX;
		if (this.mapScreenX < 0)
		{
			drawX = this.mapScreenX % 16 + this.viewX;
		}
    	else
    	{
			drawX = this.mapScreenX + this.viewX;
		}

		int drawY;
		if (this.mapScreenY < 0)
		{
			drawY = this.mapScreenY % 16 + this.viewY;
		}
    	else
    	{
			drawY = this.mapScreenY + this.viewY;
		}

		for (int col = startCol; col <= endCol; col++)
		{
			int rowY = drawY;
			for (int row = startRow; row <= endRow; row++)
			{
				graphics.drawImage(this.tileImages[this.renderTiles[col][row]], drawX, rowY, 20);
				rowY += 16;
			}
			drawX += 16;
		}
	}
}
