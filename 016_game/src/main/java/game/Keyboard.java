/*
 * Drives an on-screen letter picker for entering a name. run consumes one round of key flags,
 * moves a cursor over a 7-by-4 grid, and appends or erases characters. paint draws the grid, the
 * cursor box and the current name. The two methods share xpos and ypos, so paint shows the cursor
 * where the last run left it. The 26 letters fill rows 0-2 and the first five cells of row 3, and
 * cells 5 and 6 of row 3 together form a single End cell.
 */
package game;

import javax.microedition.lcdui.Graphics;

public class Keyboard {

	private int SCREENWIDTH, SCREENHEIGHT;

	int BOARDX1;

	int BOARDY1;

	int BOARDX2;

	int BOARDY2;

	int namex;

	int namey;

	private Key key;

	private font myfont;

	private int maxlength;

	private int xpos = 0, ypos = 0;

	public String name = "";

	private Image2 back = null;

	public Keyboard(int maxx, int maxy, int bx1, int by1, int bx2, int by2,
			int namex, int namey, Key k, String filename, int maxlength,
			font myfont) {
		this.key = k;
		SCREENWIDTH = maxx;
		SCREENHEIGHT = maxy;
		this.maxlength = maxlength;
		BOARDX1 = bx1;
		BOARDX2 = bx2;
		BOARDY1 = by1;
		BOARDY2 = by2;
		this.namex = namex;
		this.namey = namey;
		this.myfont = myfont;
	}

	/**
	 * Returns false only when End is chosen with select. Each handled key flag is cleared, so one
	 * press acts only once.
	 */
	boolean run() {

		if (key.left) {
			key.left = false;
			// From the right half of End, left first jumps to column 5, so the decrement lands on
			// column 4 (Z) rather than on the other half of End.
			if (ypos == 3 && xpos == 6)
				xpos = 5;
			if (--xpos < 0)
				xpos = 6;

		}

		if (key.right) {
			key.right = false;
			// From the left half of End, -1 plus the increment wraps to column 0, skipping column
			// 6.
			if (ypos == 3 && xpos == 5)
				xpos = -1;
			if (++xpos > 6)
				xpos = 0;
		}

		if (key.up) {
			key.up = false;
			if (--ypos < 0)
				ypos = 3;
		}

		if (key.down) {
			key.down = false;
			if (++ypos > 3)
				ypos = 0;
		}

		if (key.menu_left || key.key_num[5]) {
			key.menu_left = false;
			key.key_num[5] = false;

			/* "End" selected: input finished */
			if ((xpos == 5 || xpos == 6) && ypos == 3) {
				return false;
			} else {
				// The cell index maps straight to a letter: (4,3) gives 4 + 21 = 25, which is 'Z'.
				// Letters beyond maxlength are ignored.
				if (name.length() < maxlength)
					name += (char) (xpos + ypos * 7 + 'A');
			}

		}

		if (key.menu_right) {
			key.menu_right = false;
			if (name.length() > 0)
				name = name.substring(0, name.length() - 1);
		}

		return true;
	}

	public void paint(Graphics g) {

		int size_x = BOARDX2 - BOARDX1;
		int size_y = BOARDY2 - BOARDY1;
		int letter = 'A';
		int bx = size_x / 7;
		// xx and yy center a glyph cell within each grid cell.
		int xx = (bx / 2) - font.CHARXSIZE / 2;

		int by = size_y / 4;
		int yy = (by / 2) - font.CHARYSIZE / 2;

		for (int y = 0; y < 4; y++)
			for (int x = 0; x < 7; x++) {
				// Skips the two End cells so that letter stays in step with the index formula used
				// in run.
				if (x < 5 || y < 3) {
					myfont.print(g, BOARDX1 + xx + x * bx, BOARDY1 + yy + y
							* by, "" + (char) letter);
					letter++;
				}
			}

		myfont.print(g, BOARDX1 + xx + 5 * bx, BOARDY1 + yy + 3 * by, "End"
				.toString());
		myfont.print(g, 1, -6, "USE", 32);
		myfont.print(g, -1, -6, "ERASE", 0x20 | 8);
		// font.print leaves the clip set to its last glyph cell, so the clip is reset here;
		// otherwise the cursor lines would be clipped away.
		g.setClip(0, 0, SCREENWIDTH, SCREENHEIGHT);
		g.setColor(0, 0, 0);
		// Parsed as (xpos != 5 && xpos != 6) || ypos != 3. Any cell except End gets a one-cell
		// box, and End gets a box two cells wide.
		if (xpos != 5 && xpos != 6 || ypos != 3) {
			g.drawLine(BOARDX1 + xpos * bx, BOARDY1 + ypos * by, BOARDX1 + xpos
					* bx, BOARDY1 + ypos * by + by);
			g.drawLine(BOARDX1 + xpos * bx, BOARDY1 + ypos * by, BOARDX1 + xpos
					* bx + bx, BOARDY1 + ypos * by);
			g.drawLine(BOARDX1 + xpos * bx + bx, BOARDY1 + ypos * by, BOARDX1
					+ xpos * bx + bx, BOARDY1 + ypos * by + by);
			g.drawLine(BOARDX1 + xpos * bx, BOARDY1 + ypos * by + by, BOARDX1
					+ xpos * bx + bx, BOARDY1 + ypos * by + by);
		} else {
			g.drawLine(BOARDX1 + 5 * bx, BOARDY1 + ypos * by, BOARDX1 + 5 * bx,
					BOARDY1 + ypos * by + by);
			g.drawLine(BOARDX1 + 5 * bx, BOARDY1 + ypos * by, BOARDX1 + 5 * bx
					+ bx * 2, BOARDY1 + ypos * by);
			g.drawLine(BOARDX1 + 5 * bx + bx * 2, BOARDY1 + ypos * by, BOARDX1
					+ 5 * bx + bx * 2, BOARDY1 + ypos * by + by);
			g.drawLine(BOARDX1 + 5 * bx, BOARDY1 + ypos * by + by, BOARDX1 + 5
					* bx + bx * 2, BOARDY1 + ypos * by + by);

		}

		myfont.print(g, namex, namey, "name ".concat(String.valueOf(name)));
	}

}
