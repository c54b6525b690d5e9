/*
 * Stand-in for Siemens' com.siemens.mp.media.Player (Siemens media API, a copy of
 * JSR-135's), which is not served by any registry. It makes no sound: it holds the
 * media's bytes and keeps its state (unrealized, prefetched, started, closed).
 */
package com.siemens.mp.media;

public class Player {
	static final int UNREALIZED = 100;
	static final int PREFETCHED = 300;
	static final int STARTED = 400;
	static final int CLOSED = 0;

	private byte[] media;
	private int state = UNREALIZED;

	Player(byte[] media) {
		this.media = media;
	}

	public void prefetch() {
		if (state == CLOSED) {
			throw new IllegalStateException();
		}
		if (state == UNREALIZED) {
			state = PREFETCHED;
		}
	}

	public void start() {
		prefetch();
		// Stays started; JSR-135 Players stop at media end.
		state = STARTED;
	}

	public void stop() {
		if (state == CLOSED) {
			throw new IllegalStateException();
		}
		if (state == STARTED) {
			state = PREFETCHED;
		}
	}

	public void close() {
		state = CLOSED;
		media = null;
	}
}
