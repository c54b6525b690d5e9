/*
 * Holds the lists a room fills and turns key presses on them into choices for the owning canvas,
 * drawing the current state on each paint. A room first calls reset, then addClass, addItem,
 * addHotspot, addAction and addCommand, while addText and addHint queue what is shown. getItemData
 * and paint both rebuild the visible list with fillChoices from the shared arrays, so a change
 * made between calls appears on the next key or frame. Shown text takes every key until it is
 * closed, and a picked inventory item switches the list to a second choice until that is made or
 * cancelled.
 */
package com.sellaza.games.Adventure;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// The in-game view: the scene picture with its overlay and hint box on top, and below it a
// panel that shows either the narrative text or a list to choose from. The lists are the
// verbs (classes) with the room's objects, exits and people under each, or, after an
// inventory item is picked, the second choice: a command for it, a page of the book or
// another item to use it with.
public final class SceneView {
    /**
     * Kind and class index of inventory entries; pick 3 lists entries of this kind, and firing on
     * an entry while this class is current starts a second choice.
     */
    static final int INVENTORY = 5;
    /**
     * State bit that keeps an entry out of every list while it stays in the arrays.
     */
    static final int HIDDEN = 1;
    private AdventureCanvas owner;
    /**
     * textWidth and textHeight size the lower panel, whose top edge is at height - textHeight;
     * text wraps at textWidth - 6.
     */
    int width, height, textWidth, textHeight;
    int font;
    Image background, overlay;
    // 0 panel, 1 selection bar, 2 left arrow, 3 right arrow, 4 more below, 5 hint box
    Image[] images = new Image[6];
    /**
     * Room for 8 classes, so a ninth addClass throws ArrayIndexOutOfBoundsException; current is
     * the class whose entries are listed.
     */
    String[] classes = new String[8];
    int classCount, current;
    /**
     * Parallel arrays over up to 32 entries, of which count are in use: kinds holds the class each
     * entry is listed under, and states is a bitmask whose HIDDEN bit is read here.
     */
    String[] names = new String[32];
    int[] kinds = new int[32], ids = new int[32], states = new int[32];
    boolean[] hotspots = new boolean[32];
    int count;
    /**
     * Book pages offered as the second choice for the book item, each with the id that is returned
     * when it is picked.
     */
    String[] actions = new String[16];
    int[] actionIds = new int[16];
    int actionCount;
    String[] commands = new String[8];
    int commandCount;
    int[] flags = new int[8];
    /**
     * All text added since the last clearDisplay; lines is its wrapped form and firstLine the
     * first line in view.
     */
    StringBuffer text = new StringBuffer();
    StringBuffer[] lines;
    int firstLine;
    boolean showText;
    String hint;
    // second choice after an inventory pick: 0 none, 1 commands, 2 book pages, 3 items to use with
    int pick, pickItem;
    String pickName;
    /**
     * The list as last built by fillChoices; selected indexes it and top is the first row on
     * screen.
     */
    String[] choiceNames = new String[32];
    int[] choiceIds = new int[32];
    int choiceCount, selected, top;
    /**
     * Set when the upper scene area must be drawn again; paint redraws the lower panel every time
     * regardless.
     */
    boolean fullRedraw = true;
    /**
     * Set when an inventory item is picked and cleared when its second choice is cancelled or
     * moves on to another item; this class only writes them.
     */
    boolean globalPending, bookPending;
    int globalItem, globalUse;

    public SceneView(int w, int h, AdventureCanvas r, int tw, int th, boolean smallText) {
        width = w;
        height = h;
        owner = r;
        textWidth = tw;
        textHeight = th;
        font = smallText ? 1 : 0;
    }
    public final void setImage(int slot, Image i) {
        images[slot] = i;
    }
    public final void setBackground(Image i) {
        background = i;
        fullRedraw = true;
    }
    public final void setOverlay(Image i) {
        overlay = i;
        fullRedraw = true;
    }
    public final void addClass(String s) {
        classes[classCount++] = s;
    }
    public final void addItem(int kind, String s, int id) {
        add(kind, s, id, false);
    }
    public final void addHotspot(int kind, String s, int id) {
        add(kind, s, id, true);
    }
    /**
     * Appends at count with a clear state, so the entry starts visible; duplicate ids are allowed,
     * and setState reaches all of them.
     */
    private void add(int kind, String s, int id, boolean hotspot) {
        kinds[count] = kind;
        names[count] = s;
        ids[count] = id;
        states[count] = 0;
        hotspots[count] = hotspot;
        count++;
    }
    // Removes the objects but keeps the hotspots (exits and people)
    public final void clearItems() {
        // Compacts in place, keeping hotspots in their order; n never passes i, so each copy reads
        // an entry not yet overwritten.
        int n = 0;
        for(int i = 0; i < count; i++) {
            if(hotspots[i]) {
                kinds[n] = kinds[i];
                names[n] = names[i];
                ids[n] = ids[i];
                states[n] = states[i];
                hotspots[n] = true;
                n++;
            }
        }
        count = n;
    }
    /**
     * Sets the mask bits on every entry with this id; for example, setState(id, HIDDEN) takes it
     * out of the lists.
     */
    public final void setState(int id, int mask) {
        for(int i = 0; i < count; i++) {
            if(ids[i] == id)
                states[i] |= mask;
        }
    }
    public final void clearState(int id, int mask) {
        for(int i = 0; i < count; i++) {
            if(ids[i] == id)
                states[i] &= ~mask;
        }
    }
    // Flag 0 holds the id of the inventory item that opens the book
    public final void setFlag(int flag, int value) {
        flags[flag] = value;
    }
    public final void addAction(String s, int id) {
        actions[actionCount] = s;
        actionIds[actionCount] = id;
        actionCount++;
    }
    public final void clearActions() {
        actionCount = 0;
    }
    // Commands offered for a picked item: 0 look at it, 1 use it here, 2 use it with another
    public final void addCommand(String s) {
        commands[commandCount++] = s;
    }
    public final void addText(String s) {
        // Pieces after the first are joined with a backslash, and the whole text is wrapped again
        // from a copy, so lines always covers everything since the last clearDisplay.
        if(text.length() > 0)
            text.append('\\');
        text.append(s);
        lines = owner.wrapText(new StringBuffer(text.toString()), font, textWidth - 6);
        // From now on, keys go to scrolling or closing the text instead of to the list.
        showText = true;
    }
    public final void addHint(String s) {
        hint = s;
        fullRedraw = true;
    }
    public final void clearDisplay() {
        // showText goes false together with lines, so nothing reads lines until addText sets both
        // again.
        text.setLength(0);
        lines = null;
        firstLine = 0;
        showText = false;
        hint = null;
        fullRedraw = true;
    }
    // Empties the lists before a room fills them; the text stays
    public final void reset() {
        // current is kept, so the new room opens on the same class; fillChoices pulls it back to 0
        // if fewer classes are added.
        classCount = 0;
        count = 0;
        actionCount = 0;
        commandCount = 0;
        overlay = null;
        pick = 0;
        globalPending = false;
        bookPending = false;
        selected = 0;
        top = 0;
        fullRedraw = true;
    }
    // Called when the view comes back from another screen: all of it is drawn again
    public final void pause() {
        fullRedraw = true;
        owner.needsRedraw = true;
    }
    private void choice(int id, String s) {
        choiceIds[choiceCount] = id;
        choiceNames[choiceCount] = s;
        choiceCount++;
    }
    /**
     * Rebuilds the list for the mode in pick: 1 lists the commands with their index as id, 2 the
     * book pages, 3 the visible inventory items other than the picked one, and 0 the visible
     * entries of the current class.
     */
    private void fillChoices() {
        int i;
        choiceCount = 0;
        // Keeps current in range when a room adds fewer classes than the last one; with no classes
        // it becomes 0.
        if(current >= classCount)
            current = 0;
        if(pick == 1) {
            for(i = 0; i < commandCount; i++)
                choice(i, commands[i]);
        }
        else if(pick == 2) {
            for(i = 0; i < actionCount; i++)
                choice(actionIds[i], actions[i]);
        }
        else {
            for(i = 0; i < count; i++) {
                if((states[i] & HIDDEN) != 0)
                    continue;
                // Example: in mode 3 with pickItem 33, inventory entries 33 and 34 give only 34;
                // in mode 0 with current 1, only entries of kind 1 are added.
                if(pick == 3 ? kinds[i] == INVENTORY && ids[i] != pickItem : kinds[i] == current)
                    choice(ids[i], names[i]);
            }
        }
        // Pulls selected back onto the last entry when the list shrank, or to 0 when it is empty.
        if(selected > choiceCount - 1)
            selected = choiceCount > 0 ? choiceCount - 1 : 0;
    }
    /**
     * Counts the whole text rows that fit in the panel below the from offset; with textHeight 60
     * and a 13-pixel font, rows(0) is 4.
     */
    private int rows(int from) {
        return (textHeight - from) / owner.getFontHeight(font);
    }
    // Keys: 0 fire, 1 up, 2 down, 3 left, 4 right. Returns {type, id} when a choice is made.
    public final int[] getItemData(int key) {
        // Any key dismisses the hint, and the scene is then redrawn without it.
        if(hint != null) {
            hint = null;
            fullRedraw = true;
        }
        if(showText) {
            if(key == 1) {
                if(firstLine > 0)
                    firstLine--;
            }
            else if(key == 2) {
                // Down stops once the last line is on the bottom row: with 7 lines and 4 rows,
                // firstLine goes no higher than 3.
                if(firstLine + rows(0) < lines.length)
                    firstLine++;
            }
            else
                showText = false;
            return null;
        }
        // The list is rebuilt first, so selected and choiceCount match what is on screen.
        fillChoices();
        switch(key) {
        case 1:
            if(selected > 0)
                selected--;
            break;
        case 2:
            if(selected < choiceCount - 1)
                selected++;
            break;
        case 3:
        case 4:
            // Left or right first leaves an open second choice; only when none is open do they
            // change class.
            if(pick != 0) {
                pick = 0;
                globalPending = false;
                bookPending = false;
            }
            else if(classCount > 0)
                current = (current + (key == 3 ? classCount - 1 : 1)) % classCount;
            selected = 0;
            break;
        case 0:
            if(choiceCount == 0)
                return null;
            // id is an entry id in modes 0 and 3, a page id in mode 2 and a command index in mode
            // 1.
            int id = choiceIds[selected];
            if(pick == 0) {
                // Picking an item still returns {INVENTORY, id}, and it also opens the second
                // choice: pages for the book item, commands for any other item.
                if(current == INVENTORY) {
                    pickItem = id;
                    pickName = choiceNames[selected];
                    if(id == flags[0]) {
                        pick = 2;
                        bookPending = true;
                    }
                    else {
                        pick = 1;
                        globalPending = true;
                        globalItem = 0;
                        globalUse = 1;
                    }
                    selected = 0;
                }
                return new int[] {current, id};
            }
            // Command 2 only switches to the list of items to use this one with, and nothing is
            // returned yet.
            if(pick == 1 && id == 2) {
                pick = 3;
                globalPending = false;
                selected = 0;
                return null;
            }
            // Any other second choice ends the pick and comes back with type 6; pickItem still
            // names the item it belongs to.
            pick = 0;
            selected = 0;
            return new int[] {6, id};
        }
        return null;
    }
    public final void paint(Graphics g) {
        int i, y, n;
        int panel = height - textHeight;
        int lineHeight = owner.getFontHeight(font);
        if(fullRedraw) {
            g.setColor(0x000000);
            g.fillRect(0, 0, width, panel);
            if(background != null)
                g.drawImage(background, 0, 0, Graphics.TOP|Graphics.LEFT);
            // The overlay is centred horizontally and stands on the panel's top edge.
            if(overlay != null)
                g.drawImage(overlay, width / 2, panel, Graphics.BOTTOM|Graphics.HCENTER);
            if(hint != null) {
                // The hint always uses font 1, wrapped to the screen width less 6, with one line
                // per font height starting at y 1.
                StringBuffer[] h = owner.wrapText(new StringBuffer(hint), 1, width - 6);
                if(images[5] != null)
                    g.drawImage(images[5], 0, 0, Graphics.TOP|Graphics.LEFT);
                for(i = 0; i < h.length; i++)
                    owner.drawText(1, g, h[i].toString(), width / 2, 1 + i * owner.getFontHeight(1), Graphics.HCENTER);
            }
            fullRedraw = false;
        }
        if(images[0] != null)
            g.drawImage(images[0], 0, panel, Graphics.TOP|Graphics.LEFT);
        else {
            g.setColor(0x000000);
            g.fillRect(0, panel, width, textHeight);
        }
        if(showText) {
            n = rows(0);
            for(i = firstLine; i < lines.length && i < firstLine + n; i++)
                owner.drawText(font, g, lines[i].toString(), 4, panel + (i - firstLine) * lineHeight, 0);
            // The more-below marker shows only while lines remain past the last visible row.
            if(firstLine + n < lines.length && images[4] != null)
                g.drawImage(images[4], width - 4, height - 1, Graphics.BOTTOM|Graphics.RIGHT);
            return;
        }
        fillChoices();
        int header = owner.getFontHeight(0) + 1;
        // The header names the class, or the picked item while a second choice is open.
        String title = pick == 0 ? classes[current] : pickName;
        if(title != null)
            owner.drawText(0, g, title, width / 2, panel + 1, Graphics.HCENTER);
        if(pick == 0 && classCount > 1) {
            if(images[2] != null)
                g.drawImage(images[2], 3, panel + 3, Graphics.TOP|Graphics.LEFT);
            if(images[3] != null)
                g.drawImage(images[3], width - 3, panel + 3, Graphics.TOP|Graphics.RIGHT);
        }
        n = rows(header);
        // Scrolls the window just far enough to keep the selection in view: with 4 rows, top 0 and
        // selected 5, top becomes 2.
        if(selected < top)
            top = selected;
        if(selected > top + n - 1)
            top = selected - n + 1;
        for(i = top; i < choiceCount && i < top + n; i++) {
            y = panel + header + (i - top) * lineHeight;
            if(i == selected && images[1] != null)
                g.drawImage(images[1], (width - textWidth) / 2, y, Graphics.TOP|Graphics.LEFT);
            owner.drawText(font, g, choiceNames[i], 8, y, 0);
        }
        if(top + n < choiceCount && images[4] != null)
            g.drawImage(images[4], width - 4, height - 1, Graphics.BOTTOM|Graphics.RIGHT);
    }
}
