/*
 * Stand-in for JSR-184 (Mobile 3D Graphics, javax.microedition.m3g), which no registry serves.
 * Loader: builds the objects of a model file. The stand-in reads a plain text form of the
 * scene, not the binary M3G format: one object a line, '#' starts a comment.
 *
 *   Type [id N] [in K] [at X Y Z] [hidden] [active] [submeshes N] [vertices X Y Z ...]
 *
 * Type is World, Group, Mesh or Camera; objects are numbered from 0 in file order. "id" sets
 * the user ID, "in K" adds the object to group K, "at" sets its translation, "hidden" turns
 * rendering off, "active" makes a camera the active camera of the World above it, "submeshes"
 * gives a mesh that many submeshes (1 if not given), each with its own Appearance, and
 * "vertices" (the rest of the line) gives the mesh's vertex positions. load() returns the
 * objects that are in no group, in file order.
 */
package javax.microedition.m3g;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Vector;

public class Loader {

	public static Object3D[] load(String name) throws IOException {
		// The name is only a resource path here, not a URI as M3G's Loader takes; without a
		// leading slash it is looked up in this package.
		InputStream in = Loader.class.getResourceAsStream(name);
		if (in == null) {
			throw new IOException("no such model: " + name);
		}
		StringBuffer text = new StringBuffer();
		InputStreamReader reader = new InputStreamReader(in, "UTF-8");
		for (int c = reader.read(); c != -1; c = reader.read()) {
			text.append((char) c);
		}
		reader.close();

		Vector objects = new Vector();
		Vector roots = new Vector();
		Vector activeCameras = new Vector();
		String[] lines = split(text.toString(), '\n');
		for (int l = 0; l < lines.length; l++) {
			String line = lines[l];
			if (line.indexOf('#') >= 0) {
				line = line.substring(0, line.indexOf('#'));
			}
			String[] t = split(line.trim(), ' ');
			if (t.length == 0) {
				continue;
			}
			try {
				Node node = create(t);
				Group parent = null;
				for (int i = 1; i < t.length; i++) {
					if (t[i].equals("id")) {
						node.setUserID(Integer.parseInt(t[++i]));
					} else if (t[i].equals("in")) {
						parent = (Group) objects.elementAt(Integer.parseInt(t[++i]));
					} else if (t[i].equals("at")) {
						node.setTranslation(Float.parseFloat(t[i + 1]), Float.parseFloat(t[i + 2]), Float.parseFloat(t[i + 3]));
						i += 3;
					} else if (t[i].equals("hidden")) {
						node.setRenderingEnable(false);
					} else if (t[i].equals("active")) {
						activeCameras.addElement(node);
					} else if (t[i].equals("submeshes")) {
						i++;
					} else if (t[i].equals("vertices")) {
						i = t.length;
					} else {
						throw new IOException("unknown word " + t[i]);
					}
				}
				if (parent != null) {
					parent.addChild(node);
				} else {
					roots.addElement(node);
				}
				objects.addElement(node);
			} catch (RuntimeException e) {
				throw new IOException(name + " line " + (l + 1) + ": " + e);
			}
		}
		for (int i = 0; i < activeCameras.size(); i++) {
			Node node = (Node) activeCameras.elementAt(i);
			Node world = node;
			while (world != null && !(world instanceof World)) {
				world = world.getParent();
			}
			if (world == null) {
				throw new IOException(name + ": active camera outside a World");
			}
			((World) world).setActiveCamera((Camera) node);
		}
		Object3D[] result = new Object3D[roots.size()];
		roots.copyInto(result);
		return result;
	}

	private static Node create(String[] t) throws IOException {
		if (t[0].equals("World")) {
			return new World();
		} else if (t[0].equals("Group")) {
			return new Group();
		} else if (t[0].equals("Camera")) {
			return new Camera();
		} else if (t[0].equals("Mesh")) {
			int submeshes = 1;
			float[] positions = new float[0];
			for (int i = 1; i < t.length; i++) {
				if (t[i].equals("submeshes")) {
					submeshes = Integer.parseInt(t[i + 1]);
				} else if (t[i].equals("vertices")) {
					positions = new float[t.length - i - 1];
					for (int k = 0; k < positions.length; k++) {
						positions[k] = Float.parseFloat(t[i + 1 + k]);
					}
					break;
				}
			}
			Appearance[] appearances = new Appearance[submeshes];
			for (int i = 0; i < submeshes; i++) {
				appearances[i] = new Appearance();
			}
			return new Mesh(new VertexBuffer(new VertexArray(positions.length / 3, 3, positions)), appearances);
		}
		throw new IOException("unknown object type " + t[0]);
	}

	private static String[] split(String s, char sep) {
		Vector parts = new Vector();
		int start = 0;
		for (int i = 0; i <= s.length(); i++) {
			if (i == s.length() || s.charAt(i) == sep) {
				String part = s.substring(start, i).trim();
				if (part.length() > 0) {
					parts.addElement(part);
				}
				start = i + 1;
			}
		}
		String[] result = new String[parts.size()];
		parts.copyInto(result);
		return result;
	}
}
