/*
 * Maps longitude linearly and latitude through three tables indexed by whole degree onto a grid
 * 2^25 wide, with the equator at y 2^24 and y growing southward. The tile helpers all assume tiles
 * 2^(6+zoom) pixels wide: pixelToTile, tileToPixel and unpackTileTo use that width, and
 * packTileKey stores a tile's x and y in 24 bits each.
 */
package unnamed;

public final class MercatorMath {
    /*
     * Mercator projection helpers. Coordinates are given in 1/100000 degree;
     * latitude is mapped through precomputed per-degree lookup tables.
     */

    private static final int[] ZOOM_STEPS = {46603, 139826, 233090, 326426, 419862, 513426, 607147, 701055, 795179, 889549,
            984195, 1079147, 1174438, 1270098, 1366159, 1462655, 1559620, 1657087, 1755092, 1853670, 1952861, 2052700,
            2153229, 2254486, 2356516, 2459360, 2563064, 2667674, 2773240, 2879810, 2987438, 3096179, 3206089, 3317228,
            3429658, 3543445, 3658658, 3775369, 3893653, 4013591, 4135268, 4258772, 4384198, 4511647, 4641224, 4773043,
            4907225, 5043898, 5183199, 5325277, 5470288, 5618402, 5769803, 5924688, 6083271, 6245782, 6412475, 6583622,
            6759524, 6940510, 7126940, 7319213, 7517769, 7723097, 7935743, 8156317, 8385507, 8624088, 8872942, 9133077,
            9405651, 9692006, 9993706, 10312592, 10650850, 11011106, 11396544, 11811089, 12259647, 12748464, 13285666,
            13882097, 14552687, 15318797, 16212554, 17285563, 18628756, 20426451, 23154982, 29022232};
    private static final int[] ZOOM_OFFSETS = {7636, 7639, 7644, 7651, 7661, 7674, 7688, 7705, 7725, 7747, 7771, 7798, 7828, 7860,
            7895, 7933, 7973, 8017, 8063, 8112, 8165, 8220, 8279, 8342, 8407, 8477, 8550, 8627, 8709, 8794, 8884, 8979,
            9078, 9183, 9292, 9408, 9529, 9656, 9790, 9931, 10079, 10234, 10398, 10570, 10751, 10942, 11143, 11356,
            11580, 11817, 12068, 12333, 12614, 12913, 13229, 13567, 13926, 14309, 14718, 15156, 15626, 16132, 16676,
            17264, 17900, 18591, 19343, 20165, 21067, 22061, 23160, 24383, 25750, 27288, 29031, 31022, 33317, 35991,
            39144, 42918, 47512, 53228, 60527, 70173, 83509, 103150, 134948, 195292, 354794, 27909010};
    private static final int[] ZOOM_STEPS_ALT = {7635, 7637, 7641, 7647, 7656, 7667, 7681, 7697, 7715, 7736, 7759, 7785, 7813, 7844,
            7877, 7914, 7953, 7995, 8039, 8087, 8138, 8192, 8249, 8310, 8374, 8442, 8513, 8588, 8667, 8751, 8839, 8931,
            9028, 9130, 9237, 9349, 9468, 9592, 9722, 9860, 10004, 10155, 10315, 10483, 10659, 10845, 11041, 11248,
            11466, 11697, 11941, 12198, 12472, 12761, 13069, 13395, 13743, 14114, 14510, 14934, 15387, 15874, 16399,
            16964, 17575, 18238, 18959, 19745, 20606, 21552, 22596, 23755, 25047, 26496, 28131, 29992, 32127, 34601,
            37500, 40943, 45097, 50206, 56641, 64991, 76259, 92292, 116918, 159585, 251750, 606495};

    static {
        int[] halfDegreeSteps = {0, 46603, 93211, 139826, 186451, 233090, 279748, 326426, 373130, 419862, 466626, 513426, 560265,
                607147, 654076, 701055, 748088, 795179, 842331, 889549, 936835, 984195, 1031631, 1079147, 1126748,
                1174438, 1222220, 1270098, 1318076, 1366159, 1414351, 1462655, 1511077, 1559620, 1608288, 1657087,
                1706020, 1755092, 1804307, 1853670, 1903187, 1952861, 2002697, 2052700, 2102876, 2153229, 2203764,
                2254486, 2305402, 2356516, 2407833, 2459360, 2511102, 2563064, 2615253, 2667674, 2720334, 2773240,
                2826396, 2879810, 2933489, 2987438, 3041666, 3096179, 3150984, 3206089, 3261501, 3317228, 3373277,
                3429658, 3486378, 3543445, 3600869, 3658658, 3716822, 3775369, 3834309, 3893653, 3953410, 4013591,
                4074207, 4135268, 4196786, 4258772, 4321239, 4384198, 4447663, 4511647, 4576162, 4641224, 4706846,
                4773043, 4839831, 4907225, 4975242, 5043898, 5113211, 5183199, 5253882, 5325277, 5397405, 5470288,
                5543946, 5618402, 5693680, 5769803, 5846798, 5924688, 6003503, 6083271, 6164020, 6245782, 6328589,
                6412475, 6497473, 6583622, 6670959, 6759524, 6849360, 6940510, 7033020, 7126940, 7222320, 7319213,
                7417676, 7517769, 7619553, 7723097, 7828469, 7935743, 8044998, 8156317, 8269789, 8385507, 8503571,
                8624088, 8747171, 8872942, 9001531, 9133077, 9267730, 9405651, 9547014, 9692006, 9840830, 9993706,
                10150873, 10312592, 10479147, 10650850, 10828044, 11011106, 11200451, 11396544, 11599898, 11811089,
                12030763, 12259647, 12498567, 12748464, 13010415, 13285666, 13575662, 13882097, 14206975, 14552687,
                14922118, 15318797, 15747102, 16212554, 16722256, 17285563, 17915143, 18628756, 19452416, 20426451,
                21618421, 23154982, 25320479, 29022232};
    }

    private MercatorMath() {
    }

    public static int tileToPixel(int n, int zoom) {
        // Shifting (2n+1)*2^25 right by 20-zoom gives (2n+1)*2^(5+zoom), the center of tile n; at
        // zoom 0, tile 0 gives 32, the middle of a 64-pixel tile.
        long l = ((2 * n + 1) * 33554432L) >> 20 - zoom;
        return (int)l;
    }

    public static int pixelToTile(int n, int zoom) {
        // Shift by 6+zoom, so at zoom 2 pixels 0 to 255 fall in tile 0.
        return n >> 6 + zoom;
    }

    public static boolean convertPoint(int[] coord, int[] result) {
        // coord and result both hold latitude at index 0 and longitude at index 1; the method
        // returns true and lets latitudeToY throw on out-of-range input.
        result[1] = MercatorMath.longitudeToX(coord[1]);
        result[0] = MercatorMath.latitudeToY(coord[0]);
        return true;
    }

    public static int longitudeToX(int n) {
        // Scales by 2^25 over 360 degrees and shifts by 2^24: 90 degrees, 9000000, gives 8388608 +
        // 16777216 = 25165824, and -180 degrees gives 0.
        long l = ((long)n * 33554432L) / 36000000L;
        return (int)l + 16777216;
    }

    public static int latitudeToY(int n) {
        int absLat = n >= 0 ? n : -n;
        // Latitudes beyond 85.05112 degrees in either direction are rejected with
        // IllegalArgumentException.
        if (absLat > 8505112) {
            throw new IllegalArgumentException("lat is out of 85.05112: " + absLat);
        }
        int degree = absLat / 100000;
        // l is the offset from the middle of the degree, -50000 to 49999, so at l = 0 the result
        // is exactly ZOOM_STEPS[degree]; the slope comes from ZOOM_STEPS_ALT below the middle and
        // ZOOM_OFFSETS above it, scaled down by 2^13.
        long l = absLat - degree * 100000 - 50000;
        int step = 0 >= l ? ZOOM_STEPS_ALT[degree] : ZOOM_OFFSETS[degree];
        long l2 = l * (long)step;
        l2 = (long)ZOOM_STEPS[degree] + (l2 >> 13);
        // Latitude 0 gives l = -50000 and step 7635, then -381750000 >> 13 = -46601 and l2 = 46603
        // - 46601 = 2, so y = 16777214; southern latitudes add l2 instead of subtracting it.
        l = 16777216L - (n >= 0 ? (int)l2 : -(int)l2);
        return (int)l;
    }

    public static long packTileKey(int x, int y) {
        // x sits in the low 24 bits and y above it: x 3 and y 5 give 5*16777216 + 3 = 83886083.
        return (long)y << 24 | x;
    }

    private static int unpackX(long key) {
        return (int)(key & 0xFFFFFFL);
    }

    private static int unpackY(long key) {
        return (int)((key >> 24) & 0xFFFFFFL);
    }

    public static void unpackTileTo(long key, int zoom, int[] result) {
        int tx = MercatorMath.unpackX(key);
        int ty = MercatorMath.unpackY(key);
        // Gives the tile's top-left pixel, not its center as tileToPixel does: key 83886083 at
        // zoom 2 yields 768 and 1280.
        result[0] = tx << 6 + zoom;
        result[1] = ty << 6 + zoom;
    }

}
