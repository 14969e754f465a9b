package app.stream

/**
 * Параметры кадра.
 *
 * @property timestampUs временная метка кадра
 */
class FrameParams(
    val offsetX: Int,
    val offsetY: Int,
    val cropWidth: Int,
    val cropHeight: Int,
    val timestampUs: Long,
    /**
     * Необязательная матрица преобразования кадра.
     */
    val matrix: FloatArray? = null,
    val label: String? = null,
)
