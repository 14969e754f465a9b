/*
 * Empty abstract base for AutoCloseable types; subclasses must supply close().
 */
package app.core;

public abstract class AbstractResource implements AutoCloseable {
}
