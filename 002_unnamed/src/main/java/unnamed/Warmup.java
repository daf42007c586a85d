package unnamed;

/**
 * Made once in TileLoader's constructor so that this class is loaded when the frame builder is
 * set up rather than during the first frame; it holds nothing.
 */
final class Warmup {
}
