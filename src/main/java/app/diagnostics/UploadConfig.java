package app.diagnostics;

import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.text.Regex;

public final class UploadConfig {
    public static final UploadConfig instance = new UploadConfig();

    // 重试等待序列（ms）。
    public final List getRetryDelays() {
        return retryDelaysMs;
    }

    /**
     * Three retries, waiting 30 s, 60 s, then 120 s.
     */
    public static final List retryDelaysMs = CollectionsKt.listOf(new Long[]{30000L, 60000L, 120000L});

    public final Regex getNamePattern() {
        return validNamePattern;
    }

    /**
     * Anchored, so the whole name must be 1 to 64 letters, digits, underscores or hyphens.
     */
    public static final Regex validNamePattern = new Regex("^[A-Za-z0-9_-]{1,64}$");
}
