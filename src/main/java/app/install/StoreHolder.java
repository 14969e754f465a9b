/*
 * Holds a single reference to an SdkIdentityStore.
 */
package app.install;

public final class StoreHolder {
	public final SdkIdentityStore store;

	public StoreHolder(SdkIdentityStore store) {
		this.store = store;
	}
}
