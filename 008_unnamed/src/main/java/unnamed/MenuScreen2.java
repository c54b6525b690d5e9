/*
 * Runs a layered text menu drawn straight to the canvas graphics. A seven-entry main list leads to
 * a four-entry slot list, a two-entry list that sets Utils.counter, and a three-entry settings
 * list whose entries open pickers for language, sound mode and volume. Showing a list sets its
 * screen number, text offset, item count and position. Action 8 acts on the current screen and
 * update steps one level back. Language, sound mode, volume and counter persist in the record
 * fsmenu.dat.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class MenuScreen2 implements KeyHandler {

    /**
     * 0 main list, 1 slot list, 2 settings list, 3 counter list, 4 language, 5 sound mode, 6
     * volume.
     */
    private int screen;
    private int cursor;
    /**
     * Lowest selectable index; on the main list outside a game it is 1, which hides entry 0, and
     * cursor movement wraps within firstVisible..itemCount-1.
     */
    private int firstVisible;
    /**
     * Last index picked on the slot, settings or counter list; the slot and settings lists reopen
     * with the cursor there.
     */
    private int lastIndex;
    /**
     * Added to item indices to find the string; for example, the settings list with offset 7 shows
     * textLines[7..9].
     */
    private int itemOffset;
    private int rowY;
    private int colX;
    private int itemCount;
    /**
     * True when the menu was opened from a running game, which makes main entry 0 selectable.
     */
    private boolean fromGame;
    /**
     * True while the first-start language pick is pending; it keeps setFocused from replacing that
     * screen.
     */
    private boolean firstRun;
    private Graphics canvasGraphics;
    private GameView owner;

    private final int MAIN_0 = 0;
    private final int MAIN_1 = 1;
    private final int MAIN_2 = 2;
    private final int MAIN_3 = 3;
    private final int MAIN_4 = 4;
    private final int MAIN_5 = 5;
    private final int MAIN_6 = 6;
    private final int SUB_0 = 0;
    private final int SUB_1 = 1;
    private final int SUB_2 = 2;
    private final int SUB_3 = 3;
    private final int SUB_4 = 4;
    private final int SUB_5 = 5;
    private final int SUB_6 = 6;
    private final int LIST_0 = 0;
    private final int LIST_1 = 1;
    private final int LIST_2 = 2;
    private final int TOGGLE_0 = 0;
    private final int TOGGLE_1 = 1;
    private final int LAST_ITEM = 6;
    /**
     * Main-list entry last activated; showMainMenu restores the cursor to it.
     */
    private int activeItem;
    private int menuBottom = 173;

    public MenuScreen2(GameView owner, Graphics canvasGraphics) {
        this.owner = owner;
        this.canvasGraphics = canvasGraphics;
        colX = Resources.MENU_POS_MAIN[0];
        rowY = Resources.MENU_POS_MAIN[1];
    }

    /**
     * Returns true when no settings record exists; defaults are then set and the language picker
     * is shown first.
     */
    public boolean loadSettings() {
        if (Utils.readRecord("fsmenu.dat")) {
            // Order is language, sound mode, volume, counter, matching saveSettings.
            int[] values = Utils.readIntArray();
            Utils.languageIndex = values[0];
            Utils.soundMode = values[1];
            Utils.volume = values[2];
            Utils.counter = values[3];
            firstRun = false;
        } else {
            Utils.languageIndex = 0;
            Utils.soundMode = 0;
            Utils.volume = 0;
            screen = 4;
            itemOffset = 0;
            itemCount = Utils.languageNames.length;
            cursor = Utils.languageIndex;
            firstRun = true;
        }
        return firstRun;
    }

    public void saveSettings() {
        Utils.startWriting();
        int[] values = new int[4];
        values[0] = Utils.languageIndex;
        values[1] = Utils.soundMode;
        values[2] = Utils.volume;
        values[3] = Utils.counter;
        Utils.writeIntArray(values);
        Utils.saveRecord("fsmenu.dat");
    }

    public void setFocused(boolean focused) {
        // showMainMenu reads fromGame, so the flag is set first; the cursor is then moved to entry
        // 0 when coming from a game.
        fromGame = focused;
        if (!firstRun) {
            showMainMenu();
        }
        if (focused) {
            cursor = MAIN_0;
        }
    }

    public void keyPressed(int keyCode) {
        handleKey(keyCode);
    }

    /**
     * Goes one level back: the slot, settings and counter lists return to the main list, and the
     * pickers return to the settings list. Returns false when already on the main list.
     */
    public boolean update() {
        boolean hasMore = true;
        switch (screen) {
            case MAIN_0:
                hasMore = false;
                break;
            case MAIN_1:
            case MAIN_2:
            case MAIN_3:
                showMainMenu();
                break;
            case MAIN_4:
            case MAIN_5:
            case MAIN_6:
                showPlayMenu();
                break;
            default:
                hasMore = false;
                break;
        }
        repaint();
        return hasMore;
    }

    public void keyReleased(int keyCode) {
        keyPressed(keyCode);
    }

    private void activateItem() {
        int previous = Utils.languageIndex;
        activeItem = cursor;
        switch (activeItem) {
            case MAIN_0:
                owner.restartGame(true);
                break;
            case MAIN_1:
                firstVisible = 0;
                lastIndex = 0;
                showLevelMenu();
                repaint();
                break;
            case MAIN_2:
                owner.loadFromSlot();
                break;
            case MAIN_3:
                firstVisible = 0;
                showOptions();
                repaint();
                break;
            case MAIN_4:
                firstVisible = 0;
                lastIndex = 0;
                showPlayMenu();
                repaint();
                break;
            case MAIN_5:
                owner.onMenuAction(2);
                break;
            case MAIN_6:
                owner.exitGame();
                break;
        }
    }

    /**
     * Action 1 moves up and 6 moves down, both wrapping; outside a game, up from entry 1 jumps to
     * entry 6. Action 8 acts according to the current screen.
     */
    private void handleKey(int keyCode) {
        int previous = Utils.languageIndex;
        switch (keyCode) {
            case 1:
                if (cursor > firstVisible) {
                    cursor--;
                } else {
                    cursor = itemCount - 1;
                }
                repaint();
                break;
            case 6:
                if (cursor < itemCount - 1) {
                    cursor++;
                } else {
                    cursor = firstVisible;
                }
                repaint();
                break;
            case 8:
                switch (screen) {
                    case 0:
                        activateItem();
                        break;
                    case 1:
                        lastIndex = cursor;
                        owner.selectSlot(cursor);
                        break;
                    case 2:
                        openSubmenu();
                        break;
                    case 3:
                        applyChoice();
                        break;
                    case 4:
                        // Commands are refreshed only when the language actually changes.
                        if (Utils.languageIndex != cursor) {
                            Utils.languageIndex = cursor;
                            owner.refreshCommands();
                        }
                        // On first start, picking a language leads to the main list instead of the
                        // settings list and enables continuing.
                        if (!firstRun) {
                            showPlayMenu();
                        } else {
                            firstRun = false;
                            showMainMenu();
                            owner.setContinueEnabled(true);
                        }
                        repaint();
                        break;
                    case 5:
                        Utils.soundMode = cursor;
                        showPlayMenu();
                        repaint();
                        break;
                    case 6:
                        Utils.volume = cursor;
                        showPlayMenu();
                        repaint();
                        break;
                }
                break;
        }
    }

    private void showMainMenu() {
        int previous = Utils.languageIndex;
        screen = 0;
        colX = Resources.MENU_POS_MAIN[0];
        rowY = Resources.MENU_POS_MAIN[1];
        itemCount = 7;
        itemOffset = 0;
        if (fromGame) {
            firstVisible = 0;
        } else {
            firstVisible = 1;
        }
        // Keeps the restored cursor off a hidden entry 0.
        if (activeItem < firstVisible) {
            activeItem = firstVisible;
        }
        cursor = activeItem;
    }

    public void showLevelMenu() {
        screen = MAIN_1;
        itemOffset = 14;
        itemCount = 4;
        colX = Resources.MENU_POS_SUB[0];
        rowY = Resources.MENU_POS_SUB[1];
        cursor = lastIndex;
    }

    private void showOptions() {
        screen = MAIN_3;
        itemOffset = 12;
        itemCount = 2;
        colX = Resources.MENU_POS_OPTIONS[0];
        rowY = Resources.MENU_POS_OPTIONS[1];
        cursor = Utils.counter;
    }

    private void showPlayMenu() {
        int previous = Utils.languageIndex;
        screen = 2;
        itemOffset = 7;
        itemCount = 3;
        colX = Resources.MENU_POS_SUB[0];
        rowY = Resources.MENU_POS_SUB[1];
        cursor = lastIndex;
    }

    private void openSubmenu() {
        lastIndex = cursor;
        int previous = Utils.languageIndex;
        switch (lastIndex) {
            case SUB_0:
                screen = 4;
                itemOffset = 0;
                itemCount = Utils.languageNames.length;
                cursor = Utils.languageIndex;
                break;
            case SUB_1:
                screen = 5;
                itemOffset = 10;
                itemCount = 2;
                cursor = Utils.soundMode;
                break;
            case SUB_2:
                screen = 6;
                itemOffset = 10;
                itemCount = 2;
                cursor = Utils.volume;
                break;
            default:
                showMainMenu();
                break;
        }
        repaint();
    }

    private void applyChoice() {
        lastIndex = cursor;
        // The board is reset only when the picked value differs from the current one.
        if (Utils.counter != lastIndex) {
            Utils.counter = lastIndex;
            owner.resetBoard();
        }
        showMainMenu();
        repaint();
    }

    /**
     * Each entry is drawn in black, then in orange one pixel down and right, with rows 22 pixels
     * apart. The cursor entry is then redrawn in a light colour on its row; cursor 3 with
     * firstVisible 1 lands at rowY+1+44.
     */
    private void drawMenuItems(Graphics g, String[] source) {
        int limit = itemCount;
        int y = rowY;
        int previous = Utils.languageIndex;
        for (int i = firstVisible; i < limit; i++) {
            g.setColor(0);
            g.drawString(source[i + itemOffset], colX, y, 20);
            g.setColor(0xff9a35);
            g.drawString(source[i + itemOffset], colX + 1, y + 1, 20);
            y += 22;
        }
        g.setColor(0xffffbf);
        g.drawString(source[cursor + itemOffset], colX + 1, rowY + 1 + (cursor - firstVisible) * 22, 20);
    }

    public void paint(Graphics g) {
        g.setClip(0, 0, 176, 220);
        // Anchor 40 is BOTTOM|RIGHT, so the splash image is aligned to the bottom-right corner of
        // the 176x220 area.
        g.drawImage(GameImages.splashImage, 176, 220, 40);
        g.setFont(Resources.MENU_FONT);
        // Only the language picker takes its strings from languageNames; every other screen reads
        // textLines.
        if (screen != 4) {
            drawMenuItems(g, Utils.textLines);
        } else {
            drawMenuItems(g, Utils.languageNames);
        }
        owner.flushGraphics();
    }

    /**
     * Paints onto the stored canvas graphics rather than onto one passed in by the caller.
     */
    public void repaint() {
        paint(canvasGraphics);
        owner.flushGraphics();
    }
}
