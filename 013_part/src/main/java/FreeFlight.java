/*
 * A MIDlet that shows one PaintCanvas, creating it on the first startApp and reusing it when the
 * MIDlet resumes.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class FreeFlight extends MIDlet {

  private PaintCanvas canvas;

  public void startApp() {
    if (canvas == null) canvas = new PaintCanvas(this);
    Display.getDisplay(this).setCurrent(canvas);
  }

  public void pauseApp() {
  }

  public void destroyApp(boolean unconditional) {
    notifyDestroyed();
  }
}
