/*
 * Access-ordered LinkedHashMap used as a bounded LRU keyed by String.
 */
package app.install;

import java.util.LinkedHashMap;
import java.util.Map;

public final class RecentFlagCache extends LinkedHashMap {

    public RecentFlagCache() {
        // The true third argument selects access order, so each get moves the entry to the tail
        // and eviction removes the least recently read entry.
        super(16, 0.75f, true);
    }

    @Override
    public final boolean containsKey(Object obj) {
        // Keys of other types are answered as absent without touching the map, so such lookups
        // never reorder entries.
        return obj instanceof String ? super.containsKey(obj) : false;
    }

    @Override
    public final boolean containsValue(Object obj) {
        return obj instanceof Boolean ? super.containsValue(obj) : false;
    }

    @Override
    public final Object get(Object obj) {
        return obj instanceof String ? super.get(obj) : null;
    }

    @Override
    public final Object getOrDefault(Object obj, Object defaultValue) {
        return obj instanceof String ? super.getOrDefault(obj, defaultValue) : defaultValue;
    }

    @Override
    public final boolean remove(Object obj, Object obj2) {
        if ((obj instanceof String) && (obj2 instanceof Boolean)) {
            return super.remove(obj, obj2);
        }
        return false;
    }

    // 访问顺序的 LRU：超过 256 项时淘汰最久未访问的条目
    @Override
    public final boolean removeEldestEntry(Map.Entry entry) {
        return size() > 256;
    }

    @Override
    public final Object remove(Object obj) {
        return obj instanceof String ? super.remove(obj) : null;
    }
}
