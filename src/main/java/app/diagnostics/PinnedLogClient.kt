package app.diagnostics

import java.io.File
import java.io.IOException
import java.security.MessageDigest
import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManager
import javax.net.ssl.X509TrustManager
import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okio.BufferedSink

/**
 * Uploads log files or bytes over HTTPS. When pins are given, the server's leaf
 * certificate SHA-256 fingerprint must be one of them.
 */
class PinnedLogClient(
    pins: List<String>,
    base: OkHttpClient = DEFAULT_CLIENT,
) : Uploader {
    /**
     * Pins are compared against lowercase hex with no separators, so they must be stored in that
     * form to match.
     */
    private val pins: Set<String> = pins.toSet()
    @Volatile override var pinFailed: Boolean = false
        private set
    @Volatile override var lastObservedFingerprint: String? = null
        private set

    private val client: OkHttpClient

    private val inFlightCalls: MutableSet<Call> =
        Collections.newSetFromMap(ConcurrentHashMap())

    init {
        val builder = base.newBuilder()
            .connectTimeout(60_000L, TimeUnit.MILLISECONDS).readTimeout(60_000L, TimeUnit.MILLISECONDS)
            .writeTimeout(60_000L, TimeUnit.MILLISECONDS).callTimeout(600_000L, TimeUnit.MILLISECONDS)
            .followRedirects(false).followSslRedirects(false)
        // With no pins, no trust manager is installed here.
        if (pins.isNotEmpty()) {
            // Pinned mode: the server is accepted only if the SHA-256 fingerprint
            // of its leaf certificate is one of the pins.
            val trustMgr = object : X509TrustManager {
                // Only server trust is checked here, and any client chain is rejected.
                override fun checkClientTrusted(chain: Array<X509Certificate>?, authType: String?) =
                    throw CertificateException("client certificates are not supported")
                override fun checkServerTrusted(chain: Array<X509Certificate>?, authType: String?) {
                    val leaf = chain?.firstOrNull() ?: throw CertificateException("empty certificate chain")
                    val digest = MessageDigest.getInstance("SHA-256").digest(leaf.encoded)
                    // Gives 64 lowercase hex characters. Masking with 0xff keeps a byte of -1 as
                    // "ff" rather than the sign-extended "ffffffff".
                    val fp = digest.joinToString("") { "%02x".format(it.toInt() and 0xff) }
                    // This is set before the pin check, so it also holds the fingerprint of a
                    // rejected server.
                    lastObservedFingerprint = fp
                    if (fp !in this@PinnedLogClient.pins) {
                        // Only this rejection sets the flag. enqueue clears it again before each
                        // new upload.
                        pinFailed = true
                        throw CertificateException("log service certificate fingerprint not pinned")
                    }
                }
                override fun getAcceptedIssuers(): Array<X509Certificate> = emptyArray()
            }
            val sslContext = SSLContext.getInstance("TLS")
            sslContext.init(null, arrayOf<TrustManager>(trustMgr), null)
            // Host names are not verified; the fingerprint pin decides trust.
            builder.sslSocketFactory(sslContext.socketFactory, trustMgr)
                .hostnameVerifier { _, _ -> true }
        }
        client = builder.build()
    }

    /**
     * Wraps a request body and marks it one-shot, so it is not sent a second time.
     */
    private class OneShotRequestBody(private val delegate: RequestBody) : RequestBody() {
        override fun contentLength(): Long = delegate.contentLength()
        override fun contentType(): MediaType? = delegate.contentType()
        override fun isOneShot(): Boolean = true
        override fun writeTo(sink: BufferedSink) = delegate.writeTo(sink)
    }

    override fun uploadFile(file: File, url: HttpUrl, contentType: String, callback: (Int, Throwable?) -> Unit) {
        enqueue(url, OneShotRequestBody(file.asRequestBody(contentType.toMediaType())), callback)
    }

    override fun uploadBytes(ciphertext: ByteArray, url: HttpUrl, contentType: String, callback: (Int, Throwable?) -> Unit) {
        enqueue(url, OneShotRequestBody(ciphertext.toRequestBody(contentType.toMediaType())), callback)
    }

    override fun cancel() {
        // Iterates a snapshot, so calls enqueued after it are not cancelled.
        inFlightCalls.toList().forEach { it.cancel() }
    }

    private fun enqueue(url: HttpUrl, body: RequestBody, callback: (Int, Throwable?) -> Unit) {
        // Cleared at the start of each upload so it reflects handshakes from this call onward.
        pinFailed = false
        val request = Request.Builder().url(url).post(body).build()
        val call = client.newCall(request)
        // Tracked so cancel() can reach the call. Both callbacks remove it again.
        inFlightCalls.add(call)
        call.enqueue(object : Callback {
            override fun onResponse(call: Call, response: Response) {
                inFlightCalls.remove(call)
                // use closes the response even if reading fails. runCatching keeps a read failure
                // from losing the value returned below.
                val resp = response.use {
                    runCatching { it.body?.source()?.request(4096) }  // read ahead up to 4096 bytes of the body
                    it.code
                }
                // The throwable is always null on this path, so callers must judge success from
                // the integer alone.
                callback(resp, null)
            }
            override fun onFailure(call: Call, e: IOException) {
                inFlightCalls.remove(call)
                // 0 signals that no response arrived, and the throwable carries the cause.
                callback(0, e)
            }
        })
    }

    companion object {
        /** Lazily created shared default client. */
        private val DEFAULT_CLIENT: OkHttpClient by lazy { OkHttpClient() }
        fun getDefaultClient(): OkHttpClient = DEFAULT_CLIENT
    }
}
