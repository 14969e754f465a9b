/*
 * Marker interface with no members, for SDK component types.
 */
package app.install;

public interface SdkComponent {
}
