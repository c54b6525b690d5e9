/*
 * Stand-in for JSR-184 (Mobile 3D Graphics, javax.microedition.m3g), which no registry serves.
 * VertexArray: the per-vertex values of one attribute.
 */
package javax.microedition.m3g;

public class VertexArray extends Object3D {
	final int vertexCount;
	final int componentCount;
	final float[] values;

	/**
	 * Unlike JSR-184, no range checks on the counts.
	 */
	VertexArray(int vertexCount, int componentCount, float[] values) {
		this.vertexCount = vertexCount;
		this.componentCount = componentCount;
		this.values = values;
	}
}
