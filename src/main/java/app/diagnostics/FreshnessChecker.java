/*
 * Age gate for crash reports.
 */
package app.diagnostics;

// 判断崩溃是否可上报：everEnabled 为真，且崩溃记录时间与 now 相差不超过 7 天。
public final class FreshnessChecker {
    public static final FreshnessChecker instance = new FreshnessChecker();

    public final boolean isFresh(CrashIncident crash, long now, boolean everEnabled) {
        if (!everEnabled) return false;
        // 604800000 ms is 7 × 24 × 3600 × 1000; abs also admits timestamps ahead of now.
        return Math.abs(now - crash.getRecordedAtMs()) <= 604800000L;
    }
}
