/*
 * Stand-in for JSR-184 (Mobile 3D Graphics, javax.microedition.m3g), which no registry serves.
 * Image2D: the format and size of an image made from an LCDUI Image.
 */
package javax.microedition.m3g;

import javax.microedition.lcdui.Image;

public class Image2D extends Object3D {
	public static final int ALPHA = 96;
	public static final int LUMINANCE = 97;
	public static final int LUMINANCE_ALPHA = 98;
	public static final int RGB = 99;
	public static final int RGBA = 100;

	private final int format;
	private final int width;
	private final int height;

	public Image2D(int format, Object image) {
		if (format < ALPHA || format > RGBA) {
			throw new IllegalArgumentException("format " + format);
		}
		this.format = format;
		this.width = ((Image) image).getWidth();
		this.height = ((Image) image).getHeight();
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}
}
