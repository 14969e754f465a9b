/*
 * Declares a read accessor taking a receiver and a Kotlin property reference.
 */
package app.property;

import kotlin.reflect.KProperty;

public interface ReadOnlyProperty<T, V> {
    V getValue(T t, KProperty accessible);
}
