package unnamed;

/**
 * One network call tracked from queueing to delivery; the constructor registers it in the owner's
 * pending list, and every exit path of send or handleReply removes it again.
 */
public final class PendingRequest implements AudioInput {
    private static int instanceCount;
    public RequestListener listener;
    private RequestQueue owner;
    public TxNode packet;
    public TxNode response;
    public boolean done, cancelled;
    public String url;
    public boolean synchronous;
    public int flags;
    private Object waitLock;
    private Object cancelLock;
    public long deadline;

    public PendingRequest(TxNode n, Object lock, boolean synchronous, RequestListener acceptor, RequestQueue sender, long timeout, String url,
                          int flags) {
        cancelLock = new Object();
        instanceCount++;
        packet = n;
        waitLock = lock;
        this.synchronous = synchronous;
        listener = acceptor;
        owner = sender;
        this.url = url;
        this.flags = flags;
        deadline = System.currentTimeMillis() + timeout;
        // Registration happens under the queue lock because the worker thread removes entries from
        // the same vector.
        synchronized (sender.lock) {
            sender.pending.addElement(this);
            return;
        }
    }

    /**
     * Setting the flag under cancelLock orders it against deliver's test-and-set, so a cancelled
     * request never reaches the listener afterwards.
     */
    public final void cancel() {
        synchronized (cancelLock) {
            cancelled = true;
(owner.session).closeInBackground();

        }
        // A worker skips a cancelled request (isDone), so it is delisted here rather than in
        // execute.
        synchronized (owner.lock) {
            owner.pending.removeElement(this);
        }
    }

    public final boolean isDone() {
        return cancelled;
    }

    public final void execute(int retryCount) {
        int errorCode = 0;

        TxNode response = null;
        // A request cancelled before sending is dropped from the pending list without touching the
        // network or the usage counter.
        if (cancelled) {
            synchronized (owner.lock) {
                owner.pending.removeElement(this);
            }
            return;
        }
        try {
            RequestManager.beginUse();

            NetworkClient client = owner.session;
            byte[] encoded = TxNode.encode(packet);
            byte[] responseBytes;
            // A null reply or a cancel during transfer returns at once, yet the finally block
            // still ends usage, wakes a synchronous waiter and delists the request.
            if ((responseBytes = client.request(encoded, retryCount, this)) == null || cancelled) {
                return;
            }

            try {
                if (client.textContent) {
                    response = buildRequest(responseBytes);
                } else {
                    response = TxNode.decode(responseBytes, 0);
                }

            } catch (Exception e) {
                // Status 8 marks an undecodable reply; a missing reply with no other code becomes
                // 10 in the finally block.
                errorCode = 8;
            }

        } catch (Exception e) {
            return;
        } finally {
            RequestManager.endUse();
            if (response == null && errorCode == 0) {
                errorCode = 10;
            }
            if (synchronous) {
                synchronized (waitLock) {
                    // The waiter in RequestManager also sets done when it times out, so the notify
                    // happens at most once and a late reply is not stored.
                    if (!done) {
                        done = true;
                        this.response = cancelled ? null : response;
                        waitLock.notify();
                    }
                }
            }
            if (!cancelled) {
                deliver(response, errorCode);
            }
            synchronized (owner.lock) {
                owner.pending.removeElement(this);
            }
        }
    }

    public final void deliver(TxNode n, int status) {
        if (listener == null || synchronous) {
            return;
        }
        // Test-and-set under cancelLock: the first caller flips cancelled and delivers, any later
        // or concurrent caller sees true and returns, so the listener is called at most once.
        boolean wasCancelled = true;
        if (!cancelled) {
            synchronized (cancelLock) {
                wasCancelled = cancelled;
                cancelled = true;
            }
        }
        if (wasCancelled) {
            return;
        }
        try {
            listener.visit(n, packet, status);
            // Status 2 from the listener's point of view ends the exchange: the request is
            // delisted and the connection closed in the background.
            if (status == 2) {
                synchronized (owner.lock) {
                    owner.pending.removeElement(this);
                }
(owner.session).closeInBackground();

            }
        } catch (Exception e) {
        }
    }

    // Wraps a raw text-mode reply into a node tree shaped like a decoded binary reply
    private static TxNode buildRequest(byte[] responseBytes) {
        TxNode root = new TxNode();
        TxNode protoNode = new TxNode();
        protoNode.setValue(0L);
        // The second setValue follows the first; both are kept in the order a decoded binary reply
        // would carry them.
        protoNode.setValue(187L);
        if (NetworkClient.lastTextBody != null) {
            protoNode.addMessage(NetworkClient.lastTextBody);
        }
        protoNode.binary = responseBytes;
        root.addChild(protoNode);
        return root;
    }

    /**
     * The end of a chunked reply ends usage here itself, because this path does not run through
     * send's finally block.
     */
    public final void handleReply(byte[] response, byte[] headerData, boolean ended) {
        if (listener != null && !synchronous) {
            if (ended) {
                RequestManager.endUse();
                synchronized (owner.lock) {
                    owner.pending.removeElement(this);
                }
                boolean wasCancelled = true;
                if (!cancelled) {
                    synchronized (cancelLock) {
                        wasCancelled = cancelled;
                        cancelled = true;
                    }
                }
                if (wasCancelled) {
                    return;
                }
                try {
                    // The trailing true flags the end; a chunk below passes false after appending
                    // the decoded header node.
                    listener.visit(null, packet, 0, true);
                } catch (Exception e) {
                }
            } else {
                try {
                    TxNode node = TxNode.decode(response, 0);
                    node.addChild(TxNode.decode(headerData, 0));
                    listener.visit(node, packet, 0, false);
                } catch (Exception e) {
                }
            }
        }
    }
}
