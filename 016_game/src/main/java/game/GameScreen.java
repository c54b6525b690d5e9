/*
 * Drives a racing game's menus and races from one background thread on a full-screen canvas. run
 * is a state machine on MENU: intro 10 (moved to 11 by paint), record loading 11, main menu 2,
 * help 3 and about 4, car choice 5 with slide states 51–54, track choice 6, race setup 7, racing
 * 0, unlock save 12 and best-lap name entry 14. Each pass turns Key flags into up, down and OK
 * events, updates the state, calls repaint and sleeps 80 ms. paint draws from the same MENU value
 * and counts frames. Progress, best laps and the sound flag persist through Store under one record
 * name, and menu images are freed before each race and reloaded after it.
 */
package game;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

//====================================================================================================================================================
// ##                                                                                    Gamescreen
//====================================================================================================================================================
class GameScreen extends GameCanvas implements Runnable {

    /**
     * One generator, made in the constructor and handed to every PlayGame, so all races draw from
     * the same sequence.
     */
    private Random random;
    /**
     * Owning midlet; its quit is called once the run loop ends.
     */
    game_2 midlet;
    /**
     * Screen size used for layout and passed to the font, the name keyboard and PlayGame; the
     * loading banner in paint repeats these values as literals.
     */
    private static final int SCREENWIDTH = 176;
    private static final int SCREENHEIGHT = 208;
    
    /**
     * Resting x of the car sprite on the car screen; both inward slide states end by snapping
     * iCarXPos to it, and loadGFX resets it there.
     */
    private static int iScooterX=12;   
	/**
	 * Resting x for iCar2XPos, set when the menu graphics load and when a slide in from the left
	 * settles.
	 */
	private static int iDriverX=34;   

    /**
     * Record store name shared by every Store opened here for the sound flag, the unlocked count
     * and the best laps.
     */
    private static final String RECNAME="farmy";     
    
    /**
     * One font instance, shared with the name keyboard and each PlayGame.
     */
    font myfont = new font(SCREENWIDTH, SCREENHEIGHT);
    //game settings

    Key key = new Key();

    /**
     * Counts paints that reach the end of paint; the intro timing and the twitching menu arrows
     * are derived from it.
     */
    int frames = 0; 
          
    /**
     * Bit shift for the menu background's fixed-point offset: 8 fractional bits, so 256 units move
     * the tiles one pixel.
     */
    private static int FIX = 8;
    
    /**
     * Name-entry widget for a new best lap; created lazily in state 14 and dropped once entry
     * finishes.
     */
    private Keyboard keyboard = null;

    
    

    /**
     * MENU is the screen state that run and paint switch on, starting at 10 for the intro; iMenu
     * is the highlighted main-menu item 0–5 and iAbout the page shown in help or about.
     */
    private int MENU = 10, iMenu = 0, iAbout;

    /**
     * Index 0–2 of the car shown, and the car that replaces it when a slide animation reaches its
     * turning point.
     */
    private int iCar = 0, iCarNext;
    /**
     * Top speed per car index, passed to PlayGame; the car screen shows it shifted right by two,
     * so 220 reads as 55.
     */
    private int[] iCarMaxSpeed = {175, 220, 250};
    /**
     * The DX values are per-pass speeds; each slide state changes them by 4 for the car and 3 for
     * the second position, so the sprite accelerates or brakes.
     */
    private int iCarXPos, iCar2XPos, iCarDX, iCar2DX;  //car for menu anim
    /**
     * Picks which x the slide states move: the car's while false, iCar2XPos while true; set true
     * when an inward slide settles.
     */
    private boolean bDriver;

    /**
     * Sound flag read by useSound at start, toggled by menu item 2 and passed to each PlayGame.
     */
    boolean bVibrate=true;
          
    /**
     * iTrack is the selected track 0–8; tracks with an index below iTrackUnBlocked (0–9) are
     * playable, and so are cars with an index up to iCarsUnblocked, which is always set to
     * iTrackUnBlocked/3.
     */
    private int iTrack = 0, iTrackUnBlocked = 0, iCarsUnblocked = 0;         
    /**
     * Current race; it is set in state 7 and set back to null when the race ends.
     */
    PlayGame playgame = null;    
    /**
     * Handshake with paint: run sets it and spins until paint has drawn the loading banner and
     * cleared it; volatile so the spinning thread sees the write made on the paint thread.
     */
    volatile boolean bDrawLoading;

    /**
     * While false, paint returns at once; run clears it while playgame or the menu images are
     * being replaced, so paint skips drawing during the swap.
     */
    boolean draw = false;

    /**
     * Best lap per track and the name of its holder; saved as 999 minus the time, so a 95 lap is
     * stored as score 904.
     */
    int iBestTime[]=new int[9];
    String sBestTime[]=new String[9];
    //menu music
    int iMenuMusic = 0;
    
    

    



//Gfx for the menus

    
    
    Image2 I2Back;
    Image2 I2Star;
    Image2 I2Wood;    

    Image2 I2Arrow;
    Image2 I2Cars;
    Image2 I2Circuits;    
    Image2 I2Environments;    

    Image2 I2Logo;    

    int iStarx,iStary,iStarn=5;
    
    /**
     * False after deLoadGFX; the next menu paint then calls loadGFX itself.
     */
    boolean bMenuGFXLoaded = false;

	/**
	 * One single-line entry per main-menu item, indexed by iMenu; entry 2 is the music toggle.
	 */
	String sMenu[][] = {
                        {"Arcade"},
                        {"TimeTrial"},
                        {"Options"},
						{"Help"},
                        {"About"},
                        {"Quit"}};	

    /**
     * Four help pages of up to four lines, shown for iAbout 0–3.
     */
    String sHelp[][] = { //17chars
                        {"Drive fast", "Watch out for", "objects and", "others"},
                        {"Unlock races ", "for timetrial by", "finishing them in", "the arcade mode"},
                        {"each 3 laps", "unlocked unlocks", "a new competitor"},
                        {"Arcade mode", "go as far", "as you can"}
								};
    /**
     * Four about pages, paged in the same way as help.
     */
    String sAbout[][] = {
						{"Credits", "", "Lead Developper", "Jon Brandt"},
						{"Credits", "", "Lead Designer", "Paul Renner"},
                        {"Credits", "", "Project Manager", "Anna Vogt"},
						{"FarmRacing", "is the exclusive", "property of", " Acme Games 2004"}
						};
    String sMenuTitle[] = {
                        "MENU",
						"HELP",
                        "ABOUT",
                        "  CHOOSE ",
                        "CHOOSE TRACK"
                        };
    
	
    /**
     * Indexed by iTrack/3, so tracks 0–2 read EASY, 3–5 MEDIUM and 6–8 HARD.
     */
    String sTrackDifficulty[] = {
                        "EASY",
						"MEDIUM",
                        "HARD"
                        };
    /**
     * Nine track names indexed by iTrack, shown on the loading banner and handed to PlayGame.
     */
    String sLapName[] = {
                        "Barn Race",
						"Chicken Race",
                        "Tractor Move",
                        "MudRace",
						"Countryside",
                        "Slidy",
						"Up n down",
                        "Jumpy",
                        "Hardest harvest"
                        };

		/**
		 * Menu background offset in fixed point (FIX bits) and its velocity; drawMenuBack pulls
		 * the offset back toward zero, so the tiles sway back and forth.
		 */
		int iMenuFloatX=0;
        int iMenuFloatY=0;
        int iMenuFloatDX=900;
        int iMenuFloatDY=747;
        
//====================================================================================================================================================
// ##                                                                         Gamescreen                  .GameScreen(game_2 midlet)
//====================================================================================================================================================
//
//  Constructor
//----------------------------------------------------------------------------------------------------------------------------------------------------

    public GameScreen(game_2 midlet ) {
        // false keeps the keyPressed and keyReleased callbacks coming, which is the only way Key
        // receives input.
        super(false);

        setFullScreenMode(true);

//keep the application

        this.midlet = midlet;

    //random generator
        
        
        random=new Random();

        // The run loop starts on its own thread here, after random and midlet are set, because run
        // uses both.
        new Thread(this).start();
    }

//====================================================================================================================================================
// ##                                                                         GAMESCREEN                       keyPressed(int keyCode)
//====================================================================================================================================================
// whenever a key is pressed, activates the key method
//----------------------------------------------------------------------------------------------------------------------------------------------------

    public void keyPressed(int keyCode) {
        // Only records the key in Key; run polls those flags on each pass.
        key.keyPressed(keyCode);
    }

//====================================================================================================================================================
// ##                                                                         GAMESCREEN                       keyReleased(int keyCode)
//====================================================================================================================================================
// whenever a key is released, activates the key method
//----------------------------------------------------------------------------------------------------------------------------------------------------

    public void keyReleased(int keyCode) {
        key.keyReleased(keyCode);
    }


    /**
     * Returns true for a stored '1'. When no record exists yet it writes one and returns true, and
     * for any other stored value it returns false.
     */
    boolean useSound(){
        String tab[];
        // A fresh Store for each call, released and collected right after reading.
        Store store=new Store (RECNAME);
            tab = store.getRecord("sound");
        store = null;
        System.gc();
        if (tab!=null && tab[0].charAt(0)=='1') {
            return true;
        }
        else //no record yet: sound on by default
        {
            if (tab==null) {
				saveUseSound(true);
				return true;
			};
        }
        return false;
    }   

	/**
	 * Persists the flag as the one-character record "1" or "0" that useSound reads.
	 */
	void saveUseSound(boolean isUsed){
            Store store=new Store (RECNAME);
        if (isUsed) {
            store.saveRecord("sound", "1"); 	
		} else {
			store.saveRecord("sound", "0");
		}
        
		store = null;
        System.gc();
    }
    

//*************KERNEL************************************************************************************************************************************
//====================================================================================================================================================
// ##                                                                         GAMESCREEN                       run()
//====================================================================================================================================================
//  The main method with the kernel of the program
//----------------------------------------------------------------------------------------------------------------------------------------------------

    public void run() {
    	// Cleared only by the Quit menu item; the loop then exits and the midlet quits.
    	boolean bRun = true;

        int iPlayMusic = 0;

        // The sound setting is read once here; after that only the menu toggle changes it.
        bVibrate=useSound();

		draw = true;

        //MENU 10 is the intro

        //MENU represents the current page, menu item in iMenu
        //MENU 0 is when the player is driving on a track
        //2 is seeing the menu with items
                    //subscreens: 3 help, 4 about
        //5 is choosing a car
        //6 choosing a track
                
    boolean bPressedOK=false,bPressedUp=false,bPressedDown=false;
        // Set by the main-menu choice. Arcade always starts on track 0 and time trial uses the
        // chosen track, and the two modes are handled differently when a race ends.
        boolean bArcade = true;
        
        while (bRun) {
        //if in menu



            //if you are driving a car and time is up, end game         
            if (MENU==0) {

        
                // Each call advances the race one step; false means the race is over and the menu
                // must be restored.
                if (playgame.run() == false) {
                                                                   


                    if (true) {

                        // Starts a countdown of 10 menu passes, after which startMenuMusic is
                        // called.
                        iMenuMusic = 10;
                        
                        // Stop painting and give any paint in progress time to finish before the
                        // race object is released.
                        draw = false;                 
                        sleep(30);                             
                        
                        if (bArcade) {
                            
                            // No new progress if the level reached is at most one past the
                            // unlocked count. For example, with 3 unlocked, reaching level 4
                            // changes nothing, while reaching level 6 unlocks 5 tracks and car 1
                            // (5/3).
                            if (playgame.level <= iTrackUnBlocked + 1 && !playgame.bDoneLevel9) {
                                MENU = 2;
                                draw = true;
                            } else {
                                // Finishing level 9 unlocks all nine tracks, and with 9/3 = 3
                                // every car index 0–2.
                                if (playgame.bDoneLevel9)
                                    iTrackUnBlocked = 9;
                                else
                                    iTrackUnBlocked = playgame.level - 1;
                                iCarsUnblocked = iTrackUnBlocked/3;             
                                int iBlock = 0;
                                // State 12 runs later in this same pass and saves the new count.
                                MENU = 12;  //unblock message
                                draw = true;
                            }
                            
                            // The race and its crng are dropped and collected before the menu
                            // images load, so the race's memory is freed first.
                            playgame.crng = null;
                            System.gc();
                            playgame = null;
                            System.gc();

                            loadGFX();
    
                        }
                        else {
                            //look if newgame record is here
                            int iTime = playgame.crng.iBestLap;


                            playgame.crng = null;
                            System.gc();
                            playgame = null;
                            System.gc();
    
                            loadGFX();  
                            // A lap counts as a record only if it is positive and below the stored
                            // time. For example, a stored 120 and a new 95 store 95 and open name
                            // entry.
                            if (iBestTime[iTrack] > iTime && iTime > 0) {
                                iBestTime[iTrack] = iTime;
                                MENU = 14;
                            } else {
								// Clears digit and left/right flags still set from driving, so
								// they don't move the track selection on the first pass back.
								for (int iK=0; iK <9; iK++) {
							           	key.key_num [iK] = false;
								}
    							key.left=false;
        						key.right=false;

                                MENU = 6;
                            }
        
                            draw = true;
                        }
                    }

                }
            } else {
                if (iMenuMusic > 0) {
                    iMenuMusic--;
                    if (iMenuMusic == 0) {
                        startMenuMusic();
                    }
                }
            }

            // Saves the unlocked count as one digit character, so 5 becomes "5"; state 11 converts
            // it back.
            if (MENU==12) {
                //sauvegarder ce résultat
                Store store=new Store (RECNAME);
                store.saveRecord("lapsdone",""+((char)(iTrackUnBlocked+'0')));
			    store = null;
        		System.gc();

                // Returns to the main menu in the same pass.
                MENU=2; //back to menu
            }

            if (MENU==14) {
                // Built on the first pass in state 14 and reused until its run returns false,
                // which ends name entry.
                if (keyboard==null)
                    keyboard = new Keyboard(SCREENWIDTH,
                                                SCREENHEIGHT,
                                                20,60,
                                                158, 147, 47, 154,
												key, "", 3, myfont);
                if (keyboard.run() == false) {
                    draw=false;              
                    String sNom = keyboard.name;
                    keyboard = null;
                    System.gc();
                    // The name goes to the track whose time was just recorded.
                    sBestTime[iTrack]=sNom;

                    Store store=new Store (RECNAME);    

					// All nine entries are rewritten, each as 999 minus the time, so a shorter lap
					// gives a higher score; state 11 reverses this.
					for (int iK=0; iK <9; iK++) {
						store.iHiscoreScore[iK]=999-iBestTime[iK];
                   		store.sHiscorePseudo[iK]=sBestTime[iK];
    	            }

					store.saveHiscores(); //sauve

    			   	store = null;
        			System.gc();

                  	
					MENU = 6;
                    // Drops any pending OK, so it can't confirm a track on arrival in state 6.
                    bPressedOK = false;
                    draw = true;
                }            

            }


//====================================================================================================================================================
// ##                                                                         GAMESCREEN                           menu inputs
//====================================================================================================================================================
//  gets inputs for the menu commands
//----------------------------------------------------------------------------------------------------------------------------------------------------

            if (MENU > 0 ) {
                // Up and down are one-shot per pass, while bPressedOK stays set until some state
                // consumes it.
                bPressedUp=false;
                bPressedDown=false;                

                // Left-column digits 1, 4, 7 or left count as up. The flags are cleared here, so a
                // held key gives one step rather than one per pass.
                if (key.key_num [1] || key.key_num [4] || key.key_num [7]  
                    ||  key.left) {
                	key.key_num [1]=false;
                	key.key_num [4]=false;
                	key.key_num [7]=false;
                    key.left=false;

                    bPressedUp=true;
                }

                //check if key pressed

                if (key.key_num [3] || key.key_num [6] || key.key_num [9]
                    || key.right) {
                    // Right-column digits 3, 6, 9 or right count as down, again cleared so each
                    // press steps once.
                    key.key_num [3]=false;
                    key.key_num [6]=false;
                    key.key_num [9]=false;
    				key.right=false;

                    bPressedDown=true;
                }
                    
                // menu_left or digit 5 confirms.
                if (key.menu_left || key.key_num [5]) {
                    bPressedOK=true;
                    key.menu_left=false;
                    key.key_num [5]=false;
                }
            }


//*****************MENU**********************************************************************************************************************************
//====================================================================================================================================================
// ##                                                                         GAMESCREEN                              Help Method
//====================================================================================================================================================
//----------------------------------------------------------------------------------------------------------------------------------------------------

            
            if (MENU == 3) { //help
                // Each OK shows the next page; after the fourth page it returns to the main menu.
                if (bPressedOK) {
					bPressedOK = false;
                    iAbout++;
                    if (iAbout == 4) MENU = 2;
                }                  
            }




//====================================================================================================================================================
// ##                                                                         GAMESCREEN                              About Method
//====================================================================================================================================================
//----------------------------------------------------------------------------------------------------------------------------------------------------

            
            if (MENU == 4) { //about
                if (bPressedOK) {
					bPressedOK = false;
                    iAbout++;
                    if (iAbout == 4) MENU = 2;
                }                  
            }

//====================================================================================================================================================
// ##                                                                         GAMESCREEN                              Menu Method
//====================================================================================================================================================
//----------------------------------------------------------------------------------------------------------------------------------------------------

            



            if (MENU == 2) {//in menu screen

                // Up wraps from 0 to 5. Moving up from 3 lands on 1 and moving down from 1 lands
                // on 3, so navigation steps over item 2.
                if (bPressedUp)
                  {
                    iMenu--;
                    if (iMenu == -1) iMenu = 5;
                    if (iMenu == 2) iMenu--;
                  }
                if (bPressedDown)
                  {
                    iMenu++;
                    if (iMenu == 6) iMenu = 0;
                    if (iMenu == 2) iMenu++;

                  }
                // Arcade and time trial both go to car choice and differ only in bArcade. iAbout
                // is reset so help and about open on their first page.
                if (bPressedOK)
                  {
                    if (iMenu == 0) 
                    {
                        bArcade=true;
                        MENU= 5; //car
                    }
                    if (iMenu == 1) 
                    {
                        bArcade = false;
                        MENU= 5; // car
                    }
                    if (iMenu == 2) //switch music on off
                    {
                        bVibrate=!bVibrate;
                        saveUseSound(bVibrate);
                    }
                    if (iMenu == 3) MENU= 3; //help
                    if (iMenu == 4) MENU= 4; //about
                    if (iMenu == 5) bRun = false;
                    iAbout = 0; //first page of help/about
                    bPressedOK = false;
                  }
            }




//====================================================================================================================================================
// ##                                                                         GAMESCREEN                              Choixcar
//====================================================================================================================================================
//----------------------------------------------------------------------------------------------------------------------------------------------------

            if (MENU == 5) {//choose car screen                
                // Up slides the current car out to the left and brings in the next index, wrapping
                // 2 to 0.
                if (bPressedUp) //navigate to next car, cycling
                  {
                    iCarNext = iCar + 1;
                    bDriver = false;
                    if (iCarNext == 3) iCarNext = 0;
                    //set motion
                    bDriver = false;
                    // Starting at -5, state 51 first moves the car 5 px right, then 1 px right,
                    // then left by 3, 7 and 11 px as the speed grows by 4 each pass.
                    iCarDX = -5;
                    iCar2DX = -5;                    
                    MENU= 51;
                  }
                // Down slides the current car out to the right and brings in the previous index,
                // wrapping 0 to 2.
                if (bPressedDown) //navigate to previous car, cycling
                  {
                    iCarNext = iCar - 1;
                    bDriver = false;
                    if (iCarNext == -1) iCarNext = 2;
                    //set motion
                    bDriver = false;
                    iCarDX = -5;
                    iCar2DX = -5;                    
                    MENU= 53;
                  }
                // Only an unlocked car can be confirmed; arcade skips track choice and goes
                // straight to race setup.
                if (bPressedOK  && iCar<=iCarsUnblocked) //now choose circuit
                {
                	if (bArcade) {
						MENU= 7;
                    } else {
						MENU= 6;
				    }
 
                } 
                // OK is dropped even when the car is locked, so that press isn't kept for a later
                // screen.
                bPressedOK = false;


                // The right soft key returns to the main menu.
                if (key.menu_right) {
	                key.menu_right = false;
                    MENU=2; //menu with arrow
                
                } 

              }     


//====================================================================================================================================================
// ##                                                                         GAMESCREEN                              choixcar
//====================================================================================================================================================
//----------------------------------------------------------------------------------------------------------------------------------------------------
            if (MENU == 51) { //move out to the left
                    // bDriver is false on entry, so the car's position is what moves here.
                    if (bDriver == false) {
                        //move car on DX
                        iCarXPos -= iCarDX;
                        iCarDX = iCarDX + 4;
                    } else {
                        iCar2XPos -= iCar2DX;
                        iCar2DX = iCar2DX + 3;
                    }
                    // Once the car's right edge passes x 0, it is replaced by the next car at the
                    // right screen edge, which keeps the speed reached so far.
                    if (iCarXPos + I2Cars.dx < 0) {
                        bDriver = true;  //driver
                        iCar = iCarNext;
                        iCarXPos = SCREENWIDTH;
                        iCar2XPos = iCarXPos;
                        bDriver = false;

                        MENU = 52; //then move
                    }
            }
//====================================================================================================================================================
// ##                                                                         GAMESCREEN                              choixcar
//====================================================================================================================================================
//----------------------------------------------------------------------------------------------------------------------------------------------------
			if (MENU == 52) {//car enters driver view
                    // The incoming car keeps moving left while its speed drops by 4 each pass.
                    if (bDriver == false) {
                        //move car on DX
                        iCarXPos -= iCarDX;
                        iCarDX -= 4;
                    } else {
                        iCar2XPos -= iCar2DX;
                        iCar2DX -= 3;
                    }
                    //if car is on driver position

                    if (iCarXPos  < iScooterX) {

                        // Snap to the rest position, since the last step can overshoot it.
                        iCarXPos = iScooterX;	//driver center
                        bDriver = true;  //driver center

                        MENU = 5;	  	  //then show choose car
                    }
            }

//====================================================================================================================================================
// ##                                                                         GAMESCREEN                              choixcar
//====================================================================================================================================================
//----------------------------------------------------------------------------------------------------------------------------------------------------
            if (MENU == 53) { //move from left to right
                    // Mirror of state 51: with the speed starting at -5, the car first moves 5 px
                    // left, then 1 px left, then right by 3, 7 and 11 px.
                    if (bDriver == false) {
                        //move car on DX
                        iCarXPos += iCarDX;
                        iCarDX = iCarDX + 4;
                    } else {
                        iCar2XPos += iCar2DX;
                        iCar2DX = iCar2DX + 3;
                    }
                    //if car left the screen
                    if (iCarXPos > SCREENWIDTH ) {
                        bDriver = true;  //driver
                        iCar = iCarNext;
                        // The next car starts one frame width off the left edge.
                        iCarXPos = -I2Cars.dx;
                        iCar2XPos = iCarXPos;
                        bDriver = false;

                        MENU = 54; //then move
                    }
            }
//====================================================================================================================================================
// ##                                                                         GAMESCREEN                              choixcar
//====================================================================================================================================================
//----------------------------------------------------------------------------------------------------------------------------------------------------
			if (MENU == 54) { //car center
                    // The car enters from the left, braking by 4 each pass, and settles once it
                    // passes iScooterX.
                    if (bDriver == false) {
                        //move car on DX
                        iCarXPos += iCarDX;
                        iCarDX -= 4;
                    } else {
                        iCar2XPos += iCar2DX;
                        iCar2DX -= 3;
                    }
                    //if car is on driver position

                    if (iCarXPos  > iScooterX) {

                        iCarXPos = iScooterX;	//driver center
                        bDriver = true;  //driver center
                        iCar2XPos = iDriverX;
                        MENU = 5;	  	  //then show choose car
                    }
            }

//====================================================================================================================================================
// ##                                                                         GAMESCREEN                              choose track
//====================================================================================================================================================
//----------------------------------------------------------------------------------------------------------------------------------------------------

            if (MENU == 6) { //show circuit select screen
                // Tracks wrap around 0–8 in both directions.
                if (bPressedUp) //navigate to previous track, cycling
                {
                    iTrack--;
                    if (iTrack == -1) iTrack = 8;
                }
                if (bPressedDown) //navigate to next track, cycling
                {
                    iTrack++;
                    if (iTrack == 9) iTrack = 0;
                }
                // Only a track below iTrackUnBlocked starts; with 3 unlocked that means tracks
                // 0–2.
                if (bPressedOK  && iTrack < iTrackUnBlocked) //start the race
                {
                	MENU= 7;
                } 
                bPressedOK = false;


            	// The right soft key goes back to car choice.
            	if (key.menu_right) {
	                key.menu_right = false;
                    MENU=5; //menu with arrow
                } 


            }




        	// Both modes show the loading banner, free the menu images and build the race. Arcade
        	// forces track 0 so the banner names the track it starts on.
        	if (MENU == 7) {	//before play
                if (bArcade) {
                    iTrack =0;
					bDrawLoading = true;
                    // Spins until paint clears bDrawLoading, so the banner is on screen before the
                    // slow loading begins.
                    repaint(); while (bDrawLoading) {};

                    // Menu images are freed before the race allocates its own.
                    deLoadGFX();
                    
                    // The mode flag and the first level differ between modes: arcade starts at
                    // level 1 and time trial at iTrack + 1. The car is passed as iCar + 1.
                    playgame = new PlayGame(SCREENWIDTH, SCREENHEIGHT,
                                                  random, myfont, key,
                                                  true,
                                                  1, iCar + 1, 10, 5,
                                                  iCarMaxSpeed[iCar], 18, 20, 9,
                                                  sLapName, bVibrate);
                    MENU = 0; //starts
                    draw = true;

                 } else {

					bDrawLoading = true;
					repaint(); while (bDrawLoading) {};

                    deLoadGFX();

					playgame = new PlayGame(SCREENWIDTH, SCREENHEIGHT,
                                        random, myfont, key, 
                                        false,
                                        iTrack + 1, iCar + 1, 10, 5,
                                        iCarMaxSpeed[iCar], 18, 20, 9,
                                        sLapName, bVibrate);
                    MENU = 0; //starts
                    draw = true;
				}
            }
//====================================================================================================================================================
// ##                                                                         GAMESCREEN                              load records
//====================================================================================================================================================
//----------------------------------------------------------------------------------------------------------------------------------------------------

        	if (MENU == 11) { //after intro: load records
            	// Entered once after the intro; loads best laps and the unlocked count, then arms
            	// the menu-music countdown.
            	Store store=new Store (RECNAME);    

				store.loadHiscores();

            	for (int iK=0; iK <9; iK++) {
					// Inverse of the save in state 14: a stored score of 904 gives a time of 95.
					iBestTime[iK]=999-store.iHiscoreScore[iK];
                    sBestTime[iK]=store.sHiscorePseudo[iK];
                }
             

                //load # of laps unblocked
                String tab[]=store.getRecord("lapsdone");
                // On first run there is no record, so "0" is stored and the initial 0 stays.
                // Otherwise the digit character is converted, so '5' becomes 5.
                if (tab==null) store.saveRecord("lapsdone","0");
                else
                    iTrackUnBlocked=tab[0].charAt(0)-'0';
                // 0–2 tracks unlock car 0 only, 3–5 add car 1, and 6 or more unlock all three.
                iCarsUnblocked=iTrackUnBlocked/3;

                MENU=2; //back to menu



            	store = null;
        		System.gc();
                		//start music
                 iMenuMusic=10;
            }    //records
            

            
//****************FILO LOOP************************************************************************************************************************
//====================================================================================================================================================
// ##                                                                         GAMESCREEN                              run()--Game Loop
//====================================================================================================================================================
//  Main loop, called each frame
//----------------------------------------------------------------------------------------------------------------------------------------------------

            repaint();
            // Each pass waits 80 ms on top of its own work, which paces both the menus and the
            // race.
            sleep(80);

        }
		midlet.quit();
    }


	/**
	 * Called from run when the iMenuMusic countdown reaches zero; it keeps the count at zero, so
	 * it isn't called again until run re-arms it.
	 */
	void startMenuMusic(){
        iMenuMusic = 0;
         
	}
//*******************GFX LOADING*******************************************************************************************************************
//
//----------------------------------------------------------------------------------------------------------------------------------------------------

    
    void loadGFX() {
        
        // The two numbers after each path are frame columns and rows, and true loads the image at
        // once.
        I2Back = new Image2("/gfx/menu_bg.png", 1, 1,true);
        I2Wood = new Image2("/gfx/menu_backscreen.png", 1, 1,true);

        
        // Arrow sheet with 2 frames, drawn at the left and right edges; car sheet with one frame
        // per car index.
        I2Arrow  = new Image2("/gfx/menu_arrow.png", 2, 1,true);
        I2Cars  = new Image2("/gfx/menu_cars.png", 3, 1,true);
       
        // One circuit frame per track, and five environment frames that paint picks by iTrack % 5.
        I2Circuits =  new Image2("/gfx/circuits.png", 9, 1,true);
        //isnt it in circuits? :-)    
        I2Environments = new Image2("/gfx/environements.png", 5, 1,true);

        I2Logo =  new Image2("/gfx/menu_logo.png", 1, 1,true);

        // Cars start at their rest positions whenever the menu graphics reload.
        iCarXPos=iScooterX;
        iCar2XPos=iDriverX;
        	
        System.gc();    
        // Tells paint the images exist, so it stops calling loadGFX.
        bMenuGFXLoaded=true;
		sleep(30);

        //menu loaded
    }

    
    void deLoadGFX() {
		// Stops paint and waits, so no paint is using the images when they are dropped.
		draw = false;
        sleep(30);    
        I2Back=null;
        I2Star=null;
        I2Arrow=null;
        I2Cars=null;
        I2Circuits=null;
        I2Environments=null;
        I2Logo=null;
        // The next menu paint reloads everything through loadGFX.
        bMenuGFXLoaded=false;
        System.gc();    
    }

//***************************PAINT________________________________________________________________________________________________________________
//====================================================================================================================================================
// ##                                                                         GAMESCREEN                              void paint(Graphics g)
//====================================================================================================================================================
//  Paints the whole screen
//----------------------------------------------------------------------------------------------------------------------------------------------------

    public void paint(Graphics g) {
      // Nothing is drawn while run is swapping resources or while the race asks to skip painting.
      if (draw == false) return;
	  if (playgame!=null && playgame.draw==false) return;
 
		// Loading banner: a light band with dark borders across the screen, holding the selected
		// track name. Clearing bDrawLoading releases run's wait, and this paint doesn't count
		// toward frames.
		if (bDrawLoading) {
            g.setClip(0,0,176,208);
			g.setColor(228,228,228);
            int iY = 119;
        
    	    g.fillRect(0,iY-3,176,font.CHARYSIZE+3+4);
            g.setColor(40,40,40);
			g.drawLine(0,iY-3,176,iY-3);
    	    g.drawLine(0,iY+font.CHARYSIZE+3,176,iY+font.CHARYSIZE+3);

            myfont.printMiddle(g,iY, "" + sLapName[iTrack] );

			bDrawLoading = false;return;
		}

		// During a race PlayGame draws the whole screen.
		if (MENU == 0) { //level running
            if (playgame != null) playgame.paint(g);
        } else
        if (MENU == 10) { //intro
            // The first paint shows one splash image and paint 25 shows the title image, then
            // state 11 lets run load records; neither image object is kept.
            if( frames == 0 ) {
                new Image2("/gfx/mediaplazza.png", 1, 1,true).draw(g,28,60);
                System.gc();    
            }

            if (frames == 25 ) {
                new Image2("/gfx/introscreen.png", 1, 1,true).draw(g,0,0);
  			  	System.gc();
          		MENU = 11; //intro
            }
        } else if ( MENU >= 10 && MENU <= 50)  //menu
        {
			 
			// States 11 to 50 draw nothing here except 14, which shows the name keyboard over the
			// moving background.
			if (MENU == 14) { //keyboard
            	if (keyboard != null) {
                    drawMenuBack(g);
                    //refresh keyboard
                    keyboard.paint(g);
                }
                 } 
        } else { //menu 
                // After a race the images are gone; this paint reloads them and draws nothing
                // else.
                if (!bMenuGFXLoaded) {loadGFX();return;}
            
        
                drawMenuBack(g);
            
            // (frames>>2)&1 flips every four paints (0 for frames 0–3, 1 for 4–7), so both arrows
            // nudge 1 px toward the centre and back.
            if (MENU == 2 || MENU == 5 || MENU == 6) { //arrows
                I2Arrow.drawFrame( g,1+((frames>>2)&1),100,1 );
                I2Arrow.drawFrame( g,SCREENWIDTH - I2Arrow.dx - 1 - ((frames>>2)&1),99,0);
            } 


            if (MENU == 5 ||( MENU >= 51 && MENU <= 54) ) { //car menu
                // The car stands at the bottom: y works out to SCREENHEIGHT minus the frame height
                // minus 6.
                I2Cars.drawFrame( g, iCarXPos, SCREENHEIGHT - ((1*I2Cars.dy)>>0)+1-7 , iCar);


                // Only while the car is still. Car 1's label is raised 60 px to y 81, and the
                // speed shown is the stored one divided by 4, so 250 shows 62.
                if (MENU == 5) { //choose sur car screen (!= avec movement)
                	int iY=141;
                	if (iCar==1) iY-=60;
	                    if (iCar <= iCarsUnblocked)
    		                myfont.print(g,32,iY,"MAXSPEED " + (iCarMaxSpeed[iCar]>>2));
        	            else
            	            myfont.print(g,32,iY,"  LOCKED");
                }
            } 

			if ((MENU > 1 && MENU<7) || (MENU >50)) {
        	}

            	// OK appears unless the current track or car is locked; in the slide states the
            	// car's lock decides. On main-menu item 2 it reads CHANGE instead.
            	if ((MENU!=6 || iTrackUnBlocked > iTrack) && ((MENU!=5 && MENU < 50) || iCar<=iCarsUnblocked)) {//if selected and unblocked display going on.
                    if (MENU == 2 && iMenu == 2) {
						myfont.print(g,1,-6,"CHANGE",32);
                    } else 
						myfont.print(g,1,-6,"OK",32);
				}


            	// BACK labels the screens where the right soft key goes back: car choice, track
            	// choice and the slides.
            	if (MENU==5 || MENU==6 || MENU >50)
              		myfont.print(g,-2,-6,"BACK",8 | 0x20);

 			// The current main-menu item, plus the music state when item 2 is highlighted.
 			if (MENU == 2) {
            	myfont.print(g,sMenu[iMenu],5);
            	if  (iMenu==2) {
					if (bVibrate) 
						myfont.printMiddle(g,123,"Music On");
						else
						myfont.printMiddle(g,123,"Music Off");

				}
        	}

			if (MENU == 3) {
				myfont.print(g,sHelp[iAbout],0);          
            }

            if (MENU == 4) {
                myfont.print(g,sAbout[iAbout],0);          
        	}


            // Track screen: environment frame iTrack % 5 and circuit frame iTrack; track 7, for
            // example, uses environment 2 and reads HARD.
            if (MENU == 6) {
				int iX=105;
                int iY=60;
                int iDX=32;
                int iDY=32;

                int iEnv=iTrack%5;

                I2Environments.drawFrame(g,31,60,iEnv);

				I2Circuits.drawFrame(g,iX,iY,iTrack);
                // A locked track gets a red cross over a 32 px square at the circuit image's
                // corner; an unlocked one shows its best lap and holder.
                if (iTrackUnBlocked <= iTrack) {
                    g.setColor(192,0,0);
    	        	g.drawLine(iX,iY,iX+iDX,iY+iDY);
        	        g.drawLine(iX,iY+iDY,iX+iDX,iY);
					myfont.print(g,30,133,"   LOCKED");
                } else {
   	                myfont.print(g,30,133,"fastest lap");
                    myfont.print(g,34,151,iBestTime[iTrack]+" by "+sBestTime[iTrack]);
                }

                myfont.print(g,104,106,sTrackDifficulty[iTrack/3]);

        	}
		}
    
		// Counts only paints that reach this point, not skipped, banner or graphics-reload paints.
		frames++;
    }



    /**
     * Called once per menu paint, so the sway speed follows the paint rate.
     */
    void drawMenuBack(Graphics g) {
        //bouger le back

        
        iMenuFloatX+=iMenuFloatDX;
        iMenuFloatY+=iMenuFloatDY;
        // Spring step: each velocity drops by its offset shifted right by 7 (x) or 6 (y). On the
        // first call X goes 0 to 900 and DX becomes 893, while Y goes to 747 and DY becomes 736.
        iMenuFloatDX-=iMenuFloatX>>7;
        iMenuFloatDY-=iMenuFloatY>>6;

        // Pixel offset within one tile. Java % keeps the sign, so it ranges from minus one tile
        // size plus one up to one tile size minus one.
        int iX=(iMenuFloatX>>FIX)%I2Back.dx;
        int iY=(iMenuFloatY>>FIX)%I2Back.dy;


        // Tiles start one tile before the offset and cover 4 rows and 5 columns.
        for (int iK=-1;iK<3;iK++) {
	    	for (int iL=-1;iL<4;iL++) {

    	        I2Back.draw(g,iL*I2Back.dx+iX,iK*I2Back.dy+iY);
		 	}
		}

        // Logo centred horizontally 3 px from the top; the wood strip sits flush with the bottom.
        I2Logo.draw(g,(SCREENWIDTH-I2Logo.dx)>>1,3);

        I2Wood.draw(g,0,SCREENHEIGHT-I2Wood.dy);
    }

//*************SLEEEP_________________________________________________________________________________________________________________________________
//====================================================================================================================================================
// ##                                                                         GAMESCREEN                              void sleep(int k)
//====================================================================================================================================================
//  Makes the game wait k milliseconds
//----------------------------------------------------------------------------------------------------------------------------------------------------

    public void sleep(int k) {
        // An interrupt just ends the wait early.
        try {
            Thread.sleep(k);
        } catch (InterruptedException e) {
        }
    }

}
