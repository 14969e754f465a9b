package app.property;

import reflect.Accessible;

/**
 * Read side of a property delegate: yields the value for the given owner.
 */
public interface ReadOnlyProperty<T, V> {
    V getValue(T t, Accessible accessible);
}
