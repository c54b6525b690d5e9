package unnamed;

/**
 * Level data of the three tracks, read by Track under these names (Track.java picks a
 * track's set by its index 0, 1 or 2). Three plain closed circuits, driven clockwise from a
 * start straight on x = 0 heading +Y; they match /tracks/1..3.m3g and /tracks/1..3.pvs.
 * Per track: its index; the finish line's two ends; the sun position; the centre line (one
 * PVS cell a point); the racing line the AI follows (from just past the finish line); the
 * sign triggers (centre point index, sign image); the 15 start lights; the distance from the
 * centre line at which a car is put back on it; the road's half width.
 */
public final class TrackData {
	// track 1: oval
	public static int currentTrack = 0;
	public static float[] startPosition = {-50.0F, 0.0F};
	public static float[] pitPosition = {50.0F, 0.0F};
	public static float[] cameraPosition = {1500.0F, 2500.0F, 600.0F};
	/**
	 * 22 points forming a closed loop: after (30, -220) the line runs back to (0, -150). The
	 * straight steps 100 units along Y.
	 */
	public static int[][] outerTrackPoints = {
		{0, -150}, {0, -50}, {0, 50}, {0, 150}, {0, 250}, {0, 350}, {0, 450}, {30, 520},
		{100, 550}, {200, 550}, {270, 520}, {300, 450}, {300, 350}, {300, 250}, {300, 150}, {300, 50},
		{300, -50}, {300, -150}, {270, -220}, {200, -250}, {100, -250}, {30, -220},
	};
	/**
	 * The same 22 points as outerTrackPoints, in the same order, started two entries later at (0,
	 * 50).
	 */
	public static int[][] innerTrackPoints = {
		{0, 50}, {0, 150}, {0, 250}, {0, 350}, {0, 450}, {30, 520}, {100, 550}, {200, 550},
		{270, 520}, {300, 450}, {300, 350}, {300, 250}, {300, 150}, {300, 50}, {300, -50}, {300, -150},
		{270, -220}, {200, -250}, {100, -250}, {30, -220}, {0, -150}, {0, -50},
	};
	/**
	 * Pairs. Each first value indexes the 22-point lists, so it must stay below 22.
	 */
	public static int[] outerTrackFlags = {3, 0, 14, 0};
	/**
	 * Three rows of five: x from -20 to 20 in steps of 10, y always 20, z 30, 25 and 20 by row.
	 */
	public static float[][] startGridPositions = {
		{-20.0F, 20.0F, 30.0F}, {-10.0F, 20.0F, 30.0F}, {0.0F, 20.0F, 30.0F}, {10.0F, 20.0F, 30.0F}, {20.0F, 20.0F, 30.0F},
		{-20.0F, 20.0F, 25.0F}, {-10.0F, 20.0F, 25.0F}, {0.0F, 20.0F, 25.0F}, {10.0F, 20.0F, 25.0F}, {20.0F, 20.0F, 25.0F},
		{-20.0F, 20.0F, 20.0F}, {-10.0F, 20.0F, 20.0F}, {0.0F, 20.0F, 20.0F}, {10.0F, 20.0F, 20.0F}, {20.0F, 20.0F, 20.0F},
	};
	public static float cellWidth = 150.0F;
	public static float cellHeight = 40.0F;

	// track 2: L-shaped circuit
	public static int lapCount = 1;
	public static float[] finishLinePosition = {-50.0F, 0.0F};
	public static float[] checkpointPosition = {50.0F, 0.0F};
	public static float[] endCameraPosition = {-1200.0F, 3000.0F, 700.0F};
	/**
	 * 32 points, closed like track 1's list. The start straight steps about 94 units along Y.
	 */
	public static int[][] runoffPoints = {
		{0, -150}, {0, -56}, {0, 38}, {0, 131}, {0, 225}, {0, 319}, {0, 412}, {0, 506},
		{0, 600}, {40, 680}, {120, 700}, {215, 700}, {310, 700}, {405, 700}, {500, 700}, {580, 660},
		{600, 580}, {580, 500}, {500, 470}, {427, 463}, {353, 457}, {280, 450}, {220, 420}, {200, 350},
		{200, 250}, {200, 150}, {200, 50}, {200, -50}, {200, -150}, {170, -220}, {100, -250}, {30, -220},
	};
	/**
	 * The same 32 points as runoffPoints, started two entries later at (0, 38).
	 */
	public static int[][] secondaryTrackPoints = {
		{0, 38}, {0, 131}, {0, 225}, {0, 319}, {0, 412}, {0, 506}, {0, 600}, {40, 680},
		{120, 700}, {215, 700}, {310, 700}, {405, 700}, {500, 700}, {580, 660}, {600, 580}, {580, 500},
		{500, 470}, {427, 463}, {353, 457}, {280, 450}, {220, 420}, {200, 350}, {200, 250}, {200, 150},
		{200, 50}, {200, -50}, {200, -150}, {170, -220}, {100, -250}, {30, -220}, {0, -150}, {0, -56},
	};
	/**
	 * First values 5, 11 and 25, all below the 32 points.
	 */
	public static int[] runoffFlags = {5, 0, 11, 0, 25, 0};
	public static float[][] pitGridPositions = {
		{-20.0F, 20.0F, 30.0F}, {-10.0F, 20.0F, 30.0F}, {0.0F, 20.0F, 30.0F}, {10.0F, 20.0F, 30.0F}, {20.0F, 20.0F, 30.0F},
		{-20.0F, 20.0F, 25.0F}, {-10.0F, 20.0F, 25.0F}, {0.0F, 20.0F, 25.0F}, {10.0F, 20.0F, 25.0F}, {20.0F, 20.0F, 25.0F},
		{-20.0F, 20.0F, 20.0F}, {-10.0F, 20.0F, 20.0F}, {0.0F, 20.0F, 20.0F}, {10.0F, 20.0F, 20.0F}, {20.0F, 20.0F, 20.0F},
	};
	public static float pitCellWidth = 150.0F;
	public static float pitCellHeight = 40.0F;

	// track 3: triangle
	public static int playerCount = 2;
	public static float[] pitStopPosition = {-50.0F, 0.0F};
	public static float[] pitBoxPosition = {50.0F, 0.0F};
	public static float[] rearCameraPosition = {2500.0F, -1500.0F, 500.0F};
	/**
	 * 30 points, closed, ending at (25, -215) next to the first point.
	 */
	public static int[][] outerWallPoints = {
		{0, -150}, {0, -50}, {0, 50}, {0, 150}, {0, 250}, {0, 350}, {0, 450}, {0, 550},
		{0, 650}, {35, 725}, {110, 750}, {180, 715}, {232, 630}, {284, 545}, {337, 460}, {389, 375},
		{441, 290}, {493, 205}, {546, 120}, {598, 35}, {650, -50}, {645, -130}, {580, -190}, {490, -200},
		{408, -208}, {326, -216}, {244, -224}, {162, -232}, {80, -240}, {25, -215},
	};
	/**
	 * The same 30 points as outerWallPoints, started two entries later at (0, 50).
	 */
	public static int[][] innerWallPoints = {
		{0, 50}, {0, 150}, {0, 250}, {0, 350}, {0, 450}, {0, 550}, {0, 650}, {35, 725},
		{110, 750}, {180, 715}, {232, 630}, {284, 545}, {337, 460}, {389, 375}, {441, 290}, {493, 205},
		{546, 120}, {598, 35}, {650, -50}, {645, -130}, {580, -190}, {490, -200}, {408, -208}, {326, -216},
		{244, -224}, {162, -232}, {80, -240}, {25, -215}, {0, -150}, {0, -50},
	};
	/**
	 * First values 5, 17 and 25, all below the 30 points.
	 */
	public static int[] innerWallFlags = {5, 0, 17, 0, 25, 0};
	public static float[][] secondGridPositions = {
		{-20.0F, 20.0F, 30.0F}, {-10.0F, 20.0F, 30.0F}, {0.0F, 20.0F, 30.0F}, {10.0F, 20.0F, 30.0F}, {20.0F, 20.0F, 30.0F},
		{-20.0F, 20.0F, 25.0F}, {-10.0F, 20.0F, 25.0F}, {0.0F, 20.0F, 25.0F}, {10.0F, 20.0F, 25.0F}, {20.0F, 20.0F, 25.0F},
		{-20.0F, 20.0F, 20.0F}, {-10.0F, 20.0F, 20.0F}, {0.0F, 20.0F, 20.0F}, {10.0F, 20.0F, 20.0F}, {20.0F, 20.0F, 20.0F},
	};
	public static float secondCellWidth = 150.0F;
	public static float secondCellHeight = 40.0F;

}
