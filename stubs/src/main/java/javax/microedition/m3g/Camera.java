/*
 * Stand-in for JSR-184 (Mobile 3D Graphics, javax.microedition.m3g), which no registry serves.
 * Camera: a node keeping its perspective projection.
 */
package javax.microedition.m3g;

public class Camera extends Node {
	public static final int GENERIC = 48;
	public static final int PARALLEL = 49;
	public static final int PERSPECTIVE = 50;

	private int projection = GENERIC;
	private final float[] params = new float[4];

	public void setPerspective(float fovy, float aspectRatio, float near, float far) {
		// No argument checks here; M3G throws for bad values.
		projection = PERSPECTIVE;
		params[0] = fovy;
		params[1] = aspectRatio;
		params[2] = near;
		params[3] = far;
	}

	public int getProjection(float[] params) {
		if (params != null) {
			System.arraycopy(this.params, 0, params, 0, 4);
		}
		return projection;
	}
}
