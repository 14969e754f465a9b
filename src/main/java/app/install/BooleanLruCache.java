/*
 * Keeps a bounded String-to-Boolean map in which reads refresh recency, so adding a 257th entry
 * evicts the least recently used key. Each lookup and removal override checks the key or value
 * type first. A foreign type gets false or null back and is never passed to the map.
 */
package app.install;

import java.util.LinkedHashMap;
import java.util.Map;

// Access-ordered map of String to Boolean holding at most 256 entries.
public final class BooleanLruCache extends LinkedHashMap {
    public BooleanLruCache(CacheOwner cacheOwner) {
        // The third argument true selects access order, so get and put move an entry to the tail
        // and the head is the least recently used one.
        super(16, 0.75f, true);
    }

    @Override
    public final boolean containsKey(Object obj) {
        return obj instanceof String ? super.containsKey((String) obj) : false;
    }

    @Override
    public final boolean containsValue(Object obj) {
        return obj instanceof Boolean ? super.containsValue((Boolean) obj) : false;
    }

    @Override
    public final Object get(Object obj) {
        return obj instanceof String ? (Boolean) super.get((String) obj) : null;
    }

    @Override
    public final Object getOrDefault(Object key, Object defaultValue) {
        String str = !(key instanceof String) ? null : (String) key;
        return str == null ? defaultValue : (Boolean) super.getOrDefault(str, (Boolean) defaultValue);
    }

    @Override
    public final boolean removeEldestEntry(Map.Entry eldest) {
        // LinkedHashMap calls this after each insertion, and returning true drops the head entry.
        return super.size() > 256;
    }

    @Override
    public final boolean remove(Object key, Object value) {
        return (key instanceof String) && (value instanceof Boolean) && super.remove((String) key, (Boolean) value);
    }

    @Override
    public final Object remove(Object obj) {
        return obj instanceof String ? (Boolean) super.remove((String) obj) : null;
    }
}
