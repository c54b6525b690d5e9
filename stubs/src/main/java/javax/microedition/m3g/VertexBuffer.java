/*
 * Stand-in for JSR-184 (Mobile 3D Graphics, javax.microedition.m3g), which no registry serves.
 * VertexBuffer: the vertex positions of a mesh.
 */
package javax.microedition.m3g;

public class VertexBuffer extends Object3D {
	private final VertexArray positions;

	VertexBuffer(VertexArray positions) {
		this.positions = positions;
	}

	/**
	 * Always scale 1, bias 0; JSR-184 returns those set.
	 */
	public VertexArray getPositions(float[] scaleBias) {
		if (scaleBias != null) {
			scaleBias[0] = 1;
			scaleBias[1] = 0;
			scaleBias[2] = 0;
			scaleBias[3] = 0;
		}
		return positions;
	}

	public int getVertexCount() {
		return positions.vertexCount;
	}
}
