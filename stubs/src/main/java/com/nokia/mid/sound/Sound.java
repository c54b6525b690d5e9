/*
 * Stand-in for Nokia's com.nokia.mid.sound.Sound (Nokia UI API), which is not served
 * by any registry. It makes no sound: it keeps the playing/stopped state, tells its
 * listener of each change, and stops by itself once the sound's length has passed
 * (a tone lasts its duration; tone data one tick of 10 ms a byte).
 */
package com.nokia.mid.sound;

import java.util.Timer;
import java.util.TimerTask;

public class Sound {
	public static final int SOUND_PLAYING = 0;
	public static final int SOUND_STOPPED = 1;
	public static final int FORMAT_TONE = 1;

	private static final Timer timer = new Timer();

	private long length;
	private int state = SOUND_STOPPED;
	private SoundListener listener;
	private TimerTask end;

	public Sound(byte[] data, int type) {
		init(data, type);
	}

	public Sound(int freq, long duration) {
		init(freq, duration);
	}

	public void init(byte[] data, int type) {
		stop();
		length = data.length * 10L;
	}

	public void init(int freq, long duration) {
		stop();
		length = duration;
	}

	public void setSoundListener(SoundListener listener) {
		this.listener = listener;
	}

	/**
	 * The gain is ignored here; Nokia's Sound sets the playback volume with it.
	 */
	public void setGain(int gain) {
	}

	public int getState() {
		return state;
	}

	/** Plays loop times; 0 plays until stop. */
	public synchronized void play(int loop) {
		stop();
		setState(SOUND_PLAYING);
		if (loop > 0) {
			end = new TimerTask() {
				public void run() {
					stop();
				}
			};
			timer.schedule(end, Math.max(1, length * loop));
		}
	}

	public synchronized void stop() {
		if (end != null) {
			end.cancel();
			end = null;
		}
		if (state == SOUND_PLAYING) {
			setState(SOUND_STOPPED);
		}
	}

	private void setState(int state) {
		this.state = state;
		if (listener != null) {
			listener.soundStateChanged(this, state);
		}
	}
}
