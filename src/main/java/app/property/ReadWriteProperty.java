package app.property;

import reflect.Accessible;

/**
 * Adds a setter taking the same owner and accessor as getValue.
 */
public interface ReadWriteProperty<T, V> extends ReadOnlyProperty<T, V> {
    void setValue(T t, Accessible accessible, V v);
}
