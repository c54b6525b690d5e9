/*
 * Holds shared static references to a GameZone, a Display and a DisplayEngineen canvas, plus one
 * shared Random that NextRandom draws from.
 */
package PriveVik;

import java.util.Random;

import javax.microedition.lcdui.Display;

public class ResourcePage {
	private final static Random random = new Random();
	public static GameZone instance;
	public static Display theDisplay;
	public static DisplayEngineen FullCanvas;
	
	public ResourcePage() {
		FullCanvas = null;
	}
	
	public static int NextRandom() {
		return random.nextInt();
	}
	
}
