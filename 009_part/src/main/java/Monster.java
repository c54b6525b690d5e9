/*
 * Drives one map enemy through three states kept in state. In state 0 it plays a spawn animation
 * from the shared spare sprites, then marks its cell and reveals the area around it. In state 1 it
 * walks cell by cell toward neighbours that isSolid accepts, and in state 2 it plays a death
 * animation and then removes itself from the shared enemy list. Type 0 turns by a fixed priority
 * of neighbours, while type 1 steers toward the player's coordinates, half the time with a coin
 * flip. All monsters share the static game reference, which must be filled before update, draw or
 * any query runs.
 */
import javax.microedition.lcdui.Graphics;

public class Monster {
	
	/**
	 * Frame tables are indexed first by type, so type must be 0 or 1 or the constructor fails.
	 * Each entry is an index into the sprite array that draw picks. Each direction has its own
	 * array object, which lets update detect a turn by comparing references.
	 */
	public static final byte[][] upFrames = {{6, 7},{6, 7}};
	public static final byte[][] downFrames = {{4, 5},{4, 5}};
	public static final byte[][] leftFrames = {{0, 1},{0, 1}};
	public static final byte[][] rightFrames = {{2, 3},{2, 3}};
	public static final byte[][] deadFrames = {{8, 9, 10},{8, 9}};
	
	public static GameCanvas game;
	
	public static void setGame(GameCanvas g) {
		game = g;
	}
	
	/**
	 * Current animation row, always one of the static tables above; frameIndex indexes into it.
	 */
	public byte[] frames;
	public byte speed,frameIndex,state,type;
	// Direction codes: 1 up, 2 left, 5 right, 6 down, -1 none
	public int direction;
	/**
	 * stateTime times the flashing, spawn and death phases; frameTime times the 200 ms walking
	 * frame steps.
	 */
	public long stateTime, frameTime;
	/**
	 * Top-left corner in map pixels, x then y; dividing by TILE_SIZE gives the cell.
	 */
	public int[] position = new int[2];
	public boolean visible, flashing = false;
		
	/**
	 * Starts in the walking state with no direction, so the first update picks one at once; type 1
	 * also starts flashing.
	 */
	public Monster(int xpos, int ypos, byte type) {
		position[0] = xpos;
		position[1] = ypos;
		this.type = type;
		state = 1;
		frameIndex = 0;
		frames = downFrames[type];
		speed = 1;
		direction = -1;
		if (type == 1) {
			flashing = true;
		}
		stateTime = frameTime = System.currentTimeMillis();
	}
	
	public void update(int playerX, int playerY) {
		// visible flips on every update for the first 1500 ms, so the blink rate follows the
		// update rate; after that it stays on.
		if (flashing) {
			if (System.currentTimeMillis() - stateTime >= 1500) {
				visible = true;
				flashing = false;
				stateTime = System.currentTimeMillis();
			} else {
				visible = !visible;
			}
		}
		
  		switch (state) {
			case 0:
			// Spawn animation: one step per 1000/length ms, so the whole sequence takes about a
			// second whatever the number of spare sprites. For example, 4 sprites give 250 ms per
			// step.
			if (System.currentTimeMillis() - stateTime >= 1000/game.spareSprites.length) {
				frameIndex++;
				if (frameIndex >= game.spareSprites.length) {
					GameCanvas.noopB(1, 1);
					state++;
					frameIndex = 0;
					// After the last step the monster switches to walking and marks the cell it
					// stands on with tile 1 before revealing around it.
					int sx = position[0]/game.TILE_SIZE;
					int sy = position[1]/game.TILE_SIZE;
					game.setTile((byte)1, sx, sy);
					game.revealAround(sx, sy);
				}
				stateTime = System.currentTimeMillis();
			}
			break;
			case 1:
			switch (type) {
				case 0: {
					// Type 0 picks a new direction only when it stands exactly on a cell boundary
					// along the axis it moves; between cells it keeps going. This works only while
					// speed divides TILE_SIZE, or the boundary check would never match.
					switch (direction) {
						case -1:
						int tx = position[0]/game.TILE_SIZE;
						int ty = position[1]/game.TILE_SIZE;
						// With no direction yet it uses the same rules as moving up.
						if (isSolid(tx, ty - 1) && !(isSolid(tx + 1, ty))) direction = 1;
						else if (isSolid(tx + 1, ty) && !(isSolid(tx, ty + 1) && isSolid(tx + 1, ty + 1))) direction = 5;
						else if (isSolid(tx - 1, ty) && !(isSolid(tx, ty - 1) && isSolid(tx - 1, ty - 1))) direction = 2;
						else if (isSolid(tx, ty + 1)) direction = 6;
						else direction = -1;
						break;
						case 1: {
						if (position[1]%game.TILE_SIZE != 0) break;
						int x = position[0]/game.TILE_SIZE;
						int y = position[1]/game.TILE_SIZE;
						// Moving up: keep going while the cell above passes and the cell to the
						// right (a quarter turn clockwise) does not. Otherwise turn right unless
						// the cells below and below-right both pass, else turn left unless the
						// cells above and above-left both pass, else go back down, else stop.
						if (isSolid(x, y - 1) && !(isSolid(x + 1, y))) direction = 1;
						else if (isSolid(x + 1, y) && !(isSolid(x, y + 1) && isSolid(x + 1, y + 1))) direction = 5;
						else if (isSolid(x - 1, y) && !(isSolid(x, y - 1) && isSolid(x - 1, y - 1))) direction = 2;
						else if (isSolid(x, y + 1)) direction = 6;
						else direction = -1;
						break;
					}
						case 5: {
						if (position[0]%game.TILE_SIZE != 0) break;
						int x = position[0]/game.TILE_SIZE;
						int y = position[1]/game.TILE_SIZE;
						// Right, down and left follow the same pattern rotated: keep straight
						// while the clockwise neighbour is closed, then try the two turns, then
						// reverse.
						if (isSolid(x+ 1, y) && !(isSolid(x, y + 1))) direction = 5;
						else if (isSolid(x, y + 1) && !(isSolid(x - 1, y) && isSolid(x - 1, y + 1))) direction = 6;
						else if (isSolid(x, y - 1) && !(isSolid(x + 1, y) && isSolid(x + 1, y - 1))) direction = 1;
						else if (isSolid(x - 1, y)) direction = 2;
						else direction = -1;
						break;
					}
						case 6: {
						if (position[1]%game.TILE_SIZE != 0) break;
						int x = position[0]/game.TILE_SIZE;
						int y = position[1]/game.TILE_SIZE;
						if (isSolid(x, y + 1) && !(isSolid(x - 1, y))) direction = 6;
						else if (isSolid(x - 1, y) && !(isSolid(x, y - 1) && isSolid(x - 1, y - 1))) direction = 2;
						else if (isSolid(x + 1, y) && !(isSolid(x, y + 1) && isSolid(x + 1, y + 1))) direction = 5;
						else if (isSolid(x, y - 1)) direction = 1;
						else direction = -1;
						break;
					}
						case 2: {
						if (position[0]%game.TILE_SIZE != 0) break;
						int x = position[0]/game.TILE_SIZE;
						int y = position[1]/game.TILE_SIZE;
						if (isSolid(x - 1, y) && !(isSolid(x, y - 1))) direction = 2;
						else if (isSolid(x, y - 1) && !(isSolid(x + 1, y) && isSolid(x + 1, y - 1))) direction = 1;
						else if (isSolid(x, y + 1) && !(isSolid(x - 1, y) && isSolid(x - 1, y + 1))) direction = 6;
						else if (isSolid(x + 1, y)) direction = 5;
						else direction = -1;
						break;
					}
					}
					break;
				}
				case 1: {
					// random is always true here, so each aligned decision takes the coin-flip
					// branch when the next random number is even, about half the time.
					boolean random = true;
					switch (direction) {
						case -1:
						int tx = position[0]/game.TILE_SIZE;
						int ty = position[1]/game.TILE_SIZE;
						// With no direction, it takes the first passable neighbour in the order
						// up, down, left, right.
						if (isSolid(tx, ty - 1)) direction = 1;
						else if (isSolid(tx, ty + 1)) direction = 6;
						else if (isSolid(tx - 1, ty)) direction = 2;
						else if (isSolid(tx + 1, ty)) direction = 5;
						else direction = -1;
						break;
						case 1: {
						if (position[1]%game.TILE_SIZE != 0) break;
						int x = position[0]/game.TILE_SIZE;
						int y = position[1]/game.TILE_SIZE;
						// Moving up, only the horizontal offset to the player matters; for
						// example, dx = 40 with the right cell open turns right. In the coin-flip
						// branch it keeps climbing if the player is above and the way is open.
						// Otherwise it tries the side toward the player, then the other side, and
						// reverses only when the cell ahead is closed.
						int dx = playerX - position[0];
						if (random && Math.abs(game.random.nextInt())%2 == 0) {
							if ((playerY - position[1] < 0) && isSolid(x, y - 1)) break;
							if (dx > 0) {
								if (isSolid(x + 1, y)) direction = 5;
								else if (isSolid(x - 1, y)) direction = 2;
								else if (!isSolid(x, y - 1)) {
									if (isSolid(x, y + 1)) direction = 6;
									else direction = -1;
								}
							} else {
								if (isSolid(x - 1, y)) direction = 2;
								else if (isSolid(x + 1, y)) direction = 5;
								else if (!isSolid(x, y - 1)) {
									if (isSolid(x, y + 1)) direction = 6;
									else direction = -1;
								}
							}
						} else if (dx > 0) {
							if (isSolid(x + 1, y)) direction = 5;
							else if (!isSolid(x, y - 1)) {
								if (isSolid(x - 1, y)) direction = 2;
								else if (isSolid(x, y + 1)) direction = 6;
								else direction = -1;
							}
						} else if (dx < 0) {
							if (isSolid(x - 1, y)) direction = 2;
							else if (!isSolid(x, y - 1)) {
								if (isSolid(x + 1, y)) direction = 5;
								else if (isSolid(x, y + 1)) direction = 6;
								else direction = -1;
							}
						} else if (!isSolid(x, y - 1)) {
							if (isSolid(x - 1, y)) direction = 2;
							else if (isSolid(x + 1, y)) direction = 5;
							else if (isSolid(x, y + 1)) direction = 6;
							else direction = -1;
						}
						break;
					}
						case 5: {
						if (position[0]%game.TILE_SIZE != 0) break;
						int x = position[0]/game.TILE_SIZE;
						int y = position[1]/game.TILE_SIZE;
						// The other three headings mirror the upward case, using dy when moving
						// sideways and the cell ahead in the current heading.
						int dy = playerY - position[1];
						if (random && Math.abs(game.random.nextInt())%2 == 0) {
							if ((playerX - position[0] > 0) && isSolid(x + 1, y)) break;
							if (dy > 0) {
								if (isSolid(x, y + 1)) direction = 6;
								else if (isSolid(x, y - 1)) direction = 1;
								else if (!isSolid(x + 1, y)) {
									if (isSolid(x - 1, y)) direction = 2;
									else direction = -1;
								}
							} else {
								if (isSolid(x, y - 1)) direction = 1;
								else if (isSolid(x, y + 1)) direction = 6;
								else if (!isSolid(x + 1, y)) {
									if (isSolid(x - 1, y)) direction = 2;
									else direction = -1;
								}
							}
						} else if (dy > 0) {
							if (isSolid(x, y + 1)) direction = 6;
							else if (!isSolid(x + 1, y)) {
								if (isSolid(x, y - 1)) direction = 1;
								else if (isSolid(x - 1, y)) direction = 2;
								else direction = -1;
							}
						} else if (dy < 0) {
							if (isSolid(x, y - 1)) direction = 1;
							else if (!isSolid(x + 1, y)) {
								if (isSolid(x, y + 1)) direction = 6;
								else if (isSolid(x - 1, y)) direction = 2;
								else direction = -1;
							}
						} else if (!isSolid(x + 1, y)) {
							if (isSolid(x, y - 1)) direction = 1;
							else if (isSolid(x, y + 1)) direction = 6;
							else if (isSolid(x - 1, y)) direction = 2;
							else direction = -1;
						}
						break;
					}
						case 6: {
						if (position[1]%game.TILE_SIZE != 0) break;
						int x = position[0]/game.TILE_SIZE;
						int y = position[1]/game.TILE_SIZE;
						int dx = playerX - position[0];
						if (random && Math.abs(game.random.nextInt())%2 == 0) {
							if ((playerY - position[1] > 0) && isSolid(x, y + 1)) break;
							if (dx > 0) {
								if (isSolid(x + 1, y)) direction = 5;
								else if (isSolid(x - 1, y)) direction = 2;
								else if (!isSolid(x, y + 1)) {
									if (isSolid(x, y - 1)) direction = 1;
									else direction = -1;
								}
							} else {
								if (isSolid(x - 1, y)) direction = 2;
								else if (isSolid(x + 1, y)) direction = 5;
								else if (!isSolid(x, y + 1)) {
									if (isSolid(x, y - 1)) direction = 1;
									else direction = -1;
								}
							}
						} else if (dx > 0) {
							if (isSolid(x + 1, y)) direction = 5;
							else if (!isSolid(x, y + 1)) {
								if (isSolid(x - 1, y)) direction = 2;
								else if (isSolid(x, y - 1)) direction = 1;
								else direction = -1;
							}
						} else if (dx < 0) {
							if (isSolid(x - 1, y)) direction = 2;
							else if (!isSolid(x, y + 1)) {
								if (isSolid(x + 1, y)) direction = 5;
								else if (isSolid(x, y - 1)) direction = 1;
								else direction = -1;
							}
						} else if (!isSolid(x, y + 1)) {
							if (isSolid(x - 1, y)) direction = 2;
							else if (isSolid(x + 1, y)) direction = 5;
							else if (isSolid(x, y - 1)) direction = 1;
							else direction = -1;
						}
						break;
					}
						case 2: {
						if (position[0]%game.TILE_SIZE != 0) break;
						int x = position[0]/game.TILE_SIZE;
						int y = position[1]/game.TILE_SIZE;
						int dy = playerY - position[1];
						if (random && Math.abs(game.random.nextInt())%2 == 0) {
							if ((playerX - position[0] < 0) && isSolid(x - 1, y)) break;
							if (dy > 0) {
								if (isSolid(x, y + 1)) direction = 6;
								else if (isSolid(x, y - 1)) direction = 1;
								else if (!isSolid(x - 1, y)) {
									if (isSolid(x + 1, y)) direction = 5;
									else direction = -1;
								}
							} else {
								if (isSolid(x, y - 1)) direction = 1;
								else if (isSolid(x, y + 1)) direction = 6;
								else if (!isSolid(x - 1, y)) {
									if (isSolid(x + 1, y)) direction = 5;
									else direction = -1;
								}
							}
						} else if (dy > 0) {
							if (isSolid(x, y + 1)) direction = 6;
							else if (!isSolid(x - 1, y)) {
								if (isSolid(x, y - 1)) direction = 1;
								else if (isSolid(x + 1, y)) direction = 5;
								else direction = -1;
							}
						} else if (dy < 0) {
							if (isSolid(x, y - 1)) direction = 1;
							else if (!isSolid(x - 1, y)) {
								if (isSolid(x, y + 1)) direction = 6;
								else if (isSolid(x + 1, y)) direction = 5;
								else direction = -1;
							}
						} else if (!isSolid(x - 1, y)) {
							if (isSolid(x, y - 1)) direction = 1;
							else if (isSolid(x, y + 1)) direction = 6;
							else if (isSolid(x + 1, y)) direction = 5;
							else direction = -1;
						}
						break;
					}
					}
					break;
				}
			}
			// Starts from the current row, so standing still (-1) keeps the last facing while the
			// frame loop continues.
			byte[] frames = this.frames;
			switch (direction) {
				case -1:
				break;
				case 1:
				// Moves speed pixels per update; at speed 1 the position passes every pixel, so
				// the cell-boundary checks above always fire.
				position[1] -= speed;
				frames = upFrames[type];
				break;
				case 6:
				position[1] += speed;
				frames = downFrames[type];
				break;
				case 2:
				position[0] -= speed;
				frames = leftFrames[type];
				break;
				case 5:
				position[0] += speed;
				frames = rightFrames[type];
				break;
			}
			
			// A different row object means a turn, which restarts the animation from its first
			// frame; otherwise frames step every 200 ms and wrap.
			if (frames != this.frames) {
				frameIndex = 0;
				this.frames = frames;
			} else if (System.currentTimeMillis() - frameTime >= 200) {
				frameIndex++;
				if (frameIndex >= frames.length) frameIndex = 0;
				frameTime = System.currentTimeMillis();
			}
			break;
			case 2: {
			// Type 1 loops its two death frames every 200 ms for 3000 ms, then leaves the enemy
			// list and clears game.hero.
			if (type == 1) {
				if (System.currentTimeMillis() - stateTime >= 3000) {
					game.enemies.removeElement(this);
					game.hero = null;
				} else if (System.currentTimeMillis() - frameTime >= 200) {
					frameIndex++;
					if (frameIndex >= deadFrames[type].length) frameIndex = 0;
					frameTime = System.currentTimeMillis();
				}
			} else if (System.currentTimeMillis() - stateTime >= 1000/deadFrames.length) {
				frameIndex++;
				if (frameIndex >= deadFrames[type].length) game.enemies.removeElement(this);
				stateTime = System.currentTimeMillis();
			}
			break;
		}
		}
	}
	
	/**
	 * Switches to the death row from its first frame and restarts stateTime, which the death
	 * timing in update measures from.
	 */
	public void die() {
		state = 2;
		frames = deadFrames[type];
		frameIndex = 0;
		stateTime = System.currentTimeMillis();
		GameCanvas.noopB(4, 1);
	}
	
	/**
	 * True only while walking and while game.playerState is 0, when the two TILE_SIZE squares
	 * overlap. Edges are strict, so squares that only touch do not count: with TILE_SIZE 16, a
	 * monster at x 16 and the player at x 32 do not collide.
	 */
	public boolean collidesWithPlayer() {
		return (state == 1 && game.playerState == 0 && position[1] < game.playerPos[1] + game.TILE_SIZE && position[1] + game.TILE_SIZE > game.playerPos[1] && position[0] < game.playerPos[0] + game.TILE_SIZE && position[0] + game.TILE_SIZE > game.playerPos[0]);
	}
		
	/**
	 * Returns the first entry of game.hazards whose pixel point lies strictly within one tile of
	 * the monster's corner on both axes, or null if none does or the monster is not walking.
	 */
	public Walker findNearbyBlock() {
		if (state != 1) return null;
		int yUpper = position[1] - game.TILE_SIZE;
		int yLower = position[1] + game.TILE_SIZE;
		int xUpper = position[0] - game.TILE_SIZE;
		int xLower = position[0] + game.TILE_SIZE;
		
		for (int i = 0; i < game.hazards.size(); i++) {
			Walker w = (Walker)game.hazards.elementAt(i);
			if (yUpper < w.pixelY && yLower > w.pixelY && xUpper < w.pixelX && xLower > w.pixelX) return w;
		}
		
		return null;
	}
	
	public void draw(Graphics g) {
		// Map pixels plus the map's screen offset give screen pixels; anything wholly outside the
		// view is skipped.
		int drawX = position[0] + game.mapScreenX;
		int drawY = position[1] + game.mapScreenY;
		
		if (drawX >= game.viewWidth || drawX + game.TILE_SIZE <= 0) return;
		if (drawY >= game.viewHeight || drawY + game.TILE_SIZE <= 0) return;
		
		// Type 1 always draws from partnerFrames whatever its state; other types choose the sprite
		// set by state, with the death row drawn from enemyFrames.
		if (type == 1) game.partnerFrames[frames[frameIndex]].draw(g, drawX, drawY);
		else if (state == 1) game.enemyFrames[frames[frameIndex]].draw(g, drawX, drawY);
		else if (state == 0) game.spareSprites[frames[frameIndex]].draw(g, drawX, drawY);
		else if (state == 2) game.enemyFrames[frames[frameIndex]].draw(g, drawX, drawY);
	}
	
	/**
	 * True for a cell that has tile flag 1 or holds tile 26. Cells outside the map return false,
	 * so movement never leaves it; the map array is indexed [x][y].
	 */
	public boolean isSolid(int sx, int sy) {
		if (sx < 0 || sy < 0 || sx >= game.mapWidth || sy >= game.mapHeight) return false;
		return (game.hasTileFlag((byte)1, sx, sy) || game.mapTiles[sx][sy] == 26);
	}
}
