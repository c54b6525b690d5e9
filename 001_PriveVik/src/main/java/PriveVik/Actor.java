package PriveVik;

/* The falling column of three fruits */
public class Actor
{
	/**
	 * Grid column and row of the top fruit; the middle and bottom fruits sit at iPosY+1 and
	 * iPosY+2.
	 */
	public int iPosX;
	public int iPosY;
	public int iCurrentImgID1;	// top
	public int iCurrentImgID2;	// middle
	public int iCurrentImgID3;	// bottom

	public Actor(int iMapDimensionX, int iMapDimensionY)
	{
	}

	public void ChangeImg(int iImgID1, int iImgID2, int iImgID3)
	{
		iCurrentImgID1=iImgID1;
		iCurrentImgID2=iImgID2;
		iCurrentImgID3=iImgID3;
	}

	public void Rotate()	// the bottom fruit goes to the top
	{
		// Example: top 0, middle 1, bottom 5 becomes top 5, middle 0, bottom 1.
		int iTmp=iCurrentImgID3;
		iCurrentImgID3=iCurrentImgID2;
		iCurrentImgID2=iCurrentImgID1;
		iCurrentImgID1=iTmp;
	}
}
