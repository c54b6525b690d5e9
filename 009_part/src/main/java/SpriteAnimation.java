/**
 * Advances frame every 150 ms; when frame reaches map.pickupFrames.length it wraps to 0 and the
 * object removes itself from map.pushedBlocks, so setMap must be called first.
 */
public class SpriteAnimation {
	public static GameCanvas map;
	
	public int x, y;
	
	public byte frame = 0;
	
	public long lastTime;
	
	public SpriteAnimation(int x, int y) {
		this.x=x;
		this.y=y;
		lastTime = System.currentTimeMillis();
	}
	public static void setMap(GameCanvas m) {
		map = m;
	}
	public void animate() {
		if (System.currentTimeMillis() - lastTime >= 150) {
			frame++;
			if (frame >= map.pickupFrames.length) {
				frame = 0;
				map.pushedBlocks.removeElement(this);
			}
			
			lastTime = System.currentTimeMillis();
		}
	}
}
