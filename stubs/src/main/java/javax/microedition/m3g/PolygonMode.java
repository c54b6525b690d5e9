/*
 * Stand-in for JSR-184 (Mobile 3D Graphics, javax.microedition.m3g), which no registry serves.
 * PolygonMode: culling, winding and perspective correction.
 */
package javax.microedition.m3g;

public class PolygonMode extends Object3D {
	public static final int CULL_BACK = 160;
	public static final int CULL_FRONT = 161;
	public static final int CULL_NONE = 162;
	public static final int WINDING_CCW = 168;
	public static final int WINDING_CW = 169;

	private int culling = CULL_BACK;
	private int winding = WINDING_CCW;
	private boolean perspectiveCorrection;

	public void setCulling(int mode) {
		// Unchecked here; M3G throws IllegalArgumentException for other values.
		culling = mode;
	}

	public void setWinding(int mode) {
		winding = mode;
	}

	public void setPerspectiveCorrectionEnable(boolean enable) {
		perspectiveCorrection = enable;
	}
}
