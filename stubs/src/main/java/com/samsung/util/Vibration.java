/*
 * Stand-in for Samsung's com.samsung.util.Vibration, which is not served by any
 * registry: this phone has no vibrator, so starting one does nothing.
 */
package com.samsung.util;

public class Vibration {

	public static void start(int duration, int strength) {
	}
}
