/*
 * Abstract class with no members, state or behavior of its own.
 */
package app.stream;

public abstract class MarkerBaseTwo {
}
