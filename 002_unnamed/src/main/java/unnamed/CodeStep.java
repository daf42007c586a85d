package unnamed;

/**
 * One row of a CodeTable pen: the row's span starts delta pixels from the pen's x and is bits
 * pixels wide (0 draws nothing on that row).
 */
public final class CodeStep {
    public int delta;
    public int bits;
}
