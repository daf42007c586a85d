/*
 * Holds tuning tables and per-instance progress state: static arrays of doubling sizes and
 * millisecond timeouts, indices into them, timing stamps and a failure counter.
 */
package unnamed;

public final class RenderSettings {

    /**
     * Entry i equals 64 << i, e.g. index 3 gives 512.
     */
    public static int[] blockSizes = {64, 128, 256, 512, 1024, 2048, 4096, 8192, 16384};
    public static final int[] timeoutsMs = {100, 200, 400, 800, 1600, 3200, 6400, 12800, 25600};
    public static final int[] bufferSizesLarge = {64, 128, 256, 512, 1024, 2048, 4096, 8192, 16384, 32768, 65536, 131072, 262114, 524288, 1048576, 2097152};
    public long lastTime;
    public int currentIndex;
    public int maxIndex;
    public int sizeIndex;
    public int failures = 0;
    public long startTime = System.currentTimeMillis();
    public static int defaultDelay = 100;
    public static boolean enabled = false;
    public byte[] buffer = null;

}
