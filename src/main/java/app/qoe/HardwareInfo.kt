/*
 * Reads the GPU renderer string once per process on a background daemon thread by binding a
 * throwaway 1x1 pbuffer EGL context and querying GL_RENDERER. GpuRendererCache and
 * SharedPreferences decide, per system fingerprint, whether that probe runs at all. The path is
 * probeAsync, then the thread calls startProbe, then probe, which stores the outcome in
 * gpuRenderer for getCachedRenderer. getRenderer does not read that field; it returns
 * SdkManager.getSocModel(), or null when that is empty.
 */
package app.qoe

import android.content.Context
import android.opengl.EGL14
import android.opengl.EGLConfig
import android.opengl.EGLContext
import android.opengl.EGLSurface
import android.opengl.GLES20
import android.os.Build
import app.stream.Logger
import app.stream.SdkManager
import java.util.concurrent.atomic.AtomicBoolean

/**
 * 通过 EGL + GLES 在后台探测 GPU renderer，并按系统 fingerprint 缓存探测结果。
 */
internal object HardwareInfo {

    /**
     * Volatile because the probe thread writes it while other threads read it through
     * getCachedRenderer.
     */
    @Volatile
    private var gpuRenderer: String? = null

    /**
     * Set once and never reset, so only the first probeAsync call in a process can start a thread,
     * even if starting it failed.
     */
    private val threadStarted = AtomicBoolean(false)

    /**
     * 在当前线程执行 GPU renderer 探测，由探测线程调用。
     */
    fun startProbe(context: Context) {
        probe(context)
    }

    fun getRenderer(): String? {
        val soc = SdkManager.getSocModel()
        return soc.ifEmpty { null }
    }

    fun getCachedRenderer(): String? {
        return gpuRenderer
    }

    private fun probe(context: Context) {
        try {
            val storage = GpuInfoStore(
                context.getSharedPreferences("dc_qoe_hardware", Context.MODE_PRIVATE)
            )
            // A null fingerprint becomes an empty string, so such devices still share one cache
            // entry.
            val fingerprint = Build.FINGERPRINT ?: ""
            // If anything here throws, the failure is only logged and gpuRenderer keeps its
            // previous value.
            gpuRenderer = GpuRendererCache.resolve(storage, fingerprint, ::probeGlRenderer)
        } catch (t: Throwable) {
            Logger.warn("QoeHardwareInfo", "gpu probe failed: " + t.javaClass.simpleName)
        }
    }

    internal fun probeAsync(context: Context?) {
        val appContext = context?.applicationContext ?: return

        // compareAndSet lets exactly one concurrent caller through.
        if (!threadStarted.compareAndSet(false, true)) return

        runCatching {
            val t = Thread({ startProbe(appContext) }, "DCQoeGpuProbe")
            // A daemon thread does not keep the process alive if the probe hangs in the driver.
            t.isDaemon = true
            t.start()
        }.onFailure { t ->
            Logger.warn("QoeHardwareInfo", "gpu probe thread not started: " + t.javaClass.simpleName)
        }
    }

    internal fun probeGlRenderer(): String? {
        val display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY)
        if (display == null || display == EGL14.EGL_NO_DISPLAY) return null

        val version = IntArray(2)
        // The EGL major and minor versions are written into version[0] and version[1].
        if (!EGL14.eglInitialize(display, version, 0, version, 1)) return null

        var context: EGLContext? = EGL14.EGL_NO_CONTEXT
        var surface: EGLSurface? = EGL14.EGL_NO_SURFACE
        try {
            val configAttribs = intArrayOf(
                EGL14.EGL_RED_SIZE, 8,
                EGL14.EGL_GREEN_SIZE, 8,
                EGL14.EGL_BLUE_SIZE, 8,
                EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                EGL14.EGL_SURFACE_TYPE, EGL14.EGL_PBUFFER_BIT,
                EGL14.EGL_NONE,
            )
            val configs = arrayOfNulls<EGLConfig>(1)
            val configCount = IntArray(1)
            // At most one config is requested; a count of 0 means no config offers 8-bit RGB, ES 2
            // and pbuffer support.
            if (!EGL14.eglChooseConfig(display, configAttribs, 0, configs, 0, 1, configCount, 0) || configCount[0] <= 0) {
                return null
            }
            val eglConfig = configs[0] ?: return null

            val contextAttribs = intArrayOf(
                EGL14.EGL_CONTEXT_CLIENT_VERSION, 2,
                EGL14.EGL_NONE,
            )
            context = EGL14.eglCreateContext(display, eglConfig, EGL14.EGL_NO_CONTEXT, contextAttribs, 0)
            if (context == null || context == EGL14.EGL_NO_CONTEXT) return null

            val pbufferAttribs = intArrayOf(
                EGL14.EGL_WIDTH, 1,
                EGL14.EGL_HEIGHT, 1,
                EGL14.EGL_NONE,
            )
            // eglMakeCurrent needs a surface, and nothing is drawn, so a 1x1 pbuffer is enough.
            surface = EGL14.eglCreatePbufferSurface(display, eglConfig, pbufferAttribs, 0)
            if (surface == null || surface == EGL14.EGL_NO_SURFACE) return null

            if (!EGL14.eglMakeCurrent(display, surface, surface, context)) return null

            // glGetString only works with a current context, and it can still return null.
            return GLES20.glGetString(GLES20.GL_RENDERER)
        } finally {
            // The finally block runs on every return after eglInitialize, unbinding the context
            // before the surface and context are destroyed and the thread's EGL state is released.
            EGL14.eglMakeCurrent(
                display,
                EGL14.EGL_NO_SURFACE,
                EGL14.EGL_NO_SURFACE,
                EGL14.EGL_NO_CONTEXT,
            )
            if (surface != null && surface != EGL14.EGL_NO_SURFACE) {
                EGL14.eglDestroySurface(display, surface)
            }
            if (context != null && context != EGL14.EGL_NO_CONTEXT) {
                EGL14.eglDestroyContext(display, context)
            }
            EGL14.eglReleaseThread()
        }
    }
}
