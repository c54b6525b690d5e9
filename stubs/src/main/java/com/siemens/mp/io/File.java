/*
 * Stand-in for Siemens' com.siemens.mp.io.File (Siemens file API), which is not
 * served by any registry. The phone's file system is the current directory of the
 * host; a file is opened for reading and known by its handle.
 */
package com.siemens.mp.io;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Hashtable;

public class File {
	private static Hashtable files = new Hashtable();
	private static int lastHandle;

	public synchronized int open(String fileName) throws IOException {
		FileInputStream in = new FileInputStream(fileName);
		files.put(new Integer(++lastHandle), in);
		return lastHandle;
	}

	public int read(int fileDescriptor, byte[] buf, int offset, int numBytes) throws IOException {
		return stream(fileDescriptor).read(buf, offset, numBytes);
	}

	public int close(int fileDescriptor) throws IOException {
		stream(fileDescriptor).close();
		files.remove(new Integer(fileDescriptor));
		return 0;
	}

	private static FileInputStream stream(int fileDescriptor) throws IOException {
		FileInputStream in = (FileInputStream) files.get(new Integer(fileDescriptor));
		if (in == null) {
			throw new IOException("bad file descriptor " + fileDescriptor);
		}
		return in;
	}
}
