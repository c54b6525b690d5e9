package unnamed;

import javax.microedition.m3g.Transform;

/** Vector, transform, angle and segment helpers, with the scratch buffers the game shares. */
public final class MathUtil {
	/**
	 * Shared scratch buffers with no owner: any caller may overwrite them, so read their contents
	 * before the next call that might use them.
	 */
	public static float[] tempVec3 = new float[3];
	public static float[] tempVec4 = new float[4];
	public static float[] tempQuat = new float[4];
	public static Transform scratchTransform = new Transform();

	/**
	 * Reused by every get helper below. Each helper copies the values it needs into a new array,
	 * so callers may keep what it returns.
	 */
	private static float[] matrix = new float[16];

	/** The X column of the transform's matrix (not normalised), in a new array. */
	public static float[] getBasisX(Transform t) {
		t.get(matrix);
		// M3G's Transform.get fills the 4x4 matrix row by row, so column 0 sits at elements 0, 4
		// and 8, and the translation at 3, 7 and 11.
		return new float[] {matrix[0], matrix[4], matrix[8]};
	}

	public static float[] getBasisY(Transform t) {
		t.get(matrix);
		return new float[] {matrix[1], matrix[5], matrix[9]};
	}

	public static float[] getBasisZ(Transform t) {
		t.get(matrix);
		return new float[] {matrix[2], matrix[6], matrix[10]};
	}

	public static float[] getTranslation(Transform t) {
		t.get(matrix);
		return new float[] {matrix[3], matrix[7], matrix[11]};
	}

	public static float dot(float[] a, float[] b) {
		return a[0] * b[0] + a[1] * b[1] + a[2] * b[2];
	}

	public static float length(float[] v) {
		return (float) Math.sqrt(v[0] * v[0] + v[1] * v[1] + v[2] * v[2]);
	}

	/** Arc cosine in radians, the argument clamped to [-1, 1]. */
	public static float acos(float x) {
		// Rounding can push a dot product of unit vectors just past 1, where Math.acos would
		// return NaN.
		return (float) Math.acos(Math.max(-1.0F, Math.min(1.0F, x)));
	}

	/** Signed angle in degrees from a to b in the XY plane, counter-clockwise positive. */
	public static float angleBetween(float[] a, float[] b) {
		// atan2(cross, dot) ignores z and any difference in length. Example: a = (1, 0), b = (0,
		// 1) gives cross 1, dot 0, so 90.
		return (float) Math.toDegrees(Math.atan2(a[0] * b[1] - a[1] * b[0], a[0] * b[0] + a[1] * b[1]));
	}

	public static float clamp01(float x) {
		return x < 0.0F ? 0.0F : (x > 1.0F ? 1.0F : x);
	}

	/** Spring force: stiffness k times the offset, less damping d times the velocity. */
	public static float springForce(float k, float d, float offset, float velocity) {
		return k * offset - d * velocity;
	}

	public static float lerp(float a, float b, float t) {
		return a + (b - a) * t;
	}

	/** Index of the point nearest to (x, y). */
	public static int nearestIndex(int[][] points, int x, int y) {
		// Empty input returns 0. Ties keep the first point. The int squares overflow once a
		// coordinate difference exceeds 46340.
		int best = 0;
		int bestDistSq = Integer.MAX_VALUE;
		for (int i = 0; i < points.length; i++) {
			int dx = points[i][0] - x;
			int dy = points[i][1] - y;
			int distSq = dx * dx + dy * dy;
			if (distSq < bestDistSq) {
				bestDistSq = distSq;
				best = i;
			}
		}
		return best;
	}

	/** Normalises x and y in place. */
	public static void normalize2(float[] v) {
		float len = (float) Math.sqrt(v[0] * v[0] + v[1] * v[1]);
		// A zero vector is left as it is, not turned into NaN.
		if (len > 0.0F) {
			v[0] /= len;
			v[1] /= len;
		}
	}

	public static void normalize3(float[] v) {
		float len = length(v);
		if (len > 0.0F) {
			v[0] /= len;
			v[1] /= len;
			v[2] /= len;
		}
	}

	public static boolean segmentsIntersect(float x00, float y00, float x01, float y01,
			float x10, float y10, float x11, float y11) {
		// A meeting exactly at P1 gives 1 and so counts as no meeting.
		return segmentIntersectT(x00, y00, x01, y01, x10, y10, x11, y11) < 1.0F;
	}

	/**
	 * Where segment P0P1 meets segment Q0Q1, as the fraction t in [0, 1) along P0P1;
	 * 1 when they don't meet.
	 */
	public static float segmentIntersectT(float x00, float y00, float x01, float y01,
			float x10, float y10, float x11, float y11) {
		float px = x01 - x00, py = y01 - y00;
		float qx = x11 - x10, qy = y11 - y10;
		float denom = px * qy - py * qx;
		// Parallel segments, including overlapping collinear ones, count as not meeting.
		if (denom == 0.0F) {
			return 1.0F;
		}
		float wx = x10 - x00, wy = y10 - y00;
		// Example: P (0,0)-(2,0) and Q (1,-1)-(1,1) give denom 4, w (1,-1), t 0.5 and u 0.5.
		float t = (wx * qy - wy * qx) / denom;
		float u = (wx * py - wy * px) / denom;
		// t excludes 1 so a hit cannot be mistaken for the no-hit value. u includes both ends of
		// Q.
		if (t < 0.0F || t >= 1.0F || u < 0.0F || u > 1.0F) {
			return 1.0F;
		}
		return t;
	}
}
