/*
 * Builds and starts QoE sessions, wiring each Session to the injected clock, policy factory, event
 * logger, scheduler and reporter. createSession takes a fresh session id and a fresh policy on
 * each call. It records the session with the event logger as an AbandonedQoeSession and only then
 * starts it. createSessionIfEnabled checks isEnabled on every call and returns null when it is
 * false.
 */
package app.qoe

import java.util.UUID

internal class QoeSessionFactory(
    private val eventSink: Listener,
    private val networkMonitor: IdentifiedItem,
    private val stateHolder: ValueProvider = DeviceInfoProvider.INSTANCE,
    private val configProvider: ExtraInfoProvider = EmptyExtraInfo.INSTANCE,
    private val clock: TimeSource = RealTimeSource.INSTANCE,
    private val sessionIdFactory: () -> String = { UUID.randomUUID().toString() },
    private val configFactory: () -> QoeQualityPolicy = { QoeQualityPolicy() },
    private val eventLogger: EventSink = NoOpEventSink.INSTANCE,
    private val sessionUpdater: (Long, () -> Unit) -> Unit = { _, _ -> },
    private val isEnabled: () -> Boolean = { true },
    private val modeSupplier: () -> ReportProfile = { ReportProfile.FULL },
    private val timers: CpuTimeSource = CpuTimeSource.CpuTimeHolder.SOURCE,
    private val tickSource: () -> Int = { CpuTimeSource.CpuTimeHolder.INSTANCE.cpuCount() },
) {
    fun createSession(params: QoeSessionParams): Session {
        // User and room ids are filled only for RTC_CALL, and each falls back to the network
        // monitor when the params leave it null. Every other session type gets null for both.
        val isCall = params.sessionType == SessionType.RTC_CALL
        return Session(
            sessionId = sessionIdFactory(),
            config = params,
            userId = if (isCall) params.userId ?: networkMonitor.getUserId() else null,
            roomId = if (isCall) params.roomId ?: networkMonitor.getSessionId() else null,
            device = stateHolder.get(),
            startTimeMs = clock.currentTimeMillis(),
            startedAtElapsedMs = clock.elapsedRealtime(),
            extraFieldsSource = configProvider,
            clock = clock,
            qoeConfig = configFactory(),
            transport = eventLogger,
            scheduler = sessionUpdater,
            reporter = eventSink,
            mode = modeSupplier(),
            mediaTimeSource = timers,
            cpuCountSupplier = tickSource,
        ).also { session ->
            eventLogger.saveSession(
                AbandonedQoeSession(
                    sessionId = session.sessionId,
                    sessionType = params.sessionType,
                    startTs = session.startTimeMs,
                    -1,
                    31,
                ),
            )
            // Starting comes after saveSession, so the record exists before the session runs.
            session.start()
        }
    }

    fun createSessionIfEnabled(params: QoeSessionParams): Session? {
        return if (isEnabled()) createSession(params) else null
    }
}
