/*
 * Runs a small flight game on a full-screen MIDP canvas. A background thread started by the
 * constructor advances one game tick about every 70 ms: it moves a camera through a loaded 3D
 * world, updates speed, attitude, position and lesson text, then asks for a repaint. paint renders
 * the world through Graphics3D and draws menus, the plane sprite, its shadow and the instruments
 * on top, all read from the same fields. The key callbacks only store the current action string,
 * which the tick reads and sometimes clears. The integer gamestatus selects the screen on each
 * tick, and the game state lives in fields shared by the tick thread and the UI callbacks.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Fog;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Loader;
import javax.microedition.m3g.Object3D;
import javax.microedition.m3g.World;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

/**
 * Statuses below 10 are menu screens behind which the camera circles the scenery at a fixed
 * height. Status 10 is free flight, and 11 to 14 are scripted lessons that use the same flight
 * physics as 10. Status 98 freezes the physics behind a quit prompt, and 99 shows the crash image.
 * Both run and paint branch on gamestatus, so a new screen needs a branch in each.
 */
class PaintCanvas extends Canvas implements Runnable {


  //SOUNDS VARIABLES
  InputStream is1, is2 , is3;
  /**
   * Each player is fed by the matching stream above: the first plays the crash sound, the second
   * the touchdown sound, and the third the sound started together with the sparkle effect in
   * paint.
   */
  Player play1, play2, play3;
  Manager manager;


  //INITALIZE VARIABLES
  int width;//screen width
  int height;//screen height
  int widthh;//screen horizontal center
  int heighth;//screen vertical center
  /**
   * Extra camera height used in flight, derived in the constructor from the screen width. It grows
   * by one unit for every 8 pixels of width beyond 176 and never goes below zero.
   */
  float distance = 0; //selected camera distance
  /**
   * Fixed screen row of the plane sprite: three quarters of the way down the screen, because it is
   * the vertical center plus half of it.
   */
  int planeposY;//plane vertical position in screen
  /**
   * Compass heading in whole degrees from 0 to 359, rebuilt from angle on each flight tick. The
   * lessons compare it against windows such as 265 to 275.
   */
  int heading;
  Font font;//font        
  /**
   * Despite its name this holds a negative vertical offset, not a width. paint sets it to -6 minus
   * the font height, so the bottom HUD strings end six pixels above the screen edge.
   */
  int fontw;
  int fonth; //font height
  int view = 0;
  /**
   * Set to 1 when the current speed is not above the plane's stall speed during a flight tick.
   * While it is 1 the plane sinks one extra unit per tick and the STALL warning is shown.
   */
  int stall=0;
  /**
   * Set to 1 for a tick in which speed exceeded 1.25 times the plane's maximum. paint shows
   * OVERSPEED only in free flight.
   */
  int overspeed=0;
  /**
   * Set to 1 when the attitude is close to upright, or reversed in both pitch and roll. It decides
   * whether the shadow sprite is drawn and whether ground contact on a runway counts as a landing.
   */
  int shadow=0;

  /**
   * Set to 1 on each flight tick under a stricter attitude window than the one used for shadow.
   */
  int landing=0;


  /**
   * Horizontal slide offset in pixels for the menu artwork. Images are drawn shifted out by this
   * amount, so 0 means fully in place and 150 means pushed 150 pixels toward the screen edge.
   */
  int intro = 150;
  /**
   * Subtracted from intro on each tick. At +8 the artwork slides in and stops at 0; at -8 it
   * slides out, and once intro passes 150 the pending screen change runs. Starting at 150 with +8,
   * the slide-in takes 19 ticks, about 1.3 seconds at the 70 ms pause.
   */
  int introspeed=8;
  /**
   * Page or step index inside the controls and about screens and inside a lesson script. Each
   * lesson step advances it by one.
   */
  int slideshow=0;
  /**
   * When 1, the direction, throttle and pause keys act on the plane during a flight tick. Lesson
   * steps that only show text set it to 0, and it is reset to 1 at the start of every tick.
   */
  int control=0;

  /**
   * Color of the lesson message text. run resets it to a pale yellow at the start of each tick, so
   * any other color would have to be set again on every tick.
   */
  int msgcolorred=0;
  int msgcolorgreen=0;
  int msgcolorblue=0;
  /**
   * Cycles from 0 to 6, one step per tick, and picks the pulsing red to yellow to red color of the
   * highlighted menu row.
   */
  int colorblink=0;


  /**
   * Highlighted row in the current menu; each menu wraps it at both ends.
   */
  int select=0;
  /**
   * Row confirmed with FIRE. It is kept while the artwork slides out, so the branch taken when
   * intro passes 150 knows which screen to open.
   */
  int selection=0;
  int maxselect=5;

  /**
   * Raw code of the last key event; only the mapped string in gameAction drives the game.
   */
  int keyCode;
  /**
   * Current input as a string literal such as "UP" or "FIRE", or "NULL" once released or consumed;
   * it stays null until the first key event. It is compared with ==, which matches because every
   * value stored comes from a string literal and equal literals share one instance.
   */
  String gameAction;

  //INITIALIZE VARIABLES

  float locationx = -327; //starting location
  /**
   * Together with locationx above and locationz below, this is the world position of the camera.
   * One unit of height shows as 4 feet on the HUD, and x and y wrap between -3000 and 3000 during
   * flight.
   */
  float locationy = -690;
  float locationz = 0;
  /**
   * Yaw in degrees about the vertical axis. In flight it is kept between 0 and 360 and the heading
   * is 360 minus it, so raising angle turns the plane left.
   */
  float angle = 0; //starting angle




  float actualspeed = 250;
  /**
   * Distance moved per tick: 0.025 times currentspeed in flight, while the menus set it to 3 for
   * the circling camera.
   */
  float speed = 0;
  /**
   * Nose angle in degrees, positive for a climb. Flight ticks wrap it into -180 to 180, so a loop
   * passes from 180 to -180.
   */
  float pitch = 0;
  /**
   * Roll in degrees, positive to the right, wrapped like pitch. Beyond 90 degrees either way the
   * plane counts as inverted.
   */
  float bank = 0;
  float angolobirillo = 0;

  /**
   * The aircraft constants from here down are rewritten at the start of every tick from plane, so
   * a change of plane takes effect on the next tick.
   */
  String aircraftname = "n/a";
  float cruisespeed = 0;
  float stallspeed = 0;
  float idlespeed = 0;
  float maxspeed = 0;
  float turnrate = 2;
  float rollrate = 2;
  float pitchrate = 2;
  float pitchlimit = 30;
  float rolllimit = 60;

  /**
   * Speed that currentspeed moves toward on each flight tick, built from the throttle setting
   * minus pitch and bank penalties.
   */
  float targetspeed = 100;
  /**
   * Airspeed in knots as shown on the HUD; the speed and stall checks read it.
   */
  float currentspeed = 0;

  float sinkfactor=0;
  /**
   * Knots added per tick while below the target speed (1.4 times this at full throttle).
   * resistenza is the knots taken away per tick while above the target, and the base of the
   * braking applied on the ground at idle.
   */
  float gradiente=1;
  float resistenza=0.8f;

  /**
   * Height change for the current tick, before the stall sink is subtracted.
   */
  float vspeed = 0;

  /**
   * Display of the owning MIDlet, used here only to vibrate the phone.
   */
  Display dispcanva;





  /**
   * Objects loaded from scenery.m3g. The first is cast to the World that is both rendered and
   * flown through.
   */
  Object3D[] root;
  World world;
  /**
   * The world's active camera. run moves it on every tick and paint renders the world through it,
   * so it stands for the plane's viewpoint.
   */
  Camera cam;
  Fog fog;
  /**
   * Set to -1 while the plane is inverted; it flips how pitch input and nose angle act on pitch
   * and on target speed. It is reset to 1 on each flight tick.
   */
  float inverter = 1;




  /**
   * Aircraft index from 1 to maxplanes. run wraps 0 to maxplanes and anything above maxplanes to 1
   * before loading that plane's constants.
   */
  int plane = 1; //selected plane
  int speedi = 0;
  /**
   * Altitude in feet, four times locationz truncated. paint also uses it to push the shadow down
   * the screen.
   */
  int altitudei = 0;

  int throttle = 0;  //0=IDLE 1=CRUISE  2=FULL

  int maxplanes = 4; //max planes

  /**
   * Start position chosen in the new flight menu, 1 to 4, wrapped at both ends on each tick.
   */
  int pos=1;

  String positionstring = "TAKEOFF";

  /**
   * Wind strength index from 0 to 3. Each step drifts the plane 0.15 units per tick while it is
   * airborne.
   */
  int wind=1;

  String windstring = "NONE";

  /**
   * Direction the wind blows from, in steps of 45 degrees starting at north, 0 to 7.
   */
  int winddir=0;

  String winddirstring = "NORTH";







  /**
   * HUD strings, rebuilt on each flight tick and only drawn by paint.
   */
  String speedstr = "";
  String altitudestr = "";
  String headstr = "0 deg";
  String throttlestr = "CRUISE";

  /**
   * The two centered text lines of a lesson step, cleared at the start of every tick.
   */
  String messaggio1 = "";
  String messaggio2 = "";





  //STATUS VARIABLES
  int gamestatus = 0; //0-SPLASH 1-MAIN MENU 2-NEW FLIGHT 3-LESSONS 4-CHALLENGES 8-CONTROLS 9-ABOUT 10-FREE FLIGHT 11/14-LESSONS 98-PAUSE 99-CRASH
  /**
   * Set to 1 when ground contact in the current tick was not a valid landing; it sends the game to
   * status 99.
   */
  int crash = 0;
  /**
   * Set to 1 once ground contact has been handled, so the touchdown vibration and sound run once
   * per landing. It drops to 0 whenever the plane is above the ground.
   */
  int touchdown=0;
  //STATUS VARIABLES


  int counter=0;
  /**
   * Default wait for a lesson step, in ticks, compared against counter, which counts ticks since
   * the last step change or crash. 50 ticks with a 70 ms pause each is at least 3.5 seconds.
   */
  int standardtimer=50;

  /**
   * Selects which control-surface sprites paint shows: 0 with no key held, 1 right, 2 left, 3 up,
   * 4 down.
   */
  int planenow=0;

  /**
   * Frame counter of the sparkle effect. The free-flight extra keys set it to 1, each tick adds
   * one, and paint draws frames 2 to 8.
   */
  int magic=0;


  Image splash;
  Image splashnew;
  Image splashfire;
  Image splashselect;
  Image splashmenu;
  Image splashlessons;
  Image splashchallenges;
  Image glasscrack;
  Image iconairspeed, iconaltitude, iconheading, iconthrottle;


  Image magic1, magic2, magic3;


  Image c172, c1721, c1722, c1723, c1724, c1725, c1726, c172shadow;
  Image pitts, pitts1, pitts2, pitts3, pitts5, pitts6, pitts7, pittsshadow;
  Image p51, p511, p512, p513, p515, p516, p51shadow;
  Image f16, f161, f162, f163, f164, f165, f166, f16shadow;



  /**
   * Owning MIDlet, used for its Display and to end the application from the main menu.
   */
  private FreeFlight freeflight;



  /**
   * Measures the screen, loads every image, the 3D scene and the sounds, then starts the game
   * thread. All of these must exist before the first tick and the first paint use them.
   */
  public PaintCanvas(FreeFlight freeflight) {



    this.freeflight = freeflight;
    dispcanva = Display.getDisplay(freeflight);
    // Width and height are read before full-screen mode is switched on, so they hold the size the
    // canvas reported at that moment. Every layout value below is derived from them.
    width = getWidth();
    height = getHeight();
    widthh = width / 2;
    heighth = height / 2;
    // For a 240-pixel-wide screen distance is (240 - 176) / 8 = 8. A screen narrower than 176
    // pixels would give a negative value, which is clamped to 0.
    distance=width-176;
    distance=distance/8;
    if(distance<0) distance=0;
    // On a 320-pixel-high screen heighth is 160, so the plane row is 160 + 80 = 240.
    planeposY = heighth + (heighth/2);
    setFullScreenMode(true);








    // Each load swallows IOException, so a missing resource leaves its field null, and the failure
    // only shows when paint draws that image.
    try {       splash = Image.createImage("/splash.png");      }       catch (IOException e) {}
    try {       splashnew = Image.createImage("/splashnew.png");      }       catch (IOException e) {}
    try {       splashfire = Image.createImage("/splashfire.png");      }       catch (IOException e) {}
    try {       splashselect = Image.createImage("/splashselect.png");      }       catch (IOException e) {}
    try {       splashchallenges = Image.createImage("/splashchallenges.png");      }       catch (IOException e) {}
    try {       splashlessons = Image.createImage("/splashlessons.png");      }       catch (IOException e) {}
    try {       splashmenu = Image.createImage("/splashmenu.png");      }       catch (IOException e) {}

    try {       glasscrack = Image.createImage("/glasscrack.png");      }       catch (IOException e) {}

    try {       iconairspeed = Image.createImage("/airspeed.png");      }       catch (IOException e) {}
    try {       iconaltitude = Image.createImage("/altitude.png");      }       catch (IOException e) {}
    try {       iconheading = Image.createImage("/heading.png");      }       catch (IOException e) {}
    try {       iconthrottle = Image.createImage("/throttle.png");      }       catch (IOException e) {}


    try {       magic1 = Image.createImage("/magic1.png");      }       catch (IOException e) {}
    try {       magic2 = Image.createImage("/magic2.png");      }       catch (IOException e) {}
    try {       magic3 = Image.createImage("/magic3.png");      }       catch (IOException e) {}


    // Plane 1 uses a body sprite, part sprites numbered 1 to 6 that paint picks by planenow, and a
    // shadow; the other planes follow the same naming.
    try {       c172 = Image.createImage("/c172.png");      }       catch (IOException e) {}
    try {       c1721 = Image.createImage("/c1721.png");      }       catch (IOException e) {}
    try {       c1722 = Image.createImage("/c1722.png");      }       catch (IOException e) {}
    try {       c1723 = Image.createImage("/c1723.png");      }       catch (IOException e) {}
    try {       c1724 = Image.createImage("/c1724.png");      }       catch (IOException e) {}
    try {       c1725 = Image.createImage("/c1725.png");      }       catch (IOException e) {}
    try {       c1726 = Image.createImage("/c1726.png");      }       catch (IOException e) {}

    try {       c172shadow = Image.createImage("/c172shadow.png");      }       catch (IOException e) {}



    try {       pitts = Image.createImage("/Pitts.png");      }       catch (IOException e) {}
    try {       pitts1 = Image.createImage("/Pitts1.png");      }       catch (IOException e) {}
    try {       pitts2 = Image.createImage("/Pitts2.png");      }       catch (IOException e) {}
    try {       pitts3 = Image.createImage("/Pitts3.png");      }       catch (IOException e) {}
    try {       pitts5 = Image.createImage("/Pitts5.png");      }       catch (IOException e) {}
    try {       pitts6 = Image.createImage("/Pitts6.png");      }       catch (IOException e) {}
    try {       pitts7 = Image.createImage("/Pitts7.png");      }       catch (IOException e) {}

    try {       pittsshadow = Image.createImage("/Pittsshadow.png");      }       catch (IOException e) {}


    try {       p51 = Image.createImage("/p51.png");      }       catch (IOException e) {}
    try {       p511 = Image.createImage("/p511.png");      }       catch (IOException e) {}
    try {       p512 = Image.createImage("/p512.png");      }       catch (IOException e) {}
    try {       p513 = Image.createImage("/p513.png");      }       catch (IOException e) {}
    try {       p515 = Image.createImage("/p515.png");      }       catch (IOException e) {}
    try {       p516 = Image.createImage("/p516.png");      }       catch (IOException e) {}

    try {       p51shadow = Image.createImage("/p51shadow.png");      }       catch (IOException e) {}


    try {       f16 = Image.createImage("/f16.png");      }       catch (IOException e) {}
    try {       f161 = Image.createImage("/f161.png");      }       catch (IOException e) {}
    try {       f162 = Image.createImage("/f162.png");      }       catch (IOException e) {}
    try {       f163 = Image.createImage("/f163.png");      }       catch (IOException e) {}
    try {       f164 = Image.createImage("/f164.png");      }       catch (IOException e) {}
    try {       f165 = Image.createImage("/f165.png");      }       catch (IOException e) {}
    try {       f166 = Image.createImage("/f166.png");      }       catch (IOException e) {}

    try {       f16shadow = Image.createImage("/f16shadow.png");      }       catch (IOException e) {}







    // Loads the whole scene graph. The next line takes its first object as the World and caches
    // its active camera for the tick loop.
    try {       root = Loader.load("/scenery.m3g");      }       catch (IOException e) {}

    //go through and get the world so we can quickly draw from it...
    world = (World) root[0];        cam = world.getActiveCamera();    //end scene construction

    try {

      // The crash player is prefetched so it is ready when a crash happens; the touchdown and
      // sparkle players are only created here.
      is1 = getClass().getResourceAsStream("/crash.wav");
      play1 = Manager.createPlayer(is1, "audio/x-wav");
      play1.prefetch();

    }
    catch (IOException e) {}
    catch (MediaException e) {}

    try {

      is2 = getClass().getResourceAsStream("/touchdown.wav");
      play2 = Manager.createPlayer(is2, "audio/x-wav");

    }
    catch (IOException e) {}
    catch (MediaException e) {}

    try {

      is3 = getClass().getResourceAsStream("/magic.wav");
      play3 = Manager.createPlayer(is3, "audio/x-wav");

    }
    catch (IOException e) {}
    catch (MediaException e) {}







    (new Thread(this)).start();
  }


  /**
   * Game loop for the thread the constructor starts. Each pass is one tick: it resets per-tick
   * values, wraps menu choices, loads the aircraft constants, runs the branch for gamestatus,
   * applies flight physics for statuses 10 to 89, updates the shared counters, requests a repaint
   * and sleeps 70 ms. Because a branch can change gamestatus, later branches in the same pass see
   * the new value.
   */
  public void run() {
    //Main Game Loop (restarted after an interruption)
    while (true) {
    try {
    while (true) {

     // Messages and their color are cleared on every tick, so a lesson step must set its text
     // again on each tick it is active.
     messaggio1 = "";
     messaggio2 = "";
     msgcolorred=240;            
     msgcolorgreen=240;          
     msgcolorblue=144;           


      //PLANE SELECTION CHECKS
      if(plane==0) plane = maxplanes; //CHECKS
      // Wraps the plane index: 0 becomes maxplanes (4) and 5 becomes 1, matching LEFT and RIGHT in
      // the new flight menu.
      if(plane>maxplanes) plane = 1; //CHECKS

      //POSITION SELECTION CHECKS
      if(pos==5) pos=1;
      // Wraps the position choice between 1 and 4 and sets its label; the labels are only drawn by
      // the new flight menu.
      if(pos==0) pos=4;
      if(pos==1) positionstring="ON RUNWAY";
      if(pos==2) positionstring="ON FINAL";
      if(pos==3) positionstring="AT 2000 FEET";
      if(pos==4) positionstring="AT 4000 FEET";

      //WIND SELECTION CHECKS
      if(wind>3) wind=0;
      // Wind strength wraps from 3 to 0 and back. The knot figures exist only in the labels; the
      // drift uses the index.
      if(wind<0) wind=3;
      if(wind==0) windstring="NONE";
      if(wind==1) windstring="LIGHT (8 kts)";
      if(wind==2) windstring="MEDIUM (15 kts)";
      if(wind==3) windstring="STRONG (25 kts)";

      //WINDDIR SELECTION CHECKS
      if(winddir<0) winddir=7;
      // Eight compass points, one per 45 degrees; the index is multiplied by 45 when the wind is
      // applied.
      if(winddir>7) winddir=0;
      if(winddir==0) winddirstring="NORTH";
      if(winddir==1) winddirstring="NORTHEAST";
      if(winddir==2) winddirstring="EAST";
      if(winddir==3) winddirstring="SOUTHEAST";
      if(winddir==4) winddirstring="SOUTH";
      if(winddir==5) winddirstring="SOUTHWEST";
      if(winddir==6) winddirstring="WEST";
      if(winddir==7) winddirstring="NORTHWEST";



      //PLANE PARAMETERS
      if(plane==1) 
      {
        // Per-plane constants: cruise, stall, idle and maximum speeds in knots, rates in degrees
        // per tick, and gradiente and resistenza as speed changes per tick. Every plane sets both
        // limits to 360.
        aircraftname="CESSNA C172";
        cruisespeed=105;
        stallspeed=50;
        idlespeed=70;
        maxspeed=135;
        turnrate = 2;
        rollrate = 2;
        pitchrate = 1.5f;
        sinkfactor=0;
        gradiente=0.5f;
        resistenza=0.5f;
        pitchlimit=360;
        rolllimit=360;
      }

      if(plane==2)    
      {
        aircraftname="PITTS S2 SPECIAL";
        cruisespeed=154;
        stallspeed=58;
        idlespeed=70;
        maxspeed=203;
        turnrate = 2;
        rollrate = 6;
        pitchrate = 3;
        sinkfactor=0;
        gradiente=1;
        resistenza=0.5f;
        pitchlimit=360;
        rolllimit=360;
      }

      if(plane==3) 
      {
        aircraftname="P-51 MUSTANG";
        cruisespeed=250;
        stallspeed=88;
        idlespeed=110;
        maxspeed=426;
        turnrate = 2;
        rollrate = 3;
        pitchrate = 2;
        sinkfactor=0;
        gradiente=0.7f;
        resistenza=0.8f;
        pitchlimit=360;
        rolllimit=360;
      }

      if(plane==4)  
      {
        aircraftname="F-16 FALCON";
        cruisespeed=350;
        stallspeed=115;
        idlespeed=160;
        maxspeed=577;
        turnrate = 2;
        rollrate = 5;
        pitchrate = 2;
        sinkfactor=0;
        gradiente=0.8f;
        resistenza=0.8f;
        pitchlimit=360;
        rolllimit=360;
      }

      // Control is granted by default on each tick; lesson steps that only show text turn it off
      // again before the flight block reads it.
      control=1;
      ///GAME CONTROL ACT
      if(gamestatus<10)
      {//menus
        // All menu screens share this orbit. The camera moves 3 units per tick at height 500 while
        // angle drops one degree per tick, so it completes a circle of about 1080 units in 360
        // ticks, roughly 25 seconds.
        speed=3;
        locationx = locationx - (speed * (float) Math.sin(Math.toRadians(angle)));
        locationy = locationy + (speed * (float) Math.cos(Math.toRadians(angle)));
        locationz = 500;
        bank = 0;
        // Keeps angle above -360 while it counts down.
        angle = angle-1; if(angle<-360) angle=angle+360;
        touchdown=1;
      }

      // Splash: the artwork slides in at 8 pixels per tick. FIRE reverses the slide, and once
      // intro passes 150 the main menu opens.
      if(gamestatus==0)
      {//fire
        intro=intro-introspeed;
        locationz = 500;
        bank = 0;
        if(intro<0) intro=0;
        // Reversing introspeed makes intro grow again; starting from 0 it needs 19 ticks to exceed
        // 150.
        if(gameAction=="FIRE") introspeed=-8;
        // gameAction is consumed here so the FIRE that left the splash is not also read as a menu
        // choice.
        if(intro>150)
        {
          intro=150;
          introspeed=8;
          gamestatus=1;
          gameAction="NULL"; 
          select=0;
        }
      }

      // Main menu: UP and DOWN are not consumed, so holding one moves the highlight once per tick.
      // FIRE stores the row and starts the slide-out.
      if(gamestatus==1)
      {//menu01
        // Resetting slideshow here means the controls and about screens always open on their first
        // page.
        slideshow=0;
        locationz = 500;
        bank = 0;
        intro=intro-introspeed;
        if(intro<0) intro=0;
        if(gameAction=="UP") select=select-1;
        if(gameAction=="DOWN") select=select+1;
        if(select>4) select=0;
        if(select <0 ) select=4;
        if(select==0 && gameAction=="FIRE")
        {
          selection=0;
          introspeed=-8;
        }
        if(select==1 && gameAction=="FIRE")
        {
          selection=1;
          introspeed=-8;
        }
        if(select==2 && gameAction=="FIRE")
        {
          selection=2;
          introspeed=-8;
        }
        if(select==3 && gameAction=="FIRE")
        {
          selection=3;
          introspeed=-8;
        }
        if(select==4 && gameAction=="FIRE")
        {
          selection=4;
          introspeed=-8;
        }

        // After the slide-out the stored selection picks the screen: 0 new flight, 1 lessons, 2
        // controls, 3 about. Each of these routes sets select to 4.
        if(intro>150)
        {
          if(selection==0)
          {
            intro=150;
            introspeed=8;
            gamestatus=2;
            gameAction="NULL"; 
            select=4;
          }
          if(selection==1)
          {
            intro=150;
            introspeed=8;
            gamestatus=3;
            gameAction="NULL";
            select=4;
          }
          if(selection==2)
          {
            intro=150;
            introspeed=8;
            gamestatus=8;
            gameAction="NULL"; 
            select=4;
          }

          if(selection==3)
          {
            intro=150;
            introspeed=8;
            gamestatus=9;
            gameAction="NULL"; 
            select=4;
          }
          // Row 4 asks the owning MIDlet to end the application.
          if(selection==4) freeflight.destroyApp(true);

        }
      }


      // New flight setup: rows 0 to 3 cycle plane, position, wind strength and wind direction, and
      // row 4 starts the flight. The changed values are wrapped at the top of the next tick.
      if(gamestatus==2)
      {//menu02
        intro=intro-introspeed;
        if(intro<0) intro=0;

        if(gameAction=="UP") select=select-1;
        if(gameAction=="DOWN") select=select+1;
        if(select>4) select=0;
        if(select <0 ) select=4;

        if(select==0) 
        {
          if(gameAction=="LEFT") plane=plane-1;
          if(gameAction=="RIGHT" || gameAction=="FIRE") plane=plane+1;
        }
        if(select==1) 
        {
          if(gameAction=="LEFT") pos=pos-1;
          if(gameAction=="RIGHT" || gameAction=="FIRE") pos=pos+1;
        }
        if(select==2) 
        {
          if(gameAction=="LEFT") wind=wind-1;
          if(gameAction=="RIGHT" || gameAction=="FIRE") wind=wind+1;
        }
        if(select==3) 
        {
          if(gameAction=="LEFT") winddir=winddir-1;
          if(gameAction=="RIGHT" || gameAction=="FIRE") winddir=winddir+1;
        }


        if(select==4 && gameAction=="FIRE")
        {
          introspeed=-8;
        }

        // LEFT, RIGHT and FIRE are consumed after use, so each press changes a value once unless
        // the key repeats. UP and DOWN are left in place.
        if(gameAction=="LEFT")   gameAction="NULL"; 
        if(gameAction=="RIGHT" || gameAction=="FIRE") gameAction="NULL"; 

        // After the slide-out the chosen position sets the start state. The aircraft constants
        // already belong to the selected plane, because they were loaded at the top of this tick.
        // For example, position 2 with plane 3 starts at 110 + 10 = 120 knots.
        if(intro>150)
        {
          // Runway start: x -338.5 lies inside the first runway area checked on ground contact
          // (-370 to -298), and y -500 lies inside -780 to 780, so sitting at height 0 is not a
          // crash.
          if(pos==1) //RUNWAY START
          {
            locationx = -338.5f;
            locationy = -500;
            locationz = 0;
            angle = 0;
            currentspeed=0;
            pitch=0;
            bank=0;
            throttle=0;
          }
          // Approach start: 2190 units short of the runway start along the same line, at height
          // 400 (1600 ft), pointing north at idle throttle.
          if(pos==2)  //ON FINAL
          {
            locationx = -338.5f;
            locationy = -2690;
            locationz = 400;
            angle = 0;
            currentspeed = idlespeed+10;
            speed = 0;
            pitch=0;
            bank=0;
            throttle=0;
          }
          // The airborne starts are away from the runway, at height 500 (2000 ft) here and height
          // 1000 (4000 ft) below, at cruise speed and cruise throttle.
          if(pos==3) //FIRST STEP
          {
            locationx = 0;
            locationy = 0;
            locationz = 500;
            angle = 0;
            currentspeed = cruisespeed;
            speed = 0;
            pitch=0;
            bank=0;
            throttle=1;
          }
          if(pos==4) //SECOND STEP
          {
            locationx = 0;
            locationy = 0;
            locationz = 1000;
            angle = 0;
            currentspeed = cruisespeed;
            speed = 0;
            pitch=0;
            bank=0;
            throttle=1;
          }
          // touchdown is 1 only for the runway start, so the first ground contact after an
          // airborne start plays the touchdown.
          touchdown=1;
          if(locationz>0) touchdown=0;
          // Switching to 10 here lets the flight block run later in this same tick.
          gamestatus=10; 
          gameAction="NULL"; 
        }
      }




      // Controls pages: each FIRE shows the next page. The press that reaches page 3 also starts
      // the slide-out in the same tick, so that page is visible only while the artwork leaves.
      if(gamestatus==8)
      {//controls
        intro=intro-introspeed;
        if(intro<0) intro=0;

        if(gameAction=="FIRE"){
          if(slideshow<3)
          {
            gameAction="NULL";
            slideshow++;
          }

          if(slideshow==3)
          {
            selection=0;
            introspeed=-8;
          }
        }

        // Returns to the main menu with its first row highlighted.
        if(intro>150)
        {
          if(selection==0)
          {
            intro=150;
            introspeed=8;
            gamestatus=1;
            gameAction = "NULL";
            select=0;
          }
        }
      }

      // About pages work like the controls pages but end after page 2, which is likewise shown
      // only during the slide-out.
      if(gamestatus==9)
      {//about
        intro=intro-introspeed;
        if(intro<0) intro=0;

        if(gameAction=="FIRE"){
          if(slideshow<2)
          {
            gameAction="NULL";
            slideshow++;
          }

          if(slideshow==2)
          {
            selection=0;
            introspeed=-8;
          }
        }

        if(intro>150)
        {
          if(selection==0)
          {
            intro=150;
            introspeed=8;
            gamestatus=1;
            gameAction = "NULL";
            select=0;
          }
        }
      }


      // Places the menu camera from the orbit values; the flying statuses set the camera in the
      // flight block instead. The last rotation tilts the view down by 15 degrees.
      if(gamestatus<10)
      {
        cam.setTranslation(locationx, locationy, locationz);
        cam.setOrientation(angle, 0, 0, 1);
        cam.postRotate(bank, 0, 1, 0);
        cam.postRotate(90 + pitch, 1, 0, 0); 
        // Offsets the translation just set: 20 units in height, plus amounts tied to angle and
        // pitch. In the menus pitch is 0, so the cosine factors are 1.
        cam.translate(20*(float) Math.sin(Math.toRadians(angle)) * (float) Math.cos(Math.toRadians(pitch)), 20*(speed * (float) Math.cos(Math.toRadians(angle))) * (float) Math.cos(Math.toRadians(pitch)), 20);                                 
        cam.postRotate(-15, 1, 0, 0); 
      }


      // Lessons menu: the same row handling as the main menu. After the slide-out each lesson sets
      // its own plane, start state and calm wind, and one of statuses 11 to 14.
      if(gamestatus==3)
      {//lessons
        slideshow=0;
        intro=intro-introspeed;
        if(intro<0) intro=0;

        if(gameAction=="UP") select=select-1;
        if(gameAction=="DOWN") select=select+1;
        if(select>4) select=0;
        if(select <0 ) select=4;
        if(select==0 && gameAction=="FIRE")
        {
          selection=0;
          introspeed=-8;
        }
        if(select==1 && gameAction=="FIRE")
        {
          selection=1;
          introspeed=-8;
        }

        if(select==2 && gameAction=="FIRE")
        {
          selection=2;
          introspeed=-8;
        }

        if(select==3 && gameAction=="FIRE")
        {
          selection=3;
          introspeed=-8;
        }
        if(select==4 && gameAction=="FIRE")
        {
          selection=4;
          introspeed=-8;
        }
        if(intro>150)
        {
          // counter is cleared so the first lesson step waits its full time.
          counter=0;
          // Lesson 1 starts like the 2000-foot free-flight start, at 105 knots, which is plane 1's
          // cruise speed.
          if(selection==0) 
          {
            plane=1;
            locationx = 0;
            locationy = 0;
            locationz = 500;
            angle = 0;
            currentspeed=105;
            speed = 0;
            pitch=0;
            bank=0;
            throttle=1;
            slideshow=0;
            wind=0; 
            gamestatus=11;
          }

          // Lesson 2 starts on the approach at 90 knots, which is plane 1's idle speed plus 20.
          if(selection==1) 
          {
            plane=1;
            locationx = -338.5f;
            locationy = -2690;
            locationz = 400;
            angle = 0;
            currentspeed = 70+20;
            speed = 0;
            pitch=0;
            bank=0;
            throttle=0;
            slideshow=0;
            wind=0; 
            gamestatus=12;
          }

          // Lesson 3 starts on the runway at rest; its script keeps the throttle at idle during
          // the first steps.
          if(selection==2) 
          {
            plane=1;
            locationx = -338.5f;
            locationy = -500;
            locationz = 0;
            angle = 0;
            currentspeed=0;
            pitch=0;
            bank=0;
            throttle=0;
            slideshow=0;
            wind=0; 
            gamestatus=13;
          }

          // Lesson 4 uses plane 2 at 120 knots and 2000 ft.
          if(selection==3) 
          {
            plane=2;
            locationx = 0;
            locationy = 0;
            locationz = 500;
            angle = 0;
            currentspeed=120;
            speed = 0;
            pitch=0;
            bank=0;
            throttle=1;
            slideshow=0;
            wind=0; 
            gamestatus=14;
          }

          // Back leaves the lessons for the main menu without starting a flight.
          if(selection==4)
          {
            intro=150;
            introspeed=8;
            gamestatus=1;
            gameAction="NULL"; 
            select=4;
          }                

          // The same ground check as the new flight start, so only the runway lesson begins with
          // touchdown set.
          touchdown=1;
          if(locationz>0) touchdown=0;
        }
      }


      // Challenges screen: only the back row acts, and FIRE on it returns to the main menu after
      // the slide-out.
      if(gamestatus==4)
      {//challenges
        slideshow=0;
        intro=intro-introspeed;
        if(intro<0) intro=0;

        if(gameAction=="UP") select=select-1;
        if(gameAction=="DOWN") select=select+1;
        if(select>4) select=0;
        if(select <0 ) select=4;
        if(select==0 && gameAction=="FIRE")
        {
        }
        if(select==3 && gameAction=="FIRE")
        {
        }
        if(select==4 && gameAction=="FIRE")
        {
          selection=4;
          introspeed=-8;
        }
        if(intro>150)
        {
          if(selection==0)
          {
          }
          if(selection==3)
          {
          }
          if(selection==4)
          {
            intro=150;
            introspeed=8;
            gamestatus=1;
            gameAction="NULL"; 
            select=4;
          }
        }
      }

      // Lesson 1 script: each step shows two lines and advances after standardtimer ticks, on
      // FIRE, or when the flight state reaches a target, and counter restarts on each advance.
      // After the last step slideshow matches no branch, so the lines stay empty and the player
      // keeps flying until 0 opens the quit prompt.
      if(gamestatus==11) //LESSON1
      {//introduction
        if(slideshow==0)
        {//WELCOME
          // Text-only steps set control to 0 so the keys do not move the plane, which leaves FIRE
          // free for skipping.
          control=0;
          messaggio1 = "Welcome to";
          messaggio2 = "FREEFLIGHT!";


          // FIRE is consumed when it skips a step, so one press cannot skip several steps. From
          // step 5 on, the steps advance only on time or on targets.
          if (counter>standardtimer || gameAction=="FIRE") 
          {
            slideshow=slideshow+1;
            counter=0;
            gameAction="NULL"; 
          }

        }

        if(slideshow==1)
        {//welcome
          control=0;
          messaggio1 = "LESSON 1:";            
          messaggio2 = "BASIC PLANE CONTROLS";

          if (counter>standardtimer || gameAction=="FIRE") 
          {
            slideshow=slideshow+1;
            counter=0;
            gameAction="NULL"; 
          }
        }


        if(slideshow==2)
        {
          control=0;
          messaggio1 = "As you can see from the";
          messaggio2 = "indicators at the corners";

          if (counter>standardtimer || gameAction=="FIRE") 
          {
            slideshow=slideshow+1;
            counter=0;
            gameAction="NULL"; 
          }
        }

        if(slideshow==3)
        {
          control=0;
          messaggio1 = "of the screen,now we are";
          messaggio2 = "flying at 105 knots,";

          if (counter>standardtimer || gameAction=="FIRE") 
          {
            slideshow=slideshow+1;
            counter=0;
            gameAction="NULL"; 
          }
        }

        if(slideshow==4)
        {
          control=0;
          messaggio1 = "the altitude is 2000 feet,";
          messaggio2 = "and the heading is North.";

          if (counter>standardtimer || gameAction=="FIRE") 
          {
            slideshow=slideshow+1;
            counter=0;
            gameAction="NULL"; 
          }
        }

        if(slideshow==5)
        {
          control=1;
          messaggio1 = "From now on, you'll have";
          messaggio2 = "the control of the plane.";

          if (counter>standardtimer)
          {
            slideshow=slideshow+1;
            counter=0;
          }
        }


        if(slideshow==6)
        {
          control=1;
          messaggio1 = "";
          messaggio2 = "";

          // A longer pause of 80 ticks, about 5.6 seconds, with no text.
          if (counter>80)
          {
            slideshow=slideshow+1;
            counter=0;
          }
        }

        if(slideshow==7)
        {
          control=1;
          messaggio1 = "Use 2 or 8 to control the";
          messaggio2 = "stabilizer (dive or climb).";
          if (counter>standardtimer)
          {
            slideshow=slideshow+1;
            counter=0;
          }
        }

        if(slideshow==8)
        {
          control=1;
          messaggio1 = "Use 4 or 6 to control the";
          messaggio2 = "ailerons (roll left/right).";
          if (counter>standardtimer)
          {
            slideshow=slideshow+1;
            counter=0;
          }
        }

        if(slideshow==9)
        {
          control=1;
          messaggio1 = "Let's try.Dive and bring";
          messaggio2 = "the plane below 1000 ft.";
          // Height 250 reads as 1000 ft on the HUD, because the display multiplies by 4. The next
          // step waits for a height above 500, which is 2000 ft.
          if (locationz<250)
          {
            slideshow=slideshow+1;
            counter=0;
          }
        }

        if(slideshow==10)
        {
          control=1;
          messaggio1 = "Now, climb and reach an";
          messaggio2 = "altitude of 2000 ft.";
          if (locationz>500)
          {
            slideshow=slideshow+1;
            counter=0;
          }
        }

        if(slideshow==11)
        {
          control=1;
          messaggio1 = "Turn until the heading";
          messaggio2 = "is 270°,that is West...";
          // Both bounds are exclusive, so headings 266 to 274 pass. heading is computed later in
          // the flight block, so this check sees the value from the previous tick.
          if (heading>265 && heading<275)
          {
            slideshow=slideshow+1;
            counter=0;
          }
        }

        if(slideshow==12)
        {
          control=1;
          messaggio1 = "Good!Now turn to 135°";
          messaggio2 = "that is South-East.";
          if (heading>130 && heading<140)
          {
            slideshow=slideshow+1;
            counter=0;
          }
        }

        if(slideshow==13)
        {
          control=1;
          messaggio1 = "Very good. Let's move on";
          messaggio2 = "to engine controls...";
          if (counter>standardtimer)
          {
            slideshow=slideshow+1;
            counter=0;
          }
        }

        if(slideshow==14)
        {
          control=1;
          messaggio1 = "Use 1 or 7 to set the";
          messaggio2 = "throttle up or down...";
          if (counter>standardtimer)
          {
            slideshow=slideshow+1;
            counter=0;
          }
        }

        if(slideshow==15)
        {
          control=1;
          messaggio1 = "or use key 5 to cycle";
          messaggio2 = "through the settings.";
          if (counter>standardtimer)
          {
            slideshow=slideshow+1;
            counter=0;
          }
        }


        if(slideshow==16)
        {
          control=1;
          messaggio1 = "Set throttle to IDLE and";
          messaggio2 = "slow down to 80 knots.";
          // At idle the target is plane 1's idle speed of 70, so level flight slows at resistenza,
          // 0.5 knots per tick, and passes 80 after about 50 ticks from 105.
          if (currentspeed<80)
          {
            slideshow=slideshow+1;
            counter=0;
          }
        }

        if(slideshow==17)
        {
          control=1;
          messaggio1 = "Now set to FULL and";
          messaggio2 = "speed up to 130 knots.";
          // At full throttle level flight aims at 135 knots, so 130 is reachable while gaining 1.4
          // x 0.5 = 0.7 knots per tick.
          if (currentspeed>130)
          {
            slideshow=slideshow+1;
            counter=0;
          }
        }
        
        if(slideshow==18)
        {
          control=1;
          messaggio1 = "Very good!Last,let's";
          messaggio2 = "try stall recovery.";
          if (counter>standardtimer)
          {
            slideshow=slideshow+1;
            counter=0;
          }
        }
        
        if(slideshow==19)
        {
          control=1;
          messaggio1 = "A stall occurs when";
          messaggio2 = "the airflow detaches...";
          if (counter>standardtimer)
          {
            slideshow=slideshow+1;
            counter=0;
          }
        }
        
        if(slideshow==20)
        {
          control=1;
          messaggio1 = "...from the wing and it";
          messaggio2 = "does not create lift.";
          if (counter>standardtimer)
          {
            slideshow=slideshow+1;
            counter=0;
          }
        }
        
        if(slideshow==21)
        {
          control=1;
          messaggio1 = "Slow down below 50 kts";
          messaggio2 = "(stall speed for a C172).";
          // stallspeed comes from the aircraft constants and is 50 for plane 1, which matches the
          // text shown.
          if (currentspeed<stallspeed)
          {
            slideshow=slideshow+1;
            counter=0;
          }
        }
        
        if(slideshow==22)
        {
          control=1;
          messaggio1 = "To recover from stall";
          messaggio2 = "set throttle to FULL...";
          if (counter>standardtimer)
          {
            slideshow=slideshow+1;
            counter=0;
          }
        }
        
        if(slideshow==23)
        {
          control=1;
          messaggio1 = "and bring nose down to";
          messaggio2 = "increase speed.";
          if (counter>standardtimer)
          {
            slideshow=slideshow+1;
            counter=0;
          }
        }
        
        if(slideshow==24)
        {
          control=1;
          messaggio1 = "Very good! This is all";
          messaggio2 = "you need to know...";
          if (counter>standardtimer)
          {
            slideshow=slideshow+1;
            counter=0;
          }
        }
        
        if(slideshow==25)
        {
          control=1;
          messaggio1 = "...to fly a plane in this";
          messaggio2 = "game! Now practice...";
          if (counter>standardtimer)
          {
            slideshow=slideshow+1;
            counter=0;
          }
        }
        if(slideshow==26)
        {
          control=1;
          messaggio1 = "...on your own,then press";
          messaggio2 = "0 when you are done.";
          if (counter>standardtimer)
          {
            slideshow=slideshow+1;
            counter=0;
          }
        }

        if(slideshow==27)
        {
          control=1;
          messaggio1 = "CONGRATULATIONS:";
          messaggio2 = "LESSON 1 COMPLETE!";
          if (counter>standardtimer)
          {
            slideshow=slideshow+1;
            counter=0;
          }
        }
        //END
      }

      // Lesson 2 script: control stays on from the first step, so the plane flies its approach
      // while the texts run on timers.
      if(gamestatus==12)
      {//ON FINAL
        if(slideshow==0)
        {//WELCOME
          control=1;
          messaggio1 = "LESSON 2:";
          messaggio2 = "LANDING A PLANE";
          if (counter>standardtimer)
          {
            slideshow=slideshow+1;
            counter=0;
          }
        }
        if(slideshow==1)
        {
          control=1;
          messaggio1 = "To land a plane";
          messaggio2 = "properly,you must...";
          if (counter>standardtimer)
          {
            slideshow=slideshow+1;
            counter=0;
          }
        }
        if(slideshow==2)
        {
          control=1;
          messaggio1 = "...pay attention to speed,";
          messaggio2 = "vertical velocity and...";
          if (counter>standardtimer)
          {
            slideshow=slideshow+1;
            counter=0;
          }
        }
        if(slideshow==3)
        {
          control=1;
          messaggio1 = "...wind. The approach";
          messaggio2 = "speed of a Cessna C172...";
          if (counter>standardtimer)
          {
            slideshow=slideshow+1;
            counter=0;
          }
        }
        if(slideshow==4)
        {
          control=1;
          messaggio1 = "...is roughly 75 knots.";
          messaggio2 = "Set throttle as required.";
          if (counter>standardtimer)
          {
            slideshow=slideshow+1;
            counter=0;
          }
        }
        if(slideshow==5)
        {
          control=1;
          messaggio1 = "Be careful not to stall!";
          messaggio2 = "";
          if (counter>standardtimer)
          {
            slideshow=slideshow+1;
            counter=0;
          }
        }
        if(slideshow==6)
        {
          control=1;
          messaggio1 = "";
          messaggio2 = "";
          if (counter>standardtimer)
          {
            slideshow=slideshow+1;
            counter=0;
          }
        }
        if(slideshow==7)
        {
          control=1;
          messaggio1 = "The numbers painted at";
          messaggio2 = "beginning of the...";
          if (counter>standardtimer)
          {
            slideshow=slideshow+1;
            counter=0;
          }
        }
        if(slideshow==8)
        {
          control=1;
          messaggio1 = "...runways are their";
          messaggio2 = "headings divided by ten.";
          if (counter>standardtimer)
          {
            slideshow=slideshow+1;
            counter=0;
          }
        }
        if(slideshow==9)
        {
          control=1;
          messaggio1 = "Look at the stripes";
          messaggio2 = "beside the centerline:";
          if (counter>standardtimer)
          {
            slideshow=slideshow+1;
            counter=0;
          }
        }
        if(slideshow==10)
        {
          control=1;
          messaggio1 = "Three strips per side";
          messaggio2 = "means landing is short.";
          if (counter>standardtimer)
          {
            slideshow=slideshow+1;
            counter=0;
          }
        }
        if(slideshow==11)
        {
          control=1;
          messaggio1 = "One strip per side";
          messaggio2 = "means landing is long.";
          if (counter>standardtimer)
          {
            slideshow=slideshow+1;
            counter=0;
          }
        }
        if(slideshow==12)
        {
          control=1;
          messaggio1 = "You should land in the";
          messaggio2 = "area with two strips.";
          if (counter>standardtimer)
          {
            slideshow=slideshow+1;
            counter=0;
          }
        }

        if(slideshow==13)
        {
          control=1;
          messaggio1 = "";
          messaggio2 = "";
          if (counter>standardtimer)
          {
            slideshow=slideshow+1;
            counter=0;
          }
        }
        if(slideshow==14)
        {
          control=1;
          messaggio1 = "When you are close to";
          messaggio2 = "touchdown, pull nose up...";
          if (counter>standardtimer)
          {
            slideshow=slideshow+1;
            counter=0;
          }
        }
        if(slideshow==15)
        {
          control=1;
          messaggio1 = "...slightly to reduce";
          messaggio2 = "vertical speed and flare.";
          if (counter>standardtimer)
          {
            slideshow=slideshow+1;
            counter=0;
          }
        }

        if(slideshow==16)
        {
          control=1;
          messaggio1 = "";
          messaggio2 = "";
          if (counter>standardtimer)
          {
            slideshow=slideshow+1;
            counter=0;
          }
        }
        if(slideshow==17)
        {
          control=1;
          messaggio1 = "Now try to bring the plane";
          messaggio2 = "back on the ground!";
          if (counter>standardtimer)
          {
            slideshow=slideshow+1;
            counter=0;
          }
        }
        if(slideshow==18)
        {
          control=1;
          messaggio1 = "";
          messaggio2 = "";
          // Ground contact sets locationz to exactly 0, so this exact comparison is met on the
          // tick after a valid landing. A crash instead moves the game to status 99.
          if (locationz==0)
          {
            slideshow=slideshow+1;
            counter=0;
          }
        }

        if(slideshow==19)
        {
          control=1;
          messaggio1 = "Well done! Now set throttle";
          messaggio2 = "to IDLE to arrest the plane.";
          // On the ground at idle the speed drops by 1.1 times resistenza per tick, 0.55 knots for
          // plane 1, so stopping from 60 knots takes about 110 ticks.
          if (currentspeed<2)
          {
            slideshow=slideshow+1;
            counter=0;
          }
        }
        if(slideshow==20)
        {
          control=1;
          messaggio1 = "CONGRATULATIONS:";
          messaggio2 = "LESSON 2 COMPLETE!";
          if (counter>standardtimer)
          {
            slideshow=slideshow+1;
            counter=0;
          }
        }
        //END

      }

      // Lesson 3 script: the first steps accept any held key to skip, not only FIRE, and keep the
      // throttle at idle so the plane stays parked.
      if(gamestatus==13)
      {//LANDING PATTERN
        if(slideshow==0)
        {//WELCOME
          control=0;
          throttle=0;
          messaggio1 = "LESSON 3:";
          messaggio2 = "LANDING PATTERN";

          // Any action other than "NULL" skips the step, and the action is then consumed.
          if (counter>standardtimer || gameAction!="NULL") 
          {
            slideshow=slideshow+1;
            gameAction="NULL"; 
            counter=0;
          }

        }

        if(slideshow==1)
        {
          control=1;
          throttle=0;
          messaggio1 = "The landing pattern is";
          messaggio2 = "a sort of racetrack...";          
          if (counter>standardtimer || gameAction!="NULL") 
          {
            slideshow=slideshow+1;
            gameAction="NULL"; 
            counter=0;
          }
        }

        if(slideshow==2)
        {
          control=0;
          messaggio1 = "...in the sky over an";
          messaggio2 = "airport. It is meant to...";
          if (counter>standardtimer || gameAction!="NULL") 
          {
            slideshow=slideshow+1;
            gameAction="NULL"; 
            counter=0;
          }
        }

        if(slideshow==3)
        {
          control=0;
          messaggio1 = "...provide a standard way";
          messaggio2 = "to manage incoming and...";
          if (counter>standardtimer || gameAction!="NULL") 
          {
            slideshow=slideshow+1;
            gameAction="NULL"; 
            counter=0;
          }
        }

        if(slideshow==4)
        {
          control=0;
          messaggio1 = "...outcoming aircrafts.";
          messaggio2 = "";
          if (counter>standardtimer || gameAction!="NULL") 
          {
            slideshow=slideshow+1;
            gameAction="NULL"; 
            counter=0;
          }
        }

        if(slideshow==5)
        {
          control=0;
          messaggio1 = "To properly complete this";
          messaggio2 = "lesson, you must follow...";
          if (counter>standardtimer || gameAction!="NULL") 
          {
            slideshow=slideshow+1;
            gameAction="NULL"; 
            counter=0;
          }
        }

        if(slideshow==6)
        {
          control=0;
          messaggio1 = "...the instructions very";
          messaggio2 = "accurately. Let's start!";
          if (counter>standardtimer || gameAction!="NULL") 
          {
            slideshow=slideshow+1;
            gameAction="NULL"; 
            counter=0;
          }
        }


        if(slideshow==7)
        {
          control=1;
          messaggio1 = "Set throttle to FULL to";
          messaggio2 = "gain speed for takeoff.";
          // Plane 1 stalls at 50 knots, and DOWN lifts the nose on the ground only above stall
          // speed, so 60 knots is enough to rotate.
          if (currentspeed>60)
          {
            slideshow=slideshow+1;
            counter=0;
          }
        }
        if(slideshow==8)
        {
          control=1;
          messaggio1 = "Pull back the nose of the";
          messaggio2 = "aircraft to gain altitude.";
          // Height 50 is 200 ft; the next step waits for 125, which is 500 ft.
          if (locationz>50)
          {
            slideshow=slideshow+1;
            counter=0;
          }
        }
        if(slideshow==9)
        {
          control=1;
          messaggio1 = "Keep climbing to 500 feet.";
          messaggio2 = "";
          if (locationz>125)
          {
            slideshow=slideshow+1;
            counter=0;
          }
        }

        if(slideshow==10)
        {
          control=1;
          messaggio1 = "Turn left to 270 degrees";
          messaggio2 = "and climb to 1000 feet.";
          // The heading window and a height above 250 (1000 ft) must both hold in the same tick.
          if (((heading>265 && heading<275) && locationz>250))
          {
            slideshow=slideshow+1;
            counter=0;
          }
        }

        if(slideshow==11)
        {
          control=1;
          messaggio1 = "This is the CROSSWIND";
          messaggio2 = "leg.Keep level flight.";
          // Flying west lowers locationx, so passing -1200 marks the planned distance from the
          // runway line near x -338.
          if (locationx<-1200)
          {
            slideshow=slideshow+1;
            counter=0;
          }
        }
        if(slideshow==12)
        {
          control=1;
          messaggio1 = "Turn left to 180 degrees";
          messaggio2 = "and keep 1000 feet.";
          if (heading>175 && heading<185)
          {
            slideshow=slideshow+1;
            counter=0;
          }
        }

        if(slideshow==13)
        {
          control=1;
          messaggio1 = "This is the DOWNWIND";
          messaggio2 = "leg.Keep level flight.";
          if (counter>standardtimer)
          {
            slideshow=slideshow+1;
            counter=0;
          }
        }

        if(slideshow==14)
        {
          control=1;
          messaggio1 = "Keep level flight until";
          messaggio2 = "further instructions.";
          // Heading south lowers locationy; -2000 lies well beyond the runway area's southern edge
          // at -780.
          if (locationy<-2000)
          {
            slideshow=slideshow+1;
            counter=0;
          }
        }

        if(slideshow==15)
        {
          control=1;
          messaggio1 = "Turn left to 90 degrees";
          messaggio2 = "and keep 1000 feet.";
          if (heading>85 && heading<95)
          {
            slideshow=slideshow+1;
            counter=0;
          }
        }
        if(slideshow==16)
        {
          control=1;
          messaggio1 = "This is the BASE section";
          messaggio2 = "of the landing pattern.";
          // Heading east raises locationx back toward the runway line.
          if (locationx>-900)
          {
            slideshow=slideshow+1;
            counter=0;
          }
        }

        if(slideshow==17)
        {
          control=1;
          messaggio1 = "Turn left to 360 degrees";
          messaggio2 = "and start descent.";
          // North straddles the wrap from 360 to 0, so the window is written as above 340 or below
          // 20.
          if (heading>340 || heading<20)
          {
            slideshow=slideshow+1;
            counter=0;
          }
        }
        if(slideshow==18)
        {
          control=1;
          messaggio1 = "Now you are ON FINAL,";
          messaggio2 = "and cleared to land.";
          if (counter>standardtimer)
          {
            slideshow=slideshow+1;
            counter=0;
          }
        }
        if(slideshow==19)
        {
          control=1;
          messaggio1 = "Align with the runway";
          messaggio2 = "and land safely.";
          if (counter>standardtimer)
          {
            slideshow=slideshow+1;
            counter=0;
          }
        }
        //touchdown
        if(slideshow==20)
        {
          control=1;
          messaggio1 = "";
          messaggio2 = "";
          // Waits for ground contact, as in lesson 2.
          if (locationz==0)
          {
            slideshow=slideshow+1;
            counter=0;
          }
        }

        if(slideshow==21)
        {
          control=1;
          messaggio1 = "Well done!Now slow down";
          messaggio2 = "to a complete arrest.";
          if (currentspeed<2)
          {
            slideshow=slideshow+1;
            counter=0;
          }
        }

        if(slideshow==22)
        {
          control=1;
          messaggio1 = "CONGRATULATIONS:";
          messaggio2 = "LESSON 3 COMPLETE!";
          if (counter>standardtimer)
          {
            slideshow=slideshow+1;
            counter=0;
          }
        }

        //END



      }


      // Lesson 4 script: several steps pull pitch and bank back by one degree per tick toward a
      // target attitude, so the angles not being practiced drift back while the player flies the
      // maneuver.
      if(gamestatus==14)
      {//BASIC AEROBATICS
        if(slideshow==0)
        {//WELCOME
          control=0;
          throttle=1;
          messaggio1 = "LESSON 4:";
          messaggio2 = "BASIC AEROBATICS";
          if (counter>standardtimer || gameAction=="FIRE") 
          {
            slideshow=slideshow+1;
            counter=0;
            gameAction="NULL"; 
          }
        }
        if(slideshow==1)
        {
          control=0;
          messaggio1 = "In this lesson we'll";
          messaggio2 = "go through some basic...";
          if (counter>standardtimer || gameAction=="FIRE") 
          {
            slideshow=slideshow+1;
            counter=0;
            gameAction="NULL"; 
          }
        }

        if(slideshow==2)
        {
          control=0;
          messaggio1 = "...aerobatic maneuvers.";
          messaggio2 = "To complete this lesson...";
          if (counter>standardtimer || gameAction=="FIRE") 
          {
            slideshow=slideshow+1;
            counter=0;
            gameAction="NULL"; 
          }
        }

        if(slideshow==3)
        {
          control=0;
          messaggio1 = "...you must be extremely";
          messaggio2 = "accurate. Let's start!";
          if (counter>standardtimer || gameAction=="FIRE") 
          {
            slideshow=slideshow+1;
            counter=0;
            gameAction="NULL"; 
          }
        }

        if(slideshow==4)
        {
          control=0;
          messaggio1 = "First, we'll try the";
          messaggio2 = "INVERTED FLIGHT...";
          if (counter>standardtimer || gameAction=="FIRE") 
          {
            slideshow=slideshow+1;
            counter=0;
          }
        }

        if(slideshow==5)
        {
          control=1;
          messaggio1 = "Roll 180 degrees left,";
          messaggio2 = "that is upside-down...";
          // Pitch is eased back toward level by one degree per tick while the player rolls.
          if (pitch>1) pitch=pitch-1;
          if (pitch<-1) pitch=pitch+1;
          // Bank is wrapped into about -180 to 180 on each flight tick, so this window is met just
          // below +180. The plane reaches it by rolling right, or by rolling left past -180, where
          // the value wraps to positive.
          if ((bank>165 && bank<195))
          {
            slideshow=slideshow+1;
            counter=0;
          }
        }
        if(slideshow==6)
        {
          control=1;
          messaggio1 = "Good!Now familiarize with";
          messaggio2 = "this strange attitude...";
          if (pitch>1) pitch=pitch-1;
          if (pitch<-1) pitch=pitch+1;
          // Holds the inverted attitude near 180 degrees of bank while the text runs.
          if (bank<179) bank=bank+1;
          if (bank>181) bank=bank-1;
          if (counter>standardtimer)
          {
            slideshow=slideshow+1;
            counter=0;
          }
        }

        if(slideshow==7)
        {
          control=1;
          messaggio1 = "Roll left by 180° and";
          messaggio2 = "achieve level flight...";
          // Rolling on from inverted back to wings level; pitch must stay within 15 degrees of
          // level.
          if ((bank>345 || bank<15) && (pitch<15 && pitch>-15))
          {
            slideshow=slideshow+1;
            counter=0;
          }
        }

        if(slideshow==8)
        {
          control=0;
          messaggio1 = "Well done.Now let's do";
          messaggio2 = "a left BARRELL ROLL...";
          if (pitch>1) pitch=pitch-1;
          if (pitch<-1) pitch=pitch+1;
          if (bank<-1) bank=bank+1;
          if (bank>1) bank=bank-1;          
          // With a key held the step may advance after 26 ticks instead of 51, because counter
          // times 2 must exceed 50.
          if (counter>standardtimer || (gameAction!="NULL" && counter*2>standardtimer))
          {
            slideshow=slideshow+1;
            counter=0;
          }
        }


        if(slideshow==9)
        {
          control=1;
          messaggio1 = "Roll 360 degrees left,";
          messaggio2 = "without changing pitch!";
          if ((bank>165 && bank<195))
          {
            slideshow=slideshow+1;
            counter=0;
          }
        }

        if(slideshow==10)
        {
          control=1;
          messaggio1 = "Keep rolling until";
          messaggio2 = "the wings are level...";
          if ((bank>345 || bank<15) && (pitch<15 && pitch>-15))
          {
            slideshow=slideshow+1;
            counter=0;
            gameAction="NULL"; 
          }
        }

        if(slideshow==11)
        {
          control=0;
          messaggio1 = "Very good! Now let's try";
          messaggio2 = "a classic:THE LOOP...";
          if (pitch>1) pitch=pitch-1;
          if (pitch<-1) pitch=pitch+1;
          if (bank<-1) bank=bank+1;
          if (bank>1) bank=bank-1;          
          if (counter>standardtimer)
          {
            slideshow=slideshow+1;
            counter=0;
          }
        }

        if(slideshow==12)
        {
          control=1;
          messaggio1 = "Pull back on the stick";
          messaggio2 = "and....keep pulling!";
          if (bank<-1) bank=bank+1;
          if (bank>1) bank=bank-1;          
          // For a loop, holding DOWN raises pitch by pitchrate each tick, 3 for plane 2. The steps
          // wait for pitch above 80, then above 170, then between -90 and 0 after pitch wraps from
          // 180 to -180, and finally within 15 degrees of level.
          if (pitch>80)
          {
            slideshow=slideshow+1;
            counter=0;
          }
        }
        if(slideshow==13)
        {
          control=1;
          messaggio1 = "Good,we've passed the";
          messaggio2 = "vertical...keep pulling!";
          if (bank<-1) bank=bank+1;
          if (bank>1) bank=bank-1;          
          if (pitch>170)
          {
            slideshow=slideshow+1;
            counter=0;
          }
        }


        if(slideshow==14)
        {
          control=1;
          messaggio1 = "Fine.Now we're flying";
          messaggio2 = "inverted...keep pulling!";
          if (bank<-1) bank=bank+1;
          if (bank>1) bank=bank-1;          
          if (pitch>-90 && pitch<0)
          {
            slideshow=slideshow+1;
            counter=0;
          }
        }
        if(slideshow==15)
        {
          control=1;
          messaggio1 = "Very good! Keep pulling";
          messaggio2 = "another quarter...";
          if (bank<-1) bank=bank+1;
          if (bank>1) bank=bank-1;          
          if (pitch>-15 && pitch<15)
          {
            slideshow=slideshow+1;
            counter=0;
          }
        }

        if(slideshow==16)
        {
          control=1;
          messaggio1 = "Excellent! These were";
          messaggio2 = "just pretty basic...";
          if (counter>standardtimer)
          {
            slideshow=slideshow+1;
            counter=0;
          }
        }        

        if(slideshow==17)
        {
          control=1;
          // Cruise throttle is applied again here.
          throttle=1;
          messaggio1 = "maneuvers.Not every";
          messaggio2 = "real-life aerobatic...";
          if (counter>standardtimer)
          {
            slideshow=slideshow+1;
            counter=0;
          }
        }        

        if(slideshow==18)
        {
          control=1;
          messaggio1 = "...maneuvre is supported";
          messaggio2 = "in this game.The other...";
          if (counter>standardtimer)
          {
            slideshow=slideshow+1;
            counter=0;
          }
        }

        if(slideshow==19)
        {
          control=1;
          messaggio1 = "...supported maneuvres";
          messaggio2 = "are:the Immellmann,...";
          if (counter>standardtimer)
          {
            slideshow=slideshow+1;
            counter=0;
          }
        }


        if(slideshow==20)
        {
          control=1;
          messaggio1 = "...split S,outside loop and";
          messaggio2 = "Schneider turn.Other...";
          if (counter>standardtimer)
          {
            slideshow=slideshow+1;
            counter=0;
          }
        }


        if(slideshow==21)
        {
          control=1;
          messaggio1 = "...maneuvres may lead to";
          messaggio2 = "unpredictable results.";
          if (counter>standardtimer)
          {
            slideshow=slideshow+1;
            counter=0;
          }
        }


        if(slideshow==22)
        {
          control=1;
          messaggio1 = "Now,take some time to";
          messaggio2 = "practice on your own...";
          if (counter>standardtimer)
          {
            slideshow=slideshow+1;
            counter=0;
          }
        }


        if(slideshow==23)
        {
          control=1;
          messaggio1 = "";
          messaggio2 = "";
          if (counter>standardtimer)
          {
            slideshow=slideshow+1;
            counter=0;
          }
        }
        if(slideshow==24)
        {
          control=1;
          messaggio1 = "";
          messaggio2 = "";
          if (counter>standardtimer)
          {
            slideshow=slideshow+1;
            counter=0;
          }
        }
        if(slideshow==25)
        {
          control=1;
          messaggio1 = "";
          messaggio2 = "";
          if (counter>standardtimer)
          {
            slideshow=slideshow+1;
            counter=0;
          }
        }
        if(slideshow==26)
        {
          control=1;
          messaggio1 = "Very good.This is";
          messaggio2 = "enough for now...";
          if (counter>standardtimer)
          {
            slideshow=slideshow+1;
            counter=0;
          }
        }

        if(slideshow==27)
        {
          control=1;
          messaggio1 = "CONGRATULATIONS:";
          messaggio2 = "LESSON 4 COMPLETE!";
          if (counter>standardtimer)
          {
            slideshow=slideshow+1;
            counter=0;
          }
        }

        //END


      }



      
      // Flight physics and controls, shared by free flight and all the lessons. Statuses 98 and 99
      // skip this block, which freezes the plane while paused or crashed.
      if(gamestatus>=10 && gamestatus<90) //flying and menu
      {
        //PLANE PARAMETERS ALGORITMHS
        if(locationz>0) touchdown=0;

        // Angles are wrapped before the controls change them, so for the rest of this tick they
        // may run a few degrees past ±180.
        inverter=1;
        if(bank<-180) bank = bank+360;
        if(bank>180) bank = bank-360;
        // Beyond 90 degrees of bank the plane is inverted, and inverter then flips the sign of
        // pitch input and of the nose-angle term in the target speed.
        if(bank>90) inverter=-1;
        if(bank<-90) inverter=-1;
        if(pitch<-180) pitch = pitch+360;
        if(pitch>180) pitch = pitch-360;

        // Idle throttle: on the ground the plane only brakes, by 1.1 times resistenza per tick and
        // never below 0. In the air it aims at idle speed, minus the penalties below.
        if(throttle==0) 
        {
          if (locationz<1) currentspeed=currentspeed-(1.1f*resistenza);
          if(currentspeed<0) currentspeed=0;
          if (locationz>=1)
          {
            targetspeed=idlespeed;
            // Nose up lowers the target by cruise speed times the sine of pitch. For example,
            // plane 1 at idle with pitch 10 aims at 70 - 105 x 0.174 = 51.8 knots.
            targetspeed=targetspeed-(cruisespeed*inverter*(float) Math.sin(Math.toRadians(pitch)));
            // Banking costs up to 0.2 times cruise speed: at 60 degrees of bank plane 1 loses 0.2
            // x 105 x (1 - 0.5) = 10.5 knots.
            targetspeed=targetspeed-(0.2f*cruisespeed*(1-((float) Math.cos(Math.toRadians(bank)))));              
            // Within one knot of the target nothing changes; outside that band speed steps down by
            // resistenza or up by gradiente.
            if (currentspeed>targetspeed+1.0) currentspeed=currentspeed-resistenza;
            if (currentspeed<targetspeed-1.0) currentspeed=currentspeed+gradiente;
          }
        }

        // Cruise throttle aims at cruise speed with the same penalties, in the air and on the
        // ground alike.
        if(throttle==1) 
        {
          targetspeed=cruisespeed;
          targetspeed=targetspeed-(cruisespeed*inverter*(float) Math.sin(Math.toRadians(pitch)));
          targetspeed=targetspeed-(0.2f*cruisespeed*(1-((float) Math.cos(Math.toRadians(bank)))));
          if (currentspeed>targetspeed+1.0) currentspeed=currentspeed-resistenza;
          if (currentspeed<targetspeed-1.0) currentspeed=currentspeed+gradiente;
        }

        // Full throttle aims at maximum speed and accelerates 1.4 times faster. A steep dive can
        // push the target above the maximum: plane 4 at pitch -60 aims at 577 + 350 x 0.866 = 880
        // knots.
        if(throttle==2) 
        {
          targetspeed=maxspeed;
          targetspeed=targetspeed-(cruisespeed*inverter*(float) Math.sin(Math.toRadians(pitch)));
          targetspeed=targetspeed-(0.2f*cruisespeed*(1-((float) Math.cos(Math.toRadians(bank)))));
          if (currentspeed>targetspeed+1.0) currentspeed=currentspeed-resistenza;
          if (currentspeed<targetspeed-1.0) currentspeed=currentspeed+(1.4f*gradiente);
        }


        // Above 1.25 times maximum speed, 721 knots for plane 4, speed is cut by 2 per tick on top
        // of the normal step, and the overspeed flag is set for this tick.
        overspeed=0;
        if(currentspeed>maxspeed*1.25f) 
        {
          currentspeed=currentspeed-2;
          overspeed=1;
        }

        // Converts knots to units per tick: 105 knots moves the plane 2.625 units each tick.
        speed = currentspeed*0.025f;
        //CONTROLLING

        if(gameAction=="NULL") planenow=0;

        // DOWN raises the nose and UP lowers it. While banked, both keys also turn the plane
        // through the sine terms, as pulling in a bank does.
        if(control==1)
        {
          if(gameAction=="DOWN") 
          {
            // On the ground the nose rises only above stall speed, which is how a takeoff starts;
            // UP has no such check.
            if (locationz<1 && currentspeed>stallspeed) pitch = pitch + pitchrate;
            if (locationz>=1)
            {
              // Pitch changes by the full rate only with wings level. At 90 degrees of bank the
              // cosine is 0, and the input turns the plane instead.
              pitch = pitch + (pitchrate * inverter * (float) Math.cos(Math.toRadians(bank)));
              angle = angle - (turnrate * 0.25f * (float) Math.sin(Math.toRadians(bank)));
            }
            planenow=4;
          }


          if(gameAction=="UP") 
          {
            pitch = pitch - (pitchrate * inverter * (float) Math.cos(Math.toRadians(bank)));
            angle = angle + (turnrate * 0.25f * (float) Math.sin(Math.toRadians(bank)));
            planenow=3;
          }


          if(gameAction=="RIGHT") 
          {
            if (locationz>0)
            {
              // The roll rate shrinks with the cosine of pitch, and at steep pitch rolling turns
              // the heading through the sine term.
              bank=bank + (rollrate * (float) Math.cos(Math.toRadians(pitch)));
              angle=angle + (turnrate * (float) Math.sin(Math.toRadians(pitch)));
            }
            // On the ground RIGHT steers by lowering angle one degree per tick, which raises the
            // heading, but only while the plane is moving.
            if (locationz<=0 && currentspeed>0) angle=angle-1;
            planenow=1;
          }


          if(gameAction=="LEFT") 
          {
            if (locationz>0)
            {
              bank=bank - (rollrate * (float) Math.cos(Math.toRadians(pitch)));
              angle=angle - (turnrate * (float) Math.sin(Math.toRadians(pitch)));
            }
            if (locationz<=0 && currentspeed>0) angle=angle+1;
            planenow=2;
          }


          // Keys 1 and 7 step the throttle up and down between 0 and 2 and stop at the ends.
          if(gameAction=="1") 
          {
            if (throttle<2) throttle=throttle+1;

          }
          if(gameAction=="7") 
          {
            if (throttle>0) throttle=throttle-1;            
          }
          // FIRE cycles idle, cruise, full and back to idle through the wrap below. Each tick in
          // which FIRE is still the current action advances it one more step.
          if(gameAction=="FIRE") 
          {//change throttle also with fire
            throttle=throttle+1;
          }
          if(throttle>2) throttle=0;

          // Key 0 opens the quit prompt. The rest of this tick still runs; from the next tick on,
          // the flight block is skipped.
          if(gameAction=="0") 
          {//pause
            gamestatus=98;
          }

        }




        // Extra keys that work only in free flight; each one starts the sparkle effect.
        if(gamestatus==10)
        {//free flight extras
          // Switches to the next plane; the wrap below and the constant reload on the next tick
          // finish the change.
          if(gameAction=="3") 
          {//change plane
            plane=plane+1;
            magic=1;
          }
          // Each press jumps 125 units, which is 500 ft. It is allowed only below 2375, so the
          // height reaches at most 2500 (10000 ft).
          if(gameAction=="*" && locationz<2375){//up
            locationz=locationz+125;
            magic=1;
          }
          // Drops 500 ft, but only from above 250 (1000 ft), so this key cannot put the plane on
          // the ground.
          if(gameAction=="#" && locationz>250){//down
            locationz=locationz-125;
            magic=1;
          }

          // Recovery: with the nose past vertical the plane flies opposite to its yaw, so angle
          // turns 180 degrees to keep the direction of travel before pitch and bank are levelled.
          if(gameAction=="9") 
          {//attitude recovery
            if(pitch>90) angle=angle+180;
            if(pitch<-90) angle=angle+180;
            pitch=0;
            bank=0;
            crash=0;
            magic=1;
          }
        }



        if(plane>maxplanes) plane=1; //CHECKS number of planes
        // With every plane's limits set to 360, these clamps do not bind on the wrapped angles.
        if(bank>rolllimit) bank=rolllimit;
        if(bank<-rolllimit) bank=-rolllimit;
        if(pitch>pitchlimit) pitch=pitchlimit;
        if(pitch<-pitchlimit) pitch=-pitchlimit;


        // Banked flight turns by turnrate times the sine of bank. Plane 1 at 30 degrees of bank
        // turns 2 x 0.5 = 1 degree per tick, raising the heading for a right bank.
        angle = angle - ((float) turnrate * (float) Math.sin(Math.toRadians(bank)));


        // STALL
        stall=1;
        // Vibrates as a stall warning while speed is within 5 knots above stall speed, in the air,
        // below full throttle.
        if (currentspeed>stallspeed && currentspeed<stallspeed+5 && locationz>1 && throttle<2) dispcanva.vibrate(200);
        if (currentspeed>stallspeed ) stall=0;
        // Below stall speed in the air, a low tone from the media API tone generator plays on
        // every tick.
        if(currentspeed<stallspeed && locationz>0)  
        {//Play sound when stall
          try {
            Manager.playTone(100, 100, 50);
          } catch (MediaException e) {}
        }          




        //GETTING THE POSITION
        locationx = locationx - (speed * (float) Math.sin(Math.toRadians(angle)) * (float) Math.cos(Math.toRadians(pitch)));
        // Horizontal motion follows angle and shrinks with the cosine of pitch. At angle 90 the
        // plane moves toward negative x, which the heading formula calls west.
        locationy = locationy + (speed * (float) Math.cos(Math.toRadians(angle)) * (float) Math.cos(Math.toRadians(pitch)));
        // The climb rate is speed times the sine of pitch, reduced by the cosine of bank.
        vspeed = (speed * (float) Math.sin(Math.toRadians(pitch)) * (float) Math.cos(Math.toRadians(bank)));
        // Idle throttle below cruise speed adds a fixed sink: for plane 1 that is 0.005 x (105 -
        // 50) = 0.275 units per tick. Full throttle above cruise speed adds lift in proportion to
        // the excess.
        if (throttle==0 && currentspeed<cruisespeed) vspeed=vspeed-((0.005f)*(cruisespeed-stallspeed));   
        if (throttle==2 && currentspeed>cruisespeed) vspeed=vspeed+((0.005f)*(currentspeed-cruisespeed));   
        // A stall costs one more unit of height per tick.
        locationz = locationz + vspeed - (stall * 1); 


        // The map wraps: leaving one edge at ±3000 re-enters at the opposite edge.
        if(locationx>3000) locationx=-3000;
        if(locationx<-3000) locationx=3000;
        if(locationy>3000) locationy=-3000;
        if(locationy<-3000) locationy=3000;

        shadow=0;
        landing=0;
        // shadow accepts a bank within 60 degrees of level with pitch under 90, or a reversed
        // attitude with bank beyond 120 and pitch beyond 90.
        if (bank<60 && bank>-60 && pitch>-90 && pitch<90) shadow=1;
        if (bank<-120 && pitch>90) shadow=1;
        if (bank>120 && pitch>90) shadow=1;
        if (bank<-120 && pitch<-90) shadow=1;
        if (bank>120 && pitch<-90) shadow=1;

        // landing uses tighter windows: 45 degrees around upright, or beyond 135 when reversed.
        if (bank<45 && bank>-45 && pitch>-45 && pitch<45) landing=1;
        if (bank>135 && pitch>135) landing=1;
        if (bank<-135 && pitch<-135) landing=1;
        if (bank>135 && pitch>135) landing=1;
        if (bank<-135 && pitch<-135) landing=1;

        //HITGROUND AND DETECT CRASH OR TOUCHDOWN
        if(locationz<=0)
        {
          // Ground contact: height is clamped to 0, and a crash is assumed unless a runway check
          // below clears it.
          locationz=0;
          crash=1;

          // First runway area: x from -370 to -298, y from -780 to 780. Touching down there counts
          // when shadow is 1 and speed is below cruise: for plane 1, 80 knots passes and 110
          // crashes. Rolling out of the area while on the ground is also a crash, because this
          // check runs on every tick at height 0.
          if(locationx > -370 && locationx < -298) 
          {
            if(locationy > -780 && locationy < 780) 
            {
              if(shadow==1 && currentspeed<cruisespeed)
              {
                if(pitch>90) angle=angle+180;
                if(pitch<-90) angle=angle+180;
                pitch=0;
                bank=0;
                crash=0;
              }
            }
          }

          // Second runway area, with the same rule: x from 790 to 850, y from -700 to 740.
          if(locationx > 790 && locationx < 850) 
          {
            if(locationy > -700 && locationy < 740) 
            {
              if(shadow==1 && currentspeed<cruisespeed)
              {
                if(pitch>90) angle=angle+180;
                if(pitch<-90) angle=angle+180;
                pitch=0;
                bank=0;
                crash=0;
              }
            }
          }

        }



        // First valid contact after flight: the phone vibrates, the touchdown sound plays, and
        // touchdown is set so this happens only once.
        if(crash==0 && touchdown==0 && locationz==0)
        {
          dispcanva.vibrate(200);

          try {
            play2.start();
          } catch (MediaException e) {}

          touchdown=1;
        }

        // Crash: a longer vibration, the crash sound, and a move to status 99, where counter times
        // the crash screen.
        if(crash==1)
        {//AIRCRASH
          dispcanva.vibrate(800);
          try {
            play1.start();
          } catch (MediaException e) {}
          counter=0;

          gamestatus=99;
        }


        // Height is capped at 2500, shown as 10000 ft.
        if(locationz>2500) locationz=2500;
        //ADD WIND (winddir in steps of 45 degrees)
        if(locationz!=0)
        {
          // Wind drifts the plane only in the air, away from the direction it blows from. Wind 3
          // from the east (winddir 2) moves x by -0.45 per tick, toward the west.
          locationx = locationx - (0.15f * wind * (float)Math.sin(Math.toRadians(winddir*45)));
          locationy = locationy - (0.15f * wind * (float)Math.cos(Math.toRadians(winddir*45)));
        }

        //MOVING CAMERA
        cam.setTranslation(locationx, locationy, locationz);
        cam.setOrientation(angle, 0, 0, 1);
        cam.postRotate(bank, 0, 1, 0);
        cam.postRotate(90 + pitch, 1, 0, 0); 
        // The same camera setup as in the menus, but raised by 30 plus distance units instead of
        // 20, so wider screens see the view from higher up.
        cam.translate(20*(float) Math.sin(Math.toRadians(angle)) * (float) Math.cos(Math.toRadians(pitch)), 20*(speed * (float) Math.cos(Math.toRadians(angle))) * (float) Math.cos(Math.toRadians(pitch)), 30+distance);
        cam.postRotate(-15, 1, 0, 0); //angle of camera


        speedi=(int) currentspeed;
        // HUD altitude is four times the world height, truncated: height 500 reads 2000ft.
        altitudei=(int) (locationz*4); 

        speedstr=""+speedi+"kts";
        altitudestr=""+altitudei+"ft";

        // angle is brought back into 0 to 360 once per tick.
        if ( angle > 360 ) angle=angle-360;
        if ( angle < 0 ) angle=angle+360;
        // Heading runs opposite to angle, so angle 90 reads 270. Past ±90 of pitch the plane flies
        // backwards along its yaw, so 180 is added, and the result is wrapped to 0 to 359.
        heading=360-(int) angle;
        if(pitch>90) heading=heading+180;
        if(pitch<-90) heading=heading+180;
        if(heading>360) heading=heading-360;
        if(heading<0) heading=heading+360;
        if(heading==360) heading=0;
        headstr=""+heading+"°";
        // Zero-pads to three digits: heading 45 shows as 045°, and heading 5 as 005°.
        if(heading<100) headstr="0"+heading+"°";
        if(heading<10) headstr="00"+heading+"°";

        if(throttle==0) throttlestr="IDLE";
        if(throttle==1) throttlestr="CRUISE";
        if(throttle==2) throttlestr="FULL";
        ///END CONTROL ACT

      }


      // Quit prompt with two rows: YES returns to the splash (status 0), and NO resumes as status
      // 10.
      if(gamestatus==98)
      {//pause / abort flight
        if(gameAction=="UP") select=select-1;
        if(gameAction=="DOWN") select=select+1;
        if(select>1) select=0;
        if(select <0 ) select=1;
        if(select==0 && gameAction=="FIRE")
        {
          gamestatus=0;
        }
        if(select==1 && gameAction=="FIRE")
        {
          gamestatus=10;
        }
      }



      // Crash screen: FIRE, or just over 100 ticks (about 7 seconds), resets the flight values and
      // returns to the splash, which now slides in at 4 pixels per tick.
      if(gamestatus==99)
      {//boom!
        if(gameAction=="FIRE")
        {
          stall=0;   
          overspeed=0;
          intro = 150;
          introspeed=4;
          colorblink=0;
          select=0;
          maxselect=5;
          crash=0;
          counter=0;
          bank = 0;
          pitch = 0;
          gamestatus=0;
        }  
        if(counter>100)
        {
          stall=0;   
          overspeed=0;
          intro = 150;
          introspeed=4;
          colorblink=0;
          select=0;
          maxselect=5;
          pitch = 0;
          crash=0;
          counter=0;
          bank = 0;
          gamestatus=0;
        }
      }



      //Actions for all game-states


      counter=counter+1;
      // Runs for every status: colorblink wraps from 6 back to 0, and a started sparkle counter
      // keeps counting.
      colorblink=colorblink+1;
      if(colorblink>6) colorblink=0;
      if(magic>0) magic=magic+1;


      // repaint only requests a paint on the UI thread. The sleep sets the tick rate at about 14
      // per second, slowed further by the work each tick does.
      repaint();
      Thread.sleep(70);

    } //while

    
   } //end try
   catch (InterruptedException e) {}
   catch (IllegalThreadStateException e) {}
    }

  } //end run()



  /**
   * Draws the current tick's state on the UI thread: the 3D world first, then the 2D art and text
   * for the current status on top.
   */
  public void paint(Graphics g) 
  {


    //initialize stuff
    font = g.getFont();  
    // Font metrics are taken from the Graphics on each paint. fonth spaces every menu row, with
    // row n sitting at 38 + n x fonth.
    fonth = font.getHeight();
  fontw = -6 - fonth; //bottom texts sit above their icons

    //draw3d!
    Graphics3D g3d = Graphics3D.getInstance();
    // The Graphics is bound to the 3D renderer only while the world is rendered, and released
    // before any 2D drawing, as Graphics3D requires.
    g3d.bindTarget(g);
    g3d.render(world);
    g3d.releaseTarget();


    if (gamestatus==0)
    {
      // The splash art slides in from the left: at intro 150 its left edge is 150 pixels off
      // screen, and at 0 it sits at x 0.
      g.drawImage(splash, 0-intro, 5, Graphics.TOP | Graphics.LEFT);
      // The splashfire image slides in from the right, anchored by its right edge at width plus
      // intro.
      g.drawImage(splashfire, width+intro, height-10, Graphics.TOP | Graphics.RIGHT);
    }

    if (gamestatus==1)
    {

      g.drawImage(splashmenu, 0-intro, 5, Graphics.TOP | Graphics.LEFT);

      g.setColor(0,0,0);
      // Each text is drawn twice: first in black, one pixel down and right, as a shadow, then in
      // color.
      g.drawString("NEW FLIGHT", 5+1, 38+fonth+1, Graphics.TOP | Graphics.LEFT);   
      g.setColor(240,240,144);
      // The selected row pulses through red, orange and yellow as colorblink goes from 0 to 6.
      if(select==0)
      {
        if(colorblink==0) g.setColor(255,0,10);
        if(colorblink==1) g.setColor(255,100,10);
        if(colorblink==2) g.setColor(255,180,10);
        if(colorblink==3) g.setColor(255,255,10);
        if(colorblink==4) g.setColor(255,180,10);
        if(colorblink==5) g.setColor(255,100,10);
        if(colorblink==6) g.setColor(255,0,10);
      }
      g.drawString("NEW FLIGHT", 5, 38+fonth, Graphics.TOP | Graphics.LEFT);

      g.setColor(0,0,0);
      g.drawString("FLIGHT LESSONS", 5+1, 38+(2*fonth)+1, Graphics.TOP | Graphics.LEFT);   
      g.setColor(240,240,144);
      if(select==1)
      {
        if(colorblink==0) g.setColor(255,0,10);
        if(colorblink==1) g.setColor(255,100,10);
        if(colorblink==2) g.setColor(255,180,10);
        if(colorblink==3) g.setColor(255,255,10);
        if(colorblink==4) g.setColor(255,180,10);
        if(colorblink==5) g.setColor(255,100,10);
        if(colorblink==6) g.setColor(255,0,10);
      }
      g.drawString("FLIGHT LESSONS", 5, 38+(2*fonth), Graphics.TOP | Graphics.LEFT); 

      g.setColor(0,0,0);
      g.drawString("GAME CONTROLS", 5+1, 38+(3*fonth)+1, Graphics.TOP | Graphics.LEFT);   
      g.setColor(240,240,144);
      if(select==2)
      {
        if(colorblink==0) g.setColor(255,0,10);
        if(colorblink==1) g.setColor(255,100,10);
        if(colorblink==2) g.setColor(255,180,10);
        if(colorblink==3) g.setColor(255,255,10);
        if(colorblink==4) g.setColor(255,180,10);
        if(colorblink==5) g.setColor(255,100,10);
        if(colorblink==6) g.setColor(255,0,10);
      }
      g.drawString("GAME CONTROLS", 5, 38+(3*fonth), Graphics.TOP | Graphics.LEFT); 

      g.setColor(0,0,0);
      g.drawString("ABOUT FREEFLIGHT", 5+1, 38+(4*fonth)+1, Graphics.TOP | Graphics.LEFT);   
      g.setColor(240,240,144);
      if(select==3)
      {
        if(colorblink==0) g.setColor(255,0,10);
        if(colorblink==1) g.setColor(255,100,10);
        if(colorblink==2) g.setColor(255,180,10);
        if(colorblink==3) g.setColor(255,255,10);
        if(colorblink==4) g.setColor(255,180,10);
        if(colorblink==5) g.setColor(255,100,10);
        if(colorblink==6) g.setColor(255,0,10);
      }
      g.drawString("ABOUT FREEFLIGHT", 5, 38+(4*fonth), Graphics.TOP | Graphics.LEFT); 

      g.setColor(0,0,0);
      g.drawString("QUIT FREEFLIGHT", 5+1, 38+(5*fonth)+1, Graphics.TOP | Graphics.LEFT);   
      g.setColor(240,240,144);
      if(select==4)
      {
        if(colorblink==0) g.setColor(255,0,10);
        if(colorblink==1) g.setColor(255,100,10);
        if(colorblink==2) g.setColor(255,180,10);
        if(colorblink==3) g.setColor(255,255,10);
        if(colorblink==4) g.setColor(255,180,10);
        if(colorblink==5) g.setColor(255,100,10);
        if(colorblink==6) g.setColor(255,0,10);
      }
      g.drawString("QUIT FREEFLIGHT", 5, 38+(5*fonth), Graphics.TOP | Graphics.LEFT); 

      // The splashselect image slides in from the right, like the splashfire image.
      g.drawImage(splashselect, width+intro, height-6, Graphics.TOP | Graphics.RIGHT);

    }


    // Controls screen: one page of five lines for each slideshow value from 0 to 3.
    if (gamestatus==8)
    {

      g.drawImage(splash, 0-intro, 5, Graphics.TOP | Graphics.LEFT);
      if(slideshow==0)
      {
        g.setColor(0,0,0);
        g.drawString("Here is the complete list", 5+1, 38+fonth+1, Graphics.TOP | Graphics.LEFT);   
        g.setColor(240,240,144);
        g.drawString("Here is the complete list", 5, 38+fonth, Graphics.TOP | Graphics.LEFT);   

        g.setColor(0,0,0);
        g.drawString("of controls for Freeflight.", 5+1, 38+(2*fonth)+1, Graphics.TOP | Graphics.LEFT);   
        g.setColor(240,240,144);
        g.drawString("of controls for Freeflight.", 5, 38+(2*fonth), Graphics.TOP | Graphics.LEFT);   

        g.setColor(0,0,0);
        g.drawString("Please note that some", 5+1, 38+(3*fonth)+1, Graphics.TOP | Graphics.LEFT);   
        g.setColor(240,240,144);
        g.drawString("Please note that some", 5, 38+(3*fonth), Graphics.TOP | Graphics.LEFT);   

        g.setColor(0,0,0);
        g.drawString("keys are disabled during", 5+1, 38+(4*fonth)+1, Graphics.TOP | Graphics.LEFT);   
        g.setColor(240,240,144);
        g.drawString("keys are disabled during", 5, 38+(4*fonth), Graphics.TOP | Graphics.LEFT);   

        g.setColor(0,0,0);
        g.drawString("flight lessons.", 5+1, 38+(5*fonth)+1, Graphics.TOP | Graphics.LEFT);   
        g.setColor(240,240,144);
        g.drawString("flight lessons.", 5, 38+(5*fonth), Graphics.TOP | Graphics.LEFT);   

      }
      if(slideshow==1)
      {
        g.setColor(0,0,0);
        g.drawString("BASIC CONTROLS:", 5+1, 38+fonth+1, Graphics.TOP | Graphics.LEFT);   
        g.setColor(240,240,144);
        g.drawString("BASIC CONTROLS:", 5, 38+fonth, Graphics.TOP | Graphics.LEFT);   

        g.setColor(0,0,0);
        g.drawString("4/6 ailerons left/right", 5+1, 38+(2*fonth)+1, Graphics.TOP | Graphics.LEFT);   
        g.setColor(240,240,144);
        g.drawString("4/6 ailerons left/right", 5, 38+(2*fonth), Graphics.TOP | Graphics.LEFT);   

        g.setColor(0,0,0);
        g.drawString("2/8 stabilizer up/down", 5+1, 38+(3*fonth)+1, Graphics.TOP | Graphics.LEFT);   
        g.setColor(240,240,144);
        g.drawString("2/8 stabilizer up/down", 5, 38+(3*fonth), Graphics.TOP | Graphics.LEFT);   

        g.setColor(0,0,0);
        g.drawString("1/5/7 throttle settings", 5+1, 38+(4*fonth)+1, Graphics.TOP | Graphics.LEFT);   
        g.setColor(240,240,144);
        g.drawString("1/5/7 throttle settings", 5, 38+(4*fonth), Graphics.TOP | Graphics.LEFT);   

        g.setColor(0,0,0);
        g.drawString("0 exits to main menu", 5+1, 38+(5*fonth)+1, Graphics.TOP | Graphics.LEFT);   
        g.setColor(240,240,144);
        g.drawString("0 exits to main menu", 5, 38+(5*fonth), Graphics.TOP | Graphics.LEFT);   

      }
      if(slideshow==2)
      {
        g.setColor(0,0,0);
        g.drawString("OTHER CONTROLS:", 5+1, 38+fonth+1, Graphics.TOP | Graphics.LEFT);   
        g.setColor(240,240,144);
        g.drawString("OTHER CONTROLS:", 5, 38+fonth, Graphics.TOP | Graphics.LEFT);   

        g.setColor(0,0,0);
        g.drawString("3 change aircraft", 5+1, 38+(2*fonth)+1, Graphics.TOP | Graphics.LEFT);   
        g.setColor(240,240,144);
        g.drawString("3 change aircraft", 5, 38+(2*fonth), Graphics.TOP | Graphics.LEFT);   

        g.setColor(0,0,0);
        g.drawString("9 attitude recovery", 5+1, 38+(3*fonth)+1, Graphics.TOP | Graphics.LEFT);   
        g.setColor(240,240,144);
        g.drawString("9 attitude recovery", 5, 38+(3*fonth), Graphics.TOP | Graphics.LEFT);   

        g.setColor(0,0,0);
        g.drawString("* altitude +500 feet", 5+1, 38+(4*fonth)+1, Graphics.TOP | Graphics.LEFT);   
        g.setColor(240,240,144);
        g.drawString("* altitude +500 feet", 5, 38+(4*fonth), Graphics.TOP | Graphics.LEFT);   

        g.setColor(0,0,0);
        g.drawString("# altitude -500 feet", 5+1, 38+(5*fonth)+1, Graphics.TOP | Graphics.LEFT);   
        g.setColor(240,240,144);
        g.drawString("# altitude -500 feet", 5, 38+(5*fonth), Graphics.TOP | Graphics.LEFT);   
      }


      if(slideshow==3)
      {
        g.setColor(0,0,0);
        g.drawString("Flaps,gear and rudder", 5+1, 38+fonth+1, Graphics.TOP | Graphics.LEFT);   
        g.setColor(240,240,144);
        g.drawString("Flaps,gear and rudder", 5, 38+fonth, Graphics.TOP | Graphics.LEFT);   

        g.setColor(0,0,0);
        g.drawString("controls are not simulated", 5+1, 38+(2*fonth)+1, Graphics.TOP | Graphics.LEFT);   
        g.setColor(240,240,144);
        g.drawString("controls are not simulated", 5, 38+(2*fonth), Graphics.TOP | Graphics.LEFT);   

        g.setColor(0,0,0);
        g.drawString("in this game.", 5+1, 38+(3*fonth)+1, Graphics.TOP | Graphics.LEFT);   
        g.setColor(240,240,144);
        g.drawString("in this game.", 5, 38+(3*fonth), Graphics.TOP | Graphics.LEFT);   

        g.setColor(0,0,0);
        g.drawString("Set to IDLE while on", 5+1, 38+(4*fonth)+1, Graphics.TOP | Graphics.LEFT);   
        g.setColor(240,240,144);
        g.drawString("Set to IDLE while on", 5, 38+(4*fonth), Graphics.TOP | Graphics.LEFT);   

        g.setColor(0,0,0);
        g.drawString("a runway to brake.", 5+1, 38+(5*fonth)+1, Graphics.TOP | Graphics.LEFT);   
        g.setColor(240,240,144);
        g.drawString("a runway to brake.", 5, 38+(5*fonth), Graphics.TOP | Graphics.LEFT);   
      }






      g.drawImage(splashfire, width+intro, height-6, Graphics.TOP | Graphics.RIGHT);

    }

    // About screen: pages 0 to 2, drawn the same way.
    if (gamestatus==9)
    {

      g.drawImage(splash, 0-intro, 5, Graphics.TOP | Graphics.LEFT);
      if(slideshow==0)
      {
        g.setColor(0,0,0);
        g.drawString("Freeflight is a midlet that", 5+1, 38+fonth+1, Graphics.TOP | Graphics.LEFT);   
        g.setColor(240,240,144);
        g.drawString("Freeflight is a midlet that", 5, 38+fonth, Graphics.TOP | Graphics.LEFT);   

        g.setColor(0,0,0);
        g.drawString("tries to bring the fun and", 5+1, 38+(2*fonth)+1, Graphics.TOP | Graphics.LEFT);   
        g.setColor(240,240,144);
        g.drawString("tries to bring the fun and", 5, 38+(2*fonth), Graphics.TOP | Graphics.LEFT);   

        g.setColor(0,0,0);
        g.drawString("the emotion of a flight", 5+1, 38+(3*fonth)+1, Graphics.TOP | Graphics.LEFT);   
        g.setColor(240,240,144);
        g.drawString("the emotion of a flight", 5, 38+(3*fonth), Graphics.TOP | Graphics.LEFT);   

        g.setColor(0,0,0);
        g.drawString("simulation to a Java 2ME", 5+1, 38+(4*fonth)+1, Graphics.TOP | Graphics.LEFT);   
        g.setColor(240,240,144);
        g.drawString("simulation to a Java 2ME", 5, 38+(4*fonth), Graphics.TOP | Graphics.LEFT);   

        g.setColor(0,0,0);
        g.drawString("3D mobile phone.", 5+1, 38+(5*fonth)+1, Graphics.TOP | Graphics.LEFT);   
        g.setColor(240,240,144);
        g.drawString("3D mobile phone.", 5, 38+(5*fonth), Graphics.TOP | Graphics.LEFT);   


      }

      if(slideshow==1)
      {
        g.setColor(0,0,0);
        g.drawString("As Freeflight is about the", 5+1, 38+fonth+1, Graphics.TOP | Graphics.LEFT);   
        g.setColor(240,240,144);
        g.drawString("As Freeflight is about the", 5, 38+fonth, Graphics.TOP | Graphics.LEFT);   

        g.setColor(0,0,0);
        g.drawString("fun of flying, there is no", 5+1, 38+(2*fonth)+1, Graphics.TOP | Graphics.LEFT);   
        g.setColor(240,240,144);
        g.drawString("fun of flying, there is no", 5, 38+(2*fonth), Graphics.TOP | Graphics.LEFT);   

        g.setColor(0,0,0);
        g.drawString("specific target. Take the", 5+1, 38+(3*fonth)+1, Graphics.TOP | Graphics.LEFT);   
        g.setColor(240,240,144);
        g.drawString("specific target. Take the", 5, 38+(3*fonth), Graphics.TOP | Graphics.LEFT);   

        g.setColor(0,0,0);
        g.drawString("lessons and learn the", 5+1, 38+(4*fonth)+1, Graphics.TOP | Graphics.LEFT);   
        g.setColor(240,240,144);
        g.drawString("lessons and learn the", 5, 38+(4*fonth), Graphics.TOP | Graphics.LEFT);   

        g.setColor(0,0,0);
        g.drawString("basics or just go flying!", 5+1, 38+(5*fonth)+1, Graphics.TOP | Graphics.LEFT);   
        g.setColor(240,240,144);
        g.drawString("basics or just go flying!", 5, 38+(5*fonth), Graphics.TOP | Graphics.LEFT);   

      }

      if(slideshow==2)
      {
        g.setColor(0,0,0);
        g.drawString("Design,artwork & coding:", 5+1, 38+fonth+1, Graphics.TOP | Graphics.LEFT);   
        g.setColor(240,240,144);
        g.drawString("Design,artwork & coding:", 5, 38+fonth, Graphics.TOP | Graphics.LEFT);   

        g.setColor(0,0,0);
        g.drawString("SAM RIVERS", 5+1, 38+(2*fonth)+1, Graphics.TOP | Graphics.LEFT);   
        g.setColor(240,240,144);
        g.drawString("SAM RIVERS", 5, 38+(2*fonth), Graphics.TOP | Graphics.LEFT);   

        g.setColor(0,0,0);
        g.drawString("version 1.00 DEMO", 5+1, 38+(4*fonth)+1, Graphics.TOP | Graphics.LEFT);   
        g.setColor(240,240,144);
        g.drawString("version 1.00 DEMO", 5, 38+(4*fonth), Graphics.TOP | Graphics.LEFT);   

        g.setColor(0,0,0);
        g.drawString("February 10th 2005", 5+1, 38+(5*fonth)+1, Graphics.TOP | Graphics.LEFT);   
        g.setColor(240,240,144);
        g.drawString("February 10th 2005", 5, 38+(5*fonth), Graphics.TOP | Graphics.LEFT);   

      }




      g.drawImage(splashfire, width+intro, height-6, Graphics.TOP | Graphics.RIGHT);

    }



    // Lessons menu: four lessons plus back, highlighted by select.
    if (gamestatus==3)
    {

      g.drawImage(splashlessons, 0-intro, 5, Graphics.TOP | Graphics.LEFT);



      g.setColor(0,0,0);
      g.drawString("1.BASIC CONTROLS", 5+1, 38+fonth+1, Graphics.TOP | Graphics.LEFT);   
      g.setColor(240,240,144);
      if(select==0)
      {
        if(colorblink==0) g.setColor(255,0,10);
        if(colorblink==1) g.setColor(255,100,10);
        if(colorblink==2) g.setColor(255,180,10);
        if(colorblink==3) g.setColor(255,255,10);
        if(colorblink==4) g.setColor(255,180,10);
        if(colorblink==5) g.setColor(255,100,10);
        if(colorblink==6) g.setColor(255,0,10);
      }
      g.drawString("1.BASIC CONTROLS", 5, 38+fonth, Graphics.TOP | Graphics.LEFT); 

      g.setColor(0,0,0);
      g.drawString("2.LANDING A PLANE", 5+1, 38+(2*fonth)+1, Graphics.TOP | Graphics.LEFT);   
      g.setColor(240,240,144);
      if(select==1)
      {
        if(colorblink==0) g.setColor(255,0,10);
        if(colorblink==1) g.setColor(255,100,10);
        if(colorblink==2) g.setColor(255,180,10);
        if(colorblink==3) g.setColor(255,255,10);
        if(colorblink==4) g.setColor(255,180,10);
        if(colorblink==5) g.setColor(255,100,10);
        if(colorblink==6) g.setColor(255,0,10);
      }
      g.drawString("2.LANDING A PLANE", 5, 38+(2*fonth), Graphics.TOP | Graphics.LEFT); 

      g.setColor(0,0,0);
      g.drawString("3.LANDING PATTERN", 5+1, 38+(3*fonth)+1, Graphics.TOP | Graphics.LEFT);   
      g.setColor(240,240,144);
      if(select==2)
      {
        if(colorblink==0) g.setColor(255,0,10);
        if(colorblink==1) g.setColor(255,100,10);
        if(colorblink==2) g.setColor(255,180,10);
        if(colorblink==3) g.setColor(255,255,10);
        if(colorblink==4) g.setColor(255,180,10);
        if(colorblink==5) g.setColor(255,100,10);
        if(colorblink==6) g.setColor(255,0,10);
      }
      g.drawString("3.LANDING PATTERN", 5, 38+(3*fonth), Graphics.TOP | Graphics.LEFT); 

      g.setColor(0,0,0);
      g.drawString("4.BASIC AEROBATICS", 5+1, 38+(4*fonth)+1, Graphics.TOP | Graphics.LEFT);   
      g.setColor(240,240,144);
      if(select==3)
      {
        if(colorblink==0) g.setColor(255,0,10);
        if(colorblink==1) g.setColor(255,100,10);
        if(colorblink==2) g.setColor(255,180,10);
        if(colorblink==3) g.setColor(255,255,10);
        if(colorblink==4) g.setColor(255,180,10);
        if(colorblink==5) g.setColor(255,100,10);
        if(colorblink==6) g.setColor(255,0,10);
      }
      g.drawString("4.BASIC AEROBATICS", 5, 38+(4*fonth), Graphics.TOP | Graphics.LEFT); 

      g.setColor(0,0,0);
      g.drawString("BACK TO MAIN MENU", 5+1, 38+(5*fonth)+1, Graphics.TOP | Graphics.LEFT);   
      g.setColor(240,240,144);
      if(select==4)
      {
        if(colorblink==0) g.setColor(255,0,10);
        if(colorblink==1) g.setColor(255,100,10);
        if(colorblink==2) g.setColor(255,180,10);
        if(colorblink==3) g.setColor(255,255,10);
        if(colorblink==4) g.setColor(255,180,10);
        if(colorblink==5) g.setColor(255,100,10);
        if(colorblink==6) g.setColor(255,0,10);
      }
      g.drawString("BACK TO MAIN MENU", 5, 38+(5*fonth), Graphics.TOP | Graphics.LEFT); 


      g.drawImage(splashselect, width+intro, height-6, Graphics.TOP | Graphics.RIGHT);

    }


    // New flight setup, showing the labels refreshed at the top of each tick.
    if (gamestatus==2)
    {

      g.drawImage(splashnew, 0-intro, 5, Graphics.TOP | Graphics.LEFT);

      
      g.setColor(0,0,0);
      g.drawString("Plane: "+aircraftname, 5+1, 38+fonth+1, Graphics.TOP | Graphics.LEFT);   
      g.setColor(240,240,144);
      if(select==0)
      {
        if(colorblink==0) g.setColor(255,0,10);
        if(colorblink==1) g.setColor(255,100,10);
        if(colorblink==2) g.setColor(255,180,10);
        if(colorblink==3) g.setColor(255,255,10);
        if(colorblink==4) g.setColor(255,180,10);
        if(colorblink==5) g.setColor(255,100,10);
        if(colorblink==6) g.setColor(255,0,10);
      }
      g.drawString("Plane: "+aircraftname, 5, 38+fonth, Graphics.TOP | Graphics.LEFT); 

      g.setColor(0,0,0);
      g.drawString("Position: "+positionstring, 5+1, 38+(2*fonth)+1, Graphics.TOP | Graphics.LEFT);   
      g.setColor(240,240,144);
      if(select==1)
      {
        if(colorblink==0) g.setColor(255,0,10);
        if(colorblink==1) g.setColor(255,100,10);
        if(colorblink==2) g.setColor(255,180,10);
        if(colorblink==3) g.setColor(255,255,10);
        if(colorblink==4) g.setColor(255,180,10);
        if(colorblink==5) g.setColor(255,100,10);
        if(colorblink==6) g.setColor(255,0,10);
      }
      g.drawString("Position: "+positionstring, 5, 38+(2*fonth), Graphics.TOP | Graphics.LEFT); 


      g.setColor(0,0,0);
      g.drawString("Wind: "+windstring, 5+1, 38+(3*fonth)+1, Graphics.TOP | Graphics.LEFT);   
      g.setColor(240,240,144);
      if(select==2)
      {
        if(colorblink==0) g.setColor(255,0,10);
        if(colorblink==1) g.setColor(255,100,10);
        if(colorblink==2) g.setColor(255,180,10);
        if(colorblink==3) g.setColor(255,255,10);
        if(colorblink==4) g.setColor(255,180,10);
        if(colorblink==5) g.setColor(255,100,10);
        if(colorblink==6) g.setColor(255,0,10);
      }
      g.drawString("Wind: "+windstring, 5, 38+(3*fonth), Graphics.TOP | Graphics.LEFT); 

      g.setColor(0,0,0);
      g.drawString("Wind from: "+winddirstring, 5+1, 38+(4*fonth)+1, Graphics.TOP | Graphics.LEFT);   
      g.setColor(240,240,144);
      if(select==3)
      {
        if(colorblink==0) g.setColor(255,0,10);
        if(colorblink==1) g.setColor(255,100,10);
        if(colorblink==2) g.setColor(255,180,10);
        if(colorblink==3) g.setColor(255,255,10);
        if(colorblink==4) g.setColor(255,180,10);
        if(colorblink==5) g.setColor(255,100,10);
        if(colorblink==6) g.setColor(255,0,10);
      }
      g.drawString("Wind from: "+winddirstring, 5, 38+(4*fonth), Graphics.TOP | Graphics.LEFT); 


      g.setColor(0,0,0);
      g.drawString("START FLIGHT", 5+1, 38+(5*fonth)+1, Graphics.TOP | Graphics.LEFT);   
      g.setColor(240,240,144);
      if(select==4)
      {
        if(colorblink==0) g.setColor(255,0,10);
        if(colorblink==1) g.setColor(255,100,10);
        if(colorblink==2) g.setColor(255,180,10);
        if(colorblink==3) g.setColor(255,255,10);
        if(colorblink==4) g.setColor(255,180,10);
        if(colorblink==5) g.setColor(255,100,10);
        if(colorblink==6) g.setColor(255,0,10);
      }
      g.drawString("START FLIGHT", 5, 38+(5*fonth), Graphics.TOP | Graphics.LEFT); 




      g.drawImage(splashselect, width+intro, height-6, Graphics.TOP | Graphics.RIGHT);

    }

    // Challenges menu, drawn with the same row layout.
    if (gamestatus==4)
    {

      g.drawImage(splashchallenges, 0-intro, 5, Graphics.TOP | Graphics.LEFT);



      g.setColor(0,0,0);
      g.drawString("1.PRECISION LANDING", 5+1, 38+fonth+1, Graphics.TOP | Graphics.LEFT);   
      g.setColor(240,240,144);
      if(select==0)
      {
        if(colorblink==0) g.setColor(255,0,10);
        if(colorblink==1) g.setColor(255,100,10);
        if(colorblink==2) g.setColor(255,180,10);
        if(colorblink==3) g.setColor(255,255,10);
        if(colorblink==4) g.setColor(255,180,10);
        if(colorblink==5) g.setColor(255,100,10);
        if(colorblink==6) g.setColor(255,0,10);
      }
      g.drawString("1.PRECISION LANDING", 5, 38+fonth, Graphics.TOP | Graphics.LEFT); 

      g.setColor(0,0,0);
      g.drawString("2.PITTS AEROBATICS", 5+1, 38+(2*fonth)+1, Graphics.TOP | Graphics.LEFT);   
      g.setColor(240,240,144);
      if(select==1)
      {
        if(colorblink==0) g.setColor(255,0,10);
        if(colorblink==1) g.setColor(255,100,10);
        if(colorblink==2) g.setColor(255,180,10);
        if(colorblink==3) g.setColor(255,255,10);
        if(colorblink==4) g.setColor(255,180,10);
        if(colorblink==5) g.setColor(255,100,10);
        if(colorblink==6) g.setColor(255,0,10);
      }
      g.drawString("2.PITTS AEROBATICS", 5, 38+(2*fonth), Graphics.TOP | Graphics.LEFT); 

      g.setColor(0,0,0);
      g.drawString("3.MUSTANG RACE", 5+1, 38+(3*fonth)+1, Graphics.TOP | Graphics.LEFT);   
      g.setColor(240,240,144);
      if(select==2)
      {
        if(colorblink==0) g.setColor(255,0,10);
        if(colorblink==1) g.setColor(255,100,10);
        if(colorblink==2) g.setColor(255,180,10);
        if(colorblink==3) g.setColor(255,255,10);
        if(colorblink==4) g.setColor(255,180,10);
        if(colorblink==5) g.setColor(255,100,10);
        if(colorblink==6) g.setColor(255,0,10);
      }
      g.drawString("3.MUSTANG RACE", 5, 38+(3*fonth), Graphics.TOP | Graphics.LEFT); 

      g.setColor(0,0,0);
      g.drawString("4.THUNDERBIRDS SHOW", 5+1, 38+(4*fonth)+1, Graphics.TOP | Graphics.LEFT);   
      g.setColor(240,240,144);
      if(select==3)
      {
        if(colorblink==0) g.setColor(255,0,10);
        if(colorblink==1) g.setColor(255,100,10);
        if(colorblink==2) g.setColor(255,180,10);
        if(colorblink==3) g.setColor(255,255,10);
        if(colorblink==4) g.setColor(255,180,10);
        if(colorblink==5) g.setColor(255,100,10);
        if(colorblink==6) g.setColor(255,0,10);
      }
      g.drawString("4.THUNDERBIRDS SHOW", 5, 38+(4*fonth), Graphics.TOP | Graphics.LEFT); 

      g.setColor(0,0,0);
      g.drawString("BACK TO MAIN MENU", 5+1, 38+(5*fonth)+1, Graphics.TOP | Graphics.LEFT);   
      g.setColor(240,240,144);
      if(select==4)
      {
        if(colorblink==0) g.setColor(255,0,10);
        if(colorblink==1) g.setColor(255,100,10);
        if(colorblink==2) g.setColor(255,180,10);
        if(colorblink==3) g.setColor(255,255,10);
        if(colorblink==4) g.setColor(255,180,10);
        if(colorblink==5) g.setColor(255,100,10);
        if(colorblink==6) g.setColor(255,0,10);
      }
      g.drawString("BACK TO MAIN MENU", 5, 38+(5*fonth), Graphics.TOP | Graphics.LEFT); 




      g.drawImage(splashselect, width+intro, height-6, Graphics.TOP | Graphics.RIGHT);

    }








    // The flying, paused and crashed statuses all draw the plane; the HUD and messages below leave
    // out some of these statuses.
    if(gamestatus>=10) //menu and game
    {

      if(shadow==1) 
      {

        // The shadow drops 3 pixels per foot of altitude below the plane row, so it leaves the
        // screen soon after takeoff. At 20 ft, plane 1's shadow sits 75 pixels below the row.
        if(plane==1) g.drawImage(c172shadow, widthh, planeposY+15+(3*altitudei), Graphics.VCENTER | Graphics.HCENTER);
        if(plane==2) g.drawImage(pittsshadow, widthh, planeposY+10+(3*altitudei), Graphics.VCENTER | Graphics.HCENTER);
        if(plane==3) g.drawImage(p51shadow, widthh, planeposY+15+(3*altitudei), Graphics.VCENTER | Graphics.HCENTER);
        if(plane==4) g.drawImage(f16shadow, widthh, planeposY+10+(3*altitudei), Graphics.VCENTER | Graphics.HCENTER);
      }

      // Plane 1: the body is drawn first, then two parts chosen by planenow, so the moving control
      // surfaces show the current input.
      if(plane==1) 
      {
        g.drawImage(c172, widthh, planeposY-5, Graphics.VCENTER | Graphics.HCENTER);
        if(plane==1 && planenow==0) 
        {
          g.drawImage(c1725, widthh, planeposY+13, Graphics.TOP | Graphics.HCENTER);
          g.drawImage(c1726, widthh, planeposY-16, Graphics.TOP | Graphics.HCENTER);
        }
        if(plane==1 && planenow==1) 
        {
          g.drawImage(c1721, widthh, planeposY-16, Graphics.TOP | Graphics.HCENTER);
          g.drawImage(c1725, widthh, planeposY+13, Graphics.TOP | Graphics.HCENTER);
        }
        if(plane==1 && planenow==2) 
        {
          g.drawImage(c1722, widthh, planeposY-16, Graphics.TOP | Graphics.HCENTER);
          g.drawImage(c1725, widthh, planeposY+13, Graphics.TOP | Graphics.HCENTER);
        }

        if(plane==1 && planenow==3) 
        {
          g.drawImage(c1723, widthh, planeposY+13, Graphics.TOP | Graphics.HCENTER);
          g.drawImage(c1726, widthh, planeposY-16, Graphics.TOP | Graphics.HCENTER);
        }

        if(plane==1 && planenow==4) 
        {
          g.drawImage(c1724, widthh, planeposY+13, Graphics.TOP | Graphics.HCENTER);
          g.drawImage(c1726, widthh, planeposY-16, Graphics.TOP | Graphics.HCENTER);
        }



      }    

      // Plane 2 draws its wing parts at fixed offsets of 59 and 60 pixels either side of center;
      // rolling replaces one of them.
      if(plane==2) 
      {
        g.drawImage(pitts, widthh, planeposY, Graphics.VCENTER | Graphics.HCENTER);
        if(plane==2 && planenow==0) 
        {
          g.drawImage(pitts5, widthh, planeposY+7, Graphics.TOP | Graphics.HCENTER);
          g.drawImage(pitts6, (widthh)-59, planeposY-28, Graphics.TOP | Graphics.LEFT);
          g.drawImage(pitts7, (widthh)+60, planeposY-28, Graphics.TOP | Graphics.RIGHT);
        }
        if(plane==2 && planenow==1) 
        {
          g.drawImage(pitts5, widthh, planeposY+7, Graphics.TOP | Graphics.HCENTER);
          g.drawImage(pitts1, (widthh)-59, planeposY-28, Graphics.TOP | Graphics.LEFT);
        }
        if(plane==2 && planenow==2) 
        {
          g.drawImage(pitts5, widthh, planeposY+7, Graphics.TOP | Graphics.HCENTER);
          g.drawImage(pitts2, (widthh)+60, planeposY-28, Graphics.TOP | Graphics.RIGHT);
        }

        if(plane==2 && planenow==3) 
        {
          g.drawImage(pitts3, widthh, planeposY+7, Graphics.TOP | Graphics.HCENTER);
          g.drawImage(pitts6, (widthh)-59, planeposY-28, Graphics.TOP | Graphics.LEFT);
          g.drawImage(pitts7, (widthh)+60, planeposY-28, Graphics.TOP | Graphics.RIGHT);
        }

        if(plane==2 && planenow==4) 
        {
          g.drawImage(pitts6, (widthh)-59, planeposY-28, Graphics.TOP | Graphics.LEFT);
          g.drawImage(pitts7, (widthh)+60, planeposY-28, Graphics.TOP | Graphics.RIGHT);
        }



      }

      // Plane 3's parts are centered on the body instead of anchored at their top.
      if(plane==3) 
      {
        g.drawImage(p51, widthh, planeposY-5, Graphics.VCENTER | Graphics.HCENTER);
        if(plane==3 && planenow==0) 
        {
          g.drawImage(p515, widthh, planeposY-2, Graphics.VCENTER | Graphics.HCENTER);
          g.drawImage(p516, widthh, planeposY+19, Graphics.VCENTER | Graphics.HCENTER);

        }
        if(plane==3 && planenow==1) 
        {
          g.drawImage(p516, widthh, planeposY+19, Graphics.VCENTER | Graphics.HCENTER);
          g.drawImage(p511, widthh, planeposY-1, Graphics.VCENTER | Graphics.HCENTER);
        }
        if(plane==3 && planenow==2) 
        {
          g.drawImage(p516, widthh, planeposY+19, Graphics.VCENTER | Graphics.HCENTER);
          g.drawImage(p512, widthh, planeposY-1, Graphics.VCENTER | Graphics.HCENTER);
        }

        if(plane==3 && planenow==3) 
        {
          g.drawImage(p515, widthh, planeposY-2, Graphics.VCENTER | Graphics.HCENTER);
          g.drawImage(p513, widthh, planeposY+19, Graphics.VCENTER | Graphics.HCENTER);
        }

        if(plane==3 && planenow==4) 
        {
          g.drawImage(p515, widthh, planeposY-2, Graphics.VCENTER | Graphics.HCENTER);
        }                              

      }

      // Plane 4 draws one or two parts, depending on the input.
      if(plane==4) 
      {
        g.drawImage(f16, widthh, planeposY-10, Graphics.VCENTER | Graphics.HCENTER);
        if(plane==4 && planenow==0) 
        {
          g.drawImage(f165, widthh, planeposY+13, Graphics.TOP | Graphics.HCENTER);
          g.drawImage(f166, widthh, planeposY+4, Graphics.TOP | Graphics.HCENTER);
        }
        if(plane==4 && planenow==1) 
        {
          g.drawImage(f161, widthh, planeposY+4, Graphics.TOP | Graphics.HCENTER);
        }
        if(plane==4 && planenow==2) 
        {
          g.drawImage(f162, widthh, planeposY+4, Graphics.TOP | Graphics.HCENTER);
        }

        if(plane==4 && planenow==3) 
        {
          g.drawImage(f163, widthh, planeposY+13, Graphics.TOP | Graphics.HCENTER);
          g.drawImage(f166, widthh, planeposY+4, Graphics.TOP | Graphics.HCENTER);
        }

        if(plane==4 && planenow==4) 
        {
          g.drawImage(f164, widthh, planeposY+13, Graphics.TOP | Graphics.HCENTER);
          g.drawImage(f166, widthh, planeposY+4, Graphics.TOP | Graphics.HCENTER);
        }

      }

      // HUD in the four corners: airspeed top left, altitude top right, heading bottom left,
      // throttle bottom right. It is hidden on the crash screen.
      if(gamestatus!=99)
      {
        g.drawImage(iconaltitude, width -5, 1, Graphics.TOP | Graphics.RIGHT);   
        g.setColor(0,0,0);
        g.drawString(altitudestr, width -5, 8, Graphics.TOP | Graphics.RIGHT);   
        g.setColor(240,240,144);
        g.drawString(altitudestr, width -6, 7, Graphics.TOP | Graphics.RIGHT);   

        g.drawImage(iconairspeed, 5, 1, Graphics.TOP | Graphics.LEFT);   
        g.setColor(0,0,0);
        g.drawString(speedstr, 5+1, 8, Graphics.TOP | Graphics.LEFT);   
        g.setColor(240,240,144);
        g.drawString(speedstr, 5, 7, Graphics.TOP | Graphics.LEFT);   

        g.drawImage(iconheading, 5, height-6, Graphics.TOP | Graphics.LEFT);   
        g.setColor(0,0,0);
        // The bottom strings use height + fontw, which is height - 6 - fonth.
        g.drawString(headstr, 5+1, height+fontw+1, Graphics.TOP | Graphics.LEFT);   
        g.setColor(240,240,144);
        g.drawString(headstr, 5, height+fontw, Graphics.TOP | Graphics.LEFT);   

        g.drawImage(iconthrottle, width-5, height-6, Graphics.TOP | Graphics.RIGHT);   
        g.setColor(0,0,0);
        g.drawString(throttlestr, width-5, height+fontw+1, Graphics.TOP | Graphics.RIGHT);   
        g.setColor(240,240,144);
        g.drawString(throttlestr, width-6, height+fontw, Graphics.TOP | Graphics.RIGHT);   



        // STALL shows only above 0 ft, so a stopped plane on the runway shows no warning.
        if(altitudei>0 && stall==1)
        {
          g.setColor(0,0,0);
          g.drawString("STALL", widthh, 8, Graphics.TOP | Graphics.HCENTER);   
          g.setColor(255,0,0);
          g.drawString("STALL", widthh+1, 7, Graphics.TOP | Graphics.HCENTER);   
        }


        // OVERSPEED is drawn only in free flight, although the flag is also set during the
        // lessons.
        if(overspeed==1 && gamestatus==10)
        {
          g.setColor(0,0,0);
          g.drawString("OVERSPEED", widthh, 14+fonth , Graphics.TOP | Graphics.HCENTER);   
          g.setColor(255,0,0);
          g.drawString("OVERSPEED", widthh+1, 13+fonth , Graphics.TOP | Graphics.HCENTER);   
        }


        // Sparkle animation: each value of magic from 2 to 8 selects one frame, and the sound is
        // started when frame 2 is painted.
        if(magic==2) 
        {
          g.drawImage(magic1, (widthh)+40, planeposY-25, Graphics.TOP | Graphics.RIGHT);
          g.drawImage(magic1, (widthh)-10, planeposY-5, Graphics.TOP | Graphics.RIGHT);
          g.drawImage(magic1, (widthh)+5, planeposY+10, Graphics.TOP | Graphics.RIGHT);
          try {
            play3.start();
          } catch (MediaException e) {}


        }



        if(magic==3) 
        {
          g.drawImage(magic2, (widthh)+40, planeposY-24, Graphics.VCENTER | Graphics.HCENTER);
          g.drawImage(magic1, (widthh)+15, planeposY-9, Graphics.VCENTER | Graphics.HCENTER);

          g.drawImage(magic2, (widthh)-10, planeposY-4, Graphics.VCENTER | Graphics.HCENTER);
          g.drawImage(magic1, (widthh)-55, planeposY+6, Graphics.VCENTER | Graphics.HCENTER);

          g.drawImage(magic2, (widthh)+5, planeposY+11, Graphics.VCENTER | Graphics.HCENTER);
          g.drawImage(magic1, (widthh)-25, planeposY-34, Graphics.VCENTER | Graphics.HCENTER);

        }


        if(magic==4) 
        {
          g.drawImage(magic3, (widthh)+40, planeposY-24, Graphics.VCENTER | Graphics.HCENTER);
          g.drawImage(magic1, (widthh)-30, planeposY-19, Graphics.VCENTER | Graphics.HCENTER);
          g.drawImage(magic2, (widthh)+15, planeposY-9, Graphics.VCENTER | Graphics.HCENTER);

          g.drawImage(magic3, (widthh)-10, planeposY-4, Graphics.VCENTER | Graphics.HCENTER);
          g.drawImage(magic1, (widthh)+60, planeposY+1, Graphics.VCENTER | Graphics.HCENTER);
          g.drawImage(magic2, (widthh)-55, planeposY+6, Graphics.VCENTER | Graphics.HCENTER);

          g.drawImage(magic3, (widthh)+5, planeposY+11, Graphics.VCENTER | Graphics.HCENTER);
          g.drawImage(magic1, (widthh)-20, planeposY+21, Graphics.VCENTER | Graphics.HCENTER);
          g.drawImage(magic2, (widthh)-25, planeposY-34, Graphics.VCENTER | Graphics.HCENTER);

        }


        if(magic==5) 
        {
          g.drawImage(magic2, (widthh)+40, planeposY-23, Graphics.VCENTER | Graphics.HCENTER);
          g.drawImage(magic2, (widthh)-30, planeposY-18, Graphics.VCENTER | Graphics.HCENTER);
          g.drawImage(magic3, (widthh)+15, planeposY-8, Graphics.VCENTER | Graphics.HCENTER);

          g.drawImage(magic2, (widthh)-10, planeposY-3, Graphics.VCENTER | Graphics.HCENTER);
          g.drawImage(magic2, (widthh)+60, planeposY+2, Graphics.VCENTER | Graphics.HCENTER);
          g.drawImage(magic3, (widthh)-55, planeposY+7, Graphics.VCENTER | Graphics.HCENTER);

          g.drawImage(magic2, (widthh)+5, planeposY+12, Graphics.VCENTER | Graphics.HCENTER);
          g.drawImage(magic2, (widthh)-20, planeposY+22, Graphics.VCENTER | Graphics.HCENTER);
          g.drawImage(magic3, (widthh)-25, planeposY-33, Graphics.VCENTER | Graphics.HCENTER);

        }


        if(magic==6) 
        {
          g.drawImage(magic1, (widthh)+40, planeposY-22, Graphics.VCENTER | Graphics.HCENTER);
          g.drawImage(magic3, (widthh)-30, planeposY-17, Graphics.VCENTER | Graphics.HCENTER);
          g.drawImage(magic2, (widthh)+15, planeposY-7, Graphics.VCENTER | Graphics.HCENTER);

          g.drawImage(magic1, (widthh)-10, planeposY-3, Graphics.VCENTER | Graphics.HCENTER);
          g.drawImage(magic3, (widthh)+60, planeposY+3, Graphics.VCENTER | Graphics.HCENTER);
          g.drawImage(magic2, (widthh)-55, planeposY+8, Graphics.VCENTER | Graphics.HCENTER);

          g.drawImage(magic1, (widthh)+5, planeposY+13, Graphics.VCENTER | Graphics.HCENTER);
          g.drawImage(magic3, (widthh)-20, planeposY+23, Graphics.VCENTER | Graphics.HCENTER);
          g.drawImage(magic2, (widthh)-25, planeposY-31, Graphics.VCENTER | Graphics.HCENTER);

        }




        if(magic==7) 
        {
          g.drawImage(magic2, (widthh)-30, planeposY-21, Graphics.VCENTER | Graphics.HCENTER);
          g.drawImage(magic1, (widthh)+15, planeposY-6, Graphics.VCENTER | Graphics.HCENTER);

          g.drawImage(magic2, (widthh)+60, planeposY+4, Graphics.VCENTER | Graphics.HCENTER);
          g.drawImage(magic1, (widthh)-55, planeposY+9, Graphics.VCENTER | Graphics.HCENTER);

          g.drawImage(magic2, (widthh)-20, planeposY+24, Graphics.VCENTER | Graphics.HCENTER);
          g.drawImage(magic1, (widthh)-25, planeposY-30, Graphics.VCENTER | Graphics.HCENTER);

        }


        if(magic==8) 
        {
          g.drawImage(magic1, (widthh)-30, planeposY-20, Graphics.VCENTER | Graphics.HCENTER);

          g.drawImage(magic1, (widthh)+60, planeposY+5, Graphics.VCENTER | Graphics.HCENTER);

          g.drawImage(magic1, (widthh)-20, planeposY+25, Graphics.VCENTER | Graphics.HCENTER);

        }


        //IF STATUS LESS THAN 90  -  BECAUSE NEED TO PRINT TEXT ALSO IN GAMSTATUS 10

        if(gamestatus<90) 
        {
          // The lesson lines sit centered below the top HUD row; in free flight they are empty
          // strings.
          g.setColor(0,0,0);
          g.drawString(messaggio1, widthh+1, 14+fonth, Graphics.TOP | Graphics.HCENTER); 
          g.setColor(msgcolorred,msgcolorgreen,msgcolorblue);
          g.drawString(messaggio1, widthh, 13+fonth, Graphics.TOP | Graphics.HCENTER); 

          g.setColor(0,0,0);
          g.drawString(messaggio2, widthh+1, 14+2*fonth, Graphics.TOP | Graphics.HCENTER); 
          g.setColor(msgcolorred,msgcolorgreen,msgcolorblue);
          g.drawString(messaggio2, widthh, 13+2*fonth, Graphics.TOP | Graphics.HCENTER); 


        }

      }//end if this draws

      // The quit prompt is drawn over the frozen scene, with the same pulsing highlight as the
      // menus.
      if(gamestatus==98)
      {//pause / quit menu
        g.setColor(0,0,0);
        g.drawString("END THIS FLIGHT?", (widthh)+1, 14+fonth, Graphics.TOP | Graphics.HCENTER); 
        g.setColor(240,240,144);
        g.drawString("END THIS FLIGHT?", (widthh), 13+fonth, Graphics.TOP | Graphics.HCENTER); 
        g.setColor(0,0,0);
        g.drawString("YES", (widthh)+1, 14+(2*fonth), Graphics.TOP | Graphics.HCENTER); 
        g.setColor(240,240,144);
        if(select==0)
        {
          if(colorblink==0) g.setColor(255,0,10);
          if(colorblink==1) g.setColor(255,100,10);
          if(colorblink==2) g.setColor(255,180,10);
          if(colorblink==3) g.setColor(255,255,10);
          if(colorblink==4) g.setColor(255,180,10);
          if(colorblink==5) g.setColor(255,100,10);
          if(colorblink==6) g.setColor(255,0,10);
        }        
        g.drawString("YES", (widthh), 13+(2*fonth), Graphics.TOP | Graphics.HCENTER); 

        g.setColor(0,0,0);
        g.drawString("NO", (widthh)+1, 14+(3*fonth), Graphics.TOP | Graphics.HCENTER); 
        g.setColor(240,240,144);
        if(select==1)
        {
          if(colorblink==0) g.setColor(255,0,10);
          if(colorblink==1) g.setColor(255,100,10);
          if(colorblink==2) g.setColor(255,180,10);
          if(colorblink==3) g.setColor(255,255,10);
          if(colorblink==4) g.setColor(255,180,10);
          if(colorblink==5) g.setColor(255,100,10);
          if(colorblink==6) g.setColor(255,0,10);
        }        
        g.drawString("NO", (widthh), 13+(3*fonth), Graphics.TOP | Graphics.HCENTER); 

      }
      // Cracked-glass image centered on the screen.
      if(gamestatus==99)
      {//crash screen
        g.drawImage(glasscrack, widthh, heighth, Graphics.VCENTER | Graphics.HCENTER);
      }
    }

  }






  /**
   * Stores the mapped action for the tick loop to read; only the latest key counts. The
   * game-action mapping is checked before the number keys, and 5 doubles as FIRE while 4, 6, 2 and
   * 8 double as the arrows.
   */
  public void keyPressed(int code) 
  {
    keyCode = code;
    int action = getGameAction(code);
    if (action == FIRE || code == KEY_NUM5) gameAction = "FIRE";
    else if (action == LEFT || code == KEY_NUM4) gameAction = "LEFT";
    else if (action == RIGHT || code == KEY_NUM6) gameAction = "RIGHT";
    else if (action == UP || code == KEY_NUM2) gameAction = "UP";
    else if (action == DOWN || code == KEY_NUM8) gameAction = "DOWN";
    else if (code == KEY_NUM1) gameAction = "1";
    else if (code == KEY_NUM3) gameAction = "3";
    else if (code == KEY_NUM7) gameAction = "7";
    else if (code == KEY_NUM9) gameAction = "9";
    else if (code == KEY_POUND) gameAction = "#";
    else if (code == KEY_STAR) gameAction = "*";
    else if (code == KEY_NUM0) gameAction = "0";
  }



  /**
   * Repeats map exactly like presses, so a held key keeps its action set.
   */
  public void keyRepeated(int code) 
  {
    keyCode = code;
    int action = getGameAction(code);
    if (action == FIRE || code == KEY_NUM5) gameAction = "FIRE";
    else if (action == LEFT || code == KEY_NUM4) gameAction = "LEFT";
    else if (action == RIGHT || code == KEY_NUM6) gameAction = "RIGHT";
    else if (action == UP || code == KEY_NUM2) gameAction = "UP";
    else if (action == DOWN || code == KEY_NUM8) gameAction = "DOWN";
    else if (code == KEY_NUM1) gameAction = "1";
    else if (code == KEY_NUM3) gameAction = "3";
    else if (code == KEY_NUM7) gameAction = "7";
    else if (code == KEY_NUM9) gameAction = "9";
    else if (code == KEY_POUND) gameAction = "#";
    else if (code == KEY_STAR) gameAction = "*";
    else if (code == KEY_NUM0) gameAction = "0";
  }



  /**
   * Releasing any mapped key clears the action to "NULL", even if a different key set it.
   */
  public void keyReleased(int code) 
  {
    keyCode = code;
    int action = getGameAction(code);
    if (action == FIRE || code == KEY_NUM5) gameAction = "NULL";
    else if (action == LEFT || code == KEY_NUM4) gameAction = "NULL";
    else if (action == RIGHT || code == KEY_NUM6) gameAction = "NULL";
    else if (action == UP || code == KEY_NUM2) gameAction = "NULL";
    else if (action == DOWN || code == KEY_NUM8) gameAction = "NULL";
    else if (code == KEY_NUM1) gameAction = "NULL";
    else if (code == KEY_NUM7) gameAction = "NULL";
    else if (code == KEY_NUM3) gameAction = "NULL";
    else if (code == KEY_NUM9) gameAction = "NULL";
    else if (code == KEY_POUND) gameAction = "NULL";
    else if (code == KEY_STAR) gameAction = "NULL";
    else if (code == KEY_NUM0) gameAction = "NULL";

  }

  /**
   * Calls the canvas's hideNotify hook.
   */
  public void destroy() 
  {
    hideNotify();
  }


}
