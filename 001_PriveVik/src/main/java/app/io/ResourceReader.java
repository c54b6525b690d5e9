/*
 * Loads classpath resources as bytes. The constructor opens one stream that read and readInt
 * consume in order until close, while readResource opens, fills and closes its own stream.
 * Failures are swallowed, so callers may get a partly filled or null array rather than an
 * exception.
 */
package app.io;

import java.io.IOException;
import java.io.InputStream;

public final class ResourceReader {
    InputStream  stream;
        
    public ResourceReader(String resourceName) {
        try {
            stream = getClass().getResourceAsStream("/" + resourceName);
        }
        catch(Exception e) {
        }
    }

    public byte[] readResource(String resourceName, int dataLength ){
        byte[] data = null;
        try {
            InputStream streamR = getClass().getResourceAsStream("/" + resourceName);
            // The caller must know the exact size; past the end of a shorter resource the bytes
            // stay zero.
            data = new byte[dataLength];
            readFully(streamR, data);
            streamR.close();
        }
        catch(Exception e) {
        }        
        return data;
    }
    
    
    public byte[] read(int dataLength) {
        byte[] data = null;
        try {
            data = new byte[dataLength];
            readFully(stream, data);
        }
        catch(Exception e) {
            System.out.println(e);
        }
        
        return data;
    }

    public void close() {
        try {
            stream.close();
        }
        catch(Exception e) {
            
        }        
    }

    // Reads a big-endian 32-bit integer
    public int readInt() throws Exception {
        byte[] t_int = new byte[4];
        readFully(stream, t_int);
        // Example: bytes 00 00 01 02 give 258; the masks stop each byte's sign extension from
        // spilling into higher bits.
        return (((((t_int[0] << 24) & 0xFF000000) | ((t_int[1] << 16) & 0xFF0000 )) | 
                 ((t_int[2] << 8)  & 0xFF00)     | ( t_int[3] & 0xFF)));
    }

    // Reads until the array is full or the stream ends: one read may deliver fewer bytes
    private static void readFully(InputStream in, byte[] data) throws IOException {
        int off = 0, n;
        while (off < data.length && (n = in.read(data, off, data.length - off)) > 0) off += n;
    }
}
