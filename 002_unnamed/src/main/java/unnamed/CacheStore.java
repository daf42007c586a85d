package unnamed;

/**
 * Byte-array storage keyed by arbitrary objects; write and remove report success as a boolean.
 */
public interface CacheStore
{
    byte[] read(Object cacheKey);
    boolean write(Object cacheKey, byte[] data);
    boolean remove(Object cacheKey);
    boolean contains(Object cacheKey);
    void clear();
}
