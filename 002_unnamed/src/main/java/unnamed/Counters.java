/*
 * Two process-wide static counters, both starting at zero.
 */
package unnamed;

public final class Counters {

    public static int pendingCount = 0;
    public static int errorCount = 0;
}
