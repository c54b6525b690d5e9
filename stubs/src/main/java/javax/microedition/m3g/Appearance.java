/*
 * Stand-in for JSR-184 (Mobile 3D Graphics, javax.microedition.m3g), which no registry serves.
 * Appearance: the compositing mode, polygon mode and textures of a submesh or sprite.
 */
package javax.microedition.m3g;

public class Appearance extends Object3D {
	private CompositingMode compositingMode;
	private PolygonMode polygonMode;
	private final Texture2D[] textures = new Texture2D[2];

	public void setCompositingMode(CompositingMode mode) {
		compositingMode = mode;
	}

	public CompositingMode getCompositingMode() {
		return compositingMode;
	}

	public void setPolygonMode(PolygonMode mode) {
		polygonMode = mode;
	}

	public void setTexture(int index, Texture2D texture) {
		textures[index] = texture;
	}

	public Texture2D getTexture(int index) {
		return textures[index];
	}
}
