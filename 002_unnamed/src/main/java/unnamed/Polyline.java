package unnamed;

/**
 * A piece of route geometry: its points packed in coords as {lat0, lon0, lat1, lon1, ...} (1/100000
 * degree), with its id, road kind and the road's name and other name.
 */
public final class Polyline {
    public Integer id;
    public int kind;
    public String name;
    public String altLabel;
    public int[] coords = new int[0];

    public final int pointCount() {
        return coords.length >> 1;
    }

    /** Latitude of point i. */
    public final int getX(int i) {
        return coords[i << 1];
    }

    /** Longitude of point i. */
    public final int getY(int i) {
        return coords[(i << 1) + 1];
    }
}
