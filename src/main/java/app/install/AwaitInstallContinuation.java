package app.install;

import ab.d_2;

import com.installplus.sdk.android.InstallPlusSdk;

import kotlin.jvm.functions.Function0;

import va.i_2;
import va.v_2;

public final class AwaitInstallContinuation implements Function0 {
	public final Dispatcher sdk;
	public final d_2 continuation;

	public AwaitInstallContinuation(Dispatcher sdk, d_2 continuation) {
		this.sdk = sdk;
		this.continuation = continuation;
	}

	@Override
	public final Object invoke() {
		InstallPlusSdk.InstallData installData = sdk.awaitInstall(null);
		Dispatcher sdk = this.sdk;
		d_2 continuation = this.continuation;
		continuation.resumeWith(i_2.b(sdk.closed.get() && installData.getError() != null ? Dispatcher.errorInstallData(InstallErrors.closedError()) : installData));
		return v_2.a;
	}
}
