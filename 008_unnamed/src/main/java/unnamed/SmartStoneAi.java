package unnamed;

/**
 * AI that plays the centre first and then picks moves by the StoneAi scores.
 */
public class SmartStoneAi extends StoneAi {

	private int[][] cachedStones;

	public void setGame(AbstractBoard game) {
		super.setGame(game);
		// The board must be a GomokuScreen, or this cast throws.
		cachedStones = ((GomokuScreen) game).getMoves();
	}

	public void reset() {
		cachedStones = null;
		super.reset();
	}

	/**
	 * This method will select the best points for the player to set a move.
	 */
	public int[] getValues() {
		int moveCount = game.getMoveCount();
		if (moveCount == 0) {
			// On an empty board the AI plays the centre of the 15x15 board and skips scoring.
			bestMove[0] = 7;
			bestMove[1] = 7;
			return bestMove;
		} else if (moveCount == 1) {
			// state is the side scored for attack and active the side scored for defence. Moves 1
			// and 2 set them, and later moves keep them.
			state = 1;
			active = 0;
		} else if (moveCount == 2) {
			state = 0;
			active = 1;
		}

		findBestMove();
		if ((moveCount < 7) && (moveCount != 3) && (moveCount != 4) && (moveCount != 5)) {
			if ((moveCount == 1) && (bestMove[0] >= 6) && (bestMove[0] <= 8) && (bestMove[1] >= 6) && (bestMove[1] <= 8))
				return bestMove;
			if ((moveCount == 2) && (bestMove[0] >= 5) && (bestMove[0] <= 9) && (bestMove[1] >= 5) && (bestMove[1] <= 9))
				return bestMove;
			if (moveCount == 6) {
				// On move 6 one of the first two cached stones is chosen at random and replaces
				// the scored move.
				if (Math.abs(this.random.nextInt()) % 2 == 0) {
					bestMove[0] = cachedStones[1][0];
					bestMove[1] = cachedStones[1][1];
				} else {
					bestMove[0] = cachedStones[0][0];
					bestMove[1] = cachedStones[0][1];
				}
				return bestMove;
			}
		}

		return bestMove;
	}

	/** @return 0 or 1 at random. */
	public int pickSide() {
		if (Math.abs(this.random.nextInt()) % 2 == 0) {
			return 0;
		}
		return 1;
	}
}
