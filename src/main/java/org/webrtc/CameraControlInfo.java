/*
 * Describes one camera session (API, id, facing, sensor orientation, capture size and which
 * controls it supports) and hands torch and metering requests to the Submitter given at
 * construction. Both submit methods return the submitter's boolean, and they pass this object so
 * the submitter knows which session a request targets.
 */
package org.webrtc;

import androidx.annotation.Nullable;

public final class CameraControlInfo {
    public static final int API_CAMERA1 = 1;
    public static final int API_CAMERA2 = 2;
    public static final int METERING_EXPOSURE = 2;
    public static final int METERING_FOCUS = 1;
    public static final int RESET_SCENE_CHANGE = 2;
    public static final int RESET_TIMEOUT = 1;
    public final int api;
    public final String cameraId;
    public final int captureHeight;
    public final int captureWidth;
    public final boolean exposurePointSupported;
    public final boolean focusPointSupported;
    public final boolean frontFacing;
    public final int sensorOrientation;
    public final long sessionToken;
    private final Submitter submitter;
    public final boolean torchSupported;

    /**
     * The int argument is 0 for torch, 1 for focus and 2 for exposure; the floats carry the
     * metering point and the boolean carries the torch state.
     */
    public interface Submitter {
        boolean submit(CameraControlInfo cameraControlInfo, int i, float f, float f2, boolean z, long j, @Nullable CameraControlCallback cameraControlCallback);
    }

    public CameraControlInfo(long sessionToken, int api, String cameraId, boolean frontFacing, int sensorOrientation, int captureWidth, int captureHeight, boolean torchSupported, boolean focusPointSupported, boolean exposurePointSupported, Submitter submitter) {
        this.sessionToken = sessionToken;
        this.api = api;
        this.cameraId = cameraId;
        this.frontFacing = frontFacing;
        this.sensorOrientation = sensorOrientation;
        this.captureWidth = captureWidth;
        this.captureHeight = captureHeight;
        this.torchSupported = torchSupported;
        this.focusPointSupported = focusPointSupported;
        this.exposurePointSupported = exposurePointSupported;
        this.submitter = submitter;
    }

    public String toString() {
        return "CameraControlInfo{token=" + this.sessionToken + ", api=" + this.api + ", id=" + this.cameraId + ", front=" + this.frontFacing + ", orientation=" + this.sensorOrientation + ", capture=" + this.captureWidth + "x" + this.captureHeight + ", torch=" + this.torchSupported + ", focus=" + this.focusPointSupported + ", exposure=" + this.exposurePointSupported + "}";
    }

    /**
     * Torch requests use kind 0 and pass zero coordinates, which carry no meaning here.
     */
    public boolean submitTorch(boolean z, long j, @Nullable CameraControlCallback cameraControlCallback) {
        return this.submitter.submit(this, 0, 0.0f, 0.0f, z, j, cameraControlCallback);
    }

    public boolean submitMetering(int i, float f, float f2, long j, @Nullable CameraControlCallback cameraControlCallback) {
        int i2;
        // Only METERING_FOCUS and METERING_EXPOSURE are accepted; any other value returns false
        // without reaching the submitter.
        if (i == 1) {
            i2 = 1;
        } else if (i != 2) {
            return false;
        } else {
            i2 = 2;
        }
        // Metering requests always pass false as the torch flag.
        return this.submitter.submit(this, i2, f, f2, false, j, cameraControlCallback);
    }
}
