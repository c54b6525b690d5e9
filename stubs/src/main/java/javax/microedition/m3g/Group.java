/*
 * Stand-in for JSR-184 (Mobile 3D Graphics, javax.microedition.m3g), which no registry serves.
 * Group: a node holding child nodes.
 */
package javax.microedition.m3g;

import java.util.Vector;

public class Group extends Node {
	private final Vector children = new Vector();

	public void addChild(Node child) {
		// M3G also rejects a World or this group.
		if (child.parent != null) {
			throw new IllegalArgumentException("node already has a parent");
		}
		children.addElement(child);
		child.parent = this;
	}

	public void removeChild(Node child) {
		if (children.removeElement(child)) {
			child.parent = null;
		}
	}

	public int getChildCount() {
		return children.size();
	}

	public Node getChild(int index) {
		return (Node) children.elementAt(index);
	}

	Object3D[] getReferences() {
		Object3D[] refs = new Object3D[children.size()];
		children.copyInto(refs);
		return refs;
	}
}
