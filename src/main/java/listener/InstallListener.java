/*
 * Adds no members; implementers only receive ResultCallback's onResult.
 */
package listener;

public interface InstallListener extends ResultCallback {
}
