/*
 * Carries remote runtime tuning for codecs, buffering, retries, bitrate, FEC, audio, rendering and
 * logging. All 29 fields are nullable, so each one can be absent on its own. parse is the way in:
 * it reads each snake_case key from a map through typed helpers and passes the results to the
 * constructor by position. equals and hashCode cover every field in the same order, so two configs
 * compare equal only when all 29 fields match, and toString prints every field.
 */
package app.stream

class RemoteRuntimeConfig(
    val disableH265Codec: Boolean?,
    val forceSoftwareDecoder: Boolean?,
    val forceSoftwareEncoder: Boolean?,
    val maxDecoderCap: Int?,
    val preferredCodec: String?,
    val audioCodecType: String?,
    val firstFrameTimeout: Long?,
    val bufferMinSeconds: Double?,
    val bufferMaxSeconds: Double?,
    val maxRetryAttempts: Int?,
    val retryIntervalSeconds: Double?,
    val protocolPriority: String?,
    val videoAdaptiveLevel: Int?,
    val videoMinBitrate: Int?,
    val videoMaxBitrate: Int?,
    val videoBandwidthAdjust: String?,
    val enableFrameDrop: Boolean?,
    val connectionTimeout: Long?,
    val maxBitrate: Int?,
    val enableFec: Boolean?,
    val enableFecForVideo: Boolean?,
    val fecProtectionLevel: Int?,
    val audioBitrateLimit: Int?,
    val audioSampleRate: Int?,
    val audioChannelCount: Int?,
    val rendererType: String?,
    val logLevel: String?,
    val enableLogFileOutput: Boolean?,
    val disableSdkVersion: List<String>?
) {
    /**
     * Checks the fields one by one and returns false at the first mismatch. Null equals only null,
     * so a field missing on one side and set on the other counts as a difference.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is RemoteRuntimeConfig) return false
        if (disableH265Codec != other.disableH265Codec) return false
        if (forceSoftwareDecoder != other.forceSoftwareDecoder) return false
        if (forceSoftwareEncoder != other.forceSoftwareEncoder) return false
        if (maxDecoderCap != other.maxDecoderCap) return false
        if (preferredCodec != other.preferredCodec) return false
        if (audioCodecType != other.audioCodecType) return false
        if (firstFrameTimeout != other.firstFrameTimeout) return false
        // Doubles are compared as boxed objects (equals semantics, not IEEE 754)
        if ((bufferMinSeconds as Any?) != other.bufferMinSeconds) return false
        // Boxed Double equality compares bit patterns, so NaN equals NaN here, while 0.0 and -0.0
        // are different values.
        if ((bufferMaxSeconds as Any?) != other.bufferMaxSeconds) return false
        if (maxRetryAttempts != other.maxRetryAttempts) return false
        if ((retryIntervalSeconds as Any?) != other.retryIntervalSeconds) return false
        if (protocolPriority != other.protocolPriority) return false
        if (videoAdaptiveLevel != other.videoAdaptiveLevel) return false
        if (videoMinBitrate != other.videoMinBitrate) return false
        if (videoMaxBitrate != other.videoMaxBitrate) return false
        if (videoBandwidthAdjust != other.videoBandwidthAdjust) return false
        if (enableFrameDrop != other.enableFrameDrop) return false
        if (connectionTimeout != other.connectionTimeout) return false
        if (maxBitrate != other.maxBitrate) return false
        if (enableFec != other.enableFec) return false
        if (enableFecForVideo != other.enableFecForVideo) return false
        if (fecProtectionLevel != other.fecProtectionLevel) return false
        if (audioBitrateLimit != other.audioBitrateLimit) return false
        if (audioSampleRate != other.audioSampleRate) return false
        if (audioChannelCount != other.audioChannelCount) return false
        if (rendererType != other.rendererType) return false
        if (logLevel != other.logLevel) return false
        if (enableLogFileOutput != other.enableLogFileOutput) return false
        // Lists compare element by element in order, so ["a","b"] is not equal to ["b","a"], and
        // null is not equal to an empty list.
        if (disableSdkVersion != other.disableSdkVersion) return false
        return true
    }

    /**
     * Folds the same 29 fields in the same order as equals, with a null field adding 0, so configs
     * that are equal always give the same hash.
     */
    override fun hashCode(): Int {
        var result = disableH265Codec?.hashCode() ?: 0
        result = 31 * result + (forceSoftwareDecoder?.hashCode() ?: 0)
        result = 31 * result + (forceSoftwareEncoder?.hashCode() ?: 0)
        result = 31 * result + (maxDecoderCap?.hashCode() ?: 0)
        result = 31 * result + (preferredCodec?.hashCode() ?: 0)
        result = 31 * result + (audioCodecType?.hashCode() ?: 0)
        result = 31 * result + (firstFrameTimeout?.hashCode() ?: 0)
        // Double.hashCode is based on the value's bits, the same basis as the boxed equality
        // above, so NaN always hashes the same way and 0.0 and -0.0 can hash differently, just as
        // they compare unequal.
        result = 31 * result + (bufferMinSeconds?.hashCode() ?: 0)
        result = 31 * result + (bufferMaxSeconds?.hashCode() ?: 0)
        result = 31 * result + (maxRetryAttempts?.hashCode() ?: 0)
        result = 31 * result + (retryIntervalSeconds?.hashCode() ?: 0)
        result = 31 * result + (protocolPriority?.hashCode() ?: 0)
        result = 31 * result + (videoAdaptiveLevel?.hashCode() ?: 0)
        result = 31 * result + (videoMinBitrate?.hashCode() ?: 0)
        result = 31 * result + (videoMaxBitrate?.hashCode() ?: 0)
        result = 31 * result + (videoBandwidthAdjust?.hashCode() ?: 0)
        result = 31 * result + (enableFrameDrop?.hashCode() ?: 0)
        result = 31 * result + (connectionTimeout?.hashCode() ?: 0)
        result = 31 * result + (maxBitrate?.hashCode() ?: 0)
        result = 31 * result + (enableFec?.hashCode() ?: 0)
        result = 31 * result + (enableFecForVideo?.hashCode() ?: 0)
        result = 31 * result + (fecProtectionLevel?.hashCode() ?: 0)
        result = 31 * result + (audioBitrateLimit?.hashCode() ?: 0)
        result = 31 * result + (audioSampleRate?.hashCode() ?: 0)
        result = 31 * result + (audioChannelCount?.hashCode() ?: 0)
        result = 31 * result + (rendererType?.hashCode() ?: 0)
        result = 31 * result + (logLevel?.hashCode() ?: 0)
        result = 31 * result + (enableLogFileOutput?.hashCode() ?: 0)
        // A list hash depends on the order of its elements, which matches the ordered list
        // equality in equals.
        result = 31 * result + (disableSdkVersion?.hashCode() ?: 0)
        return result
    }
    /**
     * Every value is inserted through a string template, so a null field prints as the text null.
     */
    override fun toString(): String {
        return "DCRemoteRuntimeConfig(disableH265Codec=$disableH265Codec, forceSoftwareDecoder=$forceSoftwareDecoder, forceSoftwareEncoder=$forceSoftwareEncoder, maxDecoderCap=$maxDecoderCap, preferredCodec=$preferredCodec, audioCodecType=$audioCodecType, firstFrameTimeout=$firstFrameTimeout, bufferMinSeconds=$bufferMinSeconds, bufferMaxSeconds=$bufferMaxSeconds, maxRetryAttempts=$maxRetryAttempts, retryIntervalSeconds=$retryIntervalSeconds, protocolPriority=$protocolPriority, videoAdaptiveLevel=$videoAdaptiveLevel, videoMinBitrate=$videoMinBitrate, videoMaxBitrate=$videoMaxBitrate, videoBandwidthAdjust=$videoBandwidthAdjust, enableFrameDrop=$enableFrameDrop, connectionTimeout=$connectionTimeout, maxBitrate=$maxBitrate, enableFec=$enableFec, enableFecForVideo=$enableFecForVideo, fecProtectionLevel=$fecProtectionLevel, audioBitrateLimit=$audioBitrateLimit, audioSampleRate=$audioSampleRate, audioChannelCount=$audioChannelCount, rendererType=$rendererType, logLevel=$logLevel, enableLogFileOutput=$enableLogFileOutput, disableSdkVersion=$disableSdkVersion)"
    }

    companion object {
        /**
         * Builds a config from a loosely typed map, such as decoded JSON. Each key goes through a
         * typed extension helper, and the map key is passed as a literal, so renaming a property
         * does not change which key is read.
         */
        fun parse(map: Map<String, Any?>): RemoteRuntimeConfig {
            val disableH265Codec = map.parseBoolean("disable_h265_codec")
            val forceSoftwareDecoder = map.parseBoolean("force_software_decoder")
            val forceSoftwareEncoder = map.parseBoolean("force_software_encoder")
            // This key has a set_ prefix that the property name lacks: the value under
            // set_max_decoder_cap ends up in maxDecoderCap.
            val setMaxDecoderCap = map.parseInt("set_max_decoder_cap")
            val preferredCodec = map.parseString("preferred_codec")
            val audioCodecType = map.parseString("audio_codec_type")
            // The two timeouts are read as Long, while the three second-based durations are read
            // as Double, so fractional seconds such as 1.5 survive.
            val firstFrameTimeout = map.parseLong("first_frame_timeout")
            val bufferMinSeconds = map.parseDouble("buffer_min_seconds")
            val bufferMaxSeconds = map.parseDouble("buffer_max_seconds")
            val maxRetryAttempts = map.parseInt("max_retry_attempts")
            val retryIntervalSeconds = map.parseDouble("retry_interval_seconds")
            val protocolPriority = map.parseString("protocol_priority")
            val videoAdaptiveLevel = map.parseInt("video_adaptive_level")
            val videoMinBitrate = map.parseInt("video_min_bitrate")
            val videoMaxBitrate = map.parseInt("video_max_bitrate")
            val videoBandwidthAdjust = map.parseString("video_bandwidth_adjust")
            val enableFrameDrop = map.parseBoolean("enable_frame_drop")
            val connectionTimeout = map.parseLong("connection_timeout")
            val maxBitrate = map.parseInt("max_bitrate")
            val enableFec = map.parseBoolean("enable_fec")
            val enableFecForVideo = map.parseBoolean("enable_fec_for_video")
            val fecProtectionLevel = map.parseInt("fec_protection_level")
            val audioBitrateLimit = map.parseInt("audio_bitrate_limit")
            val audioSampleRate = map.parseInt("audio_sample_rate")
            val audioChannelCount = map.parseInt("audio_channel_count")
            val rendererType = map.parseString("renderer_type")
            val logLevel = map.parseString("log_level")
            val enableLogFileOutput = map.parseBoolean("enable_log_file_output")
            // This is the only collection field. Its helper yields a List<String>, which equals
            // and hashCode then treat by order.
            val disableSdkVersion = map.parseStringList("disable_sdk_version")
            // Arguments are passed by position and must follow the constructor's declaration
            // order. Many neighbours share a type, for example videoMinBitrate and videoMaxBitrate
            // are both Int?, so swapping two of them still compiles but silently exchanges their
            // values.
            val value = RemoteRuntimeConfig(
                disableH265Codec,
                forceSoftwareDecoder,
                forceSoftwareEncoder,
                setMaxDecoderCap,
                preferredCodec,
                audioCodecType,
                firstFrameTimeout,
                bufferMinSeconds,
                bufferMaxSeconds,
                maxRetryAttempts,
                retryIntervalSeconds,
                protocolPriority,
                videoAdaptiveLevel,
                videoMinBitrate,
                videoMaxBitrate,
                videoBandwidthAdjust,
                enableFrameDrop,
                connectionTimeout,
                maxBitrate,
                enableFec,
                enableFecForVideo,
                fecProtectionLevel,
                audioBitrateLimit,
                audioSampleRate,
                audioChannelCount,
                rendererType,
                logLevel,
                enableLogFileOutput,
                disableSdkVersion
            )
            // A new instance is returned on every call, so callers that need to detect a change
            // compare results with equals rather than by reference.
            return value
        }
    }
}
