/*
 * Pairs a screen id (default 0) with a parent link (default null), so instances can form a chain.
 */
package unnamed;

public final class Navigation {
    public int screenId = 0;
    public Navigation parent = null;
}
