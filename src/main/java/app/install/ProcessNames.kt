/*
 * Works out the current process name and whether it is the app's main process. On API 28+
 * Application.getProcessName is used. Older versions read /proc/self/cmdline on a daemon worker
 * thread with a one-second limit, and any failure or timeout gives null. isMainProcess compares
 * the result of the replaceable processNameProvider with the application's process name, or with
 * the package name, and treats an unknown name as main.
 */
package app.install

import android.app.Application
import android.content.Context
import android.os.Build
import java.io.File
import java.io.FileInputStream

internal object ProcessNames {
    /**
     * Being volatile means a replacement provider set on one thread is seen by others.
     */
    @Volatile
    var processNameProvider: () -> String? = ::defaultProcessName

    fun currentProcessName(): String? {
        return if (Build.VERSION.SDK_INT >= 28) Application.getProcessName() else readProcessNameWithTimeout(provider = ::readProcessNameFromProc)
    }

    // Runs the lookup on a daemon thread and gives up after one second.
    fun readProcessNameWithTimeout(provider: () -> String?): String? {
        var name: String? = null
        // The worker writes name, and it is read only after join has seen the thread finish.
        val worker = Thread({ name = runProcessNameLookup(provider) }, "installplus-process-name")
        worker.isDaemon = true
        return try {
            worker.start()
            worker.join(1_000L)
            // On timeout the result is null while the daemon worker keeps running; it does not
            // stop the JVM from exiting.
            if (worker.isAlive) null else name
        } catch (ioe: InterruptedException) {
            // The interrupt flag is restored so that callers can still see the interruption.
            Thread.currentThread().interrupt()
            null
        }
    }

    fun runProcessNameLookup(provider: () -> String?): String? = try {
        provider()
    } catch (failure: Exception) {
        null
    }

    fun isMainProcess(context: Context): Boolean {
        // An empty or missing process name falls back to the package name.
        var main = context.applicationInfo?.processName?.takeIf { it.length > 0 }
        if (main == null) main = context.packageName
        val current = processNameProvider.invoke()
        // A null or empty current name counts as the main process.
        return current == null || current.isEmpty() || current == main
    }

    // Reads the process name from /proc/self/cmdline, up to the first NUL byte.
    private fun readProcessNameFromProc(): String? {
        val cmdline = FileInputStream(File("/proc/self/cmdline")).use { it.readBytes() }
        // With no NUL byte the whole buffer is used, and a blank result becomes null.
        val end = cmdline.indexOf(0.toByte()).let { if (it < 0) cmdline.size else it }
        return String(cmdline, 0, end, Charsets.UTF_8).trim().takeIf { it.length > 0 }
    }

    private fun defaultProcessName(): String? = currentProcessName()
}
