/*
 * Drives an AI car along the innerLine waypoints. Each accelerate call first runs getRight, which
 * picks the waypoint, measures the steering error and turns the heading. It then speeds up or
 * brakes based on that error. Gear and top speeds are scaled by a table chosen by grade and by
 * speedScale, which updateBoost changes from the track-progress gap to another car.
 */
package unnamed;

import com.melderio.formula.Formula;

public final class Steerer extends Car {

	/**
	 * Indexed by Formula.getMenuCode(), which must be 0 to 2.
	 */
	private static final float[] factors = { 0.3F, 0.5F, 0.7F };

	/**
	 * Both tables are indexed by grade, so grade must be 0 to 3; speedLimits scales top speed and
	 * gainTable scales gear speed.
	 */
	private static float[] speedLimits = { 1.1F, 0.9F, 0.8F, 0.7F };
	private static float[] gainTable = new float[] { Steerer.speedLimits[0], Steerer.speedLimits[1], Steerer.speedLimits[2], Steerer.speedLimits[3] };

	private float dx;
	private float dy;

	/**
	 * Angle between the forward vector and the direction to the current waypoint, set by getRight.
	 */
	private float steerError;
	private float[] offset = new float[] { 0.0F, 0.0F, 0.0F };
	private int grade = 0;

	private float speedScale = 1.0F;
	/**
	 * Counts down by frameTime; updateBoost stays idle until it goes below zero, and reset sets it
	 * to 7.
	 */
	private float cooldown = 0.0F;

	public Steerer(String id, int index, int grade) throws Exception {
		super(id, index, false);

		this.reset();

		this.aiMode = true;
		this.grade = grade;
	}

	public final float getGearSpeed(int gear) {		
		return speedScale * gearSpeeds[gear] * gainTable[grade];
	}

	public final float getMaxSpeed() {
		return speedScale * maxSpeed * speedLimits[grade];
	}

	/**
	 * Uses lapCount as the waypoint index and moves to the next waypoint, wrapping to 0, once the
	 * Manhattan distance is under 10. If the error is above 2, heading turns by a third of it, for
	 * example 9 gives +3.
	 */
	private void getRight() {
		int[] nextPoint = innerLine[lapCount];
		float[] carPosition = this.getPosition();
		
		this.dx = (float)nextPoint[0] - carPosition[0];
		this.dy = (float)nextPoint[1] - carPosition[1];
		
		if (Math.abs(this.dx) + Math.abs(this.dy) < 10.0F) {
			++this.lapCount;
			if (this.lapCount >= innerLine.length) {
				this.lapCount = 0;
			}

			nextPoint = innerLine[this.lapCount];
			this.dx = (float)nextPoint[0] - carPosition[0];
			this.dy = (float)nextPoint[1] - carPosition[1];
		}

		float[] forward = this.getForward();
		float[] tmpVector = MathUtil.tempVec4;
		tmpVector[0] = this.dx;
		tmpVector[1] = this.dy;
		this.steerError = MathUtil.angleBetween(forward, tmpVector);
				
		if (Math.abs(this.steerError) > 2.0F) {
			super.heading += this.steerError / 3.0F;
		}

	}

	/**
	 * Works only after the cooldown ends and while both cars have equal lapProgress; otherwise
	 * speedScale keeps its last value. For example, a gap of +90 gives (90 - 30) / 120 = 0.5,
	 * halved to 0.25, so speedScale is 1.25. A gap of -90 gives 0.9, and gaps within 30 give 1.0.
	 */
	public final void updateBoost(float frameTime, Car other) {
		float diff;
		this.cooldown -= frameTime;
		if ((this.cooldown < 0.0F) && (other.lapProgress == this.lapProgress)) {
			diff = this.getTrackProgress() - other.getTrackProgress();
			float ratio = (Math.abs(diff) - 30.0F) / 120.0F;
			ratio = MathUtil.clamp01(ratio);
			if (diff > 0.0F) {
				ratio *= 0.5F;
			} else if (diff < 0.0F) {
				ratio *= -0.2F;
			}

			speedScale = 1.0F + ratio;
		}

	}

	public final void accelerate(float frameTime) {
		// The gear speed is read before getRight changes the heading.
		float maxGearSpeed = this.getCurrentGearSpeed();

		this.getRight();
		
		if (0.0F == this.brake) {
			if (this.speed < 0.0F) {
				this.speed = 0.0F;
			}

			// Accelerates when nearly aligned or slower than 30; otherwise it slows by gear-1
			// speed times (2 - factor * timeScale), for example 2 - 0.5 * 1 = 1.5.
			if (Math.abs(this.steerError) < 5.0F || this.speed < 30.0F) {
				this.speed += maxGearSpeed * frameTime;
			} else {
				float diffFactor = factors[Formula.getMenuCode()];
				float timeDiffFactor = 2.0F - diffFactor * Formula.timeScale;
				float brakeSpeed = this.getGearSpeed(1) * timeDiffFactor;
				brakeSpeed *= frameTime;
				this.speed -= brakeSpeed;
			}
		} else if (this.speed > this.maxReverseSpeed && brake > 0.0F) {
			float brakeSpeed = 45.0F * brake;
			brakeSpeed *= frameTime;
			this.speed -= brakeSpeed;
		}

		// Keeps speed 0.01 inside the top-speed and reverse limits.
		if (this.speed >= this.getMaxSpeed()) {
			this.speed = this.getMaxSpeed() - 0.01F;
		} else if (this.speed <= this.maxReverseSpeed) {
			this.speed = this.maxReverseSpeed + 0.01F;
		}

	}

	/**
	 * Turn rate is 180 × throttle × speedRatio per unit of frameTime. The ratio reaches 1 at 80%
	 * of max speed, for example speed 40 with max 100 gives 40 / 80 = 0.5.
	 */
	public final void updateSteering(float frameTime) {
		float smoothing = 0.8F;
		float speedRatio = MathUtil.clamp01(this.speed * (1.0F / (this.getMaxSpeed() * smoothing)));
		float turnFactor = this.throttle * speedRatio;
		this.heading += 180.0F * turnFactor * frameTime;
	}

	/**
	 * Clears the waypoint vector and offset and restarts the 7-unit boost cooldown.
	 */
	public final void reset() {
		super.reset();
		this.dx = 0.0F;
		this.dy = 0.0F;
		if (offset != null) {
			offset[0] = 0.0F;
			offset[1] = 0.0F;
			offset[2] = 0.0F;
		}
		this.cooldown = 7.0F;
	}
}
