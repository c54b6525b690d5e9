/*
 * Builds slide elements from binary data and looks up their strings in the table held in data.
 * loadElements reads a part count, then for each part an attribute count, a four-byte big-endian
 * id and that many attributes, each read by parseAttribute. After each part it updates the
 * viewer's progress and repaints. At the end it calls preloadSlides. readString uses the static
 * data, so it must be set before elements that refer to the table are parsed.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

public class ScriptLoader {

	public static byte[] data;

	public static String readString(int index) {
		// read offset from index table
		index++;
		// For index 0, i becomes 2, so the start offset comes from bytes 3 and 4 and the end
		// offset from bytes 5 and 6, low byte first. Each entry therefore ends where the next one
		// starts.
		int i = index * 2;

		// (b + 256) % 256 turns a signed byte into the range 0 to 255 before it is shifted.
		int eos =  (data[i + 4] + 256) % 256 << 8;
		eos |= (data[i + 3] + 256) % 256;

		int os =  (data[i + 2] + 256) % 256 << 8;
		os |= (data[i + 1] + 256) % 256;

		byte[] bufferb = new byte[eos - os];
		System.arraycopy(data , os, bufferb, 0, bufferb.length);

		// Byte 0 of the table chooses how entry bytes are decoded. Any other value, or a failed
		// readUTF, gives null.
		switch (data[0]) {
			case 0:
				// platform default encoding
				return new String(bufferb, 0, bufferb.length);

			case 1:
				// utf-16
				StringBuffer result = new StringBuffer(bufferb.length / 2);
				// Each character is built from two bytes, low byte first, and an odd trailing byte
				// is dropped.
				for (int j = 0; j < bufferb.length - 1; j += 2) result.append((char) ((bufferb[j + 1] + 256) % 256 << 8 | (bufferb[j] + 256) % 256));
				return result.toString(); 

			case 2:
				 try {
					 byte[] buff = new byte[bufferb.length + 2];
					 // readUTF expects a two-byte big-endian length before the bytes, so one is
					 // put in front.
					 buff[0] = (byte) (bufferb.length >>> 8);
					 buff[1] = (byte) (bufferb.length);
					 System.arraycopy(bufferb, 0, buff, 2, bufferb.length);
					 return new DataInputStream(new ByteArrayInputStream(buff)).readUTF();
				} catch (Exception e) {}
		}
		return null;
	}

	/**
	 * Reads the attribute whose type byte is at k and returns the offset just past it. Each
	 * attribute is a type byte, a length byte, then a payload.
	 */
	static int parseAttribute(Element obj, byte[] data, int k, String path) {
		switch (data[k]) {
			// title

			case 0x07: 
				k++; k++;
				// The value byte is an index into the string table, read unsigned.
				obj.name = readString((data[k] + 256) % 256);
				k++;
				break;

			// info

			case 0x08:
				k++; k++;
				obj.text = readString((data[k] + 256) % 256);
				k++;
				break;

			// info (marked)

			case 0x09:
				k++; k++;
				obj.text = readString((data[k] + 256) % 256);
				obj.textMarked = true;
				k++;
				break;

			// info (selectable)

			case 0x0a:
				k++; k++;
				obj.text = readString((data[k] + 256) % 256);
				obj.textSelectable = true;
				k++; 
				break;

			// caption
			case 0x0b: 
				k++; 
				// The length counts the visibility flag too, so a length of 6 gives one flag byte
				// and five text bytes.
				int l1 = data[k] - 1;
				k++; 

				if(data[k] != 0) {
					obj.captionVisible = true;
				} else {
					obj.captionVisible = false;
				}
				k++; 
				// The text bytes are decoded with the platform default encoding and placed after
				// path.
				obj.caption = path + new String(data, k, l1); 
				k += l1;
				break;

			// sound

			case 0x0c: 
				k++; k++;
				obj.sound = data[k];
				k++;
				break;

			// description

			case 0x0d: 
				k++; 
				int l2 = data[k] - 1;
				k++; 

				if(data[k] != 0) {
					obj.descriptionVisible = true;
				} else {
					obj.descriptionVisible = false;
				}
				k++; 
				obj.description = path + new String(data, k, l2); 
				k += l2;
				break;

			// alignment

			case 0x0e: 
				k++; k++;
				obj.alignment = data[k];
				k++;
				break;

			// position

			case 0x0f:
				k++; k++;

				obj.left  = (data[k] + 256) % 256 << 24;
				obj.left |= (data[k + 1] + 256) % 256 << 16;
				obj.left |= (data[k + 2] + 256) % 256 << 8;
				obj.left |= (data[k + 3] + 256) % 256;

				obj.top  = (data[k + 4] + 256) % 256 << 24;
				obj.top |= (data[k + 4 + 1] + 256) % 256 << 16;
				obj.top |= (data[k + 4 + 2] + 256) % 256 << 8;
				obj.top |= (data[k + 4 + 3] + 256) % 256;

				obj.hasBounds = true;
				k += 8;	
				break;

			default:
				// skip unknown datafield
				k++;
				// With a type byte at k and a length of 3, k moves to k+5, past the type byte, the
				// length byte and three payload bytes.
				k += (1 + data[k]);
		}
		return k;
	}

	static void loadElements(GraphicsViewer viewer, byte[] data, String path) throws Exception {
		int i = 0;
		byte numParts = data[i];
		i++;

		viewer.loadCount++;
		viewer.total = numParts + 1; 

		for (int j = 0; j < numParts; j++){
			// add new object to slide array
			Element obj = new Element();

			byte numAttribs = data[i];
			i++;

			// id
			obj.id  = (data[i] + 256) % 256 << 24;
			obj.id |= (data[i + 1] + 256) % 256 << 16;
			obj.id |= (data[i + 2] + 256) % 256 << 8;
			obj.id |= (data[i + 3] + 256) % 256;

			i += 4;

			for(int k = 0; k < numAttribs; k++){
				// Each call returns the offset after its attribute, so attributes are read back to
				// back.
				i = parseAttribute(obj, data, i, path);
			}
			viewer.slides.addElement(obj);

			// Progress runs from 0 to numParts-1 against a total of numParts+1.
			viewer.progress  = j;
			viewer.drawLoadingScreen();
			viewer.canvas.repaint();
		}
		viewer.preloadSlides();
	}
}
