/* Stand-in for Agora RTC (io.agora.rtc2): the options of a channel join; null means "left as it is". */
package io.agora.rtc2;

public class ChannelMediaOptions {
    public Boolean publishCameraTrack;
    public Boolean publishMicrophoneTrack;
    public Boolean autoSubscribeAudio;
    public Boolean autoSubscribeVideo;
    public Integer clientRoleType;
    public Integer channelProfile;
    public Integer audienceLatencyLevel;
}
