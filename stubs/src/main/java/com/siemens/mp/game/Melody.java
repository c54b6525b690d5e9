/*
 * Stand-in for Siemens' com.siemens.mp.game.Melody (Siemens Game API), which is not
 * served by any registry. It makes no sound: play() keeps it playing for the
 * melody's length.
 */
package com.siemens.mp.game;

public class Melody {
	private final int notes;
	private final long duration;
	private long playingUntil;

	Melody(int notes, long duration) {
		this.notes = notes;
		this.duration = duration;
	}

	public void play() {
		playingUntil = System.currentTimeMillis() + duration;
	}
}
