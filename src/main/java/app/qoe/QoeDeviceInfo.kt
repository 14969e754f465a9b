package app.qoe

/**
 * QoE 设备信息
 * @property deviceModel 设备型号
 * @property osVersion 系统版本
 * @property deviceType 设备类型
 * @property cpuModel CPU 型号
 * @property gpuModel GPU 型号
 */
data class QoeDeviceInfo(
    val deviceModel: String,
    val osVersion: String,
    val deviceType: String,
    val cpuModel: String?,
    val gpuModel: String?
)
