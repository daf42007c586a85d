package unnamed;

/**
 * Holder of a position and a cell array; nothing is validated.
 */
public final class IntervalSlot
{
    public int posX;
    public int posY;
    public int[] cells;
}
