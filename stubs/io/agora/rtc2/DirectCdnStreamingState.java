/* Stand-in for Agora RTC (io.agora.rtc2): a direct CDN push state, only named by the handler's signature here. */
package io.agora.rtc2;

public enum DirectCdnStreamingState {}
