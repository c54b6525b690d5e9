/*
 * Runs a three-reel fruit machine game on a canvas. A background thread repaints about every 66
 * ms, and each paint both draws the machine and, unless a message is scrolling or the game is
 * paused, advances the game by one frame through gameControl. Key presses only set CTRL flags,
 * which the next paint reads and then clears at its end, so each press lasts one frame. Boolean
 * mode flags decide which branches of gameControl handle input, checkWon pays for matching symbols
 * on the win row, and saveGame and loadGame move cash, reel positions and plays through a byte
 * array.
 */
import com.jalderia.nokiacolor.BSCanvas;
import com.nokia.mid.sound.Sound;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class FruitMachineCanvas extends BSCanvas implements Runnable
{
    /**
     * Opened and closed again within loadHighScore and within clearSave; no store stays open
     * between calls.
     */
    RecordStore rs;
    
	
	boolean gameover=false;

    /**
     * Name of the record store used by loadHighScore and clearSave.
     */
    String fileName = "spleen";
    /**
     * Five characters read from record 1; keeps this default when loading fails.
     */
    String highscore = "00000";
	
    /**
     * When set, the next paint redraws every reel even if it is at rest, then clears the flag.
     */
    boolean drawreels = true;
    /**
     * When set, the next paint blacks out the top-left 128x128 area, redraws the plays and cash
     * counters, then clears the flag.
     */
    boolean drawcash = true;        

    /**
     * Digit images indexed by digit value, used for both counters and the nudge box.
     */
    private Image[] numbers;
    /**
     * Reel symbol images indexed by the values stored in the reel strips, 0 to 4.
     */
    private Image[] symbols;
    private Image[] nudgeslight;
   
    private Image options;
    private Image background;
    private Image coinslot;
    private Image dienumbers;
    private Image nudgesImg;
    private Image shading;
    private Image nudgelight;
    private Image nudgedark;
    private Image hilight;
    private Image hidark;
    private Image lolight;
    private Image lodark;
    private Image playscash;

    /**
     * Added to nearly every draw position; both start at zero, so the layout sits at the listed
     * coordinates.
     */
    int offsetx7650=0;
    int offsety7650=0;
	
	/**
	 * Shared scratch value: the next hi/lo roll, and the feature choice after a spin ends.
	 */
	int randnum = 0;
	/**
	 * Current hi/lo prize in hundredths, stepping 0, 100, 160, 200, 240, 300, 600 through
	 * hiloIncrement.
	 */
	int hilowin=0;
	
	/**
	 * Frames left in the pause countdown (set to 10) and then on the final screen (set to 50).
	 */
	int pausecounter;
	
	/**
	 * Falls by 4 each frame a message is shown, starting at 100; the message ends once it drops
	 * below scrollstart-30.
	 */
	int scrollcurrent=0;
	int scrollstart=0;
	
			
	String scrolltext= "default";										///current line of scrolled text
	/**
	 * Drawn as getRandom(6)+1; paint uses dieroll-1 as a clipinfo row, so it must stay between 1
	 * and 6 to pick a die face.
	 */
	int dieroll = getRandom(6)+1;										///last roll
	/**
	 * Symbol steps the reel still has to travel; each step takes two frames of reel movement.
	 */
	int spincounter1=0;
	int spincounter2=0;
	int spincounter3=0;
	
	
	/**
	 * Money in hundredths: 100 shows as 1.00 and one play costs 20.
	 */
	int cash = 100;
	/**
	 * Paid spins still available; shown as two digits.
	 */
	int plays;
	/**
	 * Nudges left to use; nudgeDisplay lights the digits 1 up to this count.
	 */
	int nudges = 0;
	
	/**
	 * Frames until the hi and lo lamps next swap.
	 */
	int hilocounter = 0;
	
    
  
	/**
	 * Set by start, pause and destroy.
	 */
	boolean running=true;

	
    /**
     * Each true flag makes gameControl move that reel every frame.
     */
    boolean spinning1=false;	    
	boolean spinning2=false;								
	boolean spinning3=false;
	/**
	 * Set by checkWon and cleared at the end of every gameControl call, so a win only affects
	 * decisions made in the same frame.
	 */
	boolean wonsomething=false;
	
	
	/**
	 * Lamp state of each hold button; the matching flash flag toggles it every frame.
	 */
	boolean lhold1=false;
	boolean lhold2=false;
	boolean lhold3=false;
	boolean hold1flash=false;
	boolean hold2flash=false;
	boolean hold3flash=false;
	
	/**
	 * A held reel keeps its place when the next spin starts in hold mode.
	 */
	boolean hold1=false;	//are the hold buttons pressed
	boolean hold2=false;
	boolean hold3=false;
	/**
	 * Set when the last nudge is used, so the result is checked once the reels have stopped.
	 */
	boolean nudging = false;	

	/**
	 * Hi and lo lamps; in hi/lo mode the lamp lit when fire is pressed is the player's guess.
	 */
	boolean llo=false;
	boolean lhi=false;    									
	
	/**
	 * When set, the next paint whitens the 96x65 top-left area.
	 */
	boolean clearnext=false;								
    
	/**
	 * Nudge lamp states, drawn over the hold lamps while nudge mode is active.
	 */
	boolean lnudge1=false;  
	boolean lnudge2=false;
	boolean lnudge3=false;
   	boolean nudge1flash=false;  
	boolean nudge2flash=false;
	boolean nudge3flash=false;
	
	boolean collectcancel=true;                             //true shows the collect button, false the cancel button
	boolean lstart=true;                                    //the start light                          
	boolean startflash=false;
	
	boolean lcollect=false;									//light on the Collect button
	boolean lcancel=false;									//light on the cancel button
	boolean collectflash=false;								//is the collect light flashing
    
	//modes:
	boolean waitmode=true;                                   //waiting for play or cash out
	boolean spinmode=false;									//currently spinning (no waiting for any button at this point)
	boolean holdmode=false;									//choose which(if any) reels to hold
	boolean collectmode=false;								//payment for play         
   	boolean nudgemode=false;								//choose which(if any) reels to nudge
	/**
	 * Nudge count is rerolled every frame until fire is pressed, which then switches to nudge
	 * mode.
	 */
	boolean rnudgemode=false;
   	boolean scrollmode=false;								//scroll text
	boolean hilomode=false;									//hi/lo
	/**
	 * Short countdown before the final score screen; it also blocks wait and collect modes.
	 */
	boolean pausemode=false;
	/**
	 * Final score screen is shown; most machine drawing is skipped meanwhile.
	 */
	boolean finalmode=false;
	
    /**
     * Set by keyPressed and cleared at the end of every paint, so each acts as a one-frame pulse.
     */
    boolean CTRLSPIN;
    boolean CTRLHOLD1;
    boolean CTRLHOLD2;
    boolean CTRLHOLD3;
    boolean CTRLCOLLECT;
    boolean CTRLEXIT;
	
    private Thread instance;
	
    /**
     * Reel strips of symbol indexes; the reel shows the four entries from pos to pos+3, and pos+1
     * is the win row.
     */
    int[] reel1;
	int[] reel2;
	int[] reel3;
	int reel1pos;
	int reel2pos;
	int reel3pos;
	/**
	 * Strip length, used by the wrap in gameControl to keep pos+3 inside the array.
	 */
	int reelsize;
	/**
	 * Pixel shift of a reel between steps; during a spin it alternates between 0 and 9.
	 */
	int vertpos1=0;
	int vertpos2=0;
	int vertpos3=0;
	
	
    /**
     * Rows 0 to 5 are die faces 1 to 6; then pairs for cancel, collect, start and hold lamps, with
     * the lit image first in each pair as paint uses them.
     */
    int[][] clipinfo;                                                                 /////  clip rectangles in the die numbers / buttons sheet - x,y,w,h

	
	Sound matchMelody;
	Sound collectMelody;
	Sound e3bMelody;
	Sound e2Melody;
	Sound d2Melody;
	Sound c2Melody;
	Sound g2bMelody;
	
    //////////////////////////////////////////////////////////////////////////////	  
    
    public FruitMachineCanvas()
    {
		////////////// melodies
		try
		{
			// Every melody is built from a fixed byte table; an exception anywhere skips building
			// the remaining melodies and is ignored.
			byte[] matchtmp = new byte[] {2, 74, 58, 81, -47, -107, -51, -48, 4, 0, 
						            27, 32, 70, -124, -24, 86, -123, -88, 98, -122, -88, 114, -118, 35, 64, 0, 
						            0};
			matchMelody = new Sound(matchtmp,1);
			
			byte[] collecttmp = new byte[] {2, 74, 58, 81, -47, -107, -51, -48, 4, 0, 
						            27, 32, 90, -123, 104, 78, -124, 104, 0, 0};
			
			collectMelody = new Sound(collecttmp,1);	
			
			byte[] e3bcollecttmp = new byte[] {2, 74, 58, 81, -47, -107, -51, -48, 4, 0, 
						            27, 32, -94, -112, 0, 0};
			
			e3bMelody = new Sound(e3bcollecttmp,1);	
			
			byte[] e2cp = new byte[] {2, 74, 58, 81, -47, -107, -51, -48, 4, 0, 
						            27, 32, 86, 0, 0};
			
			e2Melody = new Sound(e2cp,1);	
			
			byte[] d2cp = new byte[] {2, 74, 58, 81, -47, -107, -51, -48, 4, 0, 
						            27, 32, 78, 0, 0};
			
			d2Melody = new Sound(d2cp,1);	
			
			byte[] c2cp = new byte[] {2, 74, 58, 81, -47, -107, -51, -48, 4, 0, 
						            27, 32, 70, 0, 0};
			
			c2Melody = new Sound(c2cp,1);	
			
			byte[] g2bp = new byte[] {2, 74, 58, 81, -47, -107, -51, -48, 4, 0, 
						            27, 32, 94, 0, 0};
			
			g2bMelody = new Sound(g2bp,1);	
		}
		catch(Exception e){}
		
		
		////////////// end melodies
		
        clipinfo = new int[20][4];
		// Die faces sit on the sheet in three 12-pixel columns and two 13-pixel rows, e.g. face 5
		// is row 4 at (12,13).
		clipinfo[0][0] = 0;                //clip info for the die numbers - (x,y,w,h)
        clipinfo[0][1] = (0);
		clipinfo[0][2] = 12;
        clipinfo[0][3] = 13;

        clipinfo[1][0] = 12;          
        clipinfo[1][1] = (0);
		clipinfo[1][2] = 12;
        clipinfo[1][3] = 13;
		
		clipinfo[2][0] = 24;         
        clipinfo[2][1] = (0);
		clipinfo[2][2] = 12;
        clipinfo[2][3] = 13;
		
		clipinfo[3][0] = 0;                
        clipinfo[3][1] = (13);
		clipinfo[3][2] = 12;
        clipinfo[3][3] = 13;
		
		clipinfo[4][0] = 12;                 
        clipinfo[4][1] = (13);
		clipinfo[4][2] = 12;
        clipinfo[4][3] = 13;
		
		clipinfo[5][0] = 24;                
        clipinfo[5][1] = (13);
		clipinfo[5][2] = 12;
        clipinfo[5][3] = 13;
		
		///// cancel button
		
		clipinfo[6][0] = 0;                
        clipinfo[6][1] = (26);
		clipinfo[6][2] = 30;
        clipinfo[6][3] = 14;
		
		clipinfo[7][0] = 30;                
        clipinfo[7][1] = (26);
		clipinfo[7][2] = 30;
        clipinfo[7][3] = 14;	    		
	
		/// collect button	
			
		clipinfo[8][0] = 0;                
        clipinfo[8][1] = (40);
		clipinfo[8][2] = 30;
        clipinfo[8][3] = 14;
		
		clipinfo[9][0] = 30;                
        clipinfo[9][1] = (40);
		clipinfo[9][2] = 30;
        clipinfo[9][3] = 14;
		
				/// start button	
			
		clipinfo[10][0] = 0;                
        clipinfo[10][1] = (54);
		clipinfo[10][2] = 30;
        clipinfo[10][3] = 14;
		
		clipinfo[11][0] = 30;                
        clipinfo[11][1] = (54);
		clipinfo[11][2] = 30;
        clipinfo[11][3] = 14;
		
				/// hold lights	
		clipinfo[12][0] = 0;                 
        clipinfo[12][1] = (68);
		clipinfo[12][2] = 22;
        clipinfo[12][3] = 28;
		
		clipinfo[13][0] = 22;                
        clipinfo[13][1] = (68);
		clipinfo[13][2] = 22;
        clipinfo[13][3] = 28;
       

		// Ten digit images, five reel symbols.
		numbers    = new Image[10];
		symbols    = new Image[5];
	    nudgeslight = new Image[4];
	
	
		
		
		
		// Strip indexes 7 to 9 repeat indexes 0 to 2, so when the wrap moves pos from 7 back to 0
		// the visible symbols stay continuous.
		reelsize = 10;
		reel1      = new int[] {0,1,2,3,4,          0,1,0,1,2};
		reel1pos   = 0;
		
		reel2      = new int[] {0,1,2,3,4,          0,1,0,1,2};
		reel2pos   = 0;
		
		reel3      = new int[] {0,1,2,3,4,          0,1,0,1,2};
		reel3pos   = 0;
    }

    // images resolve through the running MIDlet, which does not exist yet while the canvas is built
    private void loadImages()
    {
         // Any failed load skips the rest of the list and is ignored, so later images stay null.
         try
         {
		    // Frees memory before the large batch of image loads; repeated between batches below.
		    System.gc();
			
			// Loads /0.png to /9.png into the matching digit slots.
			for (int i=0; i<10; i++)
				numbers[i] = Image.createImage("/"+i+".png");    /// play box numbers
			
            nudgesImg  = Image.createImage("/Nudges.png");
			dienumbers = Image.createImage("/NumbersColour.png");
					
		   options    = Image.createImage("/Options.png");
		   shading    = Image.createImage("/Shading.png");

		   nudgelight = Image.createImage("/Nudgelight.png");	
		   nudgedark = Image.createImage("/Nudgedark.png");					
		   
	  
			
		   
		   background = Image.createImage("/Background.png");
		   coinslot   = Image.createImage("/Coinslot.png");
		   playscash  = Image.createImage("/Playscash.png");
		   
		   System.gc();

		  lolight  = Image.createImage("/Lolight.png");
		   hilight  = Image.createImage("/Hilight.png");    
	
		 		   
		  
		   lodark  = Image.createImage("/Lodark.png");
		   hidark   = Image.createImage("/Hidark.png");
			
		   // Slot numbers match the symbol values in the reel strips, so symbol 0 in a strip draws
		   // slot 0.
		   symbols[1] = Image.createImage("/Bar2.png");
		   symbols[2] = Image.createImage("/Seven.png");
		   symbols[0] = Image.createImage("/Cherries.png");
		
		
		   symbols[3] = Image.createImage("/Lemonhalf.png");
		   symbols[4] = Image.createImage("/Star.png");
		   
		   System.gc();
		   
           }
 
          catch (Exception e) {   }
		
		
			
    }
    
	/**
	 * Number keys only set control flags; the game reacts on the next paint, which then clears
	 * them.
	 */
	protected void keyPressed(int keyCode)
    {
		switch(keyCode)
		{
			case KEY_NUM3:
				CTRLSPIN=true;
				break;
			case KEY_NUM6:
				CTRLCOLLECT=true;
				break;
			case KEY_NUM7:
				CTRLHOLD1=true;
				break;
			case KEY_NUM8:
				CTRLHOLD2=true;
				break;
			case KEY_NUM9:
				CTRLHOLD3=true;
				break;	
			case KEY_NUM0:
				CTRLEXIT=true;
				break;			
			case KEY_NUM1:
				// Key 1 and key code -7 both ask the command listener to show the menu straight
				// away.
				commandListener.commandAction(BSCanvas.DISPLAY_MENU, this);
				break;
			
			case -7:
				commandListener.commandAction(BSCanvas.DISPLAY_MENU, this);
				break;			     
		}	
    }
	
	/**
	 * Each digit is (value / power of ten) % 10; cash 1234 gives 0,1,2,3,4 at x 91, 96, 101, 108,
	 * 113, with a wider 7-pixel gap before the tens digit. Plays above 99 show only the last two
	 * digits.
	 */
	public void drawplaysandcash(Graphics g)
    {
		g.drawImage(playscash,80+offsetx7650,76+offsety7650,Graphics.TOP|Graphics.LEFT);
	    
		g.drawImage(numbers[(plays/10)%10],114+offsetx7650,82+offsety7650,Graphics.TOP|Graphics.LEFT);	   
	    g.drawImage(numbers[plays%10],119+offsetx7650,82+offsety7650,Graphics.TOP|Graphics.LEFT);	   
	  

		g.drawImage(numbers[(cash/10000)%10],91+offsetx7650,108+offsety7650,Graphics.TOP|Graphics.LEFT);	   
	    g.drawImage(numbers[(cash/1000)%10],96+offsetx7650,108+offsety7650,Graphics.TOP|Graphics.LEFT);	   
	    g.drawImage(numbers[(cash/100)%10],101+offsetx7650,108+offsety7650,Graphics.TOP|Graphics.LEFT);	   

        g.drawImage(numbers[(cash/10)%10],108+offsetx7650,108+offsety7650,Graphics.TOP|Graphics.LEFT);	   
	    g.drawImage(numbers[cash%10],113+offsetx7650,108+offsety7650,Graphics.TOP|Graphics.LEFT);	  

    }
	
	/**
	 * Lights digits 1 up to the nudge count, 6 pixels apart from x 89; three nudges draws 1, 2, 3
	 * at 89, 95, 101. Counts outside 1 to 5 draw no digits.
	 */
	public void  nudgeDisplay(Graphics g)
	{
		if (finalmode == false)
		 g.drawImage(nudgesImg,80+offsetx7650,52+offsety7650,Graphics.TOP|Graphics.LEFT);                     //draw the graphic
		
		
		if (nudges == 1)
		 g.drawImage(numbers[1],89+offsetx7650,67+offsety7650,Graphics.TOP|Graphics.LEFT);     	
	    if (nudges == 2)
		{						                                                                               // re-draw the box for a 2 nudge game
		 g.drawImage(numbers[1],89+offsetx7650,67+offsety7650,Graphics.TOP|Graphics.LEFT);	
		 g.drawImage(numbers[2],95+offsetx7650,67+offsety7650,Graphics.TOP|Graphics.LEFT);		
 
		}
		
		if (nudges == 3)
		{
		 g.drawImage(numbers[1],89+offsetx7650,67+offsety7650,Graphics.TOP|Graphics.LEFT);	
		 g.drawImage(numbers[2],95+offsetx7650,67+offsety7650,Graphics.TOP|Graphics.LEFT);		
		 g.drawImage(numbers[3],101+offsetx7650,67+offsety7650,Graphics.TOP|Graphics.LEFT);	
		
		}
		
		if (nudges == 4)		
		{
         g.drawImage(numbers[1],89+offsetx7650,67+offsety7650,Graphics.TOP|Graphics.LEFT);	
		 g.drawImage(numbers[2],95+offsetx7650,67+offsety7650,Graphics.TOP|Graphics.LEFT);		
		 g.drawImage(numbers[3],101+offsetx7650,67+offsety7650,Graphics.TOP|Graphics.LEFT);	
	     g.drawImage(numbers[4],107+offsetx7650,67+offsety7650,Graphics.TOP|Graphics.LEFT);	

		}
		
		
		if (nudges == 5)		
		{
		 g.drawImage(numbers[1],89+offsetx7650,67+offsety7650,Graphics.TOP|Graphics.LEFT);	
		 g.drawImage(numbers[2],95+offsetx7650,67+offsety7650,Graphics.TOP|Graphics.LEFT);		
		 g.drawImage(numbers[3],101+offsetx7650,67+offsety7650,Graphics.TOP|Graphics.LEFT);	
		 g.drawImage(numbers[4],107+offsetx7650,67+offsety7650,Graphics.TOP|Graphics.LEFT);	
		 g.drawImage(numbers[5],113+offsetx7650,67+offsety7650,Graphics.TOP|Graphics.LEFT);	


		}
	}
	
	/**
	 * Maps the five listed frequencies to their melodies; any other value plays nothing.
	 * Exceptions are ignored.
	 */
	public void playBeep(int freq, int len)
	{
		try
		{
			if (freq == 2500) {playSound(e3bMelody);}
			if (freq == 1500) {playSound(g2bMelody);}
			if (freq == 1300) {playSound(e2Melody);}
			if (freq == 1200) {playSound(d2Melody);}
			if (freq == 1100) {playSound(c2Melody);}	
		}
		
		catch(Exception e){}
	
	}
	
	/**
	 * Advances the game by one frame: mode handlers consume inputs, reels move, lamps blink,
	 * stopped reels are scored, and a finished spin chooses what comes next. Called from paint
	 * only when not paused and no message is scrolling.
	 */
	public void gameControl(Graphics g)
	{
		//////////////////////////////////////////////////////////////////// nudge
			if (nudgemode==true)
			{
				// Fire has no effect while choosing nudges; it is only consumed.
				if (CTRLSPIN==true)            //FIRE
				{
					CTRLSPIN=false;
					
				}
				
				// spincounter 1 with spinning set moves the reel exactly one symbol, which takes
				// two frames.
				if (CTRLHOLD1==true)            //STOP 1
				{
					nudges--;
					spinning1=true;
					spincounter1=1;
					CTRLHOLD1=false;
					
					// Using the last nudge returns to wait mode and sets nudging so the settled
					// reels are checked.
					if (nudges ==0)
		   			{
						nudgemode=false;
						waitmode=true;
						nudging = true;
					}
				}
				
				if (CTRLHOLD2==true)            //STOP 2
				{
					nudges--;
					spinning2=true;
					spincounter2=1;  //set to 1 to move one position
					CTRLHOLD2=false;
					
					if (nudges ==0)
		   			{
						nudgemode=false;
						waitmode=true;
						nudging = true;
					}
				}
				
				if (CTRLHOLD3==true)            //STOP 3
				{
					nudges--;
					spinning3=true;
					spincounter3=1;
					CTRLHOLD3=false;
					
					if (nudges ==0)
					{
						nudgemode=false;
						waitmode=true;
						nudging=true;
					}
				}
			}	
			
			if (waitmode == true)
			{
				// Out of plays and unable to buy one at 20: start the 10-frame countdown to the
				// final screen.
				if (cash <20 && plays ==0) 
				{
				   pausecounter = 10;
				   pausemode = true;
				}
				
				// A spin costs one play; counters of 10, 20 and 30 steps stop the reels after 20,
				// 40 and 60 frames, left to right.
				if (CTRLSPIN ==true && plays>0)
				{
				
					playBeep(2500,100);
					
					plays--;
					drawplaysandcash(g);
					CTRLSPIN=false;
					
					// Discarded so the collect branch below cannot also act in the same frame.
					CTRLCOLLECT=false;
			
					
					waitmode=false;

					lstart=false; 
					spinmode=true;
					spinning1=true;
					spinning2=true;
					spinning3=true;
					spincounter1=10;
					spincounter2=20;
					spincounter3=30;  
			   }
			   
			   // Buying plays is only offered with no plays left and at least 0.20 in cash.
			   if (CTRLCOLLECT==true && plays == 0 && cash >= 20)
			   {
					waitmode = false;
					collectmode = true;
					collectflash = false;
					lcollect = false;
					collectcancel = true;
				}
			}//////////// end wait mode
			//////////////////////////////////////////////////////////////////////  collectmode
			if (collectmode==true)
			{
			 	// Cash below 20 cannot buy a play, so collect mode falls back to wait mode.
			 	if(cash < 20)
				{
					 collectmode = false;
			     	 lcollect = false;
			    	 waitmode = true;
		       	collectflash = false;
			
				}
				else
				{
					
					// Prompt text drawn in white on the top strip each frame of collect mode.
					g.setColor(0xffffff);
					g.setFont(Font.getFont (Font.FACE_SYSTEM,  Font.STYLE_PLAIN,Font.SIZE_SMALL));
					g.drawString(langT[0],getWidth()/2,0+offsety7650,Graphics.HCENTER|Graphics.TOP);	 
					g.setColor(0x000000);
			    	
					if (CTRLSPIN==true && plays>0)            //FIRE
					{
						plays--;
						drawplaysandcash(g);
						CTRLSPIN=false;
					 	
						waitmode=false;
						collectmode=false;
						lstart=false; 
						spinmode=true;
						spinning1=true;
						spinning2=true;
						spinning3=true;
						collectflash = false;
						spincounter1=10;
						spincounter2=20;
						spincounter3=30;
					}
				
					
					// Each press buys one play, e.g. cash 100 and plays 0 become 80 and 1; the
					// mode stays active so more can be bought before spinning.
					if (CTRLCOLLECT==true) 
					{
					
						playSound(collectMelody);
					
						cash -= 20;
						plays++;
					
						drawplaysandcash(g);					
						CTRLCOLLECT=false;
						CTRLSPIN=false;	
				
						lstart=true; 
					}	 
					
					if (CTRLEXIT==true)
					{
						// The counter is only set on the first press, so repeated presses do not
						// restart the countdown.
						if (pausemode == false) pausecounter = 10;
						pausemode = true;			
					}
				}	
			}
			
			//////////////////////////////////////////////////////////////////// random nudges
			if (rnudgemode==true)
			{
				// Fire freezes the current random count and starts nudge mode with all three nudge
				// lamps flashing.
				if (CTRLSPIN==true)            //FIRE
				{
					rnudgemode=false;
					nudgemode=true;
					CTRLSPIN=false;
					nudge1flash=true;
					nudge2flash=true;
					nudge3flash=true;
					lstart=true; 
			   }	
				else
				{
					// Rerolled every frame, so the displayed nudge count keeps changing until
					// fire.
					nudges = getRandom(5)+1;
				}
			}
			
			// Fire spends a play and restarts only the reels not held, with the same 10/20/30 step
			// counts; the holds then reset for the next round.
			if (holdmode==true)
			{
				if (CTRLSPIN==true)            //FIRE
				{
					plays--;
					drawplaysandcash(g);
					CTRLSPIN=false;
					holdmode=false;
					spinmode=true;
					lcancel = false;
					
					if (hold1 == false)
					{
						spinning1 = true;
						spincounter1=10;
					}
					if (hold2 == false)
					{
						spinning2 = true;
						spincounter2=20;
					}
					if (hold3 == false)
					{
						spinning3 = true;
						spincounter3=30;
					}
						
					
					hold1=false;
					hold2=false;
					hold3=false;
					hold1flash=false;
					hold2flash=false;
					hold3flash=false;
				}	
				
			}

			//////////////////////////////////////////////////////////////////// reel movement
			if (spinning1==true)
			{
			 	// Worked step: vertpos goes 0 to 9, then 18, which is over 17, so it becomes 0,
			 	// pos rises by one and the counter drops; one symbol per two frames.
			 	vertpos1 = vertpos1+9;
				
	            if (vertpos1 > 17)
	           {
				 			vertpos1 = vertpos1-18;
				 			reel1pos++;
				 			spincounter1 = spincounter1 -1;
			   }		 
			}
			if (spinning2==true)
			{
			 	vertpos2 = vertpos2+9;
				
	            if (vertpos2 > 17)
	           	{
				 			vertpos2 = vertpos2-18;
				 			reel2pos++;
				 			spincounter2--;
				}		 
				
			}
			if (spinning3==true)
			{
			 	vertpos3 = vertpos3+9;
				
	            if (vertpos3 > 17)
	           	{
				 			vertpos3= vertpos3-18;
				 			reel3pos++;
				 			spincounter3--;
			   }		 
				
			}
			
			// A hold press marks the reel held, sets its lamp steady and shows the cancel lamp.
			if (holdmode==true)
			{
				if (CTRLHOLD1==true)
				{
					lcancel = true;
					lhold1 = true;
					hold1=true;
					hold1flash=false;
					CTRLHOLD1=false;

				}
				
				if (CTRLHOLD2==true)
				{
					lcancel = true;
					lhold2 = true;
					hold2=true;
					hold2flash=false;
					CTRLHOLD2=false;

				}
				
				if (CTRLHOLD3==true)
				{
					lcancel = true;
					lhold3 = true;
					hold3=true;
					hold3flash=false;
					CTRLHOLD3=false;

				}
				
				// In hold mode the collect key works as cancel: all holds are released and the
				// hold lamps flash again.
				if (CTRLCOLLECT ==true)                  ////// Cancel
				{
					hold1=false;
					hold2=false;
					hold3=false;
					lhold1 = false;
					lhold2 = false;
					lhold3 = false;
					hold1flash=true;
					hold2flash=true;
					hold3flash=true;
					lcancel = false;
					CTRLCOLLECT = false;
				}				

			}

			//////////////////////////////////////////////////////////////////////////////////////// flash update
			if (paused == false)
			{
			
			// Each lamp with its flash flag set toggles once per frame; hold, collect, nudge and
			// start lamps work the same way.
			if (hold1flash == true)
			{
				if (lhold1 == true)
				{
					lhold1 = false;
				}
				else
				{
					lhold1 = true;
				}
			}
			if (hold2flash == true)
			{
				if (lhold2 == true)
				{
					lhold2 = false;
				}
				else
				{
					lhold2 = true;
				}
			}
			if (hold3flash == true)
			{
				if (lhold3 == true)
				{
					lhold3 = false;
				}
				else
				{
					lhold3 = true;
				}
			}
			
			if (collectflash == true)
			{
				if (lcollect == true)
				{
					lcollect = false;
				}
				else
				{
					lcollect = true;
				}
			}
			
			if (nudge1flash == true)
			{
				if (lnudge1 == true)
				{
					lnudge1 = false;
				}
				else
				{
					lnudge1 = true;
				}
			}
			if (nudge2flash == true)
			{
				if (lnudge2 == true)
				{
					lnudge2 = false;
				}
				else
				{
					lnudge2 = true;
				}
			}
			if (nudge3flash == true)
			{
				if (lnudge3 == true)
				{
					lnudge3 = false;
				}
				else
				{
					lnudge3 = true;
				}
			}
			
			if (startflash == true)
			{
				if (lstart == true)
				{
					lstart = false;
				}
				else
				{
					lstart = true;
				}
			}			

	   // Wrap example: pos 7 gives 7 - 10 + 3 = 0, keeping pos in 0 to 6 so pos+3 stays inside the
	   // 10-entry strip.
	   if (reel1pos>reelsize-4) {reel1pos = reel1pos - reelsize+3;}		
       if (reel2pos>reelsize-4) {reel2pos = reel2pos - reelsize+3;}
	   if (reel3pos>reelsize-4) {reel3pos = reel3pos - reelsize+3;}								//reset counters

       // A reel stops once its counter is used up, each with its own beep; as the counter only
       // drops when vertpos wraps to 0, a reel that started at 0 stops aligned.
       if (spincounter1 <=0 && spinning1 == true)
	   {
	   	    playBeep(1300,100);
			spinning1=false;
		    drawreels=true;
	   }	
	   if (spincounter2 <=0 && spinning2 == true)
	   {
	   	    playBeep(1200,100);
			spinning2=false;
		    drawreels=true;	
	   }	
	   if (spincounter3 <=0 && spinning3 == true)
	   {
	   	    playBeep(1100,100);
			spinning3=false;
		    drawreels=true;
	   }	
	   
	   // After the last nudge, the settled reels are scored once and the flag is cleared.
	   if (nudging == true && spinning1 == false && spinning2 == false && spinning3 == false) 
	   {
	       checkWon(g);
	       if (wonsomething == true)
	       {
	        nudges = 0;
	        nudgemode = false;
	        waitmode = true;  
	       }
	       nudging = false;     
       }
	   
	   // While nudges remain, the reels are scored on every frame they are at rest; a win ends
	   // nudge mode early.
	   if (nudgemode == true && spinning1 == false && spinning2 == false && spinning3 == false) 
	   {
	       checkWon(g);
	       if (wonsomething == true)
	   	       {
	        nudges = 0;
	        nudgemode = false;
	        waitmode = true;  
	       }
      }
	   }	 
	   
	 ////// end updating reels
	 ////// hilo mode
	 
	   if (hilomode == true)
	   {
	   		// The new roll is redrawn until it differs from the current face, so a tie never
	   		// happens and each guess is either right or wrong.
	   		if (CTRLSPIN==true)            //FIRE
			{
				CTRLSPIN=false;
				randnum = dieroll;
				while (randnum == dieroll)
				{
					randnum = getRandom(6)+1;	
				}
				// A right guess moves the prize up the ladder, e.g. die 3 with hi lit and a new
				// roll of 5 takes 0 to 100 and scrolls the 1.00 message.
				if ((lhi == true && randnum>dieroll)|| (llo == true && randnum<dieroll))
				{
					hilowin = hiloIncrement(hilowin);			//we have one or more winnings
					
					if (hilowin == 100)
					{
						scrolltext= langT[4]+"1.00";										///current line of scrolled text
		 	  			scrollstart=20;
	               		scrollcurrent=100;
	               	 	scrollmode=true;
						
					}
						
					if (hilowin == 160)
					{
						scrolltext= langT[4]+"1.60";										///current line of scrolled text
		 	  			scrollstart=20;
	               		scrollcurrent=100;
	               	 	scrollmode=true;
						
					}
					if (hilowin == 200)
					{
						scrolltext= langT[4]+"2.00";										///current line of scrolled text
		 	  			scrollstart=20;
	               		scrollcurrent=100;
	               	 	scrollmode=true;
						
					}
					if (hilowin == 240)
					{
						scrolltext= langT[4]+"2.40";										///current line of scrolled text
		 	  			scrollstart=20;
	               		scrollcurrent=100;
	               	 	scrollmode=true;
						
					}
					if (hilowin == 300)
					{
						scrolltext= langT[4]+"3.00";										///current line of scrolled text
		 	  			scrollstart=20;
	               		scrollcurrent=100;
	               	 	scrollmode=true;
						
					}
					if (hilowin == 600)
					{
						scrolltext= langT[1]+langT[4]+"6.00 "+langT[2];										///current line of scrolled text
		 	  			scrollstart=20;
	               		scrollcurrent=100;
	               	 	scrollmode=true;
					}
					
				}

				// A wrong guess loses the whole prize and returns to wait mode.
				if ((lhi == true && randnum<=dieroll)|| (llo == true && randnum>=dieroll))  //lost so go back to waitmode
				{
					scrolltext= langT[3];										///current line of scrolled text
		 	  		scrollstart=20;
					scrollcurrent=100;
					scrollmode=true;
					
					
					hilomode=false; 
					waitmode=true; 
					hilowin = 0;
					startflash = false;
					lcollect = false;
					lstart=true;  
				}				
				// The new roll becomes the shown face and the baseline for the next guess.
				dieroll = randnum;
				
				// The top prize of 600 is paid straight into cash without waiting for collect.
				if (hilowin == 600)     ///////////////// automatic collect max
				{				
				 cash+=600;
				 drawplaysandcash(g);
				 hilomode=false; 
				 waitmode=true; 
				 hilowin = 0;
				 startflash = false;
				 lcollect = false;
				 lstart=true;   
		    	 	
			     }
		  	}
			/////////////////////////////////
			if (CTRLCOLLECT == true)  //// collect
			{
				// Collect shows the prize and adds it to cash; with a prize of 0 no message is
				// shown but hi/lo still ends.
				if (hilowin == 100)
				{
					scrolltext= langT[13]+langT[4]+"1.00"+langT[14];										///current line of scrolled text
		 	  		scrollstart=20;
	               	scrollcurrent=100;
	               	scrollmode=true;
					
				}
					
				if (hilowin == 160)
				{
					scrolltext= langT[13]+langT[4]+"1.60"+langT[14];										///current line of scrolled text
		 	  		scrollstart=20;
	               	scrollcurrent=100;
	               	scrollmode=true;
					
				}
				if (hilowin == 200)
				{
					scrolltext= langT[13]+langT[4]+"2.00"+langT[14];										///current line of scrolled text
		 	  		scrollstart=20;
	               	scrollcurrent=100;
	               	scrollmode=true;
					
				}
				if (hilowin == 240)
				{
					scrolltext= langT[13]+langT[4]+"2.40"+langT[14];										///current line of scrolled text
		 	  		scrollstart=20;
	               	scrollcurrent=100;
	               	scrollmode=true;
					
				}
				if (hilowin == 300)
				{
					scrolltext= langT[13]+langT[4]+"3.00"+langT[14];										///current line of scrolled text
		 	  		scrollstart=20;
	               	scrollcurrent=100;
	               	scrollmode=true;
					
				}
				if (hilowin == 600)
				{
					scrolltext= langT[1]+langT[4]+"6.00 "+langT[2];										///current line of scrolled text
		 	  		scrollstart=20;
	               	scrollcurrent=100;
	               	scrollmode=true;
					
				}
				
				cash += hilowin;
				 drawplaysandcash(g);
				 hilomode=false; 
				 waitmode=true; 
				 hilowin = 0;
				 startflash = false;
				 lcollect = false;
				 lstart=true; 	   
			}
	 
			
			// lhi and llo start opposite and flip together every 10 frames, so only one lamp is
			// lit at a time; the beep marks the swap.
			hilocounter--;
			
			if (hilocounter == 0)
			{
				hilocounter = 10;
				if (lhi == true)
				{
					lhi = false;	
				}
				else
				{
					lhi = true;	
				}
				
				if (llo == true)
				{
					llo = false;
					playBeep(2500,100);
				}
				else
				{
					llo = true;
					playBeep(1500,100);
				}
			}
			
			
			
			
		}// end hilo mode
		
	   // Runs once every reel has stopped after a spin: score the result, then either wait or,
	   // with plays left and no win, maybe start a feature.
	   if (spinmode == true && spinning1 == false && spinning2 == false && spinning3 == false)
	   {
		    lhold1 = false;
			lhold2 = false;
			lhold3 = false;
			
		
		    checkWon(g);
	   		spinmode = false;	
			
			if ( plays == 0)
			{
				waitmode = true;
				collectcancel = true;
			}
			else
			{
	   			// Values 0 to 3 start hold, nudge, random nudge or hi/lo respectively; any other
	   			// value returns to wait mode.
	   			randnum = getRandom(7);
				
				if (randnum == 0 && collectmode == false && wonsomething == false)
				{
					scrolltext= langT[5];
		 	  		scrollstart=20;
	               	         	scrollcurrent=100;
	               	 	scrollmode=true;
						
					holdmode=true;
      	     	
					collectcancel=false; 
					hold1flash=true; 
					hold2flash=true; 
					hold3flash=true; 
					lstart=true;   
				
					}
				else if (randnum == 1 && collectmode == false && wonsomething == false) 
				{
					scrolltext= langT[6];
		 	  		scrollstart=20;
	               	         	scrollcurrent=100;
	               	 	scrollmode=true;
					nudgemode = true;
					// Nudge mode starts with getRandom(3)+1 nudges.
					nudges = getRandom(3)+1;
			   		nudge1flash = true;
					nudge2flash = true;
					nudge3flash = true;
					lstart = true;
				}
				 else if (randnum == 2 && collectmode == false && wonsomething == false)   ///random nudges   
				{
					scrolltext= langT[7]; 										///current line of scrolled text
		 	  		scrollstart=20;
	               		scrollcurrent=100;
	               	 	scrollmode=true;
						
					rnudgemode = true;
					lstart = true;
				}	
				else if (randnum == 3 && collectmode == false && wonsomething == false)
				{
					scrolltext= langT[8];										///current line of scrolled text
		 	  		scrollstart=20;
	               		scrollcurrent=100;
	               	 	scrollmode=true;
					// Hi/lo starts with the hi lamp lit, the collect lamp on and the start lamp
					// flashing.
					hilomode = true;
					
					///start with hi lit
					lhi = true;
					llo = false;
					startflash = true;
					hilocounter = 10;
					lstart=true; 
					lcollect = true; 
				}	
									
				else 
				{
					waitmode = true;
					lstart=true; 
				}
			}
			
		}		
		
		
    	// Cleared each frame so a win only blocks the feature choice of the spin that produced it.
    	wonsomething = false;   
	}
	
	/**
	 * Tests the win-row entries at index pos+1, the row drawn at y 37. Payouts by symbol: 0 gives
	 * 100, 1 gives 400, 2 gives 500, 3 gives 200, 4 gives 300, each with a message and the match
	 * melody.
	 */
	public void checkWon(Graphics g)
	   {
	   if ((reel1[reel1pos+1] == 0) && (reel2[reel2pos+1] == 0) && (reel2[reel3pos+1] == 0))
	   		{
			   playSound(matchMelody);
     	       	    	scrolltext= langT[13]+langT[4]+"1.00"+langT[14];										///current line of scrolled text
		 	  		scrollstart=20;
	               		scrollcurrent=100;
	               	 	scrollmode=true;
				
			cash+=100;
			drawplaysandcash(g);
			wonsomething = true;
		   }
			
	   if ((reel1[reel1pos+1] == 1) && (reel2[reel2pos+1] == 1) && (reel2[reel3pos+1] == 1))
	   {
			playSound(matchMelody);
     	  	scrolltext= langT[13]+langT[4]+"4.00"+langT[14];										///current line of scrolled text
		 	scrollstart=20;
	    	scrollcurrent=100;
	       	scrollmode=true;
				
			cash+=400;
			drawplaysandcash(g);
			wonsomething = true;
		   }
			
	   if ((reel1[reel1pos+1] == 2) && (reel2[reel2pos+1] == 2) && (reel2[reel3pos+1] == 2))
	   {
			playSound(matchMelody);
     	  	    	scrolltext= langT[13]+langT[4]+"5.00"+langT[14];										///current line of scrolled text
		 	  		scrollstart=20;
	               		scrollcurrent=100;
	               	 	scrollmode=true;
				
			cash+=500;
			drawplaysandcash(g);
			wonsomething = true;
		   }
			
	   if ((reel1[reel1pos+1] == 3) && (reel2[reel2pos+1] == 3) && (reel2[reel3pos+1] == 3))
	   {
			playSound(matchMelody);
     	  	    	scrolltext= langT[13]+langT[4]+"2.00"+langT[14];										///current line of scrolled text
		 	  		scrollstart=20;
	               		scrollcurrent=100;
	               	 	scrollmode=true;
				
			cash+=200;
			drawplaysandcash(g);
			wonsomething = true;
		   }
			
	   if ((reel1[reel1pos+1] == 4) && (reel2[reel2pos+1] == 4) && (reel2[reel3pos+1] == 4))
	   {
			playSound(matchMelody);
     	  	    	scrolltext= langT[13]+langT[4]+"3.00"+langT[14];										///current line of scrolled text
		 	  		scrollstart=20;
	               		scrollcurrent=100;
	               	 	scrollmode=true;
				
			cash+=300;
			drawplaysandcash(g);
			wonsomething = true;
		   }
	   }	
		
	/**
	 * Returns the next prize rung: 0, 100, 160, 200, 240, 300, 600; any other input, including
	 * 600, gives 0.
	 */
	public int hiloIncrement(int current)
	{
		int next = 0;
		if (current ==0)
		{
			next = 100;
		}	

		if (current ==100)
		{
			next = 160;	
		}	
		

		if (current ==160)
		{
			next = 200;	
		}
	
		if (current ==200)
		{
			next = 240;	
		}
		
		if (current ==240)
		{
			next = 300;	
		}

		if (current ==300)
		{
			next = 600;	
		}
		return next;	
	}
	
	
	/**
	 * Clips to the sprite's size at (x,y) and shifts the sheet so the sprite's corner lands there;
	 * for clip 12 at (6,91) the sheet is drawn at (6,23). The clip is then widened again so later
	 * drawing is not confined.
	 */
	public void drawClippedImage(int clip, int x, int y, Graphics g)
	{
		g.setClip(x,y,clipinfo[clip][2],clipinfo[clip][3]);
		g.drawImage(dienumbers, x-clipinfo[clip][0], y-clipinfo[clip][1], Graphics.TOP|Graphics.LEFT);  
		g.setClip(0, 0, 200, 208);
	}	
    
    /**
     * Draws the machine, then runs one frame of game logic, so anything gameControl draws lands on
     * top of this frame.
     */
    protected void paint(Graphics g)
    {
   
    	g.setFont(Font.getFont(0,0,8)); //small font for strings	
		
		// Whitens the area once after doStuff sets a new message.
		if (clearnext == true)
		{
			g.setColor(0xffffff);
			g.fillRect(0,0,96,65);
		    clearnext=false;
		}	
		
		if (drawcash == true)
		{
			 g.setColor(0,0,0);
			 g.fillRect(0,0,128,128);
			 drawplaysandcash(g);	
			 drawcash = false;				//clear background
			    
		}
		
		
    	// During the pause countdown and the final screen, the reels, lamps and background are not
    	// drawn.
    	if ((pausemode == false)  && (finalmode == false))
		{
			if (spinning1 == true || drawreels==true )
			{
			  // Four symbols 22 pixels apart, pos+3 at the top and pos at the bottom, all shifted
			  // down by vertpos, so the strip moves downward as pos rises.
			  g.drawImage(symbols[reel1[reel1pos+3]],4+offsetx7650,-7+vertpos1+offsety7650,Graphics.TOP|Graphics.LEFT);
			  g.drawImage(symbols[reel1[reel1pos+2]],4+offsetx7650,15+vertpos1+offsety7650,Graphics.TOP|Graphics.LEFT);
			  g.drawImage(symbols[reel1[reel1pos+1]],4+offsetx7650,37+vertpos1+offsety7650,Graphics.TOP|Graphics.LEFT);			
			  g.drawImage(symbols[reel1[reel1pos]],4+offsetx7650,59+vertpos1+offsety7650,Graphics.TOP|Graphics.LEFT);			
			}
			
			//////// reel 2
			if (spincounter2 > 0||drawreels == true )
			{
			  g.drawImage(symbols[reel2[reel2pos+3]],27+offsetx7650,-7+vertpos2+offsety7650,Graphics.TOP|Graphics.LEFT);
			  g.drawImage(symbols[reel2[reel2pos+2]],27+offsetx7650,15+vertpos2+offsety7650,Graphics.TOP|Graphics.LEFT);
			  g.drawImage(symbols[reel2[reel2pos+1]],27+offsetx7650,37+vertpos2+offsety7650,Graphics.TOP|Graphics.LEFT);			
		      g.drawImage(symbols[reel2[reel2pos]],27+offsetx7650,59+vertpos2+offsety7650,Graphics.TOP|Graphics.LEFT);	
			}			
			//////// reel 3
			 if (spincounter3 > 0||drawreels == true )
			{
			  g.drawImage(symbols[reel3[reel3pos+3]],50+offsetx7650,-7+vertpos3+offsety7650,Graphics.TOP|Graphics.LEFT);
			  g.drawImage(symbols[reel3[reel3pos+2]],50+offsetx7650,15+vertpos3+offsety7650,Graphics.TOP|Graphics.LEFT);
			  g.drawImage(symbols[reel3[reel3pos+1]],50+offsetx7650,37+vertpos3+offsety7650,Graphics.TOP|Graphics.LEFT);			
		      g.drawImage(symbols[reel3[reel3pos]],50+offsetx7650,59+vertpos3+offsety7650,Graphics.TOP|Graphics.LEFT);	
			}	 
			
			 // A single forced redraw is enough; after this, moving reels redraw themselves.
			 if (drawreels == true ) {drawreels=false;}   
		 				
			
						
						 ////////////// draw background
			
	 		g.drawImage(background, 0+offsetx7650,10+offsety7650, Graphics.TOP|Graphics.LEFT);
		 // The background drawn just before and the coin slot are painted after the reels, over
		 // them.
		 g.drawImage(coinslot, 95+offsetx7650,10+offsety7650, Graphics.TOP|Graphics.LEFT);
			
			
			///////////////  draw light on hold 1
			
			if (lhold1 == true)
			{
				// Hold lamps use clip 12 when lit and 13 when dark, under each reel at x 6, 29 and
				// 52.
				drawClippedImage(12, 6+offsetx7650,91+offsety7650,g);
			}
			else
			{
				drawClippedImage(13, 6+offsetx7650,91+offsety7650,g);
			}
	
	
	   /////////////////// draw light on hold 2
		
			if (lhold2 == true)
			{
				drawClippedImage(12, 29+offsetx7650,91+offsety7650,g);
			}
			else
			{
				drawClippedImage(13,29+offsetx7650,91+offsety7650,g);
			}
	   ////////////////////// hold 3
			if (lhold3 == true)
			{
				drawClippedImage(12, 52+offsetx7650,91+offsety7650,g);
			}
			else
			{
				drawClippedImage(13, 52+offsetx7650,91+offsety7650,g);
			}
			
		  
			 // Nudge lamps cover the hold lamps only while nudging and no message is scrolling.
			 if (nudgemode == true && scrollmode == false)
	   		 {
	 
							/////////// draw 1 	
		     			if (lnudge1 == true)
		     			{
			 				g.drawImage(nudgelight,6+offsetx7650,91+offsety7650,Graphics.TOP|Graphics.LEFT);
		     			}
		     			else
		     			{
			 				g.drawImage(nudgedark,6+offsetx7650,91+offsety7650,Graphics.TOP|Graphics.LEFT);				
		     			}
						////////// draw 2 
		     			if (lnudge2 == true)
		     			{
			 				g.drawImage(nudgelight,29+offsetx7650,91+offsety7650,Graphics.TOP|Graphics.LEFT);
		     			}
		     			else
		     			{
			 				g.drawImage(nudgedark,29+offsetx7650,91+offsety7650,Graphics.TOP|Graphics.LEFT);				
		     			}
				/////////// draw 3
		     			if (lnudge3 == true)
		     			{
			 				g.drawImage(nudgelight,52+offsetx7650,91+offsety7650,Graphics.TOP|Graphics.LEFT);
		     			}
		     			else
		     			{
			 				g.drawImage(nudgedark,52+offsetx7650,91+offsety7650,Graphics.TOP|Graphics.LEFT);				
		     			}
			 /////////////////end nudges
		        }
		        
		        nudgeDisplay(g);              //draw the numbers
		        
		        
		    if (finalmode == false)
            {    
		     // Hi lamp sits above the lo lamp beside the reels; hidden on the final screen.
		     if (lhi == true)
		     {
			 	g.drawImage(hilight,79+offsetx7650,9+offsety7650,Graphics.TOP|Graphics.LEFT);
		     }
		     else
		     {
			 	g.drawImage(hidark,79+offsetx7650,9+offsety7650,Graphics.TOP|Graphics.LEFT);				
		     }
		     if (llo == true)
		     {
			 	g.drawImage(lolight,79+offsetx7650,37+offsety7650,Graphics.TOP|Graphics.LEFT);
		     }
		     else
		     {
			 	g.drawImage(lodark,79+offsetx7650,37+offsety7650,Graphics.TOP|Graphics.LEFT);		
		     }
            }
							
		    g.setColor(0,0,0);
            // Black strip at the top where scroll messages are written.
            g.fillRect(0+offsetx7650,0+offsety7650,130,10);     //draw black oblong for scrolling text 
			
		}
		
		

	   	// The start and collect/cancel buttons are hidden once the game is over.
	   	if (gameover == false)
		{

	  /////////////////start
		 if (lstart == true)
		 {
		 	drawClippedImage(10,95+offsetx7650,24+offsety7650,g);
		 }
		 else
		 {
		 	drawClippedImage(11,95+offsetx7650,24+offsety7650,g);		 
		 }
		///////////////collect
		if (collectcancel == true)
	 	{
			// collectcancel picks the collect button (clips 8/9); otherwise the cancel button
			// (clips 6/7) shows.
			if (lcollect == true)
			{
				drawClippedImage(8, 95+offsetx7650,37+offsety7650,g);
			}
			else
			{
				drawClippedImage(9, 95+offsetx7650,37+offsety7650,g);
			}								
		}
		else if (lcancel == true)
		{
			drawClippedImage(6, 95+offsetx7650,37+offsety7650,g);	
		}
		else
		{
			drawClippedImage(7, 95+offsetx7650,37+offsety7650,g);
		}
	
		}
	
		if (finalmode == false)	g.drawImage(options,99+offsetx7650,119+offsety7650,Graphics.TOP|Graphics.LEFT);
		g.setColor(0,0,0);
		
		if (finalmode == false)
		{
				 // Shows the current die face, clip row dieroll-1.
				 drawClippedImage(dieroll-1, 80+offsetx7650,24+offsety7650,g);
		}
		
			

	
    	
    	
    	 // From 100 in steps of 4 the value passes below -10 after 28 frames, so a message stays
    	 // about 1.8 seconds; gameControl does not run meanwhile.
    	 if (scrollmode == true)
	    	{
	    		g.setColor(0,255,255);
	    		g.drawString(scrolltext,getWidth()/2,0+offsety7650,Graphics.HCENTER|Graphics.TOP);		 	   	
				g.setColor(0,0,0);
				
				scrollcurrent = scrollcurrent - 4;
	   			if (scrollcurrent <(scrollstart-30)) {scrollmode=false;}
	    	}
		
    	g.setColor(255,255,255);

	   
	    g.setColor(0,0,0);
		
		// Counts down 10 frames, then switches to the final screen, whitens it and gives it 50
		// frames.
		if (pausemode == true && paused == false)
		{
			waitmode = false;
			collectmode =false;
		    pausecounter=pausecounter-1;
		    if (pausecounter == 0) pausemode = false;
		    if (pausemode == false) 
		    {
		     g.setColor(255,255,255);
		    	gameover = true;
			    finalmode = true;
			    g.setColor(255,255,255);
			    g.fillRect(0,0,getWidth(),208);
			    pausecounter=50;
			}
		}
		
		if (finalmode == true)
		{
			g.setColor(0,0,0);		
			
			g.drawString(langT[9],getWidth()/2,getHeight()/2-36,Graphics.HCENTER|Graphics.TOP);
			
			// Formats cash as money: 1234 gives 12.34 and 50 gives 0.50; the thousands and
			// ten-thousands digits appear only when cash is large enough.
			if (cash >= 0)
			{
				String s;
				s = langT[10]+" "+langT[4];
				
				if (cash >= 10000)   s =s + Integer.toString((cash/10000)%10);	         
				if (cash >= 1000)   s =s + Integer.toString((cash/1000)%10);	
				  
				s =s + Integer.toString((cash/100)%10);	
				s =s+".";	
				s =s + Integer.toString((cash/10)%10);	
				s =s + Integer.toString(cash%10);	
				s=s+langT[15];		
			
				g.drawString(s,getWidth()/2,getHeight()/2-24,Graphics.HCENTER|Graphics.TOP);
		 	
				g.drawString(langT[11],getWidth()/2,getHeight()/2,Graphics.HCENTER|Graphics.TOP);
				
				g.drawString(""+cash,getWidth()/2,getHeight()/2+12,Graphics.HCENTER|Graphics.TOP);
				
				// Reports the final cash as the score.
				score = cash;
			}
			if (paused == false)
			{
				
					if (finalmode == false)
					{
						drawreels=true;
						drawcash = true;
					}
				// When the final screen's 50 frames run out, flags reset and the listener is told
				// the game has ended.
				pausecounter=pausecounter-1;
				if (pausecounter == 0) finalmode = false;
				
				
				
				if (finalmode == false)
				{
			    	gameover = false;
			    	waitmode = false;
			    	CTRLEXIT = false;
			    	waitmode = false;
			    	finalmode = false;
					commandListener.commandAction(BSCanvas.GAME_ENDED, this);	
					
				}
			}
			
		}
		
		
		
		// Game logic only advances while not paused, and not while a message is scrolling.
		if (paused == false)
		{
			   if (scrollmode == false)
			   {
					gameControl(g);
				}
		
			   // With no plays and at least 0.20, wait mode moves to collect mode with the collect
			   // lamp flashing.
			   if (waitmode == true && plays == 0 && cash >= 20)
			   {
					waitmode = false;
					collectmode = true;
					collectflash = true;
					lcollect = false;
					collectcancel = true;
				}


		
			
		}
		
	    
		
		
		  // Paused overlay: a 90x40 box with the pause text centred across the screen.
		  if (paused) 
		{
			int boxwidth = 90;
			g.setColor(0x00f0ff);
			g.fillRect(getWidth()/2 - boxwidth/2,70,boxwidth,40);
			g.setColor(0x000000);
			g.drawString(langT[12],getWidth()/2,85,Graphics.HCENTER|Graphics.TOP);
			g.drawRect(getWidth()/2 - boxwidth/2,70,boxwidth,40);
		}
		
		
		 // Inputs are consumed every frame, even when no mode used them.
		 CTRLSPIN=false;
         CTRLHOLD1=false;
         CTRLHOLD2=false;
         CTRLHOLD3=false;
         CTRLCOLLECT=false;
         CTRLEXIT=false;
		 
    }
    	    
	/**
	 * Shows the given text as a scrolling message and whitens the corner area on the next paint.
	 */
	public void doStuff(String text)
	{

		scrolltext= text;										///current line of scrolled text
		scrollstart=20;
		scrollcurrent=100;
		scrollmode=true;
		clearnext=true;
		
	}	

	/**
	 * Resets lamps, holds and modes back to wait mode; cash, plays, reel positions and finalmode
	 * are left as they are.
	 */
	public void clearall()
	{
	
	 
	    lhold1=false;
		lhold2=false;
		lhold3=false;
		hold1flash=false;
		hold2flash=false;
		hold3flash=false;
		
		hold1=false;	//are the hold buttons pressed
		hold2=false;
		hold3=false;
		
		
		llo=false;
		lhi=false;    									
		
	
		lnudge1=false;  
		lnudge2=false;
		lnudge3=false;
   	   	nudge1flash=false;  
		nudge2flash=false;
		nudge3flash=false;
		
		collectcancel=true;                             //true shows the collect button, false the cancel button
		lstart=true;                                    //the start light                          
		startflash=false;
		
		lcollect=false;									//light on the Collect button
		lcancel=false;									//light on the cancel button
		collectflash=false;								//is the collect light flashing
    
		//modes:
		waitmode=true;                                   //waiting for play or cash out
		spinmode=false;									//currently spinning (no waiting for any button at this point)
		holdmode=false;									//choose which(if any) reels to hold
		collectmode=false;								//payment for play         
   		nudgemode=false;								//choose which(if any) reels to nudge
		rnudgemode=false;
   		scrollmode=false;								//scroll text
		hilomode=false;									//hi/lo
		pausemode=false;
	
		
		nudging=false;			
		collectflash = false;

		
		
	}
    

	
	/**
	 * Reads the first five bytes of record 1 as characters; a missing store or a shorter record
	 * throws, prints the error and leaves highscore unchanged.
	 */
	public void loadHighScore()
	{
		 try                          ///load high score from the record store
         {
              rs = RecordStore.openRecordStore(fileName, false);
              byte[] data = rs.getRecord(1);

              String tempstr=""+(char)data[0]+(char)data[1]+(char)data[2]+(char)data[3]+(char)data[4];
              highscore=tempstr;
              rs.closeRecordStore();     
        }
        
        catch (Exception e)                         ///didn't work
        {
			System.out.println(e.toString());
                       
        }

       System.gc();
	}
	
	/**
	 * Opens or creates the store, gives an empty store three one-byte records, then sets record 3
	 * to a single zero byte.
	 */
	public void clearSave()
	{
           System.gc();
                    
            try
            {
                rs = RecordStore.openRecordStore(fileName, true);//open store - create if necessary
               	if (rs.getNumRecords()<=0)              
                {
					rs.addRecord(new byte[] {0},0,1);
                	rs.addRecord(new byte[] {0},0,1);
               		rs.addRecord(new byte[] {0},0,1); 
          		}
                
                System.gc();
                
                byte[] data = new byte[1];
                data[0] = 0;	
                rs.setRecord(3,data,0,data.length);//clear record 3
                rs.closeRecordStore();                    //close store
             }
             
             
             catch (Exception e)
             {                                             ///failed the save
				System.out.println(e.toString());
             }
             
             System.gc();
		
	}

    /**
     * Reads eight ints in the order saveGame writes them, 32 bytes in all; shorter data throws
     * partway, keeping the values read so far, and the gauge is not set.
     */
    public void loadGame(byte[] data, Gauge g)
    {
    	try                          ///restore game state from saved data
         {
              
				ByteArrayInputStream baos1 = new ByteArrayInputStream(data);		
	            DataInputStream baos = new DataInputStream(baos1);
                cash = baos.readInt();
               
				reel1pos = baos.readInt();
				reel2pos = baos.readInt();
				reel3pos = baos.readInt();
				
				vertpos1 = baos.readInt();
				vertpos2 = baos.readInt();
				vertpos3 = baos.readInt();
				plays = baos.readInt();
				
				 baos.close();
                // Gauge is set to 100 only when every value was read.
                g.setValue(100);
            
        }
        
        catch (Exception e)                         ///didn't work
        {
                       
        }
    }
    
    /**
     * Writes cash, the three reel positions, the three vertical offsets and plays as eight ints,
     * 32 bytes; returns null if writing fails.
     */
    public byte[] saveGame(Gauge g)
    {  
    	byte [] tempdata=null;
    	
    	try
    	{
    		ByteArrayOutputStream baos = new ByteArrayOutputStream();
                DataOutputStream dos = new DataOutputStream(baos); 
                
                dos.writeInt(cash);
                      
                dos.writeInt(reel1pos);
                dos.writeInt(reel2pos);
                dos.writeInt(reel3pos);
                
                dos.writeInt(vertpos1);
                dos.writeInt(vertpos2);
                dos.writeInt(vertpos3);
                dos.writeInt(plays);
                	//save current cash etc
                tempdata=baos.toByteArray();      //save to tempdata to send back  
                dos.close();
                // Gauge is set to 100 only after the bytes are captured.
                g.setValue(100);
    	}	  
    	
    	
       	catch (Exception e)
       	{
       		 //failed
       	}
       	 
    	return tempdata;              //send data 		
    }  
	
	public void nextLevel(Gauge g)
	{
	}
    
    /**
     * Starts a new game with 3 plays and no cash: lamps and modes reset, then the canvas is shown.
     */
    public void startGame(int indx, Gauge g)
    { 
    	
	 
	    lnudge1=false;  
		lnudge2=false;
		lnudge3=false;
   	   	nudge1flash=false;  
		nudge2flash=false;
		nudge3flash=false;
		
		collectcancel=true;                             //true shows the collect button, false the cancel button
		lstart=true;                                    //the start light                          
		startflash=false;
		
		lcollect=false;									//light on the Collect button
		lcancel=false;									//light on the cancel button
		collectflash=false;								//is the collect light flashing
    
		//modes:
		waitmode=true;                                   //waiting for play or cash out
		spinmode=false;									//currently spinning (no waiting for any button at this point)
		holdmode=false;									//choose which(if any) reels to hold
		collectmode=false;								//payment for play         
   		nudgemode=false;								//choose which(if any) reels to nudge
		rnudgemode=false;
   		scrollmode=false;								//scroll text
		hilomode=false;									//hi/lo
		pausemode=false;
		finalmode=false;
		
		plays = 3;
		 cash = 0;
		waitmode = true;
		commandListener.commandAction(BSCanvas.DISPLAY_CANVAS, this);	 
    }
    


	
	/**
	 * Creates and starts a thread on first use or when the old one has ended; if a thread is still
	 * alive it only sets running again.
	 */
	public void start()
	{
		if (instance == null) 
		{
			instance = new Thread(this);			
			running=true;		
			instance.start();
		}
		       
		else if (running || instance.isAlive()) 
			{
				if (instance.isAlive()==true)
				{
			    	running=true;
				}
			}
		else ////  its not running, so start it
			{
			instance = new Thread(this);
			running=true;
			instance.start();
		}
	}	
		
		/**
		 * Only clears running.
		 */
		public void pause()
    {
		running=false;
	}	
	
	
	/**
	 * Drops the thread reference, so the next start creates a new thread.
	 */
	public void destroy()
	{
	     running=false;
		instance = null;
	}
	
	/**
	 * Pauses when the canvas is hidden.
	 */
	public void hideNotify()
	{
		pause();
	}
	
	/**
	 * Images are loaded on first show, since the running MIDlet is needed; every show forces a
	 * full redraw and starts the thread.
	 */
	public void showNotify()
	{
		if (background == null) loadImages();
		drawreels=true;
		drawcash=true;
		start();
	}
	
	/**
	 * Repaints about 15 times a second, every 66 ms, until paused becomes true; an interrupt only
	 * cuts one sleep short.
	 */
	public void run()
	{
		while (paused == false)
			try
        {
			    repaint();						      
          	    Thread.sleep(66);
        }

        catch (InterruptedException ie)
		{
		}
    }    
    
    
    
   
 
 }
