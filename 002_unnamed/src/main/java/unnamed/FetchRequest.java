package unnamed;

/**
 * One-shot job that runs a {@link Fetchable} on a shared
 * {@link WorkerPool}.
 *
 * <p>A shared worker pool with five slots handles all fetch requests.
 * The target {@link Fetchable} is invoked inside a try/catch that swallows
 * all exceptions, so a failure on a background fetch never reaches the
 * caller.</p>
 */
public final class FetchRequest implements AudioInput {

    /** Pool of worker threads shared across all fetch requests. */
    private static WorkerPool pool = new WorkerPool(5);

    /** Object whose {@code call(int)} method is executed in the background. */
    private Fetchable target;

    /** Integer argument forwarded to {@link Fetchable#call(int)}. */
    private int argument;

    /**
     * Create and submit a one-shot fetch task to the background pool.
     *
     * @param p        call target to invoke in the background
     * @param argument argument forwarded to {@link Fetchable#call(int)}
     * @return the enqueued request
     */
    public static FetchRequest submit(Fetchable p, int argument) {
        FetchRequest job = new FetchRequest(p, argument);
        // At most five fetches run at once; further jobs wait for a free worker.
        FetchRequest.pool.submit((AudioInput) job);
        return job;
    }

    /** Interrupt the tasks in the worker pool. */
    public static void flushAll() {
        pool.interruptAll();
    }

    private FetchRequest(Fetchable p, int n) {
        this.target = p;
        this.argument = n;
    }

    public final void execute(int workerId) {
        try {
            // Exceptions from the target are dropped, so the target must report failures through
            // its own callback.
            target.call(argument);
        } catch (Exception e) {}
    }

    public final void cancel() {}

    public final boolean isDone() {
        // Always reports not done.
        return false;
    }
}
