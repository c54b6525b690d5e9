/*
 * Runs one race of a lane-based racing game. The constructor loads sprites, builds a CarEngine for
 * the level and seeds seven enemy cars. A game loop then calls run() once per tick and paint()
 * once per frame. run() reads Key flags, steers and accelerates the player in 8-bit fixed point,
 * checks obstacle and enemy hits, moves the enemies through moveCars() and ends with crng.run().
 * paint() sets the volatile bDrawing flag while it draws, and run() busy-waits on that flag before
 * freeing images or stopping; the speed in crng.ifSpeed is read and written by both this class and
 * the engine.
 */
package game;

import java.util.Random;

import javax.microedition.lcdui.Graphics;

public class PlayGame {
    
			
    /**
     * Unlocks the up/down keys for setting damage and time, lets menu_left skip a level, and shows
     * a "Cheat" label.
     */
    boolean cheat=false;

	/**
	 * Set once the race is lost; from then on paint() returns at once.
	 */
	private boolean bStopPaint=false;

	/**
	 * Counted per paint; ((frames>>1)&1) flips every two frames and drives every blinking message.
	 */
	private int frames=0;

    
    
    public CarEngine crng;
    private Key key;
    private font myfont;
    private Random random;
    /**
     * Count of fraction bits in the fixed-point values, so 3<<FIX is 768 once the constructor sets
     * it to 8.
     */
    private static int FIX;
    //set when the last level has been completed
    public boolean bDoneLevel9=false;
    private int SCREENWIDTH,SCREENHEIGHT;

	public static final int SKYLINE = 87;
    private int iCarBrakes;
    private int iCarAcc;
    private int iCarTopSpeed;
    //100 = undamaged
    public int iCarDamage=100;
    private Image2 I2Damage;
	private Image2 I2Speedometer;
	private Image2 I2SpeedometerCache;
	private Image2 I2Menu;
    private int iSteeringSpeedFix;
    public int iSteeringWheelFix;
    public int iXCarFix;
    private int iCarWidth;
	//from car setup
    private int iCentrifugalForce;
    /**
     * Eased toward the curve's push each tick and subtracted from iXCarFix before the new value is
     * computed.
     */
    private int iCentrifugalActualForce=0;//increased when going fast
    
    /**
     * Blink countdowns that paint() decrements; the message shows while bit 1 of the count is
     * clear.
     */
    public int iFlashCheckpoint=0;
    public int iFlashMissCheckpoint=0;
    
    final static int MAXNOFEXPLOSIONS=5;
    /**
     * The iExpl arrays are parallel slots; in iExpls the low byte is a frame counter and the high
     * byte is the obstacle type, and 0 marks a free slot.
     */
    int[] iExplx=new int[MAXNOFEXPLOSIONS];
    int iExply[]=new int[MAXNOFEXPLOSIONS];
    int iExpls[]=new int[MAXNOFEXPLOSIONS];
    int iNofExpl=0;
    
    /**
     * Indexed by obstacle type; the constructor loads only entries 2, 3, 4 and 6, which are the
     * types doCrash explodes.
     */
    Image2[] I2Expl=new Image2[15];
    public final static int MAXNOFENEMIECARS=8;
    public int ENEMIECARS=0;
    /**
     * Per-enemy jump height and the flag for whether the jump is still rising.
     */
    int[] iEFly=new int[MAXNOFENEMIECARS];
	boolean[] bEFly=new boolean[MAXNOFENEMIECARS];
	int iEFlyHeight=15;//(frames)
	/**
	 * Enemy lane index in fixed point; the fraction is nonzero while the car is between lanes.
	 */
	int[] iCarXFix=new int[MAXNOFENEMIECARS];
	//lane the car is steering towards
	private int[] iCarGotoX=new int[MAXNOFENEMIECARS];
	int[] iCarYFix=new int[MAXNOFENEMIECARS];
	/**
	 * Accumulates the enemy's movement; once it passes 1<<FIX the car has crossed a road row and
	 * obstacle logic runs.
	 */
	int[] iCarYFixCheck=new int[MAXNOFENEMIECARS];
    private int[] iCarDYFix=new int[MAXNOFENEMIECARS];
	private int[] iCarDYMAXFix=new int[MAXNOFENEMIECARS];
	public int[] iCarXPixPos=new int[MAXNOFENEMIECARS];
	public int[] iCarI2=new int[MAXNOFENEMIECARS];
    private int iRoadLength;
    private String[] sLapName;
    Image2 I2Car,I2EnemyCar[];
    /**
     * Player jump height; while it is nonzero, steering input is ignored and obstacle and enemy
     * checks are skipped.
     */
    public int iFly=0;
	private boolean bFly=false;
	private int iFlyHeight;
	boolean bArcade;
    public int level;
    private boolean bVibrate;
    int iFlatObstacles=2;
    private static final int STARTLIGHGREENTTIME=11;    
 
    /**
     * iStartLightOn counts down from 33 in paint(); below 11 the light is green and run() starts
     * handling input and time.
     */
    private static final int STARTLIGHTTIME=33;
    private int vxfix=0;
    private int vyfix=0;
	private int iStartLightOn=STARTLIGHTTIME;
	private Image2 I2StartLight=new Image2("/gfx/startlight.png",3,1,false);
    /**
     * Steering change per tick; the wheel ranges from 0 to (7<<FIX)-1, that is 0..1791, with 768
     * as straight ahead.
     */
    private static final int turnFix=200;
    /**
     * Obstacle column under the player; 0 or below and 4 or above mean the car is scraping a road
     * edge.
     */
    private int iCarRow=2;
	boolean bLoadNextLevel=false;
    boolean bPause=false;
    /**
     * Last accepted x; a scrape pushes the car 500 fixed units, about two pixels, back from it.
     */
    private int iOldXCarFix=50<<FIX;

	boolean bTurnedLeft,bTurnedRight;
	int n,trn;
	int last=-1;
    Image2 I2Checkpoint,I2Missed,I2Go,I2Damaged,I2TooSlow,I2Crash,I2LastLap;
	
	public boolean draw=true;
	/**
	 * Volatile so run()'s busy-wait loops see paint() clear the flag.
	 */
	volatile boolean bDrawing=false;
    public PlayGame(int iXScreenFix,int iYScreenFix,Random random,font mfont,Key key,
    boolean arcade,
    int level,
	int carnum,
    int iCarBrakes,
    int iCarAcc,
    int iCarTopSpeed,
    int iSteeringSpeedFix,
    int iCarWidth,
    int iCentrifugalForce,
	String[] sLapName,
	boolean vibrate)
    {
        this.key=key;
        myfont=mfont;
        this.random=random;
        this.SCREENWIDTH=iXScreenFix;
        this.SCREENHEIGHT=iYScreenFix;
        this.iCarBrakes=iCarBrakes;
        this.iCarAcc=iCarAcc;
        this.iCarTopSpeed=iCarTopSpeed;
        this.iCarWidth=iCarWidth;
        this.iCentrifugalForce=iCentrifugalForce;
		this.bArcade=arcade;
		this.level=level;
        this.bVibrate=vibrate;
        this.sLapName=sLapName;
		
		I2EnemyCar=new Image2[3];
		I2EnemyCar[0]=new Image2("/gfx/car1.png",3,1,true);
		I2EnemyCar[1]=new Image2("/gfx/car2.png",3,1,true);
		I2EnemyCar[2]=new Image2("/gfx/car3.png",3,1,true);
		
		I2Car=new Image2("/gfx/voiture"+(carnum)+".png",8,1,true);
        I2Expl[2]=new Image2("/gfx/stuff2_b.png",1,1,true);
        I2Expl[3]=new Image2("/gfx/stuff3_b.png",1,1,true);
        I2Expl[4]=new Image2("/gfx/stuff4_b.png",1,1,true);

        I2Expl[6]=new Image2("/gfx/stuff6_b.png",1,1,true);
		
		I2Damage=new Image2("/gfx/interface_degats.png",1,1,true);
		I2Checkpoint=new Image2("/gfx/interface_checkpoint.png",1,1,true);
		I2Missed=new Image2("/gfx/interface_missed.png",1,1,true);
		
		I2Go=new Image2("/gfx/interface_go.png",1,1,true);
		I2Damaged=new Image2("/gfx/interface_damaged.png",1,1,true);
		I2TooSlow=new Image2("/gfx/interface_too_slow.png",1,1,true);
		I2Crash=new Image2("/gfx/interface_crash.png",1,1,true);
		I2LastLap=new Image2("/gfx/interface_last_lap.png",1,1,true);
		
		I2Speedometer=new Image2("/gfx/interface_speed_b.png",1,1,true);
		I2SpeedometerCache=new Image2("/gfx/interface_speed_a.png",1,1,true);
		I2Menu=new Image2("/gfx/interface_menu.png",1,1,true);
        // loadLevel has to run before iRoadLength is copied from the engine.
        crng=new CarEngine(SCREENWIDTH,SCREENHEIGHT,0,3,121,4,6,3,iFlatObstacles,bArcade,random,myfont,this);
		crng.loadLevel(level);
        // Set before the fixed-point uses that follow: the wheel centre, the start x and every
        // addCar.
        FIX=8;
		iRoadLength=crng.iRoadLength;
        this.iSteeringSpeedFix=iSteeringSpeedFix;
        iSteeringWheelFix=3<<FIX;//3 is straight ahead
        // Half the screen width in fixed point; for a 128-pixel screen this is 64<<8.
        iXCarFix=SCREENWIDTH<<(FIX-1);

        // Seven of the eight slots are filled; the arguments are sprite, lane, target lane, start
        // row, start speed and top speed, with top speed rising 5 per level.
        ENEMIECARS=0;
        addCar(0,3,3,4,0,95+level*5);
        addCar(0,3,3,20,0,100+level*5);
        addCar(1,3,3,45,10,120+level*5);
        addCar(1,3,3,70,10,130+level*5);
        addCar(2,3,3,105,10,150+level*5);
        addCar(2,3,3,188,10,155+level*5);
        addCar(2,3,3,105,10,160+level*5);
    }
    int iTest=0;
    public int iMeFrameFix=0;
    private int iMeFrameLast=0;
    /**
     * Appends at index ENEMIECARS with no bound check, so it needs fewer than MAXNOFENEMIECARS
     * cars already added.
     */
    void addCar(int iI2,int ix1,int igotoX,int iy1,int idy1,int idymax1){
        iCarI2[ENEMIECARS]=iI2;
        iCarXFix[ENEMIECARS]=ix1<<FIX;
        iCarGotoX[ENEMIECARS]=igotoX;
        iCarYFix[ENEMIECARS]=iy1<<FIX;
        iCarDYFix[ENEMIECARS]=idy1;
        iCarDYMAXFix[ENEMIECARS]=idymax1;
        iCarYFixCheck[ENEMIECARS]=0;
        iEFly[ENEMIECARS]=0;
        bEFly[ENEMIECARS]=false;
        ENEMIECARS++;
    }
	
    private int brake() {
		return iCarBrakes;
    }
    /**
     * The gain shrinks as speed nears the top. With top 200, acc 10 and speed 100 it is
     * 100*10/200+1 = 6; at top speed the +1 still gives 1, and run() clamps the result.
     */
    private int accelerate() {
        return (iCarTopSpeed-crng.ifSpeed)*iCarAcc/iCarTopSpeed+1;
    }
    /**
     * The wheel's offset from 768 times speed, shifted right by 6. Wheel 968 at speed 64 gives
     * 200*64>>6 = 200 fixed units, under one pixel per tick.
     */
    private int leftright() {
		if (iFly!=0) {
			return 0;
		}
        return (iSteeringWheelFix-(3<<FIX))*crng.ifSpeed>>6;
    }
    /**
     * Takes the first free slot, so if all five are busy the explosion is dropped. Counter 3 with
     * type 4 is stored as 1027.
     */
    void newExplosion(int x,int y,int counter,int type){
        for (int i=0;i<MAXNOFEXPLOSIONS;i++){
            if (iExpls[i]==0) {
                iExplx[i]=x;
                iExply[i]=y;
                iExpls[i]=counter+type*256;
                iNofExpl++;
                break;
            }
        }        
    }
    /**
     * Type 1 is a ramp that starts a jump 5+speed/64 high, and since iFly becomes nonzero it costs
     * no speed. Other positive types cut speed by an eighth. Types 2, 3, 4 and 6 are also removed,
     * cost one damage point and spawn an explosion near their column.
     */
    private void doCrash(int iRoadIndex,int iCounter,int iXCarFixX,int iY){
        byte roadType=crng.iStuff[iRoadIndex][iCounter];
        if (roadType>0){
            if (roadType==1){
				bFly=true;
				iFlyHeight=5+crng.ifSpeed/64;
				iFly++;
            }
			if (iFly==0) {
				crng.ifSpeed=crng.ifSpeed-(crng.ifSpeed>>3);
				if (roadType==2 || roadType==3 || roadType==4 || roadType==6) {
					crng.iStuff[iRoadIndex][iCounter]=0;
					iCarDamage--;
					vibr(100,1000);
					newExplosion(crng.iObstacleStartX+crng.iObstacleDeltaX*iRoadIndex+(random.nextInt()&3)-2,iY+(random.nextInt()&3)-2,3,roadType);
				}
			}
        }
    }
	
    /**
     * Maps the car's left and right edges to obstacle columns. With start 10, delta 20, width 16
     * and centre 60: x=50, i1=42/20=2 and i2=58/20=2, so one column is checked once. Columns
     * outside 0..4 are skipped.
     */
    private void crash(int iXCarFixX,int iRoadY,int iXCarWidth){
        int iRoadCounter=iRoadY;
        int x=iXCarFixX-crng.iObstacleStartX;
        int i1=(x-(iXCarWidth>>1))/crng.iObstacleDeltaX;
        int i2=(x+(iXCarWidth>>1))/crng.iObstacleDeltaX;

        iCarRow=i1;
        if (i2>3)
            iCarRow=i2;
        
        // Screen y of that row, at 11 pixels per row above the bottom edge.
        int y=SCREENHEIGHT-(iRoadCounter-(crng.iRoadCounter>>FIX))*11;
        if (i1<0 || i1>4) return;
        if (crng.iStuff[i1][iRoadCounter]>0) {
			doCrash(i1,iRoadCounter,iXCarFixX,y);//left
        }
        if (i1==i2) return;//1 time enough..
        if (i2<0 || i2>4) return;
        if (crng.iStuff[i2][iRoadCounter]>0) {
			doCrash(i2,iRoadCounter,iXCarFixX,y);//right
		}
    }

	/**
	 * Returns false to end the session (quit from pause, arcade time run out, or a wreck) and true
	 * otherwise.
	 */
	public boolean run(){
		//menu buttons
		if (bPause) //this is pause screen
		{
			if (key.menu_left){
				// Key flags are cleared on use, so a held key acts only once.
				key.menu_left=false;
				// Images are dropped only after paint() has finished, so it cannot draw through a
				// nulled reference.
				while (bDrawing){
					//wait till finished drawing that frame
				} 
				I2StartLight=null;
				I2EnemyCar[0]=null;
				I2EnemyCar[1]=null;
				I2EnemyCar[2]=null;
                I2Car=null;
				I2Expl[0]=null;
				I2Expl[1]=null;
				I2Expl[2]=null;
				I2Expl[3]=null;
				I2Expl[4]=null;
				I2Expl[5]=null;
				I2Expl[6]=null;
				I2Damage=null;

				System.gc();
                return false;
			} else if (key.menu_right){
				key.menu_right=false;
				bPause=false;
			}
            return true;
		} else //this is the checking part
		{
			if (key.menu_right){
				key.menu_right=false;
				bPause=true;
				return true;
			} 
		}

		if (bArcade) {
			// Arcade time counts down once the light is green; ending at -40 gives a grace period
			// while TOO SLOW blinks.
			if (iStartLightOn<STARTLIGHGREENTTIME){
                crng.iTime--;
            }
            if (crng.iTime<-40) {
                //end game
				bStopPaint=true;
				while (bDrawing){
					//wait till finished drawing that frame
				} 
				//user has lost
                return false;
            }
		} else {
			if (iStartLightOn<STARTLIGHGREENTTIME)
                crng.iTime++;
		}
        
		// Wrecked means damage at or below zero and the car stopped; counting from 0, the race
		// ends after 36 such ticks.
		if (iCarDamage<=0 && crng.ifSpeed==0) { 
			if (--iCarDamage<-35){
				//end game
				bStopPaint=true;
				while (bDrawing){
					//wait till finished drawing that frame
				} 
				//user has lost
			    return false;
			}
		}
		// Set in an earlier tick so paint() can show the level banner in between; resets damage,
		// checkpoints, start light, position and speed.
		if (bLoadNextLevel)
        {
			crng.loadLevel(level);

			iCarDamage=100;
			crng.iCheckpointsDone=0;
			bLoadNextLevel=false;
            iStartLightOn=STARTLIGHTTIME;
            iXCarFix=SCREENWIDTH<<(FIX-1);
			crng.ifSpeed=0;
		}
		if (bArcade) {
			//next level
            if ((crng.iLap==3 && (crng.iRoadCounter>>FIX)<10)
                || (cheat && key.menu_left)) {
				 if (cheat) key.menu_left=false;
                    if (!bLoadNextLevel) {
                        level++;
                        if (level==10) {
                            level=1;
                            bDoneLevel9=true;
                        }
                    }
                    bLoadNextLevel=true;
			}
		} else {
			// In time-trial mode, completing a lap records the best time (0 means none yet) and
			// restarts lap and timer.
			if (crng.iLap==1 && (crng.iRoadCounter>>FIX)<10) {
				crng.iLap=0;
				if (crng.iTime<crng.iBestLap || crng.iBestLap==0)
					crng.iBestLap=crng.iTime;
				crng.iTime=0;
			}
		}
        
		if (key.up && cheat)
			{
				iCarDamage=1;
                crng.iTime=30;
			}
		if (key.down && cheat)
			{
				iCarDamage=100;
                crng.iTime=400;
			}

        // Steering, physics, collisions and enemy movement only run once the start light is green.
        if (iStartLightOn<STARTLIGHGREENTTIME) {
			
			bTurnedLeft=false;
			bTurnedRight=false;
			if (key.left || key.key_num[1] || key.key_num[4] || key.key_num[7]) {
				iSteeringWheelFix-=turnFix;
				bTurnedLeft=true;
			} 
			if (key.right || key.key_num[3] || key.key_num[6] || key.key_num[9]) {
				iSteeringWheelFix+=turnFix;
				bTurnedRight=true;
			}
			// Self-centring: when not turning, the wheel returns up to 200 toward 768 per tick, so
			// 900 snaps to 768 because 132 < 200.
			if (!bTurnedLeft) {
				trn=turnFix;
				//back to normal so we can go straight on
                if (iSteeringWheelFix<3<<FIX) {
                    n=(3<<FIX)-iSteeringWheelFix;
                    if (n<trn) {
						iSteeringWheelFix=3<<FIX;
					} else
						iSteeringWheelFix+=trn;
                }
			}
			if (!bTurnedRight) {
				trn=turnFix;
				//back to normal so we can go straight on
				if (iSteeringWheelFix>3<<FIX) {
                    n=iSteeringWheelFix-(3<<FIX);
                    if (n<trn) {
						iSteeringWheelFix=3<<FIX;
					} else
						iSteeringWheelFix-=trn;
                }
			}
			if (iSteeringWheelFix<0)
				iSteeringWheelFix=0;
			if (iSteeringWheelFix>=7<<FIX)
				iSteeringWheelFix=(7<<FIX)-1;
			
            // Road entries use 5 for straight, so the sign of iCurve gives the bend's direction.
            int iCurve=((crng.iRoad[(crng.iRoadCounter>>FIX)]-5));
            iXCarFix+=leftright();

            {
                // The old push is undone, then eased halfway toward the new target each tick (0 to
                // a target of 100 goes 50, 75, 87). A change of sign resets it to 0, and below
                // speed 25 it is 0.
                iXCarFix-=iCentrifugalActualForce;
				int i2=iCurve*crng.ifSpeed*(iCentrifugalForce+crng.iWeather)>>1;
                if (i2!=0) {
					if (i2*iCentrifugalActualForce<0)
						 iCentrifugalActualForce=0;
					else
						 iCentrifugalActualForce+=((i2)-iCentrifugalActualForce)>>1;
                } else
					iCentrifugalActualForce=0;
            }
            if (crng.ifSpeed<25) {
                iCentrifugalActualForce=0;
            }

			// Left edge: lose a sixteenth of speed, get pushed right from the last position, lose
			// one damage point, and iTest shows the crash banner.
			if (iCarRow<=0) {
				iTest++;
				crng.ifSpeed=crng.ifSpeed-(crng.ifSpeed>>4);
					iXCarFix=(iOldXCarFix+500);
				if (iXCarFix>>FIX<20) {
					iXCarFix=(I2Car.dx)<<FIX;
				}
				iCarDamage--;
			}
			if (iCarRow>=4) {
				iTest++;
				crng.ifSpeed=crng.ifSpeed-(crng.ifSpeed>>4);
                        iXCarFix=(iOldXCarFix-500);
				if (iXCarFix>>FIX>115) {
					iXCarFix=(SCREENWIDTH-I2Car.dx)<<FIX;
				}
				iCarDamage--;
			}
			iOldXCarFix=iXCarFix;
			//check for crash
			
			if (last!=crng.iRoadCounter>>FIX && iFly==0) {
				last=crng.iRoadCounter>>FIX;
				int x1=crng.iObstacleStartX;
				int xxx=crng.iObstacleDeltaX;
				if (crng.iObstacleDeltaX!=0)
				{
					int x=(iXCarFix>>FIX)+18-crng.iObstacleStartX;
					int i1=(x-(iCarWidth>>1))/crng.iObstacleDeltaX;
					int i2=(x+(iCarWidth>>1))/crng.iObstacleDeltaX;
					
					// Passes the sprite's centre x and the row just ahead of the car.
					crash((iXCarFix>>FIX)+(I2Car.dx>>1),(crng.iRoadCounter>>FIX)+1,iCarWidth);
				}
			}
			
			// The jump rises one step per tick until iFlyHeight, then falls one step per tick;
			// enemies use the same scheme with a fixed height of 15.
			if (bFly)
				if (++iFly==iFlyHeight)
					bFly=false;
				else;
			else if (iFly>0)
				iFly--;
			//ENEMIECARS
			for (int i=0;i<ENEMIECARS;i++){
				if (bEFly[i]) 
					if (++iEFly[i]==iEFlyHeight)
						bEFly[i]=false;
					else;
				else if (iEFly[i]>0)
					iEFly[i]--;
			}
			
			// Driving is possible outside arcade mode or while time remains. Down, 7, 8 or 9
			// brakes; negative damage makes the car slow by the acceleration amount instead of
			// gaining it.
			if ((bArcade && crng.iTime>=0) || !bArcade) {
				if (iFly==0)
				{
					if (key.down || key.key_num[7]|| key.key_num[8]|| key.key_num[9]) {
						crng.ifSpeed=crng.ifSpeed-brake();
						if (crng.ifSpeed<0) crng.ifSpeed=0;
					} else
					{
						if (iCarDamage>=0)
							crng.ifSpeed=crng.ifSpeed+accelerate();
						else
						{
							crng.ifSpeed=crng.ifSpeed-accelerate();
							if (crng.ifSpeed<0) crng.ifSpeed=0;
						}
					}
				} else
				{
					if (iFly==0)
						crng.ifSpeed=crng.ifSpeed-brake();
					if (crng.ifSpeed<0) crng.ifSpeed=0;
				}
			} else
			{
				if (iFly==0)
					crng.ifSpeed=crng.ifSpeed-brake();
				if (crng.ifSpeed<0) crng.ifSpeed=0;
			}
			
			moveCars();
        }
        // Clamped every tick, even before the light turns green.
        if (crng.ifSpeed>iCarTopSpeed)
            crng.ifSpeed=iCarTopSpeed;

        crng.run();
        return true;
    }
    public void paint(Graphics g){
        frames++;
		if (bStopPaint) return;
		bDrawing=true;
		
		// Between levels only a banner with sLapName[level-1] is drawn, so level is 1-based here.
		if (bLoadNextLevel) 
		{
			g.setClip(0,0,SCREENWIDTH,SCREENHEIGHT);
			g.setColor(228,228,228);
			int i1=119;
			g.fillRect(0,i1-3,SCREENWIDTH,font.CHARYSIZE+3+4);
			g.setColor(40,40,40);
			g.drawLine(0,i1-3,SCREENWIDTH,i1-3);
			g.drawLine(0,i1+font.CHARYSIZE+3,SCREENWIDTH,i1+font.CHARYSIZE+3);
			
			myfont.printMiddle(g,i1,""+sLapName[level-1]);
			bDrawing=false;
			return;
		} else
		if (bPause) 
		{
			myfont.printMiddle(g,(SCREENHEIGHT>>1)-10,"PAUSE");
			
			// Labels for the two soft keys: left quits and right resumes.
			myfont.print(g,1,-5,"Quit",32);
			myfont.print(g,-1,-5,"Back",0x20|8);
			
			bDrawing=false;
			return;
		}
		
		crng.paint(g);
		
        I2Damage.draw(g,2,4);
        if (iCarDamage>=0)
            myfont.print(g,3+I2Damage.dx,2, iCarDamage+"");
        else {
            myfont.print(g,4+I2Damage.dx,2, "0");
            if (((frames>>1)&1)==0)
                I2Damaged.draw(g,(SCREENWIDTH-I2Damaged.dx)>>1,64);
        }
        
		// Checkpoint and lap messages appear only after the start light sequence has ended.
		if (iStartLightOn==0) {
			if (iFlashMissCheckpoint>0) {
				iFlashMissCheckpoint--;
				
				if (((iFlashMissCheckpoint>>1)&1)==0)
					I2Missed.draw(g,(SCREENWIDTH-I2Missed.dx)>>1,64);
			}
			
			if (bArcade)
			{
				//checkpont reached
				if (iFlashCheckpoint>0) {
					iFlashCheckpoint--;
					
					if (((iFlashCheckpoint>>1)&1)==0)
						I2Checkpoint.draw(g,(SCREENWIDTH-I2Checkpoint.dx)>>1,64);
				}
				int iLap=crng.iLap;
				// Shown 1-based and capped at 3.
				if (iLap>2) iLap=2;
				myfont.print(g,-1,2,"Lap "+(iLap+1),8);
			}
		}
		//display engine speed
        int iX=SCREENWIDTH-12,iY=SCREENHEIGHT;
        iY=iY-I2Speedometer.dy-7-6;
		
		//clip this part and show only what is needed
		g.setClip(iX,iY+105-((108*crng.ifSpeed)>>8),6,105);
		g.drawImage(I2Speedometer.im,iX,iY,0);
		I2SpeedometerCache.draw(g,SCREENWIDTH-I2SpeedometerCache.dx,SCREENHEIGHT-I2SpeedometerCache.dy-6);
		I2Menu.draw(g,SCREENWIDTH-I2Menu.dx,SCREENHEIGHT-I2Menu.dy-4);
		
		if (iStartLightOn!=0) {
            // Loaded on demand and released when the countdown reaches 0. The frame is 0 for
            // counts 32..22, 1 for 21..11 and 2 for 10..0.
            if (!I2StartLight.loaded)
                I2StartLight.load();
            --iStartLightOn;
            I2StartLight.drawFrame(g, 3+(SCREENWIDTH-I2StartLight.wi/3)/2,39,2-iStartLightOn/STARTLIGHGREENTTIME);
            if (iStartLightOn==0) I2StartLight.deLoad();
			if (iStartLightOn<STARTLIGHGREENTTIME) I2Go.draw(g,(SCREENWIDTH-I2Go.dx)>>1,66);
		}
		
		//show crash message
		if (iTest>0)
        {
            --iTest;
            I2Crash.draw(g,(SCREENWIDTH-I2Crash.dx)>>1,88);
        }

		int iTime=crng.iTime;
		
        if (iTime>=0)
            myfont.print(g,4-((SCREENWIDTH-21)>>1),5,iTime+"",8);

		if (bArcade) {
			if (iTime<0)
			{
				if (((frames>>1)&1)==0)
					I2TooSlow.draw(g,(SCREENWIDTH-I2TooSlow.dx)>>1,64);
			}
			//show last lap notice at the start of the final lap
			if (crng.iCheckpointsDone==0 && (crng.iRoadCounter>>FIX)<20)
			{
				if (((frames>>1)&1)==0)
					 if (crng.iLap==2)
						 I2LastLap.draw(g,(SCREENWIDTH-I2LastLap.dx)>>1,88);
			}
		} else {
            if (crng.iBestLap!=0)
                myfont.print(g,-2,2,crng.iBestLap+"",8);
        }
		
        if (cheat)
            myfont.print(g, 2, 100, "Cheat");
		bDrawing=false;
    }

    /**
     * While a slot's low byte is positive, the slot is decremented and drawn; once it reaches 0
     * the slot is cleared for reuse. 1027 draws as 1026, 1025 and 1024 and is cleared on the next
     * call.
     */
    void drawExplosion(Graphics g){
        if (iNofExpl==0) return;
        for (int i=0;i<MAXNOFEXPLOSIONS;i++){
            //low byte is the counter, high byte the type
            if ((iExpls[i]&0xff)>0) {
                if (--iExpls[i]==0)
                    iNofExpl--;
                int type=iExpls[i]>>8;
                I2Expl[type].draw(g,iExplx[i]-(I2Expl[type].dx>>1),iExply[i]-I2Expl[type].dy);
            } else
                iExpls[i]=0;
        }
    }

    void checkCollissionWithMe(int car,int x,int y,int speed){
        int myX=iXCarFix>>FIX;
        int myY=crng.iRoadCounter>>FIX;
        int halfWidth=iCarWidth>>1;
        int margin=10;
        // A hit needs horizontal overlap within half a car width plus 10 pixels, and the player
        // between one row behind and two rows ahead of the enemy.
        if (x+margin+halfWidth>myX && x-margin-halfWidth<myX && myY>=y-1 && myY<=y+2) {
            int dy=myY-y;
            if (dy==-1) {
                //enemy just ahead of me
                iTest++;
                iCarDamage--;
                vibr(100,1000);
                // Rear-ending the enemy drops the player to three quarters of the enemy's speed,
                // minus one acceleration step.
                crng.ifSpeed=speed-(speed>>2)-accelerate();
            }
            if (dy==0 || dy==1) {
                //side by side, push both cars apart
                iTest++;
                iCarDamage--;
                vibr(100,1000);
                if (x>myX) {
                    // The push is the overlap: myX 50, x 60 and half width 8 give 50-60+10+8 = 8
                    // pixels. An enemy in the middle lane is steered away from the player.
                    int push=myX-x+margin+halfWidth;
                    iSteeringWheelFix=3<<FIX;
                    iXCarFix-=push<<FIX;
                    iCarXPixPos[car]+=push<<FIX;
                    if (iCarGotoX[car]==2)
                        iCarGotoX[car]++;
                } else {
                    int push=x-myX+margin+halfWidth;
                    iSteeringWheelFix=3<<FIX;
                    iXCarFix+=push<<FIX;
                    iCarXPixPos[car]-=push<<FIX;
                    if (iCarGotoX[car]==2)
                        iCarGotoX[car]--;
                }
            }
            if (dy>=2) {
                //enemy behind me, move it to a side lane
                int lane=1+(random.nextInt()&1)*2;
                iCarGotoX[car]=lane;
                iCarXFix[car]=lane<<FIX;
                // The relocated enemy is moved back by its step less half a row.
                iCarYFix[car]-=iCarDYFix[car]-(1<<(FIX-1));
                iCarXPixPos[car]=0;
            }
        }
    }

    void moveCars(){
        for (int i=0;i<ENEMIECARS;i++){
            if (iFly==0 && iEFly[i]==0)
                checkCollissionWithMe(i,iCarXPixPos[i],iCarYFix[i]>>FIX,iCarDYFix[i]);
            int lane=iCarXFix[i]>>FIX;
            int laneFraction=iCarXFix[i]-(lane<<FIX);
            int y=iCarYFix[i]>>FIX;
            // The row the car reaches after this step, plus one, wrapped by road length.
            int next=(((iCarYFix[i]+iCarDYFix[i])>>FIX)+1)%iRoadLength;
            if (next<0)
                next=-next;
            iCarYFixCheck[i]+=iCarDYFix[i];
            // Obstacle handling runs once per crossed row; the mask keeps only the fraction.
            if (iCarYFixCheck[i]>>FIX>0) {
                iCarYFixCheck[i]&=0xff;
                if (iEFly[i]==0 && next-1>=0
                    && (crng.iStuff[lane][next-1]>0 || (laneFraction>0 && crng.iStuff[lane+1][next-1]>0))) {
                    // A type-6 obstacle in the row ahead is removed and the enemy's speed drops to
                    // zero.
                    if (crng.iStuff[lane][next-1]==6) {
                        crng.iStuff[lane][next-1]=0;
                        iCarDYFix[i]-=iCarDYFix[i];
                    }
                    if (laneFraction>0 && crng.iStuff[lane+1][next-1]==6) {
                        crng.iStuff[lane+1][next-1]=0;
                        iCarDYFix[i]-=iCarDYFix[i];
                    }
                }
                //look ahead: jump or steer around obstacles
                if (crng.iStuff[lane][next+1]==1) {
                    bEFly[i]=true;
                    iEFly[i]=1;
                } else if (crng.iStuff[lane][next+1]>0 || (laneFraction>0 && crng.iStuff[lane+1][next+1]>0)) {
                    if (lane<2)
                        iCarGotoX[i]=lane+1;
                    else
                        iCarGotoX[i]=lane-1;
                }
                // Snaps within 30 fixed units, otherwise moves an eighth of the gap; the ±1 keeps
                // progress going, so a gap of 256 moves 257>>3 = 32.
                if (iCarXFix[i]!=iCarGotoX[i]<<FIX) {
                    int dx=(iCarGotoX[i]<<FIX)-iCarXFix[i];
                    if (dx<30 && dx>-30)
                        iCarXFix[i]=iCarGotoX[i]<<FIX;
                    else {
                        if (dx<0)
                            dx--;
                        else
                            dx++;
                        iCarXFix[i]+=dx>>3;
                    }
                }
            }
            // Speed rises by 1 per tick up to the car's maximum, and the position wraps at the end
            // of the road.
            if (iCarDYFix[i]<iCarDYMAXFix[i])
                iCarDYFix[i]++;
            iCarYFix[i]+=iCarDYFix[i];
            if (iCarYFix[i]>>FIX>=iRoadLength)
                iCarYFix[i]-=iRoadLength<<FIX;
            //now and then change lane
            if ((random.nextInt()&0x1f)==1) {
                if ((random.nextInt()&3)==1) {
                    if (iCarGotoX[i]==1)
                        iCarGotoX[i]=2;
                    else if (iCarGotoX[i]==3)
                        iCarGotoX[i]=2;
                } else if (iCarGotoX[i]==2)
                    iCarGotoX[i]=1+((random.nextInt()&1)<<1);
            }
        }
    }

    public void drawMe(Graphics g,int x,int y,int extra){
        // The animation advances with speed but freezes while airborne. After 512 units, frame =
        // 1+(512*3>>9) = 4, and frame&3 cycles 0..3 when driving straight.
        iMeFrameFix+=crng.ifSpeed;
        //wheels keep their frame while flying
        if (!bFly)
            iMeFrameLast=iMeFrameFix;
        int frame=1+(iMeFrameLast*3>>9);
        // 768 is the straight wheel position; left uses frames 4-5 and right uses frames 6-7.
        if (iSteeringWheelFix<768)
            I2Car.drawFrame(g,x,y,4+(frame&1));
        else if (iSteeringWheelFix>768)
            I2Car.drawFrame(g,x,y,6+(frame&1));
        else
            I2Car.drawFrame(g,x,y,frame&3);
        if (iFly==0) {
            int bottom=y+I2Car.dy;
        }
    }
    //x is screenx of car
    public void drawEnemy(Graphics g,int type,int x,int y,int wheel){
        // Keeps an enemy's bottom edge at or below SKYLINE.
        if ((y+I2EnemyCar[type].dy)<SKYLINE-0)
            y=SKYLINE-I2EnemyCar[type].dy-0;
        I2EnemyCar[type].drawFrame(g,x,y,wheel);
    }
	void vibr(int iDurationMS,int iStrength) {
    }
}
