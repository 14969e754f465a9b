/*
 * Builds a one-shot fingerprint of the device and install environment. gatherProfile runs each
 * probe once (root paths and mounts, hook-library maps lines and a loopback listener, a cgroup and
 * container snapshot, the GL renderer, accelerometer variance, system settings, displays, network,
 * battery and features) and passes the results positionally into DeviceFingerprint. The probes
 * share no state, and DeviceSignals supplies their lists and parsers. Each probe is wrapped so
 * that a failure leaves its own field null or empty, while InterruptedException still propagates.
 * A call can block the calling thread for about two seconds when the sensor probe runs.
 */
package app.install

import android.app.ActivityManager
import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorManager
import android.hardware.display.DisplayManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.opengl.EGL14
import android.opengl.EGLConfig
import android.opengl.GLES20
import android.os.BatteryManager
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.provider.Settings
import android.content.res.Resources
import android.view.accessibility.AccessibilityManager
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.net.InetSocketAddress
import java.net.Socket
import java.util.ArrayList
import java.util.Locale
import java.util.TimeZone

internal object EnvironmentProbe {
    /**
     * detectFridaArtifacts keeps only the non-null results, one per maps line that matches.
     */
    fun normalizeName(raw: String): String? = DeviceSignals.findHookName(raw)

    // Reads at most about 2 MiB of the file as UTF-8; null when it cannot be read.
    fun readFileText(path: String): String? {
        return try {
            FileInputStream(File(path)).use { input ->
                val output = ByteArrayOutputStream()
                val chunk = ByteArray(8 * 1024)
                // The cap is checked before each read, so the text can exceed 2 MiB by up to one 8
                // KiB chunk. For example, at 2 MiB minus 1 byte, one more full read still happens.
                while (output.size() < 2 * 1024 * 1024) {
                    val count = input.read(chunk)
                    if (count < 0) break
                    output.write(chunk, 0, count)
                }
                // A multi-byte UTF-8 sequence cut at the cap, or invalid bytes anywhere, decode to
                // replacement characters rather than failing.
                output.toString(Charsets.UTF_8.name())
            }
        } catch (_: Exception) {
            // A missing file, a denied permission or any other read error all give null, and
            // callers treat that as unreadable.
            null
        }
    }

    /**
     * Maps each DeviceSignals.featureMap code to its presence. An entry whose check throws is left
     * out rather than stored as false, so a missing key means unknown. A null package manager
     * gives an empty map.
     */
    fun featureFlags(context: Context): Map<String, Boolean> {
        val manager = context.packageManager ?: return emptyMap()
        return buildMap {
            for ((code, feature) in DeviceSignals.featureMap) {
                val present = try {
                    manager.hasSystemFeature(feature)
                } catch (e: InterruptedException) {
                    throw e
                } catch (_: Throwable) {
                    null
                }
                if (present != null) put(code, present)
            }
        }
    }

    // Looks for injected hook libraries in the process maps and for a listener
    // on Frida's default local port.
    fun detectFridaArtifacts(): Pair<List<String>, List<String>> {
        val kinds = mutableListOf<String>()
        val evidence = mutableListOf<String>()
        val mapMatches = try {
            // The sequence is lazy, so reading stops once 16 matching lines are found, and
            // useLines closes the reader.
            File("/proc/self/maps").bufferedReader().useLines { lines ->
                lines.mapNotNull { line -> normalizeName(line) }.take(16).toList()
            }
        } catch (_: Exception) {
            null
        }
        // A failed read (null) and zero matches are handled the same way: no maps_injection kind
        // is recorded.
        if (!mapMatches.isNullOrEmpty()) {
            kinds += "maps_injection"
            evidence += mapMatches.map { "maps:$it" }
        }
        try {
            // Only a completed connect within 200 ms adds frida_socket. A refusal, a timeout or
            // any other error leaves it out, and this kind never adds an evidence string.
            Socket().use { socket -> socket.connect(InetSocketAddress("127.0.0.1", 27042), 200) }
            kinds += "frida_socket"
        } catch (_: Exception) {
        }
        // first holds the kind names and second the evidence strings; gatherProfile uses first for
        // the flag and kind list, and second for the evidence list.
        return kinds to evidence
    }

    fun collectSnapshot(context: Context, signature: DeviceSignature): ListPair {
        return DeviceSignals.collectSignals(
            deviceSignature = signature.deviceSignature(),
            cgroup = readFileText("/proc/self/cgroup"),
            dockerMarker = File("/.dockerenv").exists(),
            dataDir = context.applicationInfo?.dataDir,
            appFilesDir = context.packageName ?: ""
        )
    }

    /**
     * Returns three states: null when the service or the capabilities are unavailable, false when
     * there is no active network, and otherwise whether the active network has a VPN transport.
     */
    fun hasVpnTransport(context: Context): Boolean? {
        val manager = try {
            context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        } catch (_: RuntimeException) {
            return null
        } ?: return null
        val network = manager.activeNetwork ?: return false
        return manager.getNetworkCapabilities(network)?.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
    }

    // Reads the GL renderer string from a throwaway 1x1 pbuffer context.
    fun readGlRenderer(): String? {
        // Wrapping queryGlRenderer here makes eglReleaseThread run after every outcome, including
        // its early null returns and any exception.
        return try {
            queryGlRenderer()
        } finally {
            // Release this thread's EGL state.
            EGL14.eglReleaseThread()
        }
    }

    fun queryGlRenderer(): String? {
        val display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY)
        if (display == EGL14.EGL_NO_DISPLAY) return null
        val version = IntArray(2)
        // version receives the major number at index 0 and the minor number at index 1.
        if (!EGL14.eglInitialize(display, version, 0, version, 1)) return null
        val configAttrs = intArrayOf(
            EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
            EGL14.EGL_SURFACE_TYPE, EGL14.EGL_PBUFFER_BIT,
            EGL14.EGL_NONE
        )
        val configs = arrayOfNulls<EGLConfig>(1)
        val configCount = IntArray(1)
        // Asks for at most one config; a count of zero means no config matched, and the probe
        // gives null.
        if (!EGL14.eglChooseConfig(display, configAttrs, 0, configs, 0, 1, configCount, 0) ||
            configCount[0] == 0
        ) {
            return null
        }
        val config = configs[0] ?: return null
        val contextAttrs = intArrayOf(EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE)
        val context = EGL14.eglCreateContext(
            display, config, EGL14.EGL_NO_CONTEXT, contextAttrs, 0
        )
        if (context == EGL14.EGL_NO_CONTEXT) return null
        val surfaceAttrs = intArrayOf(EGL14.EGL_WIDTH, 1, EGL14.EGL_HEIGHT, 1, EGL14.EGL_NONE)
        val surface = EGL14.eglCreatePbufferSurface(display, config, surfaceAttrs, 0)
        // The finally block runs even when the surface creation failed and null is returned. The
        // context is destroyed in every case, and the surface only when it exists.
        return try {
            if (surface == EGL14.EGL_NO_SURFACE) return null
            if (!EGL14.eglMakeCurrent(display, surface, surface, context)) return null
            // glGetString can itself return null, which the caller treats as an unknown renderer.
            GLES20.glGetString(GLES20.GL_RENDERER)
        } finally {
            // Unbinding comes before destruction, so the context and surface are not current when
            // they are destroyed.
            EGL14.eglMakeCurrent(
                display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT
            )
            if (surface != EGL14.EGL_NO_SURFACE) EGL14.eglDestroySurface(display, surface)
            EGL14.eglDestroyContext(display, context)
        }
    }

    fun detectRootArtifacts(): Pair<List<String>, List<String>> {
        val kinds = mutableListOf<String>()
        val evidence = mutableListOf<String>()
        // Each path in rootBinaryPaths that exists becomes its own "su:" evidence entry.
        val su = DeviceSignals.rootBinaryPaths.filter { File(it).exists() }
        if (su.isNotEmpty()) {
            kinds += "su"
            evidence += su.map { "su:$it" }
        }
        // If the mounts file is unreadable, the mount check is skipped and adds nothing.
        val mountsText = readFileText("/proc/self/mounts")
        if (mountsText != null) {
            val abnormal = DeviceSignals.parseMountLines(mountsText)
            if (abnormal.isNotEmpty()) {
                kinds += "abnormal_mount"
                evidence += abnormal.map { "mount:$it" }
            }
        }
        return kinds to evidence
    }

    /**
     * Samples the accelerometer for two seconds and labels the spread of the values that
     * SensorValueCollector adds to magnitudes. The result is null when the service, the sensor or
     * the registration is unavailable, or when there are too few samples.
     */
    fun sensorStability(context: Context): String? {
        val manager = try {
            context.getSystemService(Context.SENSOR_SERVICE) as? SensorManager
        } catch (_: RuntimeException) {
            return null
        } ?: return null
        val sensor = manager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) ?: return null
        val magnitudes = ArrayList<Double>()
        // Deliver sensor events on a dedicated background thread.
        val sensorThread = HandlerThread("probe-evidence-sensor").apply {
            isDaemon = true
            ThreadFailureHandler.installHandler(this)
            start()
        }
        val listener = SensorValueCollector(magnitudes)
        try {
            if (!manager.registerListener(
                    listener,
                    sensor,
                    SensorManager.SENSOR_DELAY_GAME,
                    Handler(sensorThread.looper)
                )
            ) {
                return null
            }
            // Blocks the calling thread for the whole sampling window.
            Thread.sleep(2000L)
            manager.unregisterListener(listener)
            // The copy is taken while holding the list's monitor, so the statistics work on a
            // fixed set of values.
            val collected = synchronized(magnitudes) { ArrayList(magnitudes) }
            // Fewer than 10 samples in two seconds is treated as unknown rather than classified.
            if (collected.size < 10) return null
            val mean = collected.average()
            // This is the population variance (divided by n). For example, samples alternating 9.6
            // and 10.0 have a mean of 9.8 and a variance of 0.04, which gives "normal".
            val variance = collected.sumOf { (it - mean) * (it - mean) } / collected.size
            // One NaN sample makes the mean and the variance NaN, so the result is null.
            if (variance.isNaN()) return null
            return when {
                variance <= 0.0001 -> "still"
                variance <= 0.01 -> "low"
                else -> "normal"
            }
        } finally {
            // Always unregister and stop the sampling thread.
            try {
                // This covers the early-return and exception paths; on the normal path it repeats
                // the unregister call, and any error here is ignored.
                manager.unregisterListener(listener)
            } catch (_: Throwable) {
            }
            // quitSafely lets messages already queued finish before the looper stops.
            sensorThread.quitSafely()
        }
    }

    /**
     * Arguments to DeviceFingerprint are all positional, so their order must match its constructor
     * exactly.
     */
    fun gatherProfile(
        context: Context,
        installer: () -> String?,
        detectionRunner: HookedRunner
    ): DeviceFingerprint {
        // Falls back to the given context when applicationContext is null.
        val applicationContext = context.applicationContext ?: context
        // Detection factors are each isolated: a failing probe loses only its
        // own factor (null), never the whole fingerprint. Interruption is
        // rethrown rather than swallowed.
        val rootResult = runCatching { detectRootArtifacts() }.getOrElse { if (it is InterruptedException) throw it; null }
        val fridaResult = runCatching { detectFridaArtifacts() }.getOrElse { if (it is InterruptedException) throw it; null }
        val signature = DeviceSignature()
        val snapshot = runCatching { collectSnapshot(applicationContext, signature) }.getOrElse { if (it is InterruptedException) throw it; null }
        // `and` binds tighter than `==`, so the renderer probe is skipped whenever bit value 2 is
        // set in retries.
        val rendererAllowed = detectionRunner.retries and 2 == 0
        // The renderer probe runs through detectionRunner.runWithHooks. A result that is not a
        // String fails the cast, and that failure is caught as null.
        val glRenderer = if (rendererAllowed) {
            runCatching { detectionRunner.runWithHooks(::readGlRenderer) as String? }.getOrElse { if (it is InterruptedException) throw it; null }
        } else null
        // The timestamp comes first. The next value records whether the snapshot succeeded, so a
        // failed snapshot shows as false with empty accepted and rejected lists. An installer
        // value that is null, fails, or is not in DeviceSignals.sourceKinds becomes "unknown".
        return DeviceFingerprint(
            System.currentTimeMillis(),
            snapshot != null,
            snapshot?.accepted.orEmpty(),
            glRenderer?.let { renderer ->
                val lowercase = renderer.lowercase(Locale.ROOT)
                // Renderer text is lowercased with Locale.ROOT and matched by substring, so
                // "Google SwiftShader" counts as a software renderer. No renderer gives a null
                // flag.
                listOf("swiftshader", "llvmpipe", "softpipe", "software rasterizer")
                    .any { lowercase.contains(it) }
            },
            rootResult?.let { it.first.isNotEmpty() },
            rootResult?.first.orEmpty(),
            fridaResult?.let { it.first.isNotEmpty() },
            fridaResult?.first.orEmpty(),
            runCatching {
                // A setting that is absent defaults to 0, which reads as false.
                Settings.Global.getInt(applicationContext.contentResolver, Settings.Global.ADB_ENABLED, 0) != 0
            }.getOrElse { if (it is InterruptedException) throw it; null },
            runCatching {
                Settings.Global.getInt(applicationContext.contentResolver, Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 0) != 0
            }.getOrElse { if (it is InterruptedException) throw it; null },
            runCatching {
                Settings.Global.getInt(applicationContext.contentResolver, Settings.Global.STAY_ON_WHILE_PLUGGED_IN, 0) != 0
            }.getOrElse { if (it is InterruptedException) throw it; null },
            if (
                try {
                    // The two-second sensor probe runs only while this process reports foreground
                    // importance. Otherwise, or if the lookup throws, the field is null and no
                    // sampling is done.
                    val processInfo = ActivityManager.RunningAppProcessInfo()
                    ActivityManager.getMyMemoryState(processInfo)
                    processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                } catch (_: Exception) {
                    false
                }
            ) {
                runCatching { sensorStability(applicationContext) }.getOrElse { if (it is InterruptedException) throw it; null }
            } else {
                null
            },
            runCatching {
                val displayManager = try {
                    applicationContext.getSystemService(Context.DISPLAY_SERVICE) as? DisplayManager
                } catch (_: RuntimeException) {
                    null
                }
                // True only when more than one display is reported.
                displayManager?.let { it.displays.size > 1 }
            }.getOrElse { if (it is InterruptedException) throw it; null },
            runCatching {
                val manager = try {
                    applicationContext.getSystemService(Context.ACCESSIBILITY_SERVICE) as? AccessibilityManager
                } catch (_: RuntimeException) {
                    null
                }
                manager?.isEnabled
            }.getOrElse { if (it is InterruptedException) throw it; null },
            runCatching { hasVpnTransport(applicationContext) }.getOrElse { if (it is InterruptedException) throw it; null },
            runCatching { installer() }.getOrElse { if (it is InterruptedException) throw it; null }
                ?.takeIf { it in DeviceSignals.sourceKinds } ?: "unknown",
            runCatching { TimeZone.getDefault().id }.getOrElse { if (it is InterruptedException) throw it; null },
            runCatching { LocaleSupport.currentLanguageTag() }.getOrElse { if (it is InterruptedException) throw it; null },
            runCatching {
                // Converts pixels to dp before bucketing. For example, 1080x2400 at density 2.75
                // gives 392x872 after truncation. A non-positive density gives null instead of
                // dividing by zero.
                Resources.getSystem().displayMetrics.let { metrics ->
                    if (metrics.density <= 0f) return@let null
                    DeviceSignals.screenBucket(
                        (metrics.widthPixels / metrics.density).toInt(),
                        (metrics.heightPixels / metrics.density).toInt()
                    )
                }
            }.getOrElse { if (it is InterruptedException) throw it; null },
            Build.MANUFACTURER,
            Build.HARDWARE,
            glRenderer,
            snapshot?.rejected.orEmpty(),
            rootResult?.second.orEmpty(),
            fridaResult?.second.orEmpty(),
            runCatching { Build.SUPPORTED_ABIS?.toList() }.getOrElse { if (it is InterruptedException) throw it; null }.orEmpty(),
            runCatching { featureFlags(applicationContext) }.getOrElse { if (it is InterruptedException) throw it; null }.orEmpty(),
            runCatching {
                // A missing battery service gives null rather than false.
                val batteryManager = try {
                    applicationContext.getSystemService(Context.BATTERY_SERVICE) as? BatteryManager
                } catch (_: RuntimeException) {
                    null
                }
                batteryManager?.isCharging
            }.getOrElse { if (it is InterruptedException) throw it; null },
            runCatching {
                val displayManager = try {
                    applicationContext.getSystemService(Context.DISPLAY_SERVICE) as? DisplayManager
                } catch (_: RuntimeException) {
                    null
                }
                // Reports the raw display count, which the earlier multi-display field reduces to
                // a boolean.
                displayManager?.displays?.size
            }.getOrElse { if (it is InterruptedException) throw it; null }
        )
    }
}
