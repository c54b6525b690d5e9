/*
 * Runs one board-game session on a 176x220 screen. selectBoard picks the board for the level
 * (level 0 uses puzzleBoard, any other level uses standardBoard), and the four reusable slots fill
 * the two seats. State is saved to and restored from the "fsgame.dat" record through Utils in a
 * fixed order. After each step, update reads the board status and either ends the game, shows an
 * outcome, or hands the turn on through refreshView. That hand-off switches the host's input
 * between menuView, optionView and gameView. render redraws the board and then the overlays chosen
 * by the flags.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameController {
	
	/**
	 * Each flag turns on one overlay in render. ended shows the status button, showMessage the
	 * title, customMode the choice prompt, showBanner the banner and showPopup the cursor sprite.
	 * isLoss and isWin choose what drawResult draws, and useAltIcon chooses the button icon.
	 */
	private boolean ended, showMessage, showBanner, showPopup, customMode, isLoss, isWin, useAltIcon;
	/**
	 * mode is 1 when an AI holds a seat, 2 when two humans play, and -1 after resetState. frame is
	 * the tileTable row that drawBoard shows. selection (0 or 1) highlights the left or right
	 * choice.
	 */
	private int mode, level, frame, selection;
	/**
	 * Holds two ints that writeCursor fills and startMove reads.
	 */
	private int[] positionBuf;
	/**
	 * selectBoard sets tileTable and offsetTable for the current level. They hold sprite offsets
	 * into elementsImage.
	 */
	private int[][] tileTable;
	private int[] offsetTable;
	private String statusText, titleText;
	private AbstractBoard currentPlay;
	private BoardModeScreen standardBoard;
	private GomokuScreen puzzleBoard;
	private GameView host;
	private Graphics graphics;
	private ActionDispatcher menuView;
	private ChoiceKeyHandler optionView;
	private AnimationController gameView;
	/**
	 * The slots are fixed for the controller's life. Slots 0 and 1 are the human seats, slot 2 is
	 * the AI for level 0 and slot 3 is the AI for every other level.
	 */
	private Slot[] slots;
	private Slot currentSlot;
	/**
	 * Every start or resume sets needsSave, and a save attempt clears it. resetState sets ready
	 * and saveGame clears it; while ready is false, poll stops before checking the board style.
	 */
	private boolean needsSave, ready;

	/**
	 * No board is selected here, so startNewGame, startFromLevel or restart must run before render
	 * or update can use currentPlay.
	 */
	public GameController(GameView controller, Graphics graphics) {
		host = controller;
		this.graphics = graphics;
		menuView = new ActionDispatcher(this);
		optionView = new ChoiceKeyHandler(this);
		gameView = new AnimationController(this);
		standardBoard = new BoardModeScreen(this, gameView);
		puzzleBoard = new GomokuScreen(this, gameView);
		slots = new Slot[4];
		slots[0] = new EmptyPlayerInfo();
		slots[1] = new EmptyPlayerInfo();
		slots[2] = new SmartStoneAi();
		slots[3] = new InitialPositionProvider();
		positionBuf = new int[2];
	}

	/**
	 * frame and mode are set to -1 as placeholders that callers overwrite. frame must become a
	 * valid tileTable row before the next render.
	 */
	private void resetState() {
		frame = -1;
		mode = -1;
		selection = 0;
		ended = false;
		showMessage = false;
		showBanner = false;
		showPopup = false;
		customMode = false;
		isLoss = false;
		isWin = false;
		useAltIcon = false;
		puzzleBoard.reset();
		standardBoard.reset();
		ready = true;
	}

	/**
	 * After release, the controller's boards and slots are gone, so no other method may be called.
	 */
	public void release() {
		menuView = null;
		optionView = null;
		gameView = null;
		puzzleBoard.dispose();
		standardBoard.dispose();
		currentPlay = null;
		puzzleBoard = null;
		standardBoard = null;
		positionBuf = null;
		offsetTable = null;
		tileTable = null;
		slots[0].reset();
		slots[1].reset();
		slots[2].reset();
		slots[3].reset();
		slots = null;
		currentSlot = null;
	}

	public void restart() {
		resetState();
		initLevel();
	}

	/**
	 * When a choice is pending (customMode), input goes to optionView and the turn is not handed
	 * on. Otherwise refreshView gives control to the current player.
	 */
	public void resumeGame() {
		Utils.markRecordStore("fsgame.dat");
		if (customMode) {
			host.setInputHandler(optionView);
		} else {
			refreshView();
		}
		render();
		needsSave = true;
	}

	public int getLevel() {
		return level;
	}

	/**
	 * The reads must follow the order saveGame writes: the board, then five values, then the board
	 * state, then closing the reader. In values, [0] and [1] become seat kinds (0 means human),
	 * [2] is the AI level, [3] is the pending-choice flag and [4] is the level.
	 */
	public void initLevel() {
		int[][] boardData = Utils.read2DArray();
		int[] values = Utils.readIntArray();
		level = values[4];
		// The board must be selected before setBoard and createSlot, because createSlot hands
		// currentPlay to the AI.
		selectBoard(level);
		currentPlay.setBoard(boardData);
		Slot first = createSlot(values[0], values[2], 0);
		Slot second = createSlot(values[1], values[2], 1);
		if (mode != 1) {
			mode = 2;
		}
		currentPlay.setPlayers(first, second);
		// When a choice was pending, a human second seat (kind 0) brings back the two-option
		// prompt (isLoss). Any other second seat brings back the single message (isWin).
		if (values[3] == 1) {
			customMode = true;
			if (second.getKind() == 0) {
				isLoss = true;
			} else {
				isWin = true;
			}
		} else {
			customMode = false;
		}
		puzzleBoard.setHintHidden(customMode);
		currentPlay.loadState(Utils.readIntArray());
		Utils.closeReader();
		gameView.setBoard(currentPlay);
		if (customMode) {
			frame = 0;
		} else {
			frame = currentPlay.getCurrentPlayerId();
		}
	}

	/**
	 * The parameter level is the AI level, while this.level picks which AI slot to use. If both
	 * seats are non-zero kinds, they share the same AI object.
	 */
	private Slot createSlot(int kind, int level, int index) {
		Slot slot;
		if (kind == 0) {
			slot = slots[index];
		} else {
			mode = 1;
			if (this.level == 0) {
				slot = slots[2];
			} else {
				slot = slots[3];
			}
			((StoneAi)slot).setLevel(level);
			((StoneAi)slot).setGame(currentPlay);
		}
		return slot;
	}

	/**
	 * ready is cleared even when nothing is written. The record is written only while a save is
	 * pending, the game has not ended and updateStatus returns 0. values[2] is -1 when both scores
	 * are 0. needsSave is cleared whatever saveRecord returns.
	 */
	public boolean saveGame() {
		ready = false;
		if (needsSave == true && ended != true && currentPlay.updateStatus() == 0) {
			int[] values = new int[5];
			Utils.startWriting();
			Utils.write2DArray(currentPlay.getBoard());
			values[0] = currentPlay.getPlayer1Score();
			values[1] = currentPlay.getPlayer2Score();
			if (values[0] == 0 && values[1] == 0) {
				values[2] = -1;
			} else if (level == 0) {
				values[2] = ((StoneAi)slots[2]).getLevel();
			} else {
				values[2] = ((StoneAi)slots[3]).getLevel();
			}
			values[3] = customMode ? 1 : 0;
			values[4] = level;
			Utils.writeIntArray(values);
			Utils.writeIntArray(currentPlay.saveState());
			boolean saved = Utils.saveRecord("fsgame.dat");
			needsSave = false;
			return saved;
		}
		return false;
	}

	/**
	 * A human plays the AI. For example, level 2 with aiSide 1 selects standardBoard, seats
	 * slots[3] first and slots[0] second. mode is set to 1 after resetState, because resetState
	 * sets it to -1.
	 */
	public void startNewGame(int level, int aiLevel, int aiSide) {
		this.level = level;
		Utils.markRecordStore("fsgame.dat");
		resetState();
		mode = 1;
		selectBoard(level);
		Slot ai;
		if (level == 0) {
			ai = slots[2];
		} else {
			ai = slots[3];
		}
		((StoneAi)ai).setGame(currentPlay);
		((StoneAi)ai).setLevel(aiLevel);
		Slot first;
		Slot second;
		if (aiSide == 0) {
			first = slots[0];
			second = ai;
		} else {
			first = ai;
			second = slots[0];
		}
		currentPlay.setPlayers(first, second);
		gameView.setBoard(currentPlay);
		refreshView();
		needsSave = true;
		render();
	}

	/**
	 * Two humans take slots 0 and 1. refreshView is not called, so input stays on menuView.
	 */
	public void startFromLevel(int level) {
		this.level = level;
		host.setInputHandler(menuView);
		Utils.markRecordStore("fsgame.dat");
		resetState();
		mode = 2;
		selectBoard(level);
		currentPlay.setPlayers(slots[0], slots[1]);
		gameView.setBoard(currentPlay);
		frame = currentPlay.getCurrentPlayerId();
		needsSave = true;
		render();
	}

	private void selectBoard(int level) {
		if (level == 0) {
			currentPlay = puzzleBoard;
			tileTable = Resources.MID_PAIR_C;
			offsetTable = Resources.ROW66_0;
		} else {
			currentPlay = standardBoard;
			tileTable = Resources.BAND44_PAIR_C;
			offsetTable = Resources.ROW66_1;
		}
	}

	/**
	 * For a human turn (kind 0), Continue is enabled and menuView takes input. Otherwise gameView
	 * takes input and the AI move starts from the cursor position copied into positionBuf.
	 */
	private void refreshView() {
		currentSlot = currentPlay.restorePlayer();
		frame = currentPlay.getCurrentPlayerId();
		render();
		if (currentSlot.getKind() == 0) {
			host.setContinueEnabled(true);
			host.setInputHandler(menuView);
		} else {
			host.setContinueEnabled(false);
			host.setInputHandler(gameView);
			currentPlay.writeCursor(positionBuf);
			gameView.startMove(positionBuf);
		}
	}

	public void showPopupOn() {
		showPopup = true;
	}

	public void hidePopup() {
		showPopup = false;
	}

	/**
	 * Layers are drawn in a fixed order, so each later overlay covers the earlier ones.
	 * flushGraphics shows them together as one frame.
	 */
	public void render() {
		currentPlay.paintBoard(graphics);
		drawBoard();
		if (showPopup) {
			drawCursor();
		}
		if (ended == true) {
			drawButton();
		}
		if (showMessage == true) {
			drawTitle();
		}
		if (customMode) {
			drawResult();
		}
		if (showBanner == true) {
			drawBanner();
		}
		host.flushGraphics();
	}

	/**
	 * The clip lets only one tile of elementsImage show, offset by tileTable[frame]. level also
	 * moves the clip, so level 0 draws at (158, 1). Level 0 first fills a background 2 pixels
	 * larger, starting at x 157.
	 */
	private void drawBoard() {
		if (level == 0) {
			graphics.setClip(157, 0, Resources.DIAG_A[0] + 2, Resources.DIAG_A[1] + 2);
			graphics.setColor(0xfffffff);
			graphics.fillRect(157, 0, Resources.DIAG_A[0] + 2, Resources.DIAG_A[1] + 2);
		}
		graphics.setClip(158 + level, 1 - level, Resources.DIAG_A[0], Resources.DIAG_A[1]);
		graphics.drawImage(GameImages.elementsImage, 158 - tileTable[frame][0] + level, 1 - tileTable[frame][1] - level, 20);
	}

	/**
	 * Draws the 24x20 piece of elementsImage at offsetTable, clipped at SCORE_ORIGIN.
	 */
	private void drawCursor() {
		graphics.setClip(Resources.SCORE_ORIGIN[0], Resources.SCORE_ORIGIN[1], 24, 20);
		graphics.drawImage(GameImages.elementsImage, Resources.SCORE_ORIGIN[0] - offsetTable[0], Resources.SCORE_ORIGIN[1] - offsetTable[1], 20);
	}

	/**
	 * The width is the text width plus a 17-pixel icon and 8 pixels of padding, centered on the
	 * 176-pixel screen. For example, text 50 wide gives width 75, left 50, iconX 53 and text at x
	 * 73. The clip is reset afterwards so later overlays are not cut.
	 */
	private void drawButton() {
		graphics.setClip(0, 0, 176, 220);
		graphics.setFont(Resources.HINT_FONT);
		int width = Resources.HINT_FONT.stringWidth(statusText) + 17 + 6 + 2;
		int left = (176 - width) / 2;
		int iconX = left + 3;
		int textX = iconX + 17 + 2;
		graphics.setColor(0xb5dbff);
		graphics.drawRect(left - 1, 190, width + 1, 24);
		graphics.setColor(0xff);
		graphics.fillRect(left, 191, width, 23);
		graphics.setClip(iconX, 194, 17, 17);
		if (useAltIcon) {
			graphics.drawImage(GameImages.elementsImage, iconX - Resources.HALF_66_A[0], 194 - Resources.HALF_66_A[1], Graphics.LEFT | Graphics.TOP);
		} else {
			graphics.drawImage(GameImages.elementsImage, iconX - Resources.HALF_66_B[0], 194 - Resources.HALF_66_B[1], Graphics.LEFT | Graphics.TOP);
		}
		graphics.setClip(0, 0, 176, 220);
		graphics.setColor(0xffffff);
		graphics.drawString(statusText, textX + 1, 192, Graphics.LEFT | Graphics.TOP);
	}

	private void drawTitle() {
		graphics.setClip(0, 0, 176, 220);
		graphics.setColor(0xffffff);
		graphics.setFont(Resources.LABEL_FONT);
		graphics.drawString(titleText, 88, 100, Graphics.TOP | Graphics.HCENTER);
	}

	/**
	 * Each string is drawn black and then in color one pixel right and down, which makes a shadow.
	 * The two choices sit right-aligned at 84 and left-aligned at 94, and selection 0 lights the
	 * left one.
	 */
	public void drawResult() {
		graphics.setClip(0, 0, 176, 220);
		graphics.setFont(Resources.TITLE_FONT);
		if (isLoss) {
			graphics.setColor(0);
			graphics.drawString(Utils.textLines[20], 88, Resources.BOTTOM_LEFT_B[1], Graphics.TOP | Graphics.HCENTER);
			graphics.setColor(0xffffad);
			graphics.drawString(Utils.textLines[20], 89, Resources.BOTTOM_LEFT_B[1] + 1, Graphics.TOP | Graphics.HCENTER);
			int leftColor;
			int rightColor;
			if (selection == 0) {
				leftColor = 0xffffad;
				rightColor = 0xc46200;
			} else {
				rightColor = 0xffffad;
				leftColor = 0xc46200;
			}
			graphics.setColor(0);
			graphics.drawString(Utils.textLines[21], 83, 125, Graphics.RIGHT | Graphics.TOP);
			graphics.setColor(leftColor);
			graphics.drawString(Utils.textLines[21], 84, 126, Graphics.RIGHT | Graphics.TOP);
			graphics.setColor(0);
			graphics.drawString(Utils.textLines[22], 93, 125, Graphics.LEFT | Graphics.TOP);
			graphics.setColor(rightColor);
			graphics.drawString(Utils.textLines[22], 94, 126, Graphics.LEFT | Graphics.TOP);
		} else if (isWin) {
			graphics.setColor(0);
			graphics.drawString(Utils.textLines[19], 88, Resources.BOTTOM_LEFT_A[1], Graphics.HCENTER | Graphics.TOP);
			graphics.setColor(0xffffad);
			graphics.drawString(Utils.textLines[19], 89, Resources.BOTTOM_LEFT_A[1] + 1, Graphics.HCENTER | Graphics.TOP);
		}
	}

	private void drawBanner() {
		graphics.setClip(0, 0, 176, 220);
		graphics.setColor(0xffffff);
		graphics.setFont(Resources.SMALL_FONT);
		graphics.drawString(Utils.textLines[24], 88, 100, Graphics.TOP | Graphics.HCENTER);
	}

	/**
	 * Code 9 sets a fixed text without asking for the winner. In mode 1, only a human winner
	 * vibrates and uses the alternate icon. In mode 2, both always happen and the text depends on
	 * the winner's getState. With any other mode, statusText keeps its previous value.
	 */
	private void updateMessage(int code) {
		if (code == 9) {
			statusText = Utils.textLines[29];
			useAltIcon = true;
			return;
		}
		Slot slot = currentPlay.getWinner();
		int state = slot.getState();
		int kind = slot.getKind();
		if (mode == 1) {
			if (kind == 1) {
				statusText = Utils.textLines[26];
			} else if (kind == 0) {
				host.vibrate(1000);
				statusText = Utils.textLines[25];
				useAltIcon = true;
			}
		} else if (mode == 2) {
			useAltIcon = true;
			host.vibrate(1000);
			if (state == 0) {
				statusText = Utils.textLines[27];
				return;
			}
			statusText = Utils.textLines[28];
		}
	}

	public void showMenu() {
		host.setContinueEnabled(true);
		host.setInputHandler(menuView);
		Utils.markRecordStore("fsgame.dat");
	}

	public void finish() {
		host.setContinueEnabled(true);
		host.setInputHandler(menuView);
		ended = true;
		render();
	}

	/**
	 * Statuses 1 and 9 end the game with different animations. Statuses 2, 3 and 4 show an outcome
	 * but leave ended false. Any other status redraws and, unless a choice is pending, passes the
	 * turn on.
	 */
	public void update() {
		int status = currentPlay.updateStatus();
		if (status == 1) {
			ended = true;
			gameView.startWinAnimation();
			updateMessage(status);
			return;
		} else if (status == 3 || status == 4 || status == 2) {
			handleOutcome(status);
			return;
		} else if (status == 9) {
			ended = true;
			gameView.startEndAnimation();
			updateMessage(status);
			return;
		} else if (!ended) {
			render();
			if (!customMode) {
				refreshView();
			}
		}
	}

	public void resumeMenu() {
		showBanner = false;
		host.setContinueEnabled(true);
		host.setInputHandler(menuView);
		render();
	}

	public void showHome() {
		host.setContinueEnabled(true);
		host.setInputHandler(menuView);
		Utils.markRecordStore("fsgame.dat");
	}

	public void tick() {
		poll();
	}

	public int[] getSlotValues() {
		return currentSlot.getValues();
	}

	public boolean hasSaved() {
		return Utils.hasRecordData();
	}

	/**
	 * The cast requires the level-0 board. Code 0 swaps the players before the turn moves on.
	 */
	public void continueTurn(int code) {
		if (code == 0) {
			puzzleBoard.swapPlayers();
		}
		customMode = false;
		((GomokuScreen)currentPlay).setHintHidden(customMode);
		refreshView();
	}

	/**
	 * An AI mover that picks side 0 arms optionView and shows the single message. An AI picking
	 * any other side drops customMode. A human mover gets the two-option prompt.
	 */
	public void onMoveDone(Slot slot) {
		host.setContinueEnabled(false);
		customMode = true;
		int moveCount = 0;
		int kind = slot.getKind();
		host.setInputHandler(optionView);
		if (kind == 1) {
			if (((SmartStoneAi)slot).pickSide() == 0) {
				optionView.arm();
				isWin = true;
			} else {
				isWin = false;
				customMode = false;
			}
		} else {
			isLoss = true;
		}
		((GomokuScreen)currentPlay).setHintHidden(customMode);
		render();
	}

	/**
	 * Values other than 0 and 1 leave selection unchanged.
	 */
	public void setSelection(int value) {
		if (value == 0) {
			selection = 0;
		} else if (value == 1) {
			selection = 1;
		}
	}

	/**
	 * After the game ends, the cursor no longer moves, but the screen is still redrawn.
	 */
	public void moveUp() {
		if (!ended) {
			currentPlay.moveCursorUp();
		}
		render();
	}

	public void moveDown() {
		if (!ended) {
			currentPlay.moveCursorDown();
		}
		render();
	}

	public void moveLeft() {
		if (!ended) {
			currentPlay.moveCursorLeft();
		}
		render();
	}

	public void moveRight() {
		if (!ended) {
			currentPlay.moveCursorRight();
		}
		render();
	}

	/**
	 * Once the game has ended, poll reports menu action 0 to the host. Style 5 starts the banner
	 * pulse without redrawing. Style 8 keeps gameView as the input handler. Any other style
	 * returns input to menuView and redraws.
	 */
	public void poll() {
		if (ended) {
			host.onMenuAction(0);
			return;
		}
		host.setInputHandler(gameView);
		if (!ready) {
			return;
		}
		int style = currentPlay.getStyle();
		if (style == 5) {
			showBanner = true;
			host.setContinueEnabled(false);
			gameView.startPulse();
			return;
		} else if (style != 8) {
			host.setInputHandler(menuView);
			render();
			return;
		}
	}

	/**
	 * Outcome codes 2, 3 and 4 each select a title text. Any other code keeps the previous
	 * titleText.
	 */
	private void handleOutcome(int code) {
		switch (code) {
			case 2:
				titleText = Utils.textLines[32];
				break;
			case 3:
				titleText = Utils.textLines[30];
				break;
			case 4:
				titleText = Utils.textLines[31];
				break;
		}

		showMessage = true;
		gameView.startBlink();
		updateMessage(code);
	}
}
