package app.install;

import com.installplus.sdk.android.InstallPlusSdk;

/**
 * The error an awaiting call is resumed with when its wait is cancelled; cancelling is closing, as
 * for CancellableInit.
 */
public final class Suspension {
    public static ErrorDetail cancelled() {
        return new ErrorDetail(InstallPlusSdk.Error.Category.CLOSED, "operation cancelled", false);
    }
}
