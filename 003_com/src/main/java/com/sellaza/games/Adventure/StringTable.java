/*
 * Looks up strings by number in a resource of newline-terminated text. The index resource is
 * always loaded. With loadMode 1 the whole data resource is also held in memory; otherwise each
 * lookup reopens the resource and skips to the string's offset. Each byte read is taken as one
 * character up to byte 10.
 */
package com.sellaza.games.Adventure;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public final class StringTable {
	byte[] index;
	byte[] data;
	String resourceName;
	
	public StringTable(String resourceName, String indexName, int loadMode) {
		this.resourceName = resourceName;
		index = readResource(indexName);
		if (loadMode == 1)
			data = readResource(resourceName);
	}
	
	// Each index entry is a two-byte big-endian offset of a newline-terminated string
	public final String getString(int i) {
		StringBuffer sb = new StringBuffer();
		if (data!=null) {
			char ch;
			// Example: index bytes 0x01 and 0x2C give offset 300. Masking the low byte keeps 0xFF
			// as 255, not -1.
			int start = (index[i*2]<<8) | (index[i*2+1] & 0xFF);
			do {
				ch = (char)data[start];
				if (ch != (char)10) {
					sb.append(ch);
				}
			    start++;
			} while (ch != (char)10);
		}
		else {
		 InputStream in;
		 int skip;
		 try	{
	        in = getClass().getResourceAsStream(resourceName);
	        skip = (index[i*2]<<8) | (index[i*2+1] & 0xFF);
	        // The stream path gets the same offset by skipping from the start of a freshly opened
	        // resource.
	        in.skip(skip);
	        char ch;
	    	do	{
	    		ch = (char) in.read();
	        	if (ch != (char)10)
	        		sb.append(ch);
	       		} while (ch != (char)10) ;
	        in.close();
		 }
		 catch (IOException e) {}
		}
		// A garbage collection is requested after every lookup, in either mode.
		System.gc();
		return sb.toString();
	}	
	/**
	 * Copies the resource byte by byte into memory. A read error returns null; close errors are
	 * only printed, and the bytes read are still returned.
	 */
	private byte[] readResource(String s	) {
		byte[] out;
		InputStream i = getClass().getResourceAsStream(s);
		int b;
		ByteArrayOutputStream t = new ByteArrayOutputStream();
		try {
			while ((b = i.read()) != -1)
				t.write(b);
		} catch (IOException e) {
			e.printStackTrace();
			try{
				t.close();
			}
			catch (IOException f) {
				f.printStackTrace();
			}
			return null;
		}
		try{
			i.close();
		}
		catch (IOException e) {
			e.printStackTrace();			
		}
		out = t.toByteArray();
		try {
			t.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return out;
	}
}
