/*
 * Starts the game as a MIDlet: it builds one FishingCanvas, shows it on each startApp, and runs it
 * on a thread started only the first time, because a Thread cannot be started twice.
 */
package jalmevia;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class JalmeVia extends MIDlet {

	FishingCanvas loop;
	Thread thread;
	boolean threadStarted;
	Display display = Display.getDisplay(this);

	public JalmeVia() {
		loop = new FishingCanvas(display, this);
		System.gc();
		thread = new Thread(loop);
	}

	public void startApp() {
		
		display.setCurrent(loop);
		if (!threadStarted) {
			threadStarted = true;
			thread.start();
		}
	}

	public void pauseApp() {

	}

	public void destroyApp(boolean unconditional) {
		notifyDestroyed();
	}
}
