package PriveVik;

/* One cell of the map */
public class clsCellProperties
{
	public int iActorImgID=-1;	// Fruit image in the cell, -1 empty
	public int iActionCode=0;	// 1 marked for removal
}
