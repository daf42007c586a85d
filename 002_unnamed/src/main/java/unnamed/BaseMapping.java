package unnamed;

/**
 * The default order of three slots, from which LayoutConfig fills ActiveMapping.
 */
public final class BaseMapping {
    public static int first = 0;
    public static int second = 1;
    public static int third = 2;
}
