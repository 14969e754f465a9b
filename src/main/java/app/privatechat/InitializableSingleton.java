/*
 * Keeps one shared instance per class in a static map, and gives each subclass instance a one-shot
 * initialization flag. getOrCreate builds instances lazily with a lock-free lookup followed by a
 * locked second lookup; tryInitialize and isInitialized use the atomic flag so that setup runs
 * once per object.
 */
package app.privatechat;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Supplier;

import logging.Logger;

public abstract class InitializableSingleton {
    public static final Map<Class<?>, Object> instances = new ConcurrentHashMap<>();
    public final AtomicBoolean initialized = new AtomicBoolean(false);

    public InitializableSingleton() {
    }

    /**
     * The supplier runs inside synchronized(clazz) after a second lookup, so concurrent first
     * callers for the same class build only one instance between them. The unchecked cast relies
     * on each key being stored with a value of that class.
     */
    @SuppressWarnings("unchecked")
    public static <T> T getOrCreate(Class<T> clazz, Supplier<T> supplier) {
        // 第一次检查（无锁）
        Object instance = instances.get(clazz);
        if (instance != null) {
            return (T) instance;
        }

        // 创建实例（同步）
        synchronized (clazz) {
            // 第二次检查
            instance = instances.get(clazz);
            if (instance == null) {
                Logger.info("Creating singleton instance for: " + clazz.getSimpleName());
                instance = supplier.get();
                instances.put(clazz, instance);

                logCreation(clazz);
            }

            return (T) instance;
        }
    }

    public static <T> void logCreation(Class<T> clazz) {
        Logger.debug("=== Singleton Instance Created ===");
        Logger.debug("Class: " + clazz.getName());
        Logger.debug("Total instances: " + instances.size());
        Logger.debug("Thread: " + Thread.currentThread().getName());
        Logger.debug("================================");
    }

    /**
     * compareAndSet returns true only for the first caller; every later call logs a warning and
     * returns false.
     */
    public boolean tryInitialize() {
        boolean initialized = this.initialized.compareAndSet(false, true);
        if (!initialized) {
            Logger.warn(getClass().getSimpleName() + " already initialized");
        }
        return initialized;
    }

    public boolean isInitialized() {
        return initialized.get();
    }
}
