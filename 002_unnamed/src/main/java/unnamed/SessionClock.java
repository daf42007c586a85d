package unnamed;

/**
 * Clock of one run of the program: ListCache starts it when loading is done (initGame) and stops
 * it on exit (exitApp). elapsed holds the time it has run, in milliseconds; a stopped clock can be
 * started again and goes on counting from there.
 */
public final class SessionClock {
    private static SessionClock instance = null;
    /** Time of the periods already ended, in milliseconds. */
    public long elapsed = 0L;
    /** When the running period began, or -1 while the clock is stopped. */
    private long startedAt = -1L;

    private SessionClock() {
    }

    public static synchronized SessionClock getInstance() {
        if (instance == null) {
            instance = new SessionClock();
        }
        return instance;
    }

    /** Starting a running clock changes nothing. */
    public final synchronized void start() {
        if (startedAt == -1L) {
            startedAt = System.currentTimeMillis();
        }
    }

    /** Adds the running period to elapsed; stopping a stopped clock changes nothing. */
    public final synchronized void stop() {
        if (startedAt != -1L) {
            elapsed += System.currentTimeMillis() - startedAt;
            startedAt = -1L;
        }
    }
}
