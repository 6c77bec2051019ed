// Stand-in for the host platform's LocalMemoryCache: an in-process key/value cache.
package kd.bos.cache;

public interface LocalMemoryCache {
    void put(String key, Object value);

    <T> T get(String key);

    boolean contains(String key);

    void remove(String key);

    void remove(String[] keys);

    void clear();
}
