package unnamed;

/**
 * Made once in TileLoader's constructor, like Warmup, so that this class is loaded when the frame
 * builder is set up; it holds nothing.
 */
final class Preloader {
}
