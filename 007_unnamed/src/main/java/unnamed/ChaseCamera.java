package unnamed;

import com.melderio.formula.Formula;

import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Transform;

/** Third-person chase camera for a Car. */

public final class ChaseCamera {

    // -------------------------------------------------------------------------
    // Variables

    public Camera camera = null;

    private float m_aspect    = 1.0f;  // screen aspect ratio.
    private Track m_track       = null;  // track being shown, if any
    private Car   m_body        = null;  // car being chased, if any

    public  float yaw       = 0.0f;  // actual yaw of the camera
    private float yawVel    = 0.0f;  // yaw velocity (between heading and yaw)

	public  float chaseDistance;
    public  float chaseHeight;

    private float fovIncreasePerSpeed = 0.0f;  // increases FOV to show more track at higher speed

    // Temporary variables
    // setTranslation among other functions want a float[].
    private float[] m_loc       = new float[3];
    private float[] m_vec       = new float[4];

    // Total time in seconds since finish
    public float elapsedTime;

    // -------------------------------------------------------------------------
    // Functions

    public ChaseCamera (Car car) throws Exception {
        // m_body is set before reset(), which reads its max speed.
        m_body = car;
        camera = new Camera();
        reset();
    }

    /** Default position the camera to follow the car. */

    public final void reset() {
        chaseDistance = 100;
		chaseHeight = 30;
        // Widen the FOV by up to 30 degrees at max speed
        fovIncreasePerSpeed = 30 / m_body.getMaxSpeed();
        elapsedTime = 0;
        // When a track is attached, this restores the start position and default perspective.
        if (m_track != null) {
            setTrack(m_track);
        }
    } // reset

    /** Position this camera to track the action from the starting point */

    public final void setTrack (Track track) {
        Log.check(camera != null, "m_camera null in ChaseCamera.setTrack");
        Log.check(track  != null, "track arg null in ChaseCamera.setTrack");

        m_aspect = Formula.aspectRatio;
        m_track = track;

        // addNode detaches the camera from any previous parent, so calling setTrack again does not
        // fail on a second parent.
        track.addNode(camera);
        track.world.setActiveCamera(camera);

        float[] translation = MathUtil.tempVec3;
        m_track.startPoints[0].getTranslation(translation);
        // Uses the first grid slot's x,y but a fixed height of 10.
        camera.setTranslation(translation[0], translation[1], 10);
        camera.setOrientation(100, 1, 0, 0);  // tilt about the x axis
        Log.check(m_aspect > 0,"m_aspect==0");
        // update() widens the FOV from this same 74-degree base.
        camera.setPerspective(74, m_aspect, 1, 4000);
    } // setTrack

    /** Detach the camera from the current track */

    public final void clearTrack() {
        if (m_track != null) {
            m_track.world.removeChild(camera);
            m_track = null;
        }
    } // clearTrack

    /** Returns the current camera location. DO NOT MODIFY. */

    public final float[] getPosition () {

        // Returns the shared m_loc, which is overwritten on every call.
        camera.getCompositeTransform(MathUtil.scratchTransform);
        float[] translation = MathUtil.getTranslation(MathUtil.scratchTransform);
        m_loc[0] = translation[0];
        m_loc[1] = translation[1];
        m_loc[2] = translation[2];

        return m_loc;
    } // getPosition

    /** Returns the current camera direction.  Only the (x,y,z) portion is used. Do not modify */

    public final float[] getDirection () {
        camera.getCompositeTransform ( MathUtil.scratchTransform );
        // The Z axis points back down the camera, toward the
        // focus point.  We negate since the lens looks along negative Z
        float[] basisZ = MathUtil.getBasisZ ( MathUtil.scratchTransform );
        m_vec[0] = -basisZ[0];
        m_vec[1] = -basisZ[1];
        m_vec[2] = -basisZ[2];
        return m_vec;
    } // getDirection

    /** Maintain the camera state for the car we're tracking */

    public final void update (float dt, boolean snap) {
        float[] loc;
        float tx, ty, d;

        float t = 0;
        if (m_body.finished) {
            elapsedTime += dt;
            // Until Formula.steerSensitivity seconds after the finish, the camera is not moved
            float span = Formula.finishHoldSeconds - Formula.steerSensitivity;
            t = elapsedTime - Formula.steerSensitivity;
            if (t < 0) {
                t = 0;
            }
            if (t > span) {
                t = span;
            }
            // Normalize to 0..1
            t *= (1/span);
            // Smoothstep: 3t^2 - 2t^3
            float t2 = t*t;
            // e.g. t 0.25: 3*0.0625 - 2*0.015625 = 0.15625. The easing starts and ends with zero
            // slope.
            t = 3*t2 - 2*t2*t;
        }

        // Spring towards the car direction, with damping.
        float SPRING_K  = 13.3f;  // spring constant
        float EPSILON   = 5.5f; // damping constant

		if (snap) {
			// snap jumps straight to the heading and drops any leftover swing.
			yaw = m_body.heading;
			yawVel = 0;
		} else {
				// The velocity is updated first, and the position then moves with the new
				// velocity.
				yawVel += MathUtil.springForce(SPRING_K, EPSILON, (m_body.heading - yaw), yawVel )*dt;
				yaw += yawVel*dt;		
		}

        // Place the camera behind and above the car.

        loc = m_body.getPosition();

        // The car's x,y are copied here because loc is offset below.
        tx = loc[0];
        ty = loc[1];

        // Rotate by yaw to get the car's forward axis

		Transform scratch = MathUtil.scratchTransform;
        scratch.setIdentity();
        scratch.postRotate ( yaw, 0, 0, 1 );

        // After the yaw about Z, the Y basis is the car's forward axis. Subtracting it
        // chaseDistance times puts the camera behind the car.
        float[] basis_y = MathUtil.getBasisY ( scratch );
        d = chaseDistance;
        loc[0] -= basis_y[0]*d;
        loc[1] -= basis_y[1]*d;
        loc[2] -= basis_y[2]*d;

        loc[2] += chaseHeight;  // elevate

        camera.setTranslation(loc[0], loc[1], loc[2]);

        if (m_body.finished) {
            // At t = 0 this matches the chase spot. At t = 1 the camera sits at (+60, -15) from
            // the car, at height 15.
            camera.setTranslation(MathUtil.lerp(loc[0], tx + 60, t),
                                  MathUtil.lerp(loc[1], ty - 15, t),
                                  MathUtil.lerp(loc[2], 15, t));
        }

        // getProjection fills fovy, aspect, near and far; only the last three are kept.
        float[] projection = MathUtil.tempQuat;
        camera.getProjection(projection);
        float fov = 74 + (fovIncreasePerSpeed * Math.abs(m_body.speed));
        // Capped at 179 because a perspective FOV must stay below 180 degrees.
        if (fov > 179) {
            fov = 179;
        }
        if (m_body.finished) {
            fov = MathUtil.lerp(fov, 90, t);
        }

        camera.setPerspective(fov, projection[1], projection[2], projection[3]);
        // setOrientation replaces the rotation, then preRotate adds the yaw about world Z.
        // Swapping the two calls would change the view.
        camera.setOrientation(100, 1,0,0);  // tilt about the x axis
        camera.preRotate(yaw, 0,0,1);  // point same direction as car
        if (m_body.finished) {
            camera.setOrientation(100, 1,0,0);  // tilt about the x axis
            camera.preRotate(yaw + MathUtil.lerp(0, 60, t),
                             0,0,1);  // swing around the car
        }

    }// update

}
