/*
 * Holds 16 option ints that persist as record 1 of the "settings" store, plus in-memory flags,
 * screen state, a menu choice and a menu counter. Streams are buffered in memory: openInput reads
 * record 1 at once, and openOutput collects bytes that only closeStream writes to the store.
 * Callers open one stream, use it, then call closeStream. With both an output and an input open,
 * closeStream handles the output.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

// The engine's settings: menu options and flags kept in RMS "settings", the screen state,
// the menu choice and RMS record streams (an output stream is committed by closeStream).
public class GameSettings {
    public boolean fullRedraw;
    public boolean dirty;
    public int counter;
    public boolean firstRun;
    /**
     * Only options are saved. The flags are kept in memory only.
     */
    private int[] options = new int[16];
    private int[] flags = new int[16];
    private int state;
    private int choice;
    private String streamName;
    private DataInputStream input;
    private ByteArrayOutputStream bytes;
    private DataOutputStream output;

    /**
     * Any failure, such as a store that does not exist yet, marks the first run. Options read
     * before the failure keep their new values.
     */
    public void load() {
        try {
            DataInputStream in = openInput("settings");
            for (int i = 0; i < options.length; i++) {
                options[i] = in.readInt();
            }
            closeStream();
            firstRun = false;
        } catch (Exception e) {
            firstRun = true;
        }
    }

    private void save() {
        try {
            DataOutputStream out = openOutput("settings");
            for (int i = 0; i < options.length; i++) {
                out.writeInt(options[i]);
            }
            closeStream();
        } catch (Exception e) {
        }
    }

    public int read(int option) {
        return options[option];
    }

    /**
     * Each write saves all 16 options at once.
     */
    public void write(int option, int value) {
        options[option] = value;
        save();
    }

    public void setFlag(int flag, int value) {
        flags[flag] = value;
    }

    public void setState(int state) {
        this.state = state;
    }

    public int getState() {
        return state;
    }

    // the menu item that sent the player to the game screen
    public void choose(int choice) {
        this.choice = choice;
    }

    /**
     * This returns the choice stored by choose, not the state set by setState.
     */
    public int currentState() {
        return choice;
    }

    public DataInputStream openInput(String name) throws Exception {
        // With false, a store that does not exist throws instead of being created.
        RecordStore rs = RecordStore.openRecordStore(name, false);
        try {
            byte[] data = rs.getRecord(1);
            input = new DataInputStream(new ByteArrayInputStream(data));
        } finally {
            rs.closeRecordStore();
        }
        return input;
    }

    public DataOutputStream openOutput(String name) {
        streamName = name;
        bytes = new ByteArrayOutputStream();
        output = new DataOutputStream(bytes);
        return output;
    }

    public void closeStream() throws Exception {
        if (output != null) {
            byte[] data = bytes.toByteArray();
            String name = streamName;
            // The fields are cleared before the store is touched, so a failed write still leaves
            // no output stream pending.
            output = null;
            bytes = null;
            RecordStore rs = RecordStore.openRecordStore(name, true);
            try {
                // A new store gets record 1 added. Otherwise record 1 is replaced.
                if (rs.getNumRecords() == 0) {
                    rs.addRecord(data, 0, data.length);
                } else {
                    rs.setRecord(1, data, 0, data.length);
                }
            } finally {
                rs.closeRecordStore();
            }
        } else if (input != null) {
            input.close();
            input = null;
        }
    }
}
