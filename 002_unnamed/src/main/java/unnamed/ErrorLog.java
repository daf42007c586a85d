/*
 * A worker loop that keeps taking AudioInput tasks from its WorkerPool and runs each one that is
 * not yet done at this worker's priority. When the pool has no task, it reports itself idle and
 * waits on waitLock. It reports itself busy again after an interrupt or a full timeout, then asks
 * the pool once more. stop() cancels the current task, clears the static running flag and wakes
 * the waiter, so one stop() ends the loop of every instance. currentTask is replaced under
 * taskLock so that cancelTask can reach it from another thread.
 */
package unnamed;

public final class ErrorLog implements Runnable {

    public static ErrorHandler logger;
    /**
     * Longest idle wait in milliseconds when the pool is empty; 600000 is ten minutes.
     */
    public static long pollIntervalMillis = 600000;
    private static boolean running = true;
    private static int activeCount = 0;
    public Object waitLock = new Object();
    public Object taskLock = new Object();
    public int priority = 0;
    public AudioInput currentTask;
    private WorkerPool source;

    public ErrorLog(WorkerPool source, int priority) {
        this.source = source;
        activeCount++;
        this.priority = priority;
    }

    public final void stop() {
        // The task is cancelled before the flag is cleared, and the notify wakes a worker blocked
        // in waitLock.wait so it sees running false and returns instead of sleeping out the
        // interval.
        cancelTask();
        running = false;
        synchronized (waitLock) {
            waitLock.notify();
        }
    }

    public final void cancelTask() {
        if (currentTask != null) {
            synchronized (taskLock) {
                // Checked again under taskLock because run may have replaced currentTask since the
                // unlocked test.
                if (currentTask != null) {
                    currentTask.cancel();
                }
            }
        }
    }

    public final void run() {
        try {
            while (running) {
                try {
                    AudioInput task = source.takeTask();
                    synchronized (taskLock) {
                        currentTask = task;
                    }
                    if (currentTask == null) {
                        synchronized (waitLock) {
                            source.markIdle(this);
                            long started = System.currentTimeMillis();
                            try {
                                waitLock.wait(pollIntervalMillis);
                            } catch (InterruptedException e) {
                                source.markBusy(this);
                            }
                            if (!running) {
                                return;
                            }
                            long waited = System.currentTimeMillis() - started;
                            // Only a wait that lasted the whole interval marks the worker busy
                            // here; an early wake by notify does not.
                            if (waited >= pollIntervalMillis) {
                                source.markBusy(this);
                            }
                        }
                    }
                    if (running) {
                        // After waking, the pool is asked once more before giving up on this
                        // round.
                        if (currentTask == null) {
                            AudioInput task2 = source.takeTask();
                            synchronized (taskLock) {
                                currentTask = task2;
                            }
                        }
                        if (currentTask != null && !currentTask.isDone()) {
                            currentTask.execute(priority);
                        }
                    }
                } catch (Exception e) {
                }
            }
        } catch (Throwable e) {
            logger.handleError(e);
        }
    }
}
