/*
 * Holds the application-wide statics that GameZone fills in and the other classes read: the
 * MIDlet, its Display and the canvas, plus one shared random generator.
 */
package PriveVik;

import java.util.Random;

import javax.microedition.lcdui.Display;

public class ResourcePage {
	
	private static final Random  random = new Random(); //reused Random object
	
	public static GameZone instance;     
    public static Display  theDisplay;
    public static DisplayEngineen FullCanvas;
	
	public ResourcePage() {
		FullCanvas =null;
	}
	/**
	 * Returns any int, negative values included.
	 */
	public static int NextRandom()
    {
	    return random.nextInt();
    }  
	
	
}
