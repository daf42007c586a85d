package unnamed;

// small int array helpers
public final class IntArrayUtil {
    // grows array to fit given idx, storing value at idx.
    public static int[] setAt(int[] array, int value, int idx) {
        if (idx >= array.length) {
            // Grows to twice idx, so a 4-element array set at idx 5 becomes 10 long. Callers must
            // keep the returned array.
            int[] grown = new int[Math.max(2 * idx, idx + 1)];

            for(int i = 0; i < array.length; ++i) {
                grown[i] = array[i];
            }

            array = grown;
        }

        array[idx] = value;
        return array;
    }

    // marks the non-zero entries of the array in a bitmap of 32-bit words.
    private static int[] toBitmap(int[] array) {
        if (array != null && array.length > 0) {
            int[] bitmap = new int[(array.length >> 5) + 1];

            for(int i = 0; i < array.length; ++i) {
                if (array[i] != 0) {
                    // Entry i sets bit i & 31 of word i >> 5, so entry 37 sets bit 5 of word 1.
                    bitmap[i >> 5] |= 1 << (i & 31);
                }
            }

            return bitmap;
        } else {
            return null;
        }
    }

    // builds a string key from an array, combining a bitmap of non-zero entries and their sum.
    public static String toKey(int[] array) {
        int[] bitmap = toBitmap(array);
        // Summed as long so large entries cannot overflow. Arrays with the same non-zero positions
        // and sum share a key: {0,3,0,4} gives "10,7".
        long sum = 0L;

        for(int i = 0; i < array.length; ++i) {
            sum += (long)array[i];
        }

        return joinKey(bitmap, sum);
    }

    // joins the bitmap entries and total sum into a comma-separated string key.
    private static String joinKey(int[] bitmap, long sum) {
        StringBuffer builder = new StringBuffer();

        for(int i = 0; bitmap != null && i < bitmap.length; ++i) {
            builder.append(bitmap[i]);
            builder.append(",");
        }

        builder.append(sum);
        return builder.toString();
    }
}
