/*
 * Wraps MIDP RecordStore access in one-call helpers. Each helper opens the named store, does one
 * operation, closes the store and reports failure through its return value (false, -1 or an empty
 * string) rather than an exception. Records hold strings encoded either with the platform default
 * (iType 1) or with Big5 (any other iType). A record must be read with the same iType it was
 * written with.
 */
package PriveVik;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

import javax.microedition.rms.RecordStore;

public class PresistentStorage {
	
	
    RecordStore rs;
    
    	
    /**
     * Passing true creates the store if it is absent, so this also returns true when the store
     * already exists.
     */
    public boolean CreateNewRecordStore(String sRecordStoreName){
        try{
            rs = RecordStore.openRecordStore(sRecordStoreName, true);
            rs.closeRecordStore();
            return true;
        } catch(Exception e){
            return false;
        }
    }
    
    /**
     * Passing false means a missing store throws, and that exception turns into false, as does any
     * other failure.
     */
    public boolean IsRecordStoreExist(String sRecordStoreName){
        try{
            rs = RecordStore.openRecordStore(sRecordStoreName, false);
            rs.closeRecordStore();
            return true;
        } catch(Exception e){
            return false;
        }
    }
    
    /**
     * Returns the ID that RecordStore assigns to the new record, or -1 if the store does not exist
     * or the write fails.
     */
    public int AddRecord(String sRecordStoreName, String sValue, int iType){
        try{
            rs = RecordStore.openRecordStore(sRecordStoreName, false);
            byte byteAryTmp[];
            if (iType==1){  //default encoding
                byteAryTmp=sValue.getBytes();
            } else { //Big5

                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                // If the platform lacks the Big5 encoding, the exception is caught and the method
                // returns -1.
                OutputStreamWriter osw = new OutputStreamWriter( bos ,"Big5");
                
                osw.write( sValue );
                
                // The writer may buffer characters, so flushing first makes sure toByteArray()
                // holds the whole string.
                osw.flush();
                byteAryTmp= bos.toByteArray();
                osw.close(); 
                bos.close();        	
            }
            int iID = rs.addRecord( byteAryTmp, 0, byteAryTmp.length );
            rs.closeRecordStore();
            return iID;
        } catch(Exception e){
            return -1;
        }
    }
    
    
    /**
     * Overwrites the existing record iID in place. A missing store or an unknown ID gives false.
     */
    public boolean SetRecord(String sRecordStoreName, String sValue, int iID, int iType){
        try{
            rs = RecordStore.openRecordStore(sRecordStoreName, false);
            byte byteAryTmp[];
            if (iType==1){  //default encoding
                byteAryTmp=sValue.getBytes();
            } else { //Big5

                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                OutputStreamWriter osw = new OutputStreamWriter( bos ,"Big5");

                osw.write( sValue );

                osw.flush();
                byteAryTmp= bos.toByteArray();
                osw.close(); 
                bos.close();        	
            }
            rs.setRecord(iID, byteAryTmp, 0, byteAryTmp.length);
            rs.closeRecordStore();
            return true;
        } catch(Exception e){
            return false;
        }
    }
    
    
    public boolean DeleteRecord(String sRecordStoreName, int iID){
        try{
            rs = RecordStore.openRecordStore(sRecordStoreName, false);
            rs.deleteRecord(iID);
            rs.closeRecordStore();
            return true;
        } catch(Exception e){
            return false;
        }
    }
    
    /**
     * Returns 0 for an existing empty store, so -1 stands only for a failure to open it.
     */
    public int GetNumRecord(String sRecordStoreName){
        try{
            rs = RecordStore.openRecordStore(sRecordStoreName, false);
            int iTmp = rs.getNumRecords();
            rs.closeRecordStore();
            return iTmp;
        } catch(Exception e){
            return -1;
        }
    }
    
    
    /**
     * Reads the whole record at its stored size and decodes it; any failure, including an unknown
     * ID, yields "".
     */
    public String ReadRecord(String sRecordStoreName, int iID, int iType){
        try{
            rs = RecordStore.openRecordStore(sRecordStoreName, false);
            byte[] retrieved = new byte[rs.getRecordSize(iID)];
            String sResult="";
            // The decode buffer starts at 1024 chars and doubles whenever it fills.
            char charAryTmp[] = new char[1024];
         
            rs.getRecord(iID, retrieved, 0);
            if (iType==1){  //default encoding
                sResult = new String(retrieved);
            } else { //Big5
                ByteArrayInputStream bis = new ByteArrayInputStream(retrieved);
                InputStreamReader isr = new InputStreamReader(bis,"Big5");
                int n = 0;
                int m = 0;
                // Each read fills the free space after m; once 1024 chars fill the buffer, it
                // grows to 2048 and the next read starts at index 1024.
                while ( (n = isr.read(charAryTmp, m, charAryTmp.length-m) ) != -1 	)
                {
                        m+=n;
                        // Growing as soon as the buffer is full keeps the requested length above
                        // zero, since a zero-length read returns 0 and never -1.
                        if (m == charAryTmp.length) {
                            char charAryGrow[] = new char[charAryTmp.length * 2];
                            System.arraycopy(charAryTmp, 0, charAryGrow, 0, m);
                            charAryTmp = charAryGrow;
                        }
                } 
                sResult = String.valueOf(charAryTmp, 0, m); 
                isr.close();
                bis.close();
            }
         
            rs.closeRecordStore();
            return sResult;
        } catch(Exception e){
            return "";
        }
    }
    
    /**
     * Errors here, such as a missing store, are swallowed.
     */
    public void DeleteRecordStore(String sRecordStoreName){
        try{
            RecordStore.deleteRecordStore(sRecordStoreName);
        } catch(Exception e){
        }
    }

}
