/*
 * Stand-in for Nokia's com.nokia.mid.ui.DirectGraphics (Nokia UI API), which is not
 * served by any registry: only the image drawing with rotations that the games call.
 * Rotations are counter-clockwise, in degrees.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

public interface DirectGraphics {
	int ROTATE_90 = 90;
	int ROTATE_180 = 180;

	void drawImage(Image img, int x, int y, int anchor, int manipulation);
}
