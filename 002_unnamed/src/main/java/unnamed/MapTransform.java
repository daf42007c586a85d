/*
 * Holds a map position and a view angle (tilt, heading, zoom) and turns them into a 3x3 matrix and
 * a screen offset in fixed point with 13 fraction bits. Setters only mark the trig values dirty;
 * computeMatrix recomputes them lazily through updateTrig before filling the matrix.
 */
package unnamed;

public final class MapTransform {
    public long mapX = 0;
    public long mapY = 0;
    public int tileX = 0;
    public int tileY = 0;
    private int rotationDeg = 0;
    public int zoom = 50;
    public int scale;
    public int heading = 270;
    public int tilt = 60;
    public long screenX;
    public long screenY;
    public long scaleFactor = 0;
    public int cosHeading;
    public int sinHeading;
    public int cosTilt;
    public int sinTilt;

    private boolean tiltDirty = true;
    private boolean headingDirty = true;

    public int[][] transform = {{0, 0, 0}, {0, 0, 0}, {0, 0, 0}};

    private static int[] sineTable = new int[]{8192, 8172, 8112, 8012, 7874, 7697, 7483, 7233, 6947, 6627, 6275, 5892, 5481, 5043, 4580, 4096, 3591, 3068, 2531, 1981, 1422, 856, 285, -285};

    /**
     * Angles are whole degrees; negatives are treated as their absolute value and everything folds
     * into 0 to 90, where the table gives sine(0) = 8192 and sine(90) = 0, so sine(180) = -8192.
     */
    public static int sine(int degrees) {
        degrees = Math.abs(degrees);
        int normalizedDeg = degrees % 360;
        if (normalizedDeg > 270) return sine(360 - normalizedDeg);
        if (normalizedDeg > 180) return -sine(normalizedDeg - 180);
        if (normalizedDeg > 90) return -sine(180 - normalizedDeg);
        int index = normalizedDeg / 4;
        int remainder = 4 - (normalizedDeg % 4);
        // linear interpolation between neighbouring table entries in 4-degree steps
        int sine = sineTable[index] * remainder + sineTable[index + 1] * (4 - remainder);
        return sine >> 2;
    }

    /**
     * cosine(0) = sine(270) = 0 and cosine(90) = sine(360) = 8192.
     */
    public static int cosine(int degrees) {
        return sine(degrees + 270);
    }

    public final void setPosition(long x, long y, boolean forceCoordinateMode) {
        mapX = x;
        mapY = y;
        if (forceCoordinateMode) {
            scaleFactor = sine(0);
            tileY = MercatorMath.longitudeToX((int) y);
            tileX = MercatorMath.latitudeToY((int) x);
        } else {
            // Drops the five low decimal digits of mapX before the table lookup.
            scaleFactor = sine((int) (mapX / 100000L));
        }
    }

    public final void setTilt(int tilt) {
        this.tilt = tilt;
        tiltDirty = true;
    }

    public final void setZoom(int zoom) {
        this.zoom = zoom;
        tiltDirty = true;
    }

    public final void setHeading(int rotation) {
        rotationDeg = rotation;
        heading = 270 - rotationDeg;
        headingDirty = true;
    }

    /**
     * Rounds toward zero, unlike a plain shift: -12289 gives -1, not -2.
     */
    public static long fromFixed(long value) {
        return value < 0 ? -((-value) >> 13) : value >> 13;
    }

    public final void updateTrig() {
        if (tiltDirty) {
            cosTilt = cosine(tilt);
            sinTilt = sine(tilt);
            // Defaults give sine(60) = 4096 and scale (50 << 13) / 4096 = 100; a tilt whose sine
            // is 0, such as 90, divides by zero.
            scale = (zoom << 13) / sinTilt;
            tiltDirty = false;
        }
        if (headingDirty) {
            cosHeading = cosine(heading);
            sinHeading = sine(heading);
            headingDirty = false;
        }
    }

    public final void computeMatrix(boolean coordinateMode) {
        updateTrig();
        // With defaults, heading 270 gives sinHeading 0 and cosHeading -8192, and cosTilt is 7090,
        // so hcos is 0 and vcos is -(7090 * 100 >> 13) = -86, making screenY mapX + 86.
        int hcos = cosTilt * scale;
        hcos = (int) fromFixed(fromFixed((long) hcos) * sinHeading);
        screenX = fromFixed(coordinateMode ? tileY * scaleFactor : mapY * scaleFactor) - hcos;
        int vcos = cosTilt * scale;
        vcos = (int) fromFixed(fromFixed((long) vcos) * cosHeading);
        screenY = coordinateMode ? tileX - vcos : mapX - vcos;
        transform[0][0] = -cosHeading;
        transform[0][1] = -((int) fromFixed(sinTilt * sinHeading));
        transform[0][2] = (int) fromFixed(cosTilt * sinHeading);
        transform[1][0] = sinHeading;
        transform[1][1] = -((int) fromFixed(sinTilt * cosHeading));
        transform[1][2] = (int) fromFixed(cosTilt * cosHeading);
        transform[2][1] = cosTilt;
        transform[2][2] = sinTilt;
    }
}
