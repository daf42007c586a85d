package unnamed;

public final class IntervalIndex {

    // ── Data structures ───────────────────────────────────────────────────────
    public static IntervalSlot[] slots;
    /**
     * Shared scratch space for merges; a merged slot of more than 512 bounds overflows it, and
     * concurrent inserts would corrupt it.
     */
    public static int[] buffer = new int[512];
    public static int maxQueueSize = 320;

    // ── Range of slots touched by insert ──────────────────────────────────────
    public int minIndex;
    public int maxIndex;

    public IntervalIndex(int maxQueueSize) {
        // slots and maxQueueSize are static, so building a new IntervalIndex resets the slots of
        // every earlier instance.
        IntervalIndex.maxQueueSize = maxQueueSize;
        slots = new IntervalSlot[maxQueueSize];
        for (int i = 0; i < slots.length; i++)
            slots[i] = new IntervalSlot();
    }

    // ─────────────────────────────────────────────
    // insert
    // Adds the interval [min, max] to slot idx, merging it with
    // touching or overlapping intervals. Each slot keeps sorted
    // {start, end} bound pairs in its queue.
    // ─────────────────────────────────────────────
    public final void insert(int min, int max, int idx) {

        // An out-of-range idx is ignored silently; min <= max is assumed and not checked.
        if (idx < 0 || idx >= maxQueueSize) return;

        if (slots[idx].size > 0) {

            int n = slots[idx].size;

            // Case 0: new interval ends before the first interval
            if (max < slots[idx].queue[0]) {

                // Sub-case 00: new interval is adjacent to the first interval
                if (max + 1 == slots[idx].queue[0]) {
                    slots[idx].queue[0] = min;
                    return;
                }

                // Sub-case 01: insert as a new interval before the first
                if (!expand(idx, n + 2)) return;
                // Shifts from the end so that no bound is overwritten before it is copied.
                for (int i = n - 1; i >= 0; i--)
                    slots[idx].queue[i + 2] = slots[idx].queue[i];

                slots[idx].queue[0] = min;
                slots[idx].queue[1] = max;
                slots[idx].size += 2;
            }
            // Case 1: new interval starts at or before the end of the last interval - merge
            else if (min <= slots[idx].queue[n - 1]) {

                int adjacentIdx = 0;
                int[] snapshot = slots[idx].queue;
                int tmpIdx = 0;
                int bufIdx = 1;
                boolean preAbsorbed = false;

                // copy the intervals that end before min
                while (bufIdx < n && snapshot[bufIdx] < min) {
                    buffer[tmpIdx++] = snapshot[bufIdx - 1];
                    buffer[tmpIdx++] = snapshot[bufIdx];
                    bufIdx += 2;
                }

                // the last copied interval touches min: extend it to max
                if (tmpIdx > 0 && buffer[tmpIdx - 1] + 1 == min) {

                    buffer[tmpIdx - 1] = max;
                    adjacentIdx = tmpIdx - 1;
                    preAbsorbed = true;
                }

                if (!preAbsorbed) {

                    // start of the merged interval
                    if (snapshot[bufIdx - 1] > min)
                        buffer[tmpIdx++] = min;
                    else
                        buffer[tmpIdx++] = snapshot[bufIdx - 1];
                }

                // Steps back to the start bound so the skip below sees both bounds of each pair.
                bufIdx--;

                // skip the bounds covered by max
                while (bufIdx < n && snapshot[bufIdx] <= max)
                    bufIdx += 1;

                // end of the merged interval
                boolean copyNext;
                if (!preAbsorbed) {

                    // An even index means the next bound is a start, so max lies in a gap between
                    // intervals.
                    if (bufIdx % 2 == 0) {
                        // max falls between intervals: it closes the new one
                        buffer[tmpIdx++] = max;
                        copyNext = true;
                    } else if (bufIdx < n) {
                        // max falls inside an interval: take that interval's end
                        buffer[tmpIdx++] = snapshot[bufIdx];
                        copyNext = false;
                    } else {
                        copyNext = true;
                    }
                } else {

                    if (bufIdx % 2 == 0) {
                        // merge with the next interval when it touches max
                        if (bufIdx < n && max + 1 == snapshot[bufIdx]) {
                            buffer[adjacentIdx] = snapshot[bufIdx + 1];
                            bufIdx += 2;
                        }
                        copyNext = true;
                    } else {
                        if (bufIdx < n)
                            buffer[adjacentIdx] = snapshot[bufIdx];

                        copyNext = false;
                    }
                }

                // copy the remaining bounds, skipping the current one if it was consumed
                while (true) {
                    if (copyNext) {
                        if (bufIdx >= n)
                            break;
                        buffer[tmpIdx++] = snapshot[bufIdx];
                        copyNext = false;
                    } else {
                        bufIdx++;
                        copyNext = true;
                    }
                }

                // store the merged values
                if (!expand(idx, tmpIdx)) return;
                System.arraycopy(buffer, 0, slots[idx].queue, 0, tmpIdx);
                slots[idx].size = tmpIdx;


            }

            // Case 2: new interval is adjacent to the last interval
            else if (slots[idx].queue[n - 1] + 1 == min) {
                slots[idx].queue[n - 1] = max;
                return;
            }

            // Case 3: new interval is beyond the last interval - append
            else {
                if (!expand(idx, n + 2)) return;
                slots[idx].queue[n++] = min;      // n → n+1
                slots[idx].queue[n++] = max;      // n+1 → n+2
                slots[idx].size = n;
            }

        }

        // empty interval stack
        else {
            if (!expand(idx, 2)) return;
            slots[idx].queue[slots[idx].size++] = min;
            slots[idx].queue[slots[idx].size++] = max;
        }

        // track the touched slot range
        if (maxIndex < idx) maxIndex = idx;
        if (minIndex > idx) minIndex = idx;
    }

    // ─────────────────────────────────────────────
    // Expand helpers
    // ─────────────────────────────────────────────
    private static boolean expand(int idx, int minSize) {

        if (slots[idx].capacity >= minSize) return true;

        int padding = 8;
        // Grows by a fixed 8 ints, which holds only when minSize exceeds capacity by at most 8.
        int newCap = slots[idx].capacity + padding;
        int[] grown = new int[newCap];
        if (slots[idx].queue != null)
            System.arraycopy(slots[idx].queue, 0, grown, 0, slots[idx].size);
        slots[idx].queue = grown;
        slots[idx].capacity = newCap;
        return true;
    }
}
