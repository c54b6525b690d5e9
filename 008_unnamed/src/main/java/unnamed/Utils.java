/*
 * Static helpers shared across the game: one Timer for animations, MIDI loading and playback, text
 * and language file loading, record-store saving and loading through a DataOutputStream and
 * DataInputStream pair, string splitting and array filling. Saving runs startWriting, the write
 * methods, then saveRecord; loading runs readRecord, the read methods in the same order, then
 * closeReader. Errors are mostly caught and turned into false, null or a silent return.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Timer;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

public class Utils {
  /**
   * One timer thread runs every scheduled animation task.
   */
  public static Timer timer = new Timer();
  public static int languageIndex = 0;
  /**
   * 0 allows playback; loadMidi does nothing in mode 1.
   */
  public static int soundMode = 0;
  public static int volume = 0;
  public static int counter = 0;
  public static boolean midiSupported;
  public static String[] textLines;
  public static String[] textParts;
  public static DataOutputStream recordOut;
  public static DataInputStream recordIn;
  public static ByteArrayOutputStream recordBuffer;
  
  private static Player[] midiPlayers;
  private static Player currentMidi = null;
  private static byte[][] midiData;
  private static ByteArrayInputStream[] midiStreams;
  
  public static final String[] midiPaths = {
    "/pick.mid"
  };
  
  public static final int[] midiSizes = {
    46
  };
  
  public static String[] languageNames;
  public static String[] languageValues;
  
  public static byte[] recordData = null;
  public static boolean midiLoaded;
  
  /**
   * Reads each sound into a byte array of the size listed in midiSizes and builds a Player for it;
   * midiLoaded becomes true only after every sound loads, so after a failure a later call tries
   * again.
   */
  public static void loadMidi() {
    if (midiLoaded || soundMode == 1) {
      return;
    }
    midiSupported = isContentTypeSupported("audio/midi");
    if (midiSupported == false) {
      return;
    }
    int soundCount = midiPaths.length;
    midiStreams = new ByteArrayInputStream[soundCount];
    midiPlayers = new Player[soundCount];
    midiData = new byte[soundCount][];
      
    int i;
    InputStream reader;
    try {
      for (i = 0; i < soundCount; i++) {
        reader = Utils.class.getResourceAsStream(midiPaths[i]);
        midiData[i] = new byte[midiSizes[i]];
        reader.read(midiData[i]);
        midiStreams[i] = new ByteArrayInputStream(midiData[i]);
        midiPlayers[i] = Manager.createPlayer(midiStreams[i],"audio/midi");
        reader.close();
      }
      midiLoaded = true;
    } catch (Exception ex) {
    }
  }
  
  /**
   * Stops the current sound first so only one plays; id indexes midiPaths.
   */
  public static void playMidi(int id) {
    try {
      if (soundMode == 0 && midiSupported) {
        stopMidi();
        currentMidi = midiPlayers[id];
        currentMidi.start();
      }
    } catch (Exception ex) {
    }
  }
  
  public static void stopMidi() {
    try {
      if (soundMode == 0 && midiSupported) {
        if (currentMidi != null) {
          currentMidi.stop();
        }
      }
    } catch (Exception ex) {
    }
  }
  
  public static boolean isContentTypeSupported(String fileType) {
    boolean supported = false;
    // The null protocol asks for the content types of every protocol.
    String[] contentTypes = Manager.getSupportedContentTypes(null);
    for(int i = 0; i < contentTypes.length; i++) {
      if (contentTypes[i].compareTo(fileType) == 0) {
        supported = true;
        break;
      }
    }
    return supported;
  }
  
  /**
   * Opens an existing store without creating it, takes record 1 and wraps it in recordIn for
   * readIntArray and read2DArray; the store can close at once because recordData already holds the
   * bytes. Returns false for a missing store or record or an empty record.
   */
  public static boolean readRecord(String storeName) {
    RecordStore store = null;
    try {
      store = RecordStore.openRecordStore(storeName,false);
    } catch (Exception ex) {}
    if (store == null) {
      recordData = null;
      return false;
    }
    try {
      recordData = store.getRecord(1);
      if (recordData == null) {
        store.closeRecordStore();
        return false;
      }
      ByteArrayInputStream recordBuffer = new ByteArrayInputStream(recordData);
      recordIn = new DataInputStream(recordBuffer);
      
      closeStore(store);
    } catch (Exception ex) {
      closeStore(store);
      return false;
    }
    // An empty record leaves recordData set but reports failure.
    if (recordData.length == 0) {
      return false;
    }
    return true;
  }
  
  /**
   * Writes the bytes gathered since startWriting into record 1, creating the store and its first
   * record when none exists; without startWriting recordBuffer is null and the call returns false.
   */
  public static boolean saveRecord(String storeName) {
    RecordStore store = null;
    try {
      byte[] startData = recordBuffer.toByteArray();
      try {
        store = RecordStore.openRecordStore(storeName, false);
      } catch (Exception ex) {}
      if (store == null) {
        // The first record added to a new store gets id 1, the id every other method here uses.
        store = RecordStore.openRecordStore(storeName, true);
        store.addRecord(startData, 0, startData.length);
      } else {
        store.setRecord(1, startData, 0, startData.length);
      }
    } catch (Exception e) {
      closeStore(store);
      return false;
    }
    
    if (store == null) {
      return false;
    }
    
    closeStore(store);
    return true;
  }
  
  private static void closeStore(RecordStore store) {
    try {
      if (store != null) {
        store.closeRecordStore();
      }
    } catch (Exception e) {}
  }
  
  /**
   * Must run before the write methods; each call discards anything written before.
   */
  public static void startWriting() {
    recordBuffer = new ByteArrayOutputStream();
    recordOut = new DataOutputStream(recordBuffer);
  }
  
  /**
   * Format: length, then each element, all as 4-byte ints; readIntArray reads it back.
   */
  public static boolean writeIntArray(int[] array) {
    int length = array.length;
    try {
      recordOut.writeInt(length);
      for (int i = 0; i < length; i++) {
        recordOut.writeInt(array[i]);
      }
    } catch (Exception ex) {
      return false;
    }
    return true;
  }
  
  /**
   * Format: outer length, length of row 0, then every row in order, each row taken to be as long
   * as row 0.
   */
  public static boolean write2DArray(int[][] array) {
    int depth = array.length;
    int height = array[0].length;
    try {
      recordOut.writeInt(depth);
      recordOut.writeInt(height);
      for (int i = 0; i < depth; i++) {
        for (int j = 0; j < height; j++) {
          recordOut.writeInt(array[i][j]);
        }
      }
    } catch (Exception ex) {
      return false;
    }
    return true;
  }
  
  /**
   * Overwrites record 1 with a single zero byte, which hasRecordData treats as no saved data since
   * it needs more than one byte.
   */
  public static boolean markRecordStore(String storeName) {
    RecordStore store = null;
    
    try {
      store = RecordStore.openRecordStore(storeName, false);
    } catch (Exception ex) {
    }
    if (store == null) {
      return false;
    }
    
    boolean result = false;
    try {
      store.setRecord(1, new byte[1], 0, 1);
      closeStore(store);
      result = true;
    } catch (Exception ex) {
      closeStore(store);
    }
    return result;
  }
  
  public static boolean hasRecordData() {
    if (recordData == null || recordData.length <= 1) {
      return false;
    }
    return true;
  }
  
  /**
   * Returns null on any read failure, including a null recordIn.
   */
  public static int[] readIntArray() {
    int[] result = null;
    try {
      int length = recordIn.readInt();
      result = new int[length];
      for (int i = 0; i < length; i++) {
        result[i] = recordIn.readInt();
      }
    } catch (Exception ex) {
      result = null;
    }
    return result;
  }
  
  public static void loadTexts() {
    StringBuffer text = new StringBuffer(1024);
    try {
      InputStreamReader r = new InputStreamReader(Utils.class.getResourceAsStream(languageValues[languageIndex]), "UTF-8");
      char[] chars = new char[1024];
      int num;
      while ((num = r.read(chars, 0, chars.length)) != -1) {
        text.append(chars, 0, num);
      }
      r.close();
      textLines = split(text.toString(), "\r");
      textParts = split(textLines[35], "\\n");
    } catch (Exception ex) {
    }
  }
  
  // file format: one "name,filename" entry per line
  public static void loadLanguage() {
    StringBuffer text = new StringBuffer(100);
    try {
      InputStreamReader r = new InputStreamReader(Utils.class.getResourceAsStream("/language.dat"), "UTF-8");
      char[] chars = new char[1024];
      int num;
      while ((num = r.read(chars, 0, chars.length)) != -1) {
        text.append(chars, 0, num);
      }
      r.close();
      
      // Trimming keeps a trailing line break from adding an empty entry; each line splits on its
      // comma into a display name and the resource path loadTexts opens.
      String[] lines = split(text.toString().trim(), "\r");
      languageNames = new String[lines.length];
      languageValues = new String[lines.length];
      for (int i = 0; i < lines.length; i++) {
        String[] parts = split(lines[i], ",");
        languageNames[i] = parts[0];
        languageValues[i] = parts[1];
      }
      
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }
  
  /**
   * Reads the layout write2DArray writes; returns null if the sizes cannot be read, or a partly
   * filled array if reading fails later.
   */
  public static int[][] read2DArray() {
    int[][] result = null;
    try {
      int depth = recordIn.readInt();
      int height = recordIn.readInt();
      result = new int[depth][height];
      for (int i = 0; i < depth; i++) {
        for (int j = 0; j < height; j++) {
          result[i][j] = recordIn.readInt();
        }
      }
    } catch (Exception ex) {}
    return result;
  }
  
  /**
   * Counts the pieces first, then cuts them: split("a,b,", ",") gives ["a","b"] because a trailing
   * delimiter adds no empty piece, while split("a,,b", ",") gives ["a","","b"]; an empty source
   * gives an empty array.
   */
  public static String[] split(String source, String delimiter) {
    String[] result;
    int count = 0;
    int start = 0;
    int end = 0;
    // Count delimiters
    int dlen = delimiter.length();
    while ((end = source.indexOf(delimiter, start)) >= 0) {
      count++;
      start = end + dlen;
    }
    if (start < source.length()) {
      count++;
    }
    // Create array
    result = new String[count];
    // Split string
    start = 0;
    for (int i = 0; i < count; i++) {
      end = source.indexOf(delimiter, start);
      // Last piece has no trailing delimiter
      if (i == count - 1 && end == -1) {
        result[i] = source.substring(start);
      } else {
        result[i] = source.substring(start,end);
      }
      start = end + dlen;
    }
    return result;
  }
  
  public static void fill2DArray(int[][] target, int fillValue) {
    for(int i = 0; i < target.length; i++) {
      for (int j = 0; j < target[i].length; j++) {
        target[i][j] = fillValue;
      }
    }
  }
  
  public static void fillArray(int[] target, int fillValue) {
    for(int i = 0; i < target.length; i++) {
      target[i] = fillValue;
    }
  }
  
  /**
   * Clearing recordData makes hasRecordData false once loading is done.
   */
  public static void closeReader() {
    try {
      recordData = null;
      if (recordIn != null) {
        recordIn.close();
        recordIn = null;
      }
    } catch (Exception ex) {}
  }
  
  /**
   * Drops the references to the players, sound data and text so they can be collected.
   */
  public static void releaseResources() {
    currentMidi = null;
    textLines = null;
    if (midiLoaded) {
      int i;
      for (i = 0; i < midiPlayers.length; i++) {
        midiPlayers[i] = null;
      }
      midiPlayers = null;
      for (i = 0; i < midiData.length; i++) {
        midiData[i] = null;
      }
      midiData = null;
      for (i = 0; i < midiStreams.length; i++) {
        midiStreams[i] = null;
      }
      midiStreams = null;
    }
  }
}
