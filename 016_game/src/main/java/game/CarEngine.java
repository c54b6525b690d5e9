/*
 * Runs a scrolling pseudo-3D water-racing track. loadLevel reads a level's packed track integers
 * from a resource, and testExpander expands them into per-segment byte arrays, loads only the
 * images the track uses and places six checkpoints. run moves the fixed-point track position each
 * frame and scores checkpoints by which screen half the player car is on. paint draws the track
 * into the game's Graphics and reads and writes car state kept in the shared static PlayGame
 * reference. The constructor must run first, then loadLevel, before run or paint, because those
 * two index the track arrays and background images that only loading creates.
 */
package game;

import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class CarEngine
{
    /**
     * Counts paint calls; bit 1 of it makes the checkpoint arrow blink two frames on, two frames
     * off.
     */
    private int frames = 0;
    
    /**
     * Number of fraction bits in fixed-point positions such as iRoadCounter and the car
     * coordinates; the code below shifts by a literal 8 instead of using this constant.
     */
    public static final int FIX = 8;
    
    private Random random;                                         // Random Generator
    private static final int STARTTIME = 500;
    private static final int CHECKPOINTBIGTIME = 200;              // Checkpoint TimePlus
    private static final int CHECKPOINTSMALLTIME = 100;            // Checkpoint TimePlus
    
    /**
     * Output-segment indices of the six checkpoints, ascending because testExpander assigns them
     * in increasing segment order; bFlagLeft tells whether each flag stands on the left.
     */
    private int iFlag[] = new int[6];                              // Flags Position Roadcnt for Checkpoints
    private boolean bFlagLeft[] = new boolean[6];
    Image2 I2FlagArrow;                                                // Flag Arrow left-right
    public boolean bSoonNextLap = false;                           // True if Coming Near Next Lap
    
    private Image iDblBuffer = null;                                   // Double Buffer
    private Image2 I2Sky = null;                                       // Background Images
    private Image2 I2House1, I2House2, I2Cloud;                        // Background Images
    private int iHouse1 = 0, iHouse2 = 0, iSky = 0;                // Background Positions
    private Image2 I2Rain;                                             // Rain
    private Image2 I2TopScreen;                                        // Top of Screen
    
    private int SECONDCHECKPOINT;                                      // Second Checkpoint Long Track
    public int iTime = 0;                                          // Time to Display on Screen
    public int iBestLap = 0;                                       // BestLap
    private boolean bFirstLapStarted = false;
    public int iCheckpointsDone = 0;                               // Checkpoints passed this lap
    public int iLap;                                               // Lap Counter
    boolean bArcade;                                               // Arcade mode
    
    //Weather:
    public int iWeather = 0;
    private static int TUNNELSIZE = 30;
    private static int TUNNELHEIGHT = 10;
    private static int LEFTRIGHTIMAGES = 9;
    private static final int WIDTHOFRGGR = 29;
    
    public int iRoadLength;
    public int iObstacleStartX, iObstacleDeltaX;
    //Stuff Images!
    private Image2[] I2Stuff;
    private int iStuffWi;
    private Image2 I2Floater, I2Water;
    private int LOD;
    
    /**
     * Track position with 8 fraction bits: segment index is iRoadCounter >> 8, and run adds
     * ifSpeed to it each frame.
     */
    public int iRoadCounter = 0;
    public int ifSpeed = 0;
    
    private static int iRoadColor[] =
        {   0x55, 0xEE, 0x44, 
    		0x44, 0x44, 0x44, 
    		0xFF, 0xFF, 0xFF,
    		0x44, 0x44, 0x44,
    		0xFF, 0xDD, 0x11,
    		0x44, 0x44, 0x44};
    
    private static int        
		STUFFS                  ,// Number Of Stuffs
		ROADSETS;                // Number Of RoadSet Frames
    
	private int iDBLBufferY;         // Bottom part of screen for bufferimage!
	private static int 
		SCREENWIDTH   , HALFSCREENWIDTH, // Width of Screen
	   	SCREENHEIGHT;	
	   	
	private static int iStuffFlatObstacles;
	
	private static PlayGame cPlayGame;
	
    static final int NOFROWS = 12;
    
    static final int DIFF = 3; 
    static final int STUFFDX1 = 5;
    static final int STUFFDX2 = -5;
    int cloud = 0;
    /**
     * Per-row screen data filled by paint: index 0 is the nearest row, index NOFROWS the far
     * boundary; X1 is the left lane edge, X5 the right.
     */
    int iStuffY[] = new int[NOFROWS+1];
    int iStuffX1[] = new int[NOFROWS+1];
    int iStuffX5[] = new int[NOFROWS+1];
    int iStuffDX[] = new int[NOFROWS+1];
    
	int iRoadSetd;
    
	private static final int RAINDROPS = 30;
    /**
     * Rain intensity that PRAININTENSITY ramps toward, out of 256, while the car is on wet
     * segments.
     */
    public int RAININTENSITY = 180;
    private int PRAININTENSITY = 0;
	int iRainDropx[] = new int[RAINDROPS];
	int iRainDropy[] = new int[RAINDROPS];
	int iRainDropI[] = new int[RAINDROPS];
	
	private static final int SNOWFLAKES = 50;
	public int SNOWINTENSITY = 180;
	int iSnowFlakex[] = new int[SNOWFLAKES];
    int iSnowFlakey[] = new int[SNOWFLAKES];
    int iSnowFlakeI[] = new int[SNOWFLAKES];
    
    int iGetRoad;
    int iStuffnRoadLoad;
    //Track Info:
    int iTrack[] = null;
    /**
     * Per-segment weather bits; bit 0 set means rain.
     */
    byte iWet[] = null;
	byte[] iTunnel, iRoad, iHeight;
	public byte[][] iStuff;
	byte[] iRoadType;

    // Create Car Engine:
    public CarEngine( int Width, int Height, int Stuffs, int RoadSets,
    		int DBLBufferY, int Enemies, int Police, int Aantal_Lines, 
		int iFlatObstacles, boolean Arcade,
		Random Rand, font Font, PlayGame cplayGame)
    {
    	SCREENWIDTH = Width;
    	SCREENHEIGHT = Height;
    	HALFSCREENWIDTH = Width / 2;
    	// Fixed at 15 whatever Stuffs is passed, matching the 4-bit stuff codes 1..15 that map to
    	// images stuff1..stuff15.
    	STUFFS 			   = 15;
    	ROADSETS 		   = RoadSets;
    	
    	//Number of flat Stuffs
    	iStuffFlatObstacles= iFlatObstacles;
    	// Only stuff code 1 (index 0) counts as flat: it is drawn before the sky, and every other
    	// code is drawn in the raised pass.
    	iStuffFlatObstacles	= 1;
    	random = Rand;
    	
    	//Reference naar PlayGame!
    	cPlayGame = cplayGame;
        bArcade = Arcade;
        
        //Level Of Detail
        LOD=Aantal_Lines;
        
        //BottomPart of Double Buffer!
        iDBLBufferY = DBLBufferY;
        
        //Init Stuff Images
        I2Stuff = new Image2[STUFFS];
        //Floats, water, rain, sky and interface images
        I2Floater = new Image2("/gfx/float.png",4,1,true);
        I2Water = new Image2("/gfx/sea.png",3,1,true);
        I2Rain = new Image2("/gfx/rain.png",4,1,true);         
        I2Sky = new Image2("/gfx/sky.png",1,1,true);         
        I2FlagArrow = new Image2("/gfx/flagarrow.png",2,1,true);         
        I2TopScreen = new Image2("/gfx/interface_topscreen.png",1,1,true);         

        //Init Double Buffer
        iDblBuffer = Image.createImage(Width, iDBLBufferY);
        
    }

    public void run()
    {
        iRoadCounter += ifSpeed;
        //Clamp at maxspeed!
        if (ifSpeed > 256){
        	ifSpeed = 256;
        	// Besides clamping, this clears the low 7 bits of the position, e.g. 0x1234F becomes
        	// 0x12300; the unclamped speed has already been added this frame.
        	iRoadCounter -= iRoadCounter & 0x7f;
        }

        // Wrapping resets to exactly 0, so any overshoot past the last segment is dropped.
        if ((iRoadCounter >> 8) >= iRoadLength)
            iRoadCounter = 0;

        int iRoad = iRoadCounter >> 8;
        if (iRoad > iFlag[iCheckpointsDone])
        {
            // After the sixth flag resets the count to 0, the car is still past iFlag[0]; this
            // waits until the position wraps below iFlag[3] so flag 0 is not scored at once.
            if ((iCheckpointsDone != 0) || (iRoad < iFlag[3]))
            {
                boolean bCheckPointRight = false;
                // The player is on the left half when its pixel x is below half the screen width;
                // the pass is right when that side matches the flag side.
                if (cPlayGame.iXCarFix >> 8 < (SCREENWIDTH >> 1))
                {
                    if (bFlagLeft[iCheckpointsDone])
                        bCheckPointRight = true;
                } else if (!bFlagLeft[iCheckpointsDone])
                {
                    bCheckPointRight = true;
                }

                // Arcade time counts down from STARTTIME, so a correct pass adds 45; otherwise
                // time counts up from 0, so a missed flag adds 45 as a penalty.
                if (bArcade)
                {
                    if (bCheckPointRight)
	                {
	                    cPlayGame.iFlashCheckpoint = 20;
	                    iTime += 45;
	                } else
	                {
	                    cPlayGame.iFlashMissCheckpoint = 20;
	                }
               } else {
                    if (!bCheckPointRight)
					{
						cPlayGame.iFlashMissCheckpoint = 20;
						iTime += 45;
                    }
                }
                // The counter advances whether the flag was hit or missed, so a lap always takes
                // six flags.
                iCheckpointsDone++;
                if (iCheckpointsDone == 6)
                {
                    iCheckpointsDone = 0;
                    bSoonNextLap = true;
                    iLap++;
                }

            }
        }
    }

    public void paint(Graphics g)
    {

		int iEFlyHalf = 0;
		int iCarFly;
		
		Graphics gDblG = iDblBuffer.getGraphics();
		gDblG.setClip(0,0,SCREENWIDTH,iDBLBufferY);
		int iPart = 0;
		byte iRoad0 = iRoad[iRoadCounter >> 8];
		
		//Keep Fraction!
		int iFraction = iRoadCounter - ((iRoadCounter>>8)<<8);
		//divide & *5 by 256!
		iFraction = (iFraction * 5) >> 8; 
		
		int iLeft=0;
        int iLeftStep=0, iRightStep=0, iLeftD=0, iRightD=0, iRest=0;
        // Rows start below the buffer bottom by the fraction, so the road slides smoothly between
        // whole-segment steps.
        int iY = iDBLBufferY + iFraction;
        int iLeftX  = -2 - ((3 * iFraction) / 11);
        int iRightX = 2 + SCREENWIDTH - (iStuffWi/2) - 3 + ((3 * iFraction) / 11);
      //Aanpassing Start NumberOfLines
        byte iRoadFar = iRoad[(iRoadCounter >> 8) + NOFROWS - 1];
        iLeftX -= ((iRoadFar - 4)*2*iFraction)/11;
        iRightX -= ((iRoadFar - 6)*2*iFraction)/11;

        //Make water move!
        int iFrame = 1 + ((cPlayGame.iMeFrameFix * 3) >> 9);
        I2Water.drawFrame(gDblG,0,0,iFrame % 3);
        I2Water.drawFrame(gDblG,I2Water.dx,0,iFrame % 3);

		int iLeftFlagStart = 0;
		int iRightFlagEnd = 0;
        int iRight=0, iTemp2b=0, iEndLeft=0, iStartRight=0, iTemp7=0;
        int iRoad2=iRoadCounter >> 8, iRoadLong=0, iRoadSmall=0;
		for (int i=0;i<NOFROWS;i++)
		{
            int iRoadD2 = iRoad[iRoad2];
            // Curve value v = road+1; for v below 5 the left edge is pulled in by (5-v)*3 and each
            // row steps by (v-5)*3, e.g. road 4 gives v 5, offset 0, step 0; the right edge uses
            // v-2, here 3, giving offset -6 and step -6.
            iRoadD2++;
            iLeftD = 0;
            if (iRoadD2<5)
            	iLeftD = -  ((5-iRoadD2)*3);
            iLeftStep = (iRoadD2 - 5)* 3;
            iRoadD2 = iRoadD2 - 2;
            iRightD = 0;
            if (iRoadD2<5)
                iRightD = -  ((5-iRoadD2)*3);
            iRightStep = (iRoadD2-5)* 3;
            iRoadD2++;
            
            //middle:
			byte iTunnelHeight = iHeight[iRoad2];
			int i2 = iY;
            // Records lane edges and row y before the step, for the stuff and enemy passes that
            // follow.
            iStuffX1[i]  = iLeftX + iLeftD;
            iStuffX5[i]  = iRightX + iRightD + I2Floater.dx;
            iStuffDX[i]  = (iStuffX5[i]-iStuffX1[i])>>2;
				iStuffY[i] = iY;
				iRoadSetd = iRoadType[iRoad2];
			if (iTunnelHeight==0){
				iY -= 11;

				I2Floater.draw(gDblG, iLeftX + iLeftD, iY);
    			I2Floater.draw(gDblG, iRightX + iRightD, iY);
   				iPart = 11;
			}else if	(iTunnelHeight==1){
				iY -= 9;
				I2Floater.draw(gDblG, iLeftX + iLeftD, iY);
    			I2Floater.draw(gDblG, iRightX + iRightD, iY);
   				iPart = 9;
			}else if	(iTunnelHeight==2){
				iY -= 7;
				I2Floater.draw(gDblG, iLeftX + iLeftD, iY);
    			I2Floater.draw(gDblG, iRightX + iRightD, iY);
   				iPart = 7;
			}else{
				iY -= 5;
				I2Floater.draw(gDblG, iLeftX + iLeftD, iY);
    			I2Floater.draw(gDblG, iRightX + iRightD, iY);
   				iPart = 5;
			}
			iTemp2b = iRoadD2 - 2;
			if (iRoadD2>4) iRoadD2= 8-iRoadD2;
			if (iTemp2b>4) iTemp2b = 8- iTemp2b;
			iEndLeft = iRightX + iRightD - (iLeftX + iLeftD + (WIDTHOFRGGR - (iRoadD2*3)));
			iStartRight = iRightX + iRightD + 29 - (iTemp2b*3);
			iLeftX = iLeftX + iLeftStep;	
			iRightX = iRightX + iRightStep;
			
			
			iRoad2++;			
		}
		// Stores the far boundary row so row i2+1 always exists when row heights are measured
		// later.
		iStuffY[NOFROWS] = iY;
        iStuffX1[NOFROWS] = iLeftX + iLeftD;
        iStuffX5[NOFROWS] = iRightX + iRightD + I2Floater.dx;
        
        // Road centre one row beyond the far edge minus half the screen width; it tells how far
        // the road bends and sets the sky and house parallax.
        int iMin = ((iLeftX + iLeftStep) + (iRightX + iRightStep))/2 
            - (SCREENWIDTH >> 1)+14-5;
		iCarFly = iStuffY[NOFROWS] - iFraction ;
        // Screen y of the horizon: the far row's y moved from buffer space to screen space, plus
        // the last row step.
        int iZero = (SCREENHEIGHT - iDBLBufferY) + iCarFly + iPart;
        
        
        g.setClip(0,0,SCREENWIDTH,SCREENHEIGHT);

		g.drawImage(iDblBuffer,0,(SCREENHEIGHT-iDBLBufferY),0);
		
		//Draw Stuff!
		int iRoad2d2 = iRoadCounter >> 8;
		int iYd, iTemp, iStuffX, iLaneD;
        int iStuffNr, iStuff2;
        // Far to near, so nearer flat objects overwrite farther ones.
        for (int i2=NOFROWS; i2>=0; i2--)
        {
			iYd = (SCREENHEIGHT-iDBLBufferY) + iStuffY[i2];
            iStuffX   = iStuffX1[i2];
            iLaneD   = (iStuffX5[i2]   - iStuffX1[i2])/4;
            
            // Detail frame from row distance: with LOD 4, row 12 gives 3-(11*4/12) = 0, and row 0
            // gives 3-0 = 3, the largest.
            iFrame = (LOD - 1) - (((i2-1)*LOD)/NOFROWS);
            				
            for (int i=0; i<5; i++)
            {
                //Flat Stuffs first:
                    iStuffNr = iStuff[i][iRoad2d2+i2]-1;
                     
                    if (iStuffNr < iStuffFlatObstacles){
                        // Stuff code 0 becomes -1 and means empty; an object is drawn only when
                        // its bottom reaches y 109 or lower on screen.
                        if((iStuffNr>=0)&&(iYd+I2Stuff[iStuffNr].dy >= 109) ){
            			    I2Stuff[iStuffNr].drawFrame (g,iStuffX - (I2Stuff[iStuffNr].dx>>1) ,iYd,iFrame);
            			    }
            		}
                iStuffX  += iLaneD;
            }
        }
        
        //Sky + TopScreen Changes Slowly.
        iSky -= (ifSpeed*iMin) >> 12;
        if (iSky < 0)
            iSky += I2Sky.wi;
        if (iSky > I2Sky.wi)
            iSky -= I2Sky.wi;
        
        // Starting one tile left of the offset and stepping by the tile width covers the whole
        // screen width.
        iTemp = iSky - I2Sky.wi;
        while (iTemp < SCREENWIDTH)
        {
            I2Sky.draw(g,iTemp,iZero-I2Sky.he-3);
            iTemp = iTemp + I2Sky.wi;
        }
        //TopScreen:
        I2TopScreen.draw(g,0,0);

        iHouse1 -= (ifSpeed*iMin) >> 10;
        if (iHouse1 < 0)
            iHouse1 += I2House1.wi;
        if (iHouse1 > I2House1.wi)
            iHouse1 -= I2House1.wi;
        iTemp = iHouse1 - I2House1.wi;
        int iy = iZero - I2House1.he;
        while (iTemp < SCREENWIDTH)
        {
            I2House1.draw(g,iTemp,iy);
            iTemp = iTemp + I2House1.wi;
        }
        if (I2House2!=null)
        {
            // House2 is a single image at three times the House1 rate ((speed*offset*3)>>11, 6 px
            // in the example above) that reappears at the opposite edge.
            iHouse2 -= (ifSpeed*iMin*3) >> 11;
            if (iHouse2 < -I2House2.wi)
                iHouse2 = SCREENWIDTH;
            if (iHouse2 > SCREENWIDTH)
                iHouse2 = -I2House2.wi;
            int iy2 = iZero - I2House2.he;
            I2House2.draw(g,iHouse2,iy2);
           }

        //Cloud
        if (cloud > SCREENWIDTH)
            cloud = -62;

        int iRoad2d5 = (iRoadCounter >> 8)+NOFROWS+1;
        int iTemp6 = 0;
        int iRoadShadowDX = 0;
        iLaneD = 0;
        int iRoad2d3 = iRoadCounter >> 8;
        int iExtra = 0;
        // Starts at NOFROWS-1 because each row reads the height of the row beyond it.
        for (int i2=NOFROWS-1;i2>=0; i2--)
        {
			// Requires LOD between 1 and NOFROWS, otherwise NOFROWS / LOD is zero and the division
			// fails.
			iFrame = (LOD-1) - ((i2)/(NOFROWS / LOD)); 
			iEFlyHalf = (iStuffY[i2+1]- iStuffY[i2]);

            iStuffX   = iStuffX1[i2];
            iLaneD   = (iStuffX5[i2]   - iStuffX1[i2])/4;
            // The nearest row's left edge and lane width are published for other code that reads
            // iObstacleStartX and iObstacleDeltaX.
            if (i2==0){
                iObstacleStartX = iStuffX;
                iObstacleDeltaX = iLaneD;            
            }
            for (int i=0; i<5; i++)
            {    
                iStuff2 = iStuff[i][iRoad2d3+i2]-1;
                    if (iStuff2>= iStuffFlatObstacles){
                        iTemp = 0;
                        // Stuff code 5 (index 4) is drawn 3 px right of its lane position.
                        if (iStuff2 == 4) iTemp = 3;
						iTemp6 = ((SCREENHEIGHT - iDBLBufferY) + iStuffY[i2])-I2Stuff[iStuff2].he;
                            if(iTemp6+I2Stuff[iStuff2].dy >= 109){
		        				I2Stuff[iStuff2].drawFrame (g,iStuffX - (I2Stuff[iStuff2].dx>>1) + iTemp,iTemp6,iFrame);
        				    }
		        	}
                for (int iCar=0; iCar<cPlayGame.ENEMIECARS; iCar++)
                    if (cPlayGame.iCarYFix[iCar]>>8 == ((iRoad2d3 + i2)%iRoadLength))
                        if (cPlayGame.iCarXFix[iCar]>>8 == i)
                        {
                            iTemp6=0;
                            // Its bottom is interpolated inside the row by its y fraction, e.g. a
                            // row height of 9 and a fraction of 128 add 4 px, then lifted by
                            // iEFly.
                            int iCarBottom = (SCREENHEIGHT-iDBLBufferY) + iStuffY[i2] - cPlayGame.iEFly[iCar] + ((iEFlyHalf * (cPlayGame.iCarYFix[iCar] & 0xFF)) >> 8);
                        
                            // Cars whose bottom would lie above the horizon are skipped.
                            if (iCarBottom>=iZero){
                                int iYCar = iCarBottom-cPlayGame.I2EnemyCar[0].he;
                                // The computed pixel x is written back into PlayGame for its own
                                // use.
                                cPlayGame.iCarXPixPos[iCar]   = iStuffX + ((iLaneD*(cPlayGame.iCarXFix[iCar] & 0xFF))>>8)  ;
            				    cPlayGame.drawEnemy(g,cPlayGame.iCarI2[iCar],cPlayGame.iCarXPixPos[iCar] - (cPlayGame.I2EnemyCar[0].dx>>1),iYCar, iFrame );
                            }
                        }
                iStuffX += iLaneD;
            }
        }
        for (int iCar=0; iCar<cPlayGame.ENEMIECARS; iCar++){
                    // Cars one segment behind the player are drawn at the screen bottom and sink
                    // out of view as their y fraction grows.
                    if  (cPlayGame.iCarYFix[iCar] >> 8== (iRoadCounter>>8)-1)
                    { 
                        int iYEnemy = SCREENHEIGHT- (((cPlayGame.I2EnemyCar[0].he)*(cPlayGame.iCarYFix[iCar] & 0xFF))>>8);
                        
                        // iLaneD still holds the nearest row's lane width from the last loop
                        // iteration.
                        cPlayGame.iCarXPixPos[iCar] = iStuffX1[0] + iLaneD*(cPlayGame.iCarXFix[iCar]>>8);                                    
                        cPlayGame.drawEnemy(g,cPlayGame.iCarI2[iCar],cPlayGame.iCarXPixPos[iCar] - (cPlayGame.I2EnemyCar[0].dx>>1),iYEnemy, LOD-1);
                    }
        }
        
		    
        cPlayGame.drawExplosion(g);
        //Draw Car!
		cPlayGame.drawMe(g,(cPlayGame.iXCarFix>>8)- (cPlayGame.I2Car.dx>>1),
			SCREENHEIGHT-cPlayGame.I2Car.he-2 - (cPlayGame.iFly<<1)-4,
			cPlayGame.iSteeringWheelFix>>8);
			
        // Weather is read from the segment under the player each frame.
        iWeather =iWet[iRoadCounter>>8];
        
        if ((iExtra==0) && (((iWeather & 1)==1)||
        	(PRAININTENSITY>0))){
        		// Rain ramps by 15 per frame, so reaching 180 from 0 takes 12 frames, and fades at
        		// the same rate off wet segments.
        		if ((PRAININTENSITY<RAININTENSITY)&&
        			((iWeather & 1)==1))
        				//LineInWeather!
        				PRAININTENSITY +=15;
        		if (((iWeather & 1)!=1) && 
        			(PRAININTENSITY>0))
        				PRAININTENSITY -=15;
	        	// Each active drop plays frames 1..4 and then goes idle; an idle slot respawns
	        	// with chance PRAININTENSITY/256.
	        	for (int i=0; i<RAINDROPS; i++)
	        	{
	        		if (iRainDropI[i]!=0){
						I2Rain.drawFrame(g,iRainDropx[i],iRainDropy[i],iRainDropI[i]-1);
						iRainDropI[i]++;
						if (iRainDropI[i]==5){
							iRainDropI[i]=0;
	        			}
	  				}else if ((random.nextInt() & 255) < PRAININTENSITY){
	        			// Java % keeps the sign of nextInt, so x and y fall between
	        			// -(SCREENWIDTH-1) and SCREENWIDTH-1.
	        			iRainDropx[i] = random.nextInt() % SCREENWIDTH;
	        			iRainDropy[i] = random.nextInt() % SCREENWIDTH;
	        			iRainDropI[i] = 1;
	        		}
	        	}        			
	        	
				g.setClip(0,0,SCREENWIDTH,SCREENHEIGHT);
				g.setColor(155,184,202);
	        	// Streak count is intensity/8, e.g. 180 gives 22 lines, each 10 px right and 12 px
	        	// down.
	        	for (int i=0; i<PRAININTENSITY>>3; i++)
	        	{
	        		iTemp = random.nextInt() % SCREENWIDTH;
	        		iTemp2b = random.nextInt() % SCREENWIDTH;
					g.drawLine(iTemp,iTemp2b,iTemp+10,iTemp2b+12);
	        	}
        }
        
        //Checkpoint flag arrow
        if ((iFlag[iCheckpointsDone] < ((iRoad2d3 + NOFROWS) % iRoadLength))
            && (iFlag[iCheckpointsDone] > (iRoad2d3 % iRoadLength))){
			if (((frames >> 1) & 1) ==0){
	            // Frame 1 points left, frame 0 right; x centres an 18-px-wide arrow.
	            if (bFlagLeft[iCheckpointsDone])
	            	I2FlagArrow.drawFrame(g, ((SCREENWIDTH - 18) >> 1), 
	            	87-(I2FlagArrow.dy << 1) + 8,1);
	            else
	            	I2FlagArrow.drawFrame(g, ((SCREENWIDTH - 18) >> 1), 
	            	87-(I2FlagArrow.dy << 1) + 8,0);
	        }
        }		
        frames++;
    }    
    
    /**
     * Dropping the old arrays and collecting garbage before allocating lowers peak memory; all new
     * arrays start zeroed, so a stuff value of 0 means an empty lane.
     */
    private void initTrack(int iRoadSize){
		iTunnel = null;
		iRoad = null;
		iHeight = null;
		iStuff = null;
		iWet = null;
		iRoadType = null;
		System.gc();
		iTunnel = new byte[iRoadSize];
		iRoad = new byte[iRoadSize];
		iHeight = new byte[iRoadSize];
		iStuff = new byte[5][iRoadSize];
		iWet = new byte[iRoadSize];
		iRoadType = new byte[iRoadSize];	
	}
    
     /**
      * Expands each packed track int into iDelta consecutive segments: bits 0-1 weather, bit 2
      * tunnel, bits 3-5 curve (+1), bits 6-8 height (-4), five 4-bit stuff codes from bit 9, and
      * bits 29-30 road type.
      */
     void testExpander(int iDelta){
        int iCt = 0;
        //static image load (only needed stuffs!
    	//delete all stuff images!
        for (int i=0; i<STUFFS; i++)
			I2Stuff[i] = null;
        I2House1 = null;
        I2House2 = null;
        System.gc();
        iStuffnRoadLoad=0;
        int iNumOfRoad = iRoadLength * iDelta;
		// 24 extra segments let paint read NOFROWS+1 rows ahead near the end; they repeat the
		// start of the track.
		initTrack(iNumOfRoad + 24);
		int i2=0;
        int j=0;
        for (int i=0; i<iNumOfRoad + 24; i++){
			iTunnel[j] = (byte)((iTrack[i2] >>2) & 1);
			iRoad[j] = (byte)(((iTrack[i2] >>3) & 7)+1);
			iHeight[j] = (byte)(((iTrack[i2] >>6) & 7)-4);
			// The first six even output segments whose decoded height is not 1 become checkpoints;
			// height 0 puts the flag on the left.
			if ((iHeight[j] != 1) && (((i & 1) == 0) && iCt < 6))
            {
                iFlag[iCt] = i;
                
                if (iHeight[j] == 0)
                    bFlagLeft[iCt] = true;
                else
                	bFlagLeft[iCt] = false;

                iCt++;
            }
					
			// Height only carries checkpoint data, so it is reset to 1 after decoding.
			iHeight[j] = 1;
			iWet[j] = (byte)(iTrack[i2] & 3);
			//i % Steps==0!
			if (i % iDelta==0){
				iStuff[0][j] = (byte)((iTrack[i2] >>9)  & 15);
				iStuff[1][j] = (byte)((iTrack[i2] >>13) & 15);
				iStuff[2][j] = (byte)((iTrack[i2] >>17) & 15);
				iStuff[3][j] = (byte)((iTrack[i2] >>21) & 15);
				iStuff[4][j] = (byte)((iTrack[i2] >>25) & 15);
				// Bit (code+8) records each stuff code used; code 0 sets bit 8, which the image
				// loop ignores.
				iStuffnRoadLoad|=1<<(iStuff[0][j]+8);
				iStuffnRoadLoad|=1<<(iStuff[1][j]+8);
				iStuffnRoadLoad|=1<<(iStuff[2][j]+8);
				iStuffnRoadLoad|=1<<(iStuff[3][j]+8);
				iStuffnRoadLoad|=1<<(iStuff[4][j]+8);
			}
			iRoadType[j] = (byte)(iTrack[i2] >>29 & 3);
			// Bits 0..3 record which road types occur.
			iStuffnRoadLoad|=1<<(iRoadType[j]);
			// The source index advances after iDelta copies and returns to 0 on reaching the
			// source length.
			if (i%iDelta==(iDelta-1)) i2++;            
            j++;
			if (i2 % iRoadLength==0) i2=0;
	   }

   		// Bit 9+i set means code i+1 occurs, so only those stuff images are loaded.
   		for (int i=0; i<STUFFS; i++){
   			if (((iStuffnRoadLoad) & (1<<(9+i))) > 0)
{
				I2Stuff[i] = 
				new Image2("/gfx/stuff"+(i+1)+".png",
				LOD,1,true);
			}
		}

   		I2House1 = null;
       	I2House2 = null;
        System.gc();
       		// Runs once for each road-type bit set; its body does not depend on i, so each pass
       		// loads the same background pair.
       		for (int i=0; i<7; i++){
			if (((iStuffnRoadLoad) & (1<<i)) > 0){
                iStuffWi = I2Floater.dx;
                // Level picks the backgrounds, e.g. level 1 loads bg_02 as House2 and bg_01 as
                // House1, level 2 swaps 4 and 2 to give bg_02 and bg_04, and level 5 gives numero2
                // 10, so it loads no House2.
                int numero = cPlayGame.level-1;
                if (numero>4) numero -= 5;
                    int numero2 = (numero+1)*2;
                    if (numero2 == 8) numero2 = (5);
                   	
                    I2House2 = null;
					numero = cPlayGame.level-1;
					if (numero>4) numero += 2;
					if (numero==4){
						numero = 1;
					}else {
						numero = (numero % 4);
					}
                    numero++;     
                    //Swap the two backgrounds:
                    if (numero2 == 4)
                    {
                    	int iTemp = numero2; 
                    	numero2 = numero;
                    	numero = iTemp; 
                    }
					
					if (numero2<10)
	                    I2House2   = new Image2("/gfx/bg_0"+numero2+".png",1,1,true);

					I2House1   = new Image2("/gfx/bg_0"+numero+".png",1,1,true);
		     }
		}
	   	// Converts the length to output segments, which run and paint wrap against.
	   	iRoadLength *= iDelta;
		SECONDCHECKPOINT = iRoadLength/3;
    }
     
	/**
	 * Reads a byte as unsigned, e.g. -1 becomes 255.
	 */
	int bToi(byte ifByte){
		int iTemp = ifByte;
		if (iTemp < 0) iTemp += 256;
			return iTemp;
	}
	
    public void loadLevel(int lvl)
    {
        cPlayGame.draw = false;
        bSoonNextLap = false;
        iLap = 0;
        PRAININTENSITY = 0;
		if (bArcade){
			iTime = STARTTIME;
		} else {
			iTime = 0;
		}

        iCheckpointsDone = 0;
        iRoadCounter = 0;
        iTrack = null;
        System.gc();
        byte[] ifiIn = new byte[80];
        // Each level record is 482 bytes: a 2-byte little-endian length, then 6 blocks of 80
        // bytes, or 120 little-endian ints in all.
        InputStream fts = this.getClass().getResourceAsStream("/level/trackclu.clu");
		int iIntsRead = 0;
		int hup = 0;
        try {
            fts.skip(482*(lvl-1));
			fts.read(ifiIn,0,2);
			iRoadLength = bToi(ifiIn[0])+(bToi(ifiIn[1])<<8);
			iTrack = new int[iRoadLength];
			int i2, i, intsToRead;
            for (i=0; i<6; i++){
				// Each full block yields 20 ints; when a read returns fewer bytes, only whole
				// 4-byte groups are used.
				intsToRead = fts.read(ifiIn,0,80);
				iIntsRead += intsToRead;
				i2 = 0;
				while (intsToRead>3){
					iTrack[hup] = (bToi(ifiIn[i2+3])<<24) +
						(bToi(ifiIn[i2+2])<<16) +
						(bToi(ifiIn[i2+1])<< 8) +
						 bToi(ifiIn[i2]);
					i2+=4;
                    intsToRead-=4;
					hup++;
				}
			}
      }
        catch (Exception e) {System.out.println("ERROR: chargement Level "+lvl); 
        				System.out.println("Exception:"+e);};
        ifiIn = null;
        System.gc();
        // Expands each stored int into 2 segments; draw is off during loading so the game does not
        // paint half-built arrays.
        testExpander(2);
        cPlayGame.draw = true;
    }
}
