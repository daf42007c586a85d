/*
 * Stores byte records across up to 64 RMS record stores named by the prefix plus a number, moving
 * on to a new store whenever the bytes tracked for the current one would pass 50000. Record ids
 * handed out encode the store number and the record id as storeIndex * Integer.MAX_VALUE +
 * recordId, and reads, updates and deletes split them the same way. In deferred mode only store
 * names are kept and each operation opens and closes its store; otherwise the stores stay open
 * until closeStores or clear. Store access on every instance is serialized on the static lock.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.rms.RecordStore;

public final class RmsStore {
    /**
     * Last value read by measureAvailableSpace; shared by all instances.
     */
    public static int sizeAvailable = 0;
    private String namePrefix;
    /**
     * Number of the store new records go into; -1 until the first store is added. openStores loads
     * stores 0 through this value, so with -1 it loads none.
     */
    public int currentIndex = -1;
    /**
     * Entry i stands for store i: its name in deferred mode, an open RecordStore otherwise.
     */
    private Vector stores = new Vector();
    /**
     * Static, so all instances share one lock; Java monitors are reentrant, which lets
     * updateRecord call addRecord while holding it.
     */
    public static Object lock = new Object();
    /**
     * Bytes written into each store as tallied by this class for the 50000 cap; the values are not
     * read from the stores.
     */
    public int[] storeSizes = new int[64];
    private boolean deferOpen = true;

    public RmsStore(String prefix, boolean defer) {
        this.namePrefix = prefix;
        this.deferOpen = defer;
    }

    /**
     * Deletes every store in the list, ignoring failures, and empties the list so the next add
     * starts again at store 0.
     */
    public final void clear() {
        synchronized (lock) {
            RecordStore store;
            String name;

            for (int i = 0; i < stores.size(); i++) {
                // In deferred mode entries are names, not open stores, and are deleted by name.
                if (!(stores.elementAt(i) instanceof RecordStore)) {
                    try {
                        RecordStore.deleteRecordStore((String) stores.elementAt(i));
                    } catch (Exception e) {
                    }
                    continue;
                }

                store = (RecordStore) stores.elementAt(i);

                try {
                    name = store.getName();

                    store.closeRecordStore();
                    RecordStore.deleteRecordStore(name);
                } catch (Exception e) {
                }
            }

            stores.removeAllElements();
            currentIndex = -1;
        }
    }

    /**
     * Fills the list once for stores 0 to currentIndex, at most 64, opening or creating each
     * unless deferred; a list that already has entries is left as it is.
     */
    public final void openStores() throws Exception {
        synchronized (lock) {
            if (stores.size() > 0) {
                return;
            }

            RecordStore tempStore;
            String name;

            for (int i = 0; (i < currentIndex + 1) && (i < 64); i++) {
                name = namePrefix + i;

                if (deferOpen) {
                    stores.addElement(name);
                } else {
                    tempStore = RecordStore.openRecordStore(name, true);
                    stores.addElement(tempStore);
                }
            }
        }
    }

    /**
     * Non-deferred stores are closed one by one with failures ignored; currentIndex is kept so
     * openStores can reload the same stores.
     */
    public final void closeStores() throws Exception {
        synchronized (lock) {
            if (!deferOpen)
                for (int i = 0; i < stores.size(); i++) {
                    try {
                        RecordStore store = (RecordStore) stores.elementAt(i);
                        store.closeRecordStore();
                    } catch (Exception e) {
                    }
                }
            stores.removeAllElements();
        }
    }

    /**
     * Returns the record's size in bytes, or 0 when the store or record cannot be read.
     */
    public final int getRecordSize2(long index) {
        synchronized (lock) {
            // E.g. id 4294967299 splits into store 2 and record 5, since 2 * 2147483647 + 5 =
            // 4294967299.
            int storeIndex = (int) (index / Integer.MAX_VALUE);
            int recordIndex = (int) (index % Integer.MAX_VALUE);

            RecordStore currentStore;
            int result = 0;

            try {
                currentStore = openStore(storeIndex);
                result = currentStore.getRecordSize(recordIndex);
                closeStore(currentStore);
            } catch (Exception e) {
            }

            return result;
        }
    }

    public final byte[] readRecord(long index) throws Exception {
        synchronized (lock) {
            int storeIndex = (int) (index / Integer.MAX_VALUE);
            int recordIndex = (int) (index % Integer.MAX_VALUE);

            RecordStore currentStore = openStore(storeIndex);
            byte[] result = currentStore.getRecord(recordIndex);
            closeStore(currentStore);

            return result;
        }
    }

    public final void deleteRecord(long index) throws Exception {
        synchronized (lock) {
            int storeIndex = (int) (index / Integer.MAX_VALUE);
            int recordIndex = (int) (index % Integer.MAX_VALUE);

            RecordStore currentStore = openStore(storeIndex);

            // The old bytes are read first so their length can be taken off the store's tally.
            byte[] buffer = currentStore.getRecord(recordIndex);
            currentStore.deleteRecord(recordIndex);

            if (buffer != null) {
                storeSizes[storeIndex] -= buffer.length;
            }

            closeStore(currentStore);
        }
    }

    /**
     * Returns the new record's id, -1 for a null or over-50000-byte buffer, -3 when no store can
     * be added, and -2 when the store reports too little room, in which case nothing is written.
     */
    public final long addRecord(byte[] buffer) throws Exception {
        if ((buffer == null) || (buffer.length > 50000)) {
            return -1;
        }

        long result = 0L;

        synchronized (lock) {
            if ((currentIndex == -1) && (!addStore())) {
                return -3;
            }

            // Open new store if amount to add exceeds allowed maximum
            if ((storeSizes[currentIndex] + buffer.length > 50000) && (!addStore())) {
                return -3;
            }

            RecordStore currentStore = openStore(currentIndex);

            if (currentStore.getSizeAvailable() < buffer.length) {
                System.out.println("no RMS space - rmsStore.getSizeAvailable(): " + currentStore.getSizeAvailable());
                result = -2; // Not enough space
            } else {
                int recordIndex = currentStore.addRecord(buffer, 0, buffer.length);
                storeSizes[currentIndex] += buffer.length;
                currentStore.getSizeAvailable();
                // E.g. record 5 in store 1 gets id 2147483647 + 5 = 2147483652.
                result = (recordIndex + (Integer.MAX_VALUE * (long) currentIndex));
            }

            closeStore(currentStore);
        }

        return result;
    }

    /**
     * Returns the record's id after the update: the same id when the new bytes fit, or addRecord's
     * result when the record moved.
     */
    public final long updateRecord(long index, byte[] buffer) throws Exception {
        if ((buffer == null) || (buffer.length > 50000)) {
            return -1;
        }

        synchronized (lock) {
            int storeIndex = (int) (index / Integer.MAX_VALUE);
            int recordIndex = (int) (index % Integer.MAX_VALUE);

            RecordStore currentStore = openStore(storeIndex);
            byte[] oldBuffer = currentStore.getRecord(recordIndex);

            // The new content exceeds current allowed size
            if (((buffer.length - oldBuffer.length + storeSizes[storeIndex]) > 50000)) {
                // A record that would push its store past 50000 is added afresh, possibly in a new
                // store, and the old copy is deleted only if that succeeded; a negative result
                // leaves the old record in place and is returned.
                long newIndex = addRecord(buffer);

                if (newIndex >= 0) {
                    currentStore.deleteRecord(recordIndex);
                    storeSizes[storeIndex] -= oldBuffer.length;
                }

                index = newIndex;
            }
            // The content size can be accommodated within current store
            else {
                currentStore.setRecord(recordIndex, buffer, 0, buffer.length);
                storeSizes[storeIndex] += buffer.length - oldBuffer.length;
            }

            // Keeps the tally from going below zero.
            if (storeSizes[storeIndex] < 0) {
                storeSizes[storeIndex] = 0;
            }

            closeStore(currentStore);
        }

        return index;
    }

    /**
     * Loads the existing stores first if the list is empty, then advances currentIndex and
     * registers the next store with an empty tally; returns false once 64 stores exist.
     */
    private boolean addStore() throws Exception {
        if (stores.size() == 0) {
            openStores();
        }

        currentIndex++;

        if (currentIndex >= 64) {
            return false;
        }

        storeSizes[currentIndex] = 0;

        RecordStore tempStore;
        String name = namePrefix + currentIndex;

        if (deferOpen) {
            stores.addElement(name);
        } else {
            tempStore = RecordStore.openRecordStore(name, true);
            stores.addElement(tempStore);
            tempStore.getSizeAvailable();
        }

        return true;
    }

    /**
     * The index must name a store already in the list; deferred stores are opened, and created if
     * needed, here and must be released with closeStore.
     */
    private RecordStore openStore(int index) throws Exception {
        if (stores.size() == 0) {
            openStores();
        }

        RecordStore store;
        String name;

        if (deferOpen) {
            name = (String) stores.elementAt(index);

            store = RecordStore.openRecordStore(name, true);
        } else {
            store = (RecordStore) stores.elementAt(index);
        }

        return store;
    }

    /**
     * Only deferred stores are closed; stores kept open stay open for later calls.
     */
    private void closeStore(RecordStore store) throws Exception {
        if (deferOpen) {
            store.closeRecordStore();
        }
    }

    /**
     * Measures free RMS space by creating a temporary store, reading its available size and
     * deleting it again; if that fails, the previous sizeAvailable is returned.
     */
    public static int measureAvailableSpace() {
        String storeName = "Dummy_Store";
        RecordStore rmsStore = null;

        try {
            rmsStore = RecordStore.openRecordStore(storeName, true);
            sizeAvailable = rmsStore.getSizeAvailable();
        } catch (Exception e) {
        } finally {
            try {
                if (rmsStore != null) {
                    rmsStore.closeRecordStore();
                    RecordStore.deleteRecordStore(storeName);
                }
            } catch (Exception e) {
            }
        }
        return sizeAvailable;
    }
}
