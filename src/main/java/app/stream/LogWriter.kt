package app.stream

import android.util.Log
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import kotlin.concurrent.thread

/**
 * Oldest first by modification time; sortedWith is stable, so ties keep listing order.
 */
private class FileAgeComparator : Comparator<File> {
  override fun compare(a: File, b: File): Int = a.lastModified().compareTo(b.lastModified())
}

internal class LogWriter(
    private val directory: File,
    private val baseName: String,
    private val maxFileSize: Long,
    private val maxFileCount: Int,
    private val maxTotalSize: Long = Long.MAX_VALUE,
    private val maxAgeMillis: Long = DEFAULT_MAX_AGE_MILLIS,
    private val clock: () -> Long = System::currentTimeMillis,
    private val policy: EncryptionKeyProvider = EncryptionKeyProvider.DEFAULT,
    private val onError: (Throwable) -> Unit = ::ignoreError,
    private val onEvent: (String) -> Unit = ::ignoreMessage,
    private val headerSupplier: (() -> ByteArray?)? = null,
    private val onRotate: ((File?) -> Unit)? = null,
    private val fileFilter: (String) -> Boolean = ::rejectName,
) {
  private val isOpen = AtomicBoolean(true)

  private val requestQueue = BoundedRingQueue<LogRequest>()

  // 批量缓冲区：maxFileSize 的 1/8，至少 1 字节，最多 32KB。
  private val batchBuffer = ByteArray(minOf(BATCH_BUFFER_SIZE.toLong(), (maxFileSize / 8).coerceAtLeast(1L)).toInt())

  private var pendingLength = 0

  private var pendingRecords = 0

  private var pendingErrors = 0

  private var pendingWarnings = 0
  private var writeFailed = false

  private val pendingRequests = ArrayList<LogRequest>(256)

  private var currentRequest: LogRequest.Barrier? = null

  private var requestIndex = 0

  private val fileByRequest = LinkedHashMap<Long, Set<String>>()

  private val pendingDeletes = LinkedHashSet<String>()

  private val createdFiles = LinkedHashSet<String>()

  private var fileOpened = false
  private var needsHeader = false
  private var batchHasHeader = false
  private var headerBytes: ByteArray? = null
  private var headerPending = false

  private var pendingBatch: DcLogLoss = DcLogLoss.EMPTY

  private val writerThread: Thread = thread(start = true, isDaemon = true, name = "dc-log-$baseName") { drain() }

  private var encoder: CipherEngine? = null
  private var fileStream: FileOutputStream? = null
  private var buffer: BufferedOutputStream? = null
  private var currentFile: File? = null
  private var bytesWritten = 0L
  private var fileStartTime = 0L
  private var fileSequence = 0
  private var dirty = false
  @Volatile private var closed = false

  /**
   * Returns false once the writer is closed or the queue refuses the record.
   */
  fun enqueue(
      record: LocalLogRecord,
      flush: Boolean,
  ): Boolean = isOpen.get() && requestQueue.offerRecord(record, flush)

  fun awaitFlush(requestId: Long, wait: Boolean) {
    val latch = ResultLatch()
    if (requestQueue.offer(LogRequest.Timed(requestId, latch)) && wait) {
      latch.await(FLUSH_TIMEOUT_MILLIS)
    }
  }

  fun snapshot(timeoutMillis: Long = FLUSH_TIMEOUT_MILLIS): LogSnapshotFiles? {
    if (!isOpen.get()) {
      error("log writer is closed")
    }

    // Ids come from one process-wide counter, so fileByRequest keys never collide between writers.
    val barrierId = DELETE_BARRIER_SEQUENCE.incrementAndGet()
    val latch = ResultLatch()
    requestQueue.offer(LogRequest.Elapsed(barrierId, latch))
    val result = latch.await(timeoutMillis)
    if (result == null) {
      // On timeout the snapshot may still run later; queuing a release for the same id without
      // waiting lets its protected file set be dropped once it does.
      awaitFlush(barrierId, false)
      error("log flush barrier timed out")
    }
    when (result) {
      is LoadResult.Success ->
          return LogSnapshotFiles(result.files, result.pendingLoss) {
            if (isOpen.get()) awaitFlush(barrierId, true)
          }
      is LoadResult.Failed -> throw IllegalStateException("log writer failed", result.error)
    }
    return null
  }

  private fun enforceWriteFailure(error: Throwable) {
    // writer 一旦被标记关闭，就不再接受任何日志。
    closed = true
    isOpen.set(false)

    // 先把未完成请求全部标记为 Failed，确保调用方不会永久卡在 latch 上。
    val failures = (pendingAfterCurrent() + requestQueue.closeWithFailure(error))
    pendingRequests.clear()
    requestIndex = 0

    // 正在处理的那条请求也要收到失败结果。
    try {
      currentRequest?.latch?.offer(LoadResult.Failed(error))
      currentRequest = null
      failures.forEach { it.latch.offer(LoadResult.Failed(error)) }
    } finally {
      try {
        closeFileOnly()
      } finally {
        runCatching { onError(error) }
      }
    }
  }

  // 写线程主循环：取一批请求逐个处理，处理到关闭请求后退出。
  private fun drain() {
    try {
      while (true) {
        drainBatch()
        while (requestIndex < pendingRequests.size) {
          if (!handleRequest(pendingRequests[requestIndex])) return
          requestIndex += 1
        }
      }
    } catch (e: Throwable) {
      // 任何异常都会让 writer 进入失败关闭状态。
      enforceWriteFailure(e)
    }
  }

  // 队列暂时没有请求时，先把缓冲区和丢失记录写出并 flush，再取下一批。
  private fun drainBatch() {
    pendingRequests.clear()
    requestIndex = 0
    // A non-empty batch is handled without flushing; buffered data is only flushed once the queue
    // is empty.
    requestQueue.drain(pendingRequests, limit = BATCH_LIMIT, keepBarriers = false)
    if (pendingRequests.isNotEmpty()) return
    flushBuffered()
    flushPending()
    flushIfDirty()
    requestQueue.drain(pendingRequests, limit = BATCH_LIMIT, keepBarriers = true)
  }

  // 把批量缓冲区里的日志一次写出。
  private fun flushBuffered() {
    val pendingLen = pendingLength
    if (pendingLen == 0) return
    writeBytes(batchBuffer, pendingLen, batchHasHeader, pendingRecords, pendingWarnings, pendingErrors)
    pendingLength = 0
    pendingRecords = 0
    pendingErrors = 0
    pendingWarnings = 0
    batchHasHeader = false
  }

  /**
   * Level 3 counts as a warning; 4 and above count as errors.
   */
  private fun countWarnings(record: LocalLogRecord): Int = if (record.level == 3) 1 else 0

  private fun countErrors(record: LocalLogRecord): Int = if (record.level >= 4) 1 else 0

  // 把累计的丢失记录写成一条日志；本轮打开文件失败或写出失败时返回 false。
  private fun flushPending(): Boolean {
    val loss = requestQueue.takeLoss()
    if (loss.logs > 0L) pendingBatch += loss
    if (pendingBatch.logs == 0L) return true
    flushBuffered()
    if (writeFailed) return false
    val bytes = pendingBatch.toLogBytes()
    // logCount is 0, so a failed write of the loss record doesn't count itself as a dropped log.
    if (!writeBytes(bytes, bytes.size, false, 0)) return false
    flushIfDirty()
    // Cleared only after a successful write, so losses keep accumulating across failed rounds.
    pendingBatch = DcLogLoss.EMPTY
    return true
  }

  private fun markEmptyIfNeeded() {
    // 目录被删除或被清空后，下一个文件需要重新写入 header。
    if (currentFile == null && fileOpened && headerSupplier != null) {
      if (!directory.exists()) {
        needsHeader = true
        return
      }
      // A null listing means the directory couldn't be read and is not treated as empty.
      val files = directory.listFiles { file -> file.isFile && fileNamePattern.matches(file.name) }
      if (files != null && files.isEmpty()) needsHeader = true
    }
  }

  private fun openNewFile(
      timestampMillis: Long,
  ): Boolean {
    markEmptyIfNeeded()
    onEvent("dir")
    // 目录被重新创建时，header 要重新写入。
    val createdCurrentDirectory = directory.mkdirs()
    if (createdCurrentDirectory && fileOpened && headerSupplier != null) needsHeader = true
    val cipherPolicy = policy
    val cipher = cipherPolicy.createCipher()
    if (cipher == null) return false
    val stamp = checkNotNull(DATE_FORMAT.get()).format(Date(timestampMillis))
    val tag = cipher.describe()
    // The cipher tag becomes part of the file name, so it may only use letters, digits, '.', '_'
    // or '-'; otherwise fileNamePattern won't match and retention and snapshots skip the file.
    val fileBaseName = if (tag == null) baseName else "$baseName.k$tag"
    var attempt = 0
    lateinit var file: File
    while (true) {
      val candidate = try {
        onEvent("create")
        val allocated = run {
          repeat(MAX_CREATE_SEQUENCE_SCAN) {
            // fileSequence is never reset, so the suffix keeps growing across files; createNewFile
            // is atomic, so an existing name just moves on to the next number.
            val candidate = File(directory, "$fileBaseName-$stamp-${fileSequence++}.log")
            if (candidate.createNewFile()) return@run candidate
          }
          // This is not an IOException, so it skips the retry below and ends in
          // enforceWriteFailure.
          throw IllegalStateException("cannot create log file in $directory")
        }
        file = allocated
        onEvent("open")
        FileOutputStream(allocated, true)
      } catch (e: IOException) {
        if (directory.exists()) throw e
        if (!ensureDirectory()) throw e
        if (fileOpened && headerSupplier != null) needsHeader = true
        // With the directory recreated each time, the fourth failed open gives up for this write.
        if (attempt++ >= 3) {
          logWarning("log directory keeps vanishing, skip this frame: ${e.message}")
          return false
        }
        continue
      }
      fileStream = candidate
      buffer = BufferedOutputStream(candidate, BUFFER_SIZE)
      encoder = cipher
      currentFile = file
      createdFiles.add(file.canonicalPath)
      bytesWritten = 0L
      fileStartTime = timestampMillis
      fileOpened = true
      // Runs after currentFile is set, so the file just opened is never deleted.
      enforceRetention()
      return true
    }
  }

  private fun reopenIfDeleted() {
    val file = currentFile
    if (file != null && buffer != null && !file.exists()) {
      logWarning("log file deleted externally, reopen: ${file.name}")
      closeFileOnly()
      if (headerSupplier != null) needsHeader = true
    }
  }

  private fun ensureDirectory(): Boolean {
    repeat(3) {
      if (directory.mkdirs() || directory.isDirectory) return true
    }
    return false
  }

  private fun writeBytes(
      bytes: ByteArray,
      length: Int,
      containsHeader: Boolean,
      logCount: Int,
      warningCount: Int = 0,
      errorCount: Int = 0,
  ): Boolean {
    reopenIfDeleted()
    val current = clock()
    val cipher = encoder
    if (
        buffer != null &&
            cipher != null &&
            (bytesWritten + cipher.outputSize(length) > maxFileSize ||
                current - fileStartTime >= maxAgeMillis)
    ) {
      rotate()
    }
    // Each failed open adds one droppedData and the records of this write to the loss counts
    // instead of losing them silently.
    if (buffer == null && !openNewFile(current)) {
      // 打开文件失败：把这批日志计入 pendingBatch，由之后写出的丢失记录带出。
      // writeFailed 阻止本轮继续写丢失记录。
      writeFailed = true
      if (logCount > 0) {
        pendingBatch += DcLogLoss(
          droppedLogs = logCount.toLong(),
          droppedData = 1L,
          droppedWarnings = warningCount.toLong(),
          droppedErrors = errorCount.toLong(),
        )
      }
      return false
    }
    writeHeaderIfNeeded(containsHeader)
    onEvent("encode")
    writeEncoded(bytes, length)
    return true
  }

  private fun writeEncoded(bytes: ByteArray, length: Int) {
    val cipher = checkNotNull(encoder)
    val encoded = cipher.process(bytes, length)
    val stream = checkNotNull(buffer)
    stream.write(encoded)
    bytesWritten += encoded.size
    dirty = true
  }

  // 需要 header 时先写 header；待写内容本身包含 header 时只清掉标记。
  private fun writeHeaderIfNeeded(containsHeader: Boolean) {
    if (!needsHeader) return
    needsHeader = false
    if (containsHeader) return
    val pendingHeader = headerBytes
    val header = if (pendingHeader != null) {
      // Marks that the session header was written as the new file's header during a rotation
      // inside flushPending, so handleRecord returns without buffering the same header again.
      headerPending = true
      pendingHeader
    } else {
      headerSupplier?.invoke() ?: return
    }
    writeEncoded(header, header.size)
  }

  private fun flushIfDirty() {
    if (dirty) {
      onEvent("flush")
      buffer?.flush()
      dirty = false
    }
  }

  private fun rotate() {
    val stream = buffer ?: return
    val file = fileStream
    // State is cleared before flushing, so a failed flush leaves no half-open file behind; the
    // exception still propagates.
    buffer = null
    fileStream = null
    encoder = null
    currentFile = null
    val shouldFlush = dirty
    dirty = false
    try {
      if (shouldFlush) onEvent("flush")
      stream.flush()
    } catch (e: Throwable) {
      runCatching { file?.close() }
      throw e
    }
    file?.close()
  }

  private fun closeFileOnly() {
    runCatching { fileStream?.close() }
    buffer = null
    fileStream = null
    encoder = null
    currentFile = null
    dirty = false
  }

  private fun completeRequest(request: LogRequest.Barrier, result: LoadResult) {
    request.latch.offer(result)
    currentRequest = null
  }

  private fun deleteDeferred() {
    if (pendingDeletes.isEmpty()) return
    val protected = fileByRequest.values.asSequence().flatten().toHashSet()
    pendingDeletes.removeAll { path -> tryDelete(protected, path) }
  }

  private fun enforceRetention() {
    val protected = fileByRequest.values.asSequence().flatten().toHashSet()
    val currentPath = currentFile?.canonicalPath
    var files = listLogFiles()
    var count = files.size
    var bytes = files.sumOf(File::length)
    // Files are oldest first, so the oldest go until both the count and byte limits hold; the
    // current and protected files are skipped, so the limits may stay exceeded.
    files.forEach { file ->
      if (count <= maxFileCount && bytes <= maxTotalSize) return@forEach
      if (file.canonicalPath == currentPath || file.canonicalPath in protected) return@forEach
      val length = file.length()
      if (runCatching(file::delete).getOrDefault(false)) {
        createdFiles.remove(file.canonicalPath)
        count -= 1
        bytes -= length
      }
    }
  }

  private fun handleRecord(record: LocalLogRecord) {
    // 新请求开始前清掉上轮的 writeFailed 标记，允许后续日志再尝试写入。
    writeFailed = false
    if (!record.sessionHeader) {
      flushPending()
      append(record.bytes, record)
      return
    }

    // 会话 header：写出期间若已作为文件 header 写过（headerPending），就不再重复写。
    val header = record.bytes
    headerBytes = header
    headerPending = false
    try {
      flushPending()
      // A pending batch that can't take the header is written first so the header starts a new
      // batch.
      if (pendingLength > 0 && pendingLength + header.size > batchBuffer.size) flushBuffered()
      if (headerPending) return
      // A header larger than the batch buffer goes straight out with containsHeader true, so only
      // the needsHeader flag is cleared.
      if (header.size > batchBuffer.size) {
        writeBytes(
          header,
          header.size,
          true,
          1,
          warningCount = countWarnings(record),
          errorCount = countErrors(record),
        )
        return
      }
      System.arraycopy(header, 0, batchBuffer, pendingLength, header.size)
      pendingLength += header.size
      pendingRecords += 1
      pendingWarnings += countWarnings(record)
      pendingErrors += countErrors(record)
      batchHasHeader = true
    } finally {
      headerBytes = null
      headerPending = false
    }
  }

  private fun handleSnapshot(request: LogRequest.Elapsed) {
    writeFailed = false
    onEvent("snapshot")
    reopenIfDeleted()
    markEmptyIfNeeded()
    flushBuffered()
    flushPending()
    // A snapshot writes the header even with no records, so a recreated directory isn't left
    // without one; if no file can be opened, needsHeader stays set.
    if (needsHeader) {
      val header = headerSupplier?.invoke()
      if (header == null) {
        needsHeader = false
      } else {
        val canWrite = buffer != null || openNewFile(clock())
        if (canWrite) {
          needsHeader = false
          writeEncoded(header, header.size)
        }
      }
    }
    // Closes the current file so every listed file is complete; the next write opens a new one.
    rotate()
    val files = listLogFiles()
    // These files stay protected from retention until a Timed request with this id releases them.
    fileByRequest[request.id] = files.mapTo(LinkedHashSet(), File::getCanonicalPath)
    // pendingBatch holds losses not yet written to any file.
    completeRequest(request, LoadResult.Success(files, pendingBatch))
  }

  private fun handleRequest(request: LogRequest): Boolean {
    when (request) {
      is LogRequest.Record -> handleRecord(request.record)

      is LogRequest.Elapsed -> {
        currentRequest = request
        handleSnapshot(request)
      }

      is LogRequest.Timed -> {
        currentRequest = request
        // Drops this id's protection first, so the deletes and retention that follow may remove
        // those files.
        fileByRequest.remove(request.id)
        onEvent("release")
        deleteDeferred()
        enforceRetention()
        completeRequest(request, LoadResult.Success())
      }

      is LogRequest.Empty -> {
        writeFailed = false
        currentRequest = request
        onEvent("close")
        flushBuffered()
        val flushedPending = flushPending()
        if (!flushedPending) {
          // 丢失记录没能写进文件时，至少打印一份日志。
          logWarning("log summary pending on close category=$baseName records=${pendingBatch.logs}")
        }
        // Returning false ends drain; barriers still queued or left in this batch get a failure
        // instead of hanging.
        rotate()
        completeRequest(request, LoadResult.Success())
        val failure = IllegalStateException("log writer is closed")
        (pendingAfterCurrent() + requestQueue.closeWithFailure(failure)).forEach {
          it.latch.offer(LoadResult.Failed(failure))
        }
        return false
      }
    }
    return true
  }

  private fun pendingAfterCurrent(): List<LogRequest.Barrier> {
    val start = requestIndex + 1
    if (start >= pendingRequests.size) return emptyList()
    // Only barriers carry latches; queued records are dropped without notice.
    return pendingRequests.subList(start, pendingRequests.size).filterIsInstance<LogRequest.Barrier>()
  }

  private fun listLogFiles(): List<File> {
    val matches = directory.listFiles { path -> isDeletionCandidate(path) }
    if (matches == null) return emptyList()
    return matches.sortedWith(FileAgeComparator())
  }

  // 目录下匹配日志文件名的文件，排除 pendingDeletes 中的和被 fileFilter 保护的。
  private fun isDeletionCandidate(file: File): Boolean {
    if (!file.isFile || !fileNamePattern.matches(file.name)) return false
    val path = file.canonicalPath
    // fileFilter returning true keeps a path out of listings and deletion; the default accepts
    // every matching file.
    return path !in pendingDeletes && !fileFilter(path)
  }

  private fun append(
      bytes: ByteArray,
      record: LocalLogRecord,
  ) {
    if (pendingLength > 0 && pendingLength + bytes.size > batchBuffer.size) {
      flushBuffered()
    }
    if (bytes.size > batchBuffer.size) {
      writeBytes(
        bytes,
        bytes.size,
        false,
        1,
        warningCount = countWarnings(record),
        errorCount = countErrors(record),
      )
      return
    }
    System.arraycopy(bytes, 0, batchBuffer, pendingLength, bytes.size)
    pendingLength += bytes.size
    pendingRecords += 1
    pendingWarnings += countWarnings(record)
    pendingErrors += countErrors(record)
  }

  fun isClosed(): Boolean = closed

  fun isWritable(): Boolean = isOpen.get() && !closed

  // 已经关闭过就直接返回；否则投递关闭请求并等待它完成。
  fun requestFlush(timeoutMillis: Long = FINAL_FLUSH_TIMEOUT_MILLIS) {
    // getAndSet lets only the first caller post the close request.
    if (!isOpen.getAndSet(false)) return
    val latch = ResultLatch()
    if (requestQueue.offer(LogRequest.Empty(latch))) latch.await(timeoutMillis)
  }
}

private fun ignoreError(error: Throwable) = Unit

private fun ignoreMessage(message: String) = Unit

private fun rejectName(name: String) = false

private fun logWarning(message: String) {
  try {
    Log.w(TAG, message)
  } catch (e: Throwable) {
  }
}

private fun tryDelete(protectedFiles: Set<String>, path: String): Boolean {
  if (path in protectedFiles) return false
  val file = File(path)
  runCatching(file::delete)
  // Succeeds when the file is gone, including when it was already missing.
  return !file.exists()
}

/**
 * SimpleDateFormat isn't thread-safe, hence one instance per thread.
 */
private val DATE_FORMAT = object : ThreadLocal<SimpleDateFormat>() {
  override fun initialValue(): SimpleDateFormat = SimpleDateFormat("yyyyMMdd-HHmmss-SSS", Locale.US)
}

/**
 * Matches names built in openNewFile, such as "<base>-<8 digits>-<6 digits>-<3 digits>-<seq>.log".
 */
private val fileNamePattern = Regex("[A-Za-z0-9._-]+-\\d{8}-\\d{6}-\\d{3}-\\d+\\.log")

private const val BUFFER_SIZE = 32 * 1024

// 每批最多取出的请求数
private const val BATCH_LIMIT = 256

// 批量上限
private const val BATCH_BUFFER_SIZE = 32 * 1024

private const val DEFAULT_MAX_AGE_MILLIS = 24L * 60L * 60L * 1_000L
// 创建日志文件时最多尝试的序号数，超过后抛出异常。
private const val MAX_CREATE_SEQUENCE_SCAN = 1_000

// 快照和释放请求的默认等待超时
private const val FLUSH_TIMEOUT_MILLIS = 5_000L

// 关闭时等待写线程完成的默认超时
private const val FINAL_FLUSH_TIMEOUT_MILLIS = 2_000L

private const val TAG = "SDKLocalLog"

private val DELETE_BARRIER_SEQUENCE = AtomicLong()
