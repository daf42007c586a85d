/*
 * Keeps one shared table of records and labels that is filled from a server payload node. add
 * decodes child 0's bytes as a run of back-to-back Polyline records and writes each one to the
 * CacheStore under its id. It then reads child 1's bytes as 4-byte integer keys and pairs each key
 * with that child's message at the same index in the label table. add and clear run one at a time
 * by holding a token, while readRecord, remove and getLabel do not take it. store must be assigned
 * before any method that uses it is called.
 */
package unnamed;

import java.util.Hashtable;

public final class AppConfig2 {
    private static AppConfig2 instance = null;
    public static Object    instanceLock = new Object();
    /**
     * Maps an Integer key read from child 1 of a payload to the String message at the same index.
     */
    private Hashtable labels = new Hashtable();
    public int[]            ids;
    public int[]            offsets;

    /**
     * Non-null while a caller is inside add or clear; it is read and written only under monitor.
     */
    private Object          token = null;
    private Object          monitor = new Object();
    public int[][] records;
    /** Server rules (tag 46): the profile ids, child 0's values 1..24. */
    public int[]            palette;
    /** Server rules (tag 46): the 16-byte rows of eight u16, as gains[0..7][row]. */
    public int[][]          gains;

    public CacheStore       store;



    private AppConfig2() {}

    public static AppConfig2 getInstance() {
        // The outer test skips locking once the instance exists; the inner test stops two threads
        // that both saw null from each creating an instance.
        if (null == instance) synchronized (instanceLock) {
            if (null == instance) instance = new AppConfig2();
        }
        return instance;
    }

    public final void add(TxNode payload) {
        if (payload == null || payload.getChildCount() == 0) return;
        Object local = null;
        try {
            local = acquireToken();
            TxNode valueNode = payload.getChild(0);
            byte[] valueBytes = valueNode.binary;
            int offset = 0;
            // readFrom returns how many bytes it consumed, so each pass starts where the last
            // record ended; for example, 30 bytes holding records of 10 and 20 bytes give two
            // writes.
            while (offset < valueBytes.length) {
                Polyline line = new Polyline();
                offset += line.readFrom(valueBytes, offset);
                store.write(line.id, line.getPayload());
            }
            if (payload.getChildCount() > 1) {
                TxNode array = payload.getChild(1);
                if (array.binary != null) {
                    // Counts whole 4-byte keys and drops 1 to 3 trailing bytes; for example, 10
                    // bytes give keys at offsets 0 and 4, paired with messages 0 and 1.
                    int count = array.binary.length >> 2;
                    for (int i = 0; i < count; i++) labels.put(new Integer(ByteUtil.readInt(array.binary, i << 2)),
                            array.getMessage(i));
                }
            }
        } catch (Exception e) {
        } finally { releaseToken(local); }
    }

    private Object acquireToken() {
        Object local;
        return local = takeToken();
    }

    private void releaseToken(Object priv) { giveToken(priv); }

    // blocks until no other caller holds the token
    private Object takeToken() {
        synchronized (monitor) {
            // Waits in a loop because a woken thread must check again whether another caller took
            // the token first; interrupts are ignored and the wait goes on.
            while (null != token) try { monitor.wait(); } catch (InterruptedException e) {}
            token = new Object();
        }
        return token;
    }

    private void giveToken(Object local) {
        synchronized (monitor) {
            token = null;
            // Wakes one waiter, which then rechecks token in takeToken.
            monitor.notify();
        }
    }

    public final void clear() {
        Object local = null;
        try {
            local = acquireToken();
            store.clear();
            labels.clear();
        } catch (Exception e) {
        } finally {
            releaseToken(local);
        }
    }

    public final Polyline readRecord(Integer recordId) {
        byte[] payload;
        // Returns null when the store holds nothing under this id.
        if ((payload = store.read(recordId)) == null) return null;
        Polyline line = new Polyline();
        // Decodes from offset 0; the number of bytes consumed is not needed here.
        line.readFrom(payload, 0);
        return line;
    }

    public final void remove(Integer recordId) { store.remove(recordId); }

    public final String getLabel(Integer idx) { return (String) labels.get(idx); }
}
