package PriveVik;

/* One cell of the map */
public class clsCellProperties
{
	/**
	 * Fruit ids start at 0, so -1 cannot be taken for a fruit.
	 */
	public int iActorImgID;	// Fruit image in the cell, -1 empty
	public int iActionCode;	// 1 marked for removal
}
