/* Stand-in for Agora RTC (io.agora.rtc2): direct CDN push statistics, only named by the handler's signature here. */
package io.agora.rtc2;

public class DirectCdnStreamingStats {}
