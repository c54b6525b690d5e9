/*
 * Handler of the "resource:" protocol that Siemens phones give to
 * javax.microedition.io.Connector and MicroEmulator lacks: "resource:<path>" reads
 * the file <path> from the running MIDlet's jar. MicroEmulator finds it by its name,
 * org.microemu.cldc.<protocol>.Connection.
 */
package org.microemu.cldc.resource;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.InputConnection;

import org.microemu.MIDletBridge;
import org.microemu.cldc.ClosedConnection;

public class Connection implements ClosedConnection, InputConnection {
	private String path;

	public javax.microedition.io.Connection open(String name) throws IOException {
		path = name.substring(name.indexOf(':') + 1);
		if (!path.startsWith("/")) {
			path = "/" + path;
		}
		return this;
	}

	public InputStream openInputStream() throws IOException {
		InputStream in = MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(path);
		if (in == null) {
			throw new ConnectionNotFoundException("no resource " + path);
		}
		return in;
	}

	public DataInputStream openDataInputStream() throws IOException {
		return new DataInputStream(openInputStream());
	}

	public void close() {
	}
}
