/*
 * Gives AutoCloseable a separate name and adds no methods of its own.
 */
package app.stream;

public interface Releasable extends AutoCloseable {
}
