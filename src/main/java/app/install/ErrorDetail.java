/*
 * Immutable value behind the SDK's public Error interface: a category, a human-readable message
 * and whether retrying may succeed.
 */
package app.install;

import com.installplus.sdk.android.InstallPlusSdk;

public final class ErrorDetail implements InstallPlusSdk.Error {
	public final InstallPlusSdk.Error.Category category;
	public final String message;
	public final boolean retryable;

	public ErrorDetail(InstallPlusSdk.Error.Category category, String message, boolean retryable) {
		this.category = category;
		this.message = message;
		this.retryable = retryable;
	}

	@Override
	public final InstallPlusSdk.Error.Category getCategory() {
		return category;
	}

	@Override
	public final String getMessage() {
		return message;
	}

	@Override
	public final boolean getRetryable() {
		return retryable;
	}

	@Override
	public final String toString() {
		// Prints all three fields, including the message text.
		return "Error(category=" + category + ", message=" + message + ", retryable=" + retryable + ")";
	}
}
