import com.hellomoto.fullscreen.FullCn;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public abstract class GameMIDlet extends MIDlet implements Runnable, CommandListener, GameScreen {
    private int gameTime = -1;
    private long lastTimeMillis = -1L;
    private int sampleIndex = -1;
    private int[] frameTimes = null;
    private int frameTimeSum = -1;

    private GameScreen currentScreen = null;
    protected GameDisplay display = null;
    protected AudioManager audio = null;
    protected SumeaVibra vibrator = null;
    protected MainScreen mainScreen = null;
    protected SumeaHighScoreManager highScoreManager = null;

    private boolean exiting = false;
    private boolean initialized = false;
    private boolean destroyStarted = false;
    private boolean paused = false;
    private boolean cleanupDone = false;
    private boolean needsFullRepaint = false;
    private boolean repainting = false;
    private boolean active = false;
    private boolean started = false;
    public int menuState = -1;
    private Command pendingCommand = null;
    private boolean optionsBuilt = false;
    private Command selectCommand = null;
    private Command backCommand = null;
    private int selectedIndex;
    private int itemCount;
    String[] itemNames = null;
    private boolean listBuilt = false;
    private Thread gameThread = null;
    public static int screenWidth;
    public static int screenHeight;

    private static GameMIDlet instance;

    public GameMIDlet() {
        GameMIDlet.instance = this;

        try {
            this.frameTimes = new int[8];
            this.resetTiming();
            this.display = Platform.createDisplay();
            screenWidth = ((FullCn)this.display).getWidth();
            screenHeight = ((FullCn)this.display).getHeight();
            this.audio = Platform.createAudio();
            GameSettings.setFlag(10, 1);
            this.mainScreen = new MainScreen(this.display);
            GameSettings.load();
            SaveData.load();
            if (SaveData.getNames().length == 1) {
                GameSettings.setFlag(12, 1);
            }
            MenuView.init(this.mainScreen.getContext());
            GameSettings.setFlag(13, 1);
            GameSettings.setFlag(14, 1);
        } catch (Throwable throwable) {}
    }

    public static GameMIDlet getInstance() {
        return GameMIDlet.instance;
    }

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
            if (this.initialized) {
                this.resumeGame();
            } else {
                this.started = true;
                GameSettings.setFlag(11, 1);
                this.loadResources();
                this.onStart();
                this.display.setHandler(this);
                this.display.setActive(true);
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
            this.audio.stop();
            if (this.gameThread != null) {
                try {
                    this.gameThread.join();
                    this.gameThread = null;
                } catch (InterruptedException interruptedException) {}
            }
            this.onPause();
        } catch (Throwable throwable) {}
    }

    protected void resumeGame() {
        try {
            if (this.menuState == -1) {
                this.initNewGame();
            }
            GameSettings.fullRedraw = true;
            this.lastTimeMillis = System.currentTimeMillis();
            this.paused = false;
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
            this.destroyStarted = true;
            this.exiting = true;
            this.audio.stop();
            if (this.gameThread != null) {
                try {
                    this.gameThread.join();
                    this.gameThread = null;
                } catch (InterruptedException interruptedException) {}
            }
            this.saveRecords();
            this.onDestroy();
            this.cleanup();
        } catch (Throwable throwable) {}
    }

    @Override
    public void run() {
        try {
            while (!this.exiting && !this.paused) {
                int dt = this.nextFrameTime();
                this.currentScreen = this.getActiveScreen();
                if (this.currentScreen != null) {
                    this.currentScreen.onExit();
                    GameScreen newScreen = this.getActiveScreen();
                    if (this.currentScreen != newScreen) {
                        if (newScreen != null) {
                            newScreen.onEnter();
                            this.resetTiming();
                        }
                        this.currentScreen = newScreen;
                    } else if (this.currentScreen == this.mainScreen) {
                        this.onMainScreen();
                    }
                    if (!this.exiting && !this.paused) {
                        if (this.currentScreen != this) {
                            this.updateGame(dt, this.gameTime);
                        }
                        this.currentScreen.update(dt, this.gameTime);
                        this.repaintNow();
                    }
                } else if (this.started) {
                    boolean needsUI = this.updateMenuState(dt, this.gameTime);
                    if (!this.exiting && !this.paused && needsUI) {
                        this.repaintNow();
                    }
                }
                Thread current = this.gameThread;
                Thread.yield();
            }
            if (this.exiting && !this.destroyStarted) {
                this.notifyDestroyed();
            }
        } catch (Throwable throwable) {}
    }

    public void repaintNow() {
        this.repainting = true;
        FullCn canvas = (FullCn)this.display;
        canvas.repaint();
        canvas.serviceRepaints();
        this.repainting = false;
    }

    public void paintScreen(Graphics g) {
        if (!this.repainting) {
            return;
        }
        if (this.currentScreen != null) {
            if (this.currentScreen != this && GameSettings.backgroundDirty) {
                this.paintGame(g);
                GameSettings.backgroundDirty = false;
                GameSettings.fullRedraw = true;
            }
            this.currentScreen.paint(g, this.needsFullRepaint);
        } else if (this.started) {
            this.paintMenuState(g);
        }
    }

    public void onKeyPressed(int key) {
        if (this.currentScreen != null) {
            this.currentScreen.keyPressed(key, this.display.getGameAction(key));
        } else if (this.started) {
            this.handleMenuInput(key, this.display.getGameAction(key));
        }
    }

    public void onKeyReleased(int key) {
        if (this.currentScreen != null) {
            this.currentScreen.keyReleased(key, this.display.getGameAction(key));
        } else if (this.started) {
        }
    }

    public void onKeyRepeated(int key) {
        if (this.currentScreen != null) {
            this.currentScreen.keyRepeated(key, this.display.getGameAction(key));
        } else if (this.started) {
        }
    }

    public void commandAction(Command cmd, Displayable disp) {
        if (this.currentScreen != null) {
            this.currentScreen.commandAction(cmd);
        } else if (this.started) {
            this.pendingCommand = cmd;
        }
    }

    protected abstract void releaseResources();

    protected abstract void loadResources();

    protected abstract void initNewGame();

    protected abstract void onPause();

    protected abstract void onDestroy();

    protected abstract void onStart();

    protected abstract void saveRecords();

    protected abstract void onMenuOpen();

    protected abstract void onMenuClose();

    protected abstract boolean handleMenuKey(int var1, int var2);

    protected abstract void paintMenu(Graphics var1);

    protected abstract void paintGame(Graphics var1);

    protected abstract void updateGame(int var1, int var2);

    protected abstract void onMainScreen();

    public abstract void keyPressed(int var1, int var2);

    private void enterMenu() {
        this.onMenuOpen();
    }

    private void exitMenu() {
        this.onMenuClose();
    }

    private void handleMenuInput(int key, int action) {
        switch (this.menuState) {
            case 1: {
                if (key == 56 || action == 6) {
                    if (this.selectedIndex < this.itemCount - 1) {
                        GameSettings.selection++;
                        MenuView.scroll(1);
                        this.display.hideCommand(this.selectCommand);
                        ++this.selectedIndex;
                        this.selectCommand = new Command(this.itemNames[this.selectedIndex], 4, 1);
                        this.display.showCommand(this.selectCommand, null);
                    }
                    break;
                }
                {
                    if (key != 50 && action != 1) {
                        if (key == 53 || action == 8) {
                            this.pendingCommand = this.selectCommand;
                        }
                        break;
                    }
                    if (this.selectedIndex > 0) {
                        GameSettings.selection--;
                        MenuView.scroll(-1);
                        this.display.hideCommand(this.selectCommand);
                        --this.selectedIndex;
                        this.selectCommand = new Command(this.itemNames[this.selectedIndex], 4, 1);
                        this.display.showCommand(this.selectCommand, null);
                    }
                }
                break;
            }
            case 3: {
                this.keyPressed(key, action);
                break;
            }
        }
    }

    private boolean updateMenuState(int dt, int elapsed) {
        boolean needsMenuDisplay = true;
        switch (this.menuState) {
            case -1: {
                this.enterMenu();
                this.menuState = 1;
                needsMenuDisplay = this.updateMenuState(dt, elapsed);
                break;
            }
            case 1: {
                if (!GameSettings.firstRun) {
                    this.menuState = 2;
                    break;
                }
                if (!this.listBuilt) {
                    String[] recordNames = SaveData.getNames();
                    this.itemCount = recordNames.length;
                    this.itemNames = new String[this.itemCount];
                    for (int i = 0; i < this.itemCount; ++i) {
                        SaveData.select(i);
                        this.itemNames[i] = SaveData.getText(3);
                    }
                    this.selectedIndex = SaveData.getSelected();
                    if (this.selectedIndex == -1) {
                        this.selectedIndex = 0;
                    }
                    this.selectCommand = new Command(this.itemNames[this.selectedIndex], 4, 1);
                    this.display.showCommand(this.selectCommand, null);
                    MenuView.createList(recordNames.length, null, -1, 1, 0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
                    for (int i = 0; i < recordNames.length; ++i) {
                        MenuView.setItem(i, null, recordNames[i], 0);
                    }
                    GameSettings.selection = this.selectedIndex;
                    this.listBuilt = true;
                    break;
                }
                if (this.pendingCommand != null) {
                    if (this.pendingCommand == this.selectCommand) {
                        SaveData.select(this.selectedIndex);
                        MenuView.clear();
                        this.display.hideCommand(this.selectCommand);
                        this.selectCommand = null;
                        this.menuState = 2;
                    }
                    this.pendingCommand = null;
                }
                break;
            }
            case 2: {
                if (!this.optionsBuilt) {
                    this.selectCommand = new Command(SaveData.getText(6), 4, 1);
                    this.backCommand = new Command(SaveData.getText(7), 3, 1);
                    this.display.showCommand(this.selectCommand, null);
                    this.display.showCommand(this.backCommand, null);
                    Object option = null;
                    MenuView.createBox(SaveData.getResource(0, "r"), -1, 1, 0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
                    MenuView.setText(SaveData.getText(8));
                    GameSettings.fullRedraw = true;
                    this.optionsBuilt = true;
                    break;
                }
                if (this.pendingCommand != null) {
                    if (this.pendingCommand == this.selectCommand) {
                        GameSettings.setOption(9, 0);
                        if (this.audio != null) {
                            this.audio.setEnabled(true);
                        }
                    } else if (this.pendingCommand == this.backCommand) {
                        GameSettings.setOption(9, 1);
                        if (this.audio != null) {
                            this.audio.setEnabled(false);
                        }
                    }
                    MenuView.clear();
                    this.display.hideCommand(this.selectCommand);
                    this.display.hideCommand(this.backCommand);
                    this.selectCommand = null;
                    this.backCommand = null;
                    this.menuState = 3;
                    GameSettings.firstRun = false;
                }
                break;
            }
            case 3: {
                if (!this.handleMenuKey(dt, elapsed)) {
                    this.exitMenu();
                    this.menuState = -1;
                    this.started = false;
                    needsMenuDisplay = false;
                    GameSettings.setState(0);
                }
                break;
            }
        }
        return needsMenuDisplay;
    }

    private void paintMenuState(Graphics g) {
        switch (this.menuState) {
            case 1: {
                GameSettings.backgroundDirty = true;
                GameSettings.fullRedraw = true;
                MenuView.paint(g);
                break;
            }
            case 2: {
                MenuView.paint(g);
                break;
            }
            case 3: {
                this.paintMenu(g);
                break;
            }
        }
    }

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
        this.sampleIndex = this.sampleIndex + 1 & 7;
        return this.frameTimeSum >> 3;
    }

    private GameScreen getActiveScreen() {
        if (this.started) {
            return null;
        }
        switch (GameSettings.getState()) {
            case 0: {
                return this.mainScreen;
            }
            case 1: {
                return this;
            }
            case 2: {
                return this.currentScreen;
            }
            case 3: {
                return this.currentScreen;
            }
            case 4: {
                this.exiting = true;
                return null;
            }
        }
        return this.currentScreen;
    }
}
