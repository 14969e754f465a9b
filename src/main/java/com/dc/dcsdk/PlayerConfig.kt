/*
 * Holds IjkMediaPlayer tuning values and writes them to a player as a series of setOption calls.
 * Constructor values are immutable, but the two timeouts are mutable fields changed in place by
 * withTimeouts, so that call must come before applyOptions to take effect. The caller passes the
 * decode strategy into applyOptions. resolveDecodeStrategy supplies one that is forced to
 * SOFTWARE_ONLY while SdkManager reports active. Latency-chasing values are clamped as they are
 * applied, and the XOR key is parsed and written last. Two factory presets cover a low-buffer live
 * setup and a larger-buffer software setup.
 */
package com.dc.dcsdk

import app.stream.Logger
import app.stream.LatencyChasingOptions
import app.stream.DCPlaybackConfig
import app.stream.SdkManager
import app.stream.VideoDecodeStrategy
import app.stream.XorKeyHexValidation
import app.stream.XorKeyParser
import tv.danmaku.ijk.media.player.IjkMediaPlayer

/**
 * 播放器配置
 *
 * 统一管理 IjkPlayer 的底层配置项
 */
data class PlayerConfig(
    // ===== 基础配置 =====
    /** 使用 MediaCodec 硬件解码（默认开启） */
    val mediaCodec: Boolean = true,

    /** 使用 OpenSLES 音频输出 */
    val opensles: Boolean = false,

    /** 视频输出格式 */
    val overlayFormat: Int = 0x32335652, // SDL_FCC_RV32

    /** 是否启用帧丢弃 */
    val framedrop: Boolean = false,

    /** 是否在准备完成后自动开始播放 */
    val startOnPrepared: Boolean = true,

    /** 最大帧率限制 */
    val maxFps: Int = 30,

    /**
     * MediaCodec 建议帧率。
     * 0 表示不设置。
     */
    val mediaCodecFrameRateHint: Int = 0,

    // ===== 缓冲区配置 =====
    val maxBufferSize: Int = 15 * 1024 * 1024,

    /** 是否刷新缓冲区 */
    val flushPackets: Boolean = true,

    /** 是否启用网络播放器缓冲控制 */
    val packetBuffering: Boolean = false,

    // ===== 探测配置 =====
    /** 探测数据大小 */
    val probeSize: Long = 256 * 1024,

    /** 分析时长（微秒） */
    val analyzeDuration: Long = 50_000,

    // ===== 重连与延迟追赶 =====
    /** 自动重连（0=关闭） */
    val reconnect: Int = 1,

    /** 是否启用延迟追赶 */
    val enableLatencyChasing: Boolean = true,

    /** 延迟追赶参数 */
    val latencyChasingOptions: LatencyChasingOptions = LatencyChasingOptions(),

    /** 是否启用断流重连 */
    val enableReconnect: Boolean = true,

    /** 调试用：强制 MediaCodec 重配解码输出 Surface */
    val debugForceSurfaceReconfigure: Boolean = false,

    // ===== 重试配置 =====
    /** 最大重试次数 */
    val maxRetryCount: Int = 0,

    /** 重试间隔（毫秒） */
    val retryDelayMs: Long = 3000,

    /** XOR key（十六进制字符串；空串=不设置） */
    val xorKeyHex: String = "",

    /** 硬件 / 软件解码策略 */
    val videoDecodeStrategy: VideoDecodeStrategy? = null,
) {
    // ===== 超时配置 =====
    /** 连接超时（微秒，null 表示不设置，使用 libijkplayer 默认） */
    var connectTimeoutMs: Long? = null

    /** 读写超时（微秒，默认 15 秒） */
    var rwTimeoutMs: Long = 15000000

    /** 未显式指定时由 [mediaCodec] 映射：关→软解，开→自动 */
    val decodeStrategy: VideoDecodeStrategy
        get() = videoDecodeStrategy ?: if (mediaCodec) {
            VideoDecodeStrategy.AUTO
        } else {
            VideoDecodeStrategy.SOFTWARE_ONLY
        }

    /**
     * 实际生效的解码策略。
     */
    private val resolveDecodeStrategy: VideoDecodeStrategy
        get() = if (SdkManager.isActive()) VideoDecodeStrategy.SOFTWARE_ONLY else decodeStrategy

    /**
     * 应用到 IjkMediaPlayer
     */
    fun applyOptions(player: IjkMediaPlayer, codecType: VideoDecodeStrategy) {
        // Any strategy other than SOFTWARE_ONLY turns MediaCodec on for both generic and HEVC
        // decoding. Only HARDWARE_ONLY also sets mediacodec-no-fallback.
        val hardware = codecType != VideoDecodeStrategy.SOFTWARE_ONLY
        // ===== 基础配置 =====
        player.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "mediacodec", if (hardware) 1 else 0)
        player.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "mediacodec-hevc", if (hardware) 1 else 0)
        player.setOption(
            IjkMediaPlayer.OPT_CATEGORY_PLAYER,
            "mediacodec-no-fallback",
            if (codecType == VideoDecodeStrategy.HARDWARE_ONLY) 1 else 0,
        )
        // Auto-rotate and resolution-change handling are set to 1 whatever strategy is passed in.
        player.setOption(
            IjkMediaPlayer.OPT_CATEGORY_PLAYER,
            "mediacodec-auto-rotate",
            1,
        )
        player.setOption(
            IjkMediaPlayer.OPT_CATEGORY_PLAYER,
            "mediacodec-handle-resolution-change",
            1,
        )
        // This option is only written when the flag is on; otherwise it stays at the library's
        // default.
        if (debugForceSurfaceReconfigure) {
            player.setOption(
                IjkMediaPlayer.OPT_CATEGORY_PLAYER,
                "mediacodec-force-surface-reconfigure",
                1,
            )
        }
        player.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "opensles", if (opensles) 1 else 0)
        player.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "overlay-format", overlayFormat.toLong())
        player.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "framedrop", if (framedrop) 1 else 0)
        player.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "start-on-prepared", if (startOnPrepared) 1 else 0)
        player.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "max-fps", maxFps.toLong())
        // A hint of 0 or below leaves the option unset. createDefault uses 30.
        if (mediaCodecFrameRateHint > 0) {
            player.setOption(
                IjkMediaPlayer.OPT_CATEGORY_PLAYER,
                "mediacodec-frame-rate",
                mediaCodecFrameRateHint.toLong(),
            )
        }

        // ===== 格式配置 =====
        player.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "flush_packets", if (flushPackets) 1 else 0)
        // reconnect is passed through as a number, and both presets set it to 0.
        player.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "reconnect", reconnect.toLong())

        // When the value is null, connect_timeout is not sent. withTimeouts fills it with
        // milliseconds × 1000, so 5000 ms becomes 5,000,000.
        connectTimeoutMs?.let { timeout ->
            player.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "connect_timeout", timeout)
        }

        // This option is always written. The default of 15,000,000 is 15 seconds in microseconds.
        player.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "rw_timeout", rwTimeoutMs)

        // The presets differ sharply here. createDefault uses an analyze window of 1024 with a 256
        // KiB probe, while createSoftwareOnly uses 800,000 with a 2 MiB probe.
        player.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "analyzeduration", analyzeDuration)
        player.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "probesize", probeSize)

        // ===== 播放器配置 =====
        player.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "max-buffer-size", maxBufferSize.toLong())
        player.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "packet-buffering", if (packetBuffering) 1 else 0)
        // Sync is set to the external clock ("ext").
        player.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "sync", "ext")

        // ===== 延迟追赶 =====
        latencyChasingOptions.let { options ->
            // 阈值下限 500ms；目标值须低于阈值，否则取阈值 - 200ms（不低于 100ms）
            val thresholdMs = options.chasingThresholdMs.coerceAtLeast(500)
            // Worked examples: threshold 3000 with target 2000 keeps 2000. Threshold 3000 with
            // target 3500 gives 2800. Threshold 300 is raised to 500, so a target of 600 becomes
            // 300.
            val targetMs = if (options.chasingTargetMs < thresholdMs) {
                options.chasingTargetMs
            } else {
                (thresholdMs - 200L).coerceAtLeast(100L)
            }
            // The clamped values are computed in both branches but are only sent when chasing is
            // enabled. When it is disabled, only chasing and soundtouch are switched off, and the
            // other chasing options keep their library defaults.
            if (enableLatencyChasing) {
                player.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "chasing-enabled", 1)
                player.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "chasing-threshold-ms", thresholdMs.toLong())
                player.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "chasing-target-ms", targetMs.toLong())
                // The reload threshold is fixed at 10,000 ms and does not come from
                // LatencyChasingOptions.
                player.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "chasing-reload-threshold-ms", 10000L)
                player.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "chasing-drop-frames", if (options.chasingDropFrames) 1 else 0)
                player.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "chasing-check-interval-ms", options.chasingCheckIntervalMs)
                // soundtouch is only ever enabled together with chasing.
                player.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "soundtouch", if (options.chasingSoundtouch) 1 else 0)
            } else {
                player.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "chasing-enabled", 0)
                player.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "soundtouch", 0)
            }
        }

        // ===== XOR 解密（若配置了 key）=====
        val xorKey = loadXorKeyConfig()
        // An invalid key logs a warning and returns early. All other options have already been
        // written by then, so only the key is skipped.
        val error = xorKey.error
        if (error != null) {
            Logger.warn("PlayerConfig", error.message)
            return
        }
        if (xorKey.normalizedHex.isNotEmpty()) {
            player.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "selly_xor_key", xorKey.normalizedHex)
        }
    }

    /**
     * 从外部 [DCPlaybackConfig] 应用超时：网络连接与读写超时（毫秒 → 库使用微秒）。
     */
    fun withTimeouts(playbackConfig: DCPlaybackConfig): PlayerConfig {
        // These vars are declared outside the constructor, so copy(), equals() and hashCode()
        // ignore them, and a copy gets the default timeouts again. For example, a readTimeoutMs of
        // 8000 becomes 8,000,000.
        connectTimeoutMs = playbackConfig.connectTimeoutMs * 1000L
        rwTimeoutMs = playbackConfig.readTimeoutMs * 1000L
        // The same instance is returned rather than a copy, so the receiver is changed in place.
        return this
    }

    /**
     * 实际生效的解码策略：[SdkManager.isActive] 时强制软解，否则用户配置的 [decodeStrategy]。
     */
    fun resolveDecodeStrategy(): VideoDecodeStrategy = resolveDecodeStrategy

    /** 校验并规范化 XOR key 字符串 */
    fun loadXorKeyConfig(): XorKeyHexValidation = XorKeyParser.instance.parseXorKey(xorKeyHex)

    /**
     * createDefault turns on frame dropping, a 30 fps codec hint, a short analyze window and
     * latency chasing. createSoftwareOnly turns off MediaCodec, chasing and reconnect, turns on
     * packet buffering and probes more data.
     */
    companion object {
        /**
         * 默认配置
         */
        fun createDefault(): PlayerConfig = PlayerConfig(
            framedrop = true,
            maxFps = 60,
            mediaCodecFrameRateHint = 30,
            maxBufferSize = 20 * 1024 * 1024,
            flushPackets = true,
            packetBuffering = false,
            probeSize = 256 * 1024,
            // 更短 analyze 窗口
            analyzeDuration = 1024,
            reconnect = 0,
            enableLatencyChasing = true,
            latencyChasingOptions = LatencyChasingOptions(3000, 2000, false, 1000, true),
            retryDelayMs = 5000,
        )

        /**
         * 更大缓冲、更长 analyze 窗口的配置，关闭延迟追赶与断流重连。
         */
        fun createSoftwareOnly(): PlayerConfig = PlayerConfig(
            mediaCodec = false,
            maxFps = 60,
            maxBufferSize = 20 * 1024 * 1024,
            flushPackets = false,
            packetBuffering = true,
            probeSize = 2 * 1024 * 1024,
            analyzeDuration = 800_000,
            reconnect = 0,
            enableLatencyChasing = false,
            enableReconnect = false,
            maxRetryCount = 0,
            retryDelayMs = 0,
        )
    }
}
