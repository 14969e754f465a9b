/*
 * Decides whether this install takes part in QoE collection by comparing a persisted bucket with
 * the configured collection rate. The bucket comes from SamplingBucketStore, backed by a file in
 * the no-backup directory, and is cached in a static volatile field once resolved. start preloads
 * it on a daemon thread, and isSampled loads it on demand if it is not cached yet.
 */
package app.qoe;

import android.content.Context;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;

import app.stream.Logger;
import app.stream.SdkManager;

import kotlin.Result;
import kotlin.ResultKt;

public final class SamplingBucket {

    public static final SamplingBucket INSTANCE = new SamplingBucket();

    public static final AtomicBoolean started = new AtomicBoolean(false);
    public static volatile Integer cachedBucket = null;

    public boolean isSampled(Context context) {
        final Integer rateOpt = SdkManager.INSTANCE.getSettings().getParamSet().getQoeCollectionRateBps();
        final int rate = rateOpt != null ? rateOpt : 0;
        // A null or non-positive rate turns sampling off without touching storage.
        if (rate <= 0) {
            return false;
        }
        final Integer bucket = loadBucket(context);
        // With no bucket, because loading failed, the install is not sampled. Bucket 250 with rate
        // 1000 is sampled, and bucket 1000 with rate 1000 is not.
        return bucket != null && isBelow(bucket, rate);
    }

    public void start(Context context) {
        final Context app = context.getApplicationContext();
        // Only the first call creates the thread. The flag is set before the thread is made, so a
        // failed start is not tried again.
        if (!started.compareAndSet(false, true)) {
            return;
        }
        try {
            Thread thread = new Thread(() -> loadBucket(app), "DCQoeSamplingBucket");
            thread.setDaemon(true);
            thread.start();
        } catch (Throwable ignored) {
            // The bucket is still loaded lazily by isSampled.
        }
    }

    public Integer loadBucket(Context context) {
        // Double-checked locking: a volatile read serves the cached value quickly, and the
        // re-check under the lock stops two threads from resolving the store at once.
        Integer cached = cachedBucket;
        if (cached != null) {
            return cached;
        }
        synchronized (this) {
            Integer locked = cachedBucket;
            if (locked != null) {
                return locked;
            }
            Object bucketObj;
            try {
                bucketObj = new SamplingBucketStore(new File(context.getApplicationContext().getNoBackupFilesDir(), "dc-qoe-collection")).resolveBucket();
            } catch (Throwable e) {
                bucketObj = ResultKt.createFailure(e);
            }
            Throwable failure = bucketObj instanceof Result.Failure ? ((Result.Failure) bucketObj).exception : null;
            if (failure != null) {
                Logger.warn("QoeCollection", "sampling bucket unavailable; new sessions not collected");
            }
            Integer resolved = (Integer) (bucketObj instanceof Result.Failure ? null : bucketObj);
            // Failures are not cached, so every later call retries the store and logs the warning
            // again.
            if (resolved != null) {
                cachedBucket = resolved;
            }
            return resolved;
        }
    }

    public boolean isBelow(int bucket, int rate) {
        return bucket < rate;
    }
}
