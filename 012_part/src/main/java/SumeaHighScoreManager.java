import java.io.DataInputStream;
import java.io.DataOutputStream;

// High-score tables (one per slot pair of the game, 5 entries each, best first),
// kept in RMS "highscores".
public class SumeaHighScoreManager {
    static final int ENTRIES = 5;
    private int[][] tables;

    /**
     * All entries start at 0, and a missing or short "highscores" record leaves the unread ones at
     * 0. Tables are read in the same table-then-entry order that pick writes them.
     */
    public SumeaHighScoreManager() {
        tables = new int[GameMIDlet.getInstance().getSlotPairs().length][ENTRIES];
        try {
            DataInputStream in = GameMIDlet.store.openInput("highscores");
            for (int t = 0; t < tables.length; t++) {
                for (int i = 0; i < ENTRIES; i++) {
                    tables[t][i] = in.readInt();
                }
            }
            GameMIDlet.store.closeStream();
        } catch (Exception e) {
        }
    }

    // enters values[0] into the table; returns its rank 1..5, or 6 when it is not on the list
    public int pick(int table, int[] values) {
        int[] scores = tables[table];
        int rank = 0;
        // A score equal to an entry ranks below it. Example: with {500,400,300,200,100}, 350 gets
        // rank 3 and 100 drops off the list; a new 100 gets 6.
        while (rank < ENTRIES && scores[rank] >= values[0]) {
            rank++;
        }
        if (rank == ENTRIES) {
            return ENTRIES + 1;
        }
        System.arraycopy(scores, rank, scores, rank + 1, ENTRIES - 1 - rank);
        scores[rank] = values[0];
        try {
            DataOutputStream out = GameMIDlet.store.openOutput("highscores");
            for (int t = 0; t < tables.length; t++) {
                for (int i = 0; i < ENTRIES; i++) {
                    out.writeInt(tables[t][i]);
                }
            }
            GameMIDlet.store.closeStream();
        } catch (Exception e) {
        }
        return rank + 1;
    }

    /**
     * rank here counts from 0 (0..4), unlike the 1-based result of pick.
     */
    public int get(int table, int rank) {
        return tables[table][rank];
    }
}
