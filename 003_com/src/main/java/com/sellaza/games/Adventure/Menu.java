/*
 * Lays out, draws and drives a vertical menu on the owner canvas, which measures fonts, wraps text
 * and draws strings for it. It works in one of two modes, chosen by whether scrollLines is set. In
 * the first, an optional wrapped text block and up to 32 items are centred on the screen and one
 * item is highlighted. In the second, wrapped text is drawn in rows below scrollTop and scrolls
 * line by line. In both modes a title and footer sit at the bottom. handleKey turns key codes into
 * moves, returning -1, or into an item id or softkey action for the caller.
 */
package com.sellaza.games.Adventure;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Menu {
    private AdventureCanvas owner;
    int width, height;
    String[] labels;
    /**
     * Parallel arrays indexed by item position, filled up to count.
     */
    int[] ids, itemSpacing, itemHeights;
    int count, top, selected;
    Image background;
    String title, footer;
    StringBuffer[] lines;
    int lineHeight;
    StringBuffer[] scrollLines;
    int scrollLineHeight;
    int scrollFont;
    int scrollOffset;
    int scrollTop;
    /**
     * Values returned by handleKey for the left and right softkeys, set with the title and footer.
     */
    int leftAction, rightAction;
    int titleHeight, footerHeight;

    public Menu(AdventureCanvas r, int w, int h) {
        owner = r;
        width = w;
        height=h;
        // Fixed capacity: adding a 33rd item without reset overflows these arrays.
        labels = new String[32];
        ids= new int[32];
        itemSpacing = new int[32];
        itemHeights = new int[32];
        count = 0;
    }
    /**
     * Only clears the count and selection; top keeps its old value until the next addItem or
     * setText runs layout again.
     */
    public final void reset() {
        count = 0;
        selected = 0;
    }
    public final void addItem(String s, int id, int spacing, int font) {
        labels[count] = s;
        ids[count] = id;
        itemSpacing[count] = spacing;
        itemHeights[count] = owner.getFontHeight(font);
        count++;
        // Layout runs again after each add, so top always covers the items added so far.
        layout();
    }
    public final void setLabel(String s, int id) {
        // Every item that shares the id gets the new label; heights don't change, so no layout is
        // needed.
        for(int i = 0; i < count; i++) {
            if(ids[i] == id)
                labels[i] = s;
        }
    }
    // Vertically centres the text block and items on the screen
    private void layout() {
    	int y, i;

    	y = 0;
    	for(i = 0; i < count; i++)
    		y += itemHeights[i] + itemSpacing[i];
    	if(lines!=null) {
    		// The extra line is the blank gap that paint leaves after the text. Example: three
    		// items of height 12 and spacing 4 give 48; with height 160 and no text, top = 56.
    		// Content taller than the screen makes top negative.
    		y += (lines.length+1) * lineHeight;
    	}
    	top = (height - y) / 2;
    }
    public final void setBackground(Image i) {
        background = i;
    }
    public final void paint(Graphics g) {
    	int i, y, numrows;
    	y = top;
    	if(background != null) {
            g.drawImage(background, 0, 0, Graphics.TOP|Graphics.LEFT);
        }
        else {
            g.setColor(0x000000);
            g.fillRect(0, 0, width, height);
        }
    	g.setColor(0x000000);
        if(scrollLines == null) {
            if(lines!=null) {
                
                for(i = 0; i < lines.length; i++) {
                    owner.drawText(0, g, lines[i].toString(), width/2, y, Graphics.HCENTER);
                    y+=lineHeight;
                }
                y+=lineHeight;
            }
            for(i = 0; i < count; i++) {
                // The selected item gets a filled box with a 0x970202 frame that runs from x 5 to
                // width-5 and one pixel above and below the item.
                if(selected == i) {
                      g.setColor(0x00000000);
                      g.fillRect(5, y - 1, width - 10, itemHeights[i] + 2);
                      g.setColor(0x00970202);
                      g.drawLine(5, y - 1, width - 5, y - 1);
                      g.drawLine(5, y + itemHeights[i] + 1, width - 5, y + itemHeights[i] + 1);
                      g.drawLine(5, y - 1, 5, y + itemHeights[i] + 1);
                      g.drawLine(width - 5, y - 1, width - 5, y + itemHeights[i] + 1);
                }
                owner.drawText(0, g, labels[i], width/2, y, Graphics.HCENTER);
                y += itemHeights[i] + itemSpacing[i];
            }
        }
        else {
            // Scroll mode ignores top and starts scrollTop rows down. Example: with height 160,
            // row height 10, scrollTop 2 and footerHeight 12, y = 20 and numrows = (160-20-12)/10
            // = 12.
            y = scrollLineHeight * scrollTop;
            numrows=(height - y - footerHeight) / scrollLineHeight;
            if(scrollLines.length <= numrows) {
            	numrows = scrollLines.length;
            }
            // This stays within scrollLines because scrollOffset is held to at most
            // maxScrollOffset(), which uses the same row count.
            for(i = scrollOffset; i < numrows+scrollOffset; i++) {
            	owner.drawText(scrollFont, g, scrollLines[i].toString(), width/2, y, Graphics.HCENTER);
            	y+=scrollLineHeight;
            }
        }
        if(title != null) {
            owner.drawText(0, g, title, 1, height - titleHeight, 0);
        }
        if(footer != null) {
            owner.drawText(0, g, footer, width, height - footerHeight, 3);
        }
    }
    public final void setTitle(String s, int i) {
        title = s;
        leftAction = i;
        // The title and footer heights both use font 0 and set how far above the bottom edge each
        // is drawn.
        titleHeight = owner.getFontHeight(0);
    }
    public final void setFooter(String s, int i) {
        footer = s;
        rightAction = i;
        footerHeight = owner.getFontHeight(0);
    }
    public final void setText(String s) {
        // The text block wraps to the full width in font 0, and layout then re-centres the items
        // under it.
        lines = owner.wrapText(new StringBuffer(s), 0, width);
        lineHeight = owner.getFontHeight(0);
        layout();
    }
    public final void setScrollText(String s, int font, int row) {
        // Scroll text wraps to width-10, so it keeps a margin.
        scrollLines = owner.wrapText(new StringBuffer(s), font, width-10);
        scrollLineHeight = owner.getFontHeight(font);
        scrollFont = font;
        scrollTop = row;
        int maxOffset = maxScrollOffset();
        // Clamp the offset for the new text. Example: 30 lines with 12 visible gives a maximum of
        // 18, so an offset of 25 drops to 18. Text that fits gives a negative maximum, which
        // clamps to 0.
        if(scrollOffset > maxOffset)
            scrollOffset = maxOffset < 0 ? 0 : maxOffset;
    }
    // The largest scroll offset: one line further and the text would end above the footer
    private int maxScrollOffset() {
        return scrollLines.length - ((height - scrollLineHeight * scrollTop - footerHeight) / scrollLineHeight);
    }
    public final int handleKey(int key) {
        // Returns -1 for keys that only move the offset or selection and for codes not listed.
        int out = -1;
        if(scrollLines != null) {
            switch(key) {
            case 1:
                if(scrollOffset > 0)
                    scrollOffset--;
                break;
            case 2:
                if(scrollOffset < maxScrollOffset())
                    scrollOffset++;
                break;
            case 5 /* LEFT_SOFTKEY */ :
                out = leftAction;
                break;
            case 6 /* RIGHT_SOFTKEY */ :
                out = rightAction;
                break;
            }
        }
        else {
            switch(key) {
            case 0 /* FIRE */ :
                // FIRE gives the id of the selected item, not its position.
                out = ids[selected];
                break;
            case 1:
                selected--;
                // The selection wraps at both ends. Example: with four items, stepping back from 0
                // gives 3 and stepping forward from 3 gives 0.
                if(selected < 0)
                    selected = count - 1;
                break;
            case 2:
                selected++;
                if(selected > count - 1)
                    selected = 0;
                break;
            case 5 /* LEFT_SOFTKEY */ :
                out = leftAction;
                break;
            case 6 /* RIGHT_SOFTKEY */ :
                out = rightAction;
                break;
            }
        }
        return out;
    }
}
