package unnamed;

/**
 * Process-wide singleton: creating the instance starts the single RequestQueue on a one-thread
 * pool, so every request shares that one worker.
 */
public final class RequestManager {
    public static long connectTimeout = 120000L;
    public static long readTimeout = 360000L;
    public static int maxRequestId = 9999999;
    public static int serverPort = 55000;
    public static int backupPort = 55001;
    public static String serverUrl = "http://203.0.113.10:9026/service/tv?flag=1";
    public static String gpsUrl = "http://server.example:9026/service/gps_encrypt";
    private static int maxQueued = 10;
    private static int activeCount = 0;
    public static RequestQueue scheduler = null;
    private static RequestManager instance = new RequestManager();
    public static int requestCount = 0;
    public static boolean enabled = true;
    public static GpsReceiver usageListener;
    private NetworkClient connection = new NetworkClient();
    private WorkerPool taskRunner = new WorkerPool(1);

    public static RequestManager getInstance() {
        return instance;
    }

    private RequestManager() {
        scheduler = new RequestQueue(connection);
        taskRunner.submit(scheduler);
    }

    public static void configure(GpsReceiver listener, String serverUrl, int backupPort, int serverPort, int workerThreads, boolean pause,
                                 boolean enabled) {
        // Timeouts are narrowed to int; the defaults of 360000 and 120000 ms fit easily.
        configure(listener, serverUrl, backupPort, serverPort, workerThreads, (int) readTimeout, (int) connectTimeout, pause, enabled);
    }

    private static void configure(GpsReceiver listener, String serverUrl, int backupPort, int serverPort, int workerThreads, int readTimeout,
                                  int connectTimeout, boolean pause, boolean enabled) {
        RequestManager.serverUrl = serverUrl;
        RequestManager.backupPort = backupPort;
        RequestManager.serverPort = serverPort;
        RequestManager.readTimeout = readTimeout;
        RequestManager.connectTimeout = connectTimeout;
        usageListener = listener;
        RequestManager.enabled = enabled;
        if (pause) {
            // Pausing reuses the read timeout as the new connect timeout and stops the scheduler
            // until resumeQueue is called.
            pauseQueue(readTimeout);
        }
    }

    public final void shutdown() {
        if (connection != null) {
connection.connectionPool.interruptAll();
        }
        if (taskRunner != null) {
            taskRunner.interruptAll();
        }
        connection = null;
        taskRunner = null;
    }

    private static void pauseQueue(long duration) {
        connectTimeout = duration;
        scheduler.paused = true;
    }

    public static void resumeQueue() {
        scheduler.paused = false;
    }

    /**
     * Usage counting notifies the listener only on the 0-to-1 edge; when disabled, neither
     * counting nor notification happens.
     */
    public static synchronized void beginUse() {
        if (enabled) {
            activeCount++;
            if (activeCount == 1) {
                if (usageListener != null) {
                    // The GPS source is held while the network is in use: GpsReceiver's
                    // pauseSource() holds its polling and resumeSource() resumes it.
                    usageListener.pauseSource();
                }
            }
        }
    }

    public static synchronized void endUse() {
        if (enabled) {
            // The count only drops from 1 to 0; a call at any higher count leaves it unchanged, so
            // begin/end pairs do not balance above one.
            if (activeCount == 1) {
                activeCount--;
                if (usageListener != null) {
                    usageListener.resumeSource();
                }
            }
        }
    }

    public static void clearQueue() {
        if (scheduler != null) {
(scheduler.session).connectionPool.clearQueue();
            scheduler.pending.removeAllElements();
        }
    }

    public static PendingRequest request(TxNode packet, RequestListener listener, String url, int timeout) {
        requestCount++;
        return (PendingRequest) doRequest(packet, url, readTimeout, false, listener, timeout);
    }

    public static PendingRequest request(TxNode packet, RequestListener listener) {
        requestCount++;
        return (PendingRequest) doRequest(packet, serverUrl, readTimeout, false, listener, -1);
    }

    private static Object doRequest(TxNode packet, String url, long duration, boolean synchronous, RequestListener listener, int timeout) {
        Object result = null;
        try {
            // A null packet is reported as status 7 only to asynchronous listeners; synchronous
            // callers just receive null.
            if (packet == null) {
                if (listener != null && !synchronous) {
                    listener.visit(null, packet, 7);
                }
                return null;
            }
            RequestQueue queue = scheduler;
            NetworkClient sender = queue.session;
            // Back-pressure: with no pool or 10 queued requests, the call fails immediately with
            // status 11.
            if (sender.connectionPool == null || sender.connectionPool.queue.size() >= maxQueued) {
                if (listener != null) {
                    listener.visit(null, packet, 11);
                }
                return null;
            }
            Object lock = new Object();
            PendingRequest pending = new PendingRequest(packet, lock, synchronous, listener, queue, duration, url, timeout);
sender.connectionPool.submit(pending);

            // hasWork is set under workLock before notify so the scheduler thread cannot miss the
            // wakeup.
            synchronized (queue.wakeLock) {
                (queue).wakeRequested = true;
                queue.wakeLock.notify();
            }
            if (!synchronous) {
                return pending;
            }
            synchronized (lock) {
                long deadline = System.currentTimeMillis() + duration;
                long remaining = deadline - System.currentTimeMillis();
                // Loops because wait can return early or spuriously; remaining is recomputed each
                // pass, so the total wait stays within the duration.
                while (!pending.done && remaining > 0) {
                    try {
                        lock.wait(remaining);
                    } catch (InterruptedException e) {
                    }
                    remaining = deadline - System.currentTimeMillis();
                }
                // Marking done here makes a reply arriving after the timeout skip storing its
                // response.
                pending.done = true;
                result = pending.response;
            }

        } catch (Exception e) {
            // Any failure while queueing is reported as status 6.
            if (listener != null) {
                try {
                    listener.visit(null, packet, 6);
                } catch (Exception e2) {
                }
            }
        }
        return result;
    }
}
