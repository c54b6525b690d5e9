/*
 * Stand-in for JSR-184 (Mobile 3D Graphics, javax.microedition.m3g), which no registry serves.
 * Texture2D: its blending function.
 */
package javax.microedition.m3g;

public class Texture2D extends Transformable {
	public static final int FUNC_ADD = 224;
	public static final int FUNC_BLEND = 225;
	public static final int FUNC_DECAL = 226;
	public static final int FUNC_MODULATE = 227;
	public static final int FUNC_REPLACE = 228;

	private int blending = FUNC_MODULATE;

	public void setBlending(int func) {
		blending = func;
	}
}
