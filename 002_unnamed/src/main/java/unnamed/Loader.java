/*
 * Takes a Vector through load and ends with finish; both may throw.
 */
package unnamed;

import java.util.Vector;

public interface Loader {

    void load(Vector loader) throws Exception;

    void finish() throws Exception;
}
