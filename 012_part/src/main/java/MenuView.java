/*
 * Holds one menu at a time in static fields: a list of items or a box of wrapped text, with an
 * optional icon, a panel colour and bounds. createList and createBox replace the content and reset
 * the scroll, and paint draws whichever is set. The highlighted list row is
 * GameMIDlet.store.counter, so callers move that counter and then call scroll. init must supply
 * the Font before scroll, setText or paint run.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Draws the engine's menus: a list of items (the highlighted one is the store's menu
// selection) or a box with an icon and a text. colour -1 is the default panel colour;
// fill 1 paints the panel, 0 draws over what is there.
public final class MenuView {
    private static Font font;
    private static String[] items;
    private static Image icon;
    private static String[] lines;
    private static int color;
    private static int fill;
    private static int x, y, width, height;
    private static int top;

    public static void init(Object context) {
        font = (Font)context;
    }

    public static void createList(int count, Image image, int colour, int filled, int left, int upper, int w, int h) {
        items = new String[count];
        lines = null;
        icon = image;
        set(colour, filled, left, upper, w, h);
    }

    /**
     * The image and style are ignored; only the text is kept.
     */
    public static void setItem(int index, Image image, String text, int style) {
        items[index] = text;
    }

    public static void createBox(Image image, int colour, int filled, int left, int upper, int w, int h) {
        items = null;
        lines = new String[0];
        icon = image;
        set(colour, filled, left, upper, w, h);
    }

    public static void setText(String text) {
        // Lines wrap to seven eighths of the panel width.
        lines = TextFormatter.wrap(text, width * 7 / 8, font);
    }

    private static void set(int colour, int filled, int left, int upper, int w, int h) {
        color = colour == -1 ? 0x1a3c5a : colour;
        fill = filled;
        x = left;
        y = upper;
        width = w;
        height = h;
        top = 0;
    }

    // keeps the selection inside the visible rows after it moved by delta
    public static void scroll(int delta) {
        if (items == null) {
            return;
        }
        // For example, with height 320 and a font 20 pixels high, this gives (320 - 60) / 26 = 10
        // visible rows.
        int rows = (height - font.getHeight() * 3) / (font.getHeight() + 6);
        int sel = GameMIDlet.store.counter;
        if (sel < top) {
            top = sel;
        } else if (sel >= top + rows) {
            // If selection 12 is below a window starting at 0 with 10 rows, top becomes 12 - 10 +
            // 1 = 3, so the selection is on the last visible row.
            top = sel - rows + 1;
        }
        // This asks the engine to redraw the whole screen, as the visible rows may have shifted.
        GameMIDlet.store.fullRedraw = true;
    }

    public static void clear() {
        items = null;
        lines = null;
        icon = null;
    }

    public static void paint(Graphics g) {
        g.setClip(x, y, width, height);
        if (fill == 1) {
            g.setColor(color);
            g.fillRect(x, y, width, height);
        }
        g.setFont(font);
        int rowH = font.getHeight() + 6;
        int cy = y + font.getHeight();
        if (icon != null) {
            g.drawImage(icon, x + width / 2, cy, Graphics.TOP | Graphics.HCENTER);
            cy += icon.getHeight() + 6;
        }
        if (items != null) {
            // Rows here are counted from the current cy, which is lower when an icon is drawn.
            // This can differ from the row count scroll uses.
            int rows = (y + height - font.getHeight() * 2 - cy) / rowH;
            int first = top;
            if (items.length < rows) {
                // A short list is centred: with 10 rows and 4 items, cy moves down by 6 * rowH /
                // 2, which is three rows.
                cy += (rows - items.length) * rowH / 2;
            }
            for (int i = first; i < items.length && i < first + rows; i++) {
                // The selected row gets a grey rounded bar with a light outline, three quarters of
                // the panel wide.
                if (i == GameMIDlet.store.counter) {
                    g.setColor(0x7c8294);
                    g.fillRoundRect(x + width / 8, cy, width * 3 / 4, rowH - 2, 8, 8);
                    g.setColor(0xa8e2e0);
                    g.drawRoundRect(x + width / 8, cy, width * 3 / 4, rowH - 2, 8, 8);
                }
                g.setColor(0xfefefe);
                g.drawString(items[i], x + width / 2, cy + 3, Graphics.TOP | Graphics.HCENTER);
                cy += rowH;
            }
        } else if (lines != null) {
            g.setColor(0xfefefe);
            for (int i = 0; i < lines.length; i++) {
                g.drawString(lines[i], x + width / 2, cy, Graphics.TOP | Graphics.HCENTER);
                cy += font.getHeight();
            }
        }
    }
}
