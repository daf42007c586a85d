package unnamed;

/**
 * Abstract item that carries four coordinate pairs.
 */
public abstract class Slot implements Copyable {

    /** Four coordinate pairs. */
    public int[][] cells = new int[4][2];

    public abstract Object copy();

    /** Kind reported by every slot. */
    public final int getPriority() {
        // Every slot reports the same kind, one above Integer.MIN_VALUE.
        return -2147483647;
    }

    public abstract void paint(Object state);
}
