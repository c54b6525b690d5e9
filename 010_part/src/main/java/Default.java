/*
 * MIDlet entry point that puts a GameScreen on the display; pausing and destroying do nothing.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Default extends MIDlet {

    public Default() {
    }

    public void startApp() {

        // startApp also runs on resume, so each resume shows a new GameScreen.
        Display.getDisplay(this).setCurrent(new GameScreen(this));
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
    }
}
