/*
 * Wraps a handle from the platform file API in an InputStream, and chooses a stream type from the
 * name's prefix. The constructor opens the handle, each read and close passes that handle on, and
 * read() and read(byte[]) both end up in the three-argument read.
 */
import com.siemens.mp.io.File;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;

public class FileStream extends InputStream {
	
	private File file = new File();
	private int handle;
	
	public FileStream(String name) throws IOException {
		handle = file.open(name);
	}

	public static InputStream openStream(String name) throws IOException {
	    // indexOf returning 0 is a prefix test; for "file:/a.bin" the first five characters are
	    // cut off, leaving "/a.bin".
	    if (name.indexOf("resource:") == 0) {
	    	return Connector.openInputStream(name);
	    } else if (name.indexOf("file:") == 0) {
	    	return new FileStream(name.substring(5, name.length()));
	    } else {
	    	throw new IOException("Type not supported");
	    }
	}

	public int read() throws IOException {
		byte[] buffer = new byte[1];
		// A count of zero or less from the handle is reported as end of stream.
		if (read(buffer) <= 0) {
			return -1;
		}
		// Masking turns a signed byte such as -1 into 255, so a real byte never looks like the -1
		// end marker.
		return buffer[0] & 0xFF;
	}
	
	public int read(byte buffer[]) throws IOException {
		return read(buffer, 0, buffer.length);
	}
	
	public int read(byte buffer[], int offset, int length) throws IOException {
		return file.read(handle, buffer, offset, length);
	}
	
	public void close() throws IOException {
		file.close(handle);
	}
}
