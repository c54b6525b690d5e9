/*
 * Runs a small fishing game: the player moves a boat left and right and raises or lowers a hook to
 * catch fish swimming across the screen over three timed levels. One TimerTask, started by the
 * Intro canvas, ticks every 100 ms. Depending on the shared screen code, it either advances the
 * menu through Intro.scroll1 or moves the boat through GameCanvas.scroll, and each of those calls
 * repaint. The paint methods then advance animation, scoring and the level clock, all kept in
 * fields of the outer FishHunt object that the nested canvases and the timer task share. The best
 * score and fish count are kept as one-byte records in two record stores, written by Gameover and
 * read back on the top score screen.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.sound.SoundListener;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Holds every piece of game and menu state as fields that the nested canvases and the timer task
 * read and write directly; soundStateChanged satisfies SoundListener but does nothing.
 */
public class FishHunt extends MIDlet implements SoundListener{

	Display display;

	Intro intro;
	/**
	 * The game canvas is kept across pauses, so returning from the menu resumes the same round.
	 */
	GameCanvas obj;
	Gameover gameover;	
	FieldMover mover=new FieldMover(this);
	Timer timer=new Timer();
	

	/**
	 * Intro is built first: its constructor starts the 100 ms timer and stores itself in intro,
	 * and early ticks only reach intro because screen starts at 0.
	 */
	public FishHunt()
	{
		intro = new Intro(this);
		obj = new GameCanvas(this);
		display = Display.getDisplay(this);
	}
	
	/**
	 * Called from the level 3 paint once time reaches zero; the new Gameover's constructor marks
	 * the game as ended (gameend=1, game1=0) so the menu offers Play Again.
	 */
	public void End()
	{
		gameover=new Gameover(this);
		display.setCurrent(gameover);
		
	}
	
	//codefor highscore retrieval

	
	public boolean highscoretext=false;
	/**
	 * Cleared after Gameover.paint saves results, so the record stores are written once per game;
	 * PlayAgain sets it back to true.
	 */
	public boolean highscorecheck=true;
	public boolean fishnumber=false;
	

	/**
	 * Keeps the best value in record 1 of store DBNAME, creating the store if absent, with a
	 * missing record counting as 0. It returns true only when the new value was larger and got
	 * saved; otherwise, or on a RecordStoreException, it returns false. Gameover passes score/5,
	 * so 85 points is saved as 17.
	 */
	public boolean HighScore(int score)
	{
		RecordStore recStore = null;
		byte[] tempHighScore = new byte[1];
		try 
		{
			recStore = RecordStore.openRecordStore(DBNAME, true);
			try
			{//retrive old values
				tempHighScore = recStore.getRecord(1);
				
			}	
			catch (InvalidRecordIDException e) 
			{
				tempHighScore[0] = 0;
				
			}

			if ( tempHighScore[0] < (byte)score )
			{
			
				//If new high score, set new value in DB
				recStore.closeRecordStore();
				recStore = null;
				// Deleting the whole store instead of updating record 1 means the next addRecord
				// runs in a fresh store and gets ID 1, the ID every reader here looks up.
				RecordStore.deleteRecordStore(DBNAME);
				
				recStore = RecordStore.openRecordStore(DBNAME, true);
				byte[]tempBytes=new byte[1];
				//save updated score value
				tempBytes[0]=(byte)score;
				
				recStore.addRecord(tempBytes, 0, tempBytes.length);
				recStore.closeRecordStore();
			
				return true;
			
			}
			recStore.closeRecordStore();
		}
		catch (RecordStoreException e)
		{
			return false;
		}
		return false;
	}
	
	
	/**
	 * Each store holds at most one one-byte record, added right after the store is recreated.
	 */
	static final String DBNAME="Fishhunt7";
	static final String DBNAME1="Nooffishes";

	
	/**
	 * Reads record 1 of DBNAME for the top score screen and returns 0 when the record is missing
	 * or the store fails; the caller multiplies by 5 to undo the division made when saving.
	 */
	public byte HighScoreDisplayDB()
	{
		RecordStore recStore = null;
		byte[] tempHighScore = new byte[1];
		try
		{
			recStore = RecordStore.openRecordStore(DBNAME, true);
			try
			{//retrive old values
				tempHighScore = recStore.getRecord(1);

				recStore.closeRecordStore();
				
				recStore = null;

				return tempHighScore[0];
			
			}	
			catch (InvalidRecordIDException e)
			{
				tempHighScore[0] = 0;
				
				recStore.closeRecordStore();
				recStore = null;

				return 0;
			}

		}
		catch (RecordStoreException e)
		{
			
			return 0;
		}
	
	}
	
	/**
	 * Same delete-and-recreate update as HighScore, applied to the caught count in DBNAME1. It
	 * returns true in every case, including when the count is not larger or a RecordStoreException
	 * is swallowed.
	 */
	public boolean Nooffish(int score)
	{
		RecordStore recStore1 = null;
		byte[] tempscore = new byte[1];
		try 
		{
			recStore1 = RecordStore.openRecordStore(DBNAME1, true);
			try
			{//retrive old values
				// If record 1 is missing, tempscore keeps its freshly allocated zero, so any
				// positive count gets saved.
				tempscore = recStore1.getRecord(1);
				
			}	
			catch (InvalidRecordIDException e) 
			{
			}

			if ( tempscore[0] < (byte)score )
			{
			
				//If new fish count, set new value in DB
				recStore1.closeRecordStore();
			
				recStore1 = null;
				RecordStore.deleteRecordStore(DBNAME1);
				
				recStore1 = RecordStore.openRecordStore(DBNAME1, true);
				byte[]tempBytes=new byte[1];
				//save updated fish count
				tempBytes[0]=(byte)score;
			
				recStore1.addRecord(tempBytes, 0, tempBytes.length);
				recStore1.closeRecordStore();
			}
			else
			{
				recStore1.closeRecordStore();
			}
		}
		catch (RecordStoreException e)
		{
		}
		return true;
	}
	
/**
 * Counterpart of HighScoreDisplayDB for DBNAME1: returns the stored fish count, or 0 on a missing
 * record or store error.
 */
public byte NooffishesDB()
{
	RecordStore recStore1 = null;
	byte[] tempscore = new byte[1];
	try
	{
		recStore1 = RecordStore.openRecordStore(DBNAME1, true);
		try
		{//retrive old values
			tempscore = recStore1.getRecord(1);

			recStore1.closeRecordStore();
			recStore1 = null;
			return tempscore[0];
		}	
		catch (InvalidRecordIDException e)
		{
			tempscore[0] = 0;
			recStore1.closeRecordStore();
			recStore1 = null;
			return 0;
		}
	}
	catch (RecordStoreException e)
	{
		return 0;
	}
}

	public Image imgjoy;
	public Image imggameover;
	public Image imgintro;
	public Image imgbg;

	/**
	 * Frame counter for the blinking prompt on the title screen; reset to 0 once it passes 10.
	 */
	int introcnt;
	
	/**
	 * Canvas size captured by the GameCanvas constructor; Gameover uses w to center its text.
	 */
	int w;
	int h;
	
	/**
	 * 1 once GameCanvas.paint has run since the last game over, cleared by Gameover; together with
	 * gameend it picks the first menu label.
	 */
	int game1;
	/**
	 * 1 from a game over until the next start; while set, choosing the first menu item calls
	 * PlayAgain before the game is shown.
	 */
	int gameend;
	/**
	 * Points: 5 each for fish 1, 2 and 5, 10 for fish 4, 20 for fish 3.
	 */
	int score;
	public Image imgbird1;
	public Image imgbird2;
	public Image imgboatman;
	public Image imgboatman1;
	public Image imgstring;
	public Image imghook;
	public Image imgfish1;
	public Image imgfish2;
	public Image imgfish3;
	public Image imgfish4;
	public Image imgfish5;
	public Image imgpoints;
	public Image imglevel2;
	public Image imglevel3;
	public Image imgolap;

	/**
	 * Which of the two bird frames is drawn next; it alternates between 1 and 2 each game frame.
	 */
	public int bird;
	public int birdx;
	public int birdy;
	/**
	 * Game frames painted since the last reset; the first 20 show the imgpoints splash instead of
	 * the playfield.
	 */
	public int start;
	/**
	 * Frames spent with time at zero; after 20 of them the level advances.
	 */
	public int levelcnt;
	public int level;
	/**
	 * Countdown shown as Time; it drops by one every 10th game frame.
	 */
	public int time;
	public int gamecnt;
	/**
	 * Fish delivered since the last big fish. Fish 3 only swims once this reaches 4, and
	 * delivering it resets the count to 0.
	 */
	public int nooffish;
	/**
	 * Total fish delivered this game, shown on the game over screen and saved as the fish count.
	 */
	public int caught;
	/**
	 * One 0/1 flag per fish, set when that fish is hooked. Every catch test requires all five to
	 * be 0, so at most one fish hangs on the hook at a time.
	 */
	public int caught1;
	public int caught2;
	public int caught3;
	public int caught4;
	public int caught5;
	/**
	 * Pixels each unhooked fish moves per frame; starts at 1 and grows by 1 at each level change.
	 */
	public int speed;
	/**
	 * Boat position; scroll clamps manx to -40..75 in steps of 5.
	 */
	public int manx;
	public int many;
	public int stringx;
	/**
	 * Vertical offset of the line image; scroll clamps it to -35..35, and the hook is drawn 80
	 * pixels below it.
	 */
	public int stringy;
	/**
	 * Held-direction flags for the game, set one at a time by GameCanvas.keyPressed and all
	 * cleared on release; up also switches the boatman image.
	 */
	public int left;
	public int right;
	public int up;
	public int down;
	public int fish1x;
	public int fish1y;
	public int fish2x;
	public int fish2y;
	public int fish3x;
	public int fish3y;
	public int fish4x;
	public int fish4y;
	public int fish5x;
	public int fish5y;
	/**
	 * Hook point used by the catch tests, recomputed each frame as manx+50 and stringy+80.
	 */
	public int hookx;
	public int hooky;
	public Image imgmenu;

	//menu and intro state
	int screen;
	/**
	 * Paints of the loading screen; after more than 5 the canvas moves to the title screen.
	 */
	int count;
	/**
	 * Set to 5 while the title screen is painted so that FIRE there opens the menu; reset to 0 on
	 * leaving.
	 */
	int phase;
	int selectx;
	int selecty;
	/**
	 * Highlighted menu item, 1 to 6; selecty moves 10 pixels per item from 25, matching the label
	 * rows at 25..75.
	 */
	int selectno;
	/**
	 * One-shot menu flags set by Intro.keyPressed and cleared by scroll1 on the next tick.
	 */
	int up1;
	int down1;
	int fire;
	/**
	 * 0 means sound on, as the menu labels it; catch sounds play only while it is 0.
	 */
	int sound = 0;
	
	
	
	/**
	 * Resets a round after a game over: the save flags, clock, level, speed, boat, line, fish
	 * start positions, counters and the splash counter.
	 */
	public void PlayAgain()
	{
		highscorecheck=true;
		highscoretext=false;
		fishnumber=false;
		time=60;
		level=1;
		speed=1;
		manx=10;
		many=36;
		stringx=52;
		stringy=-20;
		fish1x=-40;
		fish1y=95;
		fish2x=-125;
		fish2y=60;
		fish3x=-105;
		fish3y=70;
		fish4x=-155;
		fish4y=80;
		fish5x=-200;
		fish5y=85;
		caught=0;
		score=0;
		nooffish=0;
		start=0;
		level=1;
		time=60;
		gamecnt=0;
		levelcnt=0;
		
	}
	/**
	 * Loads all images from the application resources. Any failure is swallowed, leaving that
	 * image and all later ones null; fish5 reuses fish1.png. It then shows the intro canvas, whose
	 * timer is already running.
	 */
	public void startApp() 
	{
		//load the images
		try
		{
			imgintro=Image.createImage("/intro.png");
			imgbg=Image.createImage("/bg.png");
			imggameover=Image.createImage("/gameover.png");
			imgjoy=Image.createImage("/blink.png");
			imgmenu=Image.createImage("/bgmenu.png");
			imgbird1=Image.createImage("/bird1.png");
			imgbird2=Image.createImage("/bird2.png");
			imgboatman=Image.createImage("/boatman.png");
			imgboatman1=Image.createImage("/boatman1.png");
			imgstring=Image.createImage("/string.png");
			imghook=Image.createImage("/hook.png");
			imgfish1=Image.createImage("/fish1.png");
			imgfish2=Image.createImage("/fish2.png");
			imgfish3=Image.createImage("/fish3.png");
			imgfish4=Image.createImage("/fish4.png");
			imgfish5=Image.createImage("/fish1.png");
			imgpoints=Image.createImage("/points.png");
			imgolap=Image.createImage("/olap.png");
		}
		catch(Exception e){}
		display.setCurrent(intro);
	}
	
	/* This method converts the hex string provided in to a byte array, 
    where each pair of characters is used to generate 1 byte of data*/

static public byte[] hexToBytes(String sInput) {
    // Converts the string two characters at a time, high digit first, after upper-casing; a
    // trailing odd character is ignored because the length is halved. Example: "3A" gives 3*16+10
    // = 58.
    sInput = sInput.toUpperCase();

    byte[] bResult = new byte[sInput.length() / 2];

    int i, j;
    for (i = 0, j = 0; i < bResult.length; i++) {
	if (sInput.charAt(j) >= '0' && sInput.charAt(j) <= '9')
	    bResult[i] = (byte) ((sInput.charAt(j) - '0'));
	else
	    bResult[i] = (byte) ((sInput.charAt(j) - 'A') + 0x0a);
	// The byte multiply can wrap (F gives 240, stored as -16), but adding the low digit still
	// gives the right bit pattern: "FF" yields -16+15 = -1, which is 0xFF.
	bResult[i] *= 0x10;

	if (sInput.charAt(j + 1) >= '0' && sInput.charAt(j + 1) <= '9')
	    bResult[i] += (byte) ((sInput.charAt(j + 1) - '0'));
	else
	    bResult[i] += (byte) ((sInput.charAt(j + 1) - 'A') + 0x0a);

	j = j + 2;
    }

    return bResult;
}
    
	//Soundvars
byte[] soundData1 = hexToBytes("024A3A69CDA185C9AD8D85D18DA00400172A92684956A4C25068A9264000");

	/**
	 * Field initializers run in order, so soundData1 is filled before this Sound is built from it;
	 * hitSound plays when the big fish is hooked.
	 */
	final Sound hitSound = new Sound(soundData1, 1);

byte[] soundData2 = hexToBytes("024A3A69CDA185C9AD8D85D18DA00400172A9390419824DC125609330000");
/**
 * catchSound plays when any of the other four fish is hooked.
 */
final Sound catchSound = new Sound(soundData2, 1);

	public void soundStateChanged(Sound s,int event) {
	//  unused
}

	public void pauseApp()
	{
	}

	/**
	 * Also called from the menu's exit screen, right before notifyDestroyed.
	 */
	public void destroyApp(boolean unconditional)
	{
	}

/**
 * Playfield canvas: scroll applies the held keys on each timer tick, and paint advances fish,
 * bird, catches, score and the level clock, so game speed follows the repaint rate.
 */
public static class GameCanvas extends FullCanvas
{
	private final FishHunt hunt;

/**
 * Captures the canvas size and sets the first round's start positions, with the bird starting at
 * the right edge; PlayAgain repeats most of this for later rounds.
 */
public GameCanvas(final FishHunt hunt)
{
	this.hunt = hunt;
	hunt.highscorecheck=true;
	hunt.highscoretext=false;
	hunt.w=getWidth();
	hunt.h=getHeight();
	
	hunt.time=60;
	hunt.level=1;
	hunt.speed=1;
	hunt.manx=10;
	hunt.many=36;
	hunt.stringx=52;
	hunt.stringy=-20;
	hunt.fish1x=-40;
	hunt.fish1y=95;
	hunt.fish2x=-125;
	hunt.fish2y=60;
	hunt.fish3x=-105;
	hunt.fish3y=70;
	hunt.fish4x=-155;
	hunt.fish4y=80;
	hunt.fish5x=-200;
	hunt.fish5y=85;
	hunt.birdx=getWidth();
	hunt.birdy=25;
	hunt.bird=1;
	
}
/**
 * Called by FieldMover every 100 ms while screen is 10 and moves 5 pixels per tick in the held
 * direction; holding LEFT from manx 10 reaches the -40 limit after 10 ticks.
 */
public void scroll()
{
	if(hunt.left==1)
	{
		hunt.manx-=5;
		
		if( hunt.manx<-40)
			hunt.manx=-40;
	}
	if(hunt.right==1)
	{
		hunt.manx+=5;
		
		if(hunt.manx>75)
			hunt.manx=75;
	}
	if(hunt.up==1)
	{
		hunt.stringy-=5;
		
		
		if(hunt.stringy<-35)
			hunt.stringy=-35;
	}
	if(hunt.down==1)
	{
		hunt.stringy+=5;
		
		
		if(hunt.stringy>35)
			hunt.stringy=35;
	}
	
	repaint();
}
/**
 * Runs one game frame: a splash for the first 20 frames, then background, boat, line, overlay and
 * hook, the bird, each fish, the status bar and the level clock. Because state changes happen
 * here, each repaint is one step of the game.
 */
public void paint(Graphics g)
{
	hunt.game1=1;
	hunt.start++;
	
	if(hunt.start<=20)
	{
		g.drawImage(hunt.imgpoints,0,0,Graphics.TOP|Graphics.LEFT);
	}
	else {
		DirectGraphics d1=DirectUtils.getDirectGraphics(g);
		g.drawImage(hunt.imgbg,0,18,Graphics.TOP|Graphics.LEFT);
		
		if(hunt.up==1){
				g.drawImage(hunt.imgboatman1,hunt.manx,hunt.many,Graphics.TOP|Graphics.LEFT);
		}
		else if(hunt.up==0){
				g.drawImage(hunt.imgboatman,hunt.manx,hunt.many,Graphics.TOP|Graphics.LEFT);
		}
		g.drawImage(hunt.imgstring,hunt.manx+49,hunt.stringy,Graphics.TOP|Graphics.LEFT);
		// The overlay covers the line drawn before it, while the hook, drawn after, stays on top.
		g.drawImage(hunt.imgolap,0,18,Graphics.TOP|Graphics.LEFT);
		g.drawImage(hunt.imghook,hunt.manx+47,hunt.stringy+80,Graphics.TOP|Graphics.LEFT);
		// Updated after drawing and before the fish are tested, so catches use this frame's hook
		// position.
		hunt.hookx=hunt.manx+50;
		hunt.hooky=hunt.stringy+80;
		
		//bird 
		if(hunt.birdx<=getWidth())
			hunt.birdx--;	
		// The bird drifts left one pixel per frame and jumps back to the right edge once it passes
		// -100.
		if(hunt.birdx<-100)
			hunt.birdx=getWidth();	
		if(hunt.bird==1)
		{
			g.drawImage(hunt.imgbird1,hunt.birdx,hunt.birdy,Graphics.TOP|Graphics.LEFT);
			hunt.bird=2;
		}
		else 
			if(hunt.bird==2)
			{
				g.drawImage(hunt.imgbird2,hunt.birdx,hunt.birdy,Graphics.TOP|Graphics.LEFT);
				hunt.bird=1;
			}
		//caught 1
		if(hunt.caught1==1)
		{
			// A hooked fish is drawn rotated at the hook and follows it. It counts only when the
			// line is raised to stringy -30 or higher (the limit is -35), and then it returns to
			// its start position.
			d1.drawImage(hunt.imgfish1,hunt.hookx-8,hunt.hooky,Graphics.TOP|Graphics.LEFT,DirectGraphics.ROTATE_90);
			if(hunt.stringy<=-30)
			{
				hunt.nooffish++;
				hunt.caught1=0;
				hunt.fish1x=-40;
				hunt.fish1y=95;
				hunt.caught++;
				hunt.score+=5;
			}
			
		 }
		 else 
		 {
			 if(hunt.caught1==0)
			 {
				 // Unhooked fish move right by speed each frame.
				 hunt.fish1x=	hunt.fish1x+hunt.speed;
				 
				 g.drawImage(hunt.imgfish1,hunt.fish1x,hunt.fish1y,Graphics.TOP|Graphics.LEFT);
				 // Catching is allowed only when nothing is hooked. Fish 1 is hit when hookx lies
				 // strictly between fish1x+2 and fish1x+20 and hooky strictly between fish1y-2 and
				 // fish1y+8; a fish at (10,95) is hit by a hook at (15,100).
				 if(hunt.caught1==0&&hunt.caught2==0&&hunt.caught3==0
						 &&hunt.caught4==0&&hunt.caught5==0)
				 {
					 if(hunt.hookx>hunt.fish1x+2&&hunt.hookx<hunt.fish1x+20&&
							 hunt.hooky>hunt.fish1y-2&&hunt.hooky<hunt.fish1y+8)
					{
						// Both sounds are stopped first so a new catch starts its clip from the
						// beginning.
						if(hunt.sound==0)
						{
							hunt.hitSound.stop();
							hunt.catchSound.stop();
							hunt.catchSound.play(1);
						}
						hunt.caught1=1;
					}
					 // This wrap test sits inside the nothing-hooked block, so fish return to
					 // their start x only while no fish is on the hook.
					 if(hunt.fish1x>250)
					 {
						hunt.fish1x=-40;
					 }
				 }
			 }
		 }
		 //caught2
		 if(hunt.caught2==1)
		{
			d1.drawImage(hunt.imgfish2,hunt.hookx-8,hunt.hooky,Graphics.TOP|Graphics.LEFT,DirectGraphics.ROTATE_90);
			if(hunt.stringy<=-30)
			{
				hunt.nooffish++;
				hunt.caught2=0;
				hunt.fish2x=-125;
				hunt.fish2y=60;
				hunt.caught++;
				hunt.score+=5;
			}
			
		 }
		 else 
		 {
			 if(hunt.caught2==0)
			 {
				 hunt.fish2x=	hunt.fish2x+hunt.speed;
				 
				 g.drawImage(hunt.imgfish2,hunt.fish2x,hunt.fish2y,Graphics.TOP|Graphics.LEFT);
				 if(hunt.caught1==0&&hunt.caught2==0&&hunt.caught3==0
						 &&hunt.caught4==0&&hunt.caught5==0)
				 {
					// Fish 2 has a narrower box: x from +2 to +17, y from -2 to +10.
					if(hunt.hookx>hunt.fish2x+2&&hunt.hookx<hunt.fish2x+17&&
							hunt.hooky>hunt.fish2y-2&&hunt.hooky<hunt.fish2y+10)
					{
					 		hunt.caught2=1;
					 		if(hunt.sound==0)
							{
								hunt.hitSound.stop();
								hunt.catchSound.stop();
								hunt.catchSound.play(1);
							}
					}
					 if(hunt.fish2x>300)
					 {
						hunt.fish2x=-125;
					 }
				 }
			 }
		 }

		 //caught4
		 
		 if(hunt.caught4==1)
			{
				d1.drawImage(hunt.imgfish4,hunt.hookx-8,hunt.hooky,Graphics.TOP|Graphics.LEFT,DirectGraphics.ROTATE_90);
				if(hunt.stringy<=-30)
				{
					hunt.nooffish++;
					hunt.caught4=0;
					hunt.fish4x=-155;
					hunt.fish4y=80;
					hunt.caught++;
					hunt.score+=10;
				}
				
			 }
			 else 
			 {
				 if(hunt.caught4==0)
				 {
					 hunt.fish4x=	hunt.fish4x+hunt.speed;
					 
					 g.drawImage(hunt.imgfish4,hunt.fish4x,hunt.fish4y,Graphics.TOP|Graphics.LEFT);
					 if(hunt.caught1==0&&hunt.caught2==0&&
							 hunt.caught3==0&&hunt.caught4==0&&hunt.caught5==0)
					 {
						// Fish 4 uses a box from fish4x to fish4x+11 and scores 10.
						if(hunt.hookx>hunt.fish4x&&hunt.hookx<hunt.fish4x+11&&
								hunt.hooky>hunt.fish4y-2&&hunt.hooky<hunt.fish4y+10)
						{
						 	hunt.caught4=1;
						 	if(hunt.sound==0)
							{
								hunt.hitSound.stop();
								hunt.catchSound.stop();
								hunt.catchSound.play(1);
							}
						}
						 if(hunt.fish4x>200)
						 {
							hunt.fish4x=-155;
						 }
					 }
				 }
			 }
		 
		 //caught5
		 
		 if(hunt.caught5==1)
			{
				d1.drawImage(hunt.imgfish5,hunt.hookx-8,hunt.hooky,Graphics.TOP|Graphics.LEFT,DirectGraphics.ROTATE_90);
				if(hunt.stringy<=-30)
				{
					hunt.nooffish++;
					hunt.caught5=0;
					hunt.fish5x=-200;
					hunt.fish5y=80;
					hunt.caught++;
					hunt.score+=5;
				}
				
			 }
			 else 
			 {
				 if(hunt.caught5==0)
				 {
					 hunt.fish5x=	hunt.fish5x+hunt.speed;
					 
					 g.drawImage(hunt.imgfish5,hunt.fish5x,hunt.fish5y,Graphics.TOP|Graphics.LEFT);
					 if(hunt.caught1==0&&hunt.caught2==0&&hunt.caught3==0
							 &&hunt.caught4==0&&hunt.caught5==0)
					 {
						if(hunt.hookx>hunt.fish5x+2&&hunt.hookx<hunt.fish5x+20&&
								hunt.hooky>hunt.fish5y-2&&hunt.hooky<hunt.fish5y+8)
						{
						 	hunt.caught5=1;
						 	if(hunt.sound==0)
							{
								hunt.hitSound.stop();
								hunt.catchSound.stop();
								hunt.catchSound.play(1);
							}
						}
						 if(hunt.fish5x>450)
						 {
							hunt.fish5x=-200;
						 }
					 }
				 }
			 }
		
		//caught3
		if(hunt.nooffish>=4)
		{
		 // Fish 3 is handled only after 4 deliveries since the last one. It has the largest box (x
		 // +2..+40, y -3..+12), scores 20 and plays hitSound, and delivering it resets nooffish so
		 // the next 4 must be caught first.
		 if(hunt.caught3==1)
		{
			d1.drawImage(hunt.imgfish3,hunt.hookx-10,hunt.hooky,Graphics.TOP|Graphics.LEFT,DirectGraphics.ROTATE_90);
			if(hunt.stringy<=-30)
			{
				hunt.nooffish=0;
				hunt.caught3=0;
				hunt.fish3x=-140;
				hunt.fish3y=70;
				hunt.caught++;
				hunt.score+=20;
			}
			
		 }
		 else 
		 {
			 if(hunt.caught3==0)
			 {
				 hunt.fish3x=	hunt.fish3x+hunt.speed;
				 
				 g.drawImage(hunt.imgfish3,hunt.fish3x,hunt.fish3y,Graphics.TOP|Graphics.LEFT);
				 if(hunt.caught1==0&&hunt.caught2==0&&
						 hunt.caught3==0&&hunt.caught4==0&&hunt.caught5==0)
				 {
					if(hunt.hookx>hunt.fish3x+2&&hunt.hookx<hunt.fish3x+40&&
							hunt.hooky>hunt.fish3y-3&&hunt.hooky<hunt.fish3y+12)
					{
						hunt.caught3=1;
						if(hunt.sound==0)
						{
							hunt.hitSound.stop();
							hunt.catchSound.stop();
							hunt.hitSound.play(1);
						}
					}
					 if(hunt.fish3x>300)
					 {
						hunt.fish3x=-200;
					 }
				 }
			 }
		 }
		}
		//status bar
		 
		 g.setColor(0,0,0);
		 // Black bar over the top 20 pixels; the background starts at y=18, so the bar covers its
		 // top edge.
		 g.fillRect(0,0,getWidth(),20);
		 g.setColor(255,255,255);
		 
		 g.setFont(Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN,Font.SIZE_SMALL));
		 g.drawString("Sc:"+hunt.score,1,16,Graphics.LEFT|Graphics.BOTTOM);
		 g.drawString("Lvl: "+hunt.level,90/2,16,Graphics.LEFT|Graphics.BOTTOM);
		 g.drawString("Time:"+hunt.time,80,16,Graphics.LEFT|Graphics.BOTTOM);
		 
		// Level clock: time drops every 10 frames, so at one frame per 100 ms tick, 60 lasts about
		// 60 seconds. At zero on levels 1 and 2, levelcnt counts 20 more frames before the level
		// rises, time refills to 60 and speed grows by 1.
		hunt.gamecnt++;
		if(hunt.level==1)
		{
			if(hunt.gamecnt%10==0)
			{
				hunt.time--;
			}
			if(hunt.time<=0)
			{
				hunt.time=0;
				hunt.levelcnt++;
				
				if(hunt.levelcnt>=20)
				{
					hunt.levelcnt=0;	
					hunt.level=2;
					hunt.time=60;	
					hunt.gamecnt=0;
					hunt.speed++;
				}
			}
		}
		else
			if(hunt.level==2)
			{
				if(hunt.gamecnt%10==0)
				{
					hunt.time--;
				}
				if(hunt.time<=0)
				{
					hunt.time=0;
					hunt.levelcnt++;
					
					if(hunt.levelcnt>=20)
					{
						hunt.levelcnt=0;	
						hunt.level=3;
						hunt.time=60;
						hunt.gamecnt=0;
						hunt.speed++;
					}
				}
			}
		else
				if(hunt.level==3)
				{
					if(hunt.gamecnt%10==0)
					{
						hunt.time--;
					}
					// On level 3 a zero clock ends the game: End switches the display to the game
					// over screen.
					if(hunt.time<=0)
					{
						hunt.imgintro=null;
						hunt.End();
					}
				}
		}
	}

/**
 * Each direction clears the others, so only one is held. Key code -6 returns to the menu (screen
 * 2); FieldMover then stops calling scroll and this canvas is no longer painted, so the round
 * freezes until the first menu item sets screen 10 again.
 */
public void keyPressed(final int param)
{
	switch(getGameAction(param))
	{
	case UP:
		hunt.up=1;
		hunt.down=0;
		hunt.left=0;
		hunt.right=0;
		break;
		
	case LEFT:
		hunt.left=1;
		hunt.right=0;
		hunt.up=0;
		hunt.down=0;
		break;
	case RIGHT:
		hunt.right=1;
		hunt.left=0;
		hunt.up=0;
		hunt.down=0;
		break;
		
	case DOWN:
		hunt.down=1;
		hunt.up=0;
	 	hunt.left=0;
		hunt.right=0;
		break;
		
	default:
	{
		if(param==-6)
		{
			hunt.screen=2;
			hunt.display.setCurrent(hunt.intro);
		}
		break;
	}

	}
	
}
/**
 * Releasing any direction clears all four flags, so movement stops even if another direction key
 * is still down.
 */
public void keyReleased(final int param)
{
	switch(getGameAction(param))
	{
	case UP:
		
		hunt.left=0;
		hunt.right=0;
		hunt.down=0;
		hunt.up=0;
		break;
	case LEFT:
		hunt.left=0;
		hunt.right=0;
		hunt.down=0;
		hunt.up=0;
		break;
	case RIGHT:
		hunt.left=0;
		hunt.right=0;
		hunt.down=0;
		hunt.up=0;
		break;
	case DOWN:
		hunt.left=0;
		hunt.right=0;
		hunt.down=0;
		hunt.up=0;
		break;
		default:
			break;

	}
}
}


public static class Gameover extends FullCanvas
{
	private final FishHunt hunt;

	public Gameover(final FishHunt hunt)
	{
		this.hunt = hunt;
		hunt.gameend=1;
		hunt.game1=0;
	}

	/**
	 * On the first paint after a game over, saves score/5 and the caught count; highscorecheck
	 * prevents repeated writes on later repaints. It then shows the score and count, using "Fish"
	 * for 0 or 1 and "Fishes" otherwise.
	 */
	public void paint(Graphics g)
	{
		DirectUtils.getDirectGraphics(g);
		//store the results once per finished game
		if(hunt.highscorecheck)
		{
			hunt.highscoretext=hunt.HighScore(hunt.score/5);
			hunt.fishnumber=hunt.Nooffish(hunt.caught);
			hunt.highscorecheck=false;
		}
		g.drawImage(hunt.imggameover,0,0,Graphics.TOP|Graphics.LEFT);
		g.setColor(255,255,255);
		g.setFont(Font.getFont(Font.FACE_SYSTEM,Font.STYLE_BOLD,Font.SIZE_SMALL));
		g.drawString("You Scored "+hunt.score+" Points",hunt.w/2,95,Graphics.HCENTER|Graphics.TOP);
		if(hunt.caught<=1)
		{
			g.drawString("You caught "+hunt.caught+" Fish",hunt.w/2,110,Graphics.HCENTER|Graphics.TOP);
		}
		else
		{
			g.drawString("You caught "+hunt.caught+" Fishes",hunt.w/2,110,Graphics.HCENTER|Graphics.TOP);
		}
	}

	/**
	 * FIRE does nothing here; key code -6 goes to the menu, whose first item then reads Play Again
	 * because gameend is 1.
	 */
	public void keyPressed(final int param)
	{
		switch(getGameAction(param))
		{
		case FIRE:
			break;
		default:
			{
				if(param==-6)
				{
					hunt.screen=2;
					hunt.display.setCurrent(hunt.intro);
				}
				break;
			}
		}
	}
}


/**
 * Canvas for the loading, title, menu and info screens, chosen by the shared screen code: 0
 * loading, 1 title, 2 menu, 3 game description, 4 controls, 5 top score, 6 exit, 10 hand over to
 * the game.
 */
public static class Intro extends FullCanvas 
{
	private final FishHunt hunt;
	
	/**
	 * Resets menu state, registers itself as hunt.intro, and schedules a FieldMover every 1000/10
	 * = 100 ms. It runs inside the FishHunt constructor before obj is set; the task only touches
	 * obj once screen is 10.
	 */
	public Intro(final FishHunt hunt ) 
	{
		this.hunt = hunt;
		
		hunt.screen=0;
		hunt.count=0;
		hunt.up=0;
		hunt.down=0;
		hunt.right=0;
		hunt.left=0;
		hunt.fire=0;
		hunt.sound=0;
		
		hunt.selectx=0;
		hunt.selecty=25;
		hunt.selectno=1;
		hunt.intro=this;
		FieldMover mover1=new FieldMover(hunt);
		Timer timer1=new Timer();
		timer1.schedule(mover1,
				 0,1000/10);
		
	}
		
		public void paint(Graphics g)
		{
			DirectUtils.getDirectGraphics(g);
			hunt.count++;
			
			// Loading screen: a red 105-pixel bar filled in black 5 pixels per paint; after more
			// than 5 paints it moves on to the title screen.
			if(hunt.screen==0)
			{
				hunt.phase++;
				g.setColor(0xFF0000);
				g.fillRect(15,86,105,8);
				
				g.setColor(0);
				g.fillRect(15,86,hunt.count*5,8);
				
				hunt.phase=0;
				if(hunt.count>5)
				{
					hunt.screen=1;
					hunt.count=0;
					hunt.phase=0;
				}
				g.drawImage(hunt.imgintro,0,0,Graphics.TOP|Graphics.LEFT);	
			}
			else if(hunt.screen==1)
			{
				g.drawImage(hunt.imgintro,0,0,Graphics.TOP|Graphics.LEFT);	
				hunt.introcnt++;
				// The prompt is hidden when introcnt is a multiple of 5 (5 and 10) and shown
				// otherwise, which makes it blink.
				if(hunt.introcnt%5!=0)
				{
					g.drawImage(hunt.imgjoy,5,115,Graphics.TOP|Graphics.LEFT);
				}
				if(hunt.introcnt>10)
				{
					hunt.introcnt=0;
				}
				// phase 5 tells scroll1 that FIRE should open the menu.
				hunt.phase=5;
				
			}
			else 
				if(hunt.screen==2)
				{
					// The title image is dropped once the menu appears; screens 0 and 1 are only
					// ever reached before this point.
					hunt.imgintro=null;
					g.drawImage(hunt.imgmenu,0,0,Graphics.TOP|Graphics.LEFT);
					g.setColor(0xFFCC00);
					g.fillRect(hunt.selectx+3,hunt.selecty,100,8);
					g.setColor(0);
					g.setFont(Font.getFont(Font.FACE_SYSTEM,Font.STYLE_BOLD,Font.SIZE_SMALL));
	
					// First label: Continue2play while a game is in progress (game1=1), Play Again
					// after a game over, and Start2play before any game.
					if(hunt.gameend==1)
					{
						
						if(hunt.game1==1)
						{
							g.drawString("Continue2play",20,25,Graphics.LEFT|Graphics.TOP);
						}
						else
						{
							g.drawString("Play Again",20,25,Graphics.LEFT | Graphics.TOP);
						}
					}
					 if(hunt.gameend!=1){
						if(hunt.game1==1)
						{
							g.drawString("Continue2play",20,25,Graphics.LEFT|Graphics.TOP);
						}
						else
						{
							g.drawString("Start2play",20,25,Graphics.LEFT | Graphics.TOP);
						}
					}
					g.drawString("Game2play",20,35,Graphics.LEFT|Graphics.TOP);  
					g.drawString("How2play",20,45,Graphics.LEFT|Graphics.TOP);
					if(hunt.sound==0)
					{
						g.drawString("Sound(on)",20,55,Graphics.LEFT|Graphics.TOP);
					}
					else
					{
						g.drawString("Sound(off)",20,55,Graphics.LEFT|Graphics.TOP);
					}
					g.drawString("Top Score",20,65,Graphics.LEFT|Graphics.TOP);
					g.drawString("Exit",20,75,Graphics.LEFT|Graphics.TOP);
					 																		
				}
				else if(hunt.screen==3)
				{
					g.drawImage(hunt.imgmenu,0,0,Graphics.TOP|Graphics.LEFT);
					g.setColor(0);
					g.setFont(Font.getFont(Font.FACE_SYSTEM,Font.STYLE_BOLD,Font.SIZE_MEDIUM));
					g.drawString("Game2play ",getWidth()/2,20,Graphics.HCENTER |Graphics.TOP);
					g.setFont(Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN,Font.SIZE_SMALL));
					g.drawString("Try and get a good",5,40,Graphics.LEFT|Graphics.TOP);
					g.drawString("catch of fish to take",5,52,Graphics.LEFT|Graphics.TOP);
					g.drawString("home and boast about.",5,64,Graphics.LEFT|Graphics.TOP);
					g.drawString("Angling needs a lot of",5,76,Graphics.LEFT|Graphics.TOP);
					g.drawString("skill and an equal",5,88,Graphics.LEFT|Graphics.TOP);
					g.drawString("amount of patience.",5,100,Graphics.LEFT|Graphics.TOP);
					
				}
				else if(hunt.screen==4)
				{
					g.drawImage(hunt.imgmenu,0,0,Graphics.TOP|Graphics.LEFT);
					g.setColor(0);
					g.setFont(Font.getFont(Font.FACE_SYSTEM,Font.STYLE_BOLD,Font.SIZE_MEDIUM));
					g.drawString("How2play",getWidth()/2,20,Graphics.HCENTER |Graphics.TOP);
					g.setFont(Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN,Font.SIZE_SMALL));
					g.drawString("Move Left:LEFT or Key",5,40,Graphics.LEFT|Graphics.TOP);
					g.drawString("4.Move Right:RIGHT or ",5,52,Graphics.LEFT|Graphics.TOP);
					g.drawString("Key 6. Lower Hook:",5,64,Graphics.LEFT|Graphics.TOP);
					g.drawString("DOWN or Key 8. Raise ",5,76,Graphics.LEFT|Graphics.TOP);
					g.drawString("Hook:UP or Key 2",5,88,Graphics.LEFT|Graphics.TOP);
					
				}
				else if(hunt.screen==5)
				{
					g.drawImage(hunt.imgmenu,0,0,Graphics.TOP|Graphics.LEFT);
					g.setColor(0);
					g.setFont(Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN,Font.SIZE_SMALL));
					// The score was divided by 5 when saved, so multiplying by 5 restores points.
					g.drawString("Maximum Score is "+hunt.HighScoreDisplayDB()*5,getWidth()/2,55,Graphics.HCENTER |Graphics.TOP);
					g.drawString("with "+hunt.NooffishesDB()+" Fishes",getWidth()/2,70,Graphics.HCENTER |Graphics.TOP);
					g.drawString("in the boat.",getWidth()/2,85,Graphics.HCENTER |Graphics.TOP);
				}
				else if(hunt.screen==6)
				{
					// Painting screen 6 ends the MIDlet.
					hunt.destroyApp(false);
					hunt.notifyDestroyed();
				}
				else if(hunt.screen==10)
				{
					// After a game over the round is reset before switching; otherwise the paused
					// round resumes with its state intact.
					if(hunt.gameend==1)
					{
						hunt.PlayAgain();
						hunt.gameend=0;
					}
					
					hunt.display.setCurrent(hunt.obj);
				}
			
		}
		
		/**
		 * Called by FieldMover on each tick while screen is not 10 and consumes the one-shot
		 * flags. UP and DOWN move the highlight within items 1..6 on the menu, then at most one
		 * FIRE action runs, picked by the first matching branch. An info screen returns to the
		 * menu on the next FIRE because selectno is unchanged; on the menu with selectno 4 and
		 * sound 0, FIRE sets sound to 1.
		 */
		public void scroll1()
		{
			if(hunt.up1==1&&hunt.screen==2)
			{
				if(hunt.selectno>1)
				{
					hunt.selectno--;
					hunt.selecty-=10;
				}
				hunt.up1=0;
			}
			if(hunt.down1==1&&hunt.screen==2)
			{
				if(hunt.selectno<6)
				{
					hunt.selectno++;
					hunt.selecty+=10;
				}
				hunt.down1=0;
			}
			// Checked first, so FIRE on the title screen always leads to the menu.
			if(hunt.fire==1&&hunt.phase==5)
			{
				hunt.screen=2;
				hunt.phase=0;
				hunt.fire=0;
			}	
			else if(hunt.fire==1&&hunt.screen==2&&hunt.selectno==1)
			{
				hunt.screen=10;
				hunt.fire=0;
			}		
			else if(hunt.fire==1&&hunt.screen==2&&hunt.selectno==2)
			{
				hunt.screen=3;
				hunt.fire=0;
			}		
			else if(hunt.fire==1&&hunt.screen==3&&hunt.selectno==2)
			{
				hunt.screen=2;
				hunt.fire=0;
			}		
			else if(hunt.fire==1&&hunt.screen==2&&hunt.selectno==3)
			{
				hunt.screen=4;
				hunt.fire=0;
			}		
			else if(hunt.fire==1&&hunt.screen==4&&hunt.selectno==3)
			{
				hunt.screen=2;
				hunt.fire=0;
			}		
			else if(hunt.fire==1&&hunt.screen==2&&hunt.selectno==4&&hunt.sound==0)
			{
				hunt.sound=1;
				hunt.fire=0;
			}
			else if(hunt.fire==1&&hunt.screen==2&&hunt.selectno==4&&hunt.sound==1)
			{
				hunt.sound=0;
				hunt.fire=0;
			}
			else if(hunt.fire==1&&hunt.screen==2&&hunt.selectno==5)
			{
				hunt.screen=5;
				hunt.fire=0;
			}		
			else if(hunt.fire==1&&hunt.screen==5&&hunt.selectno==5)
			{
				hunt.screen=2;
				hunt.fire=0;
			}		
			else if(hunt.fire==1&&hunt.screen==2&&hunt.selectno==6)
			{
				// fire stays set here; the next paint of screen 6 destroys the MIDlet.
				hunt.screen=6;
			}		
			
			repaint();
		}
		

		public void keyPressed(final int param)
		{
			//each press is registered once until scroll1 consumes it
			switch(getGameAction(param))
			{
			case UP:
				if(hunt.up1==0)
						hunt.up1=1;
						break;
			case DOWN:
				if(hunt.down1==0)
						hunt.down1=1;
						break;
		
			case FIRE:
				if(hunt.fire==0)
						hunt.fire=1;
						break;
			default:
				{
					// Key code -6 also counts as FIRE.
					if(param==-6&&hunt.fire==0)
								{
								hunt.fire=1;
								}
					
					break;
				
			}
						
			}
			
		}
		
	}
	
	/**
	 * Timer task that sends each tick either to the game or to the menu according to the screen
	 * code. It runs on the Timer's thread while paint runs on the UI thread, and both read and
	 * write the same FishHunt fields.
	 */
	static class FieldMover extends TimerTask
	{
		private final FishHunt hunt;

		FieldMover (final FishHunt hunt)
		{
			 this.hunt = hunt;
		}
		
		public void run()
		{
			
			if(hunt.screen==10)
			{
				//game running: move boat and hook
				hunt.obj.scroll();
			}
			else
			{
				hunt.intro.scroll1();
			}
			
			
			
		}
	}

}
