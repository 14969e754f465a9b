/*
 * Calls awaitInstall on the session manager synchronously and resumes a coroutine continuation
 * with the outcome, swapping in the closed error when the manager was closed.
 */
package app.install;

import kotlin.coroutines.Continuation;

import com.installplus.sdk.android.InstallPlusSdk;

import kotlin.jvm.functions.Function0;

import kotlin.Unit;

public final class AwaitInstallContinuation implements Function0 {
	public final InstallSessionManager sdk;
	public final Continuation continuation;

	public AwaitInstallContinuation(InstallSessionManager sdk, Continuation continuation) {
		this.sdk = sdk;
		this.continuation = continuation;
	}

	@Override
	public final Object invoke() {
		// Called with a null argument; the returned data is used directly, with no suspension in
		// between.
		InstallPlusSdk.InstallData installData = sdk.awaitInstall(null);
		InstallSessionManager sdk = this.sdk;
		Continuation continuation = this.continuation;
		// When the manager is closed and the result carries an error, that error is replaced by
		// the standard CLOSED error; a result without an error passes through even after close.
		continuation.resumeWith((sdk.closed.get() && installData.getError() != null ? InstallSessionManager.errorInstallData(InstallErrors.closedError()) : installData));
		return Unit.INSTANCE;
	}
}
