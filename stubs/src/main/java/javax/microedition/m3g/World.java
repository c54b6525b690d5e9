/*
 * Stand-in for JSR-184 (Mobile 3D Graphics, javax.microedition.m3g), which no registry serves.
 * World: the scene root, with its active camera and background.
 */
package javax.microedition.m3g;

public class World extends Group {
	private Camera activeCamera;
	private Background background;

	/**
	 * Null is kept; JSR-184 throws NullPointerException.
	 */
	public void setActiveCamera(Camera camera) {
		activeCamera = camera;
	}

	public Camera getActiveCamera() {
		return activeCamera;
	}

	public void setBackground(Background background) {
		this.background = background;
	}

	public Background getBackground() {
		return background;
	}
}
