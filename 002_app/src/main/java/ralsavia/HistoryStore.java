/*
 * Wraps one named RecordStore, which is created if it is absent. Each operation catches any
 * exception, logs it and returns a fallback: null for an enumeration, -1 for an id, an empty array
 * for a read, or nothing for a write. Text goes in and out with the platform's default encoding
 * through getBytes and new String. If opening fails, store stays null and every later call ends in
 * its catch.
 */
package ralsavia;

import javax.microedition.rms.RecordComparator;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordFilter;
import javax.microedition.rms.RecordStore;

import app.util.Log;
import app.util.TagAttributes;

/**
 * The application's record store. Record 1 holds the parameters (Operator, UUID, state_sound, state_vibreur),
 * the following records the history; each record is a text of name="value" attributes.
 */
public final class HistoryStore {
    private RecordStore store;

    public HistoryStore(String name) {
        try {
            store = RecordStore.openRecordStore(name, true);
        } catch (Exception e) {
            Log.logException("RMS open " + name, e);
        }
    }

    /** The records whose attribute has that value. */
    public RecordEnumeration findRecords(final String attribute, final String value) {
        try {
            return store.enumerateRecords(new RecordFilter() {
                public boolean matches(byte[] record) {
                    // A record matches only when the attribute's text equals value exactly. The
                    // enumeration is unsorted and is not kept updated when records change.
                    return value.equals(TagAttributes.findAttribute(new String(record), attribute));
                }
            }, null, false);
        } catch (Exception e) {
            Log.logException("RMS find", e);
            return null;
        }
    }

    public RecordEnumeration enumerateRecords() {
        try {
            return store.enumerateRecords(null, (RecordComparator) null, false);
        } catch (Exception e) {
            Log.logException("RMS enumerate", e);
            return null;
        }
    }

    /** Adds a record and returns its id, or -1 when it could not be written. */
    public int addRecord(String record) {
        try {
            byte[] data = record.getBytes();
            // RMS record ids start at 1, so the first record added to a new store gets id 1, the
            // parameters record.
            return store.addRecord(data, 0, data.length);
        } catch (Exception e) {
            Log.logException("RMS add", e);
            return -1;
        }
    }

    public byte[] getRecord(int id) {
        try {
            return store.getRecord(id);
        } catch (Exception e) {
            Log.logException("RMS get " + id, e);
            // A failed read and an empty record both give zero bytes.
            return new byte[0];
        }
    }

    public void setRecord(int id, String record) {
        try {
            byte[] data = record.getBytes();
            // Replaces the whole record with the new text.
            store.setRecord(id, data, 0, data.length);
        } catch (Exception e) {
            Log.logException("RMS set " + id, e);
        }
    }

    public void deleteRecord(int id) {
        try {
            // RMS does not reuse the ids of deleted records.
            store.deleteRecord(id);
        } catch (Exception e) {
            Log.logException("RMS delete " + id, e);
        }
    }
}
