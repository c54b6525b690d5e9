/*
 * Stand-in for Siemens' com.siemens.mp.game.Light (Siemens Game API), which is not
 * served by any registry: this phone has no backlight to drive, so it only keeps
 * whether the game switched it on or off.
 */
package com.siemens.mp.game;

public class Light {
	private static boolean on;

	public static void setLightOn() {
		on = true;
	}

	public static void setLightOff() {
		on = false;
	}
}
