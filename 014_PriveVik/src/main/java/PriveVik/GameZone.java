/*
 * Acts as the MIDlet entry point and wires up the shared statics in ResourcePage. The constructor
 * stores itself, the Display and a new DisplayEngineen canvas there. startApp() shows that canvas
 * and starts its loop, and pause, destroy and quit all stop the loop through that same reference.
 * pauseMidlet() sets bPauseFlag so that repeated calls pause only once, and launchPage() clears it
 * again.
 */
package PriveVik;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class GameZone extends MIDlet {

   public static boolean bPauseFlag=false;
  
   public ResourcePage RP;
   
   public GameZone() {
      
       bPauseFlag=false;
       // Constructing ResourcePage resets FullCanvas to null, so this must come before the canvas
       // is assigned below.
       RP = new ResourcePage();
       ResourcePage.instance = this;
       ResourcePage.theDisplay = Display.getDisplay(this);
       ResourcePage.FullCanvas = new DisplayEngineen();
   }
   protected void destroyApp(boolean unconditional) throws
      MIDletStateChangeException {
       
       if (ResourcePage.FullCanvas!=null)
           ((AnimatedFullCanvas)ResourcePage.FullCanvas).stop();
       
   }
   protected void startApp() throws MIDletStateChangeException {
       launchPage();
   }
   public static void launchPage(){
        // The same canvas is shown again on every launch, and start() gives it a fresh loop thread
        // each time.
        ResourcePage.theDisplay.setCurrent(ResourcePage.FullCanvas);
        ((AnimatedFullCanvas)ResourcePage.FullCanvas).start();
        bPauseFlag=false;
   }
   
   public static void pauseMidlet(){
      if (!bPauseFlag){
       bPauseFlag=true;
       ResourcePage.instance.pauseApp();
      }
}
   
 
   protected void pauseApp() {
       ((AnimatedFullCanvas)ResourcePage.FullCanvas).stop();
                       
   }
   
      
   // Saves the five high scores, then shuts the MIDlet down
   public static void quitApp(){
      
      try{
         // Slot i of the high-score array goes into record i+1 of store "HS", in the default
         // encoding.
         for (int i=0;i<5;i++){
            ResourcePage.FullCanvas.PS.SetRecord("HS", String.valueOf(DisplayEngineen.iAryHighestScoreValue[i]), i+1, 1);  
         }
         ResourcePage.instance.destroyApp(false);
         ResourcePage.instance.notifyDestroyed();
      } catch (Exception lt){}
     
   }
}
