/*
 * Builds, for each track grid point, a list of meshes that count as visible from it, and shows or
 * hides those meshes at run time. The constructor calls init, which gathers the scene's
 * rendering-enabled meshes into one indexed array and then either computes the lists (writing
 * mode) or reads them from a resource file. In writing mode the lists are also saved to a file;
 * otherwise every listed mesh starts hidden. Callers then map a position to a cell with findCell
 * and switch that cell's meshes with setCellRendering. The static flags writing and enabled are
 * shared by all instances.
 */
package unnamed;

import com.melderio.formula.Formula;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.VertexBuffer;

public final class PvsCuller {
	/**
	 * When set, the constructor computes and saves the lists and turns enabled off, so culling is
	 * not applied in that run.
	 */
	public static boolean writing = false;
	/**
	 * When false, findCell returns 0, setCellRendering does nothing, and init returns early unless
	 * writing is set.
	 */
	public static boolean enabled = true;

	/**
	 * Static scratch used only by getWorldTransform, so calls to it must not overlap.
	 */
	private static Transform tmpTransform = new Transform();
	/**
	 * Receives the scale and bias that VertexBuffer.getPositions writes.
	 */
	private static float[] scratchPositions = new float[4];
	private static float[] vertexScratch = null;

	private Track track = null;
	/**
	 * One array per grid point, holding the meshes visible from that point.
	 */
	private CellEntry[][] cells = null;
	/**
	 * Built only in writing mode; each Vector holds Integer mesh indices added by
	 * computeVisibility.
	 */
	private Vector[] cellLists = null;
	private final int[][] cellGrid;

	/**
	 * Indices into this array are what the file stores, so the scene must yield the same order
	 * when writing and when loading.
	 */
	private Mesh[] meshes = null;

	private String pvsPath;
	private int pvsCount;
	/**
	 * Sum of all list sizes; written as the file's first int.
	 */
	private int pvsTotal = 0;

	public PvsCuller(Track t) throws Exception {
		if (writing) {
			enabled = false;
		}

		// For example, track index 0 gives "/tracks/1.pvs".
		this.pvsPath = new StringBuffer("/tracks/").append(t.index + 1).append(".pvs").toString();

		System.currentTimeMillis();
		this.track = t;
		this.cellGrid = t.points;

		// init must run before writePvs, because it fills cellLists.
		this.init();

		System.currentTimeMillis();
		if (writing) {
			AlertType.WARNING.playSound(Display.getDisplay(Formula.instance));
			this.writePvs();
		}

		// Meshes that appear in no list are left as they were; only listed ones are hidden here.
		if (enabled) {
			for(int i = 0; i < cells.length; i++) {
				for(int j = 0; j < cells[i].length; j++) {
					cells[i][j].node.setRenderingEnable(false);
				}
			}
		}

	}

	/**
	 * Writes pvsTotal, then for each cell its entry count followed by that many mesh indices, the
	 * same layout loadPvs reads. Any existing file is deleted first.
	 */
	private void writePvs() throws Exception {
		Log.log("********** Start PVS writing **********");

		FileConnection fcon = (FileConnection)Connector.open("file:///root1/" + (this.track.index + 1) + ".pvs");
		if(fcon.exists()) {
			fcon.delete();
		}

		fcon.create();

		DataOutputStream out = fcon.openDataOutputStream();
		out.writeInt(this.pvsTotal);

		for(int i = 0; i < this.cellLists.length; i++) {
			out.writeInt(this.cellLists[i].size());
			for(int j = 0; j < this.cellLists[i].size(); j++) {
				out.writeInt(((Integer)this.cellLists[i].elementAt(j)).intValue());
			}
		}

		out.close();
		fcon.close();

		Log.log("********** PVS writing done! **********");
	}

	/**
	 * Depth-first walk that counts rendering-enabled meshes, skipping user IDs 10 to 13, and
	 * returns the next free index. The array is filled only when it is non-null and type is 1 or
	 * 2, so a type-0 call just counts.
	 */
	private int collectMeshes(Group n, Mesh[] meshes, int index, int type) {
		int meshIndex = index;
		for(int i = 0; i < n.getChildCount(); i++) {
			Node node = n.getChild(i);
			if(node instanceof Mesh && (node.getUserID() < 10 || node.getUserID() >= 14)) {
				Mesh mesh = (Mesh)node;
				if(mesh.isRenderingEnabled()) {
					if(meshes != null && (type == 2 || type == 1)) {
						meshes[meshIndex] = mesh;
					}

					meshIndex++;
				}
			} else if(node != null && node instanceof Group) {
				meshIndex = this.collectMeshes((Group)node, meshes, meshIndex, type);
			}
		}

		return meshIndex;
	}

	/**
	 * Reads the layout written by writePvs; an empty stream raises an exception.
	 */
	private void loadPvs() throws Exception {
		DataInputStream in = new DataInputStream(((Object)Formula.instance).getClass().getResourceAsStream(this.pvsPath));
		if(in.available() == 0) {
			throw new Exception("PVS File is not generated! - compute pvs first!");
		} else {
			this.pvsTotal = in.readInt();

			for(int i = 0; i < this.cells.length; i++) {
				int entries = in.readInt();
				this.cells[i] = new CellEntry[entries];

				for(int j = 0; j < entries; j++) {
					this.cells[i][j] = new CellEntry();
					int meshIndex = in.readInt();
					// The stored index must lie within the meshes array built by init.
					this.cells[i][j].node = this.meshes[meshIndex];
				}
			}

			in.close();
		}
	}

	/**
	 * Truncates the x and y coordinates to ints and returns the grid point index chosen by
	 * MathUtil.nearestIndex.
	 */
	public final int findCell(float[] pos) {
		if (!enabled) {
			return 0;
		} else {
			int x = (int)pos[0];
			int y = (int)pos[1];

			int cell = MathUtil.nearestIndex(this.cellGrid, x, y);
			return cell;
		}
	}

	/**
	 * The cell must be a valid index into cells; each of its meshes gets the given rendering
	 * state.
	 */
	public final void setCellRendering(int cell, boolean render) {
		if (!enabled) {
			return;
		} else {
			CellEntry[] cellEntries = this.cells[cell];
			for (int i = 0; i < cellEntries.length; ++i) {
				cellEntries[i].node.setRenderingEnable(render);
			}
		}

	}

	private void init() throws Exception {
		if (!enabled && !writing) {
			return;
		}

		int cellCount = this.cellGrid.length;
		this.cells = new CellEntry[cellCount][];
		int entryCount;
		if(writing) {
			this.cellLists = new Vector[cellCount];

			for(entryCount = 0; entryCount < this.cellLists.length; entryCount++) {
				this.cellLists[entryCount] = new Vector();
			}
		}

		// The first pass only counts, since meshes is still null; the array is then sized and the
		// second pass fills it in the same order.
		this.meshes = new Mesh[this.collectMeshes(this.track.world, this.meshes, 0, 0)];
		this.collectMeshes(this.track.world, this.meshes, 0, 2);
		if(writing) {
			Log.log("PVS calculation starting...");
			Log.log(" 0%|");
			entryCount = cellCount - 1;
			// Integer division happens before the float conversion: with 101 cells this gives 100
			// / 20 = 5.0.
			float progressStep = entryCount / 20;
			int from                   = 0;
			int lastReported           = cellCount - 1;

			while(from < cellCount) {
				// The next grid point, wrapping to 0 after the last, sets the direction used to
				// decide what lies ahead.
				int to = (from + 1) % cellCount;
				int added = computeVisibility(from, to);
				this.pvsTotal += added;
				// With step 5.0 this fires every fourth cell, for example from = 3 prints 5 * 4 /
				// 20 = "1%|". On the last cell lastReported equals cellCount - 2, so nothing is
				// printed.
				if ((from + 1) * progressStep % 20.0F < 0.01 && lastReported != cellCount - 2) {
					Log.log((5 * (from + 1) / 20) + "%|");
				}
				lastReported = from;
				
				from++;
			}

			Log.log("PVSCount:" + this.pvsTotal);

			// Turns the gathered index lists into CellEntry arrays, as loadPvs does when reading.
			for(int i = 0; i < this.cellLists.length; i++) {
				int size = this.cellLists[i].size();
				this.cells[i] = new CellEntry[size];

				for(int j = 0; j < size; j++) {
					int meshIndex = ((Integer)this.cellLists[i].elementAt(j)).intValue();
					this.cells[i][j] = new CellEntry();
					this.cells[i][j].node = this.meshes[meshIndex];
				}
			}
		} else {
			this.loadPvs();
		}

	}

	/**
	 * Multiplies each ancestor's composite transform in front of the result, walking up to the
	 * root, so t ends as the node's world transform.
	 */
	private static void getWorldTransform(Node n, Transform t) {
		n.getCompositeTransform(t);
		Node node = n.getParent();

		while(node != null) {
			node.getCompositeTransform(tmpTransform);
			tmpTransform.postMultiply(t);
			t.set(tmpTransform);
			node = node.getParent();
		}

	}

	/**
	 * Adds to startCell's list every mesh whose vertex nearest the start point, measured in x and
	 * y, lies within a threshold, and returns how many were added.
	 */
	private int computeVisibility(int startCell, int endCell) {
		int visibleCount = 0;
		Transform worldTransform = new Transform();
		int[] startPoint = this.cellGrid[startCell];
		int[] endPoint = this.cellGrid[endCell];
		float dx = (float)(endPoint[0] - startPoint[0]);
		float dy = (float)(endPoint[1] - startPoint[1]);
		// A new array is made on each call and is enlarged below when a mesh has more vertices
		// than it can hold.
		vertexScratch = new float[4584];

		for(int meshIdx = 0; meshIdx < this.meshes.length; meshIdx++) {
			Mesh currentMesh = this.meshes[meshIdx];
			getWorldTransform(currentMesh, worldTransform);
			VertexBuffer vertexBuffer = currentMesh.getVertexBuffer();
			VertexArray posArray = vertexBuffer.getPositions(scratchPositions);
			int vertexCount = vertexBuffer.getVertexCount();

			if (vertexScratch == null || vertexScratch.length < vertexCount * 4) {
			    vertexScratch = new float[vertexCount * 4];
			}
			// Writes four floats per vertex, so vertex i begins at i * 4.
			worldTransform.transform(posArray, vertexScratch, true);
			float[] min = new float[]{1.0E10F, 1.0E10F, 1.0E10F};
			float[] max    = new float[]{-1.0E10F, -1.0E10F, -1.0E10F};

			int i;
			float px;
			float py;
			float pz;
			for(i = 0; i < vertexCount; ++i) {
				px = vertexScratch[i * 4 + 0];
				py = vertexScratch[i * 4 + 1];
				pz = vertexScratch[i * 4 + 2];
				if (px < min[0]) min[0] = px;
				else if (px > max[0]) max[0] = px;

				if (py < min[1]) min[1] = py;
				else if (py > max[1]) max[1] = py;

				if (pz < min[2]) min[2] = pz;
				else if (pz > max[2]) max[2] = pz;
			}

			float sizeX, sizeY, sizeZ;
			sizeX = max[0] - min[0];
			sizeY = max[1] - min[1];
			sizeZ = max[2] - min[2];

			{
				Object tmp = null;
			}

			float centerX = (max[0] + min[0]) * 0.5F;
			float centerY = (max[1] + min[1]) * 0.5F;
			float maxSq = 0.0F;

			for(i = 0; i < vertexCount; ++i) {
				px = vertexScratch[i * 4 + 0] - centerX;
				py = vertexScratch[i * 4 + 1] - centerY;
				float distSq = px * px + py * py;
				if (distSq > maxSq) {
					maxSq = distSq;
				}
			}

			float radius = (float)Math.sqrt(maxSq);
			radius = 0.0F;

			boolean hasFront     = false;
			float shortestDist      = 1.0E10F;

			// find the vertex closest to the start point, noting whether any vertex lies ahead along the track
			for(i = 0; i < vertexCount; ++i) {
				px = vertexScratch[i * 4 + 0] - startPoint[0];
				py = vertexScratch[i * 4 + 1] - startPoint[1];
				// A positive dot product means the vertex lies ahead: with start (0,0) and next
				// (10,0), a vertex at (5,3) gives 50.
				float dot = px * dx + py * dy;
				if (dot > 0.0F) hasFront = true;

				float dist = (float)Math.sqrt(px * px + py * py);
				if (dist < shortestDist) {
					shortestDist = dist;
					// Once a vertex ahead has been seen, the threshold will be 500, so any
					// distance under 500 already decides that the mesh is visible.
					if (dist < 500.0F && hasFront) {
						break;
					}
				}
				
			}

			// meshes entirely behind the start point count as visible only when very close
			float threshold = 500.0F;
			// For example, a mesh whose nearest vertex is 100 away counts only if some vertex lies
			// ahead.
			if (!hasFront) {
				threshold = 30.0F;
			}

			boolean visibleHere;
			if((visibleHere = (shortestDist < threshold)) != false) {
				this.cellLists[startCell].addElement(new Integer(meshIdx));
				this.pvsCount++;
				visibleCount++;
			}
		}

		return visibleCount;
	}

	private static final class CellEntry {
		public Node node;

		private CellEntry() {
		}
	}
}
