/*
 * Gives cell (7,7) for the very first move and otherwise delegates to findBestMove.
 */
package unnamed;

public class InitialPositionProvider extends StoneAi {

    public int[] getValues() {
        if (game.getMoveCount() == 0) {
            bestMove[0] = 7;
            bestMove[1] = 7;
            return bestMove;
        }
        return findBestMove();
    }
}
