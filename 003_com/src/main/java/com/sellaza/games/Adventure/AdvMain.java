/*
 * Runs the game as a MIDlet. The first start gets the Display, records the static instance and
 * builds the shared AdventureCanvas, and later starts show that canvas again. Pause, destroy and
 * quit pass work to the canvas to save settings or progress, and quit needs startApp to have run
 * first.
 */
package com.sellaza.games.Adventure;

import com.sellaza.games.common.GameScreen;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class AdvMain extends MIDlet {
		static AdvMain instance;
        Display display;
        String appVersion;
        static AdventureCanvas canvas = null;

        protected final void startApp() throws MIDletStateChangeException {
            try {
                try {appVersion = getAppProperty("MIDlet-Version"); } catch(Exception e) {}
                // The canvas is static, so it is built only once and kept across pause and resume;
                // only an unconditional destroy clears it.
                if (canvas == null) {
                    display = Display.getDisplay(this);
                    instance = this;
                    canvas = new AdventureCanvas(this);
                }
                else {
                	canvas.hideNotify();
                    display.setCurrent(canvas);
                }
			}
			catch (Exception e) {
			    e.printStackTrace();	
			}
        }
        protected final void pauseApp() {
        	canvas.hideNotify();
        }
        protected final void destroyApp(boolean unconditional) {
        	canvas.saveProgress();
            if(unconditional) {
                Display.getDisplay(this).setCurrent(null);
                canvas = null;
            }
            else
                GameScreen.pause(1000);
        }
        public static final void quit() {
            // saveSettings has to run before destroyApp(true), because that call sets canvas to
            // null.
            canvas.saveSettings();
            instance.destroyApp(true);
            instance.notifyDestroyed();
            instance = null;
        }
    }
