package unnamed;

/**
 * Array helpers CLDC lacks.
 */
public final class ArrayTools {

    private ArrayTools() {
    }

    /** Sets array[from] up to array[to - 1] to value. */
    public static void fill(int[] array, int from, int to, int value) {
        for (int i = from; i < to; i++) {
            array[i] = value;
        }
    }
}
