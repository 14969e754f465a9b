/*
 * Reports a camera control request's outcome as one of the STATUS codes, together with a long
 * identifier.
 */
package org.webrtc;

public interface CameraControlCallback {
    int STATUS_FAILED = 3;
    int STATUS_STALE = 1;
    int STATUS_SUBMITTED = 0;
    int STATUS_SUPERSEDED = 2;
    int STATUS_UNSUPPORTED = 4;

    void onCameraControlResult(long j, int i);
}
