// Stand-in for the host platform's DistributeSessionlessCache: a shared key/value cache (here in-process),
// with plain keys and "type" hashes of keys.
package kd.bos.cache;

import java.util.Map;

public interface DistributeSessionlessCache {
    <T> void put(String key, T value);

    <T> void put(String key, T value, int timeoutSeconds);

    <T> T get(String key);

    boolean contains(String key);

    void remove(String key);

    void remove(String[] keys);

    void put(String type, String key, String value);

    void put(String type, String key, String value, int timeoutSeconds);

    void put(String type, Map<String, String> values, int timeoutSeconds);

    String get(String type, String key);

    Map<String, String> getAll(String type);

    boolean contains(String type, String key);

    void remove(String type, String key);

    void remove(String type, String[] keys);

    void removeType(String type);

    void expireAfter(String type, int seconds);

    void addToSet(String key, String[] values, int timeoutSeconds);

    void putBigObject(String key, Object value, int timeoutSeconds);

    <T> T getBigObject(String key);

    void removeBigObject(String key);
}
