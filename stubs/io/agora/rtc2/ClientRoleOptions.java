/* Stand-in for Agora RTC (io.agora.rtc2): the options of setClientRole. */
package io.agora.rtc2;

public class ClientRoleOptions {
    public int audienceLatencyLevel;
}
