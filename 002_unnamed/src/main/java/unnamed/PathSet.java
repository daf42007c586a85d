package unnamed;

/**
 * Getter-only interface. Reply holds one as its provider.
 *
 * <p>A route (Route): its runs, its id, the time its guidance starts at, the velocity (as GpsFix
 * tileX/tileY) the tracked position starts with, how far the position may fall back before it
 * counts as off the route, and isValid once its runs are prepared.</p>
 */
public interface PathSet {

    PathRun getSatellite(int index);

    int getSatelliteCount();

    int id();

    long startTime();

    boolean isValid();

    int tileX();

    int tileY();

    int maxOffset();
}
