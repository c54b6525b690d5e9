/*
 * Stand-in for JSR-184 (Mobile 3D Graphics, javax.microedition.m3g), which no registry serves.
 * Transformable: translation, orientation and scale, composed as T R S.
 */
package javax.microedition.m3g;

public abstract class Transformable extends Object3D {
	private final float[] translation = new float[3];
	private final float[] scale = {1, 1, 1};
	private final float[] orientation = new Transform().m;

	public void setTranslation(float tx, float ty, float tz) {
		translation[0] = tx;
		translation[1] = ty;
		translation[2] = tz;
	}

	public void translate(float tx, float ty, float tz) {
		translation[0] += tx;
		translation[1] += ty;
		translation[2] += tz;
	}

	public void getTranslation(float[] xyz) {
		System.arraycopy(translation, 0, xyz, 0, 3);
	}

	public void setScale(float sx, float sy, float sz) {
		scale[0] = sx;
		scale[1] = sy;
		scale[2] = sz;
	}

	public void scale(float sx, float sy, float sz) {
		scale[0] *= sx;
		scale[1] *= sy;
		scale[2] *= sz;
	}

	/**
	 * A zero axis with a nonzero angle gives no rotation in this stub, unlike JSR-184, where
	 * setOrientation, postRotate and preRotate throw ArithmeticException.
	 */
	public void setOrientation(float angle, float ax, float ay, float az) {
		Transform.rotation(angle, ax, ay, az, orientation);
	}

	public void postRotate(float angle, float ax, float ay, float az) {
		float[] r = new float[16];
		Transform.rotation(angle, ax, ay, az, r);
		Transform.multiply(orientation, r, orientation);
	}

	public void preRotate(float angle, float ax, float ay, float az) {
		float[] r = new float[16];
		Transform.rotation(angle, ax, ay, az, r);
		Transform.multiply(r, orientation, orientation);
	}

	public void getCompositeTransform(Transform transform) {
		float[] m = transform.m;
		for (int r = 0; r < 3; r++) {
			for (int c = 0; c < 3; c++) {
				m[r * 4 + c] = orientation[r * 4 + c] * scale[c];
			}
			m[r * 4 + 3] = translation[r];
		}
		m[12] = 0;
		m[13] = 0;
		m[14] = 0;
		m[15] = 1;
	}
}
