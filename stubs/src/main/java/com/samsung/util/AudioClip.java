/*
 * Stand-in for Samsung's com.samsung.util.AudioClip, which is not served by any
 * registry: it opens the sound resource as the phone does (a missing one throws) and
 * plays it silently.
 */
package com.samsung.util;

import java.io.IOException;
import java.io.InputStream;

public class AudioClip {
	public static final int TYPE_MMF = 1;

	public AudioClip(int type, String filename) throws IOException {
		InputStream in = AudioClip.class.getResourceAsStream(filename);
		if (in == null) {
			throw new IOException(filename);
		}
		in.close();
	}

	public void play(int loop, int volume) {
	}
}
