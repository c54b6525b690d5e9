/*
 * Stand-in for Nokia's com.nokia.mid.sound.SoundListener (Nokia UI API), which is
 * not served by any registry.
 */
package com.nokia.mid.sound;

public interface SoundListener {
	void soundStateChanged(Sound sound, int event);
}
