/*
 * Marker type: adds nothing beyond InstallListener's single onResult callback.
 */
package listener;

public interface ChannelManager extends InstallListener {
}
