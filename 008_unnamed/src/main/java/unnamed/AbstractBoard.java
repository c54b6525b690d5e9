/*
 * Holds a 15×15 grid of stones with a cursor, paints stones, the cursor, the selected cell and the
 * winning line from one sprite sheet, and decides the game status after each move. Subclasses
 * supply the style, board painting, the full-board test and move evaluation. updateStatus combines
 * evaluateMove with checkWin, which walks both ways along four axes from the cursor and records
 * the five winning cells for paintWinLine. The animation controller drives setWinCount and
 * setFrame. Layout fields such as origin, cellStep, cellSize and spriteOffsets must be set before
 * any painting.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class AbstractBoard {
  public boolean selected;
  public int cursorX;
  public int cursorY;
  /**
   * 1 means the current player has five in a row, 8 from evaluateMove triggers the win check, 9
   * marks a full board; getWinner maps 2, 3 and 4 to player2.
   */
  public int status;
  /**
   * Index of the last winCells entry to paint, -1 while no win line shows; the win animation
   * raises it from 0 to 4.
   */
  public int winCount;
  public int moveCount;
  /**
   * Sprite row for the selected stone, set by the selection animation; paintAll uses row 1,
   * paintCursor row 2 and paintWinLine row 3.
   */
  public int frame;
  /**
   * board[x][y] is -1 when empty, otherwise an index into spriteOffsets.
   */
  public int[][] board;
  public int[][] winCells;
  public int origin[];
  public int[] cursorOffset;
  public int cursorSize;
  public int cellSize;
  public int cellStep;
  /**
   * Indexed [stone][row][0 for x, 1 for y]: how far the sheet is shifted left and up so the wanted
   * sprite lands in the clipped cell.
   */
  public int[][][] spriteOffsets;
  public GameController host;
  public AnimationController controller;
  public Slot player1;
  public Slot player2;
  public Slot currentPlayer;
  public Slot startPlayer;
  
  /**
   * Scratch [x,y] shared by checkWin and countInDirection; holds the far end of the line found so
   * far.
   */
  private int[] positionBuffer;
  
  public AbstractBoard(GameController host, AnimationController conductor) {
    // Prepare internal state
    this.host = host;
    this.controller = conductor;
    board = new int[15][15];
    winCells = new int[5][2];
    positionBuffer = new int[2];
  }
  
  public void dispose() {
    board = null;
    winCells = null;
    positionBuffer = null;
    origin = null;
    cursorOffset = null;
    spriteOffsets = null;
    host = null;
    controller = null;
    player1 = null;
    player2 = null;
    currentPlayer = null;
    startPlayer = null;
  }
  
  public void reset() {
    selected = false;
    // The cursor starts at the centre cell (7,7).
    cursorX = 7;
    cursorY = 7;
    winCount = -1;
    moveCount = 0;
    status = 0;
    Utils.fill2DArray(board, -1);
    Utils.fillArray(positionBuffer, 0);
  }
  
  public Slot restorePlayer() {
    currentPlayer = startPlayer;
    return currentPlayer;
  }
  
  abstract public int getStyle(); 
  
  abstract public void paintBoard(Graphics graphics);
  
  /**
   * The cursor cell must hold a stone, since -1 would be an invalid spriteOffsets index; the clip
   * limits the sheet to one cell so only the offset sprite shows.
   */
  public void paintSelected(Graphics graphics) {
    int distance = board[cursorX][cursorY];
    int paintX = cursorX * cellStep + origin[0];
    int paintY = cursorY * cellStep + origin[1];
    graphics.setClip(
      paintX,
      paintY,
      cellSize,
      cellSize
    );
    graphics.drawImage(
      GameImages.elementsImage, 
      paintX - spriteOffsets[distance][frame][0], 
      paintY - spriteOffsets[distance][frame][1],
      Graphics.TOP | Graphics.LEFT
    );
  }
  
  public void paintAll(Graphics graphics) {
    int distance;
    int paintX;
    int paintY;
    
    for (int boardX = 0; boardX < 15; boardX++) {
      paintX = boardX * cellStep + origin[0];
      for (int boardY = 0; boardY < 15; boardY++) {
        distance = board[boardX][boardY];
        // Skips empty cells and, while selected, the cursor cell, which paintSelected draws
        // afterwards with its animated frame.
        if (
          distance != -1
          && (
            selected == false
            || boardX != cursorX
            || boardY != cursorY
          )
        ) {
          paintY = boardY * cellStep + origin[1];
          graphics.setClip(
            paintX,
            paintY,
            cellSize,
            cellSize
          );
          graphics.drawImage(
            GameImages.elementsImage, 
            paintX - spriteOffsets[distance][1][0], 
            paintY - spriteOffsets[distance][1][1],
            Graphics.TOP | Graphics.LEFT
          );
        }
      }
    }
    // The win line takes precedence over the selection highlight.
    if (winCount >= 0) {
      paintWinLine(graphics);
    } else if (selected) {
      paintSelected(graphics);
    }
  }
  
  public void paintWinLine(Graphics graphics) {
    int distance = currentPlayer.getState();
    int paintX;
    int paintY;
    
    // Paints cells winCount down to 0, so winCount 2 draws winCells[2], [1] and [0] and the line
    // grows one cell per animation step.
    for (int winSlot = winCount; winSlot >= 0; winSlot--) {
      paintX = winCells[winSlot][0] * cellStep + origin[0];
      paintY = winCells[winSlot][1] * cellStep + origin[1];
      graphics.setClip(
        paintX,
        paintY,
        cellSize,
        cellSize
      );
      graphics.drawImage(
        GameImages.elementsImage, 
        paintX - spriteOffsets[distance][3][0], 
        paintY - spriteOffsets[distance][3][1],
        Graphics.TOP | Graphics.LEFT
      );
    }
  }
  
  /**
   * An occupied cell gets row 2 of its stone sprite; an empty cell gets the separate cursor sprite
   * with its own size and offset.
   */
  public void paintCursor(Graphics graphics) {
    int paintX = cursorX * cellStep + origin[0];
    int paintY = cursorY * cellStep + origin[1];
    int distance = board[cursorX][cursorY];
    
    if (distance != -1) {
      graphics.setClip(
        paintX,
        paintY,
        cellSize,
        cellSize
      );
      graphics.drawImage(
        GameImages.elementsImage, 
        paintX - spriteOffsets[distance][2][0], 
        paintY - spriteOffsets[distance][2][1],
        Graphics.TOP | Graphics.LEFT
      );
    } else {
      graphics.setClip(
        paintX,
        paintY,
        cursorSize,
        cursorSize
      );
      graphics.drawImage(
        GameImages.elementsImage, 
        paintX - cursorOffset[0], 
        paintY - cursorOffset[1],
        Graphics.TOP | Graphics.LEFT
      );
    }
  }
  
  public void setWinCount(int count) {
    winCount = count;
    // Each win animation step repaints at once.
    host.render();
  }
  
  public void setFrame(int selectionFrame) {
    frame = selectionFrame;
  }
  
  public void clearSelection() {
    selected = false;
    frame = 0;
  }
  
  /**
   * Any status other than 1, 2, 3 or 4 returns null.
   */
  public Slot getWinner() {
    Slot player = null;
    if (status == 1) {
      player = currentPlayer;
    } else if (status == 3 || status == 4 || status == 2) {
      player = player2;
    }
    return player;
  }
  
  /**
   * Only status 8 goes on to the win test; for example evaluateMove gives 8, checkWin gives 0 and
   * a full board turns that into 9, while a board with room leaves 0.
   */
  public int updateStatus() {
    status = evaluateMove(cursorX, cursorY, currentPlayer.getState());
    if (status == 8) {
      status = checkWin();
      if (status != 1) {
        if (isBoardFull()) {
          status = 9;
        }
      }
    }
    return status;
  }
  
  abstract public boolean isBoardFull();
  
  abstract public int evaluateMove(int x, int y, int distance);
  
  public int getMoveCount() {
    return moveCount;
  }
  
  public void setBoard(int[][] grid) {
    this.board = grid;
  }
  
  public int[][] getBoard() {
    return board;
  }
  
  public int getPlayer1Score() {
    return player1.getKind();
  }
  
  public int getPlayer2Score() {
    return player2.getKind();
  }
  
  public int[] saveState() {
    int[] result = new int[3];
    writeState(result, 0);
    return result;
  }
  
  public void loadState(int[] data) {
    readState(data, 0);
  }
  
  /**
   * Writes cursorX, cursorY, moveCount in that order, which readState must match; the returned
   * offset lets callers append further fields.
   */
  public int writeState(int[] data, int offset) {
    data[offset++] = cursorX;
    data[offset++] = cursorY;
    data[offset++] = moveCount;
    return offset;
  }
  
  public int readState(int[] data, int offset) {
    cursorX = data[offset++];
    cursorY = data[offset++];
    moveCount = data[offset++];
    return offset;
  }
  
  public void writeCursor(int[] out) {
    out[0] = cursorX;
    out[1] = cursorY;
  }
  
  public int getCurrentPlayerId() {
    return currentPlayer.getState();
  }
  
  public void moveCursorUp() {
    if (cursorY > 0) {
      cursorY--;
    }
  }
  
  public void moveCursorDown() {
    if (cursorY < 14) {
      cursorY++;
    }
  }
  
  public void moveCursorLeft() {
    if (cursorX > 0) {
      cursorX--;
    }
  }
  
  public void moveCursorRight() {
    if (cursorX < 14) {
      cursorX++;
    }
  }
  
  /**
   * The first slot moves first and gets state 0, the second state 1; these states are what
   * evaluateMove receives and what index spriteOffsets.
   */
  public void setPlayers(Slot activeA, Slot waitingB) {
    this.player1 = activeA;
    this.player2 = waitingB;
    this.currentPlayer = player1;
    this.startPlayer = currentPlayer;
    player1.setState(0);
    player2.setState(1);
  }
  
  public int checkWin() {
    int lineCount;
    
    // Check vertical (order does matter)
    positionBuffer[0] = cursorX;
    positionBuffer[1] = cursorY;
    // Example with stones at x=3..7 and the cursor at x=5: the left pass counts 3 and leaves the
    // buffer at x=5, the right pass reaches 5 and moves it to x=7, and recordWinLine steps left
    // from 7 to fill cells 7, 6, 5, 4, 3.
    lineCount = countInDirection(0, -1, 1, positionBuffer);
    if (lineCount < 5) {
      lineCount = countInDirection(0, 1, lineCount, positionBuffer);
    }
    if (lineCount == 5) {
      recordWinLine(positionBuffer, 0, -1);
      return 1; 
    }
    
    // Check horizontal (order does matter)
    positionBuffer[0] = cursorX;
    positionBuffer[1] = cursorY;
    lineCount = countInDirection(-1, 0, 1, positionBuffer);
    if (lineCount < 5) {
      lineCount = countInDirection(1, 0, lineCount, positionBuffer);
    }
    if (lineCount == 5) {
      recordWinLine(positionBuffer, -1, 0);
      return 1; 
    }
    
    // Check anti-diagonal (order does matter)
    positionBuffer[0] = cursorX;
    positionBuffer[1] = cursorY;
    lineCount = countInDirection(1, -1, 1, positionBuffer);
    if (lineCount < 5) {
      lineCount = countInDirection(-1, 1, lineCount, positionBuffer);
    }
    if (lineCount == 5) {
      recordWinLine(positionBuffer, -1, 1);
      return 1; 
    }
    
    // Check diagonal (order does matter)
    positionBuffer[0] = cursorX;
    positionBuffer[1] = cursorY;
    lineCount = countInDirection(-1, -1, 1, positionBuffer);
    if (lineCount < 5) {
      lineCount = countInDirection(1, 1, lineCount, positionBuffer);
    }
    if (lineCount == 5) {
      recordWinLine(positionBuffer, -1, -1);
      return 1; 
    }
    
    return 0;
  }
  
  /**
   * Fills winCells from index 4 down to 0 while stepping from the far end, so winCells[0] is the
   * other end; it moves the shared buffer itself.
   */
  private void recordWinLine(int[] position, int deltaX, int deltaY) {
    for (int cell = winCells.length - 1; cell >= 0; cell--) {
      winCells[cell][0] = position[0];
      winCells[cell][1] = position[1];
      position[0] += deltaX;
      position[1] += deltaY;
    }
  }
  
  /**
   * Adds one to count per matching stone beyond the cursor until a border, a different value or a
   * total of 5; it moves position to the matched cell with greater x, or greater y when stepX is
   * 0, keeping the previous end when that is larger.
   */
  private int countInDirection(int stepX, int stepY, int count, int[] position) {
    int x = cursorX;
    int y = cursorY;
    int group = position[0];
    int highY = position[1];
    int target = board[cursorX][cursorY];
    // An empty cursor cell forms no line, so the count stays at its start value.
    if (target == -1) {
      return count;
    }
    do {
      x += stepX;
      y += stepY;
      if (
        x < 0 
        || x > 14 
        || y < 0 
        || y > 14 
        || board[x][y] != target
      ) {
        break;
      }
      if (stepX != 0) {
        if (group < x) {
          group = x;
          highY = y;
        }
      } else {
        if (highY < y) {
          group = x;
          highY = y;
        }
      }
    } while (++count != 5);
    position[0] = group;
    position[1] = highY;
    return count;
  }
}
