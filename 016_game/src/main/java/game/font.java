/*
 * Draws text from a bitmap font sheet laid out in 16 columns of 14x14 glyph cells, clipping
 * drawing to one cell per character. The other print overloads and printMiddle only compute a
 * start position and then call print(g, x, y, s). If the sheet fails to load, that method draws
 * nothing.
 */
package game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class font {

	public static int CHARXSIZE = 14;

	public static int CHARYSIZE = 14;

	public static int CHARXSPACING = 9;

	public static int CHARYSPACING = 15;

	private int SCREENWIDTH, SCREENHEIGHT;

	private static String fontname = "/gfx/font_range.png";

	private Image font;

	private boolean init = false;

	private int lineWidth = 100;

	public font(int maxx, int maxy) {
		SCREENWIDTH = maxx;
		SCREENHEIGHT = maxy;
		try {
			font = Image.createImage(fontname);
			init = true;
		} catch (Exception e) {
		}
		;
	}

	private int length(String s) {
		return CHARXSPACING * s.length();
	}

	public void print(Graphics g, int x, int y, String s) {
		if (g == null)
			return;
		if (!init)
			return;

		int charIdx;

		int cntsplit = 0;

		int l = s.length();

		int rposx = x;

		int rposy = y;

		for (int i = 0; i < l; i++) {
			char c = s.charAt(i);

			charIdx = 0;

			// Lowercase letters map to cells 0-25, uppercase to 32-57, digits to 64-73 and space
			// to 31. Any other character falls back to cell 0.
			if (c >= 'a' && c <= 'z')
				charIdx = c - 'a' + 0;

			if (c >= 'A' && c <= 'Z')
				charIdx = c - 'A' + 26 + 6;

			if (c >= '0' && c <= '9')
				charIdx = c - '0' + 64;

			if (c == ' ')
				charIdx = 31;

			// For 'A', the index is 32, giving cx = 0 and cy = 28, the start of the third sheet
			// row.
			int cx = (charIdx % 16) * CHARXSIZE;
			int cy = (charIdx / 16) * CHARYSIZE;

			/* show only the glyph cell of the font sheet */
			g.setClip(rposx, rposy, CHARXSIZE, CHARYSIZE);

			// Shifting the whole sheet back by the cell position puts the wanted glyph at rposx,
			// rposy, inside the clip. Glyphs advance 9 px even though cells are 14 px wide.
			g.drawImage(font, rposx - cx, rposy - cy, 0);
			rposx += CHARXSPACING;

			cntsplit++;
			// Starts a new line after every lineWidth characters.
			if (cntsplit == lineWidth) {
				rposx = x;
				rposy += CHARYSPACING;
				cntsplit = 0;
			}

		}
	}

	public void printMiddle(Graphics g, int y, String s) {

		// On a screen 176 px wide, "End" (27 px) starts at x = 74.
		int x = (SCREENWIDTH - (s.length() * CHARXSPACING)) / 2;
		print(g, x, y, s);

	}

	public void print(Graphics g, String[] s, int yOffset) {
		int linesize = s.length;
		// Centers the block vertically: three lines on a 208 px high screen start at (208 - 45) >>
		// 1 = 81, plus yOffset.
		int y = ((SCREENHEIGHT - ((linesize) * CHARYSPACING)) >> 1) + yOffset;

		for (int i = 0; i < linesize; i++) {
			printMiddle(g, y, s[i]);
			y += CHARYSPACING;
		}
	}

	public void print(Graphics g, String[] s) {
		print(g, s, 0);
	}

	/* flag 8 anchors to the right edge, flag 0x20 to the bottom edge */
	public void print(Graphics g, int px, int py, String s, int flags) {

		int offsetx = 0;
		int offsety = 0;
		// px and py become offsets from the anchored edge, so negative values move text in from
		// the right or up from the bottom.
		if ((flags & 8) != 0)
			offsetx = (SCREENWIDTH - length(s) - 2);
		if ((flags & 0x20) != 0)
			offsety = SCREENHEIGHT - CHARYSIZE;

		print(g, offsetx + px, offsety + py, s);
	}

}
