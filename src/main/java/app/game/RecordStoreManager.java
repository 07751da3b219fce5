/*
 * Stores byte arrays under short string keys in a single MIDP record store. open must run before
 * replace, save or load, and each lookup enumerates records with instance as the comparator. Every
 * lookup scans the records and compares their first 15 bytes with the key's bytes, so only a key's
 * first 15 bytes count and keys sharing them address the same record. Store failures, including
 * calls made before open, are caught: replace and save then return false and load returns null.
 */
package app.game;

import javax.microedition.rms.RecordComparator;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

// Each record holds a 15-byte zero-padded key followed by the stored data.
public final class RecordStoreManager implements RecordComparator {
   /**
    * Null while closed; open acts only when this is null, so repeated open calls reuse the same
    * handle.
    */
   private static RecordStore store;
   public static RecordStoreManager instance;

   /**
    * Registers this object as the shared comparator passed to every record enumeration.
    */
   public RecordStoreManager() {
      instance = this;
   }

   public static final void open() {
      try {
         if (store == null) {
            // The true flag creates the store if it does not exist yet.
            store = RecordStore.openRecordStore("mws", true);
            return;
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   /**
    * Errors while closing are ignored, and the handle is cleared regardless, so the next open
    * reopens the store.
    */
   public static final void close() {
      try {
         if (store != null) {
            store.closeRecordStore();
         }
      } catch (Exception e) {
      }

      store = null;
   }

   /**
    * Overwrites the data of the first matching record and returns true; unlike save it never adds
    * a record, returning false when no key matches.
    */
   public static final boolean replace(String key, byte[] data) {
      try {
         RecordEnumeration records = store.enumerateRecords(null, instance, false);
         byte[] keyBytes = key.getBytes();

         while(true) {
            if (!records.hasNextElement()) {
               records.destroy();
               return false;
            }
            int recordId = records.nextRecordId();
            byte[] record;
            // Records shorter than the 15-byte key area are skipped.
            if ((record = store.getRecord(recordId)).length < 15) {
               continue;
            }

            boolean matches = true;

            // Key bytes must match in order and every byte after them must be zero: key "hero"
            // matches only when bytes 4 to 14 are all 0.
            for(int i = 0; i < 15; ++i) {
               if (keyBytes.length <= i) {
                  if (record[i] != 0) {
                     matches = false;
                     break;
                  }
               } else if (keyBytes[i] != record[i]) {
                  matches = false;
                  break;
               }
            }

            if (matches) {
               byte[] newRecord = new byte[15 + data.length];
               // Keys over 15 bytes are cut to 15; shorter keys keep the new array's zero padding.
               System.arraycopy(keyBytes, 0, newRecord, 0, keyBytes.length > 15 ? 15 : keyBytes.length);
               System.arraycopy(data, 0, newRecord, 15, data.length);
               store.setRecord(recordId, newRecord, 0, newRecord.length);
               records.destroy();
               return true;
            }
         }
      } catch (Exception e) {
         e.printStackTrace();
         System.out.println("setRecord error");
         return false;
      }
   }

   /**
    * Updates the first matching record as replace does, or appends a new record when none matches,
    * so it returns true whenever the store calls succeed.
    */
   public static final boolean save(String key, byte[] data) {
      try {
         RecordEnumeration records = store.enumerateRecords(null, instance, false);
         byte[] keyBytes = key.getBytes();

         byte[] record;
         while(records.hasNextElement()) {
            int recordId;
            if ((record = store.getRecord(recordId = records.nextRecordId())).length < 15) {
               continue;
            }

            boolean matches = true;

            for(int i = 0; i < 15; ++i) {
               if (keyBytes.length <= i) {
                  if (record[i] != 0) {
                     matches = false;
                     break;
                  }
               } else if (keyBytes[i] != record[i]) {
                  matches = false;
                  break;
               }
            }

            if (matches) {
               byte[] newRecord = new byte[15 + data.length];
               System.arraycopy(keyBytes, 0, newRecord, 0, keyBytes.length > 15 ? 15 : keyBytes.length);
               System.arraycopy(data, 0, newRecord, 15, data.length);
               store.setRecord(recordId, newRecord, 0, newRecord.length);
               records.destroy();
               return true;
            }
         }

         records.destroy();
         record = new byte[15 + data.length];
         System.arraycopy(keyBytes, 0, record, 0, keyBytes.length > 15 ? 15 : keyBytes.length);
         System.arraycopy(data, 0, record, 15, data.length);
         store.addRecord(record, 0, record.length);
         return true;
      } catch (Exception e) {
         e.printStackTrace();
         return false;
      }
   }

   /**
    * Returns the bytes after the key area of the first matching record, which is a zero-length
    * array when the record holds only a key; null means no match or a store error.
    */
   public static final byte[] load(String key) {
      try {
         RecordEnumeration records = store.enumerateRecords(null, instance, false);
         byte[] keyBytes = key.getBytes();

         while(true) {
            if (!records.hasNextElement()) {
               records.destroy();
               return null;
            }

            byte[] record;
            if ((record = store.getRecord(records.nextRecordId())).length >= 15) {
               boolean matches = true;

               for(int i = 0; i < 15; ++i) {
                  if (keyBytes.length <= i) {
                     if (record[i] != 0) {
                        matches = false;
                        System.out.println("abyte1[i]=" + record[i]);
                        break;
                     }
                  } else if (keyBytes[i] != record[i]) {
                     matches = false;
                     break;
                  }
               }

               if (matches) {
                  byte[] data = new byte[record.length - 15];
                  System.arraycopy(record, 15, data, 0, record.length - 15);
                  records.destroy();
                  return data;
               }
            }
         }
      } catch (Exception e) {
         e.printStackTrace();
         return null;
      }
   }

   /**
    * Orders two records by the integer written before the first '#' in their text form, so "12#a"
    * sorts after "3#b".
    */
   public final int compare(byte[] first, byte[] second) {
      String firstText = TextRenderer.toText(first);
      String secondText = TextRenderer.toText(second);
      String firstKey = firstText.substring(0, firstText.indexOf("#"));
      String secondKey = secondText.substring(0, secondText.indexOf("#"));
      if (Integer.parseInt(firstKey) > Integer.parseInt(secondKey)) {
         return 1;
      } else {
         return Integer.parseInt(firstKey) == Integer.parseInt(secondKey) ? 0 : -1;
      }
   }
}
