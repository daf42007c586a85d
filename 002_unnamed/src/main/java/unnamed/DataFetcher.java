package unnamed;

import java.util.Vector;

/**
 * Background task that waits for GPS fixes and hands them to a
 * {@link Loader}.
 *
 * <p>A single-fix request uses a recent cached fix or waits for a new one.
 * Larger requests poll the {@link GpsReceiver} cache every second. When no
 * suitable fixes arrive before the timeout, the sink's {@code onEmpty()} is
 * called instead.</p>
 */
public final class DataFetcher implements Fetchable {

    /** Time in milliseconds to wait for fixes. */
    public static long timeoutMs = 30000;

    /** {@link Loader} that receives the fixes or the empty notice. */
    private Loader sink;

    /** Number of fixes the receiver had when this fetcher was created. */
    private int initialCount;

    /** When set, the fetch stops without delivering anything. */
    public boolean cancelled = false;

    public DataFetcher(Loader sink, int count) {
        this.sink = sink;
        // The fix count at creation is the baseline readCached compares against to tell new fixes
        // from cached ones.
        initialCount = GpsReceiver.getInstance().getLength();
        FetchRequest.submit((Fetchable) this, count);
    }

    public final void call(final int n) throws Exception {
        long deadline = System.currentTimeMillis() + timeoutMs;

        if (n == 1) {
            Vector cache = GpsReceiver.getInstance().getEntries(1);

            if (cache.size() > 0) {
                GpsFix p = (GpsFix) cache.firstElement();
                // A cached single fix younger than 30 seconds is delivered without asking the
                // receiver again.
                if ((p.fixTime + 30000L) > System.currentTimeMillis()) {
                    deliver(cache, 1);
                    return;
                }
            }

            final int saved = GpsReceiver.getInstance().getLength();
            final int before = GpsReceiver.getStatus();
            GpsReceiver.refresh();

            while (System.currentTimeMillis() < deadline) {
                // An update that brings no new fix triggers another request; only a rise in the
                // fix count ends the wait early.
                if (saved < GpsReceiver.getInstance().getLength() ||
                        before < GpsReceiver.getStatus()) {
                    if (saved < GpsReceiver.getInstance().getLength()) break;
                    GpsReceiver.refresh();
                }
                ByteUtil.sleep(1000);
            }

            if (!cancelled) {
                // On timeout an empty vector with count 0 makes deliver call onEmpty.
                if (System.currentTimeMillis() > deadline) {
                    deliver(new Vector(), 0);
                } else {
                    deliver(GpsReceiver.getInstance().getEntries(1), 1);
                }
            }

            return;
        }

        // Busy waiting shares the same deadline, so a receiver busy for the whole timeout yields
        // onEmpty.
        while (GpsReceiver.hasFix()) {
            ByteUtil.sleep(1000);
            if (System.currentTimeMillis() > deadline) {
                deliver(new Vector(), n);
                return;
            }
        }

        while (true) {
            Vector result = readCached(n);
            if (cancelled) return;
            if (result != null) {
                deliver(result, n);
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                deliver(new Vector(), n);
                return;
            }
            ByteUtil.sleep(1000);
        }
    }

    /** Deliver the fixes to the sink, or report that the expected fixes did not arrive. */
    private void deliver(Vector v, int count) throws Exception {
        // Fewer fixes than requested count as a failure, so onData always gets exactly count
        // elements.
        if (v == null || v.size() != count || count <= 0) {
            sink.finish();
        } else {
            sink.load(v);
        }
    }

    private Vector readCached(final int n) {
        GpsReceiver r = GpsReceiver.getInstance();
        Vector fixes = r.getEntries(n);
        if (fixes.size() != n) return null;

        // At least n fixes newer than the baseline exist, so only the newest one's validity is
        // checked.
        if (r.getLength() >= (this.initialCount + n)) {
            GpsFix last = (GpsFix) fixes.elementAt(0);
            if (!last.valid) return null;
            return fixes;
        }

        // Needs one more stored fix than requested before the older cached set is used.
        if (r.getLength() < (1 + n)) return null;

        GpsFix first = (GpsFix) fixes.elementAt(0);
        GpsFix prev = (GpsFix) fixes.elementAt(n - 1);
        // With n 3 the gap limit is 20000 ms; the time difference is multiplied by ten before
        // comparing.
        long deltaMs = Math.abs(prev.fixTime - first.fixTime) * 10;
        long maxGap = 1000 * (5 * n + 5);

        if (!first.valid || !prev.valid || deltaMs >= maxGap) return null;
        return fixes;
    }
}
