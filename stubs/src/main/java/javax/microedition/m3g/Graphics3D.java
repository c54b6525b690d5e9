/*
 * Stand-in for JSR-184 (Mobile 3D Graphics, javax.microedition.m3g), which no registry serves.
 * Graphics3D: keeps its target and viewport; render() draws no objects, it only clears the
 * viewport to the World's background colour (black when the World has none), as M3G does
 * before drawing a World.
 */
package javax.microedition.m3g;

import javax.microedition.lcdui.Graphics;

public class Graphics3D {
	private static Graphics3D instance;

	private Graphics target;
	private final int[] viewport = new int[4];

	public static Graphics3D getInstance() {
		if (instance == null) {
			instance = new Graphics3D();
		}
		return instance;
	}

	public void bindTarget(Object target) {
		if (this.target != null) {
			throw new IllegalStateException("target already bound");
		}
		this.target = (Graphics) target;
		setViewport(this.target.getClipX(), this.target.getClipY(), this.target.getClipWidth(), this.target.getClipHeight());
	}

	/**
	 * Unchecked here; M3G throws IllegalArgumentException for a non-positive width or height.
	 */
	public void setViewport(int x, int y, int width, int height) {
		viewport[0] = x;
		viewport[1] = y;
		viewport[2] = width;
		viewport[3] = height;
	}

	public void render(World world) {
		if (target == null) {
			throw new IllegalStateException("no target bound");
		}
		if (world.getActiveCamera() == null) {
			throw new IllegalStateException("world has no active camera");
		}
		int colour = world.getBackground() != null ? world.getBackground().color : 0;
		int previous = target.getColor();
		target.setColor(colour & 0xFFFFFF);
		target.fillRect(viewport[0], viewport[1], viewport[2], viewport[3]);
		target.setColor(previous);
	}

	public void releaseTarget() {
		target = null;
	}
}
