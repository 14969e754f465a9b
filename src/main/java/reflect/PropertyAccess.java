package reflect;

/**
 * Combines Property and Accessible and declares no members of its own.
 */
public interface PropertyAccess extends Property, Accessible {
}
