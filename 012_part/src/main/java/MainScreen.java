/*
 * Builds the engine's menus as a list of action codes and hands their labels to MenuView. Page 1
 * is the main menu; page 2 is the pause menu, which labels play differently and never offers a
 * reset. Keys and the select command move store.counter and choose the action under it. Sound
 * toggles at once and scores switch to an in-place high-score table. Any other choice is held in
 * pending until the next update, which records it in the store and sets the state.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

// The main menu (page 1) and the pause menu (page 2): play or continue, reset progress,
// sound on/off, high scores and exit, drawn by MenuView over the game's background.
public class MainScreen implements GameStage {
    /**
     * These action codes both fill the menu list and are passed to the store's choose. Any code
     * not listed here is labelled as exit.
     */
    static final int PLAY = 1;
    static final int SOUND = 3;
    static final int EXIT = 4;
    static final int SCORES = 5;
    static final int RESET = 7;

    private GameEvents canvas;
    private Font font;
    private int page = 1;
    private boolean showScores;
    private int[] actions;
    private Command selectCommand;
    private Command backCommand;
    /**
     * pending is the chosen action waiting for update. Zero means none.
     */
    private int pending;

    public MainScreen(GameEvents canvas) {
        this.canvas = canvas;
        this.font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    }

    public Object getContext() {
        return font;
    }

    // switches to the menu at a page: 1 = main menu, 2 = pause menu
    public void show(int page) {
        this.page = page;
        GameMIDlet.store.setState(0);
    }

    /**
     * For page 1 with saved progress (option 7 equal to 1), the list is PLAY, RESET, SOUND,
     * SCORES, EXIT, which is five items and the array size. Otherwise RESET is left out and four
     * items remain.
     */
    public void reset() {
        showScores = false;
        if (selectCommand == null) {
            selectCommand = new Command(SaveData.getText(12), Command.OK, 1);
            backCommand = new Command(SaveData.getText(13), Command.BACK, 1);
        }
        GameSettings store = GameMIDlet.store;
        boolean progress = store.read(7) == 1;
        int[] list = new int[5];
        int n = 0;
        list[n++] = PLAY;
        if (progress && page == 1) {
            list[n++] = RESET;
        }
        list[n++] = SOUND;
        list[n++] = SCORES;
        list[n++] = EXIT;
        actions = new int[n];
        System.arraycopy(list, 0, actions, 0, n);
        MenuView.createList(n, null, -1, 0, 0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
        for (int i = 0; i < n; i++) {
            MenuView.setItem(i, null, label(actions[i], progress), 0);
        }
        // The selection goes back to the first item, and scroll(0) brings the view back to show
        // it.
        store.counter = 0;
        MenuView.scroll(0);
        canvas.removeSoftKey(backCommand);
        canvas.setSoftKey(selectCommand, null);
    }

    private String label(int action, boolean progress) {
        switch (action) {
            case PLAY:
                // Page 2 shows text 11. Page 1 shows text 1 with saved progress and text 0
                // without.
                return SaveData.getText(page == 2 ? 11 : progress ? 1 : 0);
            case RESET:
                return SaveData.getText(2);
            case SOUND:
                return SaveData.getText(GameMIDlet.store.read(3) == 0 ? 9 : 10);
            case SCORES:
                return SaveData.getText(4);
            default:
                return SaveData.getText(5);
        }
    }

    // the engine's per-frame check: the menu is built on first showing, a choice leaves it
    public void update() {
        // The menu is built on the first frame, once the store and texts can be read.
        if (actions == null) {
            reset();
        }
        if (pending != 0) {
            if (pending == EXIT) {
                GameMIDlet.getInstance().saveGame();
            }
            GameMIDlet.store.choose(pending);
            // EXIT saves the game first and sets state 4. Every other pending action sets state 1.
            GameMIDlet.store.setState(pending == EXIT ? 4 : 1);
            pending = 0;
        }
    }

    public void tick(int dt, int elapsed) {
    }

    public void render(Graphics g) {
        if (!showScores) {
            MenuView.paint(g);
            return;
        }
        GameMIDlet midlet = GameMIDlet.getInstance();
        int[][] pairs = midlet.getSlotPairs();
        int w = GameMIDlet.screenWidth;
        int y = font.getHeight() / 2;
        g.setClip(0, 0, w, GameMIDlet.screenHeight);
        g.setFont(font);
        for (int t = 0; t < pairs.length; t++) {
            g.setColor(0xf7f700);
            g.drawString(ResourceLoader.getString(pairs[t][0]), w / 2, y, Graphics.TOP | Graphics.HCENTER);
            y += font.getHeight();
            g.setColor(0xfefefe);
            for (int i = 0; i < SumeaHighScoreManager.ENTRIES; i++) {
                int score = midlet.highScores.get(t, i);
                // A zero score shows as "-" in place of a number and unit.
                String text = (i + 1) + ". " + (score > 0 ? midlet.formatInt(score) + " " + ResourceLoader.getString(pairs[t][1]) : "-");
                g.drawString(text, w / 2, y, Graphics.TOP | Graphics.HCENTER);
                y += font.getHeight() - 2;
            }
            y += font.getHeight() / 2;
        }
    }

    public void keyPressed(int key, int action) {
        if (showScores) {
            // Any key while the scores show rebuilds and shows the menu.
            reset();
        } else if ((key == 50 || action == Canvas.UP) && GameMIDlet.store.counter > 0) {
            GameMIDlet.store.counter--;
            MenuView.scroll(-1);
        } else if ((key == 56 || action == Canvas.DOWN) && GameMIDlet.store.counter < actions.length - 1) {
            GameMIDlet.store.counter++;
            MenuView.scroll(1);
        } else if (key == 53 || action == Canvas.FIRE) {
            choose(actions[GameMIDlet.store.counter]);
        }
    }

    public void keyReleased(int key, int action) {
    }

    public void handleCommand(Command command) {
        if (command == backCommand) {
            reset();
        } else if (command == selectCommand) {
            choose(actions[GameMIDlet.store.counter]);
        }
    }

    private void choose(int action) {
        GameSettings store = GameMIDlet.store;
        switch (action) {
            case SOUND:
                // This flips option 3 between 0 and 1 and saves it. Only the selected row is
                // relabelled; the false argument does not matter for SOUND.
                store.write(3, store.read(3) == 0 ? 1 : 0);
                MenuView.setItem(store.counter, null, label(SOUND, false), 0);
                break;
            case SCORES:
                showScores = true;
                canvas.removeSoftKey(selectCommand);
                canvas.setSoftKey(backCommand, null);
                break;
            default:
                // PLAY, RESET and EXIT lose the select command now and take effect in the next
                // update.
                canvas.removeSoftKey(selectCommand);
                pending = action;
                break;
        }
    }
}
