/*
 * Drives a 15 by 15 stone board with a scripted opening. The move count decides where each of the
 * first eight placements may go and which stone value it gets. The cells placed at counts 4 and 5
 * are recorded, so that at count 6 one is kept and the other removed; after that, turns alternate
 * freely. evaluateMove scans the four lines through a cell for player 0 and flags multiple threes,
 * multiple fours or overlong runs, and state round-trips through a fixed int array.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class GomokuScreen extends AbstractBoard {

    /**
     * Scratch counters that scanLine fills for one direction: end state, gaps crossed, stones
     * counted, and stones before the first gap.
     */
    private int[] lineStats = new int[4];
    /**
     * Same layout as lineStats, for the opposite direction along the same axis.
     */
    private int[] oppStats = new int[4];
    /**
     * Running totals across the four axes, read by classify: index 0 counts threes, 1 counts fours
     * and 2 counts runs longer than five.
     */
    private int[] scoreStats = new int[3];
    private boolean showHint;
    /**
     * Cells {x, y} of the placements made at move counts 4 and 5; at count 6 the cursor jumps
     * between them and one of them is removed.
     */
    private int[][] moves = new int[2][2];

    private boolean hintHidden;

    public GomokuScreen(GameController game, AnimationController animator) {
        super(game, animator);
        origin = Resources.ICON_ORIGIN_A;
        cursorOffset = Resources.ROW86_1;
        cursorSize = 11;
        spriteOffsets = Resources.TOP_FRAMES_BY_SIDE;
        cellSize = 11;
        cellStep = 11;
    }

    public void dispose() {
        lineStats = null;
        oppStats = null;
        scoreStats = null;
        moves = null;
        super.dispose();
    }

    public void reset() {
        super.reset();
        showHint = false;
        hintHidden = false;
        Utils.fill2DArray(moves, 0);
    }

    /**
     * After the superclass block come the start player's state, the two recorded cells as x,y
     * pairs, then the hint flag; loadState must read them in this same order.
     */
    public int[] saveState() {
        int[] data = new int[9];
        int offset = super.writeState(data, 0);
        data[offset++] = startPlayer.getState();
        data[offset++] = moves[0][0];
        data[offset++] = moves[0][1];
        data[offset++] = moves[1][0];
        data[offset++] = moves[1][1];
        data[offset++] = showHint ? 1 : 0;
        return data;
    }

    public void loadState(int[] data) {
        int offset = readState(data, 0);
        int playerState = data[offset++];
        moves[0][0] = data[offset++];
        moves[0][1] = data[offset++];
        moves[1][0] = data[offset++];
        moves[1][1] = data[offset++];
        showHint = data[offset++] == 1;
        // Below three moves the start player is not restored here; otherwise the slot whose state
        // matches the saved value becomes both current and start player.
        if (moveCount >= 3) {
            Slot target = (player1.getState() == playerState) ? player1 : player2;
            currentPlayer = target;
            startPlayer = target;
        }
    }

    public void setHintHidden(boolean hidden) {
        hintHidden = hidden;
    }

    /**
     * Counts 1 and 2 force the ids 1 and 0, overriding the superclass rule during the opening.
     */
    public int getCurrentPlayerId() {
        if (moveCount == 1) {
            return 1;
        }
        if (moveCount == 2) {
            return 0;
        }
        return super.getCurrentPlayerId();
    }

    public void paintBoard(Graphics g) {
        g.setClip(0, 0, 176, 220);
        g.drawImage(GameImages.boardImage, 0, 0, 20);
        paintAll(g);
        // The cursor is hidden while a placement awaits confirmation, while status is non-zero, or
        // when hidden from outside; the hint is painted last so it sits on top.
        if (!selected && status == 0 && !hintHidden) {
            paintCursor(g);
        }
        if (showHint) {
            drawHint(g);
        }
    }

    private void drawHint(Graphics g) {
        g.setClip(0, 0, 176, 220);
        g.setColor(0xffffad);
        g.setFont(Resources.MESSAGE_FONT);
        g.drawString(Utils.textLines[23], 88, 5, Graphics.TOP | Graphics.HCENTER);
    }

    public void moveCursorUp() {
        // At move count 6 the arrows do not walk the board; they toggle between the two recorded
        // cells.
        if (moveCount != 6) {
            super.moveCursorUp();
            return;
        }
        handleSwapCursor();
    }

    public void moveCursorDown() {
        if (moveCount != 6) {
            super.moveCursorDown();
            return;
        }
        handleSwapCursor();
    }

    public void moveCursorLeft() {
        if (moveCount != 6) {
            super.moveCursorLeft();
            return;
        }
        handleSwapCursor();
    }

    public void moveCursorRight() {
        if (moveCount != 6) {
            super.moveCursorRight();
            return;
        }
        handleSwapCursor();
    }

    /**
     * Acts only for a player of kind 0; if the cursor is on neither recorded cell, it stays put.
     */
    private void handleSwapCursor() {
        if (currentPlayer.getKind() != 0) {
            return;
        }
        if (moves[0][0] == cursorX && moves[0][1] == cursorY) {
            cursorX = moves[1][0];
            cursorY = moves[1][1];
            return;
        }
        if (moves[1][0] == cursorX && moves[1][1] == cursorY) {
            cursorX = moves[0][0];
            cursorY = moves[0][1];
        }
    }

    /**
     * Returns the live array, so changes made by the caller alter this screen's state.
     */
    public int[][] getMoves() {
        return moves;
    }

    /**
     * The first block applies only beyond count 7 and picks the slot opposite the current one; the
     * second covers counts 0 to 7 with a fixed table. Example: after the move at count 3,
     * moveCount is 4, so player1 starts.
     */
    private void selectPlayer() {
        if (moveCount > 7 && currentPlayer == player2) {
            startPlayer = player1;
        } else if (moveCount > 7 && currentPlayer == player1) {
            startPlayer = player2;
        }

        if (moveCount == 0 || moveCount == 1 || moveCount == 2 || moveCount == 4 || moveCount == 5) {
            startPlayer = player1;
        } else if (moveCount == 3 || moveCount == 6 || moveCount == 7) {
            startPlayer = player2;
        }
    }

    public void clearSelection() {
        // At count 3, when either slot is of kind 1, the host is told that player2's move is done
        // before the selection is cleared.
        if (moveCount == 3 && (player1.getKind() == 1 || player2.getKind() == 1)) {
            host.onMoveDone(player2);
        }
        super.clearSelection();
    }

    /**
     * Places a stone at the cursor by the opening rules. Returns 7 for an occupied cell (except at
     * count 6), 5 for a cell the opening refuses, and 8 after a placement; each success bumps
     * moveCount and recomputes the start player.
     */
    public int getStyle() {
        if (board[cursorX][cursorY] != -1 && moveCount != 6) {
            return 7;
        }
        if (moveCount > 7) {
            board[cursorX][cursorY] = currentPlayer.getState();
            moveCount++;
            selectPlayer();
            Utils.playMidi(0);
            selected = true;
            controller.startSelection();
            return 8;
        }
        // Count 0 accepts only (7,7), count 2 the 5..9 square and count 1 the 6..8 square; for
        // example, (9,5) is accepted at count 2 but refused with 5 at count 1.
        if ((moveCount == 0 && cursorX == 7 && cursorY == 7)
                || (moveCount == 2 && cursorX >= 5 && cursorX <= 9 && cursorY >= 5 && cursorY <= 9)) {
            board[cursorX][cursorY] = 0;
        } else if (moveCount == 1 && cursorX >= 6 && cursorX <= 8 && cursorY >= 6 && cursorY <= 8) {
            board[cursorX][cursorY] = 1;
        } else if (moveCount == 4) {
            board[cursorX][cursorY] = 0;
            moves[0][0] = cursorX;
            moves[0][1] = cursorY;
        } else if (moveCount == 5) {
            board[cursorX][cursorY] = 0;
            moves[1][0] = cursorX;
            moves[1][1] = cursorY;
            // The hint appears after the count-5 placement when the mover is of kind 1 or both
            // slots are of kind 0.
            if (currentPlayer.getKind() == 1 || (player1.getKind() == 0 && player2.getKind() == 0)) {
                showHint = true;
            }
        } else if (moveCount == 6) {
            if (moves[0][0] == cursorX && moves[0][1] == cursorY) {
                board[moves[1][0]][moves[1][1]] = -1;
            } else if (moves[1][0] == cursorX && moves[1][1] == cursorY) {
                board[moves[0][0]][moves[0][1]] = -1;
            }
            showHint = false;
            moveCount++;
            selectPlayer();
            selected = false;
            controller.startSelection();
            return 8;
        } else if (moveCount == 3 || moveCount == 7) {
            board[cursorX][cursorY] = 1;
        } else {
            return 5;
        }

        moveCount++;
        selectPlayer();
        Utils.playMidi(0);
        selected = true;
        controller.startSelection();
        return 8;
    }

    /**
     * After the slots are exchanged, player1 gets state 0 and player2 state 1, so stone values
     * stay tied to position rather than to the slot.
     */
    public void swapPlayers() {
        Slot temp = player2;
        player2 = player1;
        player1 = temp;
        player2.setState(1);
        player1.setState(0);
        selectPlayer();
    }

    public int evaluateMove(int x, int y, int player) {
        // Player 1 is never restricted and gets 8 without any scan.
        if (player == 1) {
            return 8;
        }

        Utils.fillArray(scoreStats, 0);
        Utils.fillArray(lineStats, 0);
        Utils.fillArray(oppStats, 0);
        // Each pair of scans walks one axis in both directions from (x,y) and is tallied before
        // the scratch arrays are cleared for the next axis: vertical, horizontal, then the two
        // diagonals.
        scanLine(lineStats, 0, -1, x, y, player);
        scanLine(oppStats, 0, 1, x, y, player);
        tallyThreats(lineStats, oppStats, scoreStats);

        Utils.fillArray(lineStats, 0);
        Utils.fillArray(oppStats, 0);
        scanLine(lineStats, -1, 0, x, y, player);
        scanLine(oppStats, 1, 0, x, y, player);
        tallyThreats(lineStats, oppStats, scoreStats);

        Utils.fillArray(lineStats, 0);
        Utils.fillArray(oppStats, 0);
        scanLine(lineStats, 1, -1, x, y, player);
        scanLine(oppStats, -1, 1, x, y, player);
        tallyThreats(lineStats, oppStats, scoreStats);

        Utils.fillArray(lineStats, 0);
        Utils.fillArray(oppStats, 0);
        scanLine(lineStats, -1, -1, x, y, player);
        scanLine(oppStats, 1, 1, x, y, player);
        tallyThreats(lineStats, oppStats, scoreStats);

        return classify(scoreStats);
    }

    /**
     * Walks from (x,y) by (dx,dy) and skips the start cell. stats[0] ends as 0 when an opponent
     * stone or the edge directly follows a stone, 1 after a single empty, and 2 after two empties
     * in a row. stats[1] counts gaps crossed, and a second gap followed by a stone stops the walk
     * with that stone uncounted. stats[2] counts own stones seen and stats[3] those before the
     * first gap. Example: own, own, empty, empty gives {2,0,2,2}.
     */
    private void scanLine(int[] stats, int dx, int dy, int x, int y, int player) {
        int cx = x;
        int cy = y;
        int prev = player;
        while (true) {
            cx += dx;
            cy += dy;
            if (cx < 0 || cx > 14 || cy < 0 || cy > 14) {
                break;
            }
            int cell = board[cx][cy];
            if (cell == -1) {
                if (prev == -1) {
                    stats[0] = 2;
                    return;
                }
                prev = cell;
                continue;
            }
            if (cell == player) {
                if (prev == -1) {
                    stats[1]++;
                }
                if (stats[1] == 2) {
                    return;
                }
                if (stats[1] == 0) {
                    stats[3]++;
                }
                stats[2]++;
                prev = cell;
                continue;
            }
            if (prev == -1) {
                stats[0] = 1;
            }
            break;
        }
        if (prev == -1) {
            stats[0] = 1;
        }
    }

    /**
     * The +1 counts the stone at the tested cell. A three needs both sides open with one side
     * two-empty, or a contiguous three with an unbroken two-empty side opposite a gapped side.
     * Fours accept one open side, a single gapped side, or that same contiguous pattern. Example:
     * 2 and 1 stones with end states 1 and 2 total four and count as a four.
     */
    private void tallyThreats(int[] first, int[] second, int[] totals) {
        if (((first[0] == 2 && second[0] > 0) || (first[0] > 0 && second[0] == 2))
                && first[2] + second[2] + 1 == 3) {
            totals[0]++;
        } else if (first[3] + second[3] + 1 == 3
                && ((first[0] == 2 && first[1] == 0 && second[1] > 0)
                || (second[0] == 2 && second[1] == 0 && first[1] > 0))) {
            totals[0]++;
        }

        if ((first[0] > 0 || second[0] > 0) && first[2] + second[2] + 1 == 4) {
            totals[1]++;
        } else if (first[2] + second[2] + 1 == 4
                && ((first[1] > 0 && second[1] == 0) || (first[1] == 0 && second[1] > 0))) {
            totals[1]++;
        } else if (first[3] + second[3] + 1 == 4
                && ((first[0] == 2 && first[1] == 0 && second[1] > 0)
                || (second[0] == 2 && second[1] == 0 && first[1] > 0))) {
            totals[1]++;
        }

        // Only stones before a gap count here, so a run is overlong when more than five stones are
        // contiguous, including the tested cell.
        if (first[3] + second[3] + 1 > 5) {
            totals[2]++;
        }
    }

    /**
     * Two or more threes give 3, otherwise two or more fours give 4, otherwise any overlong run
     * gives 2; a single three or four still yields 8.
     */
    private int classify(int[] scores) {
        if (scores[0] > 1) {
            return 3;
        }
        if (scores[1] > 1) {
            return 4;
        }
        if (scores[2] > 0) {
            return 2;
        }
        return 8;
    }

    public boolean isBoardFull() {
        return moveCount >= 227;
    }
}
