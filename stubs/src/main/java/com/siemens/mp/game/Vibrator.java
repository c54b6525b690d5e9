/*
 * Stand-in for Siemens' com.siemens.mp.game.Vibrator (Siemens Game API), which is not
 * served by any registry: this phone has no vibrator, so it only keeps until when
 * the game asked it to vibrate.
 */
package com.siemens.mp.game;

public class Vibrator {
	private static long vibratingUntil;

	public static void triggerVibrator(int duration) {
		if (duration < 0) {
			throw new IllegalArgumentException();
		}
		vibratingUntil = System.currentTimeMillis() + duration;
	}
}
