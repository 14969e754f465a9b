/* Stand-in for Agora RTC (io.agora.rtc2.video): a raw video frame observer; this tree only detaches it (null). */
package io.agora.rtc2.video;

public interface IVideoFrameObserver {}
