/*
 * Declares start, stop and release operations for a component.
 */
package app.stream;

public interface Lifecycle {

    void start();

    void stop();

    void release();
}
