package dranolio;

import com.hellomoto.fullscreen.FullCn;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

class FrameCounter extends FullCn implements Runnable {
	/**
	 * Shared by all instances; incremented once per run() call.
	 */
	static int count;

	protected void paint(Graphics g) {
		g.setColor(0x0);
		// Clears the old number before drawing the new one.
		g.fillRect(0, 0, 50, 50);
		g.setColor(0xffffff);
		g.drawString(count + "", 0, 0, g.LEFT | g.TOP);
	}

	public void run() {
		repaint();
		count++;
		// re-queue itself so it runs again after the next serial event
		Display.getDisplay(MainClass.as).callSerially(this);
	}
}
