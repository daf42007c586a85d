package unnamed;

/**
 * The order of three slots in use. LayoutConfig.initLayout copies BaseMapping with the second and
 * third slots swapped; nothing else in the program reads or writes them.
 */
public final class ActiveMapping {
    public static int first;
    public static int second;
    public static int third;
}
