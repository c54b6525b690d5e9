/*
 * Holds one image resource cut into a grid of equal frames and draws a frame by clipping to one
 * frame's rectangle and shifting the whole image under the clip. It loads in the constructor when
 * asked, or lazily on the first draw. deLoad drops the image so that the next draw reloads it.
 */
package game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

//====================================================================================================================================================
// ##                                                                                    Image Class
//====================================================================================================================================================
//  Images support Class
//----------------------------------------------------------------------------------------------------------------------------------------------------

public class Image2 {	
	public Image im;
	public boolean loaded;
	private String name;
	/**
	 * Frame columns and rows in the sheet.
	 */
	private int px = 1, py = 1;
	/**
	 * Full size and single-frame size; dx and dy stay 1 until a load succeeds.
	 */
	public int wi = 0, he = 0, dx = 1, dy = 1;
	
	private int animFrame = 0, dAnimFrame = 1;
	
	public Image2(	String n, //name
					int numPX, //cutx
					int numPY, //cuty
					boolean bLoad //load at creation or not
				  ) {
		this.name = n;
		
		px = numPX;
		py = numPY;
		
		im = null;
		loaded = false;
		if (bLoad) load();		
	}

//loads the image
	public boolean load()
	{

		try {
		//load image
			im = Image.createImage(name);
	        //fill vals
			wi = im.getWidth();
			he = im.getHeight();
			// Integer division: a 300 px wide sheet with 3 columns gives 100 px frames.
			dx = wi/px;
			dy = he/py;
			loaded = true;
        } catch(Exception e) {
           	// A failed load is logged and leaves loaded false, so draws do nothing and retry the
           	// load next time.
           	System.out.println("ERROR: chargement d'Image: " + name);
			loaded = false;
		}
		
		return loaded;
	}
	
	//simple draw
	public void draw(Graphics g, int x, int y)
	{
		if (!loaded) load();
		if (loaded) {
			// Draws frame animFrame, located the same way as in drawFrame.
			int iFrame = animFrame;
		//clip 
		g.setClip(x,y,dx,dy);
		//calc dx & dy
		int iPFX=iFrame%px; if (iPFX<0) iPFX=-iPFX;
			x = x-iPFX*dx;
			y = y-((iFrame/px)*dy);
			g.drawImage(im,x,y,0);
		}
	}

//draw a particular frame of the image
	public void drawFrame(Graphics g,int x,int y,int frame)
	{
		if (!loaded) load();
		
		if (loaded) {
		g.setClip(x,y,dx,dy);
		//calc dx & dy
		int iPFX=frame%px; if (iPFX<0) iPFX=-iPFX;
			// Column is frame % px and row is frame / px. With px 3 and 50 px frames, frame 4
			// draws the image 50 px left and one frame up, so that frame lands in the clip.
			x = x-iPFX*dx;
			y = y-((frame/px)*dy);
			g.drawImage(im,x,y,0);
		}
	}

//============================================
// ##       					 DElOAD 
//============================================
//	ELIMINATE IMAGE FROM MEMORY
//--------------------------------------------

	public void deLoad() {
		// The next draw reloads the image from the stored name.
		im = null;
		loaded = false;
	}
}
