/*
 * Runs a fixed-rate animation loop on a full-screen Nokia canvas. start() launches a thread that
 * calls the subclass's tick(), repaints the whole screen and then waits out the rest of a
 * MILLIS_PER_TICK period. paint() hands off to drawCanvas(), so subclasses supply both the update
 * and the drawing, and any key press quits through GameZone.quitApp().
 */
package PriveVik;

import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;

public abstract class AnimatedFullCanvas extends FullCanvas implements Runnable{
    
    /**
     * Frame period in milliseconds: a tick that takes 100 ms is followed by a 200 ms wait.
     */
    public static int MILLIS_PER_TICK=300;
    
    int iScreenWidth;
    int iScreenHeight;
    
    
    /**
     * Volatile so the loop in run() sees stop() clear it without taking the lock.
     */
    private volatile Thread thread = null;
    
    
    public static boolean bPauseFlag;
    
    public AnimatedFullCanvas(){
	super();
        iScreenWidth=this.getWidth();
        iScreenHeight=this.getHeight();
    }
    
    synchronized void start() {
        thread = new Thread(this);
        thread.start();
    }
    
    // Ends the game loop: run() exits once the thread no longer matches
    synchronized void stop() {
        thread = null;
    }
    
    public void run() {
        Thread curThread = Thread.currentThread();
        
        try {
     
            // A later start() replaces this field, so an older loop exits after its current wait.
            while (curThread == thread) {
                
                long startTime = System.currentTimeMillis();
                
                tick();
                repaint(0,0,iScreenWidth,iScreenHeight);
					// Forces the paint to finish now, so drawing time is counted in timeTaken.
					serviceRepaints (); 
                
                long timeTaken = System.currentTimeMillis() - startTime;
                
                // When a tick overruns the period there is no wait and the next tick starts at
                // once; wait() needs the monitor held.
                if (timeTaken<MILLIS_PER_TICK)
                    synchronized (this) {
                    wait(MILLIS_PER_TICK - timeTaken);
                }
            }
        } catch (InterruptedException e){
        }
    }
    
    public abstract void tick();
    
    public void paint(Graphics g){
        drawCanvas(g);
    }
    
    
    public void keyPressed(int keyCode){
        GameZone.quitApp();
    }
    
    public abstract void drawCanvas(Graphics g);
    
    
}
