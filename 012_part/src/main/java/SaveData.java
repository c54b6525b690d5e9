/*
 * Loads a language pack's menu texts and game strings into two static tables, and saves the chosen
 * pack's index in the record store. load reads the index file into parallel code and name arrays,
 * reads the stored choice, then calls select. select fills texts and strings from that pack's two
 * files and writes the index back. readLines splits a UTF-8 resource into non-empty lines;
 * readTable turns "id text" lines into an array indexed by id.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Vector;

import javax.microedition.lcdui.Image;

// The language packs: /lang/index.txt lists "code name" per line; /lang/<code>/menu.txt
// holds the engine's texts and /lang/<code>/game.txt the game's strings, "id text" per line
// ("\n" in a text is a line break). The chosen language is kept in RMS "language".
public class SaveData {
    /**
     * Parallel arrays: codes[i] is the pack's folder and names[i] its display name, one pair per
     * non-empty index line.
     */
    private static String[] codes;
    private static String[] names;
    /**
     * Stays -1 when no stored choice could be read.
     */
    private static int selected = -1;
    static String[] texts;
    static String[] strings;

    public static void load() {
        Vector lines = readLines("/lang/index.txt");
        codes = new String[lines.size()];
        names = new String[lines.size()];
        for (int i = 0; i < codes.length; i++) {
            String line = (String)lines.elementAt(i);
            // Splits at the first space only, so names may contain spaces; a line with no space
            // makes substring throw.
            int space = line.indexOf(' ');
            codes[i] = line.substring(0, space);
            names[i] = line.substring(space + 1);
        }
        try {
            DataInputStream in = GameMIDlet.store.openInput("language");
            selected = in.readInt();
            GameMIDlet.store.closeStream();
        } catch (Exception e) {
            selected = -1;
        }
        // With no stored choice the first listed pack is used, and select then stores index 0.
        select(selected == -1 ? 0 : selected);
    }

    public static String[] getNames() {
        return names;
    }

    public static int getSelected() {
        return selected;
    }

    public static void select(int index) {
        texts = readTable("/lang/" + codes[index] + "/menu.txt");
        strings = readTable("/lang/" + codes[index] + "/game.txt");
        try {
            DataOutputStream out = GameMIDlet.store.openOutput("language");
            out.writeInt(index);
            GameMIDlet.store.closeStream();
        } catch (Exception e) {
        }
    }

    /**
     * Throws NullPointerException after close, until select runs again.
     */
    public static String getText(int id) {
        return texts[id];
    }

    // an image of the language pack, /lang/<kind><id>.png
    public static Image getResource(int id, String kind) {
        try {
            // For example id 3 with kind "icon" loads "/lang/icon3.png"; any failure returns null.
            return Image.createImage("/lang/" + kind + id + ".png");
        } catch (Exception e) {
            return null;
        }
    }

    public static void close() {
        texts = null;
        strings = null;
    }

    private static String[] readTable(String path) {
        Vector lines = readLines(path);
        // Ids must lie in 0..199; ids with no line stay null, and a repeated id keeps its last
        // text.
        String[] table = new String[200];
        for (int i = 0; i < lines.size(); i++) {
            String line = (String)lines.elementAt(i);
            int space = line.indexOf(' ');
            String text = line.substring(space + 1);
            StringBuffer buf = new StringBuffer();
            for (int c = 0; c < text.length(); c++) {
                // A backslash followed by n becomes a line break, and c++ skips the n; a backslash
                // before any other character, or at the end, is kept.
                if (text.charAt(c) == '\\' && c + 1 < text.length() && text.charAt(c + 1) == 'n') {
                    buf.append('\n');
                    c++;
                } else {
                    buf.append(text.charAt(c));
                }
            }
            table[Integer.parseInt(line.substring(0, space))] = buf.toString();
        }
        return table;
    }

    private static Vector readLines(String path) {
        Vector lines = new Vector();
        // Any exception, such as a missing resource, ends reading and returns the lines gathered
        // so far, possibly none.
        try {
            InputStream in = SaveData.class.getResourceAsStream(path);
            InputStreamReader reader = new InputStreamReader(in, "UTF-8");
            StringBuffer line = new StringBuffer();
            int c;
            while ((c = reader.read()) != -1) {
                // Blank lines are skipped and carriage returns dropped, so CRLF files give the
                // same lines.
                if (c == '\n') {
                    if (line.length() > 0) {
                        lines.addElement(line.toString());
                    }
                    line.setLength(0);
                } else if (c != '\r') {
                    line.append((char)c);
                }
            }
            // Keeps a last line that has no newline after it.
            if (line.length() > 0) {
                lines.addElement(line.toString());
            }
            reader.close();
        } catch (Exception e) {
        }
        return lines;
    }
}
