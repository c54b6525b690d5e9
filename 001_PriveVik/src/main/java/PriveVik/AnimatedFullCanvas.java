/*
 * Drives a fixed-rate animation loop on a full-screen canvas using its own thread. start launches
 * the thread, and each pass calls the subclass's tick, repaints the whole screen and waits out the
 * rest of MILLIS_PER_TICK. stop ends the loop by clearing the thread reference. Unless a subclass
 * overrides it, every key press calls GameZone.quitApp.
 */
package PriveVik;

import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;

public abstract class AnimatedFullCanvas extends FullCanvas implements Runnable { 

	public static int MILLIS_PER_TICK = 300; 
	
	int iScreenWidth; 
	int iScreenHeight;
	
	private volatile Thread gameThread = null; 
	
	public static boolean bPauseFlag = false; 
	
	public AnimatedFullCanvas() { 
		iScreenWidth = getWidth(); 
		iScreenHeight = getHeight(); 
	} 
	
	synchronized void start() {
		gameThread = new Thread(this);
		gameThread.start();		
	}
	
	synchronized void stop() { 
		gameThread = null; 
	} 
	
	public void run() { 
		long beforeTime, timeDiff, sleepTime; 
		
		Thread myThread = Thread.currentThread(); 
		
		try { 
			// The loop exits once stop nulls gameThread or a later start replaces it, so an old
			// thread ends at its next check.
			while (myThread == gameThread) { 
				beforeTime = System.currentTimeMillis(); 
				tick(); 
				
				repaint(0, 0, iScreenWidth, iScreenHeight); 				
				serviceRepaints(); 
				
				timeDiff = System.currentTimeMillis() - beforeTime; 
				sleepTime = MILLIS_PER_TICK - timeDiff; 
				
				// Only wait when the tick finished early
				if (sleepTime > 0) { 
					synchronized (this) { 
						this.wait(MILLIS_PER_TICK - timeDiff); 
					} 
				} 
			} 
		} catch (InterruptedException e) { } 
	} 
	
	public abstract void tick(); 

	public void paint(Graphics g) { 
		drawCanvas(g); 
	} 
	
	public void keyPressed(int keyCode){ 
		GameZone.quitApp(); 
	} 
	
	public abstract void drawCanvas(Graphics g); 
}
