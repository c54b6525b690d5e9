/*
 * Stand-in for JSR-184 (Mobile 3D Graphics, javax.microedition.m3g), which no registry serves.
 * Background: its image, image modes and crop rectangle.
 */
package javax.microedition.m3g;

public class Background extends Object3D {
	public static final int BORDER = 32;
	public static final int REPEAT = 33;

	int color;
	private Image2D image;
	private int modeX = BORDER;
	private int modeY = BORDER;
	private final int[] crop = new int[4];

	public void setImage(Image2D image) {
		this.image = image;
		if (image != null) {
			setCrop(0, 0, image.getWidth(), image.getHeight());
		}
	}

	public Image2D getImage() {
		return image;
	}

	public void setImageMode(int modeX, int modeY) {
		// Modes go unchecked; M3G throws IllegalArgumentException for others.
		this.modeX = modeX;
		this.modeY = modeY;
	}

	public void setCrop(int x, int y, int width, int height) {
		crop[0] = x;
		crop[1] = y;
		crop[2] = width;
		crop[3] = height;
	}
}
