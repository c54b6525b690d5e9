/*
 * Entry point that holds the shared screens and timer. startApp shows a SplashCanvas once, and
 * startGame creates or restarts the game canvas. showError and shutdown cancel the timer and clear
 * state. The static instance lets other screens reach this midlet, so showError and shutdown need
 * startApp to have run first.
 */
import java.util.Timer;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class FlintstoneMidlet extends MIDlet {
    public static FlintstoneMidlet instance = null;

    public GameCanvas game = null;

    public TickTask player;

    public HighScoreCanvas highScores;

    public Timer timer = null;

    public void startApp() {
        // Guarded so that a resume after pauseApp does not build a second splash screen.
        if(instance == null) {
            instance = this;

            Display.getDisplay(this).setCurrent(new SplashCanvas(this));
        }
    }

    public void pauseApp() {
        if(game != null) {
            game.paused = true;
            game.hideNotify();
        }
    }

    public void destroyApp(boolean unconditional) {
    }

    public static void shutdown() {
        if(instance.timer != null) {
            instance.timer.cancel();
            instance.timer = null;
        }
        instance.destroyApp(true);
        instance.notifyDestroyed();
        instance = null;
    }

    public void startGame() {
	try {
	    // The first start creates the canvas and runs it on its own thread; later starts reuse it
	    // and only begin the chosen stage.
	    if(game == null) {
		game = new GameCanvas(this);
		(new Thread(game)).start();
	    } else {
		game.startStage(GameCanvas.startLevel);
	    }
	    
	    Display.getDisplay(this).setCurrent(game);
	} catch(Exception e) {
	    e.printStackTrace();
	    showError(e.toString() + "\nError starting game");
	}
    }

    public static void showError(String msg) {
        Alert alert = new Alert("An exception has occured", msg, null, AlertType.ERROR);
        alert.setTimeout(Alert.FOREVER);
        Display.getDisplay(instance).setCurrent(alert);
	if(instance.timer != null) {
	    instance.timer.cancel();
	    instance.timer = null;
	}
	// Clearing game makes the next startGame build a fresh canvas and thread.
	instance.game = null;
	instance.player = null;
    }
}
