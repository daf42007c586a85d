/*
 * Caches byte arrays under Long keys with an LRU index. In persistent mode the index maps each key
 * to a record id in a record store that is emptied on construction, and new data overwrites the
 * record of the oldest indexed entry when there is one; otherwise the index holds the arrays
 * themselves. Index size comes from static block sizes chosen from the available record store
 * space.
 */
package unnamed;

public final class TileCache implements CacheStore {
    /**
     * Static and rewritten by every constructor, so all instances and later clear calls share the
     * latest choice.
     */
    public static int memBlockSize = 256;
    public static int flashBlockSize = 512;
    private RmsStore recordStore;
    private LruCache memCache;
    private boolean persistent = true;
    public static int writeCount = 0;

    public TileCache(int id, boolean persistent) {
        this.persistent = persistent;
        chooseBlockSizes();
        if (this.persistent) {
            String name = "rms_tiles_" + id + "_";
            memCache = new LruCache(memBlockSize);
            recordStore = new RmsStore(name, true);
            recordStore.clear();
        } else {
            memCache = new LruCache(flashBlockSize);
        }
    }

    public final boolean contains(Object key) {
        // Keys must be Long; the cast happens outside the try, so another type throws
        // ClassCastException.
        long k = ((Long) key).longValue();
        try {
            return memCache.contains(k);
        } catch (Exception e) {
            return false;
        }
    }

    public final boolean write(Object key, byte[] data) {
        long k = ((Long) key).longValue();
        try {
            // Existing keys are never overwritten; write returns false and writeCount is
            // unchanged.
            if (memCache.contains(k)) {
                return false;
            }
            writeCount++;
            if (!persistent) {
                memCache.put(k, data);
                return true;
            }
            // reuse the record of the oldest cached entry when there is one
            Object oldest = memCache.peekOldest();
            if (oldest instanceof Long) {
                long recordId = ((Long) oldest).longValue();
                try {
                    long newId = recordStore.updateRecord(recordId, data);
                    // A negative id from the store is treated as failure and nothing is indexed.
                    if (newId < 0) return false;
                    memCache.put(k, new Long(newId));
                    return true;
                } catch (Exception e) {
                    return false;
                }
            }
            try {
                long newId = recordStore.addRecord(data);
                if (newId < 0) return false;
                memCache.put(k, new Long(newId));
                return true;
            } catch (Exception e) {
                return false;
            }
        } catch (Exception e) {
            return false;
        }
    }

    public final byte[] read(Object key) {
        long k = ((Long) key).longValue();
        try {
            Object value = memCache.get(k);
            if (persistent) {
                if (value instanceof Long) {
                    long recordId = ((Long) value).longValue();
                    return recordStore.readRecord(recordId);
                }
                return null;
            }
            return (byte[]) value;
        } catch (Exception e) {
            return null;
        }
    }

    public final boolean remove(Object key) {
        return false;
    }

    public final void clear() {
        try {
            if (recordStore != null) recordStore.clear();
            memCache = null;
            // The new index is sized by memBlockSize even for a cache built without persistence.
            memCache = new LruCache(memBlockSize);
        } catch (Exception e) {
        }
    }

    private static void chooseBlockSizes() {
        // Example: a sizeAvailable of 500000 gives 300 entries.
        if (RmsStore.sizeAvailable > 1024000) {
            memBlockSize = 512;
        } else if (RmsStore.sizeAvailable > 102400) {
            memBlockSize = 300;
        } else {
            memBlockSize = 100;
        }
    }
}
