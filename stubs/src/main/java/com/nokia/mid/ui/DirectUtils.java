/*
 * Stand-in for Nokia's com.nokia.mid.ui.DirectUtils (Nokia UI API), which is not
 * served by any registry: hands out a DirectGraphics that draws through the given
 * Graphics, turning Nokia's counter-clockwise rotations into MIDP 2.0 transforms.
 * A game may keep that DirectGraphics across paints. MicroEmulator hands each paint a
 * new Graphics, but in its window each one wraps the one java.awt.Graphics of the
 * display, on which the paint in progress sets its clip and origin: the kept one draws
 * into the paint in progress. (Headless, each paint has a new java.awt.Graphics of the
 * same display image: the kept one draws there too, with the clip of its own paint.)
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectUtils {

	public static DirectGraphics getDirectGraphics(final Graphics g) {
		return new DirectGraphics() {
			public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
				int transform;
				// Nokia's flip bits give no transform here; Nokia's DirectGraphics mirrors the
				// image for them.
				switch (manipulation % 360) {
				case 90:
					transform = Sprite.TRANS_ROT270;
					break;
				case 180:
					transform = Sprite.TRANS_ROT180;
					break;
				case 270:
					transform = Sprite.TRANS_ROT90;
					break;
				default:
					transform = Sprite.TRANS_NONE;
				}
				g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor);
			}
		};
	}
}
