/*
 * A String-to-Boolean map that keeps at most 256 entries and evicts the least recently accessed
 * one. The overridden lookups and removals answer a key that is not a String, or a value that is
 * not a Boolean, with false, null or the given default without consulting the map.
 */
package app.install;

import java.util.LinkedHashMap;
import java.util.Map;

public final class TokenDedupeCache extends LinkedHashMap {
    public TokenDedupeCache() {
        // The third argument selects access order, so each get moves its entry to the end and
        // eviction drops the least recently used.
        super(16, 0.75f, true);
    }

    @Override
    public final boolean containsKey(Object obj) {
        return !(obj instanceof String) ? false : super.containsKey((String) obj);
    }

    @Override
    public final boolean containsValue(Object obj) {
        return !(obj instanceof Boolean) ? false : super.containsValue((Boolean) obj);
    }

    @Override
    public final Object get(Object obj) {
        return !(obj instanceof String) ? null : (Boolean) super.get((String) obj);
    }

    @Override
    public final Object getOrDefault(Object obj, Object obj2) {
        return !(obj instanceof String) ? obj2 : (Boolean) super.getOrDefault((String) obj, (Boolean) obj2);
    }

    @Override
    public final boolean remove(Object obj, Object obj2) {
        return (!(obj instanceof String) || !(obj2 instanceof Boolean))
                ? false
                : super.remove((String) obj, (Boolean) obj2);
    }

    @Override
    public final boolean removeEldestEntry(Map.Entry entry) {
        entry.getClass();
        // Checked after each insert: the 257th distinct key pushes the size to 257 and the eldest
        // entry is removed.
        return super.size() > 256;
    }

    @Override
    public final Object remove(Object obj) {
        return !(obj instanceof String) ? null : (Boolean) super.remove((String) obj);
    }
}
