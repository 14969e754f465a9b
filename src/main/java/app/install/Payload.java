/*
 * OperationResult that carries a single value, which may be null.
 */
package app.install;

public final class Payload implements OperationResult {
    public final Object payload;

    public Payload(Object payload) {
        this.payload = payload;
    }
}
