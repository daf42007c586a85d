/*
 * Queues request nodes and sends them to the server from a worker thread, one batch at a time.
 * enqueue adds requests, drops the oldest beyond maxQueue and wakes the worker. The worker cuts up
 * to batchSize nodes from the newest end of the queue, sends them with code 199, then sleeps until
 * a visit callback or a failed send marks the reply received. process turns a response into
 * parallel result lists for the listener. Every request that is dropped, drained, failed or
 * finished goes to TileManager.clearRequests.
 */
package unnamed;

import java.util.Vector;

public final class TileBatchSender extends ServerRequest implements Runnable {
    /**
     * Sets the largest number of requests taken from the queue for one send.
     */
    public static int batchSize = 30;
    public static int maxSkipped = 29;
    /**
     * Sets the longest the queue may grow; enqueue drops the oldest requests past this count.
     */
    public static int maxQueue = 40;
    private boolean running;
    /**
     * resultItems and resultTypes are parallel, so entry i of one describes entry i of the other.
     */
    public Vector resultItems = new Vector();
    public Vector resultTypes = new Vector();
    private Vector pendingTiles = new Vector();
    /**
     * queueLock guards pendingTiles, workLock guards replyReceived, and resultLock guards the two
     * result lists.
     */
    private Object queueLock = new Object();
    private Object workLock = new Object();
    private Object resultLock = new Object();
    /**
     * Cleared before each send and set by visit or by a failed send; the worker waits until it is
     * true.
     */
    private boolean replyReceived;

    public TileBatchSender(SettingsStore store, AppInfo appInfo) {
        super(store, appInfo);
        this.running = false;
        System.currentTimeMillis();
        // running is set before the thread starts, so the loop in run enters at once.
        this.running = true;
        Thread thread;
        (thread = new Thread(this)).start();
    }

    public final void run() {
        try {
            while (this.running) {
                while (this.pendingTiles.size() == 0 && this.running) {
                    try {
                        synchronized (this.queueLock) {
                            // The size is rechecked inside the lock because enqueue notifies under
                            // the same lock after adding, so an addition between the outer check
                            // and the wait is not missed.
                            if (this.pendingTiles.size() == 0 &&
                                this.running) {
                                this.queueLock.wait();
                            }
                        }
                    } catch (Exception ignored) {

                    }
                }

                Vector batch;
                while (this.pendingTiles.size() > 0 && this.running) {
                    batch = new Vector();
                    boolean tileBatch = false;
                    int tileCount = 0;
                    TxNode node;
                    int i;
                    synchronized (this.queueLock) {
                        for (i = 0; i < this.pendingTiles.size();
                             ++i) {
                            node = (TxNode) this.pendingTiles
                                             .elementAt(i);

                            node.getValue(1);
                            node.getValue(2);
                        }

                        // a batch holds either tile requests only or other requests only
                        try {
                            // For example, with the queue [A tile, B other, C tile, D tile],
                            // scanning from the end takes D, then C, and stops at B, leaving A and
                            // B for the next batch. If D were not a tile, the batch would take
                            // non-tile nodes until the first tile.
                            int count = this.pendingTiles.size() >
                                        batchSize
                                        ? batchSize
                                        : this.pendingTiles.size();
                            for (int j = count - 1;
                                 j >= 0; --j) {
                                node = (TxNode) this.pendingTiles
                                                 .lastElement();
                                long type;
                                if ((type = node.getValue(0))
                                    ==
                                    1239L ||
                                    type == 1301L) {
                                    // Only the first node examined, the newest in the queue, can
                                    // start a tile batch.
                                    if (j == count - 1) {
                                        tileBatch = true;
                                    } else if (!tileBatch ||
                                               tileCount >
                                               maxSkipped) {
                                        break;
                                    }

                                    ++tileCount;
                                } else if (tileBatch) {
                                    break;
                                }

                                batch.addElement(node);
                                // Removes the node just examined from the end, so the next
                                // lastElement is the one before it.
                                this.pendingTiles
                                        .removeElementAt(this.pendingTiles
                                                                 .size() -
                                                         1);
                            }
                        } catch (Exception ignored) {

                        }
                    }

                    if (!this.running) {
                        break;
                    }

                    synchronized (this.workLock) {
                        this.replyReceived = false;
                    }

                    try {
                        TxNode[] requests = new TxNode[batch.size()];

                        for (i = 0; i < batch.size(); ++i) {
                            requests[i] = (TxNode) batch.elementAt(i);
                        }

                        // The batch goes out as one array with the newest request first, since
                        // nodes were taken from newest to oldest.
                        this.sendRequest(199, null, requests, null, 0);
                    } catch (Exception e) {
                        ErrorLog.logger.handleError(e);
                        // A failed send hands the batch to clearRequests, wrapped as a node whose
                        // first child lists the requests. This is the same shape that enqueue and
                        // buildPackets use.
                        TxNode failed = new TxNode();
                        TxNode failedList = new TxNode();
                        failed.addChild(failedList);
                        for (i = 0; i < batch.size(); ++i) {
                            failedList.addChild((TxNode) batch.elementAt(i));
                        }
                        TileManager.instance.clearRequests(failed);
                        synchronized (this.workLock) {
                            // Marking the reply received lets the worker skip the wait and move on
                            // to the next batch.
                            this.replyReceived = true;
                        }
                    }

                    if (!this.running) {
                        break;
                    }

                    // Waits for visit to notify after the reply or cancellation; a reply arriving
                    // before this wait is recorded in replyReceived, so it is not missed.
                    synchronized (this.workLock) {
                        while (!this.replyReceived && this.running) {
                            try {
                                this.workLock.wait();
                            } catch (Exception ignored) {
                            }
                        }
                    }
                }
            }
        } catch (Throwable t) {
            // Any uncaught error is logged and ends the worker thread.
            ErrorLog.logger.handleError(t);
        }

    }

    private void enqueue(Vector requests) {
        if (requests != null && requests.size() != 0) {
            System.currentTimeMillis();
            TxNode dropped = null;
            synchronized (this.queueLock) {
                int i;
                for (i = 0; i < requests.size(); ++i) {
                    this.pendingTiles.addElement(requests.elementAt(i));
                }

                int size;
                // For example, with maxQueue 40 and 45 requests queued, the five oldest at index 0
                // are moved into the dropped list.
                if ((size = this.pendingTiles.size()) > maxQueue) {
                    // drop the oldest requests beyond the queue limit
                    dropped = new TxNode();
                    TxNode droppedList = new TxNode();
                    dropped.addChild(droppedList);

                    for (int j = 0; j < size - maxQueue; ++j) {
                        droppedList.addChild((TxNode) this.pendingTiles.elementAt(0));
                        this.pendingTiles.removeElementAt(0);
                    }
                }
            }

            if (dropped != null) {
                // Called outside queueLock, so clearRequests runs without holding the queue.
                TileManager.instance.clearRequests(dropped);
            }

            synchronized (this.queueLock) {
                this.queueLock.notify();
            }
        }
    }

    public final int process(TxNode response, TxNode request) throws Exception {
        // Results stay in the lists only while listener.onStop runs and are cleared right after,
        // so the listener must read them during that call.
        synchronized (this.resultLock) {
            this.resultItems.removeAllElements();
            this.resultTypes.removeAllElements();

            for (int i = 0; i < response.getChildCount(); ++i) {
                TxNode child = response.getChild(i);
                int type;

                long key;
                GridTile tile;
                RenderSettings settings;
                // Children of any type other than 1239, 1241, 1301, 1234 and 1235 are skipped.
                if ((type = (int) child.getValue(0)) == 1239 ||
                    type == 1241) {
                    key = child.getValue(1);
                    long second = child.getValue(2);
                    int level = (int) child.getValue(3);
                    settings = new RenderSettings();
                    // For types 1239 and 1241, GridTile.keyAt computes the stored key from values
                    // 1 and 2, the level and that level's block size. The level must therefore be
                    // a valid index into RenderSettings.blockSizes.
                    settings.lastTime = GridTile.keyAt(key,
                                                       second,
                                                       level,
                                                       RenderSettings.blockSizes[level]);
                    settings.currentIndex = level;
                    settings.buffer = child.binary;
                    this.resultItems.addElement(settings);
                    this.resultTypes.addElement(new Integer(type));
                } else if (type == 1301) {
                    settings = new RenderSettings();
                    key = child.getValue(1);
                    int level = (int) child.getValue(2);
                    // Type 1301 stores value 1 as the key directly.
                    settings.lastTime = key;
                    settings.currentIndex = level;
                    settings.buffer = child.binary;
                    this.resultItems.addElement(settings);
                    this.resultTypes.addElement(new Integer(type));
                } else if (type == 1234 || type == 1235) {
                    key = child.getValue(1);
                    int level = (int) child.getValue(2);
                    (tile = new GridTile()).key = key;
                    tile.level = level;
                    tile.rawData = child.binary;
                    this.resultItems.addElement(tile);
                    this.resultTypes.addElement(new Integer(type));
                }
            }

            this.listener.onStop(0);
            this.resultItems.removeAllElements();
            this.resultTypes.removeAllElements();
        }

        return 0;
    }

    public final void addRequests(Vector requests) {
        this.enqueue(requests);
    }

    public final TxNode buildPackets() {
        TxNode packet;
        synchronized (this.queueLock) {
            // Returns null for an empty queue. Otherwise it drains every pending request, tile or
            // not, ignoring batchSize.
            if (this.pendingTiles.size() == 0) {
                return null;
            }

            packet = new TxNode();
            TxNode requests = new TxNode();
            packet.addChild(requests);
            System.out.println("******************************************remove tile request size =" +
                               this.pendingTiles.size());

            for (int i = 0; i < this.pendingTiles.size();
                 ++i) {
                requests.addChild((TxNode) this.pendingTiles.elementAt(i));
            }

            this.pendingTiles.removeAllElements();
        }

        // The drained requests are passed to clearRequests and also returned.
        TileManager.instance.clearRequests(packet);
        return packet;
    }

    public final void visit(TxNode response,
                            TxNode request,
                            int status) throws Exception {
        // After the base handling, the finished request is cleared and the waiting worker is
        // woken.
        super.visit(response, request, status);
        if (request != null) {
            TileManager.instance.clearRequests(request);
        }

        synchronized (this.workLock) {
            this.replyReceived = true;
            this.workLock.notify();
        }
    }

    /**
     * The end of a chunked reply clears its requests and wakes the worker; a chunk goes to the
     * normal reply handling.
     */
    public final void visit(TxNode response,
                            TxNode request,
                            int status,
                            boolean ended) throws Exception {
        if (ended) {
            if (request != null) {
                TileManager.instance.clearRequests(request);
            }

            synchronized (this.workLock) {
                this.replyReceived = true;
                this.workLock.notify();
            }
        } else {
            super.visit(response, request, status);
        }

    }
}
