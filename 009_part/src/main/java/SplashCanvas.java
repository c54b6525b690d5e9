/*
 * Shows a logo and loading text while a background thread loads the strings and builds the high
 * score canvas, then replaces itself with the menu. Any failure on that thread shows an error
 * alert.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SplashCanvas extends Canvas implements Runnable {
    public FlintstoneMidlet midlet;

    public Image logo;

    public SplashCanvas(FlintstoneMidlet midlet) {
	try {
	    this.midlet = midlet;

	    logo = Image.createImage("/resources/base_logo.png");

	    (new Thread(this)).start();
	} catch(Exception e) {
	}
    }

    public void run() {
	try {
	    // Strings must load first, because the high score and menu canvases call Strings.get in
	    // their field initialisers.
	    Strings.load("/local.bin");
	    midlet.highScores = new HighScoreCanvas(midlet);
	    GameCanvas.noopP();
	    Display.getDisplay(midlet).setCurrent(new MenuCanvas(midlet, true));
	} catch(Exception e) {
	    FlintstoneMidlet.showError(e.toString() + "\nError initialising.");
	}
    }

    public void paint(Graphics g) {
        Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
	
        g.setColor(0xffffff);
        g.fillRect(0, 0, getWidth(), getHeight());

	// The logo is centred on one third of the height and the text on two thirds: a height of 208
	// and a logo of 40 put the logo's top at 69 - 20 = 49.
	g.drawImage(logo, getWidth() / 2, getHeight() / 3 - logo.getHeight() / 2, Graphics.HCENTER | Graphics.TOP);

        g.setColor(0x000000);
        g.setFont(font);
        g.drawString("Loading...", getWidth() / 2, getHeight() * 2 / 3 - font.getHeight() / 2,
                    Graphics.HCENTER | Graphics.TOP);
    }
}
