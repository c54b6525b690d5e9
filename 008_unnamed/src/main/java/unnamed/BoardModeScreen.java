/*
 * Board mode where every cell counts as a legal move. It sets the 11-pixel cell, step and cursor
 * geometry for AbstractBoard, places the current player's stone at the cursor, and adds the
 * starting player to the base save format.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The BoardModeScreen class sets chess board preferences such as the size
 * and offset position.
 */
public class BoardModeScreen extends AbstractBoard {

	public BoardModeScreen(GameController controller, AnimationController animation) {
		super(controller, animation);
		this.origin = Resources.ICON_ORIGIN_B;
		this.cursorOffset = Resources.CURSOR_OFFSET;
		this.cursorSize = 11;
		this.spriteOffsets = Resources.LOW_FRAMES_BY_SIDE;
		this.cellSize = 11;
		this.cellStep = 11;
	}

	public void reset() {
		super.reset();
	}

	public int[] saveState() {
		// Holds whatever writeState stores, plus one slot for the starting player's state.
		int[] buffer = new int[4];
		int next = super.writeState(buffer, 0);
		buffer[next++] = this.startPlayer.getState();
		return buffer;
	}

	public void loadState(int[] buffer) {
		int next = readState(buffer, 0);
		int value = buffer[next++];
		// Any stored value other than player1's state restores player2 as both the current and the
		// starting player.
		if (player1.getState() == value) {
			currentPlayer = player1;
			startPlayer = player1;
		} else {
			currentPlayer = player2;
			startPlayer = player2;
		}
	}

	public void paintBoard(Graphics graphics) {
		graphics.setClip(0, 0, 176,220);

		graphics.drawImage(
				GameImages.boardImage, 0, 0, Graphics.TOP	| Graphics.LEFT);

		paintAll(graphics);

		// The cursor is hidden while a placed stone is selected, or once winCount is no longer -1.
		if (!(this.selected || this.winCount != -1)) {
			paintCursor(graphics);
		}
	}

	private void switchTurn() {
		if (this.moveCount == 0) {
			startPlayer = currentPlayer;
		}

		if (currentPlayer == player2) {
			startPlayer = player1;
		} else {
			startPlayer = player2;
		}
	}
	
	/**
	 * Places the current player's stone at the cursor.
	 *
	 * @return 7 if the cell is already taken, else 8
	 */
	public int getStyle() {
		if (board[cursorX][cursorY] != -1) {
			return 7;
		} else {
			board[cursorX][cursorY] = currentPlayer.getState();
			moveCount++;
			switchTurn();
			Utils.playMidi(0);
			selected = true;
			controller.startSelection();
			return 8;
		}
	}

	public int evaluateMove(int row, int col, int player) {
		// StoneAi.findBestMove accepts only cells for which this returns 8, so here every cell
		// qualifies.
		return 8;
	}

	public boolean isBoardFull() {
		// 225 is 15 by 15 cells, and getStyle adds one to moveCount per stone.
		if (moveCount >= 225)
			return true;
		return false;
	}
}
