/*
 * Adds a matching write accessor, keyed by the same receiver and property.
 */
package app.property;

import kotlin.reflect.KProperty;

public interface ReadWriteProperty<T, V> extends ReadOnlyProperty<T, V> {
    void setValue(T t, KProperty accessible, V v);
}
