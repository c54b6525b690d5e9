/*
 * Stand-in for Siemens' com.siemens.mp.game.MelodyComposer (Siemens Game API), which
 * is not served by any registry. It collects notes at a tempo and hands them over as
 * a Melody. A note's length code n stands for a 1/2^(6-n) note (0 = 1/64 ... 6 = 1/1).
 */
package com.siemens.mp.game;

public class MelodyComposer {
	private int bpm = 120;
	private long duration;
	private int notes;

	public void setBPM(int bpm) {
		if (bpm <= 0) {
			throw new IllegalArgumentException();
		}
		this.bpm = bpm;
	}

	public void appendNote(int note, int length) throws Exception {
		if (note < 0 || length < 0 || length > 6) {
			throw new IllegalArgumentException("note " + note + " length " + length);
		}
		/* a whole note is four beats */
		duration += 4 * 60000L / bpm / (1 << (6 - length));
		notes++;
	}

	public Melody getMelody() {
		return new Melody(notes, duration);
	}
}
