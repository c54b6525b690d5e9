package unnamed;

import com.melderio.formula.Formula;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

/**
 * Fixed-size best-score tables, kept in one record store record together with Formula's global
 * state.
 */
public final class HighScores {

    // -------------------------------------------------------------------------
    // Constants

    // Each row is an "Entry".
    
    private static final class Entry {
        public String name;  // "---" for an empty row
        public int score; // score or time (integer)
        
        Entry() {
            name = "---";
        }
    } // Entry

    // Number of rows per table
    public static final int[] ROWS_PER_TABLE = {
        5, 5, 5, 5,4
    };
    // If lower is better, set true here for that score table.  Used for lap times.
    public static final boolean [] lowerIsBetter = { 
        true,  true,  true, true, false
    };
    // Time format, or not
    public static final boolean [] timeFormatted = {
        true,  true,  true, true, false };

    // -------------------------------------------------------------------------
    // Variables

    // Index is the table, then the row; each value holds name and score.
    private Entry[][] entries = new Entry[5][];
    
    private String[][] displayRows;  // display strings of the last queried table

    // -------------------------------------------------------------------------
    // Functions

    /** Creates the tables and resets them. */
    public HighScores () {
        for ( int i=0; i<entries.length; i++ ) {
            entries[i] = new Entry[ROWS_PER_TABLE[i]];
            for ( int j=0; j<ROWS_PER_TABLE[i]; j++ ) {
                entries[i][j]  = new Entry();
            }
        }
        // Fills every row with a placeholder that any real result beats.
        for ( int i=0; i<5; i++ ) {
            resetTable(i);
        }
    }

    /** How many rows we have.
        @return Count of rows  */
    public final int getRowCount(int tableID) {
        return entries[ tableID ].length;
    }

    /** Negative if newRecord is better than the row at index (negative index counts from the end) */
    public final int scoreDelta( int newRecord, int tableID, int index ) {
        // Wraps a negative index; e.g. length 5, index -1 gives (5 - 1) % 5 = 4, the last row.
        index = ( entries[tableID].length + index ) % entries[tableID].length;
        // If lower is better, smaller score yields an improvement
        if (lowerIsBetter[tableID]) {
            // e.g. 61000 against 62000 gives -1000, an improvement. Equal scores give 0, which is
            // not an improvement.
            return newRecord - entries[tableID][index].score;
        } else {
            return entries[tableID][index].score - newRecord;
        }
    } // scoreDelta

    public final void resetTable(int tableID) {
        Entry[] rows = entries[ tableID ];
        for ( int i=0; i<rows.length; i++ ) {
            Entry entry = rows[i];
                entry.name = "---";
            if (lowerIsBetter[tableID]) {
                // Max time
                entry.score = 5999990;
                
            } else {
                // no descending values for score
                entry.score =  -1;
            }
        }
    } // resetTable

    /** Insert a record into the table if it's better than the last row.
        The last row will be overwritten and the table resorted.
        @return True if inserted  */
    public final boolean insertScore(int tableID, String name, int time) {
        boolean somethingChanged = false;

        // The new score must be strictly better than the last row, so a tie is rejected.
        if ( scoreDelta(time,tableID,-1) < 0 ) {
            Entry entry = new Entry();
            entry.name = name;
            entry.score = time;
            Entry[] rows = entries[tableID];
            // overwrite the last row with the new entry, then sort
            rows[rows.length-1] = entry;
            // Exchange sort: rows[k] swaps with any later row that beats it, so the best row ends
            // first.
            for (int k=0; k<rows.length;k++) {
                for ( int i=k+1; i<rows.length; i++ ) {
                    if ( scoreDelta(rows[k].score,tableID, i) > 0 ) {
                        Entry temp = rows[k];
                        rows[k] = rows[i];
                        rows[i] = temp;
                    }
                }
            }
            somethingChanged = true;
        }
        return somethingChanged;
    } // insertScore

    /** Loads all tables from the record store if they were saved. */

    public final void load()
    {
        RecordStore rs = null;
        DataInputStream dis = null;
        ByteArrayInputStream bais;
        try {
            rs = RecordStore.openRecordStore("highscores", true);  // RW

            // All data is kept in a single record with ID 1.
            if ( rs.getNumRecords() != 1 ) {
                rs.closeRecordStore();
                rs = null;
                return;
            }

            byte data[] = rs.getRecord( 1 ); // record IDs are 1-based
            bais = new ByteArrayInputStream( data );
            dis = new DataInputStream( bais );
            // The read order must match save(): each table and row in order, name as UTF then
            // score as int, then Formula's state. If an exception occurs, rows read before it stay
            // replaced.
            for ( int i=0; i<entries.length; i++ ) {
                for (int j=0; j<entries[i].length; j++) {
                    Entry entry = new Entry();
                    entry.name = dis.readUTF();
                    entry.score = dis.readInt();
                    entries[i][j] = entry;
                }
            }
            
            // load the globals stored along with the high scores
            Formula.instance.loadState( dis );
            
            dis.close();
            dis = null;
            rs.closeRecordStore();
            rs = null;
        }
        catch ( Exception e ) {
            System.out.println( "Highscores load error: " + e );
            e.printStackTrace();
            try {
                if ( dis != null ) dis.close();
                if ( rs != null ) rs.closeRecordStore();
            }
            catch ( Exception exx ) {
                // ignore close errors
            }
        }
    } // load

    /** Writes the high scores to the record store. */

    public final void save() {
        try {
            // Serialize all tables.

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream( baos );

            for ( int i=0; i<entries.length; i++ ) {
                for (int j=0; j<entries[i].length; j++) {
                    Entry entry = entries[i][j];
                    dos.writeUTF( entry.name );
                    dos.writeInt( entry.score );
                }
            }

            Formula.instance.saveState( dos );

            byte data2[] = baos.toByteArray();    
            
            RecordStore rs = RecordStore.openRecordStore( "highscores", true );
            // A store without exactly one record is recreated so that the data becomes record 1,
            // the one load() reads.
            if ( rs.getNumRecords() != 1 ) {
                // Delete and recreate the store
                rs.closeRecordStore();
                RecordStore.deleteRecordStore("highscores");
                rs = RecordStore.openRecordStore( "highscores", true );
                rs.addRecord( data2, 0, data2.length );
            }
            else { 
                rs.setRecord( 1, data2, 0, data2.length );
            }
            rs.closeRecordStore();

            dos.close();
            baos.close();
        }
        catch ( Exception e ) {
            System.out.println( "Highscores save error: " + e );
            e.printStackTrace();
        }
    } // save

    /** Provides formatted strings for display of a table. You MUST sort
    the table beforehand, eg., calling insertScore()
    @param tableId The id of the table being queried.
    @return Rows of rank, name and score strings */
    public final String[][] getDisplayRows(int tableId) {
        
       int rows = ROWS_PER_TABLE[tableId];
       int temp = 0;
       // Row 0 starts a new rank unless its score is exactly -12345678.
       int prev = -12345678;
       // The array is reused when its size matches, so the result is overwritten by the next call.
       if ((displayRows == null) || (displayRows.length != rows)) {
            displayRows = new String[rows][];
       }
       // Add rank indices
       for ( int i=0; i<rows; i++ ) {
            int nowValue = entries[tableId][i].score;
            // Add rank only when the number changes, so ties share a rank
			if ( prev != nowValue ) {
               temp = i+1;
			}
			prev = nowValue;
            displayRows[i] = new String[3];
            displayRows[i][0] = temp + ". ";
        }
        // Add names, time values
        for ( int i=0; i<entries[tableId].length; i++ ) {
           displayRows[i][1] = entries[tableId][i].name;

           if (timeFormatted[tableId]) {
              displayRows[i][2] = Hud.formatTime(entries[tableId][i].score);
           } else {
              displayRows[i][2] = entries[tableId][i].score + "";
           }
        }

        // All three columns are filled above; this only reports a null.
        for ( int i=0; i<displayRows.length; i++ ) {
            for ( int j=0; j<displayRows[i].length; j++ ) {
                if (displayRows[i][j]==null) {
                    Log.log ( "NULL: m_strtab[" + i + "][" + j + "]" );
                }
            }
        }

        return displayRows;
    } // getDisplayRows
    
} // HighScores
