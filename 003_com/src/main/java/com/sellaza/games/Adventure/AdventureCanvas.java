/*
 * Drives a MIDP adventure game on a fixed 176x208 canvas. It loads images, texts and a compiled
 * script, shows splash screens and a set of menus, and turns key presses into script calls; the
 * script then sends events back through handleScriptEvent. A single integer state selects both the
 * key handler and the paint routine, and each menu's show method sets that state. keyPressed only
 * buffers the last key; run, which requeues itself with callSerially, consumes that key and then
 * repaints, and paint draws only when needsRedraw is set. Sound settings and game progress live in
 * two record stores, and text is drawn from two bitmap fonts built from the width tables below.
 */
package com.sellaza.games.Adventure;

import com.sellaza.games.common.GameScreen;
import com.sellaza.games.common.MidiPlayer;
import com.sellaza.games.common.SoundEffect;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Serves as both the canvas and its own Runnable: startGame runs it once on a new thread, and
 * after that each pass queues the next one through Display.callSerially.
 */
public final class AdventureCanvas extends GameScreen implements Runnable {
    /**
     * Screen state read by handleKey and drawCurrentState: 1 scene, 2 options, 4 main menu, 5
     * exit, 6 load, 7 sound, 8 text, 9 info, 11 confirm, 12 splash while loading, 13 start prompt,
     * 14 script message. Any other value draws nothing and ignores keys.
     */
    private int state;
    // 666 marks that no track is current
    private int currentTrack;
    private AdvMain midlet;
    public Display display;
    public Thread gameThread;
    /**
     * Frames since frameStart, recomputed on every run pass except while state is 2.
     */
    private int elapsed;
    private int pauseOffset;
    /**
     * Number of run passes made while the options menu was not open.
     */
    private int count;
    public boolean soundEnabled = true;
    public boolean musicEnabled = true;
    /**
     * Cleared in the constructor for two model strings; when false, playTrack starts nothing and
     * releaseMidi closes nothing.
     */
    boolean midiEnabled;
    // The sound settings while a call or another screen hides the canvas
    private boolean hidden, soundBeforeHide, musicBeforeHide;
    /**
     * Set by any change that alters the screen; paint draws the current state only while it is set
     * and then clears it.
     */
    boolean needsRedraw;
    StringTable texts;
    /**
     * While true, script text and hint events (2 and 3) are dropped.
     */
    boolean muteText = false;
    public scripting.ScriptRunner script;
    /**
     * Guards loadResourceGroup so the scene image slots are allocated only once.
     */
    boolean sceneLoaded;
    /**
     * Number of scene images, stored from images[15] onward, that setupGame loads.
     */
    int sceneImageCount = 0;
    /**
     * Together with lastKey this holds only the latest key, so a second press before the next run
     * pass replaces the first.
     */
    boolean keyPending = false;
    int lastKey;
    boolean started;
    /**
     * Paint calls since the last key press; keyPressed resets it.
     */
    int idleTicks;
    /**
     * Image index drawn by the splash; setupGame steps it from 8 to 10 as loading progresses.
     */
    int introImage;
    boolean introDrawn = false;
    /**
     * Fill color behind the splash image: black for the first splash and 16777215 (0xFFFFFF,
     * white) for the later ones.
     */
    int clearColor = 0;
    Menu mainMenu;
    Menu loadMenu;
    Menu exitMenu;
    Menu soundMenu;
    /**
     * Tells the sound menu whether back returns to the main menu or to the options menu, and
     * whether toggling music restarts track 0.
     */
    boolean fromMainMenu;
    Menu optionsMenu;
    Menu confirmMenu;
    Menu textMenu;
    /**
     * True when the text menu was opened from the options menu, so back returns there instead of
     * to the main menu.
     */
    boolean textReturnsToGame = false;
    Menu messageMenu;
    Menu infoMenu;
    SceneView sceneView;
    /**
     * Item id remembered from the last Use or Inv action; the combine action (verb 6) pairs it
     * with the next chosen id.
     */
    int selectedItem;
    /**
     * Number of the current scene. Script entry points are named by appending it, as Init3 or
     * Look3, and saveProgress stores it.
     */
    int scriptIndex = 0;
    /**
     * Text ids queued by script event 20; the array holds at most 10 between calls to
     * runScriptArgs.
     */
    int[] pendingArgs;
    int argCount = 0;
    private Random random;
    /**
     * Indexed by track number, like midiData; playTrack and stopTrack use the same index as
     * currentTrack.
     */
    private MidiPlayer[] midiPlayers;
    /**
     * Used instead of the MIDI players for one model string, again one entry per track.
     */
    private SoundEffect[] soundEffects;
    private int trackCount;
    private byte[][] midiData;
    /**
     * Set by loadMusicTracks and cleared by releaseMidi, which closes players only while it is
     * true.
     */
    boolean tracksLoaded = false;
    String settingsStore = "Adventure_sherlock_2";
    String progressStore = "Adventure_sherlock_1";
    /**
     * Frame count that elapsed is measured from.
     */
    int frameStart = 0;
    /**
     * Keeps run forcing state 13 until a key dismisses the start prompt.
     */
    private boolean introPending = false;
    /**
     * Row 0 holds the row count (5) and the line height in pixels (15). Each following row lists
     * the widths of the characters in the matching LARGE_FONT_CHARS string, left to right as they
     * sit in font image 0. Each string must be exactly as long as its width row.
     */
    private static final char[][] LARGE_FONT_METRICS = {{5, 15}, {5, 4, 4, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 4, 8, 8, 7, 8, 7}, {7, 8, 8, 4, 4, 8, 6, 10, 8, 8, 7, 8, 8, 7, 7, 8}, {8, 11, 8, 7, 7, 5, 7, 7, 6, 7, 7, 4, 7, 7, 3, 3}, {7, 3, 10, 7, 7, 7, 7, 5, 6, 5, 7, 6, 9, 6, 6}, {6}};
    /**
     * Indexed by character code; each entry holds the glyph's x offset, y offset and width in
     * image 0, and is null for characters the font lacks.
     */
    private ByteTriplet[] largeGlyphs;
    private static final String[] LARGE_FONT_CHARS = {"!,.0123456789:ABCDE", "FGHIJKLMNOPQRSTU", "VWXYZ_abcdefghij", "klmnopqrstuvwxy", "z"};
    private static final String[] SMALL_FONT_CHARS = {"!\"#$%&'()*+,-./0123", "456789:;<=>?@ABCD", "EFGHIJKLMNOPQR", "STUVWXYZ[\\]_ab", "cdefghijklmnopqrs", "tuvwxyz", ""};
    /**
     * Same layout as the large table: 6 rows with a 13-pixel line height, and widths matching
     * SMALL_FONT_CHARS.
     */
    private static final char[][] SMALL_FONT_METRICS = {{6, 13}, {2, 4, 9, 7, 10, 8, 3, 5, 5, 6, 9, 4, 4, 4, 4, 7, 7, 7, 7}, {7, 7, 7, 7, 7, 7, 4, 4, 9, 9, 9, 6, 10, 7, 7, 7, 8}, {7, 6, 8, 8, 4, 4, 7, 6, 9, 8, 8, 6, 8, 7}, {7, 6, 8, 7, 10, 7, 6, 7, 5, 4, 5, 6, 7, 7}, {6, 7, 7, 4, 7, 7, 4, 4, 6, 4, 10, 7, 7, 7, 7, 5, 6}, {5, 7, 6, 8, 6, 6, 6}};
    /**
     * Small-font counterpart of largeGlyphs, pointing into image 1.
     */
    private ByteTriplet[] smallGlyphs;

    /**
     * Only reorders the arguments; drawTextAligned explains the align values.
     */
    public final void drawText(int fontType, Graphics graphics, String text, int x, int y, int align) {
        drawTextAligned(graphics, text, x, y, align, fontType);
    }

    /**
     * Variant 0 gives 15 (large font); any other value gives 13 (small font).
     */
    public final int getFontHeight(int variant) {
        return variant == 0 ? LARGE_FONT_METRICS[0][1] : SMALL_FONT_METRICS[0][1];
    }

    public final int measureString(String s, int fontType) {
        return computeTextWidth(s, fontType);
    }

    /**
     * Returns buffer wrapped to lines of at most maxWidth pixels, with each backslash starting a
     * new paragraph.
     */
    public final StringBuffer[] wrapText(StringBuffer buffer, int fontType, int maxWidth) {
        return splitParagraphs(buffer, fontType, maxWidth);
    }

    /**
     * Called by the script runner for each host event, and every path returns 0. An exception
     * escaping a case is shown on the error form with the event number and the first two
     * arguments, and only the rest of that case is skipped.
     */
    public final int handleScriptEvent(int event, int arg1, int arg2, int arg3, int arg4, int arg5) {
        try {
            switch (event) {
                case 0:
                    // The two separate try blocks let a failed text lookup still reach addClass,
                    // which then receives a null label.
                    String label = null;
                    try {
                        label = this.texts.getString(arg1);
                    } catch (Exception e) {
                        showError(e, "GetString() failed");
                    }

                    try {
                        this.sceneView.addClass(label);
                    } catch (Exception e) {
                        showError(e, "AddClass() failed");
                    }

                    return 0;
                case 1:
                    String itemName = null;
                    try {
                        itemName = this.texts.getString(arg2);
                    } catch (Exception e) {
                        showError(e, "GetString() failed");
                    }

                    try {
                        // arg2 serves both as the text id of the item's name and as the id passed
                        // to the scene view.
                        this.sceneView.addItem(arg1, itemName, arg2);
                    } catch (Exception e) {
                        showError(e, "Additem() failed");
                    }

                    return 0;
                case 2:
                    // Skipped while muteText is set by event 22 or 24.
                    if (!this.muteText) {
                        this.sceneView.addText(this.texts.getString(arg1));
                    }

                    return 0;
                case 3:
                    if (!this.muteText) {
                        this.sceneView.addHint(this.texts.getString(arg1));
                    }

                    return 0;
                case 4:
                default:
                    return 0;
                case 5:
                    this.sceneView.setState(arg1, arg2);
                    return 0;
                case 6:
                    this.sceneView.clearState(arg1, arg2);
                    return 0;
                case 7:
                    // As in event 1, arg2 is both the text id and the hotspot's id.
                    this.sceneView.addHotspot(arg1, this.texts.getString(arg2), arg2);
                    return 0;
                case 8:
                    this.sceneView.clearItems();
                    return 0;
                case 9:
                    // Collects garbage before the next scene's Init script refills the scene view.
                    System.gc();
                    this.runInitScript(arg1);
                    return 0;
                case 10:
                    // Scene images start at images[15], so arg1 is an offset into that block; for
                    // example, arg1 2 shows images[17].
                    this.sceneView.setBackground(images[arg1 + 15]);
                    return 0;
                case 11:
                    this.loadResourceGroup(arg1);
                    return 0;
                case 12:
                    this.playTrack(arg1);
                    return 0;
                case 13:
                    this.loadMusicTracks(arg1);
                    return 0;
                case 14:
                    // arg1 is used both as the text id of the label and as the action's id.
                    this.sceneView.addAction(this.texts.getString(arg1), arg1);
                    return 0;
                case 15:
                    this.sceneView.addCommand(this.texts.getString(arg1));
                    return 0;
                case 16:
                    this.sceneView.clearActions();
                    return 0;
                case 17:
                    this.sceneView.setOverlay(images[arg1 + 15]);
                    return 0;
                case 18:
                    this.sceneView.setFlag(arg1, arg2);
                    return 0;
                case 19:
                    this.sceneView.clearDisplay();
                    return 0;
                case 20:
                    // Events 20 and 21 work as a pair: 20 queues a text id, and 21 shows one of
                    // the queued texts at random as a hint and empties the queue.
                    this.addScriptArg(arg1);
                    return 0;
                case 21:
                    this.runScriptArgs();
                    return 0;
                case 22:
                    // Rebuilds the current scene by running its Init script again with muteText
                    // set, so the scene's state and items return without its narration being added
                    // a second time; muteText is cleared afterwards.
                    this.muteText = true;
                    this.sceneView.reset();
                    this.script.callScript("Init" + this.scriptIndex);
                    this.muteText = false;
                    return 0;
                case 23:
                    this.showMessageMenu(arg1);
                    return 0;
                case 24:
                    // Clears the scene and forces an immediate repaint. muteText stays set until
                    // event 22 runs, so text and hint events sent in between are dropped.
                    this.muteText = true;
                    this.sceneView.reset();
                    this.needsRedraw = true;
                    this.repaint();
                    this.serviceRepaints();
            }
        } catch (Exception e) {
            this.showError(e, "SQSC Event failed: " + event + " " + arg1 + " " + arg2);
            return 0;
        }

        return 0;
    }

    /**
     * Creates the script runner on the first call and only resets it afterwards, then runs
     * GlobalInit. setHost links the runner to this canvas before GlobalInit runs.
     */
    public final void loadScript() {
        try {
            if (this.script == null) {
                this.script = new scripting.ScriptRunner("/Data/Script.sqc");
                this.script.setHost(this);
            } else {
                this.script.reset();
            }

            this.script.callScript("GlobalInit");
        } catch (Exception e) {
            this.showError(e, "Init" + this.scriptIndex + " failed");
            return;
        }
    }

    /**
     * Runs the whole startup before returning: detectModel fills model, the font tables are built,
     * and startGame loads everything and starts the loop.
     */
    public AdventureCanvas(AdvMain midlet) {
        this.state = 0;
        this.midlet = midlet;
        this.display = midlet.display;
        this.elapsed = 0;
        this.count = 0;
        this.detectModel();
        this.midiEnabled = true;

        try {
            // MIDI is turned off for two model strings; the empty catch covers a model that
            // detectModel left unset.
            if (this.model.indexOf("3660") != -1 || this.model.indexOf("N_GAGE") != -1) {
                this.midiEnabled = false;
            }
        } catch (Exception e) {
            ;
        }

        this.buildFontTables();
        this.currentTrack = 666;
        this.pendingArgs = new int[10];
        this.started = false;
        this.startGame();
    }

    /**
     * Allocates group + 15 image slots, the fixed images followed by the scene images, and records
     * the scene count. Only the first call has any effect; later calls keep the first count.
     */
    private void loadResourceGroup(int group) {
        if (!this.sceneLoaded) {
            this.allocateImages(group + 15);
            this.sceneImageCount = group;
            this.sceneLoaded = true;
        }

    }

    /**
     * Loads everything while the splash shows. It runs from startGame after the loop thread has
     * started, so run and paint draw state 12 with introImage 8, 9 and 10 in turn as loading
     * advances. Keys pressed during loading are consumed with no effect, because handleKey returns
     * at once in state 12.
     */
    private void setupGame() {
        this.needsRedraw = true;
        this.texts = new StringTable("/Data/Text.dat", "/Data/Text.idx", 1);
        this.sceneView = new SceneView(176, 208, this, 174, 78, true);
        this.loadScript();

        // A failure while reading the settings leaves both sound and music on.
        try {
            this.loadSettings();
        } catch (Exception e) {
            this.soundEnabled = true;
            this.musicEnabled = true;
        }

        // Images 8 to 11 are loaded first: 8 to 10 are the splash frames and 11 is the menu
        // background.
        this.loadImage(8);
        this.loadImage(9);
        this.loadImage(10);
        this.loadImage(11);
        this.needsRedraw = true;
        this.introImage = 8;
        this.clearColor = 0;
        this.state = 12;
        this.loadImage(0);
        this.loadImage(1);

        // Scene images load in two halves with a splash change in between. For example, with 6
        // scene images, images[15] to [17] load under splash 8 on black, and images[18] to [20]
        // under splash 9 on white.
        for (int i = 0; i < this.sceneImageCount / 2; ++i) {
            this.loadImage(15 + i);
        }

        this.needsRedraw = true;
        ++this.introImage;
        this.introDrawn = false;
        this.clearColor = 16777215;

        for (int i = this.sceneImageCount / 2; i < this.sceneImageCount; ++i) {
            this.loadImage(15 + i);
        }

        this.needsRedraw = true;
        ++this.introImage;
        this.introDrawn = false;
        // Images 2 to 7 go to the scene view's slots 0 to 5, with slot 3 getting image 5 and slot
        // 4 getting image 6.
        this.loadImage(2);
        this.sceneView.setImage(0, images[2]);
        this.loadImage(3);
        this.sceneView.setImage(1, images[3]);
        this.loadImage(4);
        this.sceneView.setImage(2, images[4]);
        this.loadImage(5);
        this.loadImage(6);
        this.sceneView.setImage(4, images[6]);
        this.sceneView.setImage(3, images[5]);
        this.loadImage(7);
        this.sceneView.setImage(5, images[7]);
        pause(1400);
        // Image 12 is the start prompt picture. started becomes true only after it loads, and it
        // gates the MIDI release and reload in hideNotify and showNotify.
        this.loadImage(12);
        this.started = true;
    }

    /**
     * Replaces the current screen with a form listing the message, the exception, its class and
     * message, the app version, the current state, free and total heap in kilobytes, and the
     * platform property.
     */
    private void showError(Exception error, String message) {
        String newline = "\n";
        String platform = System.getProperty("microedition.platform");
        long freeKb = Runtime.getRuntime().freeMemory();
        long totalKb = Runtime.getRuntime().totalMemory();
        // Shifting right by 10 divides by 1024, turning bytes into kilobytes; for example, 2097152
        // bytes becomes 2048.
        freeKb >>= 10;
        totalKb >>= 10;
        error.printStackTrace();
        Form form = new Form("Error!");
        Display errorDisplay = Display.getDisplay(this.midlet);
        form.append(message + newline);
        form.append("Exeption:" + newline);
        form.append("\"" + error.toString() + "\"" + newline);
        form.append("Thrown from:" + newline);
        form.append("\"" + String.valueOf(error.getClass()) + "\"" + newline);
        form.append("Reason:" + newline);
        form.append("\"" + String.valueOf(error.getMessage()) + "\"" + newline);
        form.append("MIDlet Info:" + newline);
        form.append(this.midlet.appVersion + newline);
        form.append("State: " + this.state + newline);
        form.append("Memory info:" + newline);
        form.append(freeKb + newline);
        form.append(totalKb + newline);
        form.append(platform + newline);
        errorDisplay.setCurrent(form);
    }

    /**
     * Only records the key and resets idleTicks; the key is handled on the next run pass, so no
     * game logic runs inside this system callback.
     */
    protected final void keyPressed(int keyCode) {
        this.lastKey = keyCode;
        this.keyPending = true;
        this.idleTicks = 0;
    }

    /**
     * Dispatches the key by state and then marks the screen for redraw. State 12 returns early, so
     * keys pressed during loading change nothing.
     */
    private void handleKey(int code) {
        switch (this.state) {
            case 1:
                this.handleWorldAction(code);
                break;
            case 2:
                this.handleOptionsMenuKey(code);
                break;
            case 4:
                this.handleMainMenuKey(code);
                break;
            case 5:
                this.handleExitMenuKey(code);
                break;
            case 6:
                this.handleLoadMenuKey(code);
                break;
            case 7:
                this.handleSoundMenuKey(code);
                break;
            case 8:
                this.handleTextMenuKey(code);
                break;
            case 9:
                this.handleInfoMenuKey(code);
                break;
            case 10:
            default:
                break;
            case 11:
                this.handleConfirmMenuKey(code);
                break;
            case 12:
                return;
            case 13:
                this.dismissIntro(code);
                break;
            case 14:
                this.handleMessageMenuKey(code);
        }

        this.needsRedraw = true;
    }

    protected final void keyReleased(int k) {
    }

    protected final void keyRepeated(int k) {
    }

    /**
     * Sets the clip to the whole screen, draws only when needsRedraw is set, and counts every call
     * in idleTicks whether or not it drew.
     */
    public final void paint(Graphics scr) {
        try {
            scr.setClip(0, 0, 176, 208);
            if (this.needsRedraw) {
                this.drawCurrentState(scr);
            }

            this.needsRedraw = false;
            ++this.idleTicks;
        } catch (Exception e) {
            this.showError(e, "Paint failed");
        }
    }

    /**
     * States without a case, such as 3 and 10, draw nothing; a drawing exception goes to the error
     * form.
     */
    protected final void drawCurrentState(Graphics scr) {
        try {
            switch (this.state) {
                default:
                    break;
                case 1:
                    this.drawScene(scr);
                    break;
                case 2:
                    this.drawOptionsMenu(scr);
                    break;
                case 4:
                    this.drawMainMenu(scr);
                    break;
                case 5:
                    this.drawExitMenu(scr);
                    break;
                case 6:
                    this.drawLoadMenu(scr);
                    break;
                case 7:
                    this.drawSoundMenu(scr);
                    break;
                case 8:
                    this.drawTextMenu(scr);
                    break;
                case 9:
                    this.drawInfoMenu(scr);
                    break;
                case 11:
                    this.drawConfirmMenu(scr);
                    break;
                case 12:
                    this.drawSplash(scr);
                    break;
                case 13:
                    this.drawStartPrompt(scr);
                    break;
                case 14:
                    this.drawMessageMenu(scr);
            }
        } catch (Exception e) {
            this.showError(e, "paint2 failed");
        }

    }

    /**
     * Draws once per splash image: introDrawn stops repeated draws, and setupGame clears it each
     * time it advances introImage. The image is centered; for example, a 100x60 image lands at
     * (38, 74).
     */
    public final void drawSplash(Graphics scr) {
        if (!this.introDrawn) {
            scr.setColor(this.clearColor);
            scr.fillRect(0, 0, 176, 208);
            this.drawImage(scr, this.introImage, (176 - this.getImageWidth(this.introImage)) / 2, (208 - this.getImageHeight(this.introImage)) / 2);
            this.introDrawn = true;
        }
    }

    public final void drawStartPrompt(Graphics scr) {
        // promptY is 208 - 15 = 193, the large font's line height above the bottom edge, but the
        // prompt itself is drawn in the small font, centered on x 88.
        int promptY = 208 - LARGE_FONT_METRICS[0][1] * 1;
        this.drawImage(scr, 12, (176 - this.getImageWidth(12)) / 2, (208 - this.getImageHeight(12)) / 2);
        this.drawTextAligned(scr, "PRESS ANY KEY", 88, promptY, 1, 1);
    }

    /**
     * Any key leaves the start prompt; clearing introPending stops run from forcing state 13
     * again.
     */
    public final void dismissIntro(int key) {
        this.introPending = false;
        this.showMainMenu();
    }

    /**
     * Maps a raw key to a menu code: -1 for none, 1 up, 2 down, 3 left, 4 right, 6 select, and 0
     * for fire. The tests run in order and a later match overwrites an earlier one, so any key
     * that counts as fire yields 0.
     */
    public final int translateKey(int key) {
        int keyCode = -1;
        if (this.isUp(key)) {
            keyCode = 1;
        }

        if (this.isDown(key)) {
            keyCode = 2;
        }

        if (this.isLeft(key)) {
            keyCode = 3;
        }

        if (this.isRight(key)) {
            keyCode = 4;
        }

        if (this.isFire(key)) {
            keyCode = 5;
        }

        if (this.isSelectKey(key)) {
            keyCode = 6;
        }

        if (this.isFire(key)) {
            keyCode = 0;
        }

        return keyCode;
    }

    /**
     * Builds the menu on first use and keeps it. Item ids 1 to 5 are the values handleKey returns
     * for the entries, the title gets 10 and the footer 11. The method always switches to state 4.
     */
    public final void showMainMenu() {
        if (this.mainMenu == null) {
            this.mainMenu = new Menu(this, 176, 208);
            this.mainMenu.addItem(this.texts.getString(0), 1, 2, 0);
            this.mainMenu.addItem(this.texts.getString(1), 2, 2, 0);
            this.mainMenu.addItem(this.texts.getString(2), 3, 2, 0);
            this.mainMenu.addItem(this.texts.getString(3), 4, 2, 0);
            this.mainMenu.addItem(this.texts.getString(4), 5, 2, 0);
            this.mainMenu.setTitle(this.texts.getString(5), 10);
            this.mainMenu.setFooter(this.texts.getString(4), 11);
            this.mainMenu.setBackground(images[11]);
        }

        this.state = 4;
    }

    public final void drawMainMenu(Graphics scr) {
        this.mainMenu.paint(scr);
    }

    /**
     * Acts on the id the menu returns: 1 load, 2 sound, 3 text, 4 info, and 5 or the footer id 11
     * open the exit menu. Any other value leaves the screen unchanged.
     */
    public final void handleMainMenuKey(int key) {
        int keyCode = this.translateKey(key);
        switch (this.mainMenu.handleKey(keyCode)) {
            case 1:
                this.showLoadMenu();
                break;
            case 2:
                // fromMainMenu is set after the menu is shown so that back returns here and a
                // music toggle restarts track 0.
                this.showSoundMenu(false);
                this.fromMainMenu = true;
                break;
            case 3:
                this.showTextMenu(false);
                break;
            case 4:
                this.showInfoMenu();
                break;
            case 5:
            case 11:
                this.showExitMenu();
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
        }

    }

    /**
     * Offers two choices: id 1 starts a new game and id 2 continues from saved progress; footer id
     * 11 returns to the main menu.
     */
    public final void showLoadMenu() {
        if (this.loadMenu == null) {
            this.loadMenu = new Menu(this, 176, 208);
            this.loadMenu.addItem(this.texts.getString(18), 1, 2, 0);
            this.loadMenu.addItem(this.texts.getString(19), 2, 2, 0);
            this.loadMenu.setText(this.texts.getString(20));
            this.loadMenu.setTitle(this.texts.getString(5), 10);
            this.loadMenu.setFooter(this.texts.getString(21), 11);
            this.loadMenu.setBackground(images[11]);
        }

        this.state = 6;
    }

    public final void drawLoadMenu(Graphics scr) {
        this.loadMenu.paint(scr);
    }

    /**
     * Both start paths stop the music, reload the script so GlobalInit runs again, and enter scene
     * state 1. The continue path then overwrites the globals and scriptIndex from the progress
     * store before running that scene's Init script. With no saved record, scriptIndex keeps its
     * current value.
     */
    public final void handleLoadMenuKey(int key) {
        int keyCode = this.translateKey(key);
        // Drops any text ids that event 20 queued during the previous game.
        this.argCount = 0;
        switch (this.loadMenu.handleKey(keyCode)) {
            case 1:
                this.stopTrack();
                this.loadScript();
                this.runInitScript(0);
                this.state = 1;
                break;
            case 2:
                this.stopTrack();
                this.loadScript();
                this.loadProgress(true);
                this.runInitScript(this.scriptIndex);
                this.state = 1;
                break;
            case 11:
                this.showMainMenu();
        }

    }

    /**
     * Id 1 keeps playing and id 2 quits; both texts are shared with the confirm menu.
     */
    public final void showExitMenu() {
        if (this.exitMenu == null) {
            this.exitMenu = new Menu(this, 176, 208);
            this.exitMenu.addItem(this.texts.getString(17), 1, 2, 0);
            this.exitMenu.addItem(this.texts.getString(16), 2, 2, 0);
            this.exitMenu.setText(this.texts.getString(22));
            this.exitMenu.setTitle(this.texts.getString(5), 10);
            this.exitMenu.setFooter(this.texts.getString(21), 11);
            this.exitMenu.setBackground(images[11]);
        }

        this.state = 5;
    }

    public final void drawExitMenu(Graphics scr) {
        this.exitMenu.paint(scr);
    }

    /**
     * Id 1 or 11 goes back to the main menu; id 2 stores the sound settings before calling
     * AdvMain.quit.
     */
    public final void handleExitMenuKey(int key) {
        int keyCode = this.translateKey(key);
        switch (this.exitMenu.handleKey(keyCode)) {
            case 1:
            case 11:
                this.showMainMenu();
                break;
            case 2:
                this.saveSettings();
                AdvMain.quit();
                this.stopTrack();
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            default:
        }

    }

    /**
     * With force set, an existing menu is reset and rebuilt so its single entry shows the current
     * music setting, text 25 when on and 26 when off. Without force, an existing menu is reused
     * unchanged.
     */
    public final void showSoundMenu(boolean force) {
        if (this.soundMenu == null || force) {
            if (this.soundMenu == null) {
                this.soundMenu = new Menu(this, 176, 208);
            } else {
                this.soundMenu.reset();
            }

            this.soundMenu.addItem(this.texts.getString(23) + (this.musicEnabled ? this.texts.getString(25) : this.texts.getString(26)), 1, 2, 0);
            this.soundMenu.setText(this.texts.getString(27));
            this.soundMenu.setTitle(this.texts.getString(5), 10);
            this.soundMenu.setFooter(this.texts.getString(21), 11);
            this.soundMenu.setBackground(images[11]);
        }

        this.state = 7;
    }

    public final void drawSoundMenu(Graphics scr) {
        this.soundMenu.paint(scr);
    }

    /**
     * Id 1 flips musicEnabled and rebuilds the label. From the main menu it also calls
     * playTrack(0), which stops the current track and starts track 0 again only if music is now on
     * and MIDI is enabled.
     */
    public final void handleSoundMenuKey(int key) {
        int keyCode = this.translateKey(key);
        switch (this.soundMenu.handleKey(keyCode)) {
            case 1:
                this.musicEnabled = !this.musicEnabled;
                this.showSoundMenu(true);
                if (this.fromMainMenu) {
                    this.playTrack(0);
                }
                break;
            case 11:
                if (this.fromMainMenu) {
                    this.showMainMenu();
                } else {
                    this.showOptionsMenu();
                }
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
        }

    }

    /**
     * The in-game menu: id 1 and footer 11 resume the scene, 2 opens the text menu, 3 the sound
     * menu, and 4 leaves the game through the confirm menu.
     */
    public final void showOptionsMenu() {
        if (this.optionsMenu == null) {
            this.optionsMenu = new Menu(this, 176, 208);
            this.optionsMenu.addItem(this.texts.getString(28), 1, 2, 0);
            this.optionsMenu.addItem(this.texts.getString(2), 2, 2, 0);
            this.optionsMenu.addItem(this.texts.getString(1), 3, 2, 0);
            this.optionsMenu.addItem(this.texts.getString(29), 4, 2, 0);
            this.optionsMenu.setText(this.texts.getString(30));
            this.optionsMenu.setTitle(this.texts.getString(5), 10);
            this.optionsMenu.setFooter(this.texts.getString(28), 11);
            this.optionsMenu.setBackground(images[11]);
        }

        this.state = 2;
    }

    public final void drawOptionsMenu(Graphics scr) {
        this.optionsMenu.paint(scr);
    }

    public final void handleOptionsMenuKey(int key) {
        int keyCode = this.translateKey(key);
        switch (this.optionsMenu.handleKey(keyCode)) {
            case 1:
            case 11:
                this.sceneView.pause();
                this.state = 1;
                break;
            case 2:
                this.showTextMenu(true);
                this.fromMainMenu = false;
                break;
            case 3:
                this.showSoundMenu(false);
                this.fromMainMenu = false;
                break;
            case 4:
                this.showConfirmMenu();
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            default:
        }

    }

    /**
     * Built once; id 1 keeps playing and id 2 confirms leaving to the main menu.
     */
    public final void showConfirmMenu() {
        if (this.confirmMenu == null) {
            this.confirmMenu = new Menu(this, 176, 208);
            this.confirmMenu.addItem(this.texts.getString(17), 1, 2, 0);
            this.confirmMenu.addItem(this.texts.getString(16), 2, 2, 0);
            this.confirmMenu.setText(this.texts.getString(31));
            this.confirmMenu.setTitle(this.texts.getString(5), 10);
            this.confirmMenu.setFooter(this.texts.getString(21), 11);
            this.confirmMenu.setBackground(images[11]);
        }

        this.state = 11;
    }

    public final void drawConfirmMenu(Graphics scr) {
        this.confirmMenu.paint(scr);
    }

    /**
     * Confirming (id 2) saves the script globals and scene number before returning to the main
     * menu and its music; id 1 or 11 goes back to the options menu.
     */
    public final void handleConfirmMenuKey(int key) {
        int keyCode = this.translateKey(key);
        switch (this.confirmMenu.handleKey(keyCode)) {
            case 1:
            case 11:
                this.showOptionsMenu();
                break;
            case 2:
                this.saveProgress();
                this.showMainMenu();
                this.playTrack(0);
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            default:
        }

    }

    /**
     * Built once as scrolling text from text 14; menuItems only records where back should lead.
     */
    public final void showTextMenu(boolean menuItems) {
        if (this.textMenu == null) {
            this.textMenu = new Menu(this, 176, 208);
            this.textMenu.setScrollText(this.texts.getString(14), 1, 4);
            this.textMenu.setFooter(this.texts.getString(21), 11);
            this.textMenu.setBackground(images[11]);
        }

        this.textReturnsToGame = menuItems;
        this.state = 8;
    }

    public final void drawTextMenu(Graphics scr) {
        this.textMenu.paint(scr);
    }

    public final void handleTextMenuKey(int key) {
        int keyCode = this.translateKey(key);
        switch (this.textMenu.handleKey(keyCode)) {
            case 11:
                if (!this.textReturnsToGame) {
                    this.showMainMenu();
                } else {
                    this.showOptionsMenu();
                }
            default:
        }
    }

    /**
     * Built once as scrolling text from text 15; back always returns to the main menu.
     */
    public final void showInfoMenu() {
        if (this.infoMenu == null) {
            this.infoMenu = new Menu(this, 176, 208);
            this.infoMenu.setScrollText(this.texts.getString(15), 1, 4);
            this.infoMenu.setFooter(this.texts.getString(21), 11);
            this.infoMenu.setBackground(images[11]);
        }

        this.state = 9;
    }

    public final void drawInfoMenu(Graphics scr) {
        this.infoMenu.paint(scr);
    }

    public final void handleInfoMenuKey(int key) {
        int keyCode = this.translateKey(key);
        switch (this.infoMenu.handleKey(keyCode)) {
            case 11:
                this.showMainMenu();
            default:
        }
    }

    /**
     * Unlike the other menus it is rebuilt on every call, because its text id comes from the
     * script. Back (11) ends at the main menu and restarts track 0.
     */
    public final void showMessageMenu(int textId) {
        this.messageMenu = new Menu(this, 176, 208);
        this.messageMenu.setScrollText(this.texts.getString(textId), 1, 4);
        this.messageMenu.setFooter(this.texts.getString(21), 11);
        this.messageMenu.setBackground(images[11]);

        this.state = 14;
    }

    public final void drawMessageMenu(Graphics scr) {
        this.messageMenu.paint(scr);
    }

    public final void handleMessageMenuKey(int key) {
        int keyCode = this.translateKey(key);
        switch (this.messageMenu.handleKey(keyCode)) {
            case 11:
                this.showMainMenu();
                this.playTrack(0);
            default:
        }
    }

    /**
     * Appends to pendingArgs. An eleventh id before runScriptArgs indexes past the array and
     * throws, and handleScriptEvent reports that on the error form.
     */
    public final void addScriptArg(int id) {
        this.pendingArgs[this.argCount] = id;
        ++this.argCount;
    }

    /**
     * Picks one queued text at random, shows it as a hint, then empties the queue. For example,
     * with ids 40, 41 and 42 queued, randomBelow(3) returns 0, 1 or 2 and the matching text is
     * shown.
     */
    public final void runScriptArgs() {
        int index = this.randomBelow(this.argCount);
        String text = this.texts.getString(this.pendingArgs[index]);
        this.sceneView.addHint(text);
        this.argCount = 0;
    }

    // Scales the top 8 bits of a random value into the range [0, bound)
    private int randomBelow(int bound) {
        // The generator is created on first use and seeded with the current time.
        if (this.random == null) {
            this.random = new Random(System.currentTimeMillis());
        }

        int result;
        // Masking off the sign bit and shifting right by 23 leaves 0 to 255; that value times
        // bound, shifted right by 8, lands below bound. For example, bound 3 and top bits 200 give
        // 600 >> 8 = 2. The clamp then caps the result at bound - 1.
        if ((result = ((this.random.nextInt() & Integer.MAX_VALUE) >> 23) * bound >> 8) > bound - 1) {
            result = bound - 1;
        }

        return result;
    }

    /**
     * Enters scene scriptIndex: the scene view is reset and cleared, then Init<n> runs and fills
     * it through script events. A script failure is shown on the error form.
     */
    public final void runInitScript(int scriptIndex) {
        this.scriptIndex = scriptIndex;
        this.sceneView.reset();
        this.sceneView.clearDisplay();

        try {
            this.script.callScript("Init" + scriptIndex);
        } catch (Exception e) {
            this.showError(e, "Init" + scriptIndex + " failed");
            return;
        }

    }

    public final void drawScene(Graphics scr) {
        this.sceneView.paint(scr);
    }

    /**
     * In a scene, the select key opens the options menu; any other mapped key asks the scene view
     * for the chosen entry as {verb, id}. Verbs 0 to 5 call the script function named by the verb
     * and scriptIndex, passing verb and id; for example, verb 1 in scene 2 calls Take2. Unmapped
     * keys and null data do nothing.
     */
    public final void handleWorldAction(int key) {
        int[] data = null;
        int keyCode;
        if ((keyCode = this.translateKey(key)) == 6) {
            this.showOptionsMenu();
        } else {
            if (keyCode != -1) {
                data = this.sceneView.getItemData(keyCode);
            }

            if (data != null) {
                try {
                    switch (data[0]) {
                        case 0:
                            this.script.callScriptArgs("Look" + this.scriptIndex, data[0], data[1]);
                            break;
                        case 1:
                            this.script.callScriptArgs("Take" + this.scriptIndex, data[0], data[1]);
                            break;
                        case 2:
                            this.script.callScriptArgs("Use" + this.scriptIndex, data[0], data[1]);
                            this.selectedItem = data[1];
                            break;
                        case 3:
                            this.script.callScriptArgs("Goto" + this.scriptIndex, data[0], data[1]);
                            break;
                        case 4:
                            this.script.callScriptArgs("Talk" + this.scriptIndex, data[0], data[1]);
                            break;
                        case 5:
                            this.script.callScriptArgs("Inv" + this.scriptIndex, data[0], data[1]);
                            this.selectedItem = data[1];
                            break;
                        // Verb 6 completes a two-step action using selectedItem from an earlier
                        // Use or Inv. A pending global action calls LookGlobal or the scene's Use
                        // function, and a pending book calls Book. Otherwise UseWith gets the two
                        // ids smaller first, so 7 and 4 both arrive as UseWith(4, 7).
                        case 6:
                            if (this.sceneView.globalPending) {
                                if (data[1] == this.sceneView.globalItem) {
                                    this.script.callScriptArgs("LookGlobal", data[0], this.selectedItem);
                                } else if (data[1] == this.sceneView.globalUse) {
                                    this.script.callScriptArgs("Use" + this.scriptIndex, data[0], this.selectedItem);
                                }

                                this.sceneView.globalPending = false;
                            } else if (this.sceneView.bookPending) {
                                this.script.callScriptArgs("Book", this.selectedItem, data[1]);
                                this.sceneView.bookPending = false;
                            } else {
                                if (this.selectedItem < data[1]) {
                                    this.script.callScriptArgs("UseWith", this.selectedItem, data[1]);
                                } else {
                                    this.script.callScriptArgs("UseWith", data[1], this.selectedItem);
                                }

                                this.sceneView.bookPending = false;
                            }
                            break;
                        default:
                            return;
                    }

                    return;
                } catch (Exception e) {
                    this.showError(e, "Init" + this.scriptIndex + " failed");
                }
            }

        }
    }

    /**
     * Order matters here: the canvas becomes current and the loop thread starts before setupGame,
     * so the splash can be painted while loading runs. When loading ends, state 13 shows the start
     * prompt and any key buffered during loading is discarded. If anything throws, the app quits
     * and the error form is shown.
     */
    public final void startGame() {
        try {
            this.display = this.midlet.display;
            this.display.setCurrent(this);
            this.gameThread = new Thread(this);
            this.gameThread.start();
            this.setupGame();
            this.startTimer(10);
            this.introDrawn = true;
            this.state = 13;
            this.needsRedraw = true;
            this.introPending = true;
            this.keyPending = false;
            this.playTrack(0);
        } catch (Exception e) {
            e.printStackTrace();
            AdvMain.quit();
            this.showError(e, "StartGame failed");
        }

    }

    /**
     * Reads count audio resources into memory, named music0, music1 and so on for one model
     * string, and midi0, midi1 and so on otherwise. On the MIDI path, whether players are created
     * here depends on the model string. It always sets tracksLoaded.
     */
    private void loadMusicTracks(int count) {
        this.trackCount = count;
        if (this.model.indexOf("7650") != -1) {
            this.soundEffects = new SoundEffect[count];

            for (int i = 0; i < count; ++i) {
                this.soundEffects[i] = new SoundEffect(this.readResource("/Data/music" + i + ""), 0);
            }
        } else {
            this.midiPlayers = new MidiPlayer[count];
            this.midiData = new byte[count][];

            for (int i = 0; i < count; ++i) {
                this.midiData[i] = this.readResource("/Data/midi" + i + "");
            }

            if (count != 0 && this.model.indexOf("6600") == -1 && this.model.indexOf("") == -1) {
                this.midiPlayers[0] = new MidiPlayer(this.midiData[0], 1);
            }

            if (count > 1 && this.model.indexOf("3650") == -1 && this.model.indexOf("6600") == -1 && this.model.indexOf("") == -1) {
                for (int i = 1; i < count; ++i) {
                    this.midiPlayers[i] = new MidiPlayer(this.midiData[i], 1);
                }
            }
        }

        this.tracksLoaded = true;
    }

    /**
     * Closes and drops the MIDI players. It does nothing unless MIDI is enabled, the game has
     * started and tracks are loaded. tracksLoaded is cleared in every case, so a second call does
     * nothing until loadMusicTracks runs again.
     */
    private void releaseMidi() {
        if (this.midiEnabled && this.started && this.tracksLoaded && this.model.indexOf("7650") == -1) {
            if (this.model.indexOf("3650") != -1) {
                this.midiPlayers[0].closePlayer();
                this.midiPlayers[0] = null;
            } else if (this.model.indexOf("6600") == -1 && this.model.indexOf("") == -1) {
                for (int i = 0; i < this.trackCount; ++i) {
                    if (this.midiPlayers[i] != null) {
                        this.midiPlayers[i].closePlayer();
                        this.midiPlayers[i] = null;
                    }
                }
            } else {
                for (int i = 0; i < this.trackCount; ++i) {
                    if (this.midiPlayers[i] != null) {
                        this.midiPlayers[i].closePlayer();
                        this.midiPlayers[i] = null;
                    }
                }
            }
        }

        this.tracksLoaded = false;
    }

    /**
     * Always stops the current track first and records trackIndex as current, even when nothing
     * then plays. Track 0 is gated by musicEnabled and played with argument 0. Other tracks are
     * gated by soundEnabled, played with argument 1, and skipped entirely for one model string.
     * With midiEnabled false nothing plays.
     */
    public final void playTrack(int trackIndex) {
        this.stopTrack();
        if (this.model.indexOf("7650") == -1 && (this.model.indexOf("6600") != -1 || this.model.indexOf("") != -1)) {
            this.midiPlayers[trackIndex] = new MidiPlayer(this.midiData[trackIndex], 1);
        }

        this.currentTrack = trackIndex;
        if (this.midiEnabled) {
            if (trackIndex == 0) {
                if (!this.musicEnabled) {
                    return;
                }

                if (this.model.indexOf("7650") != -1) {
                    this.soundEffects[trackIndex].play(0);
                } else {
                    this.midiPlayers[trackIndex].play(0);
                }
            } else if (this.model.indexOf("3650") == -1) {
                if (!this.soundEnabled) {
                    return;
                }

                if (this.model.indexOf("7650") != -1) {
                    this.soundEffects[trackIndex].play(1);
                } else {
                    this.midiPlayers[trackIndex].play(1);
                }
            }

        }
    }

    /**
     * Stops whatever currentTrack names; for one model string the player is also released, closed
     * and dropped. currentTrack goes back to 666 only if stopping throws nothing, and any
     * exception is ignored.
     */
    public final void stopTrack() {
        if (this.currentTrack != 666) {
            try {
                if (this.model.indexOf("7650") == -1) {
                    if (this.midiPlayers[this.currentTrack] != null) {
                        this.midiPlayers[this.currentTrack].stop();
                        if (this.model.indexOf("6600") != -1) {
                            this.midiPlayers[this.currentTrack].release();
                            this.midiPlayers[this.currentTrack].closePlayer();
                            this.midiPlayers[this.currentTrack] = null;
                        }
                    }
                } else if (this.soundEffects[this.currentTrack] != null) {
                    this.soundEffects[this.currentTrack].stop();
                }

                this.currentTrack = 666;
            } catch (Exception e) {
                ;
            }
        }

    }

    /**
     * Writes music then sound as two booleans into record 1 of the settings store, adding the
     * record on the first save and overwriting it afterwards. loadSettings reads them back in the
     * same order, and storage errors are ignored.
     */
    final void saveSettings() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        byte[] data = null;

        try {
            out.writeBoolean(this.musicEnabled);
            out.writeBoolean(this.soundEnabled);
            data = bytes.toByteArray();
        } catch (IOException e) {
            try {
                out.close();
            } catch (IOException closeError) {
                ;
            }
        } finally {
            try {
                out.close();
            } catch (IOException closeError) {
                ;
            }

        }

        try {
            RecordStore store = RecordStore.openRecordStore(this.settingsStore, true);
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }

            store.closeRecordStore();
        } catch (RecordStoreException e) {
            ;
        } catch (Exception e) {
            ;
        }

    }

    /**
     * Record layout: script.globalCount ints from script.memory, followed by scriptIndex.
     * loadProgress reads the same layout, so a saved record lines up only while globalCount stays
     * the same.
     */
    final void saveProgress() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        byte[] data = null;

        try {
            for (int i = 0; i < this.script.globalCount; ++i) {
                out.writeInt(this.script.memory[i]);
            }

            out.writeInt(this.scriptIndex);
            data = bytes.toByteArray();
        } catch (IOException e) {
            try {
                out.close();
            } catch (IOException closeError) {
                ;
            }
        } finally {
            try {
                out.close();
            } catch (IOException closeError) {
                ;
            }

        }

        try {
            RecordStore store = RecordStore.openRecordStore(this.progressStore, true);
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }

            store.closeRecordStore();
        } catch (RecordStoreException e) {
            ;
        } catch (Exception e) {
            ;
        }

    }

    /**
     * Does nothing when the store has no record. With withObjects false, the globals are read and
     * discarded so that scriptIndex can still be found after them. A short record leaves the
     * values read so far in place and ignores the rest.
     */
    private void loadProgress(boolean withObjects) {
        byte[] data = null;

        try {
            RecordStore store = RecordStore.openRecordStore(this.progressStore, true);
            if (store.getNumRecords() != 0) {
                data = store.getRecord(1);
            }

            store.closeRecordStore();
        } catch (RecordStoreException e) {
            ;
        } catch (Exception e) {
            ;
        }

        if (data == null) {
            return;
        }

        ByteArrayInputStream bytes = new ByteArrayInputStream(data);
        DataInputStream in = new DataInputStream(bytes);

        try {
            for (int i = 0; i < this.script.globalCount; ++i) {
                if (withObjects) {
                    this.script.memory[i] = in.readInt();
                } else {
                    in.readInt();
                }
            }

            this.scriptIndex = in.readInt();
            in.close();
        } catch (IOException e) {
            ;
        }

    }

    /**
     * Any storage or read failure, or a store with no record, turns both sound and music on.
     */
    private void loadSettings() {
        byte[] data = null;

        try {
            RecordStore store = RecordStore.openRecordStore(this.settingsStore, true);
            if (store.getNumRecords() != 0) {
                data = store.getRecord(1);
            }

            store.closeRecordStore();
        } catch (RecordStoreException e) {
            this.soundEnabled = true;
            this.musicEnabled = true;
            e.printStackTrace();
        } catch (Exception e) {
            this.soundEnabled = true;
            this.musicEnabled = true;
            e.printStackTrace();
        }

        if (data == null) {
            this.soundEnabled = true;
            this.musicEnabled = true;
        } else {
            ByteArrayInputStream bytes = new ByteArrayInputStream(data);
            DataInputStream in = new DataInputStream(bytes);

            try {
                this.musicEnabled = in.readBoolean();
                this.soundEnabled = in.readBoolean();
                in.close();
            } catch (IOException e) {
                this.soundEnabled = true;
                this.musicEnabled = true;
                e.printStackTrace();
            }

        }
    }

    /**
     * Runs when the canvas leaves the screen: it stops the track, may release the MIDI players,
     * and forces sound and music off. The hidden flag lets only the first hide save the previous
     * values, so a second hide cannot store the forced-off values. The sound menu label is
     * refreshed to show music off.
     */
    protected final void hideNotify() {
        this.stopTrack();
        if (this.midiEnabled && this.started && this.model.indexOf("3650") == -1 && this.model.indexOf("") == -1 && this.model.indexOf("7610") == -1) {
            this.releaseMidi();
        }

        if (!this.hidden) {
            this.hidden = true;
            this.soundBeforeHide = this.soundEnabled;
            this.musicBeforeHide = this.musicEnabled;
        }

        this.soundEnabled = false;
        this.musicEnabled = false;
        if (this.soundMenu != null) {
            this.soundMenu.setLabel(this.texts.getString(23) + (this.musicEnabled ? this.texts.getString(25) : this.texts.getString(26)), 1);
        }

        this.needsRedraw = true;
        this.sceneView.pause();
        this.needsRedraw = true;
    }

    /**
     * Restores the sound and music settings saved by the first hideNotify and refreshes the sound
     * menu label. It does not restart the track that hideNotify stopped.
     */
    protected final void showNotify() {
        if (this.started && this.midiEnabled && this.model.indexOf("3650") == -1 && this.model.indexOf("") == -1 && this.model.indexOf("7610") == -1) {
            this.loadMusicTracks(this.trackCount);
        }

        if (this.hidden) {
            this.hidden = false;
            this.soundEnabled = this.soundBeforeHide;
            this.musicEnabled = this.musicBeforeHide;
            if (this.soundMenu != null) {
                this.soundMenu.setLabel(this.texts.getString(23) + (this.musicEnabled ? this.texts.getString(25) : this.texts.getString(26)), 1);
            }
        }

    }

    /**
     * One pass of the game loop: update the frame counters, handle at most one buffered key, keep
     * the start prompt up while introPending is set, repaint, and queue the next pass with
     * callSerially. The first pass runs on the thread from startGame; later passes run on the
     * display's event thread.
     */
    public final void run() {
        try {
            System.currentTimeMillis();

            // While the options menu is open, frameStart follows the current frame minus
            // pauseOffset, so elapsed measured afterwards counts from when the menu closed.
            if (this.state == 2) {
                this.frameStart = this.getFrame() - this.pauseOffset;
                this.elapsed = this.frameStart;
            } else {
                try {
                    this.elapsed = this.getFrame() - this.frameStart;
                } catch (ArithmeticException e) {
                    ;
                }

                ++this.count;
            }

            try {
                if (this.keyPending) {
                    this.handleKey(this.lastKey);
                    this.keyPending = false;
                }

                if (this.introPending) {
                    this.state = 13;
                    this.needsRedraw = true;
                }
            } catch (IllegalArgumentException e) {
                ;
            }

            this.repaint();
            this.display.callSerially(this);
        } catch (Exception e) {
            this.showError(e, "Run() failed...");
        }

    }

    /**
     * Sums glyph widths from the large table for fontType 0 and from the small table for any other
     * value. A space adds 8 or 5 pixels, and a character with no glyph adds nothing. For example,
     * in the large font A is 8 and the period is 4, so "A." measures 12 and "A ." measures 20.
     */
    public final int computeTextWidth(String text, int fontType) {
        int length = text.length();
        int width = 0;
        if (fontType == 0) {
            for (int i = 0; i < length; ++i) {
                if (text.charAt(i) != ' ') {
                    if (this.largeGlyphs[text.charAt(i) & 255] != null) {
                        width += this.largeGlyphs[text.charAt(i) & 255].third;
                    }
                } else {
                    width += 8;
                }
            }
        } else {
            for (int i = 0; i < length; ++i) {
                if (text.charAt(i) != ' ') {
                    if (this.smallGlyphs[text.charAt(i) & 255] != null) {
                        width += this.smallGlyphs[text.charAt(i) & 255].third;
                    }
                } else {
                    width += 5;
                }
            }
        }

        return width;
    }

    /**
     * Same measurement as computeTextWidth, but for a StringBuffer; wrapLine uses it on words that
     * end in a space.
     */
    public final int computeBufferWidth(StringBuffer buffer, int fontType) {
        int length = buffer.length();
        int width = 0;
        if (fontType == 0) {
            for (int i = 0; i < length; ++i) {
                if (buffer.charAt(i) != ' ') {
                    if (this.largeGlyphs[buffer.charAt(i) & 255] != null) {
                        width += this.largeGlyphs[buffer.charAt(i) & 255].third;
                    }
                } else {
                    width += 8;
                }
            }
        } else {
            for (int i = 0; i < length; ++i) {
                if (buffer.charAt(i) != ' ') {
                    if (this.smallGlyphs[buffer.charAt(i) & 255] != null) {
                        width += this.smallGlyphs[buffer.charAt(i) & 255].third;
                    }
                } else {
                    width += 5;
                }
            }
        }

        return width;
    }

    /**
     * Walks each font row left to right, giving every character its running x offset, its row's y
     * offset (row times line height) and its width. For example, in large row 0 the exclamation
     * mark is at x 0 with width 5, the comma at x 5 with width 4 and the period at x 9 with width
     * 4, and row 1 starts at y 15.
     */
    final void buildFontTables() {
        this.largeGlyphs = new ByteTriplet[256];

        for (int row = 0; row < LARGE_FONT_METRICS[0][0]; ++row) {
            int x = 0;

            for (int col = 0; col < LARGE_FONT_METRICS[row + 1].length; ++col) {
                this.largeGlyphs[LARGE_FONT_CHARS[row].charAt(col)] = new ByteTriplet();
                this.largeGlyphs[LARGE_FONT_CHARS[row].charAt(col)].first = (byte) x;
                this.largeGlyphs[LARGE_FONT_CHARS[row].charAt(col)].second = (byte) (row * LARGE_FONT_METRICS[0][1]);
                this.largeGlyphs[LARGE_FONT_CHARS[row].charAt(col)].third = (byte) LARGE_FONT_METRICS[row + 1][col];
                x += LARGE_FONT_METRICS[row + 1][col];
            }
        }

        this.smallGlyphs = new ByteTriplet[256];

        for (int row = 0; row < SMALL_FONT_METRICS[0][0]; ++row) {
            int x = 0;

            for (int col = 0; col < SMALL_FONT_CHARS[row].length(); ++col) {
                // The byte cast followed by & 255 keeps the index within 0 to 255.
                this.smallGlyphs[(byte) SMALL_FONT_CHARS[row].charAt(col) & 255] = new ByteTriplet();
                this.smallGlyphs[(byte) SMALL_FONT_CHARS[row].charAt(col) & 255].first = (byte) x;
                this.smallGlyphs[(byte) SMALL_FONT_CHARS[row].charAt(col) & 255].second = (byte) (row * SMALL_FONT_METRICS[0][1]);
                this.smallGlyphs[(byte) SMALL_FONT_CHARS[row].charAt(col) & 255].third = (byte) SMALL_FONT_METRICS[row + 1][col];
                x += SMALL_FONT_METRICS[row + 1][col];
            }
        }

        // After the loop, the double-quote entry (code 34) is overwritten with x 2, row 0 and
        // width 4.
        this.smallGlyphs[34].first = 2;
        this.smallGlyphs[34].second = 0;
        this.smallGlyphs[34].third = 4;
    }

    /**
     * Draws each glyph by clipping the font image to a cell as wide as the glyph and
     * heightOverride tall at the pen position, then advances the pen by the glyph width. Spaces
     * advance the pen by spaceWidth, and characters with no glyph do not move it.
     */
    final void drawGlyphString(Graphics scr, String text, int x, int y, ByteTriplet[] glyphTable, int imageIndex, int heightOverride, int spaceWidth) {
        int offset = 0;
        int length = text.length();

        for (int i = 0; i < length; ++i) {
            int charIdx;
            if ((charIdx = text.charAt(i) & 255) != 32) {
                if (glyphTable[charIdx] != null) {
                    this.drawImageClipped(scr, imageIndex, x + offset, y, glyphTable[charIdx].first, glyphTable[charIdx].second, glyphTable[charIdx].third + glyphTable[charIdx].first, heightOverride + glyphTable[charIdx].second);
                    offset += glyphTable[charIdx].third;
                }
            } else {
                offset += spaceWidth;
            }
        }

    }

    /**
     * align 1 centers the text on x, 3 makes x the right edge, and any other value makes x the
     * left edge; for example, a 60-pixel string centered at 88 starts at 58. Font 0 draws from
     * image 0 with 15-pixel cells and 8-pixel spaces; other fonts draw from image 1 with 13-pixel
     * cells and 5-pixel spaces.
     */
    final void drawTextAligned(Graphics scr, String text, int x, int y, int align, int fontType) {
        if (align == 1) {
            x -= this.computeTextWidth(text, fontType) / 2;
        } else if (align == 3) {
            x -= this.computeTextWidth(text, fontType);
        }

        if (fontType == 0) {
            this.drawGlyphString(scr, text, x, y, this.largeGlyphs, 0, 15, 8);
        } else {
            this.drawGlyphString(scr, text, x, y, this.smallGlyphs, 1, 13, 5);
        }
    }

    /**
     * Treats each backslash as a paragraph break: the text is cut at the backslashes, each piece
     * is wrapped by wrapLine, and all the lines are joined in order. Text without a backslash goes
     * straight to wrapLine.
     */
    final StringBuffer[] splitParagraphs(StringBuffer buffer, int fontType, int lineWidth) {
        int breakCount = 0;

        for (int i = 0; i < buffer.length(); ++i) {
            if (buffer.charAt(i) == '\\') {
                ++breakCount;
            }
        }

        if (breakCount != 0) {
            StringBuffer[] paragraphs = new StringBuffer[breakCount + 1];
            int pos = 0;

            for (int p = 0; p < breakCount + 1; ++p) {
                int len = 0;
                // Each paragraph is copied through a 512-character array, so a longer paragraph
                // throws ArrayIndexOutOfBoundsException out of this method.
                char[] chars = new char[512];

                try {
                    // The last paragraph has no closing backslash; its copy ends when charAt
                    // passes the end of the buffer, and the catch below closes it.
                    while (buffer.charAt(pos) != '\\' && pos < buffer.length()) {
                        chars[len] = buffer.charAt(pos);
                        ++pos;
                        ++len;
                    }

                    chars[len] = 0;
                    ++pos;
                } catch (StringIndexOutOfBoundsException e) {
                    chars[len] = 0;
                }

                paragraphs[p] = new StringBuffer();
                paragraphs[p].append(chars);
            }

            StringBuffer[][] wrapped = new StringBuffer[breakCount + 1][];
            int total = 0;

            for (int p = 0; p < breakCount + 1; ++p) {
                wrapped[p] = this.wrapLine(paragraphs[p], fontType, lineWidth);
                total += wrapped[p].length;
            }

            StringBuffer[] lines = new StringBuffer[total];
            int lineIndex = 0;

            for (int p = 0; p < breakCount + 1; ++p) {
                for (int l = 0; l < wrapped[p].length; ++l) {
                    lines[lineIndex] = wrapped[p][l];
                    ++lineIndex;
                }
            }

            return lines;
        } else {
            return this.wrapLine(buffer, fontType, lineWidth);
        }
    }

    /**
     * Greedy wrapping in two passes that apply the same rule, the first counting lines and the
     * second filling them. Words are split on single spaces, so two spaces in a row give an empty
     * word, and each word keeps a trailing space that counts toward its width.
     */
    final StringBuffer[] wrapLine(StringBuffer buffer, int fontType, int lineWidth) {
        int spaceCount = 0;

        for (int i = 0; i < buffer.length(); ++i) {
            if (buffer.charAt(i) == 32) {
                ++spaceCount;
            }
        }

        StringBuffer[] words = new StringBuffer[spaceCount + 1];

        for (int i = 0; i < spaceCount + 1; ++i) {
            words[i] = new StringBuffer();
        }

        int word = 0;

        for (int i = 0; i < buffer.length(); ++i) {
            if (buffer.charAt(i) == 32) {
                ++word;
            } else {
                words[word].append(buffer.charAt(i));
            }
        }

        for (int i = 0; i < words.length; ++i) {
            words[i].append(" ");
        }

        // First pass counts the lines; a word that does not fit starts a new line
        int lineCount = 0;
        int usedWidth = 0;
        word = 0;

        while (word < spaceCount + 1) {
            int wordWidth = this.computeBufferWidth(words[word], fontType);
            // Only a word narrower than the line moves to a new line; a word as wide as the line
            // or wider stays on the current line, which keeps the loop from repeating forever. For
            // example, with width 100 and words of 40, 40 and 30, the first two fill 80, and the
            // 30 would make 110, so it opens a second line.
            if (usedWidth + wordWidth > lineWidth && wordWidth < lineWidth) {
                ++lineCount;
                usedWidth = 0;
                continue;
            }

            usedWidth += wordWidth;
            ++word;
        }

        StringBuffer[] lines = new StringBuffer[lineCount + 1];

        for (int i = 0; i < lineCount + 1; ++i) {
            lines[i] = new StringBuffer();
        }

        try {
            usedWidth = 0;
            int line = 0;
            word = 0;

            while (word < spaceCount + 1) {
                int wordWidth = this.computeBufferWidth(words[word], fontType);
                // Must break exactly where the counting pass did, or lines would be indexed past
                // lineCount; in that case the catch prints the error and the lines filled so far
                // are returned.
                if (usedWidth + wordWidth > lineWidth && wordWidth < lineWidth) {
                    ++line;
                    usedWidth = 0;
                    continue;
                }

                lines[line].append(words[word]);
                usedWidth += wordWidth;
                ++word;
            }
        } catch (Exception e) {
            System.out.println(e);
        }

        return lines;
    }

    /**
     * Shows the rectangle from (x1, y1) to (x2, y2) of image imgIdx at (x, y) by clipping to that
     * size at (x, y) and drawing the whole image shifted by (-x1, -y1), anchored top-left (0x14).
     * Nothing is drawn when x is 176 or more, widths over 176 are cut to 176, and the caller's
     * clip is restored either way.
     */
    public final void drawImageClipped(Graphics scr, int imgIdx, int x, int y, int x1, int y1, int x2, int y2) {
        int clipX = scr.getClipX();
        int clipY = scr.getClipY();
        int clipWidth = scr.getClipWidth();
        int clipHeight = scr.getClipHeight();
        int width = x2 - x1;
        int height = y2 - y1;

        if (x < 176) {
            if (width > 176) {
                width = 176;
            }

            scr.setClip(x, y, width, height);
            scr.drawImage(images[imgIdx], x - x1, y - y1, 0x14);
        }

        scr.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * Copies the resource into memory one byte at a time. An IOException while reading returns
     * null, while failures when closing are only printed.
     */
    private byte[] readResource(String path) {
        InputStream in = this.getClass().getResourceAsStream(path);
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        int read;
        try {
            while ((read = in.read()) != -1) {
                out.write(read);
            }
        } catch (IOException e) {
            e.printStackTrace();

            try {
                out.close();
            } catch (IOException closeError) {
                closeError.printStackTrace();
            }

            return null;
        }

        try {
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        byte[] data = out.toByteArray();

        try {
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return data;
    }
}
