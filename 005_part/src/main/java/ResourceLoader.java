/*
 * Turns a numeric id into a resource path by range, reads that resource whole into memory and
 * returns it as bytes, a DataInputStream or a decoded Image. Every loader goes through loadBytes,
 * so a read failure shows up as a RuntimeException naming the path. Strings are looked up by index
 * in SaveData.strings, and getFormatted fills in their numbered markers.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

// Resources by id 0..142 (the high bit marks an image id and is ignored here):
// /res/<n>.png (images 0-98), /res/<n>.mid (music 99-104), /res/<n>.dat (data 105-142);
// strings come from the chosen language pack, "{0}", "{1}"... stand for the arguments.
public final class ResourceLoader {
    private static String path(int id) {
        // Only the low 16 bits choose the file: id 65541 (65536 + 5) gives 5 and so /res/5.png.
        int n = id & 65535;
        if (n < 99) {
            return "/res/" + n + ".png";
        } else if (n < 105) {
            return "/res/" + n + ".mid";
        }
        return "/res/" + n + ".dat";
    }

    public static byte[] loadBytes(int id) {
        try {
            // A missing resource leaves in null, so the read below throws and the catch reports
            // the path.
            InputStream in = ResourceLoader.class.getResourceAsStream(path(id));
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int len;
            // Reads 1024 bytes at a time until read reports no more data.
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
            in.close();
            return out.toByteArray();
        } catch (Exception e) {
            throw new RuntimeException("resource " + path(id) + ": " + e);
        }
    }

    public static DataInputStream openStream(int id) {
        return new DataInputStream(new ByteArrayInputStream(loadBytes(id)));
    }

    public static Image loadImage(int id) {
        byte[] bytes = loadBytes(id);
        return Image.createImage(bytes, 0, bytes.length);
    }

    /**
     * The loader holds no state, so there is nothing here to free.
     */
    public static void release() {
    }

    public static String getString(int id) {
        return SaveData.strings[id];
    }

    public static String getFormatted(int id, String[] args) {
        String text = getString(id);
        for (int i = 0; i < args.length; i++) {
            String mark = "{" + i + "}";
            int at;
            // Every occurrence of the marker is replaced: with args {"7"}, "{0} of {0}" becomes "7
            // of 7". Markers with no matching argument stay in the text.
            while ((at = text.indexOf(mark)) >= 0) {
                text = text.substring(0, at) + args[i] + text.substring(at + mark.length());
            }
        }
        return text;
    }
}
