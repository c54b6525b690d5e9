/*
 * Stand-in for JSR-184 (Mobile 3D Graphics, javax.microedition.m3g), which no registry serves.
 * CompositingMode: blending, alpha threshold and the depth and alpha write flags.
 */
package javax.microedition.m3g;

public class CompositingMode extends Object3D {
	public static final int ALPHA = 64;
	public static final int ALPHA_ADD = 65;
	public static final int MODULATE = 66;
	public static final int MODULATE_X2 = 67;
	public static final int REPLACE = 68;

	private int blending = REPLACE;
	private float alphaThreshold;
	private boolean alphaWrite = true;
	private boolean depthWrite = true;
	private boolean depthTest = true;

	public void setBlending(int mode) {
		blending = mode;
	}

	public int getBlending() {
		return blending;
	}

	public void setAlphaThreshold(float threshold) {
		// Unchecked here; M3G throws IllegalArgumentException outside 0 to 1.
		alphaThreshold = threshold;
	}

	public void setAlphaWriteEnable(boolean enable) {
		alphaWrite = enable;
	}

	public boolean isAlphaWriteEnabled() {
		return alphaWrite;
	}

	public void setDepthWriteEnable(boolean enable) {
		depthWrite = enable;
	}

	public void setDepthTestEnable(boolean enable) {
		depthTest = enable;
	}
}
