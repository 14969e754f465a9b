package app.stream

import java.io.File

/**
 * Группа из трёх `LogWriter` (main, rtc, ijk) с общим шлюзом [lock].
 */
internal class CacheGroup(
	file: File,
	encryptionKeyProvider: EncryptionKeyProvider,
	onFailed: () -> Unit,
	headerSupplier: () -> ByteArray?,
	purge: (Collection<File>) -> List<File>,
	fileFilter: (String) -> Boolean,
) {
	/**
	 * 6L * 1024 * 1024 = 6,291,456 bytes per log; the 30 MiB pre-open threshold is five times
	 * that. The ijk writer keeps the same 1:5 ratio with 5 and 25 MiB.
	 */
	private val mainCache = LogWriter(
		directory = File(file, "main"),
		baseName = "main",
		maxFileSize = 6L * 1024 * 1024,
		maxFileCount = 60,
		maxTotalSize = 30L * 1024 * 1024,
		policy = encryptionKeyProvider,
		headerSupplier = headerSupplier,
		fileFilter = fileFilter,
		onError = { onFailed() },
	)

	private val rtcCache = LogWriter(
		directory = File(file, "rtc"),
		baseName = "rtc",
		maxFileSize = 6L * 1024 * 1024,
		maxFileCount = 60,
		maxTotalSize = 30L * 1024 * 1024,
		policy = encryptionKeyProvider,
		headerSupplier = headerSupplier,
		fileFilter = fileFilter,
		onError = { onFailed() },
	)

	private val ijkCache = LogWriter(
		directory = File(file, "ijk"),
		baseName = "ijk",
		maxFileSize = 5L * 1024 * 1024,
		maxFileCount = 60,
		maxTotalSize = 25L * 1024 * 1024,
		policy = encryptionKeyProvider,
		headerSupplier = headerSupplier,
		fileFilter = fileFilter,
		onError = { onFailed() },
	)

	/**
	 * Список всех LogWriter-ов для массовых операций.
	 */
	private val caches = listOf(mainCache, rtcCache, ijkCache)

	/**
	 * Шлюз, через который проходит [dispatchRequest].
	 */
	private val lock = AcquireGate()

    /**
	 * Вызывает `requestFlush` у каждого LogWriter.
	 *
	 * Ошибка одного не прерывает обход: первая ошибка пробрасывается
	 * после завершения цикла.
	 */
	fun trimAll() {
		var firstError: Throwable? = null
		for (cache in caches) {
			try {
                cache.requestFlush()
			} catch (t: Throwable) {
				if (firstError == null) firstError = t
			}
		}
		if (firstError != null) throw firstError
	}

	/**
	 * `true`, если хотя бы один LogWriter сообщает `isClosed`.
	 */
	fun hasActiveCache(): Boolean {
		return caches.any { it.isClosed() }
	}

    fun allCachesIdle() = caches.all { it.isWritable() }

    /**
     * Маршрутизация записи в выбранный `LogWriter` под единым [lock].
     * @return `false`, если шлюз не удалось занять; иначе результат `tryEnqueue`.
     */
    fun dispatchRequest(name: CacheName, record: DCLocalLogRecord, doLog: Boolean = true): Boolean {
        // If the gate can't be entered, nothing is enqueued. leave() is called only after a
        // successful tryEnter, so the try starts after this check.
        if (!lock.tryEnter()) return false
        return try {
            return when (name) {
                CacheName.MAIN -> mainCache.enqueue(record, doLog)
                CacheName.RTC -> rtcCache.enqueue(record, doLog)
                CacheName.IJK -> ijkCache.enqueue(record, doLog)
            }
        } finally {
            lock.leave()
        }
    }

    fun updateGate(open: Boolean) {
        // Serializes reopen and closeAndDrain so concurrent toggles can't interleave.
        // dispatchRequest doesn't take this monitor and relies on the gate alone.
        synchronized(this) {
            if (open) {
                lock.reopen()
            } else {
                lock.closeAndDrain()
            }
        }
    }

	/**
	 * Вызывает `runOnce` у каждого действия из списка, с защитой каждого вызова.
	 * Если одно действие падает - остальные всё равно выполняются,
	 * первая ошибка пробрасывается после завершения цикла.
     *
     * Используется при закрытии [CachedAsset], созданного в [openSession].
	 */
	companion object {
        fun closeAll(actions: List<OneShotAction>) {
            // Only the first failure is rethrown; later ones are dropped.
            var firstError: Throwable? = null
            for (action in actions) {
                try {
                    action.runOnce()
                } catch (t: Throwable) {
                    if (firstError == null) firstError = t
                }
            }
            if (firstError != null) throw firstError
        }
    }

    fun openSession(expectedName: String, expectedDir: File): CachedAsset {
        val actions = mutableListOf<OneShotAction>()
        try {
            for (cache in caches) {
                actions += checkNotNull(cache.snapshot())
            }
        } catch (prepareError: Throwable) {
            // Освобождаем уже подготовленное; ошибки очистки игнорируются,
            // наружу уходит исходная ошибка.
            for (action in actions) {
                // runCatching keeps a cleanup failure from replacing prepareError.
                runCatching { action.runOnce() }
            }
            throw prepareError
        }

        // onClose runs every action even if one throws.
        return CachedAsset(
            name = expectedName,
            directory = expectedDir,
            files = actions.flatMap { it.items.filterIsInstance<File>() },
            onRelease = { closeAll(actions) },
            metadata = listOf("main", "rtc", "ijk")
                .zip(actions)
                .filter { it.second.handle.total > 0L }
                .associate { it.first to it.second.handle },
        )
    }
}
