package unnamed;

/**
 * The spans of one row: queue holds sorted {start, end} bound pairs, size of its entries in use
 * and capacity allocated; nothing is validated.
 */
public final class IntervalSlot
{
    public int size;
    public int capacity;
    public int[] queue;
}
