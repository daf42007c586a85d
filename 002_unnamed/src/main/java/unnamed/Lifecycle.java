/*
 * Declares a cancel operation and a wait that takes a count of milliseconds, and both may throw.
 */
package unnamed;

public interface Lifecycle {

    void cancel() throws Exception;

    void awaitMillis(long millis) throws Exception;
}
