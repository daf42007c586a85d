/*
 * A callback that takes an int count and may throw any Exception.
 */
package unnamed;

public interface Fetchable {
    void call(int count) throws Exception;
}
