package unnamed;

/**
 * The image-id table under the name the map overlay reads it by: current is AppConfig.textIds,
 * set when the table is made.
 */
public final class ResourceIds {
    public static BaseIndex current;
}
