package unnamed;

import java.util.Vector;

/**
 * Deadline-driven scheduler that fires {@link Lifecycle#expire()}
 * callbacks once each task's timeout elapses.
 *
 * <p>Tasks are stored in parallel vectors of {@link Lifecycle} and
 * {@link Long} deadline entries. On each loop iteration the scheduler
 * snapshots the current set, delivers {@link Lifecycle#tick(long)} with
 * the remaining milliseconds, and expires tasks whose deadline has
 * passed &mdash; removing them from the queue. The scheduler sleeps 300 ms
 * between iterations and exits once {@link #stop()} is called.</p>
 */
public final class TimerQueue implements Runnable {

    /** Scheduled tasks awaiting expiry. */
    private Vector items = new Vector();

    /** Deadline timestamps parallel to {@link #items}. */
    private Vector deadlines = new Vector();

    /** Lifecycle flag checked each loop iteration. */
    private boolean running = false;

    private static TimerQueue instance = null;
    private static java.lang.Object instanceLock = new java.lang.Object();

    private java.lang.Object monitor = new java.lang.Object();

    private TimerQueue() {
        running = true;
        Thread t = new Thread((Runnable) this);
        t.start();
    }

    /**
     * Double-checked creation; the first call starts the scheduler thread.
     */
    public static TimerQueue getInstance() {
        if (instance == null) {
            synchronized (instanceLock) {
                if (instance == null) instance = new TimerQueue();
            }
        }
        return instance;
    }

    /** Signal the scheduler thread to exit. */
    public final void stop() {
        running = false;
        // Wakes the thread if it waits on an empty queue so it can see running is false.
        synchronized (monitor) { monitor.notify(); }
    }

    /**
     * Add a task to the queue with a deadline of {@code timeoutMs}
     * milliseconds from now. Duplicate tasks are silently ignored.
     */
    public final void schedule(Lifecycle task, long timeoutMs) {
        // The deadline is taken before locking, so time spent waiting for the lock counts toward
        // the timeout.
        long expiry = System.currentTimeMillis() + timeoutMs;
        synchronized (monitor) {
            // A task already queued keeps its first deadline; scheduling it again does not extend
            // it.
            if (!items.contains(task)) {
                items.addElement(task);
                deadlines.addElement(new Long(expiry));
            }
            monitor.notify();
        }
    }

    /** Remove a task from the queue before its deadline fires. */
    public final void cancel(Lifecycle task) {
        synchronized (monitor) {
            int idx = items.indexOf(task);
            if (idx >= 0) {
                items.removeElementAt(idx);
                deadlines.removeElementAt(idx);
            }
        }
    }

    public final void run() {
        try {
            long now = System.currentTimeMillis();
            long prev = 0;

            // Thread-local snapshots captured inside synchronized(monitor) so
            // cancel()/schedule() running on other threads can mutate items
            // freely without the tick loop walking in-flight mutations.
            Vector localItems = new Vector();
            Vector localDl = new Vector();

            while (running) {
                synchronized (monitor) {
                    while (items.size() == 0) {
                        try { monitor.wait(); }
                        catch (InterruptedException e) { }
                        // Leaves the wait loop when stop() signals; spurious wakeups with an empty
                        // queue keep waiting.
                        if (!running) break;
                    }
                    if (!running) break;

                    localItems.removeAllElements();
                    localDl.removeAllElements();
                    for (int i = 0; i < items.size(); i++) {
                        localItems.addElement(items.elementAt(i));
                        localDl.addElement(deadlines.elementAt(i));
                    }
                }

                for (int i = 0; i < localItems.size(); i++) {
                    try {
                        final Lifecycle item = (Lifecycle) localItems.elementAt(i);
                        Long dl = (Long) localDl.elementAt(i);
                        long remaining = dl.longValue() - System.currentTimeMillis();
                        if (remaining < 0) {
                            // expire runs outside the lock so the callback may call schedule or
                            // cancel without deadlock.
                            item.cancel();
                            synchronized (monitor) {
                                // Removed by lookup rather than index because other threads may
                                // have changed the queue during expire.
                                int idx = items.indexOf(item);
                                if (idx >= 0) {
                                    items.removeElementAt(idx);
                                    deadlines.removeElementAt(idx);
                                }
                            }
                        } else {
                            item.awaitMillis(remaining);
                        }
                    } catch (Exception e) {}
                }

                // Ticks arrive about every 300 ms, so expiry can lag its deadline by that much
                // plus the callbacks' run time.
                ByteUtil.sleep(300);
            }
        } catch (Throwable e) {
            ErrorLog.logger.handleError(e);
        }
    }
}
