/*
 * Runs a MIDP game's front end as a state machine kept in gameState. tick handles input and timing
 * for each state, and render paints the matching screen. enterLevel sends every change through
 * loading state 1, where advanceState prepares pendingState over up to six steps while a progress
 * bar fills. Menus, the world map and the scrolling text pages share cursor, labels and the
 * held-key flags: keyPressed sets the flags, and readSelection or scrollAndCheckEnd read and then
 * clear them. Progress lives in fields that saveGame writes to the store. All images come through
 * getImage, a static hash cache that also rebuilds packed sprite sheets into decodable PNG frames
 * with their draw offsets.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class WaterWorld extends GameMIDlet implements GameStage {
	
	/**
	 * getSlotPairs returns this table unchanged.
	 */
	static final int[][] slotPairs={{3,4},{5,6}};
	/**
	 * Splash phase: -1 when no splash is running, 0 for the first image, 1 for the second.
	 * keyPressed maps keys only while it is -1.
	 */
	private int phase=-1;
	/**
	 * Time value at which the current splash phase ends, compared against the argument tickSplash
	 * receives.
	 */
	private int phaseEnd=-1;
	/**
	 * Set by any key during the splash so the current phase ends at the next tickSplash, which
	 * clears it again.
	 */
	private boolean transitionPending;
	/**
	 * keyPressed sets these three flags and resetKeys clears them. readSelection and
	 * scrollAndCheckEnd clear them right after reading, so one press moves a cursor or page by a
	 * single step.
	 */
	private boolean moveUpHeld;
	private boolean moveDownHeld;
	private boolean fireHeld;
	/**
	 * Lets paintSplash draw each splash image once per phase rather than on every frame.
	 */
	private boolean needsRedraw;
	/**
	 * Request read by update: 1 and 2 remove the soft keys and show the navigator screen with that
	 * number, then the request falls back to 0.
	 */
	private int screenState=0;
	private Command backCommand;
	private Command selectCommand;
	private Command nextCommand;
	private Command helpCommand;
	private Command menuCommand;
	private Command optionsCommand;
	private Image menuBackground;
	/**
	 * Mirrors store slot 3, where 0 means sound is on.
	 */
	private boolean soundOn=true;
	/**
	 * Best recorded result. Index 8 is compared to decide a new best, index 9 selects the preview
	 * level mode and index 10 is used as its drawn height.
	 */
	private int[] bestRecord;
	/**
	 * Current screen state. State 1 is loading, which runs advanceState step by step before
	 * switching to pendingState.
	 */
	private int gameState=0;
	/**
	 * State that becomes current once loading in state 1 ends.
	 */
	private int pendingState;
	/**
	 * Loading step, counted 0 to 6 in state 1. advanceState can jump it to 6 to end loading at
	 * once.
	 */
	private int stepCounter;
	/**
	 * Time in milliseconds accumulated between pageView updates in state 3.
	 */
	private int pageTimer;
	private Level pageView;
	/**
	 * Level picked on the world map. It also chooses that level's intro text, mode and music.
	 */
	private int menuChoice;
	/**
	 * Highest level reachable on the map. It starts at 1 and rises only when the level equal to it
	 * is won.
	 */
	private int unlockedLevel=1;
	/**
	 * Lazily built 1024-slot cache of Image objects and int[2] offset pairs, addressed through
	 * findCacheSlot. Setting it to null drops every entry, so later getImage calls reload from
	 * resources.
	 */
	static Object[] imageCache;
	/**
	 * Key held by each imageCache slot, so a probe can tell its own entry from a hash collision.
	 */
	static int[] imageKeys;
	/**
	 * Triangle wave that climbs from 0 to 1023 and back, derived from elapsed time in tick and
	 * used for pulsing and bobbing effects.
	 */
	private int tiltAngle;
	/**
	 * MIDP constants for a proportional face, plain style and medium size.
	 */
	static Font menuFont=Font.getFont(32,0,0);
	/**
	 * Shared index: the selected entry in menus and on the map, and the first visible line while a
	 * text page is shown.
	 */
	private int cursor;
	private String[] labels;
	/**
	 * Loading bar fill in percent. paintProgressBar draws only while it is between 1 and 100.
	 */
	public static int progressPercent;
	/**
	 * Set by the constructor so static helpers such as setProgressAndRefresh can reach the running
	 * midlet.
	 */
	static WaterWorld instance;
	/**
	 * Gallery theme 0 to 2, which selects the panel image and the nine sprite ids shown.
	 */
	static int themeIndex;
	/**
	 * State left when enterLevel last started loading. Chained enterLevel calls made during
	 * loading leave it unchanged.
	 */
	private int previousState;
	/**
	 * Last level outcome from pageView. Row 0 holds a score at 0, a win flag at 1 and completion
	 * bits at 2. Row 1, when not null, is a best-record candidate.
	 */
	int[][] levelResult;
	/**
	 * Wrapped lines for each text segment from layoutPages. An entry stays null when its segment
	 * is empty.
	 */
	private String[][] pageLines;
	/**
	 * Line count of all pages, marker spans included, set by paintPageView and read by
	 * scrollAndCheckEnd.
	 */
	private int totalLines;
	private int iconX;
	private int iconY;
	/**
	 * Text box geometry set by layoutPages and used by paintPageView. boxMargin also serves as the
	 * corner arc size.
	 */
	private int boxMargin;
	private int boxWidth;
	private int boxHeight;
	private int lineClipWidth;
	private int lineClipHeight;
	private int boxCenterX;
	private int boxCenterY;
	/**
	 * Bits 1 to 9 mark the bonus levels picked while the map loads.
	 */
	private int bonusMask;
	/**
	 * Bit 1 unlocks the menu from the map, bit 2 records that the one-time in-level text was
	 * shown, and bit 4 records a won bonus level.
	 */
	private int progressFlags;
	private int scrollOffset;
	/**
	 * Mode of the level being played: 0 for the newest level, 1 for a bonus, 3 for one already
	 * completed and 2 otherwise.
	 */
	private int resultKind;
	/**
	 * Completion bits. Gallery sprite ids test bits by id, and bit 17+level marks a completed
	 * level.
	 */
	private int completedMask;
	/**
	 * store.counter as seen on the previous updateSprites call. A change starts a sprite cooldown.
	 */
	int lastSeenCounter;
	static int imagesLoaded;
	/**
	 * Background sprites in two rows of five. Each sprite is built with the array of its own row.
	 */
	private Boid[][] sprites;
	private int starRating;
	private int bestRating;
	private Image progressBarTile;
	static int labelScroll;
	/**
	 * Marker code for each text segment: 1 to 99 is a sprite id plus one, 100 a page break, 101
	 * the best-record preview, 102 an icon, 103 to 106 status sprites, and 0 none.
	 */
	private int[] pageMarkers;

	
	public WaterWorld() {
		instance=this;
		// Loaded once here because ensureCommands attaches this image to the back soft key.
		menuBackground=ResourceLoader.loadImage(-2147483645);
	}

	@Override
	protected final void initSprites() {
		// The unsigned shift makes the value non-negative, so the seed is 0 to 17. All ten sprites
		// share it.
		int seed=(-1644122275*(int)System.currentTimeMillis()>>>7)%18;
		sprites=new Boid[2][5];
		// Rows and columns fill from the end, and each Boid receives the row array it belongs to.
		for(int row=1;row>=0;row--) {
			for(int col=4;col>=0;col--) {
				sprites[row][col]=new Boid(seed,sprites[row],0,screenWidth*3,screenHeight);
				sprites[row][col].spawn(0,0,2,screenWidth>>1,screenHeight>>1);
			}
		}
		// Preloads the tile that paintBackground repeats along the bottom edge.
		getImage(-2147483631);
	}

	@Override
	protected final void onPause() {
		// Progress is written to the store whenever the game is paused.
		saveGame();
	}

	@Override
	protected final void onResume() {
		// Asks update for navigator screen 2 and stops music until a state chooses a track again.
		screenState=2;
		sound.stop();
		resetKeys();
	}

	@Override
	protected final void loadGame() {
		// Reads fields in the order saveGame writes them: level, mask, flags, then a count and
		// that many record values. On any exception the fields already read keep their new values
		// and the rest keep their defaults.
		try {
			DataInputStream stream=store.openInput("gamedata");
			unlockedLevel=stream.readInt();
			completedMask=stream.readInt();
			progressFlags=stream.readInt();
			int count=stream.readInt();
			bestRecord=new int[count];
			for(int idx=0;idx<count;idx++) {
				bestRecord[idx]=stream.readInt();
			}
			store.closeStream();
		} catch(Exception e) {
		}
		// A fresh game has unlockedLevel 1 and mask 0, giving a sum of 1. Store slots 6 and 7
		// become 0 and 1 once progress exists, and 1 and 0 otherwise. reset reads slot 7 to decide
		// whether to resume.
		if(unlockedLevel+completedMask>1) {
			store.write(6,0);
			store.write(7,1);
		} else {
			store.write(6,1);
			store.write(7,0);
		}
	}

	@Override
	protected final void saveGame() {
		try {
			DataOutputStream stream=store.openOutput("gamedata");
			stream.writeInt(unlockedLevel);
			stream.writeInt(completedMask);
			stream.writeInt(progressFlags);
			// With no best record the count is left out, so loadGame finds no record values to
			// read.
			if(bestRecord!=null) {
				stream.writeInt(bestRecord.length);
				for(int idx=0;idx<bestRecord.length;idx++) {
					stream.writeInt(bestRecord[idx]);
				}
			}
			store.closeStream();
		} catch(Exception e) {
		}
	}

	@Override
	protected final void preloadImages() {
		getImage(-2147483644);
		getImage(-2147483643);
	}

	@Override
	protected final void releaseImages() {
		// findCacheSlot reads imageCache, so these two slots have to be cleared before the cache
		// itself is dropped.
		imageCache[findCacheSlot(-2147483642)]=null;
		imageCache[findCacheSlot(-2147483644)]=null;
		imageCache=null;
	}

	@Override
	protected final boolean tickSplash(int seed) {
		// Returns true while a splash is running. With a first call at time t, the first image
		// shows until t+2000 or a key. The second then shows for 5000 more, starting music if
		// store slot 3 is 0. Its expiry or a key sets the phase back to -1 and returns false.
		boolean result=true;
		if(phase==-1) {
			phaseEnd=seed+2000;
			phase=0;
			needsRedraw=true;
		}
		if(phase==0) {
			if(phaseEnd<seed||transitionPending) {
				phaseEnd=seed+5000;
				phase=1;
				transitionPending=false;
				if(store.read(3)==0) {
					sound.play(99,-1);
				}
			}
			needsRedraw=true;
		} else if(phase==1) {
			if(phaseEnd<seed||transitionPending) {
				phase=-1;
				result=false;
				transitionPending=false;
			}
		}
		return result;
	}

	@Override
	protected final void paintSplash(Graphics g) {
		// Each phase fills the screen white (-1) or black (0) and centres its image with anchor 3,
		// HCENTER|VCENTER. Clearing needsRedraw leaves later frames untouched until the phase
		// changes.
		if(needsRedraw) {
			if(phase==0) {
				g.setClip(0,0,screenWidth,screenHeight);
				g.setColor(-1);
				g.fillRect(0,0,screenWidth,screenHeight);
				g.drawImage((Image)getImage(-2147483644),screenWidth>>1,screenHeight>>1,3);
			} else if(phase==1) {
				g.setClip(0,0,screenWidth,screenHeight);
				g.setColor(0);
				g.fillRect(0,0,screenWidth,screenHeight);
				g.drawImage((Image)getImage(-2147483643),screenWidth>>1,screenHeight>>1,3);
			}
			needsRedraw=false;
		}
	}

	/**
	 * Sets the loading percentage and repaints at once, so progress can show during long work
	 * inside a single tick.
	 */
	public static void setProgressAndRefresh(int value) {
		progressPercent=value;
		instance.refresh();
	}

	@Override
	public final void tick(int dt,int elapsed) {
		// elapsed also drives text scrolling and the bonus level seed through scrollOffset.
		scrollOffset=elapsed;
		// Example: elapsed 1500 gives 1500, folded to 2047-1500 = 547; elapsed 2100 gives
		// 2100&2047 = 52, already in range.
		tiltAngle=elapsed&2047;
		if(tiltAngle>1023) {
			tiltAngle=2047-tiltAngle;
		}
		switch(gameState) {
			case 0:
				// State 0 only starts the game, going straight to loading the map intro, state 10.
				enterLevel(10);
				break;
			case 1:
				// One loading step runs per tick. The bar shows 20*stepCounter, so steps 0 to 5
				// give 0 to 100 percent, and at step 6 the pending state becomes current along
				// with its soft keys.
				if(stepCounter<6) {
					ensureCommands();
					advanceState();
					progressPercent=20*stepCounter;
					stepCounter++;
				} else {
					gameState=pendingState;
					ensureCommands();
				}
				break;
			case 2:
				menuChoice=readSelection();
				// A selection is ignored while the cursor is on a level past unlockedLevel. Entry
				// 0 opens the menu only once flag bit 1 is set, and any other entry loads that
				// level in state 11.
				if(cursor>unlockedLevel) {
					break;
				}
				switch(menuChoice) {
					case -1:
						break;
					case 0:
						if((progressFlags&1)!=0) {
							enterLevel(7);
						}
						break;
					default:
						enterLevel(11);
						break;
				}
				break;
			case 3:
				// The level updates at most once per 40 ms of accumulated time, and the step
				// passed to it is capped at 125 ms, so a long stall cannot produce one huge step.
				pageTimer+=dt;
				if(pageTimer>40) {
					if(pageTimer>125) {
						pageTimer=125;
					}
					if(!pageView.finished) {
						pageView.update(pageTimer);
						// While the level runs, the first win flag seen sets bit 2 and shows a
						// one-time text in state 17, which then reloads the level state.
						if((progressFlags&2)==0) {
							levelResult=pageView.getState();
							if(levelResult[0][1]==1) {
								progressFlags|=2;
								enterLevel(17);
							}
						}
					} else {
						// When the level ends, a win on the newest level unlocks the next one. Row
						// 1 becomes bestRecord when there is none yet or when its index 8 value is
						// higher.
						levelResult=pageView.getState();
						if(levelResult[0][1]==1) {
							if(menuChoice==unlockedLevel) {
								unlockedLevel++;
							}
						}
						if(levelResult[1]!=null&&(bestRecord==null||levelResult[1][8]>bestRecord[8])) {
							bestRecord=levelResult[1];
						}
						enterLevel(12);
					}
					pageTimer=0;
				}
				break;
			case 5:
				// States 5 and 6 wait for fire, or for the next or options soft key, which
				// handleCommand turns into fire.
				if(fireHeld) {
					enterLevel(7);
				}
				break;
			case 6:
				if(fireHeld) {
					enterLevel(7);
				}
				break;
			case 7:
				// Menu entries: 0 goes to the map intro, 1 to the status text, 2 to the best
				// record and 3 to the gallery text.
				switch(readSelection()) {
					case 0:
						enterLevel(10);
						break;
					case 1:
						enterLevel(9);
						break;
					case 2:
						enterLevel(6);
						break;
					case 3:
						enterLevel(14);
						break;
				}
				break;
			case 9:
				// In text states scrollAndCheckEnd returns true once the reader pages past the
				// last line, and then the following state loads.
				if(scrollAndCheckEnd()) {
					enterLevel(5);
				}
				break;
			case 10:
				if(scrollAndCheckEnd()) {
					enterLevel(2);
				}
				break;
			case 11:
				if(scrollAndCheckEnd()) {
					enterLevel(3);
				}
				break;
			case 12:
				if(scrollAndCheckEnd()) {
					// Shows 5% on the bar and drops the image cache and the level before the
					// summary state loads.
					setProgressAndRefresh(5);
					imageCache=null;
					pageView=null;
					enterLevel(13);
				}
				break;
			case 13:
				if(scrollAndCheckEnd()) {
					enterLevel(7);
				}
				break;
			case 14:
				if(scrollAndCheckEnd()) {
					enterLevel(15);
				}
				break;
			case 15:
				// themeIndex follows the cursor on every tick, so paintPanel previews the hovered
				// theme before it is chosen.
				themeIndex=cursor;
				if(readSelection()!=-1) {
					enterLevel(16);
				}
				break;
			case 16:
				// State 16 only moves the gallery cursor here. The select soft key in
				// handleCommand leaves it.
				readSelection();
				if(!fireHeld) {
					break;
				}
				break;
			case 17:
				if(scrollAndCheckEnd()) {
					enterLevel(3);
				}
				break;
			case 18:
				// State 18 only scrolls here. The help and menu soft keys leave it.
				scrollAndCheckEnd();
				break;
		}
	}

	@Override
	protected final void toggleSound() {
		// Music restarts only when sound changes from off to on.
		boolean wasSoundOn=soundOn;
		soundOn=store.read(3)==0;
		sound.setEnabled(soundOn);
		if(!wasSoundOn&&soundOn) {
			sound.play(99,-1);
		}
	}

	@Override
	public final void reset() {
		screenState=0;
		// Store state 7 wipes progress to defaults, saves it and requests navigator screen 1.
		// Otherwise, slot 7 equal to 1 means a session was in progress, so its music and soft keys
		// come back; without it the map intro loads.
		switch(store.currentState()) {
			case 7:
				ensureCommands();
				unlockedLevel=1;
				completedMask=0;
				progressFlags=0;
				bestRecord=null;
				bonusMask=0;
				store.write(6,1);
				store.write(7,0);
				store.setFlag(7,0);
				gameState=0;
				saveGame();
				screenState=1;
				break;
			default:
				if(store.read(7)==1) {
					playStateSound();
					ensureCommands();
				} else {
					enterLevel(10);
				}
				store.write(6,0);
				store.write(7,1);
				break;
		}
	}

	@Override
	public final void update() {
		// Both requests remove every soft key and clear held keys before handing control to the
		// navigator.
		switch(screenState) {
			case 1:
				canvas.removeSoftKey(selectCommand);
				canvas.removeSoftKey(nextCommand);
				canvas.removeSoftKey(menuCommand);
				canvas.removeSoftKey(optionsCommand);
				canvas.removeSoftKey(helpCommand);
				canvas.removeSoftKey(backCommand);
				resetKeys();
				navigator.show(1);
				break;
			case 2:
				canvas.removeSoftKey(selectCommand);
				canvas.removeSoftKey(nextCommand);
				canvas.removeSoftKey(menuCommand);
				canvas.removeSoftKey(optionsCommand);
				canvas.removeSoftKey(helpCommand);
				canvas.removeSoftKey(backCommand);
				resetKeys();
				navigator.show(2);
				break;
		}
		screenState=0;
	}

	/**
	 * Counts the set bits of completedMask and turns them into a stage: 0 up to four bits, then
	 * one more stage per two bits. Example: 9 bits give (9-3)/2 = 3.
	 */
	private int countCompletedLevels() {
		int count=0;
		for(int bit=0;bit<32;bit++) {
			if((completedMask&1<<bit)!=0) {
				count++;
			}
		}
		if(count>2) {
			return(count-3)/2;
		}
		return 0;
	}

	@Override
	public final void render(Graphics g) {
		// Loading draws only the bar. Text states paint paintPageView over their backdrop, so
		// layoutPages must have run for them during loading.
		switch(gameState) {
			case 1:
				if(progressPercent>0&&progressPercent<=100) {
					paintProgressBar(g);
				}
				break;
			case 2:
				paintWorldMap(g);
				break;
			case 3:
				pageView.paint(g);
				break;
			case 5:
				paintLevelMap(g);
				paintStatusBar(g);
				break;
			case 6:
				paintLevelMap(g);
				if(bestRecord!=null) {
					pageView.drawPreview(bestRecord,screenWidth>>1,screenHeight>>1,g);
					// Vertical anchor is (screenHeight - bestRecord[10]) / 2, taking index 10 as a
					// height.
					g.drawImage((Image)getImage(-2147483563),screenWidth>>1,screenHeight-bestRecord[10]>>1,3);
				}
				break;
			case 7:
				paintLevelMap(g);
				break;
			case 9:
				paintLevelMap(g);
				paintStatusBar(g);
				paintPageView(g);
				break;
			case 10:
				paintWorldMap(g);
				paintPageView(g);
				break;
			case 11:
			case 12:
			case 17:
				pageView.paint(g);
				paintPageView(g);
				break;
			case 13:
				paintLevelMap(g);
				paintPageView(g);
				break;
			case 14:
				paintLevelMap(g);
				paintPageView(g);
				break;
			case 15:
				paintLevelMap(g);
				paintPanel(g);
				break;
			case 16:
				paintLevelMap(g);
				paintGalleryItem(g);
				break;
			case 18:
				paintLevelMap(g);
				paintPageView(g);
				break;
		}
	}

	@Override
	public final void keyPressed(int keyCode,int gameAction) {
		// Keys during the splash only end the current phase. Afterwards, state 3 forwards mapped
		// keys to the level, and every other state sets held flags for up (0), down (1) and fire
		// (5).
		if(phase==-1) {
			int key=mapKey(keyCode,gameAction);
			switch(gameState) {
				case 3:
					pageView.pressKey(key);
					break;
				default:
					if(key==0) {
						moveUpHeld=true;
					}
					if(key==1) {
						moveDownHeld=true;
					}
					if(key==5) {
						fireHeld=true;
					}
			}
		} else {
			transitionPending=true;
		}
	}

	@Override
	public final void keyReleased(int keyCode,int gameAction) {
		int key=mapKey(keyCode,gameAction);
		// Releases go only to the level. The held flags are cleared by the code that reads them.
		if(pageView!=null) {
			pageView.releaseKey(key);
		}
	}

	@Override
	public final int[][] getSlotPairs() {
		return slotPairs;
	}

	@Override
	public final String formatInt(int value) {
		// Plain decimal text of the value.
		return ""+value;
	}

	private void resetKeys() {
		moveUpHeld=false;
		moveDownHeld=false;
		fireHeld=false;
		// The level's own held keys are released as well, so none stay held across state changes.
		if(pageView!=null) {
			pageView.releaseAll();
		}
	}

	/**
	 * Number keys win over game actions. Via MIDP key codes, keys 2, 8, 4 and 6 map to 0 to 3 (up,
	 * down, left, right), 5 maps to 5 and 0 maps to 6. Otherwise the game actions UP, DOWN, LEFT,
	 * RIGHT and FIRE map the same way, and anything else gives -1.
	 */
	private static int mapKey(int keyCode,int gameAction) {
		int key=-1;
		if(keyCode==50&&keyCode!=-999) {
			key=0;
		} else if(keyCode==56&&keyCode!=-999) {
			key=1;
		} else if(keyCode==52&&keyCode!=-999) {
			key=2;
		} else if(keyCode==54&&keyCode!=-999) {
			key=3;
		} else if(keyCode==53) {
			key=5;
		} else if(keyCode==48) {
			key=6;
		} else if(gameAction==1&&keyCode!=-999) {
			key=0;
		} else if(gameAction==6&&keyCode!=-999) {
			key=1;
		} else if(gameAction==2&&keyCode!=-999) {
			key=2;
		} else if(gameAction==5&&keyCode!=-999) {
			key=3;
		} else if(gameAction==8) {
			key=5;
		}
		return key;
	}

	@Override
	protected final void updateSprites(int dt) {
		scrollOffset+=dt;
		for(int row=1;row>=0;row--) {
			for(int col=4;col>=0;col--) {
				sprites[row][col].update(dt,0,0,null,screenWidth>>1,screenHeight>>1);
			}
		}
		// When store.counter changed since the last call, one pseudo-randomly chosen sprite starts
		// a cooldown. The unsigned shifts keep both indices non-negative, giving row 0 to 1 and
		// column 0 to 4.
		if(lastSeenCounter!=store.counter) {
			int seed=(int)System.currentTimeMillis()*-1644122275-1644122275>>>10;
			sprites[seed%2][(seed*-1644122275-1644122275>>>10)%5].startCooldown();
		}
		lastSeenCounter=store.counter;
		store.dirty=true;
	}

	@Override
	protected final void paintBackground(Graphics g) {
		// Does nothing until initSprites has run. Ground tiles hang from the bottom edge with
		// anchor 36, BOTTOM|LEFT, then come the stars, then each sprite drawn twice with the flag
		// false and then true.
		if(sprites!=null) {
			g.setColor(21947);
			g.fillRect(0,0,screenWidth,screenHeight);
			int tileWidth;
			Image image;
			for(int x=0;x<screenWidth;x+=tileWidth) {
				image=(Image)getImage(-2147483631);
				tileWidth=image.getWidth();
				g.drawImage(image,x,screenHeight,36);
			}
			g.setClip(0,0,screenWidth,screenHeight);
			// Star count scales with screen area: 240 by 320 gives 100*76800 >> 16 = 117 stars.
			paintStarfield(screenHeight,screenWidth,0,0,scrollOffset>>1,100*screenWidth*screenHeight>>16,g);
			for(int row=1;row>=0;row--) {
				for(int col=4;col>=0;col--) {
					sprites[row][col].draw(g,0,0,false);
					sprites[row][col].draw(g,0,0,true);
				}
			}
		}
	}

	/**
	 * When already loading, previousState is kept and only pendingState and the step count change.
	 * A state chosen during advanceState therefore restarts loading without losing where the
	 * player came from.
	 */
	private void enterLevel(int nextState) {
		if(gameState!=1) {
			previousState=gameState;
			gameState=1;
		}
		pendingState=nextState;
		stepCounter=0;
		progressPercent=0;
		resetPageState();
	}

	/**
	 * Leaving the results (12) saves progress and falls through to drop the cache and level, as
	 * leaving the best-record view (6) does.
	 */
	private void resetPageState() {
		switch(previousState) {
			case 12:
				saveGame();
			case 6:
				imageCache=null;
				pageView=null;
		}
	}

	/**
	 * Builds the commands on first use, with MIDP type 2 for BACK and 4 for SCREEN. Each call then
	 * removes all six and adds the ones for the current state. Loading adds none, and the default
	 * case attaches back with menuBackground.
	 */
	private void ensureCommands() {
		if(backCommand==null) {
			backCommand=new Command("",2,1);
			selectCommand=new Command(ResourceLoader.getString(10),2,1);
			nextCommand=new Command(ResourceLoader.getString(7),4,1);
			helpCommand=new Command(ResourceLoader.getString(12),4,1);
			menuCommand=new Command(ResourceLoader.getString(13),2,1);
			optionsCommand=new Command(ResourceLoader.getString(8),4,1);
		}
		canvas.removeSoftKey(selectCommand);
		canvas.removeSoftKey(nextCommand);
		canvas.removeSoftKey(menuCommand);
		canvas.removeSoftKey(optionsCommand);
		canvas.removeSoftKey(helpCommand);
		canvas.removeSoftKey(backCommand);
		switch(gameState) {
			case 1:
				return;
			case 5:
			case 6:
				canvas.setSoftKey(optionsCommand,null);
				return;
			case 15:
				canvas.setSoftKey(nextCommand,null);
				canvas.setSoftKey(selectCommand,null);
				return;
			case 16:
				canvas.setSoftKey(selectCommand,null);
				return;
			case 18:
				canvas.setSoftKey(helpCommand,null);
				canvas.setSoftKey(menuCommand,null);
				break;
			default:
				canvas.setSoftKey(backCommand,menuBackground);
				return;
		}
	}

	@Override
	public final void handleCommand(Command command) {
		if(command==backCommand) {
			// Back requests navigator screen 2 and restarts the default track.
			screenState=2;
			sound.play(99,-1);
		} else if(command==nextCommand||command==optionsCommand) {
			fireHeld=true;
		} else if(command==selectCommand) {
			switch(gameState) {
				case 15:
					enterLevel(7);
					break;
				case 16:
					enterLevel(15);
					break;
			}
		} else if(command==helpCommand) {
			// Help from state 18 requests navigator screen 1, sets store flag 7 and loads the menu
			// through state 13.
			if(gameState==18) {
				screenState=1;
				store.setFlag(7,1);
				enterLevel(13);
			}
		} else if(command==menuCommand) {
			if(gameState==18) {
				enterLevel(13);
			}
		}
	}

	/**
	 * While loading it chooses by the pending state, so the track matches the screen about to
	 * appear. Level states choose 101 when menuChoice is below 4, 104 below 7 and 100 otherwise,
	 * and unlisted states keep 99.
	 */
	private void playStateSound() {
		sound.stop();
		int soundId=99;
		int state;
		if((state=gameState)==1) {
			state=pendingState;
		}
		switch(state) {
			case 2:
			case 10:
				soundId=102;
				break;
			case 3:
			case 11:
			case 12:
			case 17:
				if(menuChoice<4) {
					soundId=101;
				} else if(menuChoice<7) {
					soundId=104;
				} else {
					soundId=100;
				}
				break;
			case 5:
			case 6:
			case 7:
			case 9:
			case 14:
			case 15:
			case 16:
				soundId=103;
				break;
		}
		sound.play(soundId,-1);
	}

	/**
	 * Called by tick with stepCounter 0 to 5. Each case loads part of pendingState's data at
	 * chosen steps and may set stepCounter to 6 to end loading early. Held keys are cleared at the
	 * end, so input made during loading is dropped.
	 */
	private void advanceState() {
		switch(pendingState) {
			case 2:
				loadPageStrings();
				stepCounter=6;
				break;
			case 3:
				stepCounter=6;
				break;
			case 5:
				stepCounter=6;
				break;
			case 6:
				// Without a best record nothing is built, and state 6 only shows its backdrop.
				if(bestRecord==null) {
					break;
				}
				switch(stepCounter) {
					// Step 2 builds the level in preview mode and falls through to load stage 2.
					// Steps 3 to 5 each load their own stage.
					case 2:
						pageView=new Level();
						pageView.setLevelMode(bestRecord[9],3);
					case 3:
					case 4:
					case 5:
						pageView.loadStage(stepCounter);
					default:
						break;
				}
				break;
			case 7:
				progressFlags|=1;
				// Coming back from state 13, whose steps already built the labels and images,
				// loading ends at once with the cursor on the first entry.
				if(previousState!=13) {
					setupMenuStrings(stepCounter);
					if(stepCounter==1) {
						playStateSound();
					}
				} else {
					stepCounter=6;
					cursor=0;
				}
				break;
			case 9:
				switch(stepCounter) {
					case 2:
						int textId;
						// Uses text 115 after the menu, 114 otherwise, and 135 at stage 12. The
						// stage name is string 102+stage-1 inserted into it.
						if(previousState==7) {
							textId=115;
						} else {
							textId=114;
						}
						if(countCompletedLevels()==12) {
							textId=135;
						}
						layoutPages(ResourceLoader.getFormatted(textId,new String[] {ResourceLoader.getString(102+countCompletedLevels()-1)}));
						break;
					case 3:
						getImage(-2147483572);
						break;
				}
				break;
			case 10:
				switch(stepCounter) {
					case 2:
						// The cache is emptied first, so only map images are loaded afresh.
						imageCache=null;
						playStateSound();
						loadPageStrings();
						break;
					case 3:
						bonusMask=0;
						// From unlockedLevel 3 on, up to two bonus levels are picked. Each pass
						// steps a multiplicative hash and takes (seed>>>20)%9+1, a level from 1 to
						// 9. It then probes forward, wrapping 9 to 1, past completed levels (bit
						// 17+level) and ones already picked, for at most 9 tries. A level is kept
						// only if it is below unlockedLevel.
						if(unlockedLevel>2) {
							int prime=-1644122275;
							int seed=prime+unlockedLevel+completedMask+(scrollOffset>>19);
							for(int pass=0;pass<2;pass++) {
								seed=seed*prime+prime;
								int level=(seed>>>20)%9+1;
								int tries=0;
								while(tries<9) {
									if((completedMask&1<<17+level)!=0||(bonusMask&1<<level)!=0) {
										level++;
										if(level>9) {
											level=1;
										}
										tries++;
										continue;
									}
									if(level<unlockedLevel) {
										bonusMask|=1<<level;
									}
									break;
								}
							}
						}
						// A first visit shows intro 97. With no bonus, or once a bonus was won
						// (bit 4), loading jumps straight to the map, restarting the steps for
						// state 2. Otherwise text 98 announces the bonuses.
						if((progressFlags&1)==0&&unlockedLevel<2) {
							layoutPages(ResourceLoader.getString(97));
						} else if(bonusMask==0||(progressFlags&4)!=0) {
							enterLevel(2);
						} else {
							layoutPages(ResourceLoader.getString(98));
						}
						break;
					case 4:
						getImage(-2147483575);
						getImage(-2147483574);
						getImage(-2147483573);
						break;
				}
				break;
			case 11:
				switch(stepCounter) {
					case 2:
						imageCache=null;
						playStateSound();
						pageView=new Level();
						int textCode=116;
						// The newest level gets mode 0 and intro 40+level-1, and a bonus gets mode
						// 1 and intro 61+level-1. Completed levels (mode 3) and others (mode 2)
						// share text 116.
						if(unlockedLevel==menuChoice) {
							resultKind=0;
							textCode=40+menuChoice-1;
						} else if((bonusMask&1<<menuChoice)!=0) {
							resultKind=1;
							textCode=61+menuChoice-1;
						} else if((completedMask&1<<17+menuChoice)!=0) {
							resultKind=3;
						} else {
							resultKind=2;
						}
						pageView.setLevelMode(menuChoice,resultKind);
						layoutPages(ResourceLoader.getString(textCode));
					// Step 2 falls through to load stage 2, and steps 3 to 5 each load their own
					// stage.
					case 3:
					case 4:
					case 5:
						pageView.loadStage(stepCounter);
					default:
						break;
				}
				break;
			case 12:
				// bestRating starts at 1000, so text 134 is appended only when a real rating below
				// 6 is found.
				bestRating=1000;
				// highScores.pick ranks the score in table 0 and the record's index 8 value in
				// table 1. A rank below 6 adds the matching extra text.
				starRating=highScores.pick(0,new int[] {levelResult[0][0]});
				StringBuffer buf=new StringBuffer();
				if(levelResult[1]!=null) {
					bestRating=highScores.pick(1,new int[] {levelResult[1][8]});
					if(resultKind==0||resultKind==1) {
						int textId;
						if(levelResult[0][1]==1) {
							textId=49+menuChoice-1;
							if(resultKind==1) {
								// Winning a bonus sets bit 4, which later stops text 98 from
								// appearing on the map.
								progressFlags|=4;
							}
						} else {
							textId=60;
						}
						buf.append(ResourceLoader.getString(textId));
					}
					buf.append(ResourceLoader.getFormatted(58,new String[] {""+levelResult[0][0]}));
					if(starRating<6) {
						buf.append(ResourceLoader.getString(133));
					}
					buf.append(ResourceLoader.getString(117));
				} else {
					buf.append(ResourceLoader.getString(59));
				}
				if(bestRating<6) {
					buf.append(ResourceLoader.getString(134));
				}
				layoutPages(buf.toString());
				stepCounter=6;
				break;
			case 13:
				// Menu labels and images for state 7 are built here at each step, so state 13 can
				// hand over to 7 partway through.
				setupMenuStrings(stepCounter);
				switch(stepCounter) {
					case 1:
						playStateSound();
						int before=countCompletedLevels();
						// Step 1 merges the level's completion bits. A new stage shows the status
						// screen, state 9. Otherwise, with the menu unlocked, loading switches to
						// 7 with stepCounter forced to 1; tick raises it to 2, so the step-1 setup
						// just done here is not repeated.
						completedMask|=levelResult[0][2];
						if(countCompletedLevels()!=before) {
							enterLevel(9);
						} else if((progressFlags&1)!=0) {
							enterLevel(7);
							stepCounter=1;
						}
						break;
					case 4:
						layoutPages(ResourceLoader.getString(100));
						break;
				}
				break;
			case 14:
				if(stepCounter==1) {
					// Counts raw set bits rather than the stage from countCompletedLevels.
					int count=0;
					for(int bit=0;bit<32;bit++) {
						if((completedMask&1<<bit)!=0) {
							count++;
						}
					}
					layoutPages(ResourceLoader.getFormatted(99,new String[] {""+count}));
				}
				setupLevelStrings(stepCounter);
				break;
			case 15:
				// Coming back from 14 reuses the images loaded there and only rebuilds the labels.
				if(previousState==14) {
					setupLevelStrings(4);
					stepCounter=6;
					break;
				}
				setupLevelStrings(stepCounter);
				break;
			case 16:
				setupScreen(stepCounter);
				break;
			case 17:
				layoutPages(ResourceLoader.getString(131));
				stepCounter=6;
				break;
			case 18:
				layoutPages(ResourceLoader.getString(132));
				stepCounter=6;
				break;
		}
		// Clears keys pressed while this step ran.
		resetKeys();
	}

	/**
	 * The bar spans three quarters of the width, centred, and is tiled from an image split into
	 * three columns. Column 0 caps the left end, column 2 is the empty track and column 1 is drawn
	 * over it up to the fill. Example: width 240 gives a bar of 180 at x 30, and 40% fills 72
	 * pixels.
	 */
	private void paintProgressBar(Graphics g) {
		g.setClip(0,0,screenWidth,screenHeight);
		g.setColor(2454494);
		g.fillRect(0,0,screenWidth,screenHeight);
		int barWidth=(screenWidth*3)>>2;
		int barX=screenWidth-barWidth>>1;
		int fillWidth=progressPercent*barWidth/100;
		if(progressBarTile==null) {
			progressBarTile=(Image)getImage(-2147483648);
		}
		Image tile=progressBarTile;
		int tileStep=tile.getWidth()/3;
		int tileY=screenHeight>>1;
		for(int offset=0;offset<barWidth;offset+=tileStep) {
			// Each tile is clipped to its own column and to the bar, and the fill clip narrows it
			// further.
			g.setClip(barX+offset,0,tileStep,screenHeight);
			g.clipRect(barX,0,barWidth,screenHeight);
			if(offset==0) {
				// Anchor 6 is VCENTER|LEFT. Shifting the image left by one or two steps puts
				// column 1 or 2 under the clip.
				g.drawImage(tile,barX+offset,tileY,6);
			} else {
				g.drawImage(tile,barX+offset-tileStep*2,tileY,6);
				if(offset<fillWidth) {
					g.clipRect(barX,0,fillWidth,screenHeight);
					g.drawImage(tile,barX+offset-tileStep,tileY,6);
				}
			}
		}
	}

	/**
	 * Cheap distance estimate, max plus half of min: (3,4) gives 4+1 = 5, and (10,0) gives 10.
	 */
	public static int approximateLength(int dx,int dy) {
		int absX=Math.abs(dx);
		int absY=Math.abs(dy);
		return Math.max(absX,absY)+(Math.min(absX,absY)>>1);
	}

	/**
	 * Steps 1 to 3 preload panel images, and step 4 resets the cursor and sets three labels.
	 */
	private final void setupLevelStrings(int step) {
		switch(step) {
			case 1:
				getImage(-2147483568);
				break;
			case 2:
				getImage(-2147483552);
				getImage(-2147483554);
				getImage(-2147483553);
				getImage(-2147483555);
				getImage(-2147483557);
				getImage(-2147483556);
				getImage(-2147483550);
				getImage(-2147483551);
				break;
			case 3:
				getImage(-2147483562);
				getImage(-2147483561);
				getImage(-2147483560);
				getImage(-2147483646);
				break;
			case 4:
				cursor=0;
				labels=new String[] {ResourceLoader.getString(118),ResourceLoader.getString(119),ResourceLoader.getString(120)};
				labelScroll=0;
				break;
		}
	}

	/**
	 * Draws a framed panel: a fill inset by half a tile, edge tiles repeated between the corners,
	 * then the corners, anchored TOP|LEFT (20), TOP|RIGHT (24), BOTTOM|LEFT (36) and BOTTOM|RIGHT
	 * (40). The theme image is centred inside, and the selector sits midway between the panel
	 * bottom and the screen bottom.
	 */
	private final void paintPanel(Graphics g) {
		int imageId;
		switch(themeIndex) {
			case 1:
				imageId=-2147483561;
				break;
			case 2:
				imageId=-2147483560;
				break;
			default:
				imageId=-2147483562;
				break;
		}
		int height=menuFont.getHeight();
		int left=screenWidth/15;
		int right=(screenWidth*14)/15;
		int top=screenHeight/10;
		// Leaves five font lines under the panel for the selector.
		int bottom=screenHeight-(height*5);
		int height2=((Image)getImage(-2147483552)).getHeight();
		g.setColor(15658717);
		g.fillRect(left+(height2>>1),top+(height2>>1),right-left-height2,bottom-top-height2);
		int width=((Image)getImage(-2147483552)).getWidth();
		int innerLeft=left+((Image)getImage(-2147483554)).getWidth();
		int innerRight=right-((Image)getImage(-2147483553)).getWidth();
		int x=innerLeft;
		while(x<innerRight) {
			g.drawImage((Image)getImage(-2147483552),x,top,20);
			g.drawImage((Image)getImage(-2147483555),x,bottom,36);
			x+=width;
		}
		int height3=((Image)getImage(-2147483550)).getHeight();
		int innerTop=top+((Image)getImage(-2147483554)).getHeight();
		int innerBottom=bottom-((Image)getImage(-2147483557)).getHeight();
		int y=innerTop;
		while(y<innerBottom) {
			g.drawImage((Image)getImage(-2147483550),left,y,20);
			g.drawImage((Image)getImage(-2147483551),right,y,24);
			y+=height3;
		}
		g.drawImage((Image)getImage(-2147483554),left,top,20);
		g.drawImage((Image)getImage(-2147483553),right,top,24);
		g.drawImage((Image)getImage(-2147483557),left,bottom,36);
		g.drawImage((Image)getImage(-2147483556),right,bottom,40);
		Image image=(Image)getImage(imageId);
		g.drawImage(image,left+right-image.getWidth()>>1,top+bottom-image.getHeight()>>1,20);
		paintSelector(screenWidth>>1,(screenHeight+bottom)>>1,g);
	}

	/**
	 * Step 1 empties the cache. Steps 1 to 3 then fall through to setupLevelStrings to reload the
	 * panel images, and step 4 builds the nine gallery labels and returns early.
	 */
	private final void setupScreen(int step) {
		switch(step) {
			case 1:
				imageCache=null;
				break;
			case 2:
			case 3:
				break;
			case 4:
				cursor=0;
				labels=new String[9];
				labelScroll=0;
				getImage(-2147483570);
				int[] ids;
				switch(themeIndex) {
					case 1:
						ids=new int[] {10,8,11,4,9,5,21,22,23};
						break;
					case 2:
						ids=new int[] {16,6,17,14,7,15,24,25,26};
						break;
					default:
						ids=new int[] {0,2,1,12,3,13,18,19,20};
						break;
				}
				for(int idx=0;idx<9;idx++) {
					// Labels are string 70+id. Each unlocked id adds 2% to the bar and preloads
					// its sprite through paintSprite with null graphics, skipped while screenState
					// is 2.
					labels[idx]=ResourceLoader.getString(70+ids[idx]);
					if((completedMask&1<<ids[idx])!=0) {
						setProgressAndRefresh(progressPercent+2);
						if(screenState!=2) {
							paintSprite(ids[idx],0,0,null);
						}
					}
				}
				return;
			default:
				return;
		}
		setupLevelStrings(step);
	}

	/**
	 * Bounds repeat paintPanel's formulas, so both methods must change together. Unlocked ids show
	 * their sprite at the panel centre, and others show a placeholder image.
	 */
	private final void paintGalleryItem(Graphics g) {
		paintPanel(g);
		int left=screenWidth/15;
		int right=(screenWidth*14)/15;
		int top=screenHeight/10;
		int bottom=screenHeight-(menuFont.getHeight()*5);
		int[] ids;
		switch(themeIndex) {
			case 1:
				ids=new int[] {10,8,11,4,9,5,21,22,23};
				break;
			case 2:
				ids=new int[] {16,6,17,14,7,15,24,25,26};
				break;
			default:
				ids=new int[] {0,2,1,12,3,13,18,19,20};
				break;
		}
		if(cursor<9) {
			int centerX=(left+right)>>1;
			int centerY=(top+bottom)>>1;
			if((completedMask&1<<ids[cursor])!=0) {
				paintSprite(ids[cursor],centerX,centerY,g);
			} else {
				Image image=(Image)getImage(-2147483570);
				g.drawImage(image,centerX-(image.getWidth()/2),centerY-(image.getHeight()/2),20);
			}
		}
	}

	/**
	 * Step 1 sets the four menu labels, and steps 2 to 4 preload the menu backdrop and icons.
	 */
	private final void setupMenuStrings(int step) {
		switch(step) {
			case 1:
				cursor=0;
				labels=new String[] {ResourceLoader.getString(122),ResourceLoader.getString(124),ResourceLoader.getString(125),ResourceLoader.getString(126)};
				labelScroll=0;
				break;
			case 2:
				getImage(-2147483646);
				getImage(-2147483568);
				break;
			case 3:
				getImage(-2147483559);
				getImage(-2147483558);
				getImage(-2147483567);
				break;
			case 4:
				getImage(-2147483564);
				getImage(-2147483566);
				getImage(-2147483565);
				break;
		}
	}

	/**
	 * Tiles the backdrop over the whole screen. Only states 7 and 13 add the icons, ground and
	 * island, and only state 7 adds the selector.
	 */
	private final void paintLevelMap(Graphics g) {
		Image tile=(Image)getImage(-2147483568);
		for(int y=0;y<screenHeight;y+=tile.getHeight()) {
			for(int x=0;x<screenWidth;x+=tile.getWidth()) {
				g.drawImage(tile,x,y,20);
			}
		}
		if(gameState!=13&&gameState!=7) {
			return;
		}
		// x percent, y percent, image id for each menu icon
		int[] spots={20,30,-2147483567,80,25,-2147483564,20,80,-2147483566,80,80,-2147483565};
		for(int i=0;i<spots.length;i+=3) {
			Image icon;
			int width=(icon=(Image)getImage(spots[i+2])).getWidth();
			int height=icon.getHeight();
			int x=spots[i]*screenWidth/100;
			int y=spots[i+1]*screenWidth/100;
			// The hovered icon gets two outlines whose colour scales with tiltAngle>>6, a value
			// from 0 to 15, so it pulses.
			if(gameState==7&&cursor==i/3) {
				g.setColor(15790320*(tiltAngle>>6)>>4);
				g.drawRect(x-width/2-2,y-height/2-2,width+4,height+4);
				g.drawRect(x-width/2-3,y-height/2-3,width+6,height+6);
			}
			g.drawImage(icon,x,y,3);
		}
		Image ground;
		int groundHeight=(ground=(Image)getImage(-2147483558)).getHeight();
		for(int x=0;x<screenWidth;x+=ground.getWidth()) {
			g.drawImage(ground,x,screenHeight,36);
		}
		Image island=(Image)getImage(-2147483559);
		// Centres the island horizontally, resting on top of the ground strip.
		g.drawImage(island,screenWidth-island.getWidth()>>1,screenHeight-groundHeight,36);
		if(gameState==7) {
			paintSelector(screenWidth>>1,screenHeight*7>>3,g);
		}
	}

	/**
	 * Spot positions are percentages of the map image width. Entry 0 gets only the cursor. Entries
	 * 1 to unlockedLevel get a status marker: 1 for current, 3 for bonus, 2 for completed, 0
	 * otherwise. The clip is reset after each marker because paintStatusSprite narrows it.
	 */
	private final void paintWorldMap(Graphics g) {
		g.setColor(145538);
		g.fillRect(0,0,screenWidth,screenHeight);
		Image image;
		int width=(image=(Image)getImage(-2147483576)).getWidth();
		int[] spots=new int[] {16,22,17,31,37,24,32,34,30,58,45,50,36,73,66,66,87,51,94,25};
		int stateKind;
		g.drawImage(image,0,0,20);
		if(gameState==2) {
			for(int i=0;i<spots.length;i+=2) {
				int x=spots[i]*width/100;
				int y=spots[i+1]*width/100;
				if(i>0&&i<=unlockedLevel<<1) {
					if(i>>1==unlockedLevel) {
						stateKind=1;
					} else if((bonusMask&1<<(i>>1))!=0) {
						stateKind=3;
					} else if((completedMask&1<<17+(i>>1))!=0) {
						stateKind=2;
					} else {
						stateKind=0;
					}
					paintStatusSprite(x,y,stateKind,g);
					g.setClip(0,0,screenWidth,screenHeight);
				}
				if(cursor==i>>1) {
					Image cursorImage;
					int height=(cursorImage=(Image)getImage(-2147483573)).getHeight();
					// The marker bobs by up to half its height as tiltAngle runs from 0 to 1023.
					g.drawImage(cursorImage,x-(cursorImage.getWidth()>>1),y-height-(height>>1)-((tiltAngle*height)>>11),20);
				}
			}
			paintSelector(screenWidth>>1,screenHeight-(menuFont.getHeight()<<1),g);
		}
	}

	/**
	 * The image is centred, with twelve dot positions given in percent of its width. The first
	 * stage dots are skipped, so stage 3 hides the first three dots.
	 */
	private final void paintStatusBar(Graphics g) {
		Image image;
		int width=(image=(Image)getImage(-2147483572)).getWidth();
		int left=screenWidth-width>>1;
		int top=screenHeight-image.getHeight()>>1;
		g.drawImage(image,left,top,20);
		int[] spots=new int[] {69,117,29,116,65,101,43,102,77,86,27,89,63,71,42,72,72,55,30,56,69,38,34,37};
		Image dot=(Image)getImage(-2147483571);
		int completed=countCompletedLevels();
		for(int i=0;i<spots.length;i+=2) {
			if(i>=completed*2) {
				g.drawImage(dot,left-(dot.getWidth()>>1)+spots[i]*width/100,top-(dot.getHeight()>>1)+spots[i+1]*width/100,20);
			}
		}
	}

	/**
	 * The cursor starts on unlockedLevel. Past level 9 it starts on the first bonus level instead,
	 * or on entry 0 if there is none.
	 */
	private final void loadPageStrings() {
		labels=new String[] {ResourceLoader.getString(30),ResourceLoader.getString(31),ResourceLoader.getString(32),ResourceLoader.getString(33),ResourceLoader.getString(34),ResourceLoader.getString(35),ResourceLoader.getString(36),ResourceLoader.getString(37),ResourceLoader.getString(38),ResourceLoader.getString(39)};
		labelScroll=0;
		if(unlockedLevel>9) {
			cursor=0;
			for(int idx=1;idx<=9;idx++) {
				if((bonusMask&1<<idx)!=0) {
					cursor=idx;
					break;
				}
			}
		} else {
			cursor=unlockedLevel;
		}
		if(cursor>9) {
			cursor=9;
		}
		getImage(-2147483646);
		getImage(-2147483576);
	}

	/**
	 * The arrow image holds three rows of arrowH pixels. Clipping shows row 0 above the box when
	 * the cursor can move up and row 1 below it when it can move down, both bobbing with
	 * tiltAngle.
	 */
	private void paintSelector(int x,int y,Graphics g) {
		y++;
		int textHeight;
		int height=(textHeight=menuFont.getHeight())+4;
		int boxW=(screenWidth*7>>3);
		Image image;
		int arrowH=(image=(Image)getImage(-2147483646)).getHeight()/3;
		int width=image.getWidth();
		int bob=arrowH+(textHeight/2)+((tiltAngle*arrowH)>>12);
		g.setClip(0,0,screenWidth,screenHeight);
		int fillColor;
		int borderColor;
		// Greyed colours mark a map entry that cannot be chosen: a level past unlockedLevel, or
		// entry 0 before flag bit 1.
		if(gameState==2&&(cursor>unlockedLevel||(progressFlags&1)==0&&cursor==0)) {
			fillColor=5592405;
			borderColor=10066329;
		} else {
			fillColor=8159636;
			borderColor=11068128;
		}
		g.setColor(fillColor);
		g.fillRect(x-(boxW/2),y-(height/2),boxW,height);
		g.setColor(borderColor);
		g.drawRect(x-(boxW/2),y-(height/2),boxW,height);
		g.setColor(16711422);
		drawLabel(labels[cursor],x,y,boxW-2,g);
		int imageX=x-(width>>1);
		if(cursor>labelScroll) {
			g.setClip(imageX,y-bob,width,arrowH);
			g.drawImage(image,imageX,y-bob,20);
		}
		if(cursor<labels.length-1) {
			g.setClip(imageX,y+bob-arrowH,width,arrowH);
			g.drawImage(image,imageX,y+bob-arrowH-arrowH,20);
		}
		g.setClip(0,0,screenWidth,screenHeight);
	}

	// open addressing into the 1024-slot image cache
	private static int findCacheSlot(int id) {
		// Probes by multiplying the seed and taking bits 20 to 29 as the slot, until it finds an
		// empty slot or one holding id. The key is written even into an empty slot, claiming it
		// for the caller. imageCache and imageKeys must already exist.
		int seed=id;
		int slot;
		while(imageCache[(slot=(seed=seed*-1644122275-1644122275)>>20&1023)]!=null&&imageKeys[slot]!=id) {
		}
		imageKeys[slot]=id;
		return slot;
	}

	public static Object getImage(int id) {
		// Cached values are Image objects or int[2] offset pairs. Ids whose low 16 bits fall
		// outside 107 to 141 are decoded directly from resource bytes.
		int key=id;
		int low=id&65535;
		if(WaterWorld.imageCache==null) {
			WaterWorld.imageCache=new Object[1024];
			imageKeys=new int[1024];
		}
		Object[] cache=WaterWorld.imageCache;
		int slot=findCacheSlot(key);
		if(cache[slot]==null) {
			Object obj=null;
			if(low<107||low>141) {
				byte[] bytes=ResourceLoader.loadBytes(key);
				cache[slot]=Image.createImage(bytes,0,bytes.length);
				ResourceLoader.release();
			} else {
				// sprite sheets: each frame is rebuilt into a full PNG from packed header and data
				int sheetCount;
				// Example: -2147483541 has low bits 107, below 125, so it has two sheets of nine
				// frames. Frames are keyed key+1111*frame+69096*sheet, and each frame's offset
				// pair sits at that key plus 3141591. The requested key equals frame 0 of sheet 0,
				// so that frame is returned.
				if(low<125) {
					sheetCount=2;
				} else {
					sheetCount=1;
				}
				for(int sheet=0;sheet<sheetCount;sheet++) {
					// Colour chunks for this sheet come from resource key+1.
					byte[] pngSuffix=buildPngTexture(key+1,sheet);
					try {
						DataInputStream stream=ResourceLoader.openStream(key);
						for(int frame=0;frame<9;frame++) {
							int frameKey;
							int pairKey=(frameKey=key+1111*frame+69096*sheet)+3141591;
							// Each frame record holds the offset pair, a header length, width,
							// height, a CRC, then the data length and bytes.
							int[] pair={stream.readShort(),stream.readShort()};
							int chunkLen=stream.readByte();
							short ihdrW=stream.readShort();
							short ihdrH=stream.readShort();
							int crc=stream.readInt();
							byte[] ihdr;
							(ihdr=new byte[chunkLen+8])[0]=73;
							ihdr[1]=72;
							ihdr[2]=68;
							ihdr[3]=82;
							ihdr[6]=(byte)((ihdrW>>8)&255);
							ihdr[7]=(byte)(ihdrW&255);
							ihdr[10]=(byte)((ihdrH>>8)&255);
							ihdr[11]=(byte)(ihdrH&255);
							ihdr[12]=8;
							ihdr[13]=3;
							ihdr[chunkLen+4]=(byte)((crc>>24)&255);
							ihdr[chunkLen+5]=(byte)((crc>>16)&255);
							ihdr[chunkLen+6]=(byte)((crc>>8)&255);
							ihdr[chunkLen+7]=(byte)(crc&255);
							int dataLen=stream.readShort();
							byte[] png;
							(png=new byte[chunkLen+pngSuffix.length+dataLen+44])[0]=-119;
							png[1]=80;
							png[2]=78;
							png[3]=71;
							png[4]=13;
							png[5]=10;
							png[6]=26;
							png[7]=10;
							png[8]=(byte)((chunkLen>>24)&255);
							png[9]=(byte)((chunkLen>>16)&255);
							png[10]=(byte)((chunkLen>>8)&255);
							png[11]=(byte)(chunkLen&255);
							// Grows chunkLen to include the type and CRC bytes, so the whole
							// header buffer is copied.
							chunkLen+=8;
							System.arraycopy(ihdr,0,png,12,chunkLen);
							int afterIhdr=12+chunkLen;
							System.arraycopy(pngSuffix,0,png,afterIhdr,pngSuffix.length);
							int pos=afterIhdr+pngSuffix.length;
							png[pos++]=(byte)((dataLen>>24)&255);
							png[pos++]=(byte)((dataLen>>16)&255);
							png[pos++]=(byte)((dataLen>>8)&255);
							png[pos++]=(byte)(dataLen&255);
							// Reads the image data together with its stored 4-byte CRC.
							dataLen+=4;
							png[pos++]=73;
							png[pos++]=68;
							png[pos++]=65;
							png[pos++]=84;
							stream.read(png,pos,dataLen);
							int endPos=pos+dataLen;
							// Skips the closing chunk's four zero length bytes, which are left as
							// array zeros.
							endPos+=4;
							png[endPos++]=73;
							png[endPos++]=69;
							png[endPos++]=78;
							png[endPos++]=68;
							png[endPos++]=-82;
							png[endPos++]=66;
							png[endPos++]=96;
							png[endPos]=-126;
							Image frameImage=Image.createImage(png,0,png.length);
							// Frame and offset pair each take their own cache slot.
							cache[findCacheSlot(frameKey)]=frameImage;
							cache[findCacheSlot(pairKey)]=pair;
							imagesLoaded++;
						}
						stream.close();
					} catch(Exception e) {
						// A sheet whose stream fails is skipped, and frames already cached from it
						// stay.
						continue;
					}
				}
				ResourceLoader.release();
				return cache[slot];
			}
		}
		return cache[slot];
	}

	private void layoutPages(String text) {
		Image boxImage=(Image)getImage(-2147483569);
		Image pad=(Image)getImage(-2147483646);
		// A landscape screen places the box beside the image, and a portrait one places it below
		// the image, no taller than it is wide.
		if(screenHeight<=screenWidth) {
			boxMargin=screenWidth/15;
			boxWidth=screenWidth-boxImage.getWidth();
			boxHeight=screenHeight-boxImage.getHeight()/2;
			lineClipWidth=boxWidth-boxMargin-pad.getHeight()/6+0;
			lineClipHeight=boxHeight-boxMargin-pad.getHeight()/6+0;
			boxCenterX=boxImage.getWidth()+((boxWidth-boxMargin)>>1)+0;
			boxCenterY=boxImage.getHeight()/2+((boxHeight-boxMargin)>>1)+0;
		} else {
			boxMargin=screenWidth/15;
			boxWidth=screenWidth-boxImage.getWidth()/2;
			boxHeight=screenHeight-boxImage.getHeight()*4/5;
			if(boxHeight>boxWidth) {
				boxHeight=boxWidth;
			}
			lineClipWidth=boxWidth-boxMargin-pad.getHeight()/6+0;
			lineClipHeight=boxHeight-boxMargin-pad.getHeight()/6+0;
			boxCenterX=boxImage.getWidth()/2+((boxWidth-boxMargin)>>1)+0;
			boxCenterY=boxImage.getHeight()+((boxHeight-boxMargin)>>1)+0;
		}
		int pageCount=0;
		int searchAt=0;
		// Every "__" starts a new segment, so pageCount is markers plus one. The search jumps 9
		// characters past each marker.
		while(true) {
			pageCount++;
			if((searchAt=text.indexOf("__",searchAt))<0) {
				break;
			}
			searchAt+=9;
		}
		pageMarkers=new int[pageCount];
		pageLines=new String[pageCount][];
		int page=0;
		int start=0;
		// Each segment before a marker is wrapped to lineClipWidth. The marker token sets that
		// segment's code and preloads what it shows, and step tells how many characters the token
		// takes.
		while(page<pageCount&&start<text.length()) {
			String marker;
			int step=9;
			int segStart=start;
			int markEnd;
			if((markEnd=text.indexOf("__",start))<0) {
				markEnd=text.length();
			} else if((marker=text.substring(markEnd,markEnd+9)).indexOf("NEWPAGE")>0) {
				pageMarkers[page]=100;
			} else if(marker.indexOf("BESTPHO")>0) {
				pageMarkers[page]=101;
				step=11;
			} else if(marker.indexOf("ICONMIS")>0) {
				pageMarkers[page]=102;
				step=13;
				getImage(-2147483583);
			} else if(marker.indexOf("BUOYFLA")>0) {
				pageMarkers[page]=104;
				step=11;
				getImage(-2147483574);
			} else if(marker.indexOf("BUOY")>0) {
				pageMarkers[page]=103;
				step=6;
				getImage(-2147483574);
			} else if(marker.indexOf("FLAGFLA")>0) {
				pageMarkers[page]=106;
				step=11;
				getImage(-2147483574);
			} else if(marker.indexOf("FLAG")>0) {
				pageMarkers[page]=105;
				step=6;
				getImage(-2147483574);
			} else if(marker.indexOf("FISH")>0) {
				int fishId;
				// The two characters at positions 7 and 8 of the token give the sprite id, stored
				// plus one so that 0 keeps meaning no marker. paintSprite with null graphics
				// preloads the sprite.
				pageMarkers[page]=(fishId=Integer.parseInt(marker.substring(7,9)))+1;
				paintSprite(fishId,0,0,null);
			}
			if(segStart!=markEnd) {
				pageLines[page]=TextFormatter.wrap(text.substring(segStart,markEnd),lineClipWidth,menuFont);
			}
			start=markEnd+step;
			page++;
		}
		this.cursor=0;
	}

	private void drawLabel(String text,int x,int y,int maxWidth,Graphics g) {
		g.setFont(menuFont);
		// Text that fits is centred. Wider text swings back and forth: example overflow 20 with
		// charWidth 6 gives range 44, so shift runs 0 to 88 and is folded back to 44 to 0, moving
		// the text between -22 and +22 around centre.
		int charWidth=menuFont.stringWidth("w");
		int height=menuFont.getHeight();
		int textWidth=menuFont.stringWidth(text);
		int top=y-(height>>1);
		g.setClip(x-(maxWidth>>1),top,maxWidth,height);
		int left=x-(textWidth>>1);
		int overflow;
		if((overflow=textWidth-maxWidth)<0) {
			g.drawString(text,left,top,20);
			return;
		}
		// text wider than the box slides back and forth over time
		int range=overflow+(charWidth<<2);
		int shift;
		if((shift=(scrollOffset*charWidth>>>8)/3%(range<<1))>range) {
			shift=range*2-shift;
		}
		g.drawString(text,left+(shift-(range>>1)),top,20);
	}

	private final int readSelection() {
		// The cursor stays between labelScroll and the last label. It returns the cursor on fire
		// and -1 otherwise, clearing keys either way.
		if(moveUpHeld&&cursor>labelScroll) {
			cursor--;
		}
		if(moveDownHeld&&cursor<labels.length-1) {
			cursor++;
		}
		if(fireHeld) {
			resetKeys();
			return cursor;
		}
		resetKeys();
		return -1;
	}

	private static int paintSprite(int id,int x,int y,Graphics g) {
		int keyBase;
		int sub=0;
		// Ids 18 and above map to one-sheet bases, and lower ids split into a base and a sheet
		// from their low bit. Example: id 5 gives sheet 1 and base low bits 107+4 = 111; id 26
		// gives 17, so 107+34 = 141.
		if(id>17) {
			id-=9;
		} else {
			sub=id&1;
			id>>=1;
		}
		Image image=(Image)getImage(keyBase=(id<<1)-2147483541);
		int height=(image.getHeight());
		Image image1;
		if((image1=(Image)getImage(keyBase+1111+69096*sub)).getHeight()>height) {
			height=image1.getHeight();
		}
		// With null graphics it only loads the images and returns the taller height, which callers
		// use for preloading and for sizing.
		if(g==null) {
			return (height);
		}
		// Draws frame 1 and then frame 0 of the chosen sheet, each placed by its stored offset
		// pair.
		int[] offset=(int[])getImage(keyBase+1111+69096*sub+3141591);
		g.drawImage(image1,x+offset[0],y+offset[1],20);
		Image image2=(Image)getImage(keyBase+0+69096*sub);
		int[] offset1=(int[])getImage(keyBase+0+69096*sub+3141591);
		g.drawImage(image2,x+offset1[0],y+offset1[1],20);
		return (height);
	}

	private void paintPageView(Graphics g) {
		g.setFont(menuFont);
		int height=menuFont.getHeight();
		int lineIdx=0;
		int s=this.cursor;
		// cursor is the first visible line. Lines are numbered across all pages, and only those
		// from s to s+visibleLines are drawn.
		int visibleLines=lineClipHeight/height;
		int visibleEnd=s+visibleLines;
		g.setColor(8159636);
		g.fillRoundRect(boxCenterX-((boxWidth)>>1),boxCenterY-((boxHeight)>>1),boxWidth,boxHeight,boxMargin,boxMargin);
		g.setColor(11068128);
		g.drawRoundRect(boxCenterX-((boxWidth)>>1),boxCenterY-((boxHeight)>>1),boxWidth,boxHeight,boxMargin,boxMargin);
		int pageIdx=0;
		while(pageIdx<pageLines.length) {
			g.setClip(boxCenterX-((lineClipWidth)>>1),boxCenterY-((lineClipHeight)>>1),lineClipWidth,lineClipHeight);
			String[] lines=pageLines[pageIdx];
			g.setColor(16711422);
			if(lines!=null) {
				for(int li=0;li<lines.length;li++) {
					if(lines[li]!=null) {
						if(lineIdx>=s&&lineIdx<visibleEnd) {
							g.drawString(lines[li],boxCenterX-((lineClipWidth)>>1),boxCenterY-((lineClipHeight)>>1)+(lineIdx-s)*height,20);
						}
						lineIdx++;
					}
				}
			}
			int marker;
			if((marker=pageMarkers[pageIdx])>0&&marker<100) {
				int span;
				int spanLines;
				// A sprite marker takes ceil(height / line height) lines and is drawn centred in
				// that span when any part is visible.
				int markerTop=(spanLines=(((span=paintSprite(marker-1,0,0,null))+height-1)/height))*height>>1;
				int markX=boxCenterX;
				int markY=boxCenterY-((lineClipHeight)>>1)+(lineIdx-s)*height+markerTop;
				if(s<lineIdx+spanLines&&visibleEnd>lineIdx) {
					paintSprite(marker-1,markX,markY,g);
				}
				lineIdx+=spanLines;
			} else {
				switch(marker) {
					case 100:
						// A page break pads the line count to the next multiple of visibleLines,
						// so the next page starts at the top of the box.
						if(lineIdx%visibleLines>0) {
							lineIdx+=visibleLines-(lineIdx%visibleLines);
						}
						break;
					case 101:
						if(levelResult[1]!=null) {
							int hgt;
							int spanLines;
							// The record preview takes its height from index 10 of the record row.
							int markerTop=(spanLines=(((hgt=levelResult[1][10])+height-1)/height))*height>>1;
							if(s<lineIdx+spanLines&&visibleEnd>lineIdx) {
								pageView.drawPreview(levelResult[1],boxCenterX,boxCenterY-((lineClipHeight)>>1)+(lineIdx-s)*height+markerTop,g);
							}
							lineIdx+=spanLines;
						}
						break;
					case 102: {
						Image image;
						int height1;
						int spanLines;
						int markerTop=(spanLines=(((height1=(image=(Image)getImage(-2147483583)).getHeight())+height-1)/height))*height-height1>>1;
						if(s<lineIdx+spanLines&&visibleEnd>lineIdx) {
							g.drawImage(image,boxCenterX-((image.getWidth())>>1),boxCenterY-((lineClipHeight)>>1)+(lineIdx-s)*height+markerTop,20);
						}
						lineIdx+=spanLines;
						break;
					}
					case 103:
					case 104:
					case 105:
					case 106: {
						Image image;
						int height1;
						int spanLines;
						int markerTop=(spanLines=(((height1=(image=(Image)getImage(-2147483574)).getHeight())+height-1)/height))*height>>1;
						if(s<lineIdx+spanLines&&visibleEnd>lineIdx) {
							paintStatusSprite(boxCenterX,boxCenterY-((lineClipHeight)>>1)+(lineIdx-s)*height+markerTop+height/2,marker-103,g);
						}
						lineIdx+=spanLines;
						break;
					}
				}
			}
			pageIdx++;
		}
		// scrollAndCheckEnd reads totalLines, so paging uses the count from the latest paint.
		totalLines=lineIdx;
		Image arrow;
		int arrowH=(arrow=(Image)getImage(-2147483646)).getHeight()/3;
		int arrowW=arrow.getWidth();
		int arrowBob=arrowH+((tiltAngle*arrowH)>>12);
		int arrowX=boxCenterX-((arrowW)>>1);
		int arrowY=boxCenterY-((lineClipHeight)>>1);
		// Row 0 of the arrow image shows above when scrolled and row 1 below when more lines
		// follow. Otherwise row 2 marks the end, except in state 18.
		if(this.cursor!=0) {
			g.setClip(arrowX,arrowY-arrowBob,arrowW,arrowH);
			g.drawImage(arrow,arrowX,arrowY-arrowBob,20);
		}
		int bottomY=arrowY+(lineClipHeight-arrowH);
		if(this.cursor+visibleLines<totalLines) {
			g.setClip(arrowX,bottomY+arrowBob,arrowW,arrowH);
			g.drawImage(arrow,arrowX,bottomY+arrowBob-arrowH,20);
		} else if(gameState!=18) {
			g.setClip(arrowX,bottomY+arrowH,arrowW,arrowH);
			g.drawImage(arrow,arrowX,bottomY-arrowH,20);
		}
		g.setClip(0,0,screenWidth,screenHeight);
		g.drawImage((Image)getImage(-2147483569),iconX+1,iconY+1,20);
	}

	private void paintStatusSprite(int x,int y,int kind,Graphics g) {
		Image image;
		// The image holds five frames across. Kind 1 animates frame (tiltAngle*5)>>10, from 0 to
		// 4.
		int height=(image=(Image)getImage(-2147483575)).getHeight();
		int frameW=image.getWidth()/5;
		int frameIdx;
		if(kind==1) {
			frameIdx=(tiltAngle*5)>>10;
		} else {
			frameIdx=0;
		}
		// clipRect narrows the caller's clip, so callers reset it afterwards.
		g.clipRect(x-((frameW)>>1),y-height,frameW,height);
		g.drawImage(image,x-((frameW)>>1)-(frameIdx*frameW),y-height,20);
		Image image1=(Image)getImage(-2147483574);
		int frameIdx1;
		// The second layer animates for kind 3, shows frame 0 for kind 2 and frame 5 otherwise,
		// using the first image's frame width.
		if(kind==3) {
			frameIdx1=(tiltAngle*5)>>10;
		} else if(kind==2) {
			frameIdx1=0;
		} else {
			frameIdx1=5;
		}
		g.drawImage(image1,x-((frameW)>>1)-(frameIdx1*frameW),y-height,20);
	}

	private boolean scrollAndCheckEnd() {
		// Pages move by a box height of lines. Down or fire on the last page returns true without
		// moving, and keys are cleared each call.
		int step=lineClipHeight/menuFont.getHeight();
		if(moveUpHeld&&cursor>0) {
			cursor-=step;
		}
		if(moveDownHeld||fireHeld) {
			if(cursor+step>=totalLines) {
				resetKeys();
				return true;
			}
			cursor+=step;
		}
		resetKeys();
		return false;
	}

	
	public static void paintStarfield(int srcW,int srcH,int offX,int offY,int speed,int count,Graphics g) {
		// Each star steps a multiplicative hash for a depth of 8 to 15. Its position drifts with
		// speed times depth, wrapping in 1024 steps scaled to the area, with a sideways wobble
		// interpolated between two hashed values.
		int seed=-1644122275;
		g.setColor(11579646);
		int scaleX=1023*offX/srcW;
		int scaleY=1023*offY/srcH;
		for(int star=0;star<count;star++) {
			int seed2=(seed+1)*-1644122275;
			int depth=((seed=seed2)>>24&7)+8;
			int angle;
			int sy=(-(angle=(speed*depth>>8)+(seed>>8))-scaleY&1023)*srcH>>10;
			int sx=srcW*((seed*(angle>>10)>>16)-scaleX&1023)>>10;
			int frac=angle<<3&1023;
			int cell=angle>>7;
			int nextCell=cell+1;
			int c0=cell+(-1644122275+depth);
			int c1=nextCell+(-1644122275+depth);
			int p0=-1644122275*c0&1023;
			int p1;
			int px=sx+((srcW>>5)-(((((p1=-1644122275*c1&1023)-p0)*frac>>10)+p0)*srcW>>14));
			// A quarter of the star phases draw a small plus sign, and the rest a single pixel.
			switch(angle+seed>>4&3) {
				case 0:
					g.drawLine(px-1,sy,px+1,sy);
					g.drawLine(px,sy-1,px,sy+1);
					break;
				default:
					g.drawLine(px,sy,px,sy);
					break;
			}
		}
	}

	// builds the PLTE chunk (and tRNS chunk if present) for a sheet from 16-bit colours
	private static byte[] buildPngTexture(int id,int sheet) {
		// Each sheet record holds a flag byte, a colour count, two bytes per colour, a 4-byte CRC,
		// and, when the flag is 1, a length byte, that many bytes and a CRC. Earlier records are
		// skipped to reach the requested sheet.
		try {
			byte[] extra=null;
			DataInputStream stream=ResourceLoader.openStream(id);
			int extraLen=0;
			for(int skip=0;skip<sheet;skip++) {
				byte flag=stream.readByte();
				stream.skip((stream.read()<<1)+4);
				if(flag==1) {
					stream.skip(stream.readByte()+4);
				}
			}
			int pos=2;
			byte flag=stream.readByte();
			int paletteLen;
			// The chunk is four length bytes, of which only the low two are set, then four type
			// bytes, three bytes per colour and a CRC.
			byte[] head0=new byte[(paletteLen=stream.read()*3)+12];
			head0[pos++]=(byte)((paletteLen>>8)&255);
			head0[pos++]=(byte)(paletteLen&255);
			head0[pos++]=80;
			head0[pos++]=76;
			head0[pos++]=84;
			head0[pos++]=69;
			for(int entry=0;entry<paletteLen;entry+=3) {
				short color;
				// Expands 5-6-5 colour to 8 bits per channel: 0xF800 gives red 248, and 0x07E0
				// gives green 63<<2 = 252.
				byte r=(byte)((((color=stream.readShort())>>11)&31)<<3);
				byte g=(byte)(((color>>5)&63)<<2);
				byte b=(byte)((color&31)<<3);
				head0[pos++]=r;
				head0[pos++]=g;
				head0[pos++]=b;
			}
			int crc=stream.readInt();
			head0[pos++]=(byte)((crc>>24)&255);
			head0[pos++]=(byte)((crc>>16)&255);
			head0[pos++]=(byte)((crc>>8)&255);
			head0[pos]=(byte)(crc&255);
			if(flag==1) {
				(extra=new byte[(extraLen=stream.read())+12])[3]=(byte)extraLen;
				extra[4]=116;
				extra[5]=82;
				extra[6]=78;
				extra[7]=83;
				stream.read(extra,8,extraLen+4);
			}
			stream.close();
			// Both chunk lengths grow by 12 so the result holds the colour chunk followed by the
			// optional chunk, each with its length, type and CRC.
			paletteLen+=12;
			byte[] result;
			if(flag==1) {
				extraLen+=12;
				result=new byte[paletteLen+extraLen];
				System.arraycopy(extra,0,result,paletteLen,extraLen);
			} else {
				result=new byte[paletteLen];
			}
			System.arraycopy(head0,0,result,0,paletteLen);
			return result;
		} catch(Exception e) {
			return null;
		}
	}
}
