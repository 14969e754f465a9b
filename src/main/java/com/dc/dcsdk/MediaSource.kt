/*
 * A playback source is either a Url with optional cacheFile, rtmpTcUrl and vodCache, or an Android
 * Uri.
 */
package com.dc.dcsdk

import android.net.Uri
import app.stream.StorageRecord
import java.io.File

/** 播放源类型 */
sealed class MediaSource {
    data class Url(
        val url: String,
        val cacheFile: File? = null,
        val rtmpTcUrl: String? = null,
        val vodCache: StorageRecord? = null,
    ) : MediaSource()
    data class ContextUri(val uri: Uri) : MediaSource()
}
