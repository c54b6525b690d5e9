package unnamed;

import com.melderio.formula.Formula;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** Draws text from a bitmap strip of fixed-width characters.
 */
public final class BitmapFont {
    // -------------------------------------------------------------------------
    // Variables

    private String chars;           // set of characters, in order
    private Image image;           // bitmap of letters to display
    private int widthOf1Char;       // character width
    public int heightOfCharacter;        // character height
    private int px;                 // extra pixels of space between characters

    // -------------------------------------------------------------------------
    // Functions

    /** @param imageFile Image file of the same characters listed in the same order as 'characters'
        @param widthOfCharacter   Character width
        @param heightOfCharacter  Character height
        @param characters   Complete list of printable characters
        @param extraPixels  Extra letter spacing in pixels */

    public BitmapFont( String imageFile, int widthOfCharacter, int heightOfCharacter, String characters, int extraPixels )
            throws Exception {
        chars = characters;
        image = Formula.loadImage ( imageFile );

        widthOf1Char = widthOfCharacter;
        this.heightOfCharacter = heightOfCharacter;
        px = extraPixels;

        // The strip must hold exactly one glyph per entry in chars, all the same width; e.g. 40
        // characters of width 8 need a 320-pixel-wide image. Height is not checked.
        Log.check ( widthOfCharacter*chars.length() == image.getWidth(),
                         "Font " + imageFile + " does not have " + chars.length() +
                         " characters of size " + widthOfCharacter + "x" + heightOfCharacter );
    } // BitmapFont

    public final void drawText ( Graphics g, int x, int y, String str ) {

        // Remember the clip rectangle to restore it afterwards.
        int cx = g.getClipX();
        int cy = g.getClipY();
        int cw = g.getClipWidth();
        int ch = g.getClipHeight();

        int index;
        for ( int i=0; i < str.length(); i++ ) {
            char ch2 = str.charAt(i);
            // Characters missing from the font are skipped.
            index = indexOf(ch2);
            if ( index != -1 ) {
                // Shifts the whole strip left so the wanted glyph lands at x; e.g. index 3 at
                // width 8 gives x0 = x - 24. The clip set next hides every other glyph.
                int x0 = x - index*widthOf1Char;
                g.setClip( x, y, widthOf1Char, heightOfCharacter );
                g.drawImage ( image, x0, y, Graphics.LEFT | Graphics.TOP );
                // Only drawn characters advance the pen, so skipped characters take no space.
                x += widthOf1Char + px;
            }
        }
        // Each glyph narrowed the clip, so the caller's clip is put back here.
        g.setClip( cx, cy, cw, ch );
    } // drawText

    /** Get the pixel length of a string.
     *  Equivalent to: chars*widthOf1Char + px*(chars-1). */

    public final int getTextWidth (String text)
    {
        int length = text.length();
        if ( length < 2 )
        {
            return length*widthOf1Char; // returns 0 or widthOf1Char
        }
        else
        {
            // e.g. 3 characters, width 8, px 1: 2*9 + 8 = 26. Every character is counted,
            // including ones drawText skips.
            return ((length-1)*(widthOf1Char+px))+widthOf1Char;
        }
    } // getTextWidth

    /** Scans the set of characters for a specific letter
        @param ch Letter to find
        @return int of position (starting from 0), or -1 if the character could not be found */

    private int indexOf(char ch) {
        int i;
        // The first match wins if a character appears twice.
        for (i=0;i<chars.length();i++) {
            if ( chars.charAt(i) == ch ) return i;
        }
        return -1;
    } // indexOf

} // BitmapFont
