/*
 * Shows a FrameCounter canvas and passes it to callSerially, so it runs on the display's event
 * thread; the static as holds the running MIDlet.
 */
package dranolio;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class MainClass extends MIDlet {
	static MainClass as;

	protected void startApp() {
		as = this;
		FrameCounter counter = new FrameCounter();
		Display display = Display.getDisplay(this);
		display.setCurrent(counter);
		display.callSerially(counter);
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
	}
}
