/*
 * Works out which media kinds an SDP text offers and merges such results, so combining a known
 * result with a later description never narrows it.
 */
package app.stream

object MediaTypes {
    fun detectStreamType(sdpText: String): ExpectedTracks {
        var hasAudio = false
        var hasVideo = false
        for (line in sdpText.lines()) {
            val trimmed = line.trim()
            if (!trimmed.startsWith("m=")) continue
            val mediaLine = trimmed.substring(2)
            val tokens = Regex("\\s+").split(mediaLine, limit = 3)
            // Lines with fewer than two tokens and sections whose port is 0, which marks a
            // disabled stream, are skipped; e.g. "m=video 0 RTP/AVP 96" adds nothing.
            if (tokens.size < 2 || tokens[1] == "0") continue
            when (tokens[0].lowercase()) {
                "audio" -> hasAudio = true
                "video" -> hasVideo = true
            }
        }
        return when {
            hasAudio && hasVideo -> ExpectedTracks.AUDIO_VIDEO
            hasVideo -> ExpectedTracks.VIDEO_ONLY
            hasAudio -> ExpectedTracks.AUDIO_ONLY
            else -> ExpectedTracks.UNKNOWN
        }
    }

    fun mergeStreamTypes(current: ExpectedTracks, incoming: ExpectedTracks): ExpectedTracks {
        if (current == ExpectedTracks.UNKNOWN) return incoming
        if (current == ExpectedTracks.AUDIO_VIDEO || current == incoming) return current
        // Audio meeting video in either order, or an AUDIO_VIDEO incoming, gives AUDIO_VIDEO; an
        // UNKNOWN incoming keeps current.
        return if (incoming == ExpectedTracks.AUDIO_VIDEO ||
            (current == ExpectedTracks.AUDIO_ONLY && incoming == ExpectedTracks.VIDEO_ONLY) ||
            (current == ExpectedTracks.VIDEO_ONLY && incoming == ExpectedTracks.AUDIO_ONLY)
        ) {
            ExpectedTracks.AUDIO_VIDEO
        } else {
            current
        }
    }
}
