/*
 * Sealed marker type implemented only by UnitMarker, InitConfig and RunningState.
 */
package app.install;

public sealed interface Marker permits UnitMarker, InitConfig, RunningState {
}
