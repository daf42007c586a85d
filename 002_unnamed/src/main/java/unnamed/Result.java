package unnamed;

/**
 * The position on the route (NavView calls it DataSource). It lies on run runIndex of route, at
 * offset, the distance from the start of that run; there it is on polyline lineIndex of the run,
 * on the piece from point pointIndex to pointIndex + 1. position is the fix at that point: its
 * latitude and longitude are on the route, and the guidance keeps there the time, speed and
 * velocity (tileX, tileY) of the vehicle it tracks.
 *
 * <p>Coordinates are degrees * 100000 and distances latitude units (1/100000 degree), as in
 * Polyline. A run's length is PathRun.totalLength, the sum of its polylines; moves carry over into
 * the runs before and after, as far as their polylines are loaded.</p>
 */
public class Result {
    public PathSet route;
    public int runIndex;
    public int lineIndex;
    public int pointIndex;
    /** Distance from the start of the run. */
    public int offset;
    /** Set when the last move went past the end of the last loaded run; offset is then past it. */
    public boolean pastEnd;
    public GpsFix position = new GpsFix();
    /** Distance from the start of the current piece. */
    private int along;

    public final PathRun getRun() {
        return route.getSatellite(runIndex);
    }

    public final PathRun nextRun() {
        return route.getSatellite(runIndex + 1);
    }

    /** Whether the current run is the route's last. */
    public final boolean isFinalSegment() {
        return runIndex >= route.getSatelliteCount() - 1;
    }

    /** Length of the current run. */
    public final int segmentLength() {
        return getRun().totalLength;
    }

    /** Latitude of the current run's first point. */
    public final int segmentStartX() {
        return getRun().segments[0].getX(0);
    }

    /** Longitude of the current run's first point. */
    public final int segmentStartY() {
        return getRun().segments[0].getY(0);
    }

    /** Gives the current run's first point: {latitude, longitude}. */
    public final void getStartPoint(int[] point) {
        point[0] = segmentStartX();
        point[1] = segmentStartY();
    }

    /** Gives the current run's last point, where its turn is. */
    public final void getEndPoint(int[] point) {
        Polyline[] lines = getRun().segments;
        Polyline last = lines[lines.length - 1];
        point[0] = last.getX(last.pointCount() - 1);
        point[1] = last.getY(last.pointCount() - 1);
    }

    /** Gives the start of the piece holding the position. */
    public final void readPosition(int[] point) {
        Polyline line = currentLine();
        point[0] = line.getX(pointIndex);
        point[1] = line.getY(pointIndex);
    }

    /** Gives the end of that piece, where the position is heading. */
    public final void readVelocity(int[] point) {
        Polyline line = currentLine();
        int end = Math.min(pointIndex + 1, line.pointCount() - 1);
        point[0] = line.getX(end);
        point[1] = line.getY(end);
    }

    public final Polyline currentLine() {
        return getRun().segments[lineIndex];
    }

    /** Latitude of the position. */
    public final int x() {
        return position.latitude;
    }

    /** Longitude of the position. */
    public final int y() {
        return position.longitude;
    }

    public final boolean isStationary() {
        return position.speed == 0;
    }

    /** Distance from the start of the route. */
    public final int progress() {
        int distance = offset;
        for (int i = 0; i < runIndex; i++) {
            distance += route.getSatellite(i).totalLength;
        }
        return distance;
    }

    /** How far ahead a point target from the start of the route lies, at most max. */
    public final int offsetOf(int target, int max) {
        return Math.min(target - progress(), max);
    }

    /**
     * Sets the position to a point (latitude, longitude) that lies along (distance) past point
     * point of polyline line of run run, with its time.
     */
    public final void setResult(int run, int line, int point, int distance, int latitude, int longitude, long time) {
        runIndex = run;
        lineIndex = line;
        pointIndex = point;
        along = distance;
        Polyline[] lines = getRun().segments;
        offset = distance;
        for (int i = 0; i < line; i++) {
            offset += lines[i].length;
        }
        for (int i = 0; i < point; i++) {
            offset += lines[line].lengths[i];
        }
        pastEnd = false;
        position.latitude = latitude;
        position.longitude = longitude;
        position.fixTime = time;
    }

    public final void copyFrom(Result other) {
        route = other.route;
        runIndex = other.runIndex;
        lineIndex = other.lineIndex;
        pointIndex = other.pointIndex;
        offset = other.offset;
        along = other.along;
        pastEnd = other.pastEnd;
        position = new GpsFix(other.position);
    }

    /** Moves to a distance from the start of the current run. */
    public final void moveTo(int distance) {
        offset = distance;
        updatePosition();
    }

    /**
     * After offset changed: carries it over into the runs before or after while it lies outside
     * the current run, then finds the piece and puts the position's latitude and longitude there.
     */
    public final void updatePosition() {
        pastEnd = false;
        while (offset < 0 && runIndex > 0 && isLoaded(runIndex - 1)) {
            runIndex--;
            offset += getRun().totalLength;
        }
        if (offset < 0) {
            offset = 0;
        }
        while (offset >= getRun().totalLength) {
            if (runIndex + 1 >= route.getSatelliteCount() || !isLoaded(runIndex + 1)) {
                pastEnd = offset > getRun().totalLength;
                break;
            }
            offset -= getRun().totalLength;
            runIndex++;
        }
        locate(Math.min(offset, getRun().totalLength));
    }

    /** Moves to the next point of the route (the end of the route when there is none). */
    public final void next() {
        moveTo(pieceStart() + pieceLength());
    }

    /** Moves to the start of the current piece, or to the point before when already there. */
    public final void previous() {
        int start = pieceStart();
        if (along > 0) {
            moveTo(start);
        } else if (pointIndex > 0) {
            moveTo(start - currentLine().lengths[pointIndex - 1]);
        } else if (lineIndex > 0) {
            Polyline before = getRun().segments[lineIndex - 1];
            moveTo(start - (before.lengths.length > 0 ? before.lengths[before.lengths.length - 1] : 0));
        } else if (runIndex > 0 && isLoaded(runIndex - 1)) {
            Polyline[] lines = route.getSatellite(runIndex - 1).segments;
            Polyline before = lines[lines.length - 1];
            moveTo(start - (before.lengths.length > 0 ? before.lengths[before.lengths.length - 1] : 0));
        }
    }

    /** Whether the position is at the last point of the loaded route. */
    public final boolean atEnd() {
        return along >= pieceLength() && offset >= getRun().totalLength
                && (runIndex + 1 >= route.getSatelliteCount() || !isLoaded(runIndex + 1));
    }

    private boolean isLoaded(int run) {
        PathRun r = route.getSatellite(run);
        return r != null && r.segments != null;
    }

    /** Distance from the start of the run to the start of the current piece. */
    private int pieceStart() {
        return Math.min(offset, getRun().totalLength) - along;
    }

    private int pieceLength() {
        Polyline line = currentLine();
        return pointIndex < line.lengths.length ? line.lengths[pointIndex] : 0;
    }

    /** Sets lineIndex, pointIndex, along and the position for a distance within the current run. */
    private void locate(int distance) {
        Polyline[] lines = getRun().segments;
        int start = 0;
        for (int l = 0; l < lines.length; l++) {
            int[] pieces = lines[l].lengths;
            for (int p = 0; p < pieces.length; p++) {
                boolean last = l == lines.length - 1 && p == pieces.length - 1;
                if (distance < start + pieces[p] || last) {
                    lineIndex = l;
                    pointIndex = p;
                    along = Math.min(distance - start, pieces[p]);
                    Polyline line = lines[l];
                    int length = pieces[p];
                    position.latitude = line.getX(p) + (length == 0 ? 0
                            : (int) ((long) (line.getX(p + 1) - line.getX(p)) * along / length));
                    position.longitude = line.getY(p) + (length == 0 ? 0
                            : (int) ((long) (line.getY(p + 1) - line.getY(p)) * along / length));
                    return;
                }
                start += pieces[p];
            }
        }
    }
}
