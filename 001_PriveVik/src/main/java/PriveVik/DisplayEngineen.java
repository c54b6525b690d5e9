/*
 * Runs a falling-column fruit-matching game on a MIDP canvas. It draws every screen into an
 * off-screen image and copies that image to the display. A piece of three stacked fruit cells
 * drops through a 7-by-16 grid, moved by tick and by key presses through CheckIfHitGroundNUpdate
 * and MoveToCell. When the piece lands, bNeedCheck makes the next tick call CountColumns
 * repeatedly; that scan flood-fills same-fruit groups, scores groups of three or more and
 * collapses them with ElimiateCombos. The integer iState chooses what drawCanvas paints and how
 * HandleKeyPressed reacts, and most methods are synchronized on this canvas because the tick, key
 * and repaint paths share the grid and its flags.
 */
package PriveVik;

import com.nokia.mid.sound.Sound;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Holds the whole game: the cell grid, the single falling piece, score and level, the high-score
 * table and the screen state machine. Instance fields are read and written by tick, drawCanvas and
 * the key handlers alike, so a change in one path must keep the others' conventions, such as -1
 * meaning an empty cell and action code 1 meaning a cell marked for removal.
 */
public class DisplayEngineen extends AnimatedFullCanvas
{
	/* Logo Related Stuff */
	public static int  iLogoTimeCounter=0;
	/* Drawing Or Printing Related Stuff Starts */
	public Graphics GBuffer;			// Graphics Buffer
	/**
	 * All screens are drawn into BImage through GBuffer. Both are screen-sized and built in the
	 * constructor, and drawCanvas copies BImage to the real Graphics as its last step.
	 */
	public Image    BImage;			// Back Image Buffer
/**
 * Accompaniment Related Stuff Starts
 */
    // Accompaniment
    public Sound S;                      /* Synthesized Sound Accompaniment */
    /* note frequencies (Hz) used with the Sound(frequency,duration) tones */
    public static final int G2=1568;
    public static final int B3=1976;
    public static final int D3=2349;
    public static final int G3=3136;
    /**
     * Four tones played one per frame of the combo animation, indexed by iAnimationCounter 0..3;
     * GenColumns also plays entry 0 when a new piece appears.
     */
    public int[] iAryCombo1;
    /* Drawing Or Printing Related Stuff Ends */
/**
 * Font Related Stuff Starts
 */
	public static Font F_PROPORTIONAL_BOLD_LARGE=Font.getFont(Font.FACE_PROPORTIONAL,Font.STYLE_BOLD,Font.SIZE_LARGE);
	public static Font F_PROPORTIONAL_BOLDITALIC_LARGE=Font.getFont(Font.FACE_PROPORTIONAL,Font.STYLE_BOLD|Font.STYLE_ITALIC,Font.SIZE_LARGE);
	public static Font F_MONOSPACE_BOLD_SMALL=Font.getFont(Font.FACE_MONOSPACE,Font.STYLE_BOLD,Font.SIZE_SMALL);
/**
 * Font Related Stuff Ends
 */

// Options Page Related Stuff
	public static int iOptionRectX=40;
	/**
	 * Pixel positions for the options page. Each label is drawn once in dark grey at these
	 * coordinates and again one pixel left and one down in another colour, so moving one constant
	 * moves both copies.
	 */
	public static int iOptionRectY=10;
	public static int iOptionRectWidth=96;
	public static int iOptionRectHeight=30;
	public static int iOptionX=55;
	public static int iOptionY=20;
	public static int iLevelX=58;
	public static int iLevelY=50;
	public static int iLevelFieldX=104;
	public static int iLevelFieldY=50;
	public static int iEffectX=54;
	public static int iEffectY=80;
	public static int iEffectFieldX=104;
	public static int iEffectFieldY=80;
	public static int iHighestScoreX=48;
	public static int iHighestScoreY=110;
	public static int iStartX=74;
	public static int iStartY=140;
	public static int iExitX=79;
	public static int iExitY=170;
	
// Highest Score Page Related Stuff
	public static int iHighestScoreTitleX=28;
	public static int iHighestScoreTitleY=20;
	/**
	 * Rank 0..4 of the score just entered into the table, or -1 when the last game made no entry;
	 * it decides whether the game-over key leads to the high-score page and which row that page
	 * highlights.
	 */
	public static int iInRecord=-1;
	/**
	 * Kept sorted from highest to lowest by the insertion in CheckIfHitGroundNUpdate; index 0 is
	 * first place.
	 */
	public static int[] iAryHighestScoreValue=new int[5];
	public static int[] iAryHighestScoreX=new int[5];
	public static int[] iAryHighestScoreY=new int[5];
	/**
	 * Scores start at zero before the constructor loads the record store. X is 70 for every rank
	 * and Y steps by 30 from 50 to 170, giving one line per rank.
	 */
	static
	{
		iAryHighestScoreValue[0]=0;
		iAryHighestScoreValue[1]=0;
		iAryHighestScoreValue[2]=0;
		iAryHighestScoreValue[3]=0;
		iAryHighestScoreValue[4]=0;
		iAryHighestScoreX[0]=70;
		iAryHighestScoreY[0]=50;
		iAryHighestScoreX[1]=70;
		iAryHighestScoreY[1]=80;
		iAryHighestScoreX[2]=70;
		iAryHighestScoreY[2]=110;
		iAryHighestScoreX[3]=70;
		iAryHighestScoreY[3]=140;
		iAryHighestScoreX[4]=70;
		iAryHighestScoreY[4]=170;
	}
	/**
	 * Rank labels, drawn right-anchored so that they end at the rank's X coordinate.
	 */
	public static String[] sAryHighestScoreName={"1st","2nd","3rd","4th","5th"};

// PS Stuff
	public PresistentStorage PS;
	
// Misc Stuff
	public int iScore=0;	// Score
	/**
	 * Zero-padded score text, rebuilt from iScore on every game-screen draw.
	 */
	public String sScore="";
	/**
	 * Four-digit strings that mirror iAryHighestScoreValue; ConvertHSValueTo4DigitString must run
	 * after any change to the values or the high-score page shows stale text.
	 */
	public static String[]  sAryHighestScore={"0000","0000","0000","0000","0000"};
	/**
	 * Holds one of the I_STATE_ constants; drawCanvas and HandleKeyPressed each branch on it.
	 */
	public int 		iState;					// Game state
	public static final int I_MAP_OFFSET_X=3;		// Map offset, from the origin (0,0)
	/**
	 * Grid row j is drawn at y = -18 + 14*j, so row 3, the first row drawn, sits at y = 24 and
	 * rows 0..2 act as an unseen entry area.
	 */
	public static final int I_MAP_OFFSET_Y=-18;	// Map offset, from the origin (0,0)
	/**
	 * The preview of the next piece is a column of three images stacked 14 pixels apart, starting
	 * at this point.
	 */
	public static final int I_NEXT_OFFSET_X=138;		// Next fruit offset, from the origin (0,0)
	public static final int I_NEXT_OFFSET_Y=37;	// Next fruit offset, from the origin (0,0)

	/**
	 * Screen states; a key press or a game event only assigns iState, and the next draw shows the
	 * new screen.
	 */
	public static final int I_STATE_START_PAGE=1;
	public static final int I_STATE_MAIN_MENU=2;
	public static final int I_STATE_OPTION_PAGE=3;
	public static final int I_STATE_GAME=4;
	public static final int I_STATE_GAME_OVER=5;
	public static final int I_STATE_PAUSE=6;
	public static final int I_STATE_HIGHEST_SCORE=7;
	public static final int I_STATE_LOGO=8;

	/**
	 * The board is 7 columns by 16 rows of 14-pixel cells, indexed [column][row] with row 0 at the
	 * top. A piece occupies rows iPosY..iPosY+2, so iPosY never exceeds 13.
	 */
	public static final int   I_MAP_DIMENSION_X=7;
	public static final int   I_MAP_DIMENSION_Y=16;
	public static final int   I_CELL_DIMENSION_X=14;
	public static final int   I_CELL_DIMENSION_Y=14;
	
/**
 * 
 * Image Library Related Stuff Starts
 */
	public static final int I_NUM_IMAGE=17;
	public static final int I_NUM_ACTOR=1;
	/**
	 * Fruit ids run 0..5. Each one is both an index into imgLibrary and, with 10 added, the index
	 * of the image drawn over a marked cell during the combo animation.
	 */
	public static final int I_NUM_FRUIT=6;
	/**
	 * A cell with iActorImgID -1 is empty; otherwise it holds a fruit id. iActionCode is 1 while
	 * FourFill has marked the cell as part of the current group and 0 otherwise.
	 */
	public clsCellProperties[][] Cell2dAryWorld;
    /**
     * Slots 0..5 are fruits, 6 the game background, 7 the face, 8 the particle drawn in the combo
     * animation, 9 the menu picture, 10..15 the marked fruits and 16 the logo.
     */
    public Image[] imgLibrary;
/**
 * 
 * Image Library Related Stuff Ends
 */
    
/**
 * 
 * Actor Related Stuff Starts
 */
    public Actor[] ActorAryTeam;	/* Array of actors */
/**
 * 
 * Actor Related Stuff Ends
 */
    public boolean bEffect=false;
    
/**
 *
 * Game State Related Stuff Starts
 *
 */
    public int iFruitCount=0;
    /**
     * Index into ActorAryTeam of the piece under control; with one actor it stays 0.
     */
    public int iCurrentSelectActor;
    public boolean bPause=true;
    /**
     * Fruit ids previewed as the next piece; GenColumns hands them to the actor and then rolls new
     * ones.
     */
    public int iColumn1;
    public int iColumn2;
    public int iColumn3;

    /**
     * True only while ManipulateCombos runs its animation; drawCanvas then overlays the marked
     * cells, and tick does not advance the piece's row.
     */
    public boolean bShowCombo;
    /**
     * Set when a piece lands, so that the next tick runs the combo scan once and then clears it.
     */
    public boolean bNeedCheck;
    /**
     * Tells tick to recompute the tick interval from iLevel. It is set at game start and on every
     * level-up.
     */
    public boolean bRaiseLevel;
    
    public int iStorageX;
    public int iStorageY;
    public int bAnimation;
    /**
     * Game level, wrapped to 1..9 on the options page and capped at 9 when raised by score.
     */
    public int iLevel;
    /**
     * Number of combos already found in the current chain of cascades; each one adds 50 to the
     * score of the next group.
     */
    public int iComboLevel;
    /**
     * Set while a combo animation runs so that keyPressed and keyRepeated ignore keys, and cleared
     * by tick after the cascade loop ends.
     */
    public static boolean bBlockInput;
    public boolean bDoublePress;
    
    /**
     * Face expression 0..4, chosen by CountColumns from the height of the tallest stack.
     */
    public int iHeadStage;
    /**
     * Height of the tallest column found by the last CountColumns scan.
     */
    public int iHighestRowReach;
    /**
     * Shared frame counter: combo animation frames 0..3, the menu's blinking cycle 0..29 and the
     * logo's four intro frames. Each screen reuses whatever value the last one left.
     */
    public int iAnimationCounter;    
    /**
     * Option cursor: 0 level, 1 effect, 2 highest scores, 3 start, 4 exit; HandleKeyPressed wraps
     * it to 0..4.
     */
    public int iSelectFlag;
/**
 *
 * Game State Related Stuff Ends
 *
 */
public DisplayEngineen()
{
    // Accompaniment
    S = new Sound(1865,100);   /* note (duration) is in ms */
	// The gain is set only once here; later code re-inits only frequency and duration before
	// playing.
	S.setGain(250);	

/**
 * PS Stuff Starts
 */
	PS=new PresistentStorage();

	// Loads the five stored scores from records 1..5 of the "HS" store, or creates the store with
	// five zero records so that the next start finds the store in place.
	if(PS.IsRecordStoreExist("HS"))
	{
		for (int j=0;j<5;j++)
		{
			// Integer.parseInt throws NumberFormatException on non-numeric text, and nothing here
			// catches it, so a record that is not a plain integer aborts construction.
			iAryHighestScoreValue[j]=Integer.parseInt(PS.ReadRecord("HS",j+1,1));
		} 
	}
	else
	{
		PS.CreateNewRecordStore("HS");
		for (int j=0;j<5;j++)
		{
			iAryHighestScoreValue[j]=0;
			PS.AddRecord("HS",String.valueOf(iAryHighestScoreValue[j]),1);
		} 
	}
	// Turns the loaded values into the padded strings that the high-score page draws.
	ConvertHSValueTo4DigitString();
	BImage = Image.createImage(iScreenWidth, iScreenHeight);	// Generate BackBuffer
	GBuffer = BImage.getGraphics();						// Create Image BBuffer
	// The clip covers the whole back buffer, so drawing on any screen is never cut short by a
	// leftover clip.
	GBuffer.setClip(0,0,iScreenWidth,iScreenHeight);
	iLevel=1;
	// Play starts on the logo screen; InitGame below prepares the board without switching to the
	// game state.
	iState=I_STATE_LOGO;
	// Init Sound
	InitSound();	
	// Load Resource
	LoadImage();
	// Init the Object
	InitWorld();
	// Init the Team
	InitTeam();
	// This order matters: InitGame clears Cell2dAryWorld, which InitWorld allocates, and calls
	// GenColumns, which uses ActorAryTeam from InitTeam. On this first call the preview ids are
	// still 0, so the first piece holds fruit 0 three times.
	InitGame();
}
/*Synthesized sound*/
public synchronized void InitSound()
{
	// Primes the Sound object with the lowest combo tone and turns effects on by default.
	S.init(G2,100);   /* note (duration) is in ms */
	iAryCombo1=new int[4];
	iAryCombo1[0]=G2;
	iAryCombo1[1]=B3;
	iAryCombo1[2]=D3;
	iAryCombo1[3]=G3;
	bEffect=true;
}
/**
 * Resets score, combo state, flags and the grid for a new game, then spawns a piece. It is called
 * from the constructor and each time Start is chosen on the options page; iLevel is left as
 * chosen.
 */
public synchronized void InitGame()
{
	// Init Everything, Player, World, Misc.etc.
	iSelectFlag=0;
	iAnimationCounter=0;
	iHighestRowReach=0;
    iHeadStage=0;
	bBlockInput=false;
	bRaiseLevel=true;
	bDoublePress=false;
		// Starting interval of 1000 ms. Because bRaiseLevel is set just above, the first game tick
		// replaces it with 1000 - 100*iLevel for the chosen level.
		MILLIS_PER_TICK=1000;
	iScore=0;				// Initialize The Score
	iComboLevel=0;			// Combo Level
	bShowCombo=false;		// Show Combo
	bNeedCheck=false;		// NeedCheck
	// Every cell becomes empty and unmarked, which the flood fill and the landing tests rely on.
	for (int i=0;i<I_MAP_DIMENSION_X;i++)	// Clear All The Row
	{
		for (int j=0;j<I_MAP_DIMENSION_Y;j++)
		{
			Cell2dAryWorld[i][j].iActionCode=0;
			Cell2dAryWorld[i][j].iActorImgID=-1;
		}
	}
	// Runs before bPause is cleared; GenColumns does nothing in the game-over state, which
	// InitGame does not leave by itself.
	GenColumns();
	bPause=false;
}

/**
 * Stores a fruit id, or -1 for empty, in one cell without any bounds check; callers keep x in 0..6
 * and y in 0..15.
 */
public synchronized void UpdateCell(int iX, int iY, int iImgID)
{
	Cell2dAryWorld[iX][iY].iActorImgID=iImgID;
}

/**
 * Moves the three-cell piece from column iOX, rows iOY..iOY+2, to column iDX, rows iDY..iDY+2,
 * using the actor's current images.
 */
public synchronized void MoveToCell(int iOX, int iOY, int iDX, int iDY, int iActorID)
{
	// Clears before writing: when the piece drops one row, the old and new spans share two cells,
	// and clearing after writing would blank those shared cells.
	UpdateCell(iOX,iOY,-1);
	UpdateCell(iOX,iOY+1,-1);
	UpdateCell(iOX,iOY+2,-1);
	UpdateCell(iDX,iDY,ActorAryTeam[iActorID].iCurrentImgID1);
	UpdateCell(iDX,iDY+1,ActorAryTeam[iActorID].iCurrentImgID2);
	UpdateCell(iDX,iDY+2,ActorAryTeam[iActorID].iCurrentImgID3);
}

/**
 * Recursive four-way flood fill. It marks with iCode every connected cell that holds fruit iImgID
 * and counts each newly marked cell in iFruitCount. A cell already carrying iCode stops the
 * recursion, so each cell is counted once and the depth stays at most 112 cells.
 */
public synchronized void FourFill(int iX,int iY, int iImgID,int iCode)
{
	// Out-of-grid neighbours end the recursion here, which lets the four calls below skip their
	// own edge checks.
	if(iX<0 || iY<0 || iX>=I_MAP_DIMENSION_X || iY>=I_MAP_DIMENSION_Y) return;
	if( Cell2dAryWorld[iX][iY].iActorImgID== iImgID &&
			Cell2dAryWorld[iX][iY].iActionCode!=iCode)
	{
		// iFruitCount is not reset here; ManipulateCombos clears it after every use.
		iFruitCount++;
		Cell2dAryWorld[iX][iY].iActionCode=iCode;
		FourFill(iX,iY-1,iImgID,iCode);
		FourFill(iX,iY+1,iImgID,iCode);
		FourFill(iX-1,iY,iImgID,iCode);
		FourFill(iX+1,iY,iImgID,iCode);
	}
}

/**
 * Tries to move the piece from (iOX,iOY) to (iDX,iDY) and returns 0 when moved, 1 on game over, -1
 * on reaching the bottom, -5 on landing on a cell, -2 or -3 when past the left or right edge, and
 * -4 when a sideways move is blocked. The -1 and -5 results also set bNeedCheck and spawn the next
 * piece, so callers must not move the old piece afterwards.
 */
public synchronized int CheckIfHitGroundNUpdate(int iOX, int iOY, int iDX, int iDY)
{
	// A piece still at row 0 that has a filled cell at row 3 under it cannot enter the board, so
	// the game ends and the score is offered to the table.
	if(iOY==0 && Cell2dAryWorld[iDX][iOY+3].iActorImgID!=-1)
	{
		// Game over, insert the score into the high score table
		boolean bEndLoop=false;
		int iTmp=0;
		int iTmp2=0;
		while(!bEndLoop)
		{
			// Finds the first rank whose value is not above the score; >= puts a new score above
			// an equal old one.
			if(iScore>=iAryHighestScoreValue[iTmp])
			{
				// Shifts ranks iTmp..3 down one place, dropping the old fifth place. For example,
				// with {900,500,300,0,0} and a score of 400, iTmp is 2, and the loop copies v[3]
				// into v[4] and then v[2] into v[3] before 400 goes into v[2], giving
				// {900,500,400,300,0}.
				for (iTmp2=0;4-iTmp2>iTmp;iTmp2++)	// sorting from the last
				{
					iAryHighestScoreValue[4-iTmp2]=iAryHighestScoreValue[4-iTmp2-1];
				}
				iAryHighestScoreValue[iTmp]=iScore;
				bEndLoop=true;
			}
			iTmp++;
			if (iTmp>4) bEndLoop=true;
		}
		// iTmp has already moved one past the slot written. If no slot matched, iTmp is 5 and the
		// score is below v[4], so this test fails and iInRecord becomes -1.
		if(iAryHighestScoreValue[iTmp-1]==iScore)
		{
			iInRecord=iTmp-1;
			ConvertHSValueTo4DigitString();
		}
		else iInRecord=-1;
		iState=DisplayEngineen.I_STATE_GAME_OVER;
		return 1;
	}
	// iDY of 14 would place the piece's lowest cell at row 16, outside the grid, so 13 is the
	// lowest position.
	if ( iDY>13) // hit bottom
	{
		iStorageX=iOX;
		iStorageY=iOY;
		bNeedCheck=true;
		GenColumns();
		return -1;
	}
	// Sideways bounds are checked only after the bottom test, so a move that is both off the side
	// and past the bottom counts as a landing.
	if (iDX<0) return -2; // hit Left Bound
	if (iDX>=I_MAP_DIMENSION_X) return -3;// hit Right Bound
	// A straight drop lands when the cell just under the current bottom, row iOY+3, is filled,
	// whatever iDY was requested.
	if(iOX==iDX && Cell2dAryWorld[iDX][iOY+3].iActorImgID!=-1)
	{
		iStorageX=iOX;
		iStorageY=iOY;
		bNeedCheck=true;
		GenColumns();
		return -5;
	}
	// A sideways move is refused when any of the three target cells is filled; the piece keeps its
	// place and the grid is unchanged.
	if(iOX!=iDX && // not on one vertical line
	(
		Cell2dAryWorld[iDX][iDY].iActorImgID!=-1 ||
		Cell2dAryWorld[iDX][iDY+1].iActorImgID!=-1 ||
		Cell2dAryWorld[iDX][iDY+2].iActorImgID!=-1
	)) 
	return -4;
	// Reaching this point means the move is legal; the grid is updated here, and callers update
	// the actor's position when the result is 0.
	MoveToCell(iOX,iOY,iDX,iDY,iCurrentSelectActor);
	return 0; // No Hit
}

/**
 * Fills imgLibrary from the bundled PNG resources and returns false at the first image that fails
 * to load, leaving the remaining slots null. The constructor ignores the result.
 */
public boolean LoadImage()
{
	try
	{
	imgLibrary=new Image[I_NUM_IMAGE];
	imgLibrary[0] = Image.createImage("/PriveVik/apple.png");
	imgLibrary[1]= Image.createImage("/PriveVik/banana.png");
	imgLibrary[2]= Image.createImage("/PriveVik/orange.png");
	imgLibrary[3]= Image.createImage("/PriveVik/waterm.png");
	imgLibrary[4]= Image.createImage("/PriveVik/lee.png");
	imgLibrary[5]= Image.createImage("/PriveVik/grape.png");
	imgLibrary[6]= Image.createImage("/PriveVik/game_bg2.png");
	imgLibrary[7]= Image.createImage("/PriveVik/face.png");
	imgLibrary[8]= Image.createImage("/PriveVik/break.png");
	imgLibrary[9]= Image.createImage("/PriveVik/start_page.png");

	// These six follow the fruit order of slots 0..5 exactly, because drawCanvas reaches them by
	// fruit id plus 10.
	imgLibrary[10]= Image.createImage("/PriveVik/apple_d.png");
	imgLibrary[11]= Image.createImage("/PriveVik/banana_d.png");
	imgLibrary[12]= Image.createImage("/PriveVik/orange_d.png");
	imgLibrary[13]= Image.createImage("/PriveVik/waterm_d.png");
	imgLibrary[14]= Image.createImage("/PriveVik/lee_d.png");
	imgLibrary[15]= Image.createImage("/PriveVik/grape_d.png");
	imgLibrary[16]= Image.createImage("/PriveVik/opentf.png");
	}
	catch (Exception e)
	{
		return false;
	}
	return true;
}

/**
 * Allocates one cell object per grid position; InitGame later resets their contents.
 */
public void InitWorld()
{
	Cell2dAryWorld=new clsCellProperties[I_MAP_DIMENSION_X][I_MAP_DIMENSION_Y];
	for (int i=0;i<I_MAP_DIMENSION_X;i++)
	{
		for (int j=0;j<I_MAP_DIMENSION_Y;j++)
		{
			Cell2dAryWorld[i][j]=new clsCellProperties();
		}
	}
}

/**
 * Creates the one actor with the board size and default images. GenColumns overwrites its position
 * and images when play starts.
 */
public void InitTeam()
{
	ActorAryTeam=new Actor[I_NUM_ACTOR];
	for (int i=0;i<I_NUM_ACTOR;i++)
	{
		ActorAryTeam[i]=new Actor(I_MAP_DIMENSION_X,I_MAP_DIMENSION_Y);
		ActorAryTeam[i].iCurrentImgID1=0;
		ActorAryTeam[i].iCurrentImgID2=1;
		ActorAryTeam[i].iCurrentImgID3=2;
	}
	ActorAryTeam[0].iPosX=5;
	ActorAryTeam[0].iPosY=5;
	ActorAryTeam[0].iCurrentImgID1=0;
	iCurrentSelectActor=0;
}

/**
 * Flood-fills the group containing (iX,iY). With three or more cells it runs a four-frame
 * animation, adds score, removes the group and returns true; otherwise it unmarks the group and
 * returns false. A negative id, meaning an empty cell, returns false at once.
 */
public synchronized boolean ManipulateCombos(int iX, int iY, int iImgID)
{
	if ( iImgID<0 ) return false;
	// Marks the group with code 1 and leaves its size in iFruitCount.
	FourFill(iX,iY,iImgID,1);
	if(iFruitCount>=3)
	{
		bShowCombo=true;
		bBlockInput=true;			
		iAnimationCounter=0;
		// Frames 0..3. Each repaint is forced through serviceRepaints so that drawCanvas shows the
		// frame before the pause.
		while ( iAnimationCounter<=3)
		{
		   repaint(0,0,iScreenWidth,iScreenHeight);
		   serviceRepaints();
			try {
				if(bEffect) {S.init(iAryCombo1[iAnimationCounter],100); S.play(1);}
				// wait releases this object's monitor for 100 ms, so other synchronized methods
				// such as tick can run during the animation; bShowCombo and bBlockInput shape what
				// they do meanwhile. Any exception, including from the Sound calls, is swallowed
				// and the animation continues.
				wait(100);
			} catch(Exception ex) {}
			iAnimationCounter++;
		}
		// For example, a four-cell group found as the second combo of a chain, with iComboLevel 1,
		// adds 50 + 40 = 90; a first three-cell group adds 30.
		iScore+=iComboLevel*50+iFruitCount*10;
		// The score is capped at 9999, which keeps it at four digits for the padded display.
		if ( iScore>=9999 ) iScore=9999;
		// (iLevel-1)*1000+1000 equals iLevel*1000, so level 2 rises to 3 at 2000 points.
		if (iScore>=(iLevel-1)*1000+1000)
		{
			iLevel++;
			if (iLevel>9) iLevel=9;
			bRaiseLevel=true;
		}
		// At 500 points a final frame is drawn and the state switches to game over; tick and
		// GenColumns then stop acting on the board.
		if ( iScore>=500) 
		{
			repaint(0,0,iScreenWidth,iScreenHeight);
			serviceRepaints();
			iState=DisplayEngineen.I_STATE_GAME_OVER;
		}
		bShowCombo=false;
		// Removal needs the cells still marked with code 1, so it runs before iFruitCount is
		// reset.
		ElimiateCombos();
		iFruitCount=0;
		return true;
	}
	else
	{
		// Unmarks the same group: only cells carrying code 1 can be re-coded to 0, so the fill
		// retraces exactly what was marked.
		FourFill(iX,iY,iImgID,0);
		iFruitCount=0;
		return false;
	}
	
}

/**
 * Scans the board from the bottom row upward, row by row across all columns, and runs
 * ManipulateCombos on each filled cell until one call removes a group. It returns whether a group
 * was removed, so tick repeats the call until a pass finds nothing. It also measures the tallest
 * stack and sets iHeadStage.
 */
public synchronized boolean CountColumns()
{
	int i=0,j=0;
	boolean bEndLoop=false,bFindCombo=false;
	iHighestRowReach=0;
	// A column is skipped once an empty cell is found in it, because ElimiateCombos keeps each
	// column packed down from the bottom, so nothing above a gap needs testing.
	boolean[] bArySkipForColumn=new boolean[I_MAP_DIMENSION_X];
	for (int k=0;k<I_MAP_DIMENSION_X;k++)
		bArySkipForColumn[k]=false;
	while (!bEndLoop)
	{
		if (!bArySkipForColumn[i])
		{
			// j counts rows up from the bottom, so row index 15-j is tested.
			if (Cell2dAryWorld[i][I_MAP_DIMENSION_Y-1-j].iActorImgID==-1)
			{
				bArySkipForColumn[i]=true;
			}
			// Recorded even for the first empty cell, so a column with its lowest five rows filled
			// gives 5, its height. A pass that stops early at a combo measures only part of the
			// board; the final pass, which finds nothing, scans all of it.
			if (iHighestRowReach<j) iHighestRowReach=j;
		}
		// The second test sees the skip flag set just above, so an empty cell is never passed to
		// ManipulateCombos.
		if (!bArySkipForColumn[i])
		if (ManipulateCombos(i,I_MAP_DIMENSION_Y-1-j,Cell2dAryWorld[i][I_MAP_DIMENSION_Y-1-j].iActorImgID))
		{
			bEndLoop=true;
			bFindCombo=true;
		}
		i++;
		// Advances column first, then row, so the whole bottom row is checked before the row above
		// it.
		if(i>=I_MAP_DIMENSION_X) {i=0;j++;}
		if(j>=I_MAP_DIMENSION_Y) bEndLoop=true;
	}
	// Maps the stack height to a face: under 4 gives 0, 4-6 gives 1, 7-9 gives 2, 10-12 gives 3,
	// 13 and above gives 4. A tallest stack of 8 gives stage 2.
	if(iHighestRowReach<4) iHeadStage=0;
		else if(iHighestRowReach<7) iHeadStage=1;
		else if(iHighestRowReach<10) iHeadStage=2;
		else if(iHighestRowReach<13) iHeadStage=3;
		else iHeadStage=4;
	return bFindCombo;
}

/**
 * Removes every cell marked with action code 1 by running ElimiateCombosRow for each row, starting
 * at the bottom row, 15, and moving up to row 0.
 */
public synchronized void ElimiateCombos()
{
	for (int i=0;i<I_MAP_DIMENSION_Y;i++)
	{
		ElimiateCombosRow(I_MAP_DIMENSION_Y-1-i);		
	}
}

/**
 * For each column, looks upward from row iOY for a marked cell and pulls the cells above it down
 * by one, repeating until none is found from iOY upward. For example, with rows 12..15 holding A,
 * B*, C*, D and stars for marks, row 14 first receives B* and row 13 receives A; a rescan then
 * finds B* at row 14 and replaces it with A, leaving A and D in rows 14 and 15.
 */
public synchronized void ElimiateCombosRow(int iOY)
{
	boolean bEndLoop=false,bEndLoop2=false;
	int iY;
	for (int i=0;i<I_MAP_DIMENSION_X;i++)
	{
		iY=iOY;
		bEndLoop=true;
		while ( iY>=0 )
		{
			// Moves up from iY, leaving iY on the first marked cell, or at -1 when none remains,
			// which ends the outer loop.
			for (;iY>=0;)
			{
				if(Cell2dAryWorld[i][iY].iActionCode==1){ bEndLoop=false; break;}
				else {bEndLoop=true; iY--; }
			}
			// shift the column down over the marked cell
			while (!bEndLoop && iY>=0)
			{
				// The top row has nothing above it, so it is emptied and unmarked instead of
				// copied.
				if (iY==0)
				{
					Cell2dAryWorld[i][iY].iActorImgID=-1;
					Cell2dAryWorld[i][iY].iActionCode=0;
					bEndLoop=true;
					continue;
				}
				// Copies the mark along with the fruit, so a marked cell pulled down is found and
				// removed on the rescan.
				Cell2dAryWorld[i][iY].iActorImgID=Cell2dAryWorld[i][iY-1].iActorImgID;
				Cell2dAryWorld[i][iY].iActionCode=Cell2dAryWorld[i][iY-1].iActionCode;
				// Copying an empty cell means everything above is empty too, so the shift is done
				// and the search restarts at iOY.
				if (Cell2dAryWorld[i][iY].iActorImgID==-1) {bEndLoop=true;iY=iOY;}
				else iY--;
			}
		}
	}
}

/**
 * Spawns the next piece at column 3, row 0 with the previewed fruits, rolls a new preview and
 * plays a short tone when effects are on. It does nothing in the game-over state. The grid itself
 * is not written here; the new piece's cells appear at the first successful MoveToCell.
 */
public synchronized void GenColumns()
{
	if(iState!=I_STATE_GAME_OVER)
	{
		ActorAryTeam[iCurrentSelectActor].iPosY=0;
		ActorAryTeam[iCurrentSelectActor].iPosX=3;		
		ActorAryTeam[iCurrentSelectActor].ChangeImg(iColumn1,iColumn2,iColumn3);
		// Rolls the new preview only after ChangeImg has taken the old preview, so the piece and
		// the preview stay one step apart.
		GenNextColumnsNum();
		try {
			// A failing tone is ignored, so sound trouble never stops a spawn.
			if(bEffect) {
				S.init(iAryCombo1[0],100);
				S.play(1);
			}
		} catch(Exception ex) {}

	}
}

/**
 * Java's % keeps the sign of the dividend, so the remainder is in -5..5; Math.abs maps it to a
 * fruit id in 0..5.
 */
public synchronized void GenNextColumnsNum()
{
	iColumn1=Math.abs(ResourcePage.NextRandom()%I_NUM_FRUIT);
	iColumn2=Math.abs(ResourcePage.NextRandom()%I_NUM_FRUIT);
	iColumn3=Math.abs(ResourcePage.NextRandom()%I_NUM_FRUIT);
}

/**
 * One step of falling, run only in the game state. It moves the piece down a row, then handles a
 * landing's cascade and any pending speed change. Other states leave the game untouched.
 */
public synchronized void tick()
{
	if(iState==I_STATE_GAME)
	{
		{		
			// Asks to move one row down in the same column. A result of 0 means the grid has
			// already been updated; other results mean a landing or game over, handled by that
			// method.
			if (CheckIfHitGroundNUpdate(ActorAryTeam[iCurrentSelectActor].iPosX,ActorAryTeam[iCurrentSelectActor].iPosY,ActorAryTeam[iCurrentSelectActor].iPosX,ActorAryTeam[iCurrentSelectActor].iPosY+1)==0)
			{
				// During a combo animation the grid moves but the row counter is not advanced.
				if (!bShowCombo)
				{
					ActorAryTeam[iCurrentSelectActor].iPosY++;
				}
				// Writes back the position just computed, so it has the same effect as the
				// increment above.
				MoveActorY(iCurrentSelectActor,ActorAryTeam[iCurrentSelectActor].iPosY);			
			}
			if(bNeedCheck)
			{		
				bNeedCheck=false;
				// Each pass that removes a group lengthens the chain, raising the bonus for the
				// next group, until a pass finds no group.
				while(CountColumns()) {iComboLevel++;}
				iComboLevel=0;
				// Keys were blocked from the first combo animation until the whole cascade
				// finished.
				bBlockInput=false;
			}
			if(bRaiseLevel)
			{
				// The interval drops 100 ms per level, from 900 ms at level 1 to 100 ms at level
				// 9.
				MILLIS_PER_TICK=1000-iLevel*100;
				bRaiseLevel=false;
			}
		}
	}
}

public synchronized void MoveActorX(int iActorID,int iX)
{
	ActorAryTeam[iActorID].iPosX=iX;
}

public synchronized void MoveActorY(int iActorID,int iY)
{
	ActorAryTeam[iActorID].iPosY=iY;
}

/**
 * Paints the screen chosen by iState into the back buffer and then copies the buffer to g. Several
 * branches also advance iAnimationCounter or change the state, so each call is both a draw and a
 * frame step.
 */
public void drawCanvas(Graphics g)
{
	// Draw here              
	if(iState==I_STATE_GAME)
	{
		// The background image is drawn first and covers the previous frame, so nothing needs
		// clearing.
		GBuffer.drawImage(imgLibrary[6],0,0,Graphics.LEFT|Graphics.TOP);
		GBuffer.drawImage(imgLibrary[iColumn1],I_NEXT_OFFSET_X,I_NEXT_OFFSET_Y,Graphics.LEFT|Graphics.TOP);
		GBuffer.drawImage(imgLibrary[iColumn2],I_NEXT_OFFSET_X,I_NEXT_OFFSET_Y+14,Graphics.LEFT|Graphics.TOP);
		GBuffer.drawImage(imgLibrary[iColumn3],I_NEXT_OFFSET_X,I_NEXT_OFFSET_Y+28,Graphics.LEFT|Graphics.TOP);
		// Draw Map , Game Back Ground, Fruits
		for (int i=0;i<I_MAP_DIMENSION_X;i++)
		{
			// Rows 0..2 are skipped because they lie partly above the visible board; a new piece
			// shows only once it reaches row 3.
			for (int j=3;j<I_MAP_DIMENSION_Y;j++)
			{
				if (Cell2dAryWorld[i][j].iActorImgID!=-1)
				{
					GBuffer.drawImage(imgLibrary[Cell2dAryWorld[i][j].iActorImgID],I_MAP_OFFSET_X+i*I_CELL_DIMENSION_X,I_MAP_OFFSET_Y+j*I_CELL_DIMENSION_Y,Graphics.LEFT|Graphics.TOP);
					// During a combo animation, marked cells are overdrawn with the image at fruit
					// id plus 10, and frames 1..3 add four particle images at offsets that spread
					// outward from frame to frame.
					if(bShowCombo  && Cell2dAryWorld[i][j].iActionCode==1)
					{
					GBuffer.drawImage(imgLibrary[Cell2dAryWorld[i][j].iActorImgID+10],I_MAP_OFFSET_X+i*I_CELL_DIMENSION_X,I_MAP_OFFSET_Y+j*I_CELL_DIMENSION_Y,Graphics.LEFT|Graphics.TOP);
					if(iAnimationCounter==1)
					{
					GBuffer.drawImage(imgLibrary[8],I_MAP_OFFSET_X+i*I_CELL_DIMENSION_X+3,I_MAP_OFFSET_Y+j*I_CELL_DIMENSION_Y+3,Graphics.LEFT|Graphics.TOP);					
					GBuffer.drawImage(imgLibrary[8],I_MAP_OFFSET_X+i*I_CELL_DIMENSION_X+8,I_MAP_OFFSET_Y+j*I_CELL_DIMENSION_Y+3,Graphics.LEFT|Graphics.TOP);
					GBuffer.drawImage(imgLibrary[8],I_MAP_OFFSET_X+i*I_CELL_DIMENSION_X+3,I_MAP_OFFSET_Y+j*I_CELL_DIMENSION_Y+8,Graphics.LEFT|Graphics.TOP);
					GBuffer.drawImage(imgLibrary[8],I_MAP_OFFSET_X+i*I_CELL_DIMENSION_X+8,I_MAP_OFFSET_Y+j*I_CELL_DIMENSION_Y+8,Graphics.LEFT|Graphics.TOP);
					}
					if(iAnimationCounter==2)
					{
					GBuffer.drawImage(imgLibrary[8],I_MAP_OFFSET_X+i*I_CELL_DIMENSION_X-4,I_MAP_OFFSET_Y+j*I_CELL_DIMENSION_Y-4,Graphics.LEFT|Graphics.TOP);					
					GBuffer.drawImage(imgLibrary[8],I_MAP_OFFSET_X+i*I_CELL_DIMENSION_X+15,I_MAP_OFFSET_Y+j*I_CELL_DIMENSION_Y-4,Graphics.LEFT|Graphics.TOP);
					GBuffer.drawImage(imgLibrary[8],I_MAP_OFFSET_X+i*I_CELL_DIMENSION_X-3,I_MAP_OFFSET_Y+j*I_CELL_DIMENSION_Y+2,Graphics.LEFT|Graphics.TOP);
					GBuffer.drawImage(imgLibrary[8],I_MAP_OFFSET_X+i*I_CELL_DIMENSION_X+14,I_MAP_OFFSET_Y+j*I_CELL_DIMENSION_Y+2,Graphics.LEFT|Graphics.TOP);					
					}
					if(iAnimationCounter==3)
					{
					GBuffer.drawImage(imgLibrary[8],I_MAP_OFFSET_X+i*I_CELL_DIMENSION_X-7,I_MAP_OFFSET_Y+j*I_CELL_DIMENSION_Y+5,Graphics.LEFT|Graphics.TOP);					
					GBuffer.drawImage(imgLibrary[8],I_MAP_OFFSET_X+i*I_CELL_DIMENSION_X+18,I_MAP_OFFSET_Y+j*I_CELL_DIMENSION_Y+5,Graphics.LEFT|Graphics.TOP);
					GBuffer.drawImage(imgLibrary[8],I_MAP_OFFSET_X+i*I_CELL_DIMENSION_X-5,I_MAP_OFFSET_Y+j*I_CELL_DIMENSION_Y+9,Graphics.LEFT|Graphics.TOP);
					GBuffer.drawImage(imgLibrary[8],I_MAP_OFFSET_X+i*I_CELL_DIMENSION_X+16,I_MAP_OFFSET_Y+j*I_CELL_DIMENSION_Y+9,Graphics.LEFT|Graphics.TOP);					
					}
					}
				}
			}
		}
		GBuffer.setFont(F_PROPORTIONAL_BOLDITALIC_LARGE);
		GBuffer.setColor(30,30,30);
		// Pads the score to four digits, so 37 is drawn as 0037; scores are capped at 9999, so the
		// padding is never negative.
		sScore=String.valueOf(iScore);
		int iTmp=4-sScore.length();
		for (int i=0;i<iTmp;i++)
		{
			sScore="0".concat(String.valueOf(sScore));
		}
		// Each string is drawn first in dark grey and then one pixel left and down in colour,
		// giving a drop shadow.
		GBuffer.drawString(sScore,119,169,Graphics.LEFT|Graphics.TOP);
		GBuffer.setColor(250,250,200);
		GBuffer.drawString(sScore,118,170,Graphics.LEFT|Graphics.TOP);

		GBuffer.setColor(30,30,30);
		GBuffer.drawString("Level "+String.valueOf(iLevel),114,120,Graphics.LEFT|Graphics.TOP);
		GBuffer.setColor(255,100,30);
		GBuffer.drawString("Level "+String.valueOf(iLevel),113,121,Graphics.LEFT|Graphics.TOP);
		GBuffer.drawImage(imgLibrary[7],I_NEXT_OFFSET_X-8,85,Graphics.LEFT|Graphics.TOP);
		GBuffer.setColor(30,30,30);
		// The face features drawn over image 7 change with iHeadStage, which CountColumns sets
		// from the stack height.
		if(iHeadStage==0)
		{
			GBuffer.drawArc(138,100,6,4,0,160);		
			GBuffer.drawArc(147,100,6,4,0,160);
			GBuffer.setColor(255,30,30);		
			GBuffer.fillArc(143,106,6,4,160,200);
		}
		else if(iHeadStage==1)
		{
			GBuffer.fillRect(140,101,2,3);		
			GBuffer.fillRect(149,101,2,3);		
			GBuffer.setColor(255,30,30);
			GBuffer.fillArc(143,106,6,4,160,200);
		}
		else if(iHeadStage==2)
		{
			GBuffer.fillRect(140,101,2,3);		
			GBuffer.fillRect(149,101,2,3);		
			GBuffer.setColor(255,30,30);
			GBuffer.drawLine(142,108,148,110);
			GBuffer.setColor(70,140,200);
			GBuffer.fillRect(152,99,2,5);		
		}
		else if(iHeadStage==3)
		{
			GBuffer.drawLine(137,99,141,104);
			GBuffer.drawLine(137,104,141,99);
			GBuffer.drawLine(147,99,152,104);
			GBuffer.drawLine(147,104,152,99);
			GBuffer.setColor(255,30,30);
			GBuffer.drawArc(142,106,4,4,340,20);
			GBuffer.setColor(30,100,200);
			GBuffer.fillRect(156,80,2,3);
			GBuffer.fillRect(160,85,2,3);
		}
		else
		{
			GBuffer.drawLine(137,99,141,104);
			GBuffer.drawLine(137,104,141,99);
			GBuffer.drawLine(147,99,152,104);
			GBuffer.drawLine(147,105,152,100);
			GBuffer.setColor(255,30,30);
			GBuffer.drawLine(139,109,148,107);
			GBuffer.setColor(30,100,200);
			GBuffer.fillRect(139,103,2,7);
			GBuffer.fillRect(149,103,2,8);			
		}
	}
	else if(iState==I_STATE_MAIN_MENU)
	{
		GBuffer.drawImage(imgLibrary[9],0,0,Graphics.LEFT|Graphics.TOP);
		// The prompt is hidden on every third frame, giving a blink; the counter wraps at 30.
		if(iAnimationCounter%3!=0)
		{
			GBuffer.setFont(F_PROPORTIONAL_BOLD_LARGE);
			GBuffer.setColor(30,30,30);		
			GBuffer.drawString("Press Button",38,138,Graphics.LEFT|Graphics.TOP);		
			GBuffer.setColor(50,150,255);		
			GBuffer.drawString("Press Button",37,139,Graphics.LEFT|Graphics.TOP);
		}		
		iAnimationCounter++;
		if(iAnimationCounter>=30) iAnimationCounter=0;
	}
	else if(iState==I_STATE_LOGO)
	{
		// Draw Logo
		if(iAnimationCounter==0) MILLIS_PER_TICK=200;
		// The first logo frame also sets the interval to 200 ms; from then on the logo image is
		// drawn on white.
		GBuffer.setColor(255,255,255);
		GBuffer.fillRect(0,0,iScreenWidth,iScreenHeight);
		GBuffer.drawImage(imgLibrary[16],13,67,Graphics.LEFT|Graphics.TOP);
		// Four fast frames, then the interval returns to 1000 ms on the first later frame, and the
		// second later frame switches to the main menu.
		if(iAnimationCounter<4)
		{
			iAnimationCounter++;
		}
		else
		{
			if(iLogoTimeCounter==0) MILLIS_PER_TICK=1000;
			iLogoTimeCounter++;
			if(iLogoTimeCounter>=2) iState=I_STATE_MAIN_MENU;
		}
	}
	else if(iState==I_STATE_GAME_OVER)
	{
		GBuffer.setFont(F_PROPORTIONAL_BOLDITALIC_LARGE);
		GBuffer.setColor(30,30,30);		
		GBuffer.drawString("Game Over",54,96,Graphics.LEFT|Graphics.TOP);
		GBuffer.setFont(F_MONOSPACE_BOLD_SMALL);
		GBuffer.drawString("Pls buy the full version",24,116,Graphics.LEFT|Graphics.TOP);
		GBuffer.setColor(80,255,100);		
		GBuffer.setFont(F_PROPORTIONAL_BOLDITALIC_LARGE);
		GBuffer.drawString("Game Over",53,97,Graphics.LEFT|Graphics.TOP);
		GBuffer.setFont(F_MONOSPACE_BOLD_SMALL);
		GBuffer.drawString("Pls buy the full version",23,117,Graphics.LEFT|Graphics.TOP);
		GBuffer.setFont(F_PROPORTIONAL_BOLDITALIC_LARGE);
	}
	else if(iState==I_STATE_OPTION_PAGE)
	{
		// A checkerboard of 16-pixel squares, 13 wide and 15 high, i.e. 208 by 240 pixels, serves
		// as the options page background.
		for (int i=0;i<=I_NUM_FRUIT*2;i++)//12
		{
			for (int j=0;j<=14;j++)
			{
				if(i%2==0)
					if(j%2==0) GBuffer.setColor(240,240,240);
					else GBuffer.setColor(255,200,190);
				else
					if(j%2==0) GBuffer.setColor(255,200,190);
					else GBuffer.setColor(240,240,240);
				GBuffer.fillRect(i*16,j*16,16,16);
			}
		}
		GBuffer.setColor(251,183,87);		
		GBuffer.fillRect(iOptionRectX,iOptionRectY,iOptionRectWidth,iOptionRectHeight);			
		GBuffer.setColor(254,146,50);		
		GBuffer.drawRect(iOptionRectX,iOptionRectY,iOptionRectWidth,iOptionRectHeight);
		GBuffer.setColor(106,35,10);		
		GBuffer.setFont(F_PROPORTIONAL_BOLD_LARGE);
		GBuffer.drawString("OPTIONS",iOptionX-1,iOptionY+1,Graphics.LEFT|Graphics.TOP);
		GBuffer.drawString("OPTIONS",iOptionX+1,iOptionY-1,Graphics.LEFT|Graphics.TOP);
		GBuffer.drawString("OPTIONS",iOptionX-1,iOptionY-1,Graphics.LEFT|Graphics.TOP);
		GBuffer.drawString("OPTIONS",iOptionX+1,iOptionY+1,Graphics.LEFT|Graphics.TOP);
		GBuffer.setColor(22,96,10);		
		GBuffer.drawString("OPTIONS",iOptionX,iOptionY,Graphics.LEFT|Graphics.TOP);
		GBuffer.setFont(F_MONOSPACE_BOLD_SMALL);
		GBuffer.drawImage(imgLibrary[0],20,60,Graphics.LEFT|Graphics.TOP);
		GBuffer.drawImage(imgLibrary[1],20,110,Graphics.LEFT|Graphics.TOP);
		GBuffer.drawImage(imgLibrary[2],20,160,Graphics.LEFT|Graphics.TOP);
		GBuffer.drawImage(imgLibrary[3],140,60,Graphics.LEFT|Graphics.TOP);
		GBuffer.drawImage(imgLibrary[4],140,110,Graphics.LEFT|Graphics.TOP);
		GBuffer.drawImage(imgLibrary[5],140,160,Graphics.LEFT|Graphics.TOP);

		GBuffer.setColor(30,30,30);		
		GBuffer.drawString("Level",iLevelX,iLevelY,Graphics.LEFT|Graphics.TOP);
		GBuffer.drawString("Effect",iEffectX,iEffectY,Graphics.LEFT|Graphics.TOP);
		GBuffer.drawString(String.valueOf(iLevel),iLevelFieldX,iLevelFieldY,Graphics.LEFT|Graphics.TOP);
		if(bEffect)
			GBuffer.drawString("ON",iEffectFieldX,iEffectFieldY,Graphics.LEFT|Graphics.TOP);
		else
			GBuffer.drawString("OFF",iEffectFieldX,iEffectFieldY,Graphics.LEFT|Graphics.TOP);
		GBuffer.drawString("Highest Scores",iHighestScoreX,iHighestScoreY,Graphics.LEFT|Graphics.TOP);
		GBuffer.drawString("Start!",iStartX,iStartY,Graphics.LEFT|Graphics.TOP);
		GBuffer.drawString("Exit",iExitX,iExitY,Graphics.LEFT|Graphics.TOP);

		GBuffer.setColor(100,150,255);		
		GBuffer.drawString("Level",iLevelX-1,iLevelY+1,Graphics.LEFT|Graphics.TOP);
		GBuffer.drawString("Effect",iEffectX-1,iEffectY+1,Graphics.LEFT|Graphics.TOP);
		// Every label is drawn in the shadow colour, except the item picked by iSelectFlag, which
		// is drawn in orange to show the cursor.
		if(iSelectFlag==0)
		{
			if(bEffect)
				GBuffer.drawString("ON",iEffectFieldX-1,iEffectFieldY+1,Graphics.LEFT|Graphics.TOP);
			else
				GBuffer.drawString("OFF",iEffectFieldX-1,iEffectFieldY+1,Graphics.LEFT|Graphics.TOP);
			GBuffer.drawString("Highest Scores",iHighestScoreX-1,iHighestScoreY+1,Graphics.LEFT|Graphics.TOP);
			GBuffer.drawString("Start!",iStartX-1,iStartY+1,Graphics.LEFT|Graphics.TOP);
			GBuffer.drawString("Exit",iExitX-1,iExitY+1,Graphics.LEFT|Graphics.TOP);

			GBuffer.setColor(255,150,100);		
			GBuffer.drawString(String.valueOf(iLevel),iLevelFieldX-1,iLevelFieldY+1,Graphics.LEFT|Graphics.TOP);
		}
		else if(iSelectFlag==1)
		{
			GBuffer.drawString(String.valueOf(iLevel),iLevelFieldX-1,iLevelFieldY+1,Graphics.LEFT|Graphics.TOP);
			GBuffer.drawString("Highest Scores",iHighestScoreX-1,iHighestScoreY+1,Graphics.LEFT|Graphics.TOP);
			GBuffer.drawString("Start!",iStartX-1,iStartY+1,Graphics.LEFT|Graphics.TOP);
			GBuffer.drawString("Exit",iExitX-1,iExitY+1,Graphics.LEFT|Graphics.TOP);

			GBuffer.setColor(255,150,100);		
			if(bEffect)
				GBuffer.drawString("ON",iEffectFieldX-1,iEffectFieldY+1,Graphics.LEFT|Graphics.TOP);
			else
				GBuffer.drawString("OFF",iEffectFieldX-1,iEffectFieldY+1,Graphics.LEFT|Graphics.TOP);
		}
		else if(iSelectFlag==2)
		{
			GBuffer.drawString(String.valueOf(iLevel),iLevelFieldX-1,iLevelFieldY+1,Graphics.LEFT|Graphics.TOP);
			if(bEffect)
				GBuffer.drawString("ON",iEffectFieldX-1,iEffectFieldY+1,Graphics.LEFT|Graphics.TOP);
			else
				GBuffer.drawString("OFF",iEffectFieldX-1,iEffectFieldY+1,Graphics.LEFT|Graphics.TOP);
			GBuffer.drawString("Exit",iExitX-1,iExitY+1,Graphics.LEFT|Graphics.TOP);
			GBuffer.drawString("Start!",iStartX-1,iStartY+1,Graphics.LEFT|Graphics.TOP);

			GBuffer.setColor(255,150,100);		
			GBuffer.drawString("Highest Scores",iHighestScoreX-1,iHighestScoreY+1,Graphics.LEFT|Graphics.TOP);
		}
		else if(iSelectFlag==3)
		{
			GBuffer.drawString(String.valueOf(iLevel),iLevelFieldX-1,iLevelFieldY+1,Graphics.LEFT|Graphics.TOP);
			if(bEffect)
				GBuffer.drawString("ON",iEffectFieldX-1,iEffectFieldY+1,Graphics.LEFT|Graphics.TOP);
			else
				GBuffer.drawString("OFF",iEffectFieldX-1,iEffectFieldY+1,Graphics.LEFT|Graphics.TOP);
			GBuffer.drawString("Exit",iExitX-1,iExitY+1,Graphics.LEFT|Graphics.TOP);
			GBuffer.drawString("Highest Scores",iHighestScoreX-1,iHighestScoreY+1,Graphics.LEFT|Graphics.TOP);

			GBuffer.setColor(255,150,100);		
			GBuffer.drawString("Start!",iStartX-1,iStartY+1,Graphics.LEFT|Graphics.TOP);
		}
		else
		{
			GBuffer.drawString(String.valueOf(iLevel),iLevelFieldX-1,iLevelFieldY+1,Graphics.LEFT|Graphics.TOP);
			if(bEffect)
				GBuffer.drawString("ON",iEffectFieldX-1,iEffectFieldY+1,Graphics.LEFT|Graphics.TOP);
			else
				GBuffer.drawString("OFF",iEffectFieldX-1,iEffectFieldY+1,Graphics.LEFT|Graphics.TOP);
			GBuffer.drawString("Highest Scores",iHighestScoreX-1,iHighestScoreY+1,Graphics.LEFT|Graphics.TOP);
			GBuffer.drawString("Start!",iStartX-1,iStartY+1,Graphics.LEFT|Graphics.TOP);

			GBuffer.setColor(255,150,100);		
			GBuffer.drawString("Exit",iExitX-1,iExitY+1,Graphics.LEFT|Graphics.TOP);
		}
		
		
	}
	else if(iState==I_STATE_PAUSE)
	{
		for (int i=0;i<=I_NUM_FRUIT*2;i++)//12
		{
			for (int j=0;j<=14;j++)
			{
				if(i%2==0)
					if(j%2==0) GBuffer.setColor(240,240,240);
					else GBuffer.setColor(255,200,190);
				else
					if(j%2==0) GBuffer.setColor(255,200,190);
					else GBuffer.setColor(240,240,240);
				GBuffer.fillRect(i*16,j*16,16,16);
			}
		}
		GBuffer.setFont(F_PROPORTIONAL_BOLDITALIC_LARGE);
		GBuffer.setColor(30,30,30);		
		GBuffer.drawString("Game Pause",54,96,Graphics.LEFT|Graphics.TOP);
		GBuffer.setColor(80,255,100);		
		GBuffer.drawString("Game Pause",53,97,Graphics.LEFT|Graphics.TOP);
	}
	else if(iState==I_STATE_HIGHEST_SCORE)
	{
		for (int i=0;i<=I_NUM_FRUIT*2;i++)//12
		{
			for (int j=0;j<=14;j++)
			{
				if(i%2==0)
					if(j%2==0) GBuffer.setColor(240,240,240);
					else GBuffer.setColor(255,200,190);
				else
					if(j%2==0) GBuffer.setColor(255,200,190);
					else GBuffer.setColor(240,240,240);
				GBuffer.fillRect(i*16,j*16,16,16);
			}
		}
		GBuffer.setFont(F_PROPORTIONAL_BOLD_LARGE);
		// Four dark copies offset diagonally by one pixel, then a green copy in the middle, give
		// the title an outline.
		GBuffer.drawString("Highest Scores",iHighestScoreTitleX-1,iHighestScoreTitleY+1,Graphics.LEFT|Graphics.TOP);
		GBuffer.drawString("Highest Scores",iHighestScoreTitleX+1,iHighestScoreTitleY-1,Graphics.LEFT|Graphics.TOP);
		GBuffer.drawString("Highest Scores",iHighestScoreTitleX-1,iHighestScoreTitleY-1,Graphics.LEFT|Graphics.TOP);
		GBuffer.drawString("Highest Scores",iHighestScoreTitleX+1,iHighestScoreTitleY+1,Graphics.LEFT|Graphics.TOP);
		GBuffer.setColor(22,96,10);		
		GBuffer.drawString("Highest Scores",iHighestScoreTitleX,iHighestScoreTitleY,Graphics.LEFT|Graphics.TOP);
		GBuffer.setFont(F_MONOSPACE_BOLD_SMALL);
		for( int i=0;i<5;i++)
		{
			// Rank labels end at x = 70 and scores start at x = 100, so the two columns line up
			// whatever the text widths.
			GBuffer.drawString(sAryHighestScoreName[i],iAryHighestScoreX[i]-1,iAryHighestScoreY[i]-1,Graphics.RIGHT|Graphics.TOP);
			GBuffer.drawString(sAryHighestScoreName[i],iAryHighestScoreX[i]-1,iAryHighestScoreY[i]+1,Graphics.RIGHT|Graphics.TOP);
			GBuffer.drawString(sAryHighestScoreName[i],iAryHighestScoreX[i]+1,iAryHighestScoreY[i]-1,Graphics.RIGHT|Graphics.TOP);
			GBuffer.drawString(sAryHighestScoreName[i],iAryHighestScoreX[i]+1,iAryHighestScoreY[i]+1,Graphics.RIGHT|Graphics.TOP);
		}
		for( int i=0;i<5;i++)
		{
			GBuffer.drawString(sAryHighestScore[i],iAryHighestScoreX[i]-1+30,iAryHighestScoreY[i]-1,Graphics.LEFT|Graphics.TOP);
			GBuffer.drawString(sAryHighestScore[i],iAryHighestScoreX[i]-1+30,iAryHighestScoreY[i]+1,Graphics.LEFT|Graphics.TOP);
			GBuffer.drawString(sAryHighestScore[i],iAryHighestScoreX[i]+1+30,iAryHighestScoreY[i]-1,Graphics.LEFT|Graphics.TOP);
			GBuffer.drawString(sAryHighestScore[i],iAryHighestScoreX[i]+1+30,iAryHighestScoreY[i]+1,Graphics.LEFT|Graphics.TOP);
		}
		GBuffer.setColor(255,150,0);		
		for( int i=0;i<5;i++)
		{
			// The rank just earned in the last game is drawn in yellow; colour is then restored
			// for the other rows.
			if(iInRecord==i)
			{
				GBuffer.setColor(255,255,0);		
				GBuffer.drawString(sAryHighestScoreName[i],iAryHighestScoreX[i],iAryHighestScoreY[i],Graphics.RIGHT|Graphics.TOP);
				GBuffer.drawString(sAryHighestScore[i],iAryHighestScoreX[i]+30,iAryHighestScoreY[i],Graphics.LEFT|Graphics.TOP);
				GBuffer.setColor(255,150,0);		
			}
			else
			{
				GBuffer.drawString(sAryHighestScoreName[i],iAryHighestScoreX[i],iAryHighestScoreY[i],Graphics.RIGHT|Graphics.TOP);
				GBuffer.drawString(sAryHighestScore[i],iAryHighestScoreX[i]+30,iAryHighestScoreY[i],Graphics.LEFT|Graphics.TOP);
			}
		}
	}
	// Anchor 20 is Graphics.TOP|Graphics.LEFT, so the buffer's top-left corner lands at the screen
	// origin.
	g.drawImage(BImage,0,0,20);
}

/**
 * Applies one key press to the current state. In the game it moves, drops or rotates the piece, or
 * switches to the options or pause screen; on the other screens it changes the state or the
 * options. Game-state key codes are first mapped with getGameAction, and raw key codes are tested
 * only when the key has no game action.
 */
public synchronized void HandleKeyPressed(int iKeyCode)
{
	if(iState==I_STATE_GAME)
	{
		boolean bEndLoop=false,bNeedUpdate=true;
		int i=0;
		// The move is computed on copies of the actor's position, and the actor is updated only
		// when CheckIfHitGroundNUpdate accepts the move.
		int iOX=ActorAryTeam[iCurrentSelectActor].iPosX;
		int iOY=ActorAryTeam[iCurrentSelectActor].iPosY;
		int iDX=iOX;
		int iDY=iOY;
		// Keys act only while the piece is above its lowest position; at row 13 any key locks the
		// piece at once.
		if( iDY<13)
		{
        	switch (getGameAction(iKeyCode))
        	{
        	case    LEFT:
            iDX--;
            break;
        	case    RIGHT:
            iDX++;
            break;
        	case 	DOWN:
				i=0;
				while(!bEndLoop)
				{
					// Scans the piece's column upward from the bottom for the first empty cell and
					// targets a spot that puts the piece's lowest cell there. With rows 14 and 15
					// filled, the first empty cell is row 13 and iDY becomes 11. A target above
					// the current row leaves iDY unchanged.
					if(Cell2dAryWorld[iDX][I_MAP_DIMENSION_Y-i-1].iActorImgID==-1)
					{
						if (iDY<=I_MAP_DIMENSION_Y-1-i-2)
						{
							iDY=I_MAP_DIMENSION_Y-1-i-2;
							bEndLoop=true;
						}
						else bEndLoop=true;
					}
					i++;
					if (i>13) bEndLoop=true;
				}
			break;
        	case    GAME_B:
				iState=I_STATE_OPTION_PAGE;
				bNeedUpdate=false;
        	case    GAME_C:
				iState=I_STATE_OPTION_PAGE;
				bNeedUpdate=false;
        	case    GAME_D:
				iState=I_STATE_OPTION_PAGE;
				bNeedUpdate=false;
        	case    FIRE:
				bNeedUpdate=false;
				ActorAryTeam[iCurrentSelectActor].Rotate();
			break;
        	case    GAME_A:
				iState=I_STATE_OPTION_PAGE;
				bNeedUpdate=false;
			break;
            default:
            	// Raw codes are reached only for keys that have no game action: the negative codes
            	// and the number keys repeat the game-action moves.
            	switch(iKeyCode)
            	{
            	case -7:	// soft key
            		iState=I_STATE_OPTION_PAGE;
            		bNeedUpdate=false;
            		break;
            	case -6:	// soft key
            		iState=I_STATE_PAUSE;
            		bNeedUpdate=false;
            		break;
            	case -5:	// select key
            		iState=I_STATE_PAUSE;
            		bNeedUpdate=false;
            		break;
            	case Canvas.KEY_NUM0:
            		iState=I_STATE_OPTION_PAGE;
            		bNeedUpdate=false;
            		break;
            	case Canvas.KEY_NUM4:
            		iDX--;
            		break;
            	case Canvas.KEY_NUM5:
            		bNeedUpdate=false;
            		ActorAryTeam[iCurrentSelectActor].Rotate();
            		break;
            	case Canvas.KEY_NUM6:
            		iDX++;
            		break;
            	case Canvas.KEY_NUM8:
            		bEndLoop=false;
					i=0;
					while(!bEndLoop)
					{
						if(Cell2dAryWorld[iDX][I_MAP_DIMENSION_Y-i-1].iActorImgID==-1)
						{
							if (iDY<=I_MAP_DIMENSION_Y-1-i-2)
							{
								iDY=I_MAP_DIMENSION_Y-1-i-2;
								bEndLoop=true;
							}
							else bEndLoop=true;
						}
						i++;
						if (i>13) bEndLoop=true;
					}
            		break;
            	default:
            		bNeedUpdate=false;
            		break;
            	}
            	break;
        	}
        	// Clamps the positions into the grid before the collision check, so the check never
        	// indexes outside the arrays; iOY and iDY are limited to 13.
        	if(bNeedUpdate)
			{
				if (iDX<0) iDX=0;
				if (iDX>=I_MAP_DIMENSION_X) iDX=I_MAP_DIMENSION_X-1;
				if (iOX<0) iOX=0;
				if (iOX>=I_MAP_DIMENSION_X) iOX=I_MAP_DIMENSION_X-1;
				if (iOY>=I_MAP_DIMENSION_Y-3) iOY=I_MAP_DIMENSION_Y-3;
				if (iDY>=I_MAP_DIMENSION_Y-3) iDY=I_MAP_DIMENSION_Y-3;
				if(CheckIfHitGroundNUpdate(iOX,iOY,iDX,iDY)==0)
				{
					MoveActorX(iCurrentSelectActor,iDX);
					MoveActorY(iCurrentSelectActor,iDY);
				}
			}
			return;
        	}
		else	// bottom line
		{
			// The piece is treated as landed and a new one is spawned; tick runs the combo scan on
			// its next call.
			bNeedCheck=true;
			GenColumns();
        	return;           
		}
	}
	// On the main menu, fire or 5 opens the options page, and the other game keys or 0 quit.
	if(iState==I_STATE_MAIN_MENU)
	{
		switch (getGameAction(iKeyCode))
        {
        case    FIRE:
            iState=I_STATE_OPTION_PAGE;
            break;
        case    GAME_A:
            GameZone.quitApp();
            break;
        case    GAME_B:
            GameZone.quitApp();
            break;
        case    GAME_C:
            GameZone.quitApp();
            break;
        case    GAME_D:
            GameZone.quitApp();
            break;
        default:
            switch(iKeyCode)
            {
            case Canvas.KEY_NUM0:
            	GameZone.quitApp();
            	break;
            case Canvas.KEY_NUM5:
            	iState=I_STATE_OPTION_PAGE;
            	break;
            default:
            	break;
            }
            break;
        }
		return;
	}
	if(iState==I_STATE_GAME_OVER)
	{	
		// Any key leaves game over: to the high-score page when the last score entered the table,
		// otherwise to the options page.
		if(iInRecord>=0)
		{
			iState=I_STATE_HIGHEST_SCORE;
		}
		else
		{
			iState=I_STATE_OPTION_PAGE;
		}
		return;
	}
	// Any key skips the rest of the logo.
	if(iState==I_STATE_LOGO)
	{
		iState=I_STATE_MAIN_MENU;
		return;
	}
	// Any key resumes the game from pause.
	if(iState==I_STATE_PAUSE)
	{
		iState=I_STATE_GAME;
		return;
	}
	if(iState==I_STATE_HIGHEST_SCORE)
	{
		iState=I_STATE_OPTION_PAGE;
		return;
	}
	// Up and down (2/8) move the cursor; left and right (4/6) change the level or toggle effects;
	// fire or 5 acts on the item under the cursor. Values are wrapped below.
	if(iState==I_STATE_OPTION_PAGE)
	{
    	switch (getGameAction(iKeyCode))
        {
        case    UP:
	        iSelectFlag--;
            break;
        case 	LEFT:
            if(iSelectFlag==0) iLevel--;
            else if (iSelectFlag==1) bEffect=!bEffect;
	        break;
        case    RIGHT:
            if(iSelectFlag==0) iLevel++;
            else if (iSelectFlag==1) bEffect=!bEffect;
	        break;
        case    DOWN:
	        iSelectFlag++;
            break;
		case    FIRE:
			// Fire on Level or Effect moves the cursor straight to Start rather than doing
			// nothing.
			if(iSelectFlag==4) GameZone.quitApp();
			else if(iSelectFlag==3)
			{
				InitGame();
				iState=I_STATE_GAME;
			}
			else if(iSelectFlag==2)
			{
				iState=I_STATE_HIGHEST_SCORE;
			}
			else iSelectFlag =3;
            break;
        default:
            switch(iKeyCode)
            {
            case Canvas.KEY_NUM0:
            	GameZone.quitApp();
            	break;
            case Canvas.KEY_NUM2:
				iSelectFlag--;
				break;
			case Canvas.KEY_NUM4:	
            	if(iSelectFlag==0) iLevel--;
            	else if (iSelectFlag==1) bEffect=!bEffect;
            	break;
			case Canvas.KEY_NUM5:	
				if(iSelectFlag==4) GameZone.quitApp();
				else if(iSelectFlag==3)
				{
					InitGame();
					iState=I_STATE_GAME;
				}
				else if(iSelectFlag==2)
				{
					iState=I_STATE_HIGHEST_SCORE;
				}
				else iSelectFlag =3;
				break;
            case Canvas.KEY_NUM6:
            	if(iSelectFlag==0) iLevel++;
            	else if (iSelectFlag==1) bEffect=!bEffect;
            	break;
            case Canvas.KEY_NUM8:
				iSelectFlag++;
				break;
            default:
            	break;
            }
			break;
        }
	// The level wraps between 1 and 9 and the cursor between 0 and 4, so both can be stepped past
	// their ends in either direction.
	if(iLevel<1) iLevel=9;
	if(iLevel>9) iLevel=1;
	if(iSelectFlag<0) iSelectFlag=4;
	if(iSelectFlag>4) iSelectFlag=0;
	return;
	}
}
/** called if keypad key is pressed
 * @param  iKeyCode code of the key pressed
 */
public void keyPressed(int iKeyCode)
{
	// Keys are ignored while a combo animation runs.
	if (!bBlockInput)
	{			
			// When GameZone.bPauseFlag is set, a key calls GameZone.launchPage instead of being
			// handled here; otherwise key 1 calls GameZone.pauseMidlet and every other key goes to
			// HandleKeyPressed.
			if(!GameZone.bPauseFlag)
			{
					if(iKeyCode==Canvas.KEY_NUM1)
					{
						GameZone.pauseMidlet();
					}
					else
					{
						HandleKeyPressed(iKeyCode);
					}
			}
			else
			{
				GameZone.launchPage();
			}
	    	// The screen is repainted and flushed after every accepted key, so state changes show
	    	// without waiting for the next tick.
	    	repaint(0,0,iScreenWidth,iScreenHeight);
			serviceRepaints();
	}
}

/**
 * Held keys repeat the same handling as presses, but skip the pause-flag check and key 1's special
 * meaning in keyPressed.
 */
public void keyRepeated(int iKeyCode)
{
	if (!bBlockInput)
	{
		HandleKeyPressed(iKeyCode);
	    	repaint(0,0,iScreenWidth,iScreenHeight);
		serviceRepaints();
	}
}

/**
 * Rebuilds the five padded strings from the score values; a value of 250 becomes 0250.
 */
public void ConvertHSValueTo4DigitString()
{
	for (int j=0;j<5;j++)
	{
		String sTmp=String.valueOf(iAryHighestScoreValue[j]);
		int iTmpLength=4-sTmp.length();
		// For values of four digits or more the count is zero or negative, and the text is kept as
		// it is.
		for (int i=0;i<iTmpLength;i++)
		{
			sTmp="0".concat(String.valueOf(sTmp));
		}
		sAryHighestScore[j]=sTmp;
	}	
}

}
