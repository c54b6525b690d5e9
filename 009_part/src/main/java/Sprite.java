/*
 * Keeps an image with a frame size and source offset: one constructor loads a whole image from a
 * resource, the other shares another Sprite's image and draws one cell of it.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws a whole image, or one frame of a sprite sheet
 * cut out of it with a clipping rectangle.
 */
public class Sprite {
	public Image image;
	private boolean clipped;
	private short offsetX = 0;
	private short offsetY = 0;
	private short width;
	private short height;
	public Sprite (Sprite img, int frame, int frC, int w, int h, int offX, int offY) {
		image = img.image;
		width = (short) w;
		height = (short) h;
		// frame picks the column and frC the row of the cell; for example frame 2, w 16 and offX 0
		// give offsetX 32.
		offsetX = (short) (frame*w+offX);
		offsetY = (short) (frC*h+offY);
		clipped = true;
	}
	public Sprite (String resource)  throws Exception{
		image = Image.createImage(resource);
		width = (short) image.getWidth();
		height = (short) image.getHeight();
		clipped = false;
	}
	public void draw(Graphics g, int x, int y) {
		if (clipped) {
			int tempClipX = g.getClipX();
			int tempClipY = g.getClipY();
			int tempClipW = g.getClipWidth();
			int tempClipH = g.getClipHeight();
			// The new clip starts at x,y and is cut back at the old clip's right and bottom edges;
			// the old clip is restored after drawing.
			g.setClip(x, y, Math.min(x + width,tempClipX+tempClipW)-x, Math.min(y + height,tempClipY+tempClipH)-y);
			g.drawImage(image, x - offsetX, y - offsetY, Graphics.LEFT | Graphics.TOP);
			g.setClip(tempClipX,tempClipY,tempClipW,tempClipH);
		}
		else {
			g.drawImage(image, x,y,Graphics.LEFT | Graphics.TOP);
		}
	}
}
