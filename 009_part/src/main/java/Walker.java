/**
 * Spreads across the tile map in 8-pixel half steps to the left (2), right (5) or down (6),
 * registering each Walker in map.hazards. At each whole tile, move restores the saved tile and
 * picks the next step with canPlace. It marks the current tile 1 and the next tile 27, and spawns
 * new walkers above through tryPlace. setMap must run before any Walker is built.
 */
public class Walker {

	public static GameCanvas map;
	
	public int pixelX;
	public int pixelY;
	
	public int direction;
	
	public byte tileType;
	
	public int delay = 0;
	
	public Walker(int x, int y, int dir) {
		pixelX = x*16;
		pixelY = y*16;
		
		direction = dir;
		
		// The tile under the walker is saved before being overwritten, so move can write it back
		// later.
		tileType = map.mapTiles[x][y];
		map.setTile((byte) 1, x, y);
		
		map.hazards.addElement(this);
		
		// take the neighbouring tile in the walking direction and spread to the tiles above
		switch(dir) {
		case 2:
			map.setTile((byte) 1, x,y);
			map.setTile((byte) 27, (x-1), y);
			tryPlace(x+1,y-1, 2);
			// The half step leaves pixelX off the 16 grid; for example x 3 gives 40, the next move
			// only goes to 32, and only then is the tile logic rerun.
			pixelX -= 8;
			break;
		case 5:
			map.setTile((byte) 1, x,y);
			map.setTile((byte) 27, (x+1), y);
			tryPlace(x-1,y-1, 5);
			pixelX += 8;
			break;
		case 6:
			map.setTile((byte) 1, x,y);
			map.setTile((byte) 27, x, (y+1));
			tryPlace(x,y-1, 6);
			tryPlace(x-1,y-1, 5);
			tryPlace(x+1,y-1, 2);
			pixelY += 8;
			break;
		}
	}
	public static void setMap(GameCanvas m) {
		map = m;
	}
	
	/**
	 * Needs flag 3 at the target. A sideways move also needs flag 4 below the target and flag 1
	 * beside it and diagonally below in that direction. A downward move needs only flag 1 below.
	 * Any other dir gives false.
	 */
	public static boolean canPlace(int newX, int newY, int dir) {
		if (!map.hasTileFlag((byte) 3,newX,newY)) {
			return false;
		}
		switch(dir) {
		case 2: // to the left
			// tileFlags[26][1] stays true only after a successful sideways check, and any check
			// with dir 2, 5 or 6 resets it first.
			map.tileFlags[26][1] = false;
			if (map.hasTileFlag((byte) 4,newX,newY+1) &&
					map.hasTileFlag((byte) 1,newX-1,newY) &&
					map.hasTileFlag((byte) 1,newX-1,newY+1)) {
				map.tileFlags[26][1] = true;
				return true;
			}
			break;
		case 5: // to the right
			map.tileFlags[26][1] = false;
			if (map.hasTileFlag((byte) 4,newX,newY+1) &&
					map.hasTileFlag((byte) 1,newX+1,newY) &&
					map.hasTileFlag((byte) 1,newX+1,newY+1)) {
				map.tileFlags[26][1] = true;
				return true;
			}
			break;
		case 6:
			map.tileFlags[26][1] = false;
			if (map.hasTileFlag((byte) 1,newX,newY+1))
				return true; 
		}
		return false;
	}
	public static boolean tryPlace(int x, int y, int dir) {
		if (canPlace(x,y,dir)) {
			new Walker(x,y,dir);
			return true;
		}
		return false;
	}
	/**
	 * Two calls cross one tile. When aligned, a sideways walker prefers falling, then going
	 * straight on, then reversing, and otherwise leaves hazards.
	 */
	public void move() {
		switch(direction){
		case 2: // left
			if (pixelX%16 == 0) {
				int x = pixelX/16;
				int y = pixelY/16;
				if (map.hasTileFlag((byte) 1, x+1,y))
					map.setTile((byte) 1, x+1, y);
				// Every branch below except removal overwrites this with 1, so a walker that stops
				// leaves tileType in place.
				map.setTile(tileType, x, y);
				tryPlace(x+1, y-1, 6);
				if (map.hasTileFlag((byte) 1, x, y+1)) {
					map.setTile((byte) 1, x, y);
					map.setTile((byte) 27, x, y+1);
					direction = 6;
					tryPlace(x,y-1,6);
					tryPlace(x-1,y-1, 5);
					tryPlace(x+1,y-1,2);
					pixelY += 8;
				}
				else if (canPlace(x,y,2)) {
					map.setTile((byte) 1, x, y);
					map.setTile((byte) 27, x-1, y);
					pixelX-= 8;
					tryPlace(x+1, y-1, 2);
				}
				else if (canPlace(x,y,5)) {
					map.setTile((byte) 1, x, y);
					map.setTile((byte) 27, x+1, y);
					direction = 5;
					tryPlace(x-1,y-1,5);
					pixelX+=8;
				}
				else {
					map.hazards.removeElement(this);
				}
			}
			else {
				pixelX-= 8;
				
			}
			break;
		case 5: // right
			if (pixelX%16 == 0) {
				int x = pixelX/16;
				int y = pixelY/16;
				if (map.hasTileFlag((byte) 1, x-1,y))
					map.setTile((byte) 1, x-1, y);
				map.setTile(tileType, x, y);
				tryPlace(x-1, y-1, 6);
				if (map.hasTileFlag((byte) 1, x, y+1)) {
					map.setTile((byte) 1, x, y);
					map.setTile((byte) 27, x, y+1);
					direction = 6;
					tryPlace(x,y-1,6);
					tryPlace(x-1, y-1, 5);
					tryPlace(x+1, y-1, 2);
					pixelY += 8;
				}
				else if (canPlace(x,y,5)) {
					map.setTile((byte) 1, x, y);
					map.setTile((byte) 27, x+1, y);
					tryPlace(x-1, y-1, 5);
					pixelX+= 8;
				}
				else if (canPlace(x,y,2)) {
					map.setTile((byte) 1, x, y);
					map.setTile((byte) 27, x-1, y);
					direction = 2;
					tryPlace(x+1,y-1,2);
					pixelX-=8;
				}
				else {
					map.hazards.removeElement(this);
				}
			}
			else {
				pixelX+= 8;
				
			}
			break;
		case 6: // down
			if (pixelY%16 == 0) {
				int x = pixelX/16;
				int y = pixelY/16;
				if (map.hasTileFlag((byte) 1, x,y-1))
					map.setTile((byte) 1, x, y-1);
				map.setTile(tileType, x, y);
				// Falling continues while the tile below carries flag 1 or is tile 26; otherwise
				// the walker tries right, then left.
				if (!map.hasTileFlag((byte) 1, x, y+1) && map.mapTiles[x][y+1] != 26) {
					if (canPlace(x,y,5)) {
						map.setTile((byte) 1, x, y);
						map.setTile((byte) 27, x+1, y);
						direction = 5;
						tryPlace(x-1,y-1,5);
						pixelX += 8;
					}
					else if (canPlace(x,y,2)) {
						map.setTile((byte) 1, x, y);
						map.setTile((byte) 27, x-1, y);
						direction = 2;
						tryPlace(x+1,y-1,2);
						pixelX-= 8;
					}
					else {
						map.hazards.removeElement(this);
					}
				}
				else {
					map.setTile((byte) 1, x, y);
					map.setTile((byte) 27, x, y+1);
					tryPlace(x,y-1,6);
					tryPlace(x-1,y-1, 5);
					tryPlace(x+1,y-1,2);
					pixelY += 8;
				}
			}
			else {
				pixelY+= 8;
			}
			break;
		}
	}
	public boolean isOnScreen() {
		// Edges that only touch do not count; for example pixelX 32 and player x 48 fail because
		// 48 > 48 is false.
		if (map.playerState == 0 &&
				pixelY < map.playerPos[1] + 16 && pixelY + 16 > map.playerPos[1] &&
				pixelX < map.playerPos[0] + 16 && pixelX + 16 > map.playerPos[0]) {
			return true;
		}
		return false;
	}
}
