package unnamed;

/**
 * What the network layer has done in this run, for the log screen of the hidden service menu
 * (MainController screen 11: "Send log" or "Has no log").
 */
public final class NetworkInfo {
    private static NetworkInfo instance = null;

    private NetworkInfo() {
    }

    public static synchronized NetworkInfo getInstance() {
        if (instance == null) {
            instance = new NetworkInfo();
        }
        return instance;
    }

    /**
     * True once RequestManager has sent a request in this run, so there are exchanges to log;
     * false before the first one.
     */
    public final boolean isConnected() {
        return RequestManager.requestCount > 0;
    }
}
