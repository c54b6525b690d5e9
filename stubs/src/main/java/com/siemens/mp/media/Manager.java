/*
 * Stand-in for Siemens' com.siemens.mp.media.Manager (Siemens media API, a copy of
 * JSR-135's), which is not served by any registry. A locator is the path of a sound
 * file in the MIDlet's jar; its bytes go to a silent Player.
 */
package com.siemens.mp.media;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.microemu.MIDletBridge;

public class Manager {

	public static Player createPlayer(String locator) throws IOException {
		InputStream in = MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream("/" + locator);
		if (in == null) {
			throw new IOException("no media " + locator);
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		for (int n; (n = in.read(buffer)) > 0;) {
			bytes.write(buffer, 0, n);
		}
		in.close();
		return new Player(bytes.toByteArray());
	}
}
