/*
 * Runs a background loop that fires request deadlines and manages an idle keep-alive. Each pass
 * sleeps until the nearest of the next deadline, the next idle check and the keep-alive limit,
 * then scans pending under lock in list order. Due requests that were not cancelled are delivered
 * with null and code 2. A wake requested through wakeRequested counts as activity and restarts the
 * idle timers. After connectTimeout with no activity and nothing pending, all connections are
 * closed and idle mode ends.
 */
package unnamed;

import java.util.Vector;

public final class RequestQueue implements AudioInput {
    public NetworkClient session;
    public boolean wakeRequested = false;
    private boolean stopped = false;
    public Object wakeLock = new Object();
    public Vector pending = new Vector();
    public Object lock = new Object();
    public boolean idleMode = false;
    /** Set by RequestManager.pauseQueue, cleared by resumeQueue: while set, no deadline is handled. */
    public boolean paused = false;

    public RequestQueue(NetworkClient manager) {
        // The client's streams are set up as soon as the queue is built.
        session = manager;
        session.initStreams();
    }

    /**
     * The loop sees this flag only after its current wait ends.
     */
    public final void cancel() { stopped = true; }

    public final boolean isDone() { return stopped; }



    /**
     * Runs until cancel(). Every exception is swallowed and the loop continues.
     */
    public final void execute(int unused) {
        long currentTimestamp;
        // Send and check times both start now, and the first idle check falls connectTimeout
        // later.
        long lastKeepAliveSendTime =
            currentTimestamp =
            System.currentTimeMillis();
        long lastKeepAliveCheckTime = currentTimestamp + RequestManager.connectTimeout;

        // -1 means no future deadline is known yet.
        long nextWakeupTime = -1L;

        while (!stopped) try {
            long sleepDuration;

            // Sleeps until the next deadline only when it comes no later than the next idle check.
            if             (nextWakeupTime != -1L && lastKeepAliveCheckTime >= nextWakeupTime) {
                sleepDuration = nextWakeupTime - currentTimestamp;
            } else sleepDuration = lastKeepAliveCheckTime - currentTimestamp;
            if (idleMode) {
                long idleTime = currentTimestamp - lastKeepAliveSendTime;
                // queue a keep-alive once nothing has been sent for 8 seconds
                if (session.connectionPool.queue.size() == 0 && pending.size() == 0 && idleTime >= 8000L) {
                    if (sleepDuration > 8000L) {
                        sleepDuration = 8000L;
                    }
                    TxNode keepAliveNode = new TxNode();
                    keepAliveNode.setValue(-123789L);
                    PendingRequest keepAlive = new PendingRequest(keepAliveNode, null, false, null, this, 8000L, RequestManager.serverUrl, -1);
                    session.connectionPool.submit(keepAlive);
                } else {
                    // Otherwise wakes when 8 seconds of idle time would be reached; 3000 ms idle
                    // caps the sleep at 5000 ms.
                    long timeout = 8000L - idleTime;
                    if (sleepDuration > timeout) sleepDuration = timeout;
                }
            }
            // Each pass sleeps at least one second, so past deadlines or negative values give no
            // busy loop.
            if (sleepDuration < 1000L) sleepDuration = 1000L;

            boolean isPrimaryWakeUp;
            synchronized (wakeLock) {
                // Skips the wait if a wake was already requested; the extra 100 ms lets the
                // deadline being waited for pass first.
                if (!wakeRequested && sleepDuration + 100L > 0L) wakeLock.wait(sleepDuration + 100L);
                isPrimaryWakeUp = wakeRequested;
                // The flag is read and cleared under the same lock, so a wake request is consumed
                // exactly once.
                wakeRequested = false;
            }
            // While paused, the loop keeps sleeping without touching deadlines or timers.
            if (paused) continue;

            currentTimestamp = System.currentTimeMillis();
            nextWakeupTime = -1L;
            // Due requests are gathered under lock and delivered outside it, so deliver runs
            // without holding lock.
            Vector readyRequests = new Vector();
            synchronized (this.lock) {
                int idx = 0;
                while (idx < pending.size()) {
                    PendingRequest req = (PendingRequest) pending.elementAt(idx);
                    // Scanning stops at the first request still in the future; entries after it
                    // wait for a later pass.
                    if (req.deadline <= currentTimestamp) { if (!req.cancelled) readyRequests.addElement(req); idx++; }
                    else {
                        nextWakeupTime = req.deadline;
                        break;
                    }
                }
            }
            for (int i = 0; i < readyRequests.size(); i++) {
                PendingRequest req = (PendingRequest) readyRequests.elementAt(i);
                req.deliver(null, 2);
            }
            if (isPrimaryWakeUp) { lastKeepAliveSendTime = currentTimestamp; lastKeepAliveCheckTime = currentTimestamp + RequestManager.connectTimeout; }
            else {
                // Setting the send time to -1 stops this check from repeating until the next
                // requested wake.
                if (lastKeepAliveSendTime != -1L && currentTimestamp - lastKeepAliveSendTime > RequestManager.connectTimeout) synchronized (lock) {
                        if (pending.size() == 0) {
                            session.closeAll();
                            lastKeepAliveSendTime = -1L;
                            idleMode = false;
                        }
                    }
                lastKeepAliveCheckTime = currentTimestamp + RequestManager.connectTimeout;
            }
        } catch (Exception e) {
        }
    }



}
