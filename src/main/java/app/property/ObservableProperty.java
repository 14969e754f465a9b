/*
 * Holds one value behind ReadWriteProperty and lets subclasses veto or react to writes; reads
 * return the stored value directly.
 */
package app.property;

import kotlin.reflect.KProperty;

public abstract class ObservableProperty<T> implements ReadWriteProperty<Object, T> {
    public T value;

    public abstract void afterChange(KProperty accessible, T t, T t2);

    public boolean canChange(KProperty accessible, T t, T t2) {
        return true;
    }

    public String toString() {
        return "ObservableProperty(value=" + this.value + ")";
    }

    @Override
    public T getValue(Object obj, KProperty accessible) {
        return this.value;
    }

    @Override
    public void setValue(Object obj, KProperty accessible, T t) {
        T t2 = this.value;
        // canChange sees the old value first and the new second; a false result leaves the stored
        // value as it was and skips afterChange.
        if (canChange(accessible, t2, t)) {
            this.value = t;
            afterChange(accessible, t2, t);
        }
    }

    public ObservableProperty(T t) {
        this.value = t;
    }
}
