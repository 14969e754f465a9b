package app.qoe

/**
 * QoE ANR 载荷
 * @property scope 作用域
 * @property mainStack 主线程堆栈
 * @property site 位置
 * @property mainHeader 主线程头信息
 * @property holderStack 持有者堆栈
 */
data class QoeAnr(
    val scope: String,
    val mainStack: List<String>,
    val site: String?,
    val mainHeader: String?,
    val holderStack: List<String>
)
