/*
 * Stand-in for JSR-184 (Mobile 3D Graphics, javax.microedition.m3g), which no registry serves.
 * Mesh: a node with a vertex buffer and one appearance per submesh.
 */
package javax.microedition.m3g;

public class Mesh extends Node {
	private final VertexBuffer vertices;
	private final Appearance[] appearances;

	Mesh(VertexBuffer vertices, Appearance[] appearances) {
		this.vertices = vertices;
		this.appearances = appearances;
	}

	public VertexBuffer getVertexBuffer() {
		return vertices;
	}

	public int getSubmeshCount() {
		return appearances.length;
	}

	public Appearance getAppearance(int index) {
		return appearances[index];
	}

	public void setAppearance(int index, Appearance appearance) {
		appearances[index] = appearance;
	}
}
