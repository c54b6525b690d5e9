/*
 * Simulates one boid of a given kind. Its tuning comes from an 11-byte row of a shared resource
 * table. update adds steering terms to a fixed-point velocity: flock cohesion, alignment and
 * separation or random jitter, edge repulsion, and during a cooldown either fleeing or heading for
 * the nearest obstacle. It then caps the speed and integrates the position, while draw and drawAt
 * render the boid with wrap-around. spawn must run before update or draw, since it sets visible
 * and the timers; update clears visible once the boid is a screen away from the view. The surfaced
 * flag is shared by update, draw and toggleSurface, and startCooldown spreads a cooldown over the
 * whole flock array.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Positions and velocities are fixed point with 10 fractional bits; x wraps around worldWidth.
public final class Boid {
    private static final int halfScreenWidth = GameMIDlet.screenWidth >> 1;
    private static final int screenWidth = GameMIDlet.screenWidth;
    private static final int screenHeight = GameMIDlet.screenHeight;
    /**
     * Square of the larger frame dimension in pixels, set in the constructor; separation pushes
     * only away from flock members closer than this, e.g. a 20×12 frame gives 400, i.e. 20 pixels.
     */
    private final int neighborRadiusSq;
    /**
     * One row of 11 bytes per kind, read by the constructor at offset kind * 11.
     */
    private static final byte[] frameData = ResourceLoader.loadBytes(105);
    public final int kind;
    /**
     * Compared in update with the pixel distance to the target: only inside this distance can the
     * target raise the scare chance.
     */
    private final int maxSpeed;
    /**
     * Percentage weight applied to the closeness score in the scare chance.
     */
    private final int weight;
    /**
     * Percentage weight applied to the target's movement rate in the scare chance.
     */
    private final int steerRate;
    /**
     * Speed cap in fixed point outside cooldown; the table byte is a percentage of 16 pixels, so
     * 50 gives 8192.
     */
    private final int maxForce;
    /**
     * Speed cap during cooldown until the hiding goal is reached.
     */
    private final int boostForce;
    /**
     * Cooldown length in dt units, 1000 per table byte; startCooldown copies it into cooldown.
     */
    private final int cooldownTime;
    /**
     * Nonzero selects the flock rules in update and makes startCooldown affect the whole flock;
     * zero selects random wander.
     */
    public int flocking;
    /**
     * 1 makes a cooling-down boid seek the nearest obstacle, 0 makes it flee from the target.
     */
    private int behavior;
    public final int range;
    /**
     * Animation frame duration; longPauseDelay replaces it while cooling down before the goal is
     * reached.
     */
    private final int pauseDelay;
    private final int longPauseDelay;
    /**
     * update and draw do nothing while false; spawn sets it and update clears it once the boid is
     * far from the view.
     */
    public boolean visible;
    public int posX;
    public int posY;
    /**
     * Facing index 0 to 4 last used by draw; 0 and 4 are the mirrored animated poses, 1 to 3 the
     * intermediate ones shown while flipTimer runs.
     */
    public int direction;
    /**
     * Includes this boid itself; the steering loops skip it by reference, startCooldown does not.
     */
    private Boid[] flock;
    private int frameWidth;
    private int frameHeight;
    /**
     * Velocity in fixed point; each update adds velX * dt / 64 to posX, so 1024 at dt 64 moves one
     * pixel.
     */
    private int velX;
    private int velY;
    /**
     * Time until a new random jitter is drawn in wander mode.
     */
    private int wanderTimer;
    /**
     * Counts down 1000 dt units between scare checks.
     */
    private int turnTimer;
    /**
     * Positive while fleeing or hiding; update lowers it by dt.
     */
    private int cooldown;
    /**
     * Target position at the previous scare check, used to measure how far the target moved since
     * then.
     */
    private int anchorX;
    private int anchorY;
    private int frameTimer;
    /**
     * Alternates between 1 and 2; drawn over base image 0 in poses 0 and 4.
     */
    private int frame;
    private int jitterX;
    private int jitterY;
    private int lastVelX;
    private boolean facingLeft;
    /**
     * Runs 500 dt units after a sign change of velX; draw uses it to pick intermediate facing
     * indices.
     */
    private int flipTimer;
    /**
     * When false the bottom limit is raised by depth; draw shows the boid only in the pass whose
     * below flag equals this value.
     */
    private boolean surfaced;
    /**
     * Fixed point; subtracted from the bottom limit while not surfaced.
     */
    private int depth;
    /**
     * Groups of four ints (x, y, width, height) in pixels, with y mirrored against worldHeight; an
     * x of -1 ends the list early. Replaced on each update call.
     */
    private int[] obstacles;
    private int worldWidth;
    private int worldHeight;
    /**
     * Interval timer for the random surface toggle, reset to 1000.
     */
    private int wanderDelay;
    /**
     * Set once the hiding goal is within 16 pixels; lowers the speed cap to a quarter of maxForce.
     */
    private boolean reachedGoal;
    /**
     * Pixel coordinates of the chosen obstacle centre; goalX of -1 means no goal yet.
     */
    private int goalX;
    private int goalY;

    /**
     * Reads the tuning row for kind and measures the frame. depth is given in pixels and stored in
     * fixed point; worldWidth and worldHeight stay in pixels.
     */
    public Boid(int kind, Boid[] flock, int depth, int worldWidth, int worldHeight) {
        this.kind = kind;
        this.flock = flock;
        this.depth = depth << 10;
        this.worldWidth = worldWidth;
        this.worldHeight = worldHeight;
        this.surfaced = true;
        this.visible = false;
        this.maxSpeed = frameData[kind * 11 + 0] * 16;
        this.weight = frameData[kind * 11 + 1] & 255;
        this.steerRate = frameData[kind * 11 + 2] & 255;
        this.maxForce = frameData[kind * 11 + 3] * 16384 / 100;
        this.boostForce = frameData[kind * 11 + 4] * 16384 / 100;
        this.cooldownTime = frameData[kind * 11 + 5] * 1000;
        this.flocking = frameData[kind * 11 + 6];
        this.behavior = frameData[kind * 11 + 7];
        this.range = (frameData[kind * 11 + 8] & 255) * 5;
        this.pauseDelay = (frameData[kind * 11 + 9] & 255) * 10;
        this.longPauseDelay = (frameData[kind * 11 + 10] & 255) * 10;
        // a null graphics only measures the frame size
        this.drawFrame((Graphics)null, 0, 0, 0, false);
        int maxSize = this.frameWidth;
        if (this.frameHeight > this.frameWidth) {
            maxSize = this.frameHeight;
        }

        this.neighborRadiusSq = maxSize * maxSize;
    }

    /**
     * With pointTest, reports whether the boid's centre lies strictly inside any obstacle, and
     * always false while surfaced; otherwise reports whether the frame box overlaps one. Null
     * obstacles block nothing. Pixel y is mirrored to worldHeight - y to match the obstacle
     * coordinates.
     */
    public final boolean isBlocked(boolean pointTest) {
        if (this.obstacles == null) {
            return false;
        } else if (pointTest && this.surfaced) {
            return false;
        } else {
            int x = this.posX >> 10;
            int y = this.worldHeight - (this.posY >> 10);
            if (!pointTest) {
                // The box test starts from the frame corner: e.g. centre (100, 40) with a 20×10
                // frame in a 200-high world gives x 90 and y 200 - (40 + 5) = 155.
                x = (this.posX >> 10) - (this.frameWidth >> 1);
                y = this.worldHeight - ((this.posY >> 10) + (this.frameHeight >> 1));
            }

            // Stops at the array end or at the first entry whose x is -1.
            for(int i = 0; i < this.obstacles.length / 4 && this.obstacles[i * 4 + 0] != -1; ++i) {
                int nx1 = this.obstacles[i * 4 + 0];
                int ny1 = this.obstacles[i * 4 + 1];
                int nx2 = this.obstacles[i * 4 + 2];
                int ny2 = this.obstacles[i * 4 + 3];
                if (pointTest) {
                    if (x > nx1 && x < nx1 + nx2 && y > ny1 && y < ny1 + ny2) {
                        return true;
                    }
                } else if (x + this.frameWidth > nx1 && x < nx1 + nx2 && y + this.frameHeight > ny1 && y < ny1 + ny2) {
                    return true;
                }
            }

            return false;
        }
    }

    /**
     * Places the boid just off the left or right edge of the view at originX/originY and aims it
     * at the view centre. Phase 0 picks the left side, 1 the right and 2 either. targetX/targetY
     * become the first anchor for the scare check.
     */
    public final void spawn(int originX, int originY, int phase, int targetX, int targetY) {
        switch(phase) {
            case 0:
                this.posX = Math.abs(Level.random.nextInt()) % halfScreenWidth;
                break;
            case 1:
                this.posX = halfScreenWidth + Math.abs(Level.random.nextInt()) % halfScreenWidth;
                break;
            case 2:
                this.posX = Math.abs(Level.random.nextInt()) % (halfScreenWidth * 2);
        }

        this.posY = Math.abs(Level.random.nextInt()) % GameMIDlet.screenHeight;
        // An offset below half the screen width becomes a distance left of the view, the rest a
        // distance right of it. With a 240-wide screen, 50 puts the boid 70 pixels plus half a
        // frame left of originX, and 150 puts it 30 pixels plus half a frame past the right edge.
        if (this.posX < halfScreenWidth) {
            this.posX = originX - (this.frameWidth >> 1) - halfScreenWidth + this.posX << 10;
        } else {
            this.posX = originX + GameMIDlet.screenWidth + (this.frameWidth >> 1) + this.posX - halfScreenWidth << 10;
        }

        this.posY = originY + this.posY << 10;
        // The velocity points straight at the view centre and can be large; the speed cap in
        // update trims it on the first step.
        this.velX = (originX + (GameMIDlet.screenWidth >> 1) << 10) - this.posX;
        this.velY = (originY + (GameMIDlet.screenHeight >> 1) << 10) - this.posY;
        // Wraps the off-screen spot into 0..worldWidth when the view is near the world seam.
        if (this.posX < 0) {
            this.posX += this.worldWidth << 10;
        } else if (this.posX >= this.worldWidth << 10) {
            this.posX -= this.worldWidth << 10;
        }

        // Remainder of a signed random value, so the timer lands in 1001 to 6999.
        this.wanderTimer = 4000 + Level.random.nextInt() % 3000;
        this.turnTimer = 1000;
        this.cooldown = 0;
        this.wanderDelay = 0;
        this.visible = true;
        this.anchorX = targetX;
        this.anchorY = targetY;
        this.frame = 1;
        this.frameTimer = 0;
        this.lastVelX = this.velX;
        this.flipTimer = 0;
        // Sets facing with flipTimer at 0, so draw starts in pose 0 or 4, equal to direction, and
        // does not shift posX.
        if (this.velX < 0) {
            this.facingLeft = false;
            this.direction = 0;
        } else {
            this.facingLeft = true;
            this.direction = 4;
        }

    }

    /**
     * One simulation step of dt units. It adds steering terms to the velocity, caps the speed,
     * integrates and clamps the position, checks visibility and advances the animation.
     * viewX/viewY is the view's top-left corner in pixels, and targetX/targetY is the pixel
     * position that scares the boid.
     */
    public final void update(int dt, int viewX, int viewY, int[] obstacles, int targetX, int targetY) {
        if (this.visible) {
            this.obstacles = obstacles;
            this.wanderDelay -= dt;
            // Every 1000 units outside cooldown there is a 50% chance to toggle the surfaced
            // state.
            if (this.wanderDelay < 0 && this.cooldown <= 0) {
                this.wanderDelay = 1000;
                if (Math.abs(Level.random.nextInt()) % 2 == 0) {
                    this.toggleSurface();
                }
            }

            if (this.flocking != 0) {
                // cohesion: steer towards the centre of the flock
                int dxSum = 0;
                int dy = 0;
                int count = 0;

                for(int j = 0; j < this.flock.length; ++j) {
                    if (this.flock[j] != this) {
                        int otherX;
                        // Takes the shortest horizontal offset across the wrap seam: offsets
                        // beyond half the world width are corrected by one world width. In a
                        // 1000-pixel world, a neighbour at 950 seen from 50 counts as -100 pixels,
                        // not +900.
                        if ((otherX = this.flock[j].posX) - this.posX < -(this.worldWidth << 9)) {
                            dxSum += otherX + (this.worldWidth << 10) - this.posX;
                        } else if (otherX - this.posX > this.worldWidth << 9) {
                            dxSum += otherX - (this.worldWidth << 10) - this.posX;
                        } else {
                            dxSum += otherX - this.posX;
                        }

                        dy += this.flock[j].posY - this.posY;
                        ++count;
                    }
                }

                if (count > 0) {
                    // Adds 1/1024 of the average offset: an average offset of 100 pixels (102400)
                    // adds 100 to the velocity.
                    this.velX += dxSum / count * 1 >> 10;
                    this.velY += dy / count * 1 >> 10;
                }

                // alignment: match the average velocity of the flock
                int vxSum = 0;
                int vySum = 0;
                int velCount = 0;

                int other;
                for(other = 0; other < this.flock.length; ++other) {
                    if (this.flock[other] != this) {
                        vxSum += this.flock[other].velX;
                        vySum += this.flock[other].velY;
                        ++velCount;
                    }
                }

                if (velCount > 0) {
                    // Adds 20/1024 of the flock's average velocity.
                    this.velX += vxSum / velCount * 20 >> 10;
                    this.velY += vySum / velCount * 20 >> 10;
                }

                // separation: push away from neighbours that are too close
                int sepX = 0;
                int sepY = 0;

                for(other = 0; other < this.flock.length; ++other) {
                    if (this.flock[other] != this) {
                        int otherX = this.flock[other].posX;
                        int offX;
                        if (this.posX - otherX < -(this.worldWidth << 9)) {
                            offX = this.posX - (otherX - (this.worldWidth << 10));
                        } else if (this.posX - otherX > this.worldWidth << 9) {
                            offX = this.posX - (otherX + (this.worldWidth << 10));
                        } else {
                            offX = this.posX - otherX;
                        }

                        int offY = this.posY - this.flock[other].posY;
                        int distX = offX >> 10;
                        int distY = offY >> 10;
                        int distSq;
                        if ((distSq = distX * distX + distY * distY) < this.neighborRadiusSq) {
                            // push falls in integers from 10 at zero distance to 0 at the radius.
                            // With a radius squared of 400 and a neighbour 10 pixels away, push is
                            // 10*300/400 = 7, and the term adds 7 times the offset in pixels, here
                            // 70.
                            int push = 10 * (this.neighborRadiusSq - distSq) / this.neighborRadiusSq;
                            sepX += push * offX >> 10;
                            sepY += push * offY >> 10;
                        }
                    }
                }

                this.velX += sepX;
                this.velY += sepY;
            } else {
                // A new jitter in -63..63 per axis is drawn only when the timer runs out outside
                // cooldown; until then the same jitter is added on every step.
                if (this.wanderTimer < 0 && this.cooldown <= 0) {
                    this.wanderTimer = 4000 + Level.random.nextInt() % 3000;
                    this.jitterX = Level.random.nextInt() % 64;
                    this.jitterY = Level.random.nextInt() % 64;
                }

                this.velX += this.jitterX;
                this.velY += this.jitterY;
                this.wanderTimer -= dt;
            }

            // Within 32 pixels of the top, velY grows by 80/1024 of the gap, e.g. by 2560 at posY
            // 0. The bottom band works the same way, measured from the bottom limit for the
            // current surfaced state.
            if (this.posY < 32768) {
                this.velY += (32768 - this.posY) * 80 >> 10;
            } else {
                int bottom = this.worldHeight << 10;
                if (!this.surfaced) {
                    bottom -= this.depth;
                }

                if (this.posY > bottom - 32768) {
                    this.velY -= (this.posY - (bottom - 32768)) * 80 >> 10;
                }
            }

            if (this.cooldown > 0) {
                this.cooldown -= dt;
                int mode;
                // Hiding mode; mode may fall back to 0 below, which makes the flee branch run in
                // this same step.
                if ((mode = this.behavior) == 1) {
                    // hide behind the nearest obstacle
                    if (this.goalX < 0) {
                        if (this.surfaced) {
                            this.toggleSurface();
                        }

                        if (this.obstacles != null && this.obstacles[0] != -1 && !this.surfaced) {
                            int fishX = this.posX >> 10;
                            int fishY = this.posY >> 10;
                            int bestDist = 100000;

                            for(int i = 0; i < this.obstacles.length / 4 && this.obstacles[i * 4 + 0] != -1; ++i) {
                                int nx1 = this.obstacles[i * 4 + 0];
                                int ny1 = this.obstacles[i * 4 + 1];
                                int nx2 = this.obstacles[i * 4 + 2];
                                int ny2 = this.obstacles[i * 4 + 3];
                                int centerX = nx1 + (nx2 >> 1);
                                int centerY = this.worldHeight - (ny1 + (ny2 >> 1));
                                int dx;
                                // Wrap-aware horizontal offset in pixels, as in the flock code.
                                if ((dx = centerX - fishX) < -(this.worldWidth >> 1)) {
                                    dx = centerX - (fishX - this.worldWidth);
                                } else if (dx > this.worldWidth >> 1) {
                                    dx = centerX - (fishX + this.worldWidth);
                                }

                                int dist;
                                if ((dist = WaterWorld.approximateLength(dx, centerY - fishY)) < bestDist) {
                                    this.goalX = centerX;
                                    this.goalY = centerY;
                                    bestDist = dist;
                                }
                            }

                            // If even the nearest obstacle is farther than three quarters of the
                            // screen width (180 pixels on a 240-wide screen), drop the goal and
                            // flee instead.
                            if (bestDist > GameMIDlet.screenWidth * 3 >> 2) {
                                mode = 0;
                                this.goalX = -1;
                            }
                        } else {
                            // Flees instead when there are no obstacles or submerging was refused.
                            mode = 0;
                        }
                    }

                    if (this.goalX >= 0) {
                        int fishX = this.posX >> 10;
                        int fishY = this.posY >> 10;
                        int dx;
                        if ((dx = this.goalX - fishX) < -(this.worldWidth >> 1)) {
                            dx = this.goalX - (fishX - this.worldWidth);
                        } else if (dx > this.worldWidth >> 1) {
                            dx = this.goalX - (fishX + this.worldWidth);
                        }

                        int dy = this.goalY - fishY;
                        // Within 16 pixels the goal counts as reached, which lowers the speed cap
                        // and shortens the animation delay; steering toward it continues.
                        if (WaterWorld.approximateLength(dx, dy) < 16) {
                            this.reachedGoal = true;
                        }

                        // Steers 50 velocity units per pixel of offset; the speed cap below bounds
                        // the result.
                        this.velX += 50 * dx;
                        this.velY += 50 * dy;
                    }
                }

                if (mode == 0) {
                    // flee from the target while it is within 112 units
                    int fromX = targetX << 10;
                    int dx;
                    if (this.posX - fromX < -(this.worldWidth << 9)) {
                        dx = this.posX - (fromX - (this.worldWidth << 10));
                    } else if (this.posX - fromX > this.worldWidth << 9) {
                        dx = this.posX - (fromX + (this.worldWidth << 10));
                    } else {
                        dx = this.posX - fromX;
                    }

                    int dy = this.posY - (targetY << 10);
                    int distX = dx >> 10;
                    int distY = dy >> 10;
                    int distSq;
                    if ((distSq = distX * distX + distY * distY) < 12544) {
                        // strength runs from 50 next to the target down to 0 at 112 pixels. At 56
                        // pixels it is 50*9408/12544 = 37, so a 56-pixel horizontal offset gets a
                        // push of 37*56 + 1600 = 3672.
                        int strength = 50 * (12544 - distSq) / 12544;
                        int pushX;
                        // The constant 1600 ensures a horizontal kick away from the target even
                        // when the offset is tiny; a zero offset is pushed to the right.
                        if ((pushX = strength * dx >> 10) >= 0) {
                            pushX = pushX + 1600;
                        } else {
                            pushX -= 1600;
                        }

                        this.velX += pushX;
                        this.velY += strength * dy >> 10;
                    }
                }
            }

            this.turnTimer -= dt;
            // Runs once the 1000-unit timer has expired, so turnTimer is negative here.
            if (this.turnTimer < 0) {
                // chance to get scared grows with target proximity and movement
                int fromX = targetX << 10;
                int dx;
                if (this.posX - fromX < -(this.worldWidth << 9)) {
                    dx = this.posX - (fromX - (this.worldWidth << 10));
                } else if (this.posX - fromX > this.worldWidth << 9) {
                    dx = this.posX - (fromX + (this.worldWidth << 10));
                } else {
                    dx = this.posX - fromX;
                }

                int scare;
                int dist;
                // scare is closeness in percent weighted by weight: maxSpeed 100 and distance 40
                // give closeness 60, and weight 50 turns that into scare 30.
                if ((dist = WaterWorld.approximateLength(dx >> 10, (this.posY >> 10) - targetY)) < this.maxSpeed) {
                    int closeness = (this.maxSpeed - dist) * 100 / this.maxSpeed;
                    scare = closeness * this.weight / 100;
                } else {
                    scare = 0;
                }

                int moveX;
                if ((moveX = targetX - this.anchorX) < -(this.worldWidth >> 1)) {
                    moveX = targetX - (this.anchorX - this.worldWidth);
                } else if (moveX > this.worldWidth >> 1) {
                    moveX = targetX - (this.anchorX + this.worldWidth);
                }

                // moveRate is the target's movement since the last check as a percentage of a
                // reference distance. The reference uses 80/1024 pixels per elapsed unit on both
                // axes, where the elapsed time 1000 - turnTimer is just over 1000.
                int moveRate = WaterWorld.approximateLength(moveX, targetY - this.anchorY) * 100 / WaterWorld.approximateLength(80 * (1000 - this.turnTimer) >> 10, 80 * (1000 - this.turnTimer) >> 10);
                // Continuing the example, moveRate 100 and steerRate 80 give chance 30*80/100 =
                // 24, a 24% chance to start the cooldown unless the centre is inside an obstacle.
                int chance = scare * (moveRate * this.steerRate / 100) / 100;
                if (Math.abs(Level.random.nextInt()) % 100 < chance && !this.isBlocked(true)) {
                    this.startCooldown();
                }

                this.anchorX = targetX;
                this.anchorY = targetY;
                this.turnTimer = 1000;
            }

            // During cooldown the cap is boostForce while heading for the goal, and a quarter of
            // maxForce once it is reached.
            int speed = WaterWorld.approximateLength(this.velX, this.velY);
            int limit = this.maxForce;
            if (this.cooldown > 0) {
                if (this.reachedGoal) {
                    limit = this.maxForce >> 2;
                } else {
                    limit = this.boostForce;
                }
            }

            if (speed > limit) {
                // Scales both components by limit/speed in 10-bit fixed point: speed 16384 and
                // limit 8192 give scale 512, which halves the velocity.
                int scale = (limit << 10) / speed;
                this.velX = this.velX * scale >> 10;
                this.velY = this.velY * scale >> 10;
            }

            this.flipTimer -= dt;
            // Sign changes of velX are sampled only when no turn is running, and a change starts a
            // 500-unit turn. lastVelX is refreshed only here, so changes during a turn are
            // compared with the value from before it.
            if (this.flipTimer < 0) {
                if (this.velX >= 0 && this.lastVelX < 0) {
                    this.flipTimer = 500;
                    this.facingLeft = true;
                } else if (this.velX < 0 && this.lastVelX >= 0) {
                    this.flipTimer = 500;
                    this.facingLeft = false;
                }

                this.lastVelX = this.velX;
            }

            // Integrates with velocity * dt / 64; x then wraps into the world.
            this.posX += this.velX * dt >> 6;
            this.posY += this.velY * dt >> 6;
            if (this.posX < 0) {
                this.posX += this.worldWidth << 10;
            } else if (this.posX >= this.worldWidth << 10) {
                this.posX -= this.worldWidth << 10;
            }

            // Keeps the centre at least half a frame below the top, and half a frame (plus depth
            // when submerged) above the bottom.
            if (this.posY < this.frameHeight << 9) {
                this.posY = this.frameHeight << 9;
            } else {
                int maxY = this.worldHeight - (this.frameHeight >> 1) << 10;
                if (!this.surfaced) {
                    maxY -= this.depth;
                }

                if (this.posY > maxY) {
                    this.posY = maxY;
                }
            }

            // leave the scene once far enough outside the view
            int marginX = screenWidth;
            int marginY = screenHeight;
            // The band reaches one screen above and below the view. When the horizontal band
            // crosses the wrap seam it splits in two, and the boid is hidden only in the gap
            // between the pieces. In a 1000-pixel world with a 240-wide screen and viewX 100, the
            // band is 0..580 plus 860..1000, so the boid hides between 580 and 860.
            if (this.posY >= viewY - marginY << 10 && this.posY <= viewY + GameMIDlet.screenHeight + marginY << 10) {
                if (viewX - marginX < 0) {
                    if (this.posX < viewX - marginX + this.worldWidth << 10 && this.posX > viewX + GameMIDlet.screenWidth + marginX << 10) {
                        this.visible = false;
                    }
                } else if (viewX + GameMIDlet.screenWidth + marginX > this.worldWidth) {
                    if (this.posX < viewX - marginX << 10 && this.posX > viewX + GameMIDlet.screenWidth + marginX - this.worldWidth << 10) {
                        this.visible = false;
                    }
                } else if (this.posX < viewX - marginX << 10 || this.posX > viewX + GameMIDlet.screenWidth + marginX << 10) {
                    this.visible = false;
                }
            } else {
                this.visible = false;
            }

            this.frameTimer -= dt;
            if (this.frameTimer < 0) {
                // Cycles frame 1, 2, 1; the next change comes after longPauseDelay only while
                // cooling down without having reached the goal.
                this.frame = this.frame % 2 + 1;
                if (this.cooldown > 0) {
                    if (this.reachedGoal) {
                        this.frameTimer = this.pauseDelay;
                    } else {
                        this.frameTimer = this.longPauseDelay;
                    }
                } else {
                    this.frameTimer = this.pauseDelay;
                }
            }

        }
    }

    /**
     * Draws only in the pass where below equals surfaced, choosing a facing index from the turn
     * timer. It also moves posX by an eighth of the frame width whenever the index changes, so
     * drawing alters simulation state.
     */
    public final void draw(Graphics graphics, int wx, int wy, boolean below) {
        if (this.visible && (!below || this.surfaced) && (below || !this.surfaced)) {
            int frameIndex = 0;
            // During a turn the index follows the remaining time, e.g. flipTimer 250 gives 2; when
            // facingLeft it counts up toward 4, otherwise down toward 0.
            if (this.flipTimer >= 0) {
                int dv = this.flipTimer * 4 / 500;
                if (this.facingLeft) {
                    dv = 4 - dv;
                }

                frameIndex = dv;
            } else if (this.facingLeft) {
                frameIndex = 4;
            }

            // frameWidth << 7 is frameWidth / 8 pixels in fixed point; a higher index moves the
            // boid left, a lower one right.
            if (frameIndex > this.direction) {
                this.posX -= this.frameWidth << 7;
            } else if (frameIndex < this.direction) {
                this.posX += this.frameWidth << 7;
            }

            this.direction = frameIndex;
            this.drawAt(graphics, wx, wy, this.posX, this.posY, frameIndex, this.frame, 0, 0);
        }
    }

    /**
     * Draws at the fixed-point position x/y relative to the view corner wx/wy, plus a pixel
     * offset. frameIndex selects the pose, and frame is the animation image used by poses 0 and 4.
     */
    public final void drawAt(Graphics graphics, int wx, int wy, int x, int y, int frameIndex, int frame, int offsetX, int offsetY) {
        int drawX;
        // Shifts the draw position by one world width when the view straddles the wrap seam, so a
        // boid near x 0 still appears past the world's right end, and the reverse.
        if (wx + GameMIDlet.screenWidth - this.worldWidth > (drawX = x >> 10) - (this.frameWidth >> 1)) {
            drawX += this.worldWidth;
        }

        if (wx + this.worldWidth < drawX + (this.frameWidth >> 1)) {
            drawX -= this.worldWidth;
        }

        drawX -= wx;
        int drawY = (y >> 10) - wy;
        drawX += offsetX;
        drawY += offsetY;
        int sx1;
        if ((sx1 = drawX - this.frameWidth >> 1) + this.frameWidth > 0 && sx1 < GameMIDlet.screenWidth) {
            int sy1;
            if ((sy1 = drawY - this.frameHeight >> 1) + this.frameHeight > 0 && sy1 < GameMIDlet.screenHeight) {
                // Poses 0 and 4 layer base image 0 under the animation frame, with 4 mirrored;
                // poses 1 to 3 each draw a single image, 3 being pose 1 mirrored.
                switch(frameIndex) {
                    case 0:
                        this.drawFrame(graphics, drawX, drawY, 0, false);
                        this.drawFrame(graphics, drawX, drawY, frame, false);
                        break;
                    case 1:
                        this.drawFrame(graphics, drawX, drawY, 3, false);
                        break;
                    case 2:
                        this.drawFrame(graphics, drawX, drawY, 4, false);
                        break;
                    case 3:
                        this.drawFrame(graphics, drawX, drawY, 3, true);
                        break;
                    case 4:
                        this.drawFrame(graphics, drawX, drawY, 0, true);
                        this.drawFrame(graphics, drawX, drawY, frame, true);
                }

            }
        }
    }

    /**
     * Maps kind to a species and variant, then looks images up by computed keys; with a null
     * Graphics it only records frameWidth and frameHeight. Kinds below 18 come in pairs, so kind 5
     * is species 2 variant 1, while from 18 on each kind is species kind - 9 with variant 0.
     */
    private void drawFrame(Graphics graphics, int x, int y, int frame, boolean flip) {
        int species = this.kind;
        int variant = 0;
        if (species >= 18) {
            species -= 9;
        } else {
            variant = species & 1;
            species >>= 1;
        }

        int imageBase;
        WaterWorld.getImage(imageBase = (species << 1) - 2147483541);
        if (graphics == null) {
            Image bodyImage = (Image)WaterWorld.getImage(imageBase + 1111 + 69096 * variant);
            // Frame width is the widths of images 0 and 1 added together; frame height is that of
            // image 1.
            this.frameWidth = ((Image)WaterWorld.getImage(imageBase + 0 + 69096 * variant)).getWidth() + bodyImage.getWidth();
            this.frameHeight = bodyImage.getHeight();
        } else {
            Image bodyImage;
            int[] pos;
            // The mirrored image uses key 8 - frame, so frame 3 becomes 5. Each image has an int
            // pair at a related key giving the pixel offset added to x and y; anchor 20 is TOP |
            // LEFT.
            if (flip) {
                bodyImage = (Image)WaterWorld.getImage(imageBase + 1111 * (8 - frame) + 69096 * variant);
                pos = (int[])WaterWorld.getImage(imageBase + 1111 * (8 - frame) + 69096 * variant + 3141591);
                graphics.drawImage(bodyImage, x + pos[0], y + pos[1], 20);
            } else {
                bodyImage = (Image)WaterWorld.getImage(imageBase + 1111 * frame + 69096 * variant);
                pos = (int[])WaterWorld.getImage(imageBase + 1111 * frame + 69096 * variant + 3141591);
                graphics.drawImage(bodyImage, x + pos[0], y + pos[1], 20);
            }
        }

    }

    /**
     * Starts the flee or hide period for this boid, or for every flock member including itself
     * when flocking. A member already cooling down keeps its current goal and only has its timer
     * restarted.
     */
    public final void startCooldown() {
        if (this.flocking == 0) {
            if (this.cooldown <= 0) {
                this.reachedGoal = false;
                this.goalX = -1;
            }

            this.cooldown = this.cooldownTime;
        } else {
            for(int i = 0; i < this.flock.length; ++i) {
                if (this.flock[i].cooldown <= 0) {
                    this.flock[i].reachedGoal = false;
                    this.flock[i].goalX = -1;
                }

                this.flock[i].cooldown = this.cooldownTime;
            }
        }

    }

    /**
     * Does nothing if the frame box overlaps an obstacle. Submerging is allowed only when the
     * centre already lies within the raised bottom limit, so the boid is never left past its new
     * clamp; surfacing always succeeds.
     */
    private void toggleSurface() {
        if (!this.isBlocked(false)) {
            if (this.surfaced) {
                int limitY = (this.worldHeight - (this.frameHeight >> 1) << 10) - this.depth;
                if (this.posY < limitY) {
                    this.surfaced = false;
                }
            } else {
                this.surfaced = true;
            }

        }
    }
}
