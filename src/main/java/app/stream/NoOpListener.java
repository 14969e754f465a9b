/*
 * Shared MediaObserver instance that declares no members of its own.
 */
package app.stream;

public final class NoOpListener implements MediaObserver {
   public static final NoOpListener instance = new NoOpListener();
}
