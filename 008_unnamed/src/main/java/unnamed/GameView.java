/*
 * Hosts the game on a canvas whose drawing all goes to one 176x220 off-screen image, shared with
 * GameController and the menu screens; paint copies that image to the display. Key presses become
 * game actions and go to whichever KeyHandler is current: the main menu, the info dialog, the slot
 * menu or, presumably during play, an ActionDispatcher. The two commands are routed by
 * commandAction according to that handler. startGame must run first, because it creates the
 * screens and commands that the other methods use, and releaseResources nulls them again.
 */
package unnamed;

import com.sonyericsson.app.game.fivestones.FSMidlet;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public class GameView extends GameCanvas implements CommandListener {
	private GameController engine;

	private KeyHandler inputHandler;

	private MenuScreen2 menuScreen;

	private InfoScreen dialogScreen;

	private MenuScreen slotScreen;

	private Command addCommandPrimary;

	private Command addCommandSecondary;

	private Display display;

	private boolean hasSavedGame;

	private Graphics screenGraphics;

	private Image screenBuffer;

	/**
	 * Slot chosen in selectSlot; saveToSlot later passes it to startNewGame.
	 */
	private int pendingSlot;

	private int currentSlot = -1;

    private FSMidlet midlet;

	public GameView(FSMidlet midlet, Display display) {
		// Passing false keeps key events flowing to keyPressed, keyReleased and keyRepeated.
		super(false);
        this.midlet = midlet;
		this.display = display;
		// full-screen sized and kept: MicroEmulator's GameCanvas makes a new buffer on each full-screen switch
		this.screenBuffer = Image.createImage(176, 220);
		this.screenGraphics = screenBuffer.getGraphics();
		this.engine = new GameController(this, this.screenGraphics);
	}

	public void startGame() {
		try {
			GameImages.loadElementsImage();
			drawSplashFrame();
			try {
				Thread.sleep(0L);
			} catch (InterruptedException ex) {
			}

			Utils.loadLanguage();
			this.menuScreen = new MenuScreen2(this, this.screenGraphics);
			this.hasSavedGame = menuScreen.loadSettings();
			GameImages.loadSplashImage(Utils.counter);
			Utils.loadTexts();

			addCommandPrimary = new Command(Utils.textLines[33],
					Command.BACK, 1);
			addCommandSecondary = new Command(Utils.textLines[34],
					Command.SCREEN, 1);

            // The BACK command is left off when loadSettings reports true; setContinueEnabled can
            // add or remove it later.
            if (!hasSavedGame) {
			    addCommand(addCommandPrimary);
            }

			addCommand(addCommandSecondary);

			this.dialogScreen = new InfoScreen(this);
			this.slotScreen = new MenuScreen(this, this.screenGraphics);

			setInputHandler(menuScreen);
			Utils.readRecord("fsgame.dat");
			this.menuScreen.setFocused(engine.hasSaved());
			menuScreen.repaint();

			setCommandListener(this);
		}
		catch (Exception ex) {
		};
	}

	private void drawSplashFrame() {
		screenGraphics.setClip(0, 0, 176, 220);
		screenGraphics.setColor(0x944952);
		screenGraphics.fillRect(0, 0, 176, 220);
		screenGraphics.setClip(Resources.PREVIEW_ORIGIN[0], Resources.PREVIEW_ORIGIN[1], 24, 20);
		screenGraphics.drawImage(GameImages.elementsImage,
				Resources.PREVIEW_ORIGIN[0] - Resources.PREVIEW_SOURCE[0], Resources.PREVIEW_ORIGIN[1] - Resources.PREVIEW_SOURCE[1], Graphics.TOP | Graphics.LEFT);
		flushGraphics();
	}

	public void paint(Graphics graphics) {
		graphics.drawImage(screenBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
	}

	public void keyPressed(int keyCode) {
		if (keyCode == -6 || keyCode == -7) {
			// MicroEmulator gives a full-screen canvas its soft keys, not its commands
			commandAction(this.addCommandPrimary, this);
		} else if (this.inputHandler != null) {
			// Handlers receive game actions from getGameAction, not raw key codes.
			this.inputHandler.keyPressed(getGameAction(keyCode));
		}
	}

	public void keyReleased(int keyCode) {
	}

	public void keyRepeated(int keyCode) {
		if (this.inputHandler != null) {
			// Auto-repeat goes to the handler's keyReleased path, which ActionDispatcher uses for
			// moves but not for FIRE.
			this.inputHandler.keyReleased(getGameAction(keyCode));
		}
	}

	public void showScreen(Displayable displayable) {
		this.display.setCurrent(displayable);
	}

	public void onMenuAction(int action) {
		// Action 0 returns to the windowed main menu with the secondary command shown. Action 2
		// hides that command and refreshes the info dialog. Any other value only flushes the
		// screen.
		switch (action) {
		case 0:
			setFullScreenMode(false);
			addCommand(addCommandSecondary);
			setInputHandler(this.menuScreen);
			this.menuScreen.repaint();
			break;
		case 2:
			removeCommand(addCommandSecondary);
			this.dialogScreen.refresh();
		}

		redraw();
	}

	public void setInputHandler(KeyHandler inputHandler) {
		this.inputHandler = inputHandler;
	}

	public void pauseGame() {
		if (engine != null) {
			engine.saveGame();
		}

		if (menuScreen != null) {
			menuScreen.saveSettings();
		}
	}

	public void exitGame() {
		try {
			midlet.destroyApp(true);
            midlet.notifyDestroyed();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	};

	public void releaseResources() {
		this.menuScreen = null;
		this.dialogScreen = null;
		this.slotScreen = null;
		this.inputHandler = null;
		this.addCommandPrimary = null;
		this.addCommandSecondary = null;
		// pauseGame checks engine and menuScreen for null, so it can still be called after this.
		this.engine.release();
		this.engine = null;
		GameImages.releaseImages();
		Utils.releaseResources();
	}

	public void commandAction(Command command, Displayable displayable) {
		// The primary command depends on the current handler. During play it saves and returns to
		// the menu, setting focus from the save result. On the menu it exits once update returns
		// false. On the dialog it goes back to the menu, and on the slot screen it goes back to
		// the level menu and then the menu.
		if (command == this.addCommandPrimary) {
			if (this.inputHandler instanceof ActionDispatcher) {
				setFullScreenMode(false);
				boolean saved = this.engine.saveGame();
				this.menuScreen.setFocused(saved);
				onMenuAction(0);
			} else if (this.inputHandler == this.menuScreen) {
				if (!this.menuScreen.update()) {
					exitGame();
				}
			} else if (this.inputHandler == this.dialogScreen) {
				onMenuAction(0);
			} else if (this.inputHandler == this.slotScreen) {
				this.menuScreen.showLevelMenu();
				onMenuAction(0);
			}
		} else if (command == this.addCommandSecondary &&
				(this.inputHandler == this.menuScreen || this.inputHandler == this.slotScreen)) {
			// The secondary command acts as a FIRE press, but only on the menu and slot screens.
			this.inputHandler.keyPressed(FIRE);
		}
	}

	public void setContinueEnabled(boolean enabled) {
		if (enabled) {
			addCommand(this.addCommandPrimary);
		} else {
			removeCommand(this.addCommandPrimary);
		}
	}

	public void showNotify() {
	}

	public void hideNotify() {
	}

	private void redraw() {
		flushGraphics();
	}

	public void selectSlot(int slot) {
		this.pendingSlot = slot;
		setInputHandler(this.slotScreen);
		this.slotScreen.setMode(Utils.counter);
		this.slotScreen.paintMenu(this.screenGraphics);
		redraw();
	}

	public void saveToSlot(int action) {
		// Utils.counter picks both the board image and the value given to startNewGame.
		prepareScreen(Utils.counter);
		this.engine.startNewGame(Utils.counter, this.pendingSlot, action);
	}

	public void loadFromSlot() {
		prepareScreen(Utils.counter);
		this.engine.startFromLevel(Utils.counter);
	}

	private void prepareScreen(int slot) {
		// currentSlot starts at -1, so the first call always loads a board image, and later calls
		// reload it only when the slot changes. The MIDI load, the full-screen switch and the menu
		// unfocus happen on every call.
		if (this.currentSlot != slot) {
			GameImages.loadBoardImage(slot);
			this.currentSlot = slot;
		}

		Utils.loadMidi();
		removeCommand(addCommandSecondary);
		setFullScreenMode(true);
		this.menuScreen.setFocused(false);
	}

	public void restartGame(boolean restart) {
		Utils.readRecord("fsgame.dat");
		this.engine.restart();
		prepareScreen(this.engine.getLevel());
		this.engine.resumeGame();
	}

	public void refreshCommands() {
		int languageIndex = Utils.languageIndex;
		if (this.addCommandPrimary != null) {
			// The old commands are removed before the reloaded texts build new ones, so a language
			// change leaves no duplicates. Both new commands are then added unconditionally.
			removeCommand(this.addCommandPrimary);
			removeCommand(this.addCommandSecondary);
		}

		Utils.loadTexts();
		this.addCommandPrimary = new Command(Utils.textLines[33],
				Command.BACK, 1);
		this.addCommandSecondary = new Command(Utils.textLines[34],
				Command.SCREEN, 1);
		addCommand(this.addCommandPrimary);
		addCommand(this.addCommandSecondary);
	}

	public void resetBoard() {
		GameImages.loadSplashImage(Utils.counter);
	}

	public void vibrate(int duration) {
		if (Utils.volume == 0) {
			display.vibrate(duration);
		}
	}
}
