package unnamed;

/**
 * The position on the route: a point at a distance from the start of the route's shape.
 * Coordinates are degrees * 100000 and distances latitude units (1/100000 degree), as ByteUtil
 * measures them. So far this holds what the along-route simulation (SampleThread) uses; the
 * shape comes from the route part (RouteController).
 */
public class Result {
    /** The route's shape points. */
    private int[] latitudes;
    private int[] longitudes;
    /** The shape point that starts the segment holding position. */
    private int segment;

    /** Distance from the start of the route. */
    public int position;
    /** The point at position. */
    public GpsFix lastFix = new GpsFix();

    /** Gives the start of the segment holding position: {latitude, longitude}. */
    public void readPosition(int[] point) {
        point[0] = latitudes[segment];
        point[1] = longitudes[segment];
    }

    /** Gives the end of that segment, where the position is heading. */
    public void readVelocity(int[] point) {
        int end = Math.min(segment + 1, latitudes.length - 1);
        point[0] = latitudes[end];
        point[1] = longitudes[end];
    }

    /** Moves to a distance from the start, kept within the route, and sets lastFix there. */
    public void advance(int distance) {
        position = Math.max(distance, 0);
        int start = 0;
        segment = 0;
        while (segment < latitudes.length - 1) {
            int length = ByteUtil.distance(latitudes[segment], longitudes[segment],
                    latitudes[segment + 1], longitudes[segment + 1]);
            if (position < start + length) {
                int along = position - start;
                lastFix.latitude = latitudes[segment]
                        + (int) ((long) (latitudes[segment + 1] - latitudes[segment]) * along / length);
                lastFix.longitude = longitudes[segment]
                        + (int) ((long) (longitudes[segment + 1] - longitudes[segment]) * along / length);
                return;
            }
            start += length;
            segment++;
        }
        // Past the end: the position stays at the last point.
        position = start;
        segment = Math.max(latitudes.length - 2, 0);
        lastFix.latitude = latitudes[latitudes.length - 1];
        lastFix.longitude = longitudes[longitudes.length - 1];
    }
}
