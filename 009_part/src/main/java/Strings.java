import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Vector;

/**
 * The game's string table: a UTF-8 text resource, one string a line,
 * the line number being the string's id. {0}, {1}, ... in a string
 * stand for the parameters given to get.
 */
public class Strings {
    public static String[] table;

    public static void load(String resource) throws Exception {
	InputStream in = Strings.class.getResourceAsStream(resource);
	ByteArrayOutputStream bytes = new ByteArrayOutputStream();
	byte[] buffer = new byte[512];
	int n;

	// Stops on the first read that gives no bytes; -1 marks the end of the stream.
	while((n = in.read(buffer)) > 0)
	    bytes.write(buffer, 0, n);
	in.close();

	String text = new String(bytes.toByteArray(), "UTF-8");
	Vector lines = new Vector();
	int start = 0;
	int end;

	// Only '\n' splits lines, so a '\r' before it stays in the string. An empty line in the middle
	// still takes an id; a final newline adds no empty entry.
	while((end = text.indexOf('\n', start)) >= 0) {
	    lines.addElement(text.substring(start, end));
	    start = end + 1;
	}
	if(start < text.length())
	    lines.addElement(text.substring(start));

	table = new String[lines.size()];
	lines.copyInto(table);
    }

    public static String get(int id) {
	return table[id];
    }

    public static String get(int id, String[] params) {
	String text = table[id];

	for(int i = 0; i < params.length; i++) {
	    String mark = "{" + i + "}";
	    int at = 0;

	    // The search resumes after the inserted text, so a parameter containing its own mark is
	    // not replaced again: "{0}{0}" with "x" gives "xx". Marks are replaced in order, so a
	    // parameter containing "{1}" is later filled with params[1].
	    while((at = text.indexOf(mark, at)) >= 0) {
		text = text.substring(0, at) + params[i] + text.substring(at + mark.length());
		at += params[i].length();
	    }
	}

	return text;
    }
}
