package app.stream

/**
 * Источник для WHEP-переподключения.
 *
 * @property url адрес WHEP-эндпоинта
 * @property config конфигурация
 * @property authToken опциональный токен авторизации
 */
data class WhepReconnectSource(
    val url: String,
    val config: WhepConfig,
    val authToken: String?,
)
