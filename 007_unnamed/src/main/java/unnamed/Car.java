/*
 * Simulates one racing car on a track and keeps its 3D model in step. The constructor loads and
 * prepares the model. attachTrack places the car at its start point and links it to the track's
 * centre and inner point lines; reset also calls it once a track is set. Each frame, update finds
 * the nearest centre-line segment, handles leaving the road, changes speed and heading, moves the
 * model, turns the wheels and checks sector and lap progress. A static four-slot array, filled by
 * carIndex on attach and reordered by sortByRank, gives each car its rank, and collideWith applies
 * a hit between two cars.
 */
package unnamed;

import com.melderio.formula.Formula;

import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Loader;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Object3D;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.World;

/**
 * Represents a car in the game
 */
public class Car {

    /** Top speed; the tuning values below are derived from this. */
    public float maxSpeed = 144.0F;
    /** Reverse speed limit, as a negative speed. */
    public float maxReverseSpeed = -(maxSpeed / 8.0F);
    /** Deceleration applied while braking, scaled by the brake input. */
    public final float brakeForce = maxSpeed / 3.0F;
    /** Divisor for the speed lost while off the road. */
    public final float steerDamping = brakeForce / 3.0F;
    /** Acceleration for each speed band. */
    public float[] gearSpeeds = {
        maxSpeed / 4.0F, maxSpeed / 6.0F, maxSpeed / 8.5F, maxSpeed / 14.0F, maxSpeed / 40.0F
    };
    /**
     * Width of one speed band: 144 / 5 = 28.8, so speeds 0 to 28.8 use gearSpeeds[0] (36), 28.8 to
     * 57.6 use gearSpeeds[1] (24), and so on. Like the derived fields above, it is computed once
     * at construction, so a later change to maxSpeed does not update it.
     */
    public float gearStep = maxSpeed / gearSpeeds.length;
    /**
     * Written by applyVelocity. checkSector builds its finish-line test segment from it, and
     * collideWith subtracts it to undo the frame's move.
     */
    public float[] slipVelocity = new float[2]; // movement applied this frame
    public float speed = 0.0F; // scalar speed
    public float heading = 0.0F;
    /**
     * Degrees per second, set by updateSteering. spinWheels also turns the front tires by half of
     * it.
     */
    public float steerAngle = 0.0F;
    /**
     * updateSteering reads this as its steering input, while accelerate only checks whether it is
     * zero.
     */
    public float throttle = 0.0F;
    public float brake = 0.0F;
    public int lapCount = 0;
    /**
     * Same array as track.edges. checkSector searches it to count sectors.
     */
    public int[][] innerLine;
    private int[][] centerLine; // middle of track
    public Track track;
    public Group carGroup;
    private Mesh rightFrontTire;
    private Mesh leftFrontTire;
    private Mesh rightRearTire;
    /**
     * Slot in the static cars array and index into track.startPoints.
     */
    public int carIndex = -1;
    /**
     * Ramp factor kept between 0.2 and 1 by updateSteering.
     */
    private float steerLockInput = 0.0F;
    /**
     * Incremented by checkSector; once it reaches Formula.totalRacers, finished is set.
     */
    public int lapProgress; // laps completed
    /**
     * Reused buffer that getCorners overwrites and returns on each call.
     */
    private float[][] corners = {
        { 0.0F, 0.0F }, { 0.0F, 0.0F }, { 0.0F, 0.0F }, { 0.0F, 0.0F
    } }; // 4 corners of the kart
    /**
     * The car's velocity impulse from colliding
     */
    public float[] impulse = {
        0.0F, 0.0F
    };
    /**
     * First point after previousIndex, wrapping to 0 at the end of the centre line.
     */
    public int nearestIndex = 0;
    /**
     * First point of the centre-line pair chosen by findNearestCenter. While it is 0, the next
     * search scans the whole line.
     */
    public int previousIndex = 0;
    public int innerIndex = 0;
    /**
     * Segment saved while |lateralOffset| is below track.lapLength. advanceCenterline and
     * isReversing use this pair, not the current one.
     */
    private int pendingIndex;
    private int pendingPrev;
    private float[] offsetVec = {
        0.0F, 0.0F, 0.0F
    };
    private float[] tangentVec = {
        0.0F, 0.0F, 0.0F
    };
    private float lateralOffset = 0.0F;
    /**
     * Seconds accumulated since finished became true; update uses it to delay braking.
     */
    private float startTimer = 0.0F;
    private float wheelRotation = 0.0F;
    public boolean finished;
    /**
     * Set to 1 on attach and raised each time the inner-line point it names is reached in order.
     * Cars compare it to rank each other.
     */
    private int sectorCounter;
    /**
     * Set once the last sector is reached; only then does checkSector test the finish line, and a
     * completed lap clears it.
     */
    private boolean sectorArmed;
    /**
     * getPosition returns this same array each time, so a caller's copy changes on the next call.
     */
    private float[] positionBuf = new float[3];
    private float[] velocityBuf = new float[2];
    public boolean onRoad = false;
    public boolean aiMode = false;
    /**
     * Indexed by rank minus 1; getRank searches it and sortByRank swaps entries.
     */
    private static Car[] cars = new Car[4];

    /**
     * Car constructor
     */
    public Car(String modelPath, int carIndex, boolean enableShadow) throws Exception {
        // Only the first loaded object is used, and it must be a World or the cast throws.
        Object3D[] objects = Loader.load(modelPath);
        World world = (World) objects[0];
        Formula.setMeshPolygonMode(world, false);
        // Parts are looked up by user ID. The 0.05 scale is why getForward and getRight multiply
        // by 20.
        this.carGroup = (Group) world.find(20);
        this.carGroup.scale(0.05F, 0.05F, 0.05F);
        this.rightFrontTire = (Mesh) world.find(21);
        this.leftFrontTire = (Mesh) world.find(22);
        this.rightRearTire = (Mesh) world.find(23);
        // Detached so attachTrack can add the group to the track; an M3G node can have only one
        // parent.
        Group parent = (Group) this.carGroup.getParent();
        if (parent != null) {
            parent.removeChild(this.carGroup);
        }
        if (enableShadow) {
            // Appearance and compositing mode are created when missing, but a texture must exist
            // on unit 0.
            Mesh shadowMesh = (Mesh) world.find(666);
            Log.check(shadowMesh != null, "No shadow mesh");
            Appearance appearance = shadowMesh.getAppearance(0);
            if (appearance == null) {
                appearance = new Appearance();
            }
            CompositingMode cm = appearance.getCompositingMode();
            if (cm == null) {
                cm = new CompositingMode();
            }
            Texture2D texture = appearance.getTexture(0);
            texture.setBlending(226);
            appearance.setTexture(0, texture);
            Log.log("\n\nAlphaWriteEnabled: " + cm.isAlphaWriteEnabled());
            Log.log("Blending: " + cm.getBlending());
            cm.setBlending(64);
            // With an alpha threshold of 0.5, M3G discards shadow fragments whose alpha is below
            // one half.
            cm.setAlphaThreshold(0.5F);
            appearance.setCompositingMode(cm);
            shadowMesh.setAppearance(0, appearance);
        } else {
            // Without shadows the shadow mesh is removed from the scene if the model has one.
            Mesh shadowMesh = (Mesh) world.find(666);
            if (shadowMesh != null) {
                Group shadowParent = (Group) shadowMesh.getParent();
                if (shadowParent != null) {
                    shadowParent.removeChild(shadowMesh);
                }
            }
        }
        Log.check(this.carGroup != null, "No car group");
        Log.check(this.leftFrontTire != null, "No car left front tire mesh");
        Log.check(this.rightFrontTire != null, "No car right front tire mesh");
        Log.check(this.rightRearTire != null, "No car right rear tire mesh");
        this.carIndex = carIndex;
        // track is still null here, so reset only clears state; placing the car waits for
        // attachTrack.
        reset();
    }

    /**
     * Marks the race as finished for this car
     */
    public final void markFinished() {
        // Sets lapProgress to the same value checkSector compares against, so both paths leave the
        // car counted as done.
        lapProgress = Formula.totalRacers;
        finished = true;
    }

    public void reset() {
        finished = false;
        startTimer = 0.0F;
        steerAngle = 0.0F;
        throttle = 0.0F;
        heading = 0.0F;
        brake = 0.0F;
        speed = 0.0F;
        lapCount = 0;
        steerLockInput = 0.2F;
        lapProgress = 0;
        onRoad = false;
        previousIndex = 0;
        // previousIndex 0 makes the next findNearestCenter scan the whole centre line instead of a
        // 10-pair window.
        nearestIndex = 1;
        innerIndex = 0;
        offsetVec[0] = 0.0F;
        offsetVec[1] = 0.0F;
        tangentVec[0] = 0.0F;
        tangentVec[1] = 0.0F;
        lateralOffset = 0.0F;
        // Re-attaching returns the car to its start point and restarts sector counting at 1.
        if (track != null) {
            attachTrack(track);
        }
    }

    /**
     * Reads the group's translation into the shared positionBuf.
     */
    public final float[] getPosition() {
        carGroup.getTranslation(positionBuf);
        return positionBuf;
    }

    /**
     * Keeps the current z, so the car stays at the height set in attachTrack.
     */
    private void setPosition(float x, float y) {
        float[] pos = MathUtil.tempVec3;
        carGroup.getTranslation(pos);
        carGroup.setTranslation(x, y, pos[2]);
    }

    /**
     * Get the forward direction of the car
     */
    public final float[] getForward() {
        carGroup.getCompositeTransform(MathUtil.scratchTransform);
        float[] dir = MathUtil.getBasisY(MathUtil.scratchTransform);
        // 20 is 1 / 0.05, the scale the constructor gives carGroup, whose composite transform this
        // reads.
        dir[0] *= 20.0F;
        dir[1] *= 20.0F;
        dir[2] *= 20.0F;
        return dir;
    }

    /**
     * Get the right direction of the car
     */
    private float[] getRight() {
        // Same scaling as getForward, using the X basis instead of Y.
        carGroup.getCompositeTransform(MathUtil.scratchTransform);
        float[] dir = MathUtil.getBasisX(MathUtil.scratchTransform);
        dir[0] *= 20.0F;
        dir[1] *= 20.0F;
        dir[2] *= 20.0F;
        return dir;
    }

    /**
     * Updates whether the car is on the road
     */
    private void updateRoadState() {
        // Uses lateralOffset from the previous frame, because update recomputes it only after this
        // call.
        float offset = Math.abs(lateralOffset);
        if (offset >= track.lapLength) {
            // Slow the car down while it is off the road
            float decel = speed / steerDamping;
            if (Math.abs(speed - decel) > 30.0F) {
                if (speed >= 0.0F && speed - decel >= 0.0F) {
                    speed -= decel;
                } else if (speed < 0.0F && speed - decel < 0.0F) {
                    speed += decel;
                }
            }
            // onRoad is true in this branch, where the offset is at least track.lapLength.
            onRoad = true;
        } else {
            onRoad = false;
            // Remembers the current segment so a later snap-back uses the last segment inside
            // lapLength.
            pendingIndex = nearestIndex;
            pendingPrev = previousIndex;
        }
        // Beyond track.startDistance the car is put back on the centre line.
        if (offset >= track.startDistance) {
            advanceCenterline();
        }
    }

    /**
     * Check if the car faces against the direction of the track
     */
    public final boolean isReversing() {
        // Direction of the saved segment; a negative dot product with the car's forward vector
        // means the car faces against it.
        float dx = centerLine[pendingIndex][0] - centerLine[pendingPrev][0];
        float dy = centerLine[pendingIndex][1] - centerLine[pendingPrev][1];
        float[] forward = getForward();
        if (dx * forward[0] + dy * forward[1] < 0.0F) return true;
        return false;
    }

    /**
     * Puts the car back onto the center line, facing along it
     */
    public final void advanceCenterline() {
        // Moves the car to the saved segment's end point, keeping z.
        nearestIndex = pendingIndex;
        previousIndex = pendingPrev;
        setPosition(
            centerLine[nearestIndex][0],
            centerLine[nearestIndex][1]);
        int[] prevPoint = centerLine[previousIndex];
        float[] pos = getPosition();
        float dx = pos[0] - prevPoint[0];
        float dy = pos[1] - prevPoint[1];
        float[] forward = getForward();
        float[] dir = MathUtil.tempVec4;
        dir[0] = dx;
        dir[1] = dy;
        dir[2] = 0.0F;
        dir[3] = 0.0F;
        // The angle is taken between the car's forward vector and the direction from the previous
        // point to the new position.
        float cosAngle = MathUtil.dot(forward, dir) / MathUtil.length(dir);
        float angle = 
            (float) Math.toDegrees(MathUtil.acos(cosAngle));
        // The sign of the 2D cross product picks which way to turn, since acos alone gives only 0
        // to 180 degrees.
        if (forward[0] * dir[1] - forward[1] * dir[0] < 0.0F) {
            angle = -angle;
        }
        heading += angle;
        // The car restarts from rest after being placed back.
        speed = 0.0F;
    }

    /**
     * Update the car per frame
     */
    public final boolean update(float dt) {
        Log.check(track != null, "cannot update Car if m_track is null");
        boolean holdPosition = false;
        // After finishing, the delay is 0.3 + 0.3 * (4 - rank) seconds, so 1.2 s for rank 1 and
        // 0.3 s for rank 4. After that, speed falls by 50 per second to 0 and accelerate is
        // skipped.
        if (finished) {
            startTimer += dt;
            if (startTimer > 0.3F + 0.3F * (4 - getRank())) {
                holdPosition = true;
                speed -= dt * 50.0F;
                if (speed < 0.0F) {
                    speed = 0.0F;
                }
            }
        }
        // Must run first, because updateRoadState and computeLateralOffset read the segment
        // indices it sets.
        findNearestCenter();
        // In aiMode there is no offset check, slowdown or snap-back.
        if (!aiMode) {
            updateRoadState();
            lateralOffset = computeLateralOffset();
        }
        if (!holdPosition) {
            accelerate(dt);
        }
        // Order matters here. Movement uses the heading from before this frame's steering,
        // applyHeading then shows the new heading, and checkSector reads the slipVelocity just
        // written.
        decayImpulse();
        applyVelocity(dt);
        updateSteering(dt);
        applyHeading();
        spinWheels(dt);
        // True only on the frame a lap is completed.
        return checkSector();
    }

    /**
     * Rotate the wheels
     */
    private void spinWheels(float dt) {
        // For example, speed 28 at dt 0.05 gives spin 1 and a 20 degree step. This is backwards
        // for positive speed, matching the negative sign.
        float spin = dt * speed / 1.4F;
        float delta = spin * -20.0F;
        wheelRotation += delta;
        // One subtraction or addition keeps the angle between -360 and 360 as long as a step is
        // under 360 degrees.
        if (wheelRotation > 360.0F) {
            wheelRotation -= 360.0F;
        }
        if (wheelRotation < -360.0F) {
            wheelRotation += 360.0F;
        }
        // The right rear is the only rear tire mesh loaded.
        rightRearTire.setOrientation(wheelRotation, 1.0F, 0.0F, 0.0F);
        // Steering yaw about Z is set first; postRotate then adds the roll, so the tire rolls
        // about its own steered axle.
        leftFrontTire.setOrientation(steerAngle * 0.5F, 0.0F, 0.0F, 1.0F);
        rightFrontTire.setOrientation(steerAngle * 0.5F, 0.0F, 0.0F, 1.0F);
        leftFrontTire.postRotate(wheelRotation, 1.0F, 0.0F, 0.0F);
        rightFrontTire.postRotate(wheelRotation, 1.0F, 0.0F, 0.0F);
    }

    /**
     * Apply velocity to the car
     */
    private void applyVelocity(float dt) {
        Transform transform = MathUtil.scratchTransform;
        transform.setIdentity();
        // The direction is built from heading alone, not from the model's composite transform, so
        // it has unit length without the 0.05 scale.
        transform.postRotate(heading, 0.0F, 0.0F, 1.0F);
        float[] pos = MathUtil.tempVec3;
        carGroup.getTranslation(pos);
        float[] forward = MathUtil.getBasisY(transform);
        slipVelocity[0] = forward[0] * speed * dt;
        slipVelocity[1] = forward[1] * speed * dt;
        // Any collision impulse adds a sideways push on top of the forward motion.
        slipVelocity[0] += impulse[0] * dt;
        slipVelocity[1] += impulse[1] * dt;
        pos[0] += slipVelocity[0];
        pos[1] += slipVelocity[1];
        carGroup.setTranslation(pos[0], pos[1], pos[2]);
    }

    /**
     * Get the velocity of the car
     */
    private float[] getVelocity() {
        // Uses getForward, so the result is speed times the forward vector scaled by 20.
        float[] forward = getForward();
        velocityBuf[0] = forward[0] * speed;
        velocityBuf[1] = forward[1] * speed;
        return velocityBuf;
    }

    public float getGearSpeed(int gearIndex) {
        return gearSpeeds[gearIndex];
    }

    public float getMaxSpeed() {
        return maxSpeed;
    }

    /**
     * Gets the current gear speed
     */
    public final float getCurrentGearSpeed() {
        // For example, speed 50 gives 50 / 28.8 = 1.7, so band 1 and acceleration 24. Speeds of
        // 144 and above clamp to the last band, 3.6.
        int gear = (int) ((Math.abs(speed) / gearStep));
        if (gear < 0) {
            gear = 0;
        } else if (gear >= gearSpeeds.length) {
            gear = gearSpeeds.length - 1;
        }
        float gearValueref;
        return gearValueref = getGearSpeed(gear);
    }

    /**
     * Accelerate the car
     */
    public void accelerate(float dt) {
        float acceleration = getCurrentGearSpeed();
        // With no brake, any reverse speed is dropped to 0 first.
        if (0.0F == brake) {
            if (speed < 0.0F) {
                speed = 0.0F;
            }
            // Below 30, or with zero throttle, speed grows by the band's acceleration. With
            // throttle nonzero at 30 or more, it shrinks by 2 * 3.6 = 7.2 per second.
            if (speed < 30.0F || throttle == 0.0F) {
                speed += acceleration * dt;
            } else {
                speed -= getGearSpeed(gearSpeeds.length - 1) * 2.0F * dt;
            }
        } else if (speed > maxReverseSpeed && brake > 0.0F) {
            speed -= brakeForce * brake * dt;
        }
        // Clamps to just inside the limits: 143.99 at the top and -17.99 in reverse.
        if (speed >= getMaxSpeed()) {
            speed = getMaxSpeed() - 0.01F;
        } else if (speed <= maxReverseSpeed) {
            speed = maxReverseSpeed + 0.01F;
        }
    }

    private void decayImpulse() {
        for (int i = 0; i < 2; i++) {
            // Decays per frame, not per second. For example, 10 becomes 8, 6.4, 5.12 and so on,
            // and is zeroed once below 1.
            impulse[i] *= 0.8F;
            if (Math.abs(impulse[i]) < 1.0F) {
                impulse[i] = 0.0F;
            }
        }
    }

    private void applyHeading() {
        carGroup.setOrientation(heading, 0.0F, 0.0F, 1.0F);
    }

    /**
     * Update the car steering
     */
    public void updateSteering(float dt) {
        float maxSpd = getMaxSpeed();
        float input;
        // While throttle is nonzero the factor grows by 0.01 per frame, taking 80 frames to go
        // from 0.2 to 1. It resets to 0.2 when throttle is zero.
        if (Math.abs(input = throttle) > 0.0F) {
            steerLockInput += 0.01F;
        } else {
            steerLockInput = 0.2F;
        }
        if (steerLockInput > 1.0F) {
            steerLockInput = 1.0F;
        }
        float steerRate = 0.0F;
        // Steering strength grows with |speed| and reaches full at 72 (half of 144). Throttle 1 at
        // speed 36 gives 0.5.
        steerRate = input * MathUtil.clamp01(Math.abs(speed) * 2.0F * (1.0F / maxSpd));
        if (speed < 0.0F) {
            steerRate = -steerRate;
        }
        // Continuing the example with factor 0.2: 180 * 0.5 * 0.2 = 18 degrees per second, or 0.9
        // degrees at dt 0.05.
        steerAngle = 180.0F * steerRate * steerLockInput;
        heading += steerAngle * dt;
    }

    /**
     * Get the progression of the car around the track
     */
    public final float getTrackProgress() {
        float[] pos = getPosition();
        int prevIdx = previousIndex;
        // Distance to the segment start, plus the car's projection along the segment.
        float baseDist = track.cumulativeLengths[prevIdx];
        float lineDx = centerLine[nearestIndex][0] - centerLine[prevIdx][0];
        float lineDy = centerLine[nearestIndex][1] - centerLine[prevIdx][1];
        float segLength = (float) Math.sqrt(lineDx * lineDx + lineDy * lineDy);
        float projDx = pos[0] - centerLine[prevIdx][0];
        float projDy = pos[1] - centerLine[prevIdx][1];
        // Dividing by segLength gives a distance. For example, on a 100-long segment the car 30
        // units ahead of its start adds 30.
        float param = (lineDx * projDx + lineDy * projDy) / segLength;
        return baseDist + param;
    }


    /**
     * Find the center line segment nearest to the car
     */
    private void findNearestCenter() {
        Log.check(centerLine != null, "m_centerLines null");
        // Integer arithmetic on the truncated position.
        int minDistSq = Integer.MAX_VALUE;
        int prevDistSq = -1;
        float[] pos = getPosition();
        int posX = (int) pos[0];
        int posY = (int) pos[1];
        // Searches 10 consecutive point pairs starting 3 before the last match. For example,
        // previousIndex 5 checks pairs (2,3) through (11,12).
        int idx = previousIndex - 3;
        int iterations = 10;
        int len = centerLine.length;
        // previousIndex 0 is the state after reset, so the whole line is scanned.
        if (previousIndex == 0) {
            iterations = centerLine.length;
        }
        while (iterations-- > 0) {
            // iter is the first point of the pair and idx then names the second; each is wrapped
            // by one line length at most.
            int iter = idx++;
            int wrappedIdx = idx;
            if (iter < 0) {
                iter += len;
                if (wrappedIdx < 0) {
                    wrappedIdx += len;
                }
            } else if (wrappedIdx >= len) {
                wrappedIdx -= len;
                if (iter >= len) {
                    iter -= len;
                }
            }
            // Only the first pair computes both distances; later pairs reuse the last point's
            // distance.
            if (prevDistSq < 0) {
                int dx = posX - centerLine[iter][0];
                int dy = posY - centerLine[iter][1];
                prevDistSq = dx * dx + dy * dy;
            }
            int dx = posX - centerLine[wrappedIdx][0];
            int dy = posY - centerLine[wrappedIdx][1];
            int currentDistSq = dx * dx + dy * dy;
            // The pair whose two endpoint distances sum lowest is taken as the segment the car is
            // on.
            int totalDistSq = prevDistSq + currentDistSq;
            prevDistSq = currentDistSq;
            if (totalDistSq < minDistSq) {
                minDistSq = totalDistSq;
                nearestIndex = wrappedIdx;
                previousIndex = iter;
            }
        }
    }

    /**
     * Computes the car's distance from the center line
     */
    private float computeLateralOffset() {
        int centerIdx = nearestIndex;
        float[] pos = getPosition();
        // Segment direction from the nearest point back to the previous point.
        float lineX = centerLine[previousIndex][0] - centerLine[centerIdx][0];
        float lineY = centerLine[previousIndex][1] - centerLine[centerIdx][1];
        float dx = pos[0] - centerLine[centerIdx][0];
        float dy = pos[1] - centerLine[centerIdx][1];
        float ratio;
        // A zero-length segment divides by the smallest positive float instead of zero.
        if (Math.abs(lineX * lineX + lineY * lineY) >= Float.MIN_VALUE) {
            ratio = (dx * lineX + dy * lineY) / (lineX * lineX + lineY * lineY);
        } else if (lineX * lineX + lineY * lineY >= 0.0F) {
            ratio = (dx * lineX + dy * lineY) / Float.MIN_VALUE;
        } else {
            ratio = (dx * lineX + dy * lineY) / -1.0E-45F;
        }
        // Removing the along-segment part leaves the perpendicular part, whose length is the
        // distance from the line.
        float perpX = dx - lineX * ratio;
        float perpY = dy - lineY * ratio;
        lateralOffset = (float) Math.sqrt(perpX * perpX + perpY * perpY);
        tangentVec[0] = lineX;
        tangentVec[1] = lineY;
        offsetVec[0] = perpX;
        offsetVec[1] = perpY;
        // The sign of MathUtil.angleBetween of segment direction and perpendicular picks the side,
        // so the two sides of the line get opposite signs.
        float cross = MathUtil.angleBetween(tangentVec, offsetVec);
        if (cross < 0.0F) {
            lateralOffset = -lateralOffset;
        }
        return lateralOffset;
    }

    /**
     * Get the corners of the car
     */
    public final float[][] getCorners() {
        Transform transform = MathUtil.scratchTransform;
        carGroup.getCompositeTransform(transform);
        float[] xAxis = MathUtil.getBasisX(transform);
        float[] yAxis = MathUtil.getBasisY(transform);
        float[] origin = MathUtil.getTranslation(transform);
        // Half-width 60 and half-length 160 along the car's right and forward axes.
        xAxis[0] *= 60.0F;
        xAxis[1] *= 60.0F;
        yAxis[0] *= 160.0F;
        yAxis[1] *= 160.0F;
        // Corners go +right+forward, -right+forward, -right-back, +right-back, in order around the
        // car.
        corners[0][0] = origin[0] + xAxis[0] + yAxis[0];
        corners[0][1] = origin[1] + xAxis[1] + yAxis[1];
        corners[1][0] = origin[0] - xAxis[0] + yAxis[0];
        corners[1][1] = origin[1] - xAxis[1] + yAxis[1];
        corners[2][0] = origin[0] - xAxis[0] - yAxis[0];
        corners[2][1] = origin[1] - xAxis[1] - yAxis[1];
        corners[3][0] = origin[0] + xAxis[0] - yAxis[0];
        corners[3][1] = origin[1] + xAxis[1] - yAxis[1];
        return corners;
    }

    /**
     * Tracks sector progress; returns true when the car crosses the finish line
     */
    private boolean checkSector() {
        int minDistSq = Integer.MAX_VALUE;
        int prevDistSq = -1;
        float[] pos = getPosition();
        int posX = (int) pos[0];
        int posY = (int) pos[1];
        // Same windowed pair search as findNearestCenter, starting 5 back. Here the first point of
        // the best pair is kept.
        int idx = innerIndex - 5;
        int iterations = 10;
        int len = innerLine.length;
        while (iterations-- > 0) {
            int iter = idx++;
            int wrappedIdx = idx;
            if (iter < 0) {
                iter += len;
                if (wrappedIdx < 0) {
                    wrappedIdx += len;
                }
            } else if (wrappedIdx >= len) {
                wrappedIdx -= len;
                if (iter >= len) {
                    iter -= len;
                }
            }
            if (prevDistSq < 0) {
                int dx = posX - innerLine[iter][0];
                int dy = posY - innerLine[iter][1];
                prevDistSq = dx * dx + dy * dy;
            }
            int dx = posX - innerLine[wrappedIdx][0];
            int dy = posY - innerLine[wrappedIdx][1];
            int currentDistSq = dx * dx + dy * dy;
            int totalDistSq = prevDistSq + currentDistSq;
            prevDistSq = currentDistSq;
            if (totalDistSq < minDistSq) {
                minDistSq = totalDistSq;
                innerIndex = iter;
            }
        }
        int lastSector = track.edges.length;
        // The sector that must be reached next. For example, with 40 inner points the counter
        // starts at 1, waits for innerIndex 1, then 2, and so on.
        int currentSector = sectorCounter % lastSector;
        if (innerIndex == currentSector) {
            sectorCounter++;
            sortByRank();
        }
        // Reaching the last sector arms the finish-line test.
        if (currentSector == lastSector - 1) {
            sectorArmed = true;
        }
        boolean lapCompleted = false;
        if (sectorArmed) {
            float[] vel = slipVelocity;
            pos = getPosition();
            // The test segment runs from one frame's move behind the car to one frame's move
            // ahead.
            float pastX = pos[0] - vel[0];
            float pastY = pos[1] - vel[1];
            float futureX = pos[0] + vel[0];
            float futureY = pos[1] + vel[1];
            float intersection = MathUtil.segmentIntersectT(
                pastX, pastY, futureX, futureY, track.lengths[0], track.lengths[1], track.angles[0], track.angles[1]);
            // A result below 1 counts as crossing the line given by track.lengths and
            // track.angles.
            if (intersection < 1.0F) {
                lapCompleted = true;
                sectorArmed = false;
                lapProgress++;
                if (lapProgress >= Formula.totalRacers) {
                    finished = true;
                }
            }
        }
        return lapCompleted;
    }

    public final void getWheelOffset(int wheel, float[] out) {
        out[1] = 0.0F;
        out[0] = 0.0F;
        Transform transform = MathUtil.scratchTransform;
        carGroup.getCompositeTransform(transform);
        float[] xAxis = MathUtil.getBasisX(transform);
        float[] yAxis = MathUtil.getBasisY(transform);
        // Wheel values 4 to 7 pick +right, +forward, -right and -forward; any other value leaves
        // out zero.
        switch (wheel) {
        case 7:
            out[0] = -yAxis[0];
            out[1] = -yAxis[1];
            break;
        case 6:
            out[0] = -xAxis[0];
            out[1] = -xAxis[1];
            break;
        case 5:
            out[0] = yAxis[0];
            out[1] = yAxis[1];
            break;
        case 4:
            out[0] = xAxis[0];
            out[1] = xAxis[1];
            break;
        }
        out[0] *= 20.0F;
        out[1] *= 20.0F;
    }

    public final void collideWith(Car other, float[] reaction) {
        float[] pos = getPosition();
        // Undoes this frame's move, then pushes the car out by twice the reaction vector.
        pos[0] -= slipVelocity[0];
        pos[1] -= slipVelocity[1];
        pos[0] += reaction[0] * 2.0F;
        pos[1] += reaction[1] * 2.0F;
        setPosition(pos[0], pos[1]);
        float[] right = getRight();
        float[] forward = getForward();
        float[] myVel = getVelocity();
        float[] otherVel = other.getVelocity();
        // Relative velocity scaled by 0.9.
        float dvx = otherVel[0] - myVel[0];
        float dvy = otherVel[1] - myVel[1];
        float restitution = 0.9F;
        dvx *= restitution;
        dvy *= restitution;
        // The forward part changes speed, and the sideways part becomes the impulse that
        // decayImpulse fades.
        float impactForward = dvx * forward[0] + dvy * forward[1];
        float impactRight = dvx * right[0] + dvy * right[1];
        speed += impactForward;
        impulse[0] = impactRight * right[0] * 1.0F;
        impulse[1] = impactRight * right[1] * 1.0F;
        if (!aiMode) {
            // Only a car that is not in aiMode vibrates the device.
            Formula.instance.vibrate(300);
        }
    }

    /**
     * Moves the car up the ranking past cars it has overtaken
     */
    private void sortByRank() {
        int myRank = getRank();
        // Walks from the slot above its own toward slot 0, swapping with an unfinished car that
        // has a lower sectorCounter.
        int i = myRank - 1;
        while (i > 0) {
            i--;
            if (sectorCounter > cars[i].sectorCounter && !cars[i].finished) {
                Car temp = cars[i];
                cars[i] = this;
                cars[i + 1] = temp;
            }
        }
    }

    public final int getRank() {
        for (int i = 0; i < 4; i++) {
            if (cars[i] == this) return i + 1;
        }
        // A car missing from the array ranks last.
        return 4;
    }

    /**
     * Release the car
     */
    public final void release() {
        innerLine = null;
        centerLine = null;
        // Clears the array slot and detaches the model only if a track is attached.
        if (track != null) {
            track.removeNode(carGroup);
            cars[carIndex] = null;
            track = null;
        }
    }

    /**
     * Attach a track to the car
     */
    public final void attachTrack(Track trackRef) {
        track = trackRef;
        // Claims slot carIndex, so the starting rank is carIndex + 1.
        cars[carIndex] = this;
        innerLine = trackRef.edges;
        centerLine = trackRef.points;
        sectorArmed = false;
        // Counting starts at 1, so the first sector to reach is inner point 1.
        sectorCounter = 1;
        trackRef.addNode(carGroup);
        float[] pos = MathUtil.tempVec3;
        // The car takes the start point's x and y, the start marker is hidden, and the car is
        // placed at height 2.5.
        trackRef.startPoints[carIndex].getTranslation(pos);
        trackRef.startPoints[carIndex].setRenderingEnable(false);
        carGroup.setTranslation(pos[0], pos[1], 2.5F);
        heading = 0.0F;
        applyHeading();
    }
}
