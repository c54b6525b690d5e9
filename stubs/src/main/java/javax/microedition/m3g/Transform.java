/*
 * Stand-in for JSR-184 (Mobile 3D Graphics, javax.microedition.m3g), which no registry serves.
 * Transform: a 4x4 matrix, row-major, with the products and the vertex transform.
 */
package javax.microedition.m3g;

public class Transform {
	final float[] m = new float[16];

	public Transform() {
		setIdentity();
	}

	public void setIdentity() {
		for (int i = 0; i < 16; i++) {
			m[i] = (i % 5 == 0) ? 1 : 0;
		}
	}

	public void set(Transform t) {
		System.arraycopy(t.m, 0, m, 0, 16);
	}

	public void get(float[] matrix) {
		System.arraycopy(m, 0, matrix, 0, 16);
	}

	public void postMultiply(Transform t) {
		multiply(m, t.m, m);
	}

	public void postRotate(float angle, float ax, float ay, float az) {
		float[] r = new float[16];
		rotation(angle, ax, ay, az, r);
		multiply(m, r, m);
	}

	public void transform(VertexArray in, float[] out, boolean w) {
		float[] v = new float[4];
		for (int i = 0; i < in.vertexCount; i++) {
			for (int c = 0; c < 4; c++) {
				v[c] = c < in.componentCount ? in.values[i * in.componentCount + c] : (c == 3 && w ? 1 : 0);
			}
			for (int r = 0; r < 4; r++) {
				out[i * 4 + r] = m[r * 4] * v[0] + m[r * 4 + 1] * v[1] + m[r * 4 + 2] * v[2] + m[r * 4 + 3] * v[3];
			}
		}
	}

	static void multiply(float[] a, float[] b, float[] result) {
		float[] p = new float[16];
		for (int r = 0; r < 4; r++) {
			for (int c = 0; c < 4; c++) {
				p[r * 4 + c] = a[r * 4] * b[c] + a[r * 4 + 1] * b[4 + c] + a[r * 4 + 2] * b[8 + c] + a[r * 4 + 3] * b[12 + c];
			}
		}
		System.arraycopy(p, 0, result, 0, 16);
	}

	/** The rotation of angle degrees about the axis (ax, ay, az), into r. */
	static void rotation(float angle, float ax, float ay, float az, float[] r) {
		for (int i = 0; i < 16; i++) {
			r[i] = (i % 5 == 0) ? 1 : 0;
		}
		float len = (float) Math.sqrt(ax * ax + ay * ay + az * az);
		// A zero axis with a nonzero angle leaves the identity in this stub, unlike JSR-184, whose
		// Transform.postRotate throws ArithmeticException for that input.
		if (angle == 0 || len == 0) {
			return;
		}
		ax /= len;
		ay /= len;
		az /= len;
		double a = Math.toRadians(angle);
		float c = (float) Math.cos(a), s = (float) Math.sin(a), t = 1 - c;
		r[0] = t * ax * ax + c;      r[1] = t * ax * ay - s * az; r[2] = t * ax * az + s * ay;
		r[4] = t * ax * ay + s * az; r[5] = t * ay * ay + c;      r[6] = t * ay * az - s * ax;
		r[8] = t * ax * az - s * ay; r[9] = t * ay * az + s * ax; r[10] = t * az * az + c;
	}
}
