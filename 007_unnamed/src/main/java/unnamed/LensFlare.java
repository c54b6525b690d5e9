/*
 * Draws a lens flare for one light as four additive sprites in an M3G world. setPosition stores
 * the light's position, addToWorld and removeFromWorld attach and detach the sprites, and each
 * frame placeFlares shows or hides them by how close the light is to the camera's view direction,
 * spacing them along the line from the view axis through the light.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Sprite3D;
import javax.microedition.m3g.World;

public final class LensFlare
{
	// position of each flare along the line from the view axis through the light
	public static final float[] flareOffsets = {
			1.0f, 0.5f, 0.125f, -0.5f
	};

	private Sprite3D[] flares = new Sprite3D[4];
	private float posX, posY, posZ;
	public Appearance appearance;

	public LensFlare() throws IOException
	{
		Appearance flareAppearance = new Appearance();
		CompositingMode mode = new CompositingMode();
		mode.setAlphaWriteEnable(false);
		mode.setDepthWriteEnable(false);
		mode.setDepthTestEnable(false);
		// Additive blending with depth testing and depth writes off makes the flares brighten
		// whatever lies behind them and draw over scene geometry.
		mode.setBlending(CompositingMode.ALPHA_ADD);
		flareAppearance.setCompositingMode(mode);
		this.appearance = flareAppearance;

		for(int i = 0; i < 4; ++i)
		{
			Image image = Image.createImage("/HUD/flare" + (i + 1) + ".png");
			Image2D texture = new Image2D(Image2D.RGBA, image);
			// All four sprites share this one Appearance, so a change through the public
			// appearance field affects every flare.
			this.flares[i] = new Sprite3D(false, texture, flareAppearance);
		}
	}

	public final void setPosition(float x, float y, float z)
	{
		this.posX = x;
		this.posY = y;
		this.posZ = z;
	}

	public final void placeFlares(ChaseCamera camera)
	{
		float[] cameraPos = camera.getPosition();
		float[] viewDir = camera.getDirection();
		float dx = this.posX - cameraPos[0];
		float dy = this.posY - cameraPos[1];
		float dz = this.posZ - cameraPos[2];
		// dx, dy and dz are kept aside because normalize3 overwrites the shared scratch vector in
		// place.
		MathUtil.tempVec3[0] = dx;
		MathUtil.tempVec3[1] = dy;
		MathUtil.tempVec3[2] = dz;
		MathUtil.normalize3(MathUtil.tempVec3);
		float cosAngle = MathUtil.tempVec3[0] * viewDir[0] + MathUtil.tempVec3[1] * viewDir[1] + MathUtil.tempVec3[2] * viewDir[2];
		// A cosine above 0.7 means the light is within roughly 45 degrees of the view direction.
		boolean visible = cosAngle > 0.7F;

		for(int i = 0; i < 4; ++i)
		{
			this.flares[i].setRenderingEnable(visible);
		}

		if(visible)
		{
			// distance of the light along the view direction
			float depth = dx * viewDir[0] + dy * viewDir[1] + dz * viewDir[2];
			// offset of the light from the view axis
			float offX = this.posX - (cameraPos[0] + viewDir[0] * depth);
			float offY = this.posY - (cameraPos[1] + viewDir[1] * depth);
			float offZ = this.posZ - (cameraPos[2] + viewDir[2] * depth);
			// point on the view axis at the light's depth
			float axisX = this.posX - offX;
			float axisY = this.posY - offY;
			float axisZ = this.posZ - offZ;

			for(int i = 0; i < 4; ++i)
			{
				float scale = flareOffsets[i];
				// Example: if offX is 2, the four flares sit at axisX plus 2, 1, 0.25 and -1.
				this.flares[i].setTranslation(axisX + offX * scale, axisY + offY * scale, axisZ + offZ * scale);
			}

		}
	}

	public final void addToWorld(World world)
	{
		for(int i = 0; i < 4; ++i)
		{
			world.addChild(this.flares[i]);
		}

	}

	public final void removeFromWorld(World world)
	{
		for(int i = 0; i < 4; ++i)
		{
			world.removeChild(this.flares[i]);
		}

	}
}
