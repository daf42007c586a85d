package unnamed;

import java.util.Vector;

/**
 * Usage and error reports to the server. SettingsStore reports every failed exchange here (event
 * "EN00" with the error code and the reply that failed) and hands over the reference the server
 * sends in reply block 155, once per run.
 *
 * <p>A report goes out as command 155, the number of the block that brings the reference:
 * messages [event, detail, reference], plus a child carrying the data as its binary when there is
 * any; the request carries the usual session blocks. Reports wait in a short queue and are sent
 * one at a time; a report the server does not take stays queued until the next one is sent.</p>
 */
public final class Tracker extends ServerRequest {

    /** Command number of a report. */
    public static final int COMMAND = 155;

    /** Reports kept at most while the server cannot be reached; the oldest go first. */
    private static final int MAX_QUEUED = 10;

    private static Tracker instance;

    /** The reference from reply block 155, sent with every report; "" until it comes. */
    private static String reference = "";

    /** Set by start(): the reference has been taken for this run. */
    public boolean started = false;

    /** Reports not sent yet, each a String[] {event, detail} and its data (byte[] or null). */
    private final Vector queue = new Vector();

    /** The report on its way, or null. */
    private Object[] inFlight;

    private Tracker() {
        super(null, AppInfo.getInstance());
    }

    public static synchronized Tracker getInstance() {
        if (instance == null) {
            instance = new Tracker();
        }
        return instance;
    }

    /** Takes the server's reference and reports it back as usage event "US00". */
    public static void send(String ref) {
        reference = ref == null ? "" : ref;
        getInstance().report("US00", reference, null, true);
    }

    /** Marks the reference as taken for this run. */
    public final void start() {
        started = true;
    }

    /**
     * Queues a report; sendNow sends the queue at once, otherwise it goes with the next report
     * that is sent.
     */
    public final void report(String event, String detail, byte[] data, boolean sendNow) {
        synchronized (queue) {
            if (queue.size() >= MAX_QUEUED) {
                queue.removeElementAt(0);
            }
            queue.addElement(new Object[] { new String[] { event, detail }, data });
        }
        if (sendNow) {
            sendNext();
        }
    }

    private void sendNext() {
        Object[] next;
        synchronized (queue) {
            if (inFlight != null || queue.isEmpty()) {
                return;
            }
            next = (Object[]) queue.elementAt(0);
            inFlight = next;
        }
        String[] text = (String[]) next[0];
        TxNode[] children = null;
        if (next[1] != null) {
            TxNode data = new TxNode();
            data.binary = (byte[]) next[1];
            children = new TxNode[] { data };
        }
        sendRequest(COMMAND, new String[] { text[0], text[1], reference }, children, null, 0);
    }

    /** Code 64 in the status node for command 155 means the report was taken. */
    public final int process(TxNode response, TxNode request) {
        if (response == null) {
            return 5;
        }
        for (int i = 0; i < response.getChildCount(); i++) {
            TxNode child = response.getChild(i);
            if (child.getFirstValue() == 0 && child.getSecondValue() == COMMAND) {
                this.resultCode = child.getThirdValue();
            }
        }
        boolean taken = this.resultCode == 64;
        synchronized (queue) {
            if (taken && inFlight != null) {
                queue.removeElement(inFlight);
            }
            inFlight = null;
        }
        if (taken) {
            sendNext();
        }
        return this.resultCode;
    }

    /** A failed exchange keeps the report queued for the next attempt. */
    public final void visit(TxNode response, TxNode request, int errorCode) throws Exception {
        if (response == null || errorCode != 0) {
            synchronized (queue) {
                inFlight = null;
            }
        }
        super.visit(response, request, errorCode);
    }
}
