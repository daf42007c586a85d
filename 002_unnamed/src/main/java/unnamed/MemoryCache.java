/*
 * Layers an in-memory Hashtable over the record-backed parent cache, holding at most MAX_BYTES of
 * values in memory and passing everything else to the parent. Each read and write method checks
 * the table first and falls back to the parent, and is synchronized so usedBytes stays the sum of
 * the stored array lengths.
 */
package unnamed;

import java.util.Hashtable;

// keeps entries in memory up to MAX_BYTES; further entries go to the parent cache
public final class MemoryCache extends RecordIndexCache {
    private static int MAX_BYTES = 102400; // 100KB

    private Hashtable entries;
    private int usedBytes;

    public MemoryCache(String mtableName, boolean build) {
        super(mtableName, build);
        this.entries = new Hashtable();
    }

    public final synchronized byte[] read(Object key) {
        if (this.entries.containsKey(key)) {
            return (byte[]) this.entries.get(key);
        } else {
            return super.read(key);
        }
    }

    public final synchronized boolean write(Object key, byte[] data) {
        if (this.entries.containsKey(key)) {
            // A replaced key's old bytes are released first so it is not counted twice; the key
            // leaves memory even when the new value then goes to the parent.
            this.usedBytes -= ((byte[]) this.entries.remove(key)).length;
        }
        // Example: with 100000 bytes used, a 2400-byte array fits exactly at 102400, but a
        // 2401-byte one is passed to the parent.
        if (this.usedBytes + data.length <= MAX_BYTES) {
            this.entries.put(key, data);
            this.usedBytes += data.length;
            return true;
        } else {
            return super.write(key, data);
        }
    }

    public final synchronized boolean remove(Object key) {
        if (this.entries.containsKey(key)) {
            byte[] data = (byte[]) this.entries.get(key);
            this.usedBytes -= data.length;
            this.entries.remove(key);
            return true;
        } else {
            return super.remove(key);
        }
    }

    public final synchronized int size() {
        return this.entries.size() + super.size();
    }

    public final synchronized void clear() {
        this.entries.clear();
        this.usedBytes = 0;
        super.clear();
    }

    public final synchronized boolean contains(Object key) {
        if (this.entries.containsKey(key)) {
            return true;
        } else {
            return super.contains(key);
        }
    }
}
