/* Stand-in for Agora RTC (io.agora.rtc2): the settings RtcEngine.create takes. */
package io.agora.rtc2;

import android.content.Context;

public class RtcEngineConfig {
    public Context mContext;
    public String mAppId;
    public IRtcEngineEventHandler mEventHandler;
    public LogConfig mLogConfig;

    public static class LogConfig {
        public int level;
    }
}
