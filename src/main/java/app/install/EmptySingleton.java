/*
 * Stateless SdkComponent exposed as the shared singleton INSTANCE.
 */
package app.install;

public final class EmptySingleton implements SdkComponent {
    public static final EmptySingleton INSTANCE = new EmptySingleton();
}
