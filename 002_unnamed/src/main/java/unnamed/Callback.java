/*
 * Declares handlers for a reply, a lone object and painter-aware item queries.
 */
package unnamed;

import java.util.Vector;

public interface Callback {
    void handleRequest(Reply reply, OverlayPainter painter);

    void handleObject(Object object);

    Vector queryItems(Object object, OverlayPainter painter);
}
