/* Stand-in for Agora RTC (io.agora.rtc2): the options of a direct CDN push. */
package io.agora.rtc2;

public class DirectCdnStreamingMediaOptions {
    public Boolean publishCameraTrack;
    public Boolean publishMicrophoneTrack;
}
