/*
 * A single shared instance holds two CacheStore references, a Hashtable memory cache sized 150 and
 * a WorkerPool. configure fills in the stores and the player type, and startPlayer uses that type
 * to wrap audio segments before it submits them to the pool. The query methods pass straight to
 * PromptBuilder, dispatch hands records to SearchIndex, and isPlaying, pause and stop act on the
 * same pool. configure must run before startPlayer, because the type starts at -1 and any value
 * other than 1 or 3 makes startPlayer throw.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

public final class AudioCache {

    /**
     * Created eagerly in the static initializer, so getInstance never returns null.
     */
    private static AudioCache instance = new AudioCache();
    private WorkerPool player;
    public CacheStore listener;
    public CacheStore proxyListener;
    public Hashtable memoryCache;
    private int playerType;

    public static AudioCache getInstance() {
        return instance;
    }

    public static synchronized void configure(CacheStore lb, CacheStore lb0, int type) {
        instance.listener = lb;
        instance.proxyListener = lb0;
        instance.playerType = type;
    }

    public static void dispatch(TxNode poiRecord, TxNode pattern) {
        SearchIndex.getInstance().setData(poiRecord, pattern);
    }

    private AudioCache() {
        player = new WorkerPool(1);
        memoryCache = new Hashtable(150);
        playerType = -1;
    }

    public final void startPlayer(AudioSegment[] loaders, String name) throws Exception {
        AudioSource source = null;
        switch (playerType) {
            case 1:
                source = new SegmentSequence(loaders, name);
                break;
            case 3:
                source = new SelectionList(loaders, name);
                break;
            default:
                throw new Exception("Unsupported player type");
        }

        player.submit(source);
    }

    public final Vector queryPoints(PathRun run1, PathRun run2, byte pis_route_id, long interval, int nPoints) throws Exception {
        return PromptBuilder.buildPrompts(run1, run2, pis_route_id, interval, nPoints);
    }

    public final Vector queryRoute(byte category1, TxNode record1, byte category2, TxNode record2, int nPoints, int direction, boolean nearbyPOI) throws Exception {
        return PromptBuilder.buildCountPrompts(category1, record1, category2, record2, nPoints, direction, nearbyPOI);
    }

    public final boolean isPlaying() {
        if (!player.isIdle()) {
            return true;
        }
        return false;
    }

    public final void pause() {
        player.clearQueue();
    }

    public final void stop() {
        player.interruptAll();
    }
}
