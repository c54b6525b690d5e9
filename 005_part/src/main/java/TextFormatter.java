/*
 * Wraps text for drawing. Each '\n' starts a new paragraph, and a paragraph too wide for maxWidth
 * is cut at its longest fitting prefix, pulled back to the last space inside it, with the rest
 * trimmed and measured again.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;

// Word wrap: splits a text into lines no wider than maxWidth, breaking at '\n' and spaces.
public final class TextFormatter {
    public static String[] wrap(String text, int maxWidth, Font font) {
        Vector lines = new Vector();
        int start = 0;
        // The <= test gives a final empty line for empty text or text ending in '\n'.
        while (start <= text.length()) {
            int end = text.indexOf('\n', start);
            if (end < 0) {
                end = text.length();
            }
            String para = text.substring(start, end);
            while (font.stringWidth(para) > maxWidth) {
                int cut = para.length();
                // Stopping at one character lets even a glyph wider than maxWidth take a line of
                // its own, so the loop ends.
                while (cut > 1 && font.stringWidth(para.substring(0, cut)) > maxWidth) {
                    cut--;
                }
                int space = para.lastIndexOf(' ', cut);
                if (space > 0) {
                    cut = space;
                }
                lines.addElement(para.substring(0, cut));
                para = para.substring(cut).trim();
            }
            lines.addElement(para);
            start = end + 1;
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }
}
