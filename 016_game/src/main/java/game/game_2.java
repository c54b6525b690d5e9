package game;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

//====================================================================================================================================================
// ##                                                                                    game_2
//====================================================================================================================================================
//  The MIDlet: shows the GameScreen, which runs the whole game in its own thread
//----------------------------------------------------------------------------------------------------------------------------------------------------

public class game_2 extends MIDlet {

	GameScreen screen = null;

	public void startApp() {
		// Built once, so startApp after a pause keeps the running game.
		if (screen == null) {
			screen = new GameScreen(this);
		}
		Display.getDisplay(this).setCurrent(screen);
	}

	public void pauseApp() {
	}

	public void destroyApp(boolean unconditional) {
	}

	//called by the GameScreen when the player picks Quit
	void quit() {
		// notifyDestroyed does not call destroyApp, so quit calls it first.
		destroyApp(true);
		notifyDestroyed();
	}
}
