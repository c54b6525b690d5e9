/*
 * Stand-in for JSR-184 (Mobile 3D Graphics, javax.microedition.m3g), which no registry serves.
 * Node: its parent in the scene tree and whether it is rendered.
 */
package javax.microedition.m3g;

public abstract class Node extends Transformable {
	Node parent;
	private boolean renderingEnabled = true;

	public Node getParent() {
		return parent;
	}

	public void setRenderingEnable(boolean enable) {
		renderingEnabled = enable;
	}

	public boolean isRenderingEnabled() {
		return renderingEnabled;
	}
}
