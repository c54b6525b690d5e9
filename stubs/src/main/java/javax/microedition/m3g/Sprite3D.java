/*
 * Stand-in for JSR-184 (Mobile 3D Graphics, javax.microedition.m3g), which no registry serves.
 * Sprite3D: a node showing an image with an appearance.
 */
package javax.microedition.m3g;

public class Sprite3D extends Node {
	private final boolean scaled;
	private Image2D image;
	private Appearance appearance;

	public Sprite3D(boolean scaled, Image2D image, Appearance appearance) {
		this.scaled = scaled;
		this.image = image;
		this.appearance = appearance;
	}
}
