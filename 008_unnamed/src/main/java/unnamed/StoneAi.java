/*
 * Chooses a move on a 15 by 15 board by scoring each cell twice, with attack weights for the
 * player in state and defence weights for the player in active, and taking the highest sum. A
 * scoring pass tallies runs of one player's stones on every line by how many of their ends are
 * empty, and weights the tallies into a board score. It then adds, for each empty cell next to a
 * stone, the change that a stone there would make. setGame must come before findBestMove, and
 * setLevel picks the tables; until it does, every weight is 0.
 */
package unnamed;

import java.util.Random;

/**
 * Heuristic AI that scores the empty cells next to stones by the runs they
 * make and picks the best one.
 */
public abstract class StoneAi extends Slot {

	/**
	 * Each table row is indexed by run length, 0 to 9. Row 0 scores a run with empty cells at both
	 * ends, row 1 a run with one empty end, and row 2 a run with none, where only runs of five or
	 * more score.
	 */
	private static final int[][] defaultScoreTable = new int[][]{{0, 1, 15, 10000, 10000, 10000, 10000, 10000, 10000, 10000},
		{0, 0, 0, 2, 20, 10000, 10000, 10000, 10000, 10000}, {0, 0, 0, 0, 0, 10000, 10000, 10000, 10000, 10000}};

	private static final int[][] defaultDefenseTable = new int[][]{
		{0, 1, 15, 10000, 10000, 10000, 10000, 10000, 10000, 10000},
		{0, 0, 0, 2, 20, 10000, 10000, 10000, 10000, 10000},
		{0, 0, 0, 0, 0, 10000, 10000, 10000, 10000, 10000}};

	private static final int[][] normalScoreTable = new int[][]{{0, 1, 15, 100, 1000, 10000, 10000, 10000, 10000, 10000},
		{0, 0, 0, 2, 20, 10000, 10000, 10000, 10000, 10000}, {0, 0, 0, 0, 0, 10000, 10000, 10000, 10000, 10000}};

	private static final int[][] normalDefenseTable = new int[][]{
		{0, 1, 15, 100, 1000, 10000, 10000, 10000, 10000, 10000},
		{0, 0, 0, 2, 20, 10000, 10000, 10000, 10000, 10000},
		{0, 0, 0, 0, 0, 10000, 10000, 10000, 10000, 10000}};

	private static final int[][] aggressiveScoreTable = new int[][]{
		{0, 1, 30, 200, 1500, 20000, 10000, 10000, 10000, 10000},
		{0, 0, 0, 2, 80, 20000, 10000, 10000, 10000, 10000},
		{0, 0, 0, 0, 0, 20000, 10000, 10000, 10000, 10000}};

	private static final int[][] cautiousScoreTable = new int[][]{
		{0, 0, 0, 100, 1000, 10000, 10000, 10000, 10000, 10000},
		{0, 0, 0, 2, 20, 10000, 10000, 10000, 10000, 10000},
		{0, 0, 0, 0, 0, 10000, 10000, 10000, 10000, 10000}};

	private static final int[][] aggressiveDefenseTable = new int[][]{
		{0, 1, 30, 200, 1500, 20000, 10000, 10000, 10000, 10000},
		{0, 0, 0, 2, 80, 20000, 10000, 10000, 10000, 10000},
		{0, 0, 0, 0, 0, 20000, 10000, 10000, 10000, 10000}};

	private static final int[][] cautiousDefenseTable = new int[][]{
		{0, 0, 0, 50, 1000, 10000, 10000, 10000, 10000, 10000},
		{0, 0, 0, 2, 20, 10000, 10000, 10000, 10000, 10000},
		{0, 0, 0, 0, 0, 10000, 10000, 10000, 10000, 10000}};
	private int level;

	private int[][] scoreWeights = new int[3][10];

	private int[][] defenseWeights = new int[3][10];

	/**
	 * This array and the next two are filled by scanLine and indexed by run length. They count
	 * runs whose ends are both empty cells, runs with one empty end, and runs with neither.
	 */
	private int[] bothBlockedCounts = new int[10];

	private int[] oneBlockedCounts = new int[10];

	private int[] openRunCounts = new int[10];

	/**
	 * Per-side results of walkLine, index 0 for the first walk and 1 for the opposite one: the own
	 * stones passed, and whether an empty cell ended the walk.
	 */
	private int[] ownRunLength = new int[2];

	private int[] openEndFlags = new int[2];

	/**
	 * findBestMove returns this same array, so a held reference changes on the next call.
	 */
	public int[] bestMove = new int[2];

	private int[][] activeWeights;

	private int[][] boardState;

	/** 1 marks a cell next to a stone and 0 any other cell; only marked empty cells are scored. */
	private int[][] influenceMap = new int[15][15];

	/** The scores of the attack points. */
	private int[][] attackScores = new int[15][15];

	/** The scores of the defence points. */
	private int[][] defenseScores = new int[15][15];

	public AbstractBoard game;

	public Random random = new Random();

	public StoneAi() {
		this.kind = 1;
	}

	/** Drops all board and table references. */
	public void reset() {
		// setGame does not recreate these arrays, so scoring after reset needs a new instance.
		this.scoreWeights = (int[][]) null;
		this.defenseWeights = (int[][]) null;
		this.bothBlockedCounts = null;
		this.oneBlockedCounts = null;
		this.openRunCounts = null;
		this.ownRunLength = null;
		this.openEndFlags = null;
		this.bestMove = null;
		this.influenceMap = (int[][]) null;
		this.attackScores = (int[][]) null;
		this.defenseScores = (int[][]) null;
		this.activeWeights = (int[][]) null;
		this.boardState = (int[][]) null;
		this.game = null;
	}

	public void setGame(AbstractBoard game) {
		this.game = game;
		this.boardState = game.getBoard();
	}

	public void setLevel(int level) {
		this.level = level;

		switch (this.level) {
		case 0:
			scoreWeights = defaultScoreTable;
			defenseWeights = defaultDefenseTable;
			break;
		case 1:
			scoreWeights = normalScoreTable;
			defenseWeights = normalDefenseTable;
			break;
		case 2:
			scoreWeights = aggressiveScoreTable;
			defenseWeights = cautiousScoreTable;
			break;
		case 3:
			scoreWeights = aggressiveDefenseTable;
			defenseWeights = cautiousDefenseTable;
		}
	}

	public int getLevel() {
		return level;
	}

	public abstract int[] getValues();

	private void resetRunCounters() {
		for (int index = 0; index < 2; ++index) {
			this.ownRunLength[index] = 0;
			this.openEndFlags[index] = 1;
		}
	}

	/** @return the cell with the highest sum of attack and defence scores. */
	public int[] findBestMove() {
		int bestRow = 0, bestCol = 0, spare = 0;
		int bestScore = -1;
		// The attack pass scores cells for the player in state, and the defence pass for the
		// player in active, each with its own table.
		this.activeWeights = this.scoreWeights;
		scoreCells(this.attackScores, this.state);
		this.activeWeights = this.defenseWeights;
		scoreCells(this.defenseScores, this.active);
		for (int r = 0; r < 15; ++r) {
			for (int col = 0; col < 15; ++col) {
				int score = this.attackScores[r][col] + this.defenseScores[r][col];
				// Only cells for which evaluateMove returns 8 can win. A tie replaces the current
				// pick with probability one half.
				if (score > bestScore) {
					if (game.evaluateMove(r, col, state) == 8) {
						bestScore = score;
						bestRow = r;
						bestCol = col;
					}
				} else if (score == bestScore && Math.abs(this.random.nextInt()) % 2 == 0
						&& game.evaluateMove(r, col, state) == 8) {
					bestScore = score;
					bestRow = r;
					bestCol = col;
				}
			}

		}

		// A best score of 0 means no scored cell beat the unscored ones, so the first empty cell
		// in row order that evaluateMove accepts is taken. If none is accepted, the last empty
		// cell seen is kept. If no cell was accepted in the main loop, bestScore stays -1 and the
		// move is (0, 0).
		if (bestScore == 0) {
			boolean found = false;
			bestRow = 0;
			bestCol = 0;
			for (int r = 0; r < 15; ++r) {
				for (int col = 0; col < 15; ++col) {
					if (this.boardState[r][col] == -1) {
						bestRow = r;
						bestCol = col;
						if (game.evaluateMove(r, col, state) == 8) {
							found = true;
							break;
						}
					}
				}
				if (found) {
					break;
				}
			}
		}

		this.bestMove[0] = bestRow;
		this.bestMove[1] = bestCol;
		return this.bestMove;
	}

	/**
	 * Scores every empty cell next to a stone for the given player: the line
	 * score of the whole board plus the change that a stone on that cell makes.
	 * The lines are scanned in all four directions.
	 * 
	 * @param scores
	 *            receives the score of each cell
	 * @param player
	 *            player value is 0 or 1.
	 */
	private void scoreCells(int[][] scores, int player) {
		int openCount = 0, oneCount = 0, spare = 0;
		Utils.fill2DArray(scores, 0);
		Utils.fillArray(this.bothBlockedCounts, 0);
		Utils.fillArray(this.oneBlockedCounts, 0);
		Utils.fillArray(this.openRunCounts, 0);
		// The six loops scan each of the 15 rows, the 15 columns and the 29 diagonals in each
		// direction exactly once; the start ranges keep the corner diagonals from being counted
		// twice.
		for (int r = 0; r < 15; ++r) {
			scanLine(0, r, 1, 0, player);
		}

		for (int r = 0; r < 15; ++r) {
			scanLine(r, 0, 0, 1, player);
		}

		for (int r = 0; r < 14; ++r) {
			scanLine(r, 0, -1, 1, player);
		}

		for (int r = 14; r >= 0; --r) {
			scanLine(14, r, -1, 1, player);
		}

		for (int r = 0; r < 15; ++r) {
			scanLine(r, 0, 1, 1, player);
		}

		for (int r = 13; r >= 0; --r) {
			scanLine(r, 14, -1, -1, player);
		}

		// The base score is the same for every candidate in this pass. It lifts candidates above
		// the unscored zeros without changing their order.
		int baseScore = sumBaseScore();
		markInfluence();

		for (int r = 0; r < 15; ++r) {
			for (int col = 0; col < 15; ++col) {
				if (this.influenceMap[r][col] == 1 && this.boardState[r][col] == -1) {
					int before = scoreCell(r, col, player);
					// The candidate stone is written in and set back to -1 before the next cell,
					// so the board is unchanged after the pass.
					this.boardState[r][col] = player;
					int after = scoreCell(r, col, player);
					this.boardState[r][col] = -1;
					// Example with normal weights: own runs of 2 and 1 on either side, both ending
					// on empty cells, give before 15 + 1 = 16 on that axis. After, they join into
					// an open run of 4 worth 1000, adding 984.
					scores[r][col] = baseScore - before + after;
				}
			}
		}
	}

	/**
	 * This method scans the straight line in certain direction and count all
	 * chesses how many are connected by 3 kinds: both side closed by opponent
	 * chess, one side closed by opponent chess and both sides open.
	 * 
	 * @param row
	 *            the start point of scanning
	 * @param col
	 *            the start point of scanning
	 * @param dr
	 *            direction index of row
	 * @param dc
	 *            direction index of col
	 * @param player
	 *            the value of the player
	 */
	private void scanLine(int row, int col, int dr, int dc, int player) {
		// prevEmpty starts at 0, so the board edge counts as a closed end, like an opponent stone.
		int prevEmpty = 0;
		int run = 0;
		while (row >= 0 && row <= 14 && col >= 0 && col <= 14) {
			if (this.boardState[row][col] == -1) {
				// An empty cell closes the current run, and if the run also began after an empty
				// cell, both of its ends are empty. Zero-length runs are tallied too, but every
				// table weights length 0 as 0.
				if (prevEmpty == 1) {
					++this.bothBlockedCounts[run];
				} else {
					++this.oneBlockedCounts[run];
				}
				run = 0;
				prevEmpty = 1;
			} else if (this.boardState[row][col] == player) {
				++run;
			} else {
				// An opponent stone closes the run with at most one empty end, and the next run
				// starts closed.
				if (prevEmpty == 1) {
					++this.oneBlockedCounts[run];
				} else {
					++this.openRunCounts[run];
				}
				prevEmpty = 0;
				run = 0;
			}
			row += dr;
			col += dc;
		}

		if (prevEmpty == 1) {
			++this.oneBlockedCounts[run];
		} else {
			++this.openRunCounts[run];
		}
	}

	private int sumBaseScore() {
		int score = 0;
		for (int k = 0; k < 10; ++k) {
			// Example with normal weights: one run of 3 with both ends empty and one run of 4 with
			// one empty end give 100 + 20 = 120.
			score += this.bothBlockedCounts[k] * this.activeWeights[0][k]
					+ this.oneBlockedCounts[k] * this.activeWeights[1][k]
					+ this.openRunCounts[k] * this.activeWeights[2][k];
		}

		return score;
	}

	/**
	 * Marks the eight neighbours of every stone, clipped at the edges by markCell. A stone's own
	 * cell may be marked by a neighbour, but scoreCells skips occupied cells.
	 */
	private void markInfluence() {
		Utils.fill2DArray(this.influenceMap, 0);
		int length = this.influenceMap.length;
		for (int row = 0; row < length; ++row) {
			for (int col = 0; col < length; ++col) {
				if (this.boardState[row][col] != -1) {
					markCell(row - 1, col - 1, 1);
					markCell(row - 1, col, 1);
					markCell(row - 1, col + 1, 1);
					markCell(row, col - 1, 1);
					markCell(row, col + 1, 1);
					markCell(row + 1, col - 1, 1);
					markCell(row + 1, col, 1);
					markCell(row + 1, col + 1, 1);
				}
			}
		}
	}

	private void markCell(int row, int col, int value) {
		if (row >= 0 && col >= 0 && row < 15 && col < 15) {
			this.influenceMap[row][col] = value;
		}

	}

	private int scoreCell(int row, int col, int player) {
		int score = 0;
		// Each axis resets the per-side counters, then walks both ways from the cell and scores
		// the pair before the next axis reuses them.
		resetRunCounters();
		walkLine(row, col, -1, 0, player, 0);
		walkLine(row, col, 1, 0, player, 1);
		score += combineRun(row, col, player);
		resetRunCounters();
		walkLine(row, col, 0, -1, player, 0);
		walkLine(row, col, 0, 1, player, 1);
		score += combineRun(row, col, player);
		resetRunCounters();
		walkLine(row, col, -1, 1, player, 0);
		walkLine(row, col, 1, -1, player, 1);
		score += combineRun(row, col, player);
		resetRunCounters();
		walkLine(row, col, -1, -1, player, 0);
		walkLine(row, col, 1, 1, player, 1);
		score += combineRun(row, col, player);
		return score;
	}

	private void walkLine(int row, int col, int dr, int dc, int player, int dir) {
		int walkRow = row;
		int walkCol = col;

		while (true) {
			walkRow += dr;
			walkCol += dc;
			// The walk stops at the first cell that is not the player's. openEndFlags ends as 1
			// only if that cell is empty, and as 0 for an opponent stone or the edge.
			if (walkRow >= 0 && walkRow <= 14 && walkCol >= 0 && walkCol <= 14) {
				if (this.boardState[walkRow][walkCol] == player) {
					++this.ownRunLength[dir];
				} else {
					if (this.boardState[walkRow][walkCol] == -1) {
						this.openEndFlags[dir] = 1;
					} else {
						this.openEndFlags[dir] = 0;
					}
					return;
				}
			} else {
				this.openEndFlags[dir] = 0;
				return;
			}
		}
	}

	/** Scores the runs found by walkLine on both sides of the cell. */
	private int combineRun(int row, int col, int player) {
		int result = 0;
		int runA = this.ownRunLength[0];
		int runB = this.ownRunLength[1];
		int openA = this.openEndFlags[0];
		int openB = this.openEndFlags[1];
		int value;
		// On an empty cell, each side is scored as its own run, since the cell itself is one empty
		// end: row 0 when the far end is empty, row 1 when not.
		if (this.boardState[row][col] == -1) {
			if (openA > 0) {
				value = this.activeWeights[0][runA];
			} else {
				value = this.activeWeights[1][runA];
			}

			if (openB > 0) {
				value += this.activeWeights[0][runB];
			} else {
				value += this.activeWeights[1][runB];
			}
		} else if (this.boardState[row][col] == player) {
			// With the player's stone on the cell, both sides join into one run through it, scored
			// by how many of its ends are empty.
			int total = runA + runB + 1;
			if (openA > 0 && openB > 0) {
				value = this.activeWeights[0][total];
			} else if (openA > 0 || openB > 0) {
				value = this.activeWeights[1][total];
			} else {
				value = this.activeWeights[2][total];
			}
		} else if (openA > 0 && openB > 0) {
			value = this.activeWeights[1][runA] + this.activeWeights[1][runB];
		} else {
			if (openA > 0) {
				value = this.activeWeights[1][runA];
			} else {
				value = this.activeWeights[2][runA];
			}

			if (openB > 0) {
				value += this.activeWeights[1][runB];
			} else {
				value += this.activeWeights[2][runB];
			}
		}
		return value;
	}
}
