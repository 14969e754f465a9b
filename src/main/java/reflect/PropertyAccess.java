package reflect;

import kotlin.reflect.KProperty;

/**
 * Combines Property and KProperty and declares no members of its own.
 */
public interface PropertyAccess extends Property, KProperty {
}
