/*
 * Holds one collectible placed in map pixels that animates on the game clock and applies its
 * effect once the player's tile square overlaps it.
 */
import javax.microedition.lcdui.Graphics;

public class Pickup {
	
	/**
	 * Shared by all pickups and read by the constructor, so it must be set before any pickup is
	 * created.
	 */
	public static GameCanvas game;

	public Sprite[] frames;
	public byte kind;
	public int posX;
	public int posY;
	public int frameCount;
	public int frameIndex;
	public boolean active = true;
	public long lastFrameTime;
	
	public Pickup(int x, int y, byte kind, Sprite[] frames) {
		this.posX = x;
		this.posY = y;
		this.kind = kind;
		this.frameCount = frames.length;
		this.frames = frames;
		this.frameIndex = 0;
		this.lastFrameTime = game.gameTime;
	}
	
	public void update() {
		// Uses the same strict square overlap as the monsters. Kind 1 adds ammo, kind 2 adds a
		// life and asks for a repaint, and any other kind only spawns the animation at this
		// position.
		if (posX < game.playerPos[0] + game.TILE_SIZE && posX + game.TILE_SIZE > game.playerPos[0] && posY < game.playerPos[1] + game.TILE_SIZE && posY + game.TILE_SIZE > game.playerPos[1]) {
			active = false;
			switch (kind) {
				case 1:
				game.ammoCount++;
				GameCanvas.noopB(9, 1);
				break;
				case 2:
				game.lives++;
				game.needsRepaint = true;
				GameCanvas.noopB(7, 1);
				break;
			}
			game.pushedBlocks.addElement(new SpriteAnimation(this.posX, this.posY));
		}
		
		// Frames advance every 200 ms of game.gameTime rather than wall-clock time, wrapping to
		// zero.
		if (game.gameTime - this.lastFrameTime >= 200) {
			frameIndex++;
			if (frameIndex >= frameCount) frameIndex = 0;
			this.lastFrameTime = game.gameTime;
		}
	}
	
	public void draw(Graphics g, int x, int y) {
		// Placement and culling use posX and posY with the map's screen offset, not the x and y
		// arguments.
		int drawX = posX + game.mapScreenX;
		int drawY = posY + game.mapScreenY;
		
		if (drawX >= game.viewWidth || drawX + game.TILE_SIZE <= 0) return;
		if (drawY >= game.viewHeight || drawY + game.TILE_SIZE <= 0) return;
		
		frames[frameIndex].draw(g, drawX, drawY);
	}
}
