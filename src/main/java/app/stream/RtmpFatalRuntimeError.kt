/*
 * Describes a fatal RTMP runtime failure by its error, native and transport codes.
 */
package app.stream

data class RtmpFatalRuntimeError(
    val errorCode: String,
    val nativeCode: Int,
    val transportDetailCode: String,
    val nativeErrorName: String
)
