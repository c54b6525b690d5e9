/*
 * Stand-in for Nokia's com.nokia.mid.ui.DeviceControl (Nokia UI API), which is not
 * served by any registry: this phone has no vibrator or lights to drive, so it only
 * keeps what the games set.
 */
package com.nokia.mid.ui;

public class DeviceControl {
	private static long vibraUntil;
	private static int[] lights = new int[1];

	public static void startVibra(int frequency, long duration) {
		if (frequency < 0 || frequency > 100 || duration < 0) {
			throw new IllegalArgumentException();
		}
		vibraUntil = System.currentTimeMillis() + duration;
	}

	public static void stopVibra() {
		vibraUntil = 0;
	}

	public static void setLights(int num, int level) {
		if (num == 0) {
			lights[0] = level;
		}
	}
}
