/*
 * A single callback delivering an InstallRequest and a tasks.CancelHandle.
 */
package listener;

import model.InstallRequest;
import tasks.CancelHandle;

public interface ResultCallback {
    void onResult(InstallRequest data, CancelHandle error);
}
