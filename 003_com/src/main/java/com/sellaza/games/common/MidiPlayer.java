/*
 * Plays MIDI data held in memory through the media API when that API is present. The constructor
 * builds and realizes one player over the byte array; play starts it with a loop count, stop halts
 * it, and the listener callback keeps the public playing flag in step with player events. When the
 * media classes are absent no player is created and play and stop do nothing.
 */
package com.sellaza.games.common;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class MidiPlayer implements javax.microedition.media.PlayerListener {

	private Player player;

	private int playerType;
	private String contentType = null;

	/**
	 * Copied from the constructor's loopState; play does nothing unless it is 0 or 1.
	 */
	private int playState;

	public boolean playing;

	private ByteArrayInputStream dataStream;

	String platform;

	public MidiPlayer(byte[] data, int loopState) {
		this.playState = loopState;

		// 1 only when the Player class can be loaded.
		playerType = supportsMidi();
		try {
			platform = new String(System.getProperty("microedition.platform"));
		} catch (Exception e) {
		}
		if (playerType == 1) {
			contentType = "audio/midi";
			try {
				dataStream = new ByteArrayInputStream(data);
				player = Manager.createPlayer(dataStream, contentType);
				player.addPlayerListener(this);
				player.realize();
				try {
					// Platform strings containing "6600" or "SX1" prefetch at once; a failure is
					// ignored and leaves the player realized.
					if (platform.indexOf("6600") != -1 || platform.indexOf("SX1") != -1)
						player.prefetch();
				} catch (Exception e) {
				}
			} catch (IOException ioe) {
				throw new RuntimeException("XPlayer init error: " + ioe.getMessage());
			} catch (NullPointerException npe) {
				throw new RuntimeException("XPlayer init error: " + npe.getMessage());
			} catch (Exception e) {
				throw new RuntimeException("XPlayer init error: " + e.getMessage());
			}
		}
	}

	public final void play(int loop) {
		try {
			// Halts a running playback before starting again.
			if (playing)
				stop();
			if (playState == 0 || playState == 1) {
				if (playerType == 1) {
					// 0 means loop forever
					if (loop == 0)
						loop = -1;
					try {
						if (platform.indexOf("3650") == -1 || platform.indexOf("6600") == -1)
							player.prefetch();
					} catch (Exception e) {
					}
					playing = true;
					player.setLoopCount(loop);
					player.start();
				}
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

	public final void stop() {
		if (playerType == 1) {
			try {
				if (playing) {
					player.stop();
					playing = false;
				}
			} catch (Exception e) {
			}
		}
	}

	private int supportsMidi() {
		try {
			Class.forName("javax.microedition.media.Player");
		} catch (ClassNotFoundException cnfe) {
			return 0;
		} catch (IllegalArgumentException e) {
			return 0;
		}
		return 1;
	}

	public final void playerUpdate(Player player, String event, Object eventData) {
		// Events are compared by reference with the listener constants; playing clears at end of
		// media, so a finished sound reports false.
		if (event == PlayerListener.STARTED) {
			playing = true;
		}
		if (event == PlayerListener.END_OF_MEDIA) {
			playing = false;
		}
	}

	public final void release() {
		player.deallocate();
	}

	public final void closePlayer() {
		player.close();
	}

}
