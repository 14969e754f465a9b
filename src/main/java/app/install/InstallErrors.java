/*
 * Maps internal failures onto the SDK's public error model. toInitializationException turns a
 * startup exception into an InitializationException that carries an ErrorDetail and the original
 * cause. fromHttpResponse logs an HTTP failure and classifies it, while closedError and
 * unknownError build fixed details.
 */
package app.install;

import com.installplus.sdk.android.InstallPlusSdk;

import kotlin.jvm.functions.Function1;

public abstract class InstallErrors {
	public static final InstallPlusSdk.InitializationException toInitializationException(Throwable error) {
		// An existing InitializationException is returned as is, so it is never wrapped twice.
		if (error instanceof InstallPlusSdk.InitializationException) {
			return (InstallPlusSdk.InitializationException) error;
		}

		ErrorDetail detail;
		if (error instanceof ConfigurationException) {
			detail = new ErrorDetail(InstallPlusSdk.Error.Category.CONFIGURATION, "configuration is invalid", false);
		} else {
			if (error instanceof ConcurrentStartException) {
				detail = new ErrorDetail(InstallPlusSdk.Error.Category.CONFIGURATION_CONFLICT, "initialization conflicts with the existing SDK configuration", false);
			} else {
				if (error instanceof StorageException) {
					StorageException storageError = (StorageException) error;
					InstallPlusSdk.Error.Category category = InstallPlusSdk.Error.Category.STORAGE;
					// Only storage failures can be retryable, and they take the flag from the
					// exception; every other initialization category is non-retryable.
					boolean retryable = storageError.retryable;
					detail = new ErrorDetail(category, "SDK storage initialization failed", retryable);
				} else {
					detail = new ErrorDetail(InstallPlusSdk.Error.Category.UNKNOWN, "SDK initialization failed", false);
				}
			}
		}
		return new InstallPlusSdk.InitializationException(detail, error);
	}

	public static final ErrorDetail closedError() {
		InstallPlusSdk.Error.Category category = InstallPlusSdk.Error.Category.CLOSED;
		return new ErrorDetail(category, "InstallPlusSdk is closed", false);
	}

	public static final ErrorDetail fromHttpResponse(HttpException error, Function1 log) {
		String detail = error.detail;
		String detailStr = detail != null ? " (" + detail + ")" : null;
		String suffix = detailStr != null ? detailStr : "";
		// When a detail is present it appears in parentheses in the log line and in the messages
		// below; status 503 with detail "busy" logs "HTTP 503 (busy)".
		log.invoke("HTTP " + error.statusCode + suffix);
		int statusCode = error.statusCode;
		ErrorDetail detail2;
		// 202 is checked first and always counts as pending and retryable, even with a detail;
		// after that a missing detail always means a retryable network error, whatever the status.
		if (statusCode == 202) {
			detail2 = new ErrorDetail(InstallPlusSdk.Error.Category.DEGRADED_UNAVAILABLE, "result pending" + suffix, true);
		} else {
			if (error.detail == null) {
				detail2 = new ErrorDetail(InstallPlusSdk.Error.Category.NETWORK_RETRYABLE, "service temporarily unavailable", true);
			} else {
				// With a detail, 401 and 403 become TOKEN_DENIED whatever the retryable flag says,
				// and other statuses follow error.retryable; 500 with detail "x" and retryable
				// false gives SERVER_PERMANENT with "request permanently rejected (x)".
				if (statusCode != 401 && statusCode != 403) {
					if (error.retryable) {
						detail2 = new ErrorDetail(InstallPlusSdk.Error.Category.NETWORK_RETRYABLE, "service temporarily unavailable" + suffix, true);
					} else {
						detail2 = new ErrorDetail(InstallPlusSdk.Error.Category.SERVER_PERMANENT, "request permanently rejected" + suffix, false);
					}
				} else {
					detail2 = new ErrorDetail(InstallPlusSdk.Error.Category.TOKEN_DENIED, "request denied" + suffix, false);
				}
			}
		}
		return detail2;
	}

	public static ErrorDetail unknownError() {
		InstallPlusSdk.Error.Category category = InstallPlusSdk.Error.Category.UNKNOWN;
		return new ErrorDetail(category, "operation failed", false);
	}
}
