/*
 * Keeps one eagerly created shared instance holding a DataStore, which setListener swaps under the
 * class lock, and a WorkerPool, which reset tells to interruptAll.
 */
package unnamed;

public final class SessionHolder {

    private static SessionHolder instance = new SessionHolder();
    public DataStore listener;
    private WorkerPool player = new WorkerPool(1);

    public static synchronized void setListener(DataStore obj) {
        instance.listener = obj;
    }

    public static SessionHolder getInstance() {
        return instance;
    }

    public final void reset() {
        player.interruptAll();
    }
}
