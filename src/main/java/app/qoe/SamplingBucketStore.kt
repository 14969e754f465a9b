/*
 * Returns a sampling bucket in 0..9999 that is chosen once and kept in a file inside bucketDir. A
 * monitor shared by all instances serializes threads, and a file lock serializes processes. A
 * missing or invalid cached file leads to a fresh bucket from bucketProvider, written through a
 * temporary file and renamed into place.
 */
package app.qoe

import java.io.File
import java.io.FileOutputStream
import java.io.RandomAccessFile
import java.security.SecureRandom

internal class SamplingBucketStore @JvmOverloads constructor(
    private val bucketDir: File,
    private val bucketProvider: () -> Int = { SecureRandom().nextInt(10_000) },
) {
    fun resolveBucket(): Int = synchronized(LOCK) {
        // If the directory can be neither found nor created, check throws IllegalStateException.
        check(bucketDir.isDirectory || bucketDir.mkdirs())
        RandomAccessFile(File(bucketDir, "sampling-bucket.lock"), "rw")
            .use { lockFile ->
                lockFile.channel.lock().use {
                    val target = File(bucketDir, "sampling-bucket")
                    // Only files of 1 to 4 bytes are read, because 9999 has four digits. Anything
                    // larger or empty is regenerated.
                    val cached = target.takeIf {
                        it.exists() &&
                            it.length() in 1L..4L
                    }?.readText()?.toIntOrNull()
                    if (cached != null && cached in 0 until 10_000) {
                        return@use cached
                    }
                    val bucket = bucketProvider()
                    check(bucket in 0 until 10_000)
                    // The new file is synced and then renamed, so a reader never sees a partly
                    // written bucket. A failed rename throws.
                    val temp = File(bucketDir, "sampling-bucket.new")
                    FileOutputStream(temp).use {
                        it.write(bucket.toString().toByteArray(Charsets.UTF_8))
                        it.fd.sync()
                    }
                    check(temp.renameTo(target))
                    bucket
                }
            }
    }

    private companion object {
        /**
         * A JVM-wide FileChannel lock does not exclude threads in the same process, so this
         * companion monitor serializes them before the file is locked.
         */
        val LOCK = Any()
    }
}
