package app.diagnostics;

import java.io.File;
import java.security.cert.CertificateException;

import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLPeerUnverifiedException;

import kotlin.jvm.functions.Function2;

import okhttp3.HttpUrl;

// 上传抽象；classify() 把响应码与异常归类为 UploadResult。
public interface Uploader {

    final Classifier classifier = Classifier.instance;

    void uploadFile(File file, HttpUrl url, String endpoint, Function2 callback);

    void uploadBytes(byte[] bytes, HttpUrl url, String endpoint, Function2 function2);

    void cancel();

    /**
     * Goes through Classifier, with this uploader's isCancelable() as the test flag.
     */
    default UploadResult classify(int code, Throwable error) {
        return classifier.classifyResult(code, error, isCancelable());
    }

    String getEndpoint();

    boolean isCancelable();

    final class Classifier {
        public static final Classifier instance = new Classifier();

        // 沿 cause 链（最多 8 层）判定是否 TLS 证书校验失败。
        // SSLHandshakeException / SSLPeerUnverifiedException / CertificateException 均算。
        public final boolean isTlsError(Throwable th) {
            int depth = 0;
            Throwable current = th;
            while (current != null && depth < 8) {
                if (current instanceof SSLHandshakeException ||
                    current instanceof SSLPeerUnverifiedException ||
                    current instanceof CertificateException) {
                    return true;
                }
                current = current.getCause();
                depth++;
            }
            return false;
        }

        /**
         * A non-null error decides the result and the code is ignored. It gives TLS_FAILED when
         * test is set or the chain holds a certificate error, otherwise TRANSIENT.
         */
        public final UploadResult classifyResult(int code, Throwable error, boolean test) {
            if (error != null) {
                if (!test && !isTlsError(error)) {
                    return UploadResult.TRANSIENT;
                }
                return UploadResult.TLS_FAILED;
            }
            if (200 <= code && code < 300) {
                return UploadResult.SUCCESS;
            }
            // These codes must be checked before the 4xx range below, or 410, 413, 408 and 429
            // would all become REJECTED.
            if (code == 410) {
                return UploadResult.EXPIRED;
            } else if (code == 413) {
                return UploadResult.TOO_LARGE;
            } else if (code == 408 || code == 429) {
                return UploadResult.TRANSIENT;
            }
            if (400 <= code && code < 500) {
                return UploadResult.REJECTED;
            }
            // 5xx 及其他响应码 → TRANSIENT。
            return UploadResult.TRANSIENT;
        }
    }
}
