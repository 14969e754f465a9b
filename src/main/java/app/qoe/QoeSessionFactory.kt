package app.qoe

import java.util.UUID

class QoeSessionFactory(
    private val eventSink: QoeEventListener,
    private val networkMonitor: QoeNetworkStatusListener,
    private val stateHolder: QoeDeviceInfoProvider = InMemoryQoeDeviceInfoProvider,
    private val configProvider: QoeExtraInfoProvider = EmptyQoeExtraInfoProvider,
    private val clock: QoeTimeSource = SystemQoeTimeSource,
    private val sessionIdFactory: () -> String = { UUID.randomUUID().toString() },
    private val configFactory: () -> QoeQualityPolicy = { QoeQualityPolicy() },
    private val eventLogger: QoeEventSink = NoOpQoeEventSink,
    private val sessionUpdater: (Long, () -> Unit) -> Unit = { _, _ -> },
    private val isEnabled: () -> Boolean = { true },
    private val modeSupplier: () -> QoeSessionMode = { QoeSessionMode.FULL },
    private val timers: QoeTimerManager = QoeTimerManager.shared(),
    private val tickSource: () -> Int = { QoeTimerManager.currentTick() },
) {
    fun createSession(params: QoeSessionParams): QoeSession {
        // Only RTC_CALL gets user and room ids, and explicit params win over networkMonitor. Every
        // other type, INTERACTIVE_CALL included, gets null.
        val isCall = params.sessionType == SessionType.RTC_CALL
        return QoeSession(
            sessionId = sessionIdFactory(),
            params = params,
            userId = if (isCall) params.userId ?: networkMonitor.currentUserId() else null,
            roomId = if (isCall) params.roomId ?: networkMonitor.currentRoomId() else null,
            deviceInfo = stateHolder.get(),
            startTimeMs = clock.currentTimeMillis(),
            timeMs = clock.elapsedRealtime(),
            extraInfoProvider = configProvider,
            clock = clock,
            config = configFactory(),
            eventSink = eventLogger,
            sessionUpdater = sessionUpdater,
            sink = eventSink,
            mode = modeSupplier(),
            timers = timers,
            tickSource = tickSource,
        ).also { session ->
            eventLogger.record(
                AbandonedQoeSession(
                    sessionId = session.sessionId,
                    sessionType = params.sessionType,
                    startTimeMs = session.startTimeMs,
                    -1,
                    31,
                ),
            )
            // start() runs before return, so callers always receive a started session.
            session.start()
        }
    }

    // isEnabled is read on each call, so changing it affects only later sessions. When it is
    // false, no session is created or logged.
    fun createSessionIfEnabled(params: QoeSessionParams): QoeSession? {
        return if (isEnabled()) createSession(params) else null
    }
}
