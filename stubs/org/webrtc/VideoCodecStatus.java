// Stand-in for WebRTC's org.webrtc.VideoCodecStatus: the results a codec returns.
package org.webrtc;

public enum VideoCodecStatus { NO_OUTPUT, OK, ERROR, ERR_PARAMETER, UNINITIALIZED }
