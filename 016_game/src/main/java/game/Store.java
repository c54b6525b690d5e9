package game;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

//====================================================================================================================================================
// ##                                                                                    Store
//====================================================================================================================================================
//  RMS support Class: named records of text fields in one record store, and the hiscores (one per track)
//  A record is the UTF key, the number of fields, then each UTF field.
//----------------------------------------------------------------------------------------------------------------------------------------------------

public class Store {

	private static final int TRACKS = 9;

	private String name;

	int iHiscoreScore[] = new int[TRACKS];
	String sHiscorePseudo[] = new String[TRACKS];

	public Store(String storeName) {
		name = storeName;
		for (int i = 0; i < TRACKS; i++) {
			iHiscoreScore[i] = 0;
			sHiscorePseudo[i] = "NONE";
		}
	}

	//the fields of the record saved under key, null if there is none
	public String[] getRecord(String key) {
		// Opens, reads and closes the store on every call. A missing key or any read error gives
		// null.
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore(name, true);
			int id = findRecord(rs, key);
			if (id < 0) return null;
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(id)));
			// Skips the key, which findRecord already matched.
			in.readUTF();
			String tab[] = new String[in.readShort()];
			for (int i = 0; i < tab.length; i++) tab[i] = in.readUTF();
			return tab;
		} catch (Exception e) {
			System.out.println("ERROR: lecture record " + key + ": " + e);
			return null;
		} finally {
			close(rs);
		}
	}

	public void saveRecord(String key, String value) {
		saveRecord(key, new String[] {value});
	}

	//creates or replaces the record saved under key
	void saveRecord(String key, String[] fields) {
		RecordStore rs = null;
		try {
			// The record is encoded before the store is opened, with the key first, where
			// findRecord reads it.
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeUTF(key);
			out.writeShort(fields.length);
			for (int i = 0; i < fields.length; i++) out.writeUTF(fields[i]);
			byte data[] = bytes.toByteArray();

			rs = RecordStore.openRecordStore(name, true);
			int id = findRecord(rs, key);
			// An unsaved key is added and a saved one is overwritten in place, so each key has
			// exactly one record.
			if (id < 0) rs.addRecord(data, 0, data.length);
			else rs.setRecord(id, data, 0, data.length);
		} catch (Exception e) {
			System.out.println("ERROR: sauvegarde record " + key + ": " + e);
		} finally {
			close(rs);
		}
	}

	//reads the hiscore of each track; a track with none keeps score 0
	public void loadHiscores() {
		for (int i = 0; i < TRACKS; i++) {
			String tab[] = getRecord("hiscore" + i);
			if (tab != null) {
				// A hiscore record holds the score as text, then the pseudo.
				iHiscoreScore[i] = Integer.parseInt(tab[0]);
				sHiscorePseudo[i] = tab[1];
			}
		}
	}

	public void saveHiscores() {
		for (int i = 0; i < TRACKS; i++) {
			// Example: 696 by "ACD" on track 0 is saved under "hiscore0" as {"696", "ACD"}.
			saveRecord("hiscore" + i, new String[] {"" + iHiscoreScore[i], sHiscorePseudo[i]});
		}
	}

	private int findRecord(RecordStore rs, String key) throws Exception {
		// Record ids start at 1. Deleted ids below getNextRecordID throw and are skipped, and each
		// lookup reads every record up to the match.
		for (int id = 1; id < rs.getNextRecordID(); id++) {
			try {
				DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(id)));
				if (in.readUTF().equals(key)) return id;
			} catch (javax.microedition.rms.InvalidRecordIDException e) {
				//deleted record
			}
		}
		return -1;
	}

	/**
	 * Close errors are ignored, so they never replace the result of the read or write.
	 */
	private void close(RecordStore rs) {
		try {
			if (rs != null) rs.closeRecordStore();
		} catch (Exception e) {
		}
	}
}
