/*
 * Plain holder of three vectors and three boolean flags; it has no behaviour.
 */
package unnamed;

import java.util.Vector;

public final class ResponseHolder {
    public Vector entries;

    public Vector tags;

    public Vector extras;

    public boolean dirty = false;

    public boolean locked = false;

    public boolean closed = false;

}
