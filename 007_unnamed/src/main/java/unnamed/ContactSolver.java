package unnamed;

/** Resolves collisions between cars.
 *
 * Contact indices 0-3 name a body's corners, 4-7 its edges.
 *
 * For an edge-edge overlap, the contact point is half
 * way between the two bodies.  */

public final class ContactSolver {
    // -------------------------------------------------------------------------
    // Inner classes

    private static final class Contact {
        public float      fraction;  // fraction along the swept line where contact occurs, 1 if none
        public int        A; // index on the first body
        public int        B; // index on the second body
        public float[]                 point      = new float[2]; // x,y position of contact
        public float[]                 normal     = new float[2];

        /** Set the collision object to default state: no contact.*/
        public final void reset () {
            this.fraction   = 1;
            this.A          = -1;
            this.B          = -1;
            normal[1] = point[1] = normal[0] = point[0] = 0;
        }
    } // Inner class Contact


    /**
     * Fixed capacity: adding more than maxBodies bodies overruns this array.
     */
    private Car   [] m_bodies;
    private int      m_count;
    private boolean  [][] m_contacted;
    /**
     * One Contact is reused by every findContact call, so its result is valid only until the next
     * call.
     */
    private Contact  m_scratch;


    // -------------------------------------------------------------------------
    // Functions

    /** @param maxBodies Maximum number of bodies that will be added. */

    public ContactSolver ( int maxBodies )
    {
        m_bodies = new Car[maxBodies];
        m_count = 0;
        m_contacted = new boolean[maxBodies][];
        for (int i = 0; i < maxBodies; i++)
        {
            m_contacted[i] = new boolean[maxBodies];
        }
        m_scratch = new Contact();
    } // ContactSolver

    /** Adds a body to be checked for collisions. */

    public final void addBody ( Car body ) {
        m_bodies[m_count++] = body;
    } // addBody

    public final void resolveAll () {
        Car   rb1, rb2;
        float  x1, y1, z1;
        float  dx, dy, dz, ds;
        Contact contact;
        float[] vec;

        // Naive N^2 body check
        for ( int i=0;i<m_count;i++ ) {
            rb1 = m_bodies[i];
            vec = rb1.getPosition();
            x1 = vec[0];
            y1 = vec[1];
            z1 = vec[2];
            // j starts at i+1, so each pair is tested once and no body is tested against itself.
            for ( int j=i+1; j<m_count; j++ ) {
                // distance-squared check first.
                rb2 = m_bodies[j];
                vec = rb2.getPosition();
                dx = (x1 - vec[0]);
                dy = (y1 - vec[1]);
                dz = (z1 - vec[2]);
                ds = dx*dx + dy*dy + dz*dz;
                // A cheap squared-distance test in 3D, with no square root, runs before the corner
                // tests.
                if ( ds < 292.7901f ) {
                    contact = findContact ( rb1, rb2 );
                    if ( contact.fraction < 1 ) {
                        rb1.collideWith ( rb2, contact.normal );
                        // The normal is flipped in place so each body gets a normal pointing away
                        // from the other.
                        contact.normal[0] = -contact.normal[0];
                        contact.normal[1] = -contact.normal[1];
                        rb2.collideWith ( rb1, contact.normal );
                    }
                }
            }
        }
    } // resolveAll

    /** Find the contact point between two rigid bodies. */

    private Contact findContact ( Car rb1, Car rb2 ) {

        Contact contact = m_scratch;
        contact.reset();

        float[][] p1 = rb1.getCorners();
        float[][] p2 = rb2.getCorners();
        float     t;

        // Relative velocity of the two bodies, scaled up, used to sweep the corners.
        float ctime = 2.0f;
        // The relative velocity is doubled so the sweep looks ahead. rb2's corners are swept with
        // the negated vector.
        float cvx = ( rb1.slipVelocity[0] - rb2.slipVelocity[0] )*ctime;
        float cvy = ( rb1.slipVelocity[1] - rb2.slipVelocity[1] )*ctime;

        int i  = 0,   // include i to number the points
            i2 = 0;
        float x00, y00, x01, y01;

        // 1. Check static edge-edge collision.

        for ( i=0, i2=3; i<4; i2=i++ ) {
            x00 = p1[i2][0]; y00 = p1[i2][1];
            x01 = p1[i][0]; y01 = p1[i][1];
            for ( int j=0, j2=3; j<4; j2=j++ ) {
                float x10 = p2[j2][0], y10 = p2[j2][1];
                float x11 = p2[j][0], y11 = p2[j][1];

                boolean isect = MathUtil.segmentsIntersect( x00, y00, x01, y01,
                                                           x10, y10, x11, y11 );

                if ( isect ) {
                    // 0.5 marks an overlap. resolveAll treats any fraction below 1 as contact.
                    contact.fraction = 0.5f;
                    contact.A = i + 4;
                    contact.B = j + 4;
                    // contact point halfway between the two bodies, normal from rb2 to rb1
                    float[] pos1 = rb1.getPosition();
                    float[] pos2 = rb2.getPosition();
                    contact.point[0] = (pos1[0] + pos2[0]) * 0.5f;
                    contact.point[1] = (pos1[1] + pos2[1]) * 0.5f;

                    contact.normal[0] = pos1[0] - pos2[0];
                    contact.normal[1] = pos1[1] - pos2[1];
                    MathUtil.normalize2 ( contact.normal );

                    return contact;
                }
            }
        }

        // 2. No static collision, so check the swept corners against the edges

        // Find the smallest corner-to-edge collision time, measured as a fraction
        // along the swept line, 0..1.

        for ( i=0; i<4; i++ ) {
            x00 = p1[i][0];
            y00 = p1[i][1];
            x01 = x00 + cvx;
            y01 = y00 + cvy;

            for ( int j=0, j2=3; j<4; j2=j++ ) {

                float x1 = p2[j2][0], y1 = p2[j2][1];
                float x2 = p2[j][0], y2 = p2[j][1];

                t = ( MathUtil.segmentIntersectT( x00, y00, x01, y01,
                                                  x1, y1, x2, y2 ) );
                // A miss must give t >= 1 so it never replaces the no-contact fraction. The
                // earliest hit over all corners is kept.
                if ( t < contact.fraction )
                {
                    contact.fraction = t;
                    contact.A = i + 0;
                    contact.B = j + 4;
                    // e.g. t 0.25 puts the point a quarter of the way along the sweep.
                    contact.point[0] = x00 + (x01 - x00)*t; // contact point
                    contact.point[1] = y00 + (y01 - y00)*t;
                    rb2.getWheelOffset ( contact.B, contact.normal );
                }
            } // j
        } // i

        // Check the other side, corners of rb2 against edges of rb1, flipping the normal
        for ( i=0; i<4; i++ ) {
            x00 = p2[i][0];
            y00= p2[i][1];
            // Swept the other way because cvx, cvy is rb1's velocity minus rb2's.
            x01 = x00  - cvx;
            y01 = y00 - cvy;
            for ( int j=0, j2=3; j<4; j2=j++ ) {
                float x1 = p1[j2][0], y1 = p1[j2][1];
                float x2 = p1[j][0], y2 = p1[j][1];
                t = ( MathUtil.segmentIntersectT( x00, y00, x01, y01,
                                                  x1, y1, x2, y2 ) );
                if ( t < contact.fraction )
                {
                    contact.fraction = t;
                    contact.A = j + 4;
                    contact.B = i + 0;
                    contact.point[0] = x00 + (x01 - x00)*t;
                    contact.point[1] = y00 + (y01 - y00)*t;
                    rb1.getWheelOffset ( contact.A, contact.normal );
                    // Negated because this edge belongs to rb1, not rb2 as in the previous loop.
                    contact.normal[0] = -contact.normal[0];
                    contact.normal[1] = -contact.normal[1];
                }
            } // j
        } // i

        return contact;
    } // findContact


} // ContactSolver
