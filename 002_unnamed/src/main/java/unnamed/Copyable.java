package unnamed;

/**
 * render and getData pass untyped Objects. Each side must know the concrete type.
 */
public interface Copyable {

    void render(Object data);

    int getLayer();

    Object getData();

}
