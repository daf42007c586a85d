package unnamed;

/**
 * A task a WorkerPool hands to one of its workers (ErrorLog): requests, the request scheduler,
 * background fetches and audio jobs. WorkerPool takes it by the same name.
 */
public interface AudioInput {

    /** Runs the task on the calling worker thread; worker is the worker's index in its pool. */
    void execute(int worker);

    /** A task that is done is skipped when a worker takes it. */
    boolean isDone();

    /** Stops the task; a worker calls it when its pool is cleared or stopped. */
    void cancel();
}
