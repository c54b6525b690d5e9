package unnamed;

import com.melderio.formula.Formula;

import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Loader;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Object3D;
import javax.microedition.m3g.World;

/** A single track in the game.
    Track data is stored in TrackData.
    */

public final class Track {

    // -------------------------------------------------------------------------
    // Variables

    public int index;               // track index;

    public float[] lengths;
    public float[] angles;

    public float[] curvatures;

	// Track points
    public int[][] points;       // array of track points
    public int[][] edges;
    public int[] types;

    public float[][] normals;

    public float startDistance;
    public float lapLength;

    /**
     * e.g. a square of side 10 gives 40, 30, 20, 10: the last value covers the segment that closes
     * the lap.
     */
    public float[] cumulativeLengths;   // distance from each point to the end of the lap

    // State variables, not loaded from M3G file.
    public World world    = null; // loaded from the M3G file at /tracks/N.m3g

    public Mesh[] startPoints = new Mesh[4]; // location for starting line-up

    public PvsCuller driver             = null;

    private Background m_bg         = null;  // background to place behind the 3d scene

    // -------------------------------------------------------------------------
    // Functions

    /** @param bg Background to show behind the track, or null
      * @post Call loadWorld() to load the 3D scene. */

    public Track (int z, Background bg ) throws Exception {
        m_bg = bg;

        // z picks one of three fixed data sets; any other value throws.
        switch (z) {
        case 0:
            index = TrackData.currentTrack;
            lengths = TrackData.startPosition;
            angles = TrackData.pitPosition;
            curvatures = TrackData.cameraPosition;
            points = TrackData.outerTrackPoints;
			edges = TrackData.innerTrackPoints;
            types = TrackData.outerTrackFlags;
            normals = TrackData.startGridPositions;

            startDistance = TrackData.cellWidth;
            lapLength = TrackData.cellHeight;

            break;
        case 1:
            index = TrackData.lapCount;
            lengths = TrackData.finishLinePosition;
            angles = TrackData.checkpointPosition;
            curvatures = TrackData.endCameraPosition;
            points = TrackData.runoffPoints;
			edges = TrackData.secondaryTrackPoints;
            types = TrackData.runoffFlags;
            normals = TrackData.pitGridPositions;

            startDistance = TrackData.pitCellWidth;
            lapLength = TrackData.pitCellHeight;

            break;
        case 2:
            index = TrackData.playerCount;
            lengths = TrackData.pitStopPosition;
            angles = TrackData.pitBoxPosition;
            curvatures = TrackData.rearCameraPosition;
            points = TrackData.outerWallPoints;
			edges = TrackData.innerWallPoints;
            types = TrackData.innerWallFlags;
            normals = TrackData.secondGridPositions;

            startDistance = TrackData.secondCellWidth;
            lapLength = TrackData.secondCellHeight;


            break;
        default:
           throw new Exception ("track " + z + " init failed");
        }

        // Precalc some function values.
        computeLengths(); // track data length array

        Log.log ( "Track " + index + " created" );
    } // Track

    /** Call this after the object is created.
       @throws Exception if the track fails to load.
      @post The track is loaded from the M3G file found at /tracks/ */

    public final void loadWorld() throws Exception {
        // e.g. index 0 loads /tracks/1.m3g.
        String filename = "/tracks/" + (index+1) + ".m3g";
        Object3D[] objs = Loader.load ( filename ); // Load the m_world (track)
        Log.check ( objs != null, "objs null loaded from " + filename );

        // The first World in the file is used.
        for ( int i=0; i<objs.length; i++ ) {
            if ( objs[i] instanceof World ) {
                world = (World)objs[i];
                break;
            }
        }
        Log.check ( world != null, "m_world null loaded from " + filename );

        // Add the background
        if ( m_bg != null ) {
            world.setBackground ( m_bg );
        }
        Formula.setMeshPolygonMode ( world, true );

        driver = new PvsCuller ( this );

        // Find the four start point meshes (user IDs 10..13) and hide them.
        float[] vec = MathUtil.tempVec3;
        for ( int i=0; i<4; i++ ) {
            // Start meshes must carry user IDs 10 to 13, and each found object must be a Mesh or
            // the cast throws.
            Mesh sp = (Mesh) world.find ( 10 + i );

            Log.check ( sp != null,
                    "Missing startpoint " + i );

            sp.getTranslation(vec);
            sp.setRenderingEnable ( false );
            startPoints[i] = sp;
        }

    } // loadWorld

    /** Loads a Background from an image.
      @param imageFile Filesystem path to the image-file
    */

    public static Background loadBackground (String imageFile )
            throws Exception {

        // Add the background image
        Image image = Formula.loadImage ( imageFile );
        Image2D image2D = new javax.microedition.m3g.Image2D ( Image2D.RGB, image );

        Background bg = new Background();
        bg.setImage ( image2D );
        // REPEAT horizontally lets the crop x wrap; BORDER applies vertically.
        bg.setImageMode ( Background.REPEAT, Background.BORDER );
        return bg;
    } // loadBackground

    /** Scroll the background image behind the scene according to the heading.
    @param heading Current heading
    @param bgEndPix Vertical crop offset in pixels
    */
    public final void scrollBackground(float heading, int bgEndPix) {
        Background bg = world.getBackground();
        int imW = bg.getImage().getWidth();

        // e.g. heading 10 gives -31, and -31 & 0xFF is 225. The mask keeps negative offsets inside
        // 0..255.
        int cx = (int) (heading * -3.14f);  // crop x, wrapped to 0..255 below
        int cy = bgEndPix;
        int cw = imW; // width is the whole image
        int ch = (int) (bg.getImage().getHeight()*1.0f);
        bg.setCrop ( cx & 0xFF, cy, cw, ch );
     } // scrollBackground

    public final boolean isLoaded() {
        if (world  != null) {
            return true;
        }
        return false;
    } // isLoaded

    /** Removes a node from m_world */

    public final void removeNode ( Node node ) {
        world.removeChild ( node );
    } // removeNode

    /** Adds a node to m_world, detaching it from its previous parent.
        @param node Node to add to m_world */

    public final void addNode (Node node) {
        Log.check ( node != null,"addChild node null" );
        Log.check ( world != null, "Track m_world node null" );
        // An M3G node can have only one parent, so it is removed from the old parent first. The
        // parent must be a Group.
        if (node.getParent() != null) {
            ((Group)node.getParent()).removeChild(node);
        }
        world.addChild(node);
    }// addNode

    private void computeLengths() {
        float dx, dy;
        cumulativeLengths = new float[points.length];
        int i, j;
        float[] vec = MathUtil.tempVec3;

		// Sum the length of the whole lap
        vec[2] = 0; // we use 2D vectors
        float mag = 0;
        i = 0;
        // j starts at the last point so that the first segment closes the loop back to point 0.
        j = points.length - 1;

        while (i < points.length) {
            dx = points[j][0] - points[i][0];
            dy = points[j][1] - points[i][1];

            vec[0] = dx;
            vec[1] = dy;
            mag += MathUtil.length(vec);
            // j takes the old i, then i advances.
            j = i++;
        }

		// Store the distance left to the end of the lap at each point
		float prev = mag;

        for (i = 0; i < points.length; i++) {
            // The modulo wraps the last point back to point 0.
            j = (i + 1) % points.length;
            dx = points[j][0] - points[i][0];
            dy = points[j][1] - points[i][1];

            vec[0] = dx;
            vec[1] = dy;
            mag = MathUtil.length(vec);

            // Point 0 gets the full lap, and each later point gets the distance still left.
            cumulativeLengths[i] = prev;
            prev -= mag;
        }
    } // computeLengths

} // Track
