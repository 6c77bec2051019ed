// Stand-in for the host platform's cache implementation: maps in memory (time-outs are not applied).
package kd.bos.cache;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

@SuppressWarnings("unchecked")
public class MemoryCache implements DistributeSessionlessCache, LocalMemoryCache {
    private final Map<String, Object> values = new ConcurrentHashMap<>();
    private final Map<String, Map<String, String>> types = new ConcurrentHashMap<>();

    @Override
    public void put(String key, Object value) {
        if (value == null) {
            values.remove(key);
        } else {
            values.put(key, value);
        }
    }

    @Override
    public <T> void put(String key, T value, int timeoutSeconds) {
        put(key, (Object) value);
    }

    @Override
    public <T> T get(String key) {
        return (T) values.get(key);
    }

    @Override
    public boolean contains(String key) {
        return values.containsKey(key);
    }

    @Override
    public void remove(String key) {
        values.remove(key);
    }

    @Override
    public void remove(String[] keys) {
        for (String k : keys) {
            values.remove(k);
            types.remove(k);
        }
    }

    @Override
    public void clear() {
        values.clear();
        types.clear();
    }

    private Map<String, String> type(String type) {
        return types.computeIfAbsent(type, t -> new ConcurrentHashMap<>());
    }

    @Override
    public void put(String type, String key, String value) {
        if (value == null) {
            type(type).remove(key);
        } else {
            type(type).put(key, value);
        }
    }

    @Override
    public void put(String type, String key, String value, int timeoutSeconds) {
        put(type, key, value);
    }

    @Override
    public void put(String type, Map<String, String> values, int timeoutSeconds) {
        for (Map.Entry<String, String> e : values.entrySet()) {
            put(type, e.getKey(), e.getValue());
        }
    }

    @Override
    public String get(String type, String key) {
        Map<String, String> m = types.get(type);
        return m == null ? null : m.get(key);
    }

    @Override
    public Map<String, String> getAll(String type) {
        Map<String, String> m = types.get(type);
        return m == null ? new HashMap<>() : new HashMap<>(m);
    }

    @Override
    public boolean contains(String type, String key) {
        return get(type, key) != null;
    }

    @Override
    public void remove(String type, String key) {
        Map<String, String> m = types.get(type);
        if (m != null) {
            m.remove(key);
        }
    }

    @Override
    public void remove(String type, String[] keys) {
        for (String k : keys) {
            remove(type, k);
        }
    }

    @Override
    public void removeType(String type) {
        types.remove(type);
    }

    @Override
    public void expireAfter(String type, int seconds) {
    }

    @Override
    public void addToSet(String key, String[] vals, int timeoutSeconds) {
        Set<String> s = (Set<String>) values.computeIfAbsent(key, k -> ConcurrentHashMap.newKeySet());
        s.addAll(java.util.Arrays.asList(vals));
    }

    @Override
    public void putBigObject(String key, Object value, int timeoutSeconds) {
        put(key, value);
    }

    @Override
    public <T> T getBigObject(String key) {
        return get(key);
    }

    @Override
    public void removeBigObject(String key) {
        remove(key);
    }
}
