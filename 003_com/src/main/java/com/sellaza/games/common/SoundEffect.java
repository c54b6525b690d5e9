/*
 * Wraps a tone-format sound built from a byte array; only type 0 builds it, and for other types
 * play and stop do nothing. play stops any current playback and starts again only once the sound
 * reports itself stopped.
 */
package com.sellaza.games.common;

import com.nokia.mid.sound.Sound;
import com.nokia.mid.sound.SoundListener;

public final class SoundEffect implements SoundListener {

	private Sound sound;

	private int type;

	public SoundEffect(byte[] soundSource, int soundType) {
		this.type = soundType;
		if (type == 0) {
			try {
				sound = new Sound(soundSource, Sound.FORMAT_TONE);
				sound.setSoundListener(this);
			} catch (ArithmeticException e) {
				throw new RuntimeException("XPlayer init error: " + e.getMessage());
			} catch (Exception e) {
				throw new RuntimeException("XPlayer init error: " + e.getMessage());
			}
		}
	}

	public final void play(int loop) {
		try {
			if (type == 0) {
				// Stopping first lets the state read stopped so a new play can begin; any failure
				// here is printed rather than thrown.
				sound.stop();
				if (sound.getState() == Sound.SOUND_STOPPED)
					sound.play(loop);
			}
		} catch (IllegalArgumentException iae) {
			iae.printStackTrace();
		} catch (NullPointerException npe) {
			npe.printStackTrace();
		} catch (ArithmeticException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public final void soundStateChanged(Sound s, int event) {

	}

	public final void stop() {
		if (type == 0) {
			if (sound != null && sound.getState() == Sound.SOUND_PLAYING)
				sound.stop();
		}
	}

}
