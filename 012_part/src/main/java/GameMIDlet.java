/*
 * Runs a MIDP game's lifecycle and main loop: the constructor builds the display, audio, navigator
 * and high-score manager and loads saved data. The first startApp runs subclass setup and starts a
 * loop thread, and later calls resume it. Each frame smooths the frame time, picks the active
 * GameStage from the stored game state, updates and ticks it, then repaints synchronously through
 * refresh. Until the first-start menu flow ends, no stage is active and a state machine runs
 * instead (save-slot list, sound prompt, splash), reading commands queued by commandAction.
 * Pausing drops the thread reference so the loop exits, and shutdown saves and cleans up once.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public abstract class GameMIDlet extends MIDlet implements Runnable, CommandListener, GameStage {
    /**
     * Milliseconds since the last resetTiming, summed from raw frame deltas before the 500 ms cap;
     * passed to stages and tickSplash as elapsed time.
     */
    private int gameTime = -1;
    private long lastTimeMillis = -1L;
    private int sampleIndex = -1;
    /**
     * Ring of the last 8 capped frame durations; frameTimeSum always holds their total, so the
     * average is a shift by 3.
     */
    private int[] frameTimes = null;
    private int frameTimeSum = -1;

    private GameStage currentScreen = null;
    protected GameEvents canvas = null;
    protected AudioManager sound = null;
    protected SumeaVibra vibrator = null;
    protected MainScreen navigator = null;
    protected SumeaHighScoreManager highScores = null;

    private boolean exiting = false;
    private boolean initialized = false;
    private boolean destroyStarted = false;
    private boolean paused = false;
    private boolean cleanupDone = false;
    private boolean needsFullRepaint = false;
    private boolean repainting = false;
    private boolean active = false;
    private boolean started = false;
    /**
     * -1 means the menu flow is not running; 1 is the save-slot list, 2 the sound prompt and 3 the
     * splash.
     */
    public int menuState = -1;
    /**
     * Written by commandAction or the FIRE key on the UI side and consumed by updateMenuState on
     * the loop thread on a later frame.
     */
    private Command pendingCommand = null;
    private boolean optionsBuilt = false;
    private Command selectCommand = null;
    private Command backCommand = null;
    /**
     * Index into itemNames of the highlighted slot; kept in step with store.counter and the
     * MenuView scroll position.
     */
    private int selectedIndex;
    private int itemCount;
    String[] itemNames = null;
    private boolean listBuilt = false;
    private Thread gameThread = null;
    public static int screenWidth;
    public static int screenHeight;
    protected static GameSettings store = new GameSettings();

    private static GameMIDlet instance;

    /**
     * Every setup step sits in one try block that swallows any Throwable, so a failure leaves
     * later fields null or unset. The static instance is assigned first so getInstance works even
     * then.
     */
    public GameMIDlet() {
        GameMIDlet.instance = this;

        try {
            this.frameTimes = new int[8];
            // frameTimes must exist before resetTiming fills it.
            this.resetTiming();
            this.canvas = Platform.createDisplay();
            screenWidth = this.canvas.getWidth();
            screenHeight = this.canvas.getHeight();
            this.sound = Platform.createAudio();
            store.setFlag(10, 1);
            this.navigator = new MainScreen(this.canvas);
            this.highScores = new SumeaHighScoreManager();
            store.load();
            SaveData.load();
            // Flag 12 is set only when exactly one save name exists.
            if (SaveData.getNames().length == 1) {
                store.setFlag(12, 1);
            }
            MenuView.init(this.navigator.getContext());
            store.setFlag(13, 1);
            store.setFlag(14, 1);
        } catch (Throwable throwable) {}
    }

    public static GameMIDlet getInstance() {
        return GameMIDlet.instance;
    }

    /**
     * cleanupDone makes this idempotent, since both destroyApp and the loop's exit path call it.
     */
    private void cleanup() {
        if (!this.cleanupDone) {
            this.releaseResources();
            SaveData.close();
            this.cleanupDone = true;
        }
    }

    @Override
    protected void startApp() {
        try {
            // initialized separates the first start from a restart after pauseApp.
            if (this.initialized) {
                this.resumeGame();
            } else {
                // started makes getActiveScreen return null, so the loop runs the menu flow before
                // any stage.
                this.started = true;
                store.setFlag(11, 1);
                this.initSprites();
                this.loadGame();
                // The canvas is wired to this MIDlet before the loop thread starts, so paint and
                // key callbacks route here from the first frame.
                this.canvas.setMidlet(this);
                this.canvas.setActive(true);
                if (this.gameThread == null) {
                    this.gameThread = new Thread(this);
                    this.gameThread.start();
                }
                this.initialized = true;
            }
        } catch (Throwable throwable) {}
    }

    @Override
    protected void pauseApp() {
        try {
            this.paused = true;
            this.sound.stop();
            // Clearing the reference makes run() break at its thread check on the next frame; it
            // is left alone when called from the loop thread itself.
            if (this.gameThread != null && this.gameThread != Thread.currentThread()) {
                this.gameThread = null;
            }
            this.onPause();
        } catch (Throwable throwable) {}
    }

    protected void resumeGame() {
        try {
            // Only outside the menu flow is the subclass told to resume.
            if (this.menuState == -1) {
                this.onResume();
            }
            store.fullRedraw = true;
            // Restarting the clock here keeps the pause length out of the next frame delta and out
            // of gameTime.
            this.lastTimeMillis = System.currentTimeMillis();
            this.paused = false;
            // pauseApp dropped the old thread, so a fresh one is started.
            if (this.gameThread == null) {
                this.gameThread = new Thread(this);
                this.gameThread.start();
            }
            if (this.menuState != -1) {
                MenuView.scroll(0);
            }
        } catch (Throwable throwable) {}
    }

    @Override
    protected void destroyApp(boolean unconditional) {
        try {
            // destroyStarted is set before exiting so the loop's own shutdown path, which checks
            // it, does not repeat the save and cleanup.
            this.destroyStarted = true;
            this.exiting = true;
            this.sound.stop();
            if (this.gameThread != null) {
                try {
                    // Waits for the loop to notice exiting and finish its current frame before
                    // saving.
                    this.gameThread.join();
                    this.gameThread = null;
                } catch (InterruptedException interruptedException) {}
            }
            this.saveGame();
            this.onDestroy();
            this.cleanup();
        } catch (Throwable throwable) {}
    }

    @Override
    public void run() {
        try {
            // The loop also ends when exiting is set by a stored state of 4 or when pauseApp drops
            // this thread's reference.
            while (!this.exiting && !this.paused) {
                int dt = this.nextFrameTime();
                this.currentScreen = this.getActiveScreen();
                if (this.currentScreen != null) {
                    this.currentScreen.update();
                    // The stage is re-queried after update, because update can change the stored
                    // state and so the active screen.
                    GameStage newScreen = this.getActiveScreen();
                    if (this.currentScreen != newScreen) {
                        if (newScreen != null) {
                            // A newly entered stage is reset and the timing restarted, so its
                            // first tick sees gameTime 0 and an 8-frame average of 40 ms.
                            newScreen.reset();
                            this.resetTiming();
                        }
                        this.currentScreen = newScreen;
                    } else if (this.currentScreen == this.navigator) {
                        // Runs each frame that the navigator stays active.
                        this.toggleSound();
                    }
                    if (!this.exiting && !this.paused) {
                        // updateSprites is skipped when this MIDlet is itself the active stage
                        // (stored state 1).
                        if (this.currentScreen != this) {
                            this.updateSprites(dt);
                        }
                        this.currentScreen.tick(dt, this.gameTime);
                        this.refresh();
                    }
                } else if (this.started) {
                    // With no active stage during startup, the menu state machine decides whether
                    // this frame needs a repaint.
                    boolean needsUI = this.updateMenuState(dt, this.gameTime);
                    if (!this.exiting && !this.paused && needsUI) {
                        this.refresh();
                    }
                }
                // A different or null reference means pauseApp asked this thread to stop.
                if (this.gameThread != Thread.currentThread()) {
                    break;
                }
                // A 1 ms sleep yields to the UI thread between frames.
                Thread.sleep(1);
            }
            // Reached when a stored state of 4 ended the loop rather than destroyApp, so the
            // MIDlet saves, cleans up and tells the platform it is done itself.
            if (this.exiting && !this.destroyStarted) {
                this.destroyStarted = true;
                this.sound.stop();
                this.saveGame();
                this.onDestroy();
                this.cleanup();
                this.notifyDestroyed();
            }
        } catch (Throwable throwable) {}
    }

    /**
     * repaint followed by serviceRepaints paints before returning under MIDP, and the repainting
     * flag marks that window so paintScreen draws only frames this loop asked for.
     */
    public void refresh() {
        this.repainting = true;
        this.canvas.repaint();
        this.canvas.serviceRepaints();
        this.repainting = false;
    }

    public void paintScreen(Graphics g) {
        // System-initiated paints outside refresh draw nothing.
        if (!this.repainting) {
            return;
        }
        if (this.currentScreen != null) {
            // A dirty flag, set for example while the save-slot list was shown, makes the next
            // non-self stage repaint the background once and request a full redraw.
            if (this.currentScreen != this && store.dirty) {
                this.paintBackground(g);
                store.dirty = false;
                store.fullRedraw = true;
            }
            this.currentScreen.render(g);
        } else if (this.started) {
            this.paintMenuState(g);
        }
    }

    public void handleKeyPressed(int key) {
        if (this.currentScreen != null) {
            this.currentScreen.keyPressed(key, this.canvas.getGameAction(key));
        } else if (this.started) {
            this.handleMenuInput(key, this.canvas.getGameAction(key));
        }
    }

    /**
     * Releases and repeats reach only an active stage; the menu flow ignores both.
     */
    public void handleKeyReleased(int key) {
        if (this.currentScreen != null) {
            this.currentScreen.keyReleased(key, this.canvas.getGameAction(key));
        } else if (this.started) {
        }
    }

    public void handleKeyRepeated(int key) {
        if (this.currentScreen != null) {
            // A repeated key is delivered as another press.
            this.currentScreen.keyPressed(key, this.canvas.getGameAction(key));
        } else if (this.started) {
        }
    }

    public void commandAction(Command cmd, Displayable disp) {
        if (this.currentScreen != null) {
            this.currentScreen.handleCommand(cmd);
        } else if (this.started) {
            // In the menu flow the command is only recorded; updateMenuState acts on it on the
            // loop thread.
            this.pendingCommand = cmd;
        }
    }

    protected void releaseResources() {}

    protected abstract void initSprites();

    protected abstract void onResume();

    protected abstract void onPause();

    protected void onDestroy() {}

    protected abstract void loadGame();

    protected abstract void saveGame();

    protected abstract void preloadImages();

    protected abstract void releaseImages();

    protected abstract boolean tickSplash(int var1);

    protected abstract void paintSplash(Graphics var1);

    protected abstract void paintBackground(Graphics var1);

    protected abstract void updateSprites(int var1);

    protected abstract void toggleSound();

    public abstract int[][] getSlotPairs();

    public abstract String formatInt(int var1);

    private void enterMenu() {
        this.preloadImages();
    }

    private void exitMenu() {
        this.releaseImages();
    }

    /**
     * Keys matter in the slot list and splash only; the sound prompt reacts to commands alone.
     */
    private void handleMenuInput(int key, int action) {
        switch (this.menuState) {
            case 1: {
                // 56 and 50 are the MIDP key codes for digits 8 and 2, and 6 and 1 the game
                // actions DOWN and UP; 53 and 8 are digit 5 and FIRE.
                if (key == 56 || action == 6) {
                    if (this.selectedIndex < this.itemCount - 1) {
                        store.counter++;
                        MenuView.scroll(1);
                        this.canvas.removeSoftKey(this.selectCommand);
                        ++this.selectedIndex;
                        // The OK soft key (command type 4) is relabelled with the selected slot's
                        // name by replacing the command.
                        this.selectCommand = new Command(this.itemNames[this.selectedIndex], 4, 1);
                        this.canvas.setSoftKey(this.selectCommand, null);
                    }
                    break;
                }
                {
                    if (key != 50 && action != 1) {
                        if (key == 53 || action == 8) {
                            // FIRE acts like pressing the soft key, queuing the select command.
                            this.pendingCommand = this.selectCommand;
                        }
                        break;
                    }
                    if (this.selectedIndex > 0) {
                        store.counter--;
                        MenuView.scroll(-1);
                        this.canvas.removeSoftKey(this.selectCommand);
                        --this.selectedIndex;
                        this.selectCommand = new Command(this.itemNames[this.selectedIndex], 4, 1);
                        this.canvas.setSoftKey(this.selectCommand, null);
                    }
                }
                break;
            }
            case 3: {
                // During the splash, keys go to this MIDlet's own GameStage keyPressed.
                this.keyPressed(key, action);
                break;
            }
        }
    }

    /**
     * Advances the startup menu flow one frame and returns whether a repaint is needed; it returns
     * false only on the frame the splash ends.
     */
    private boolean updateMenuState(int dt, int elapsed) {
        boolean needsMenuDisplay = true;
        switch (this.menuState) {
            case -1: {
                this.enterMenu();
                this.menuState = 1;
                // Recurses once so the slot list or prompt is set up in the same frame the menu is
                // entered.
                needsMenuDisplay = this.updateMenuState(dt, elapsed);
                break;
            }
            case 1: {
                // The slot list appears only while store.firstRun is true; otherwise the flow
                // skips straight to the sound prompt.
                if (!store.firstRun) {
                    this.menuState = 2;
                    break;
                }
                if (!this.listBuilt) {
                    String[] recordNames = SaveData.getNames();
                    this.itemCount = recordNames.length;
                    this.itemNames = new String[this.itemCount];
                    for (int i = 0; i < this.itemCount; ++i) {
                        // Each record is selected in turn so getText(3) reads that record's label
                        // for the soft key, while the list rows show the record names.
                        SaveData.select(i);
                        this.itemNames[i] = SaveData.getText(3);
                    }
                    this.selectedIndex = SaveData.getSelected();
                    // With no stored selection the first slot is highlighted.
                    if (this.selectedIndex == -1) {
                        this.selectedIndex = 0;
                    }
                    this.selectCommand = new Command(this.itemNames[this.selectedIndex], 4, 1);
                    this.canvas.setSoftKey(this.selectCommand, null);
                    MenuView.createList(recordNames.length, null, -1, 1, 0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
                    for (int i = 0; i < recordNames.length; ++i) {
                        MenuView.setItem(i, null, recordNames[i], 0);
                    }
                    store.counter = this.selectedIndex;
                    this.listBuilt = true;
                    // The building frame ends here; queued commands are handled from the next
                    // frame.
                    break;
                }
                if (this.pendingCommand != null) {
                    if (this.pendingCommand == this.selectCommand) {
                        SaveData.select(this.selectedIndex);
                        MenuView.clear();
                        this.canvas.removeSoftKey(this.selectCommand);
                        this.selectCommand = null;
                        this.menuState = 2;
                    }
                    // Commands other than select are discarded without leaving the list.
                    this.pendingCommand = null;
                }
                break;
            }
            case 2: {
                if (!this.optionsBuilt) {
                    // OK (type 4) and BACK (type 3) soft keys carry the prompt's two answers,
                    // labelled from save texts 6 and 7.
                    this.selectCommand = new Command(SaveData.getText(6), 4, 1);
                    this.backCommand = new Command(SaveData.getText(7), 3, 1);
                    this.canvas.setSoftKey(this.selectCommand, null);
                    this.canvas.setSoftKey(this.backCommand, null);
                    Object option = null;
                    MenuView.createBox(SaveData.getResource(0, "r"), -1, 1, 0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
                    MenuView.setText(SaveData.getText(8));
                    store.fullRedraw = true;
                    this.optionsBuilt = true;
                    break;
                }
                if (this.pendingCommand != null) {
                    if (this.pendingCommand == this.selectCommand) {
                        // OK stores 0 in setting 3 and turns sound on; BACK stores 1 and turns it
                        // off.
                        store.write(3, 0);
                        if (this.sound != null) {
                            this.sound.setEnabled(true);
                        }
                    } else if (this.pendingCommand == this.backCommand) {
                        store.write(3, 1);
                        if (this.sound != null) {
                            this.sound.setEnabled(false);
                        }
                    }
                    // Any queued command closes the prompt and moves to the splash, and firstRun
                    // is cleared so the slot list is not shown again.
                    MenuView.clear();
                    this.canvas.removeSoftKey(this.selectCommand);
                    this.canvas.removeSoftKey(this.backCommand);
                    this.selectCommand = null;
                    this.backCommand = null;
                    this.menuState = 3;
                    store.firstRun = false;
                }
                break;
            }
            case 3: {
                // elapsed is gameTime, so the splash runs until the subclass reports it finished.
                if (!this.tickSplash(elapsed)) {
                    this.exitMenu();
                    this.menuState = -1;
                    this.started = false;
                    needsMenuDisplay = false;
                    // Clearing started and setting stored state 0 makes getActiveScreen return the
                    // navigator on the next frame; no repaint is requested for this last menu
                    // frame.
                    store.setState(0);
                }
                break;
            }
        }
        return needsMenuDisplay;
    }

    private void paintMenuState(Graphics g) {
        switch (this.menuState) {
            case 1: {
                // Marking the store dirty makes the first stage after the menu repaint its
                // background over the list.
                store.dirty = true;
                store.fullRedraw = true;
                MenuView.paint(g);
                break;
            }
            case 2: {
                MenuView.paint(g);
                break;
            }
            case 3: {
                this.paintSplash(g);
                break;
            }
        }
    }

    /**
     * Seeds all 8 samples with 40 ms so the average starts at 40 instead of climbing from zero.
     */
    protected void resetTiming() {
        this.gameTime = 0;
        this.lastTimeMillis = System.currentTimeMillis();
        this.sampleIndex = 0;
        for (int i = 0; i < 8; ++i) {
            this.frameTimes[i] = 40;
        }
        this.frameTimeSum = 320;
    }

    // Returns the average of the last 8 frame durations, each capped at 500 ms.
    private int nextFrameTime() {
        long now = System.currentTimeMillis();
        int dt = (int)(now - this.lastTimeMillis);
        this.gameTime += dt;
        this.lastTimeMillis = now;
        if (dt > 500) {
            dt = 500;
        }
        this.frameTimeSum -= this.frameTimes[this.sampleIndex];
        this.frameTimeSum += dt;
        this.frameTimes[this.sampleIndex] = dt;
        // The mask wraps the index from 7 back to 0. Example: all samples 40 and a 120 ms frame
        // give a sum of 320 − 40 + 120 = 400, returned as 400 >> 3 = 50.
        this.sampleIndex = this.sampleIndex + 1 & 7;
        return this.frameTimeSum >> 3;
    }

    private GameStage getActiveScreen() {
        // No stage is active while the startup menu flow is running.
        if (this.started) {
            return null;
        }
        switch (store.getState()) {
            case 0: {
                return this.navigator;
            }
            case 1: {
                return this;
            }
            // States 2 and 3, like any unlisted state, keep whatever stage is current.
            case 2: {
                return this.currentScreen;
            }
            case 3: {
                return this.currentScreen;
            }
            case 4: {
                // State 4 requests shutdown; the loop exits and runs the save and cleanup path.
                this.exiting = true;
                return null;
            }
        }
        return this.currentScreen;
    }
}
