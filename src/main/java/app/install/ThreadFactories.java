/*
 * Creates daemon threads with sequential names and a failure handler installed, either directly or
 * through a ThreadFactory that owns its own counter.
 */
package app.install;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class ThreadFactories {
    /** 建 named daemon thread（名字为 name-序号）。 */
    public static final Thread newNamedThread(String name, AtomicInteger seq, Runnable block) {
        // incrementAndGet starts at 1, so a factory with prefix io produces io-1, io-2 and so on.
        String threadName = name + "-" + seq.incrementAndGet();
        Thread thread = new Thread(block, threadName);
        // Daemon threads do not keep the JVM alive when other threads finish.
        thread.setDaemon(true);
        ThreadFailureHandler.installHandler(thread);
        return thread;
    }

    /** 建 named ThreadFactory，序号在该工厂内递增。 */
    public static final ThreadFactory namedThreadFactory(String prefix) {
        // Each factory gets a fresh counter, so two factories with the same prefix repeat the same
        // names.
        AtomicInteger seq = new AtomicInteger();
        return r -> newNamedThread(prefix, seq, r);
    }
}
