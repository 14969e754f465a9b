/*
 * Pairs an RTC stats snapshot with a VOD sample that may be null.
 */
package app.rtc.stats

data class CollectedStats(
    val rtc: RtcStatsCollector.RtcStatsSnapshot,
    val vod: RtmpVodStatsSample?
)
