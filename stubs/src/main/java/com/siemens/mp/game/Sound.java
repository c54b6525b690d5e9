/*
 * Stand-in for Siemens' com.siemens.mp.game.Sound (Siemens Game API), which is not
 * served by any registry. It makes no sound: a tone keeps its frequency and lasts
 * its duration.
 */
package com.siemens.mp.game;

public class Sound {
	private static int frequency;
	private static long toneUntil;

	public static void playTone(int freq, int time) {
		if (freq < 0 || time < 0) {
			throw new IllegalArgumentException();
		}
		frequency = freq;
		toneUntil = System.currentTimeMillis() + time;
	}
}
