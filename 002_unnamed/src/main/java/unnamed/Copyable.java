package unnamed;

/**
 * A drawable item of a map frame: copy gives the copy a frame keeps, getPriority orders the items
 * and paint draws one on the Graphics passed as an Object.
 */
public interface Copyable {

    void paint(Object graphics);

    int getPriority();

    Object copy();

}
