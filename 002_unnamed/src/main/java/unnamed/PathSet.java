package unnamed;

/**
 * Getter-only interface. Reply holds one as its provider.
 */
public interface PathSet {

    PathRun getSatellite(int index);

    int getSatelliteCount();

    int getCapacity();

    long getFixTime();

    boolean isValid();

    int getHeading();

    int getAltitude();

    int getQuality();
}
