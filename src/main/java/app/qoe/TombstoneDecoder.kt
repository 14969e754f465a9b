/*
 * Turns a protobuf-encoded tombstone into a QoeTombstone, or null when anything during parsing
 * throws. ProtoReader walks the wire format, and decode copies top-level fields into locals. Each
 * thread entry goes through readThread into a map keyed by thread id, and the thread matching tid
 * is chosen, falling back to any other thread. StackFrameClassifier tags that stack and finds the
 * first non-system frame. That index sets how many formatted frames are kept and which frame
 * FrameFormatter renders.
 */
package app.qoe

internal object TombstoneDecoder {

    private class StackFrame(
        val file: String,
        val symbol: String,
        val symbolOffset: Long,
        val address: Long,
    ) {
        /**
         * For file /lib/libx.so, address 4096, symbol foo and offset 16 this gives libx.so +0x1000
         * foo+16; the address is hex, the offset decimal, and an empty symbol prints as ? with no
         * offset.
         */
        fun format(): String {
            val name = file.substringAfterLast('/').ifEmpty { "?" }
            return buildString {
                append(name).append(" +0x").append(java.lang.Long.toHexString(address))
                append(' ').append(symbol.ifEmpty { "?" })
                if (symbol.isNotEmpty() && symbolOffset > 0) append('+').append(symbolOffset)
            }
        }
    }

    private class ThreadDump(val name: String, val frames: List<StackFrame>)

    // Parses a protobuf-encoded tombstone; returns null if the payload is malformed.
    fun decode(bytes: ByteArray): QoeTombstone? {
        /**
         * Every Throwable from the reader's checks or from classification is caught, so a bad
         * payload yields null instead of propagating.
         */
        return try {
            // Stays -1 when absent, so the lookup below misses unless some entry also lacked its
            // id, and otherwise falls back to another thread.
            var tid = -1
            var abortMessage: String? = null
            var signal: Int? = null
            var signaleName: String? = null
            var signaleCode: String? = null
            var faultAddress = 0L
            // Kept apart from faultAddress so that a zero address can be reported; only this flag
            // decides whether the address appears in the result.
            var hasFaultAddress = false
            var reason: String? = null
            val threads = HashMap<Int, ThreadDump>()
            // Each branch must consume its field's value, or the next key read would start inside
            // that value.
            ProtoReader(bytes, 0, bytes.size).forEachField { field, r ->
                when (field) {
                    6 -> tid = r.readVarint().toInt()
                    10 -> r.readMessage { sr ->
                        sr.forEachField { rf, rr ->
                            when (rf) {
                                1 -> signal = rr.readVarint().toInt()
                                2 -> signaleName = rr.readString()
                                4 -> signaleCode = rr.readString()
                                8 -> hasFaultAddress = rr.readVarint() != 0L
                                9 -> faultAddress = rr.readVarint()
                                else -> rr.skipField()
                            }
                        }
                    }

                    14 -> abortMessage = r.readString()
                    // Reason keeps only the first field 1 seen across all occurrences of this
                    // message; abortMessage above is overwritten by later ones.
                    15 -> r.readMessage {
                        it.forEachField { f, rr ->
                            if (f == 1 && reason == null) {
                                reason = rr.readString()
                            } else {
                                rr.skipField()
                            }
                        }
                    }
                    // An entry without an id is stored under -1, one without a thread message gets
                    // an empty dump, and a repeated id replaces the earlier dump.
                    16 -> r.readMessage { e ->
                        var key = -1
                        var dump = ThreadDump("", emptyList())
                        e.forEachField { field, er ->
                            when (field) {
                                1 -> key = er.readVarint().toInt()
                                2 -> er.readMessage { tr -> dump = readThread(tr) }
                                else -> er.skipField()
                            }
                        }
                        threads[key] = dump
                    }

                    else -> r.skipField()
                }
            }
            // HashMap iteration order is unspecified, so with several threads and no tid match the
            // chosen fallback is not predictable.
            val dump = threads[tid] ?: threads.values.firstOrNull()
            val frames = dump?.frames ?: emptyList()
            val tag = StackFrameClassifier.INSTANCE.classifyStack(frames.map { it.file to it.symbol })
            val depth =
                StackFrameClassifier.INSTANCE.firstNonSystemFrameIndex(frames.map { it.file to it.symbol })
            // getOrNull gives null when depth is negative or past the last frame.
            val crashFrame = frames.getOrNull(depth)
            QoeTombstone(
                signal,
                signaleName?.takeIf { it.isNotBlank() } ?: signal?.let { SignalNameLookup.nameOf(it) },
                tag,
                frames.take(bufferSize(depth)).map { it.format() },
                if (crashFrame != null && tag in StackFrameClassifier.INSTANCE.tags) {
                    FrameFormatter.INSTANCE.formatFrame(crashFrame.file, crashFrame.symbol, crashFrame.address)
                } else {
                    null
                },
                dump?.name?.takeIf { it.isNotBlank() },
                signaleCode?.takeIf { it.isNotBlank() },
                if (hasFaultAddress) faultAddress else null,
                reason?.takeIf { it.isNotBlank() }?.take(256),
                abortMessage?.takeIf { it.isNotBlank() }?.take(256),
            )
        } catch (_: Throwable) {
            null
        }
    }

    /**
     * Depth -1 keeps 32 frames; depth 0 gives 9, raised to 12; depth 10 gives 19; depth 45 gives
     * 54, capped at 48.
     */
    private fun bufferSize(depth: Int): Int =
        if (depth < 0) 32 else (depth + 9).coerceAtLeast(12).coerceAtMost(48)

    private fun readThread(tr: ProtoReader): ThreadDump {
        var name = ""
        val frames = ArrayList<StackFrame>()
        tr.forEachField { field, rr ->
            when (field) {
                2 -> name = rr.readString()
                4 -> rr.readMessage { fr ->
                    var file = ""
                    var symbol = ""
                    var offset = 0L
                    var address = 0L
                    fr.forEachField { ff, r ->
                        when (ff) {
                            1 -> address = r.readVarint()
                            4 -> symbol = r.readString()
                            5 -> offset = r.readVarint()
                            6 -> file = r.readString()
                            else -> r.skipField()
                        }
                    }
                    frames.add(StackFrame(file, symbol, offset, address))
                }

                else -> rr.skipField()
            }
        }
        return ThreadDump(name, frames)
    }

    // Minimal protobuf wire-format reader over buffer[pos until limit].
    private class ProtoReader(
        private val buffer: ByteArray,
        private var pos: Int,
        private val limit: Int,
    ) {
        /**
         * Set by forEachField for each key and read by readLengthDelimited and skipField, so those
         * calls are only valid inside the callback for the current field.
         */
        private var wireType = 0
        fun forEachField(block: (Int, ProtoReader) -> Unit) {
            while (pos < limit) {
                val key = readVarint()
                // Key 50 splits into wire type 50 and 7 = 2 and field 50 ushr 3 = 6.
                wireType = (key and 7L).toInt()
                block((key ushr 3).toInt(), this)
            }
        }

        private fun readLengthDelimited(): IntRange {
            check(wireType == 2) { "unexpected wire type $wireType" }
            val length = readVarint().toInt()
            // A varint too large for Int can turn negative through toInt and is rejected here, as
            // is any length running past limit.
            check(length >= 0 && pos + length <= limit) { "truncated field" }
            val range = pos until pos + length
            pos += length
            return range
        }

        fun readMessage(block: (ProtoReader) -> Unit) {
            val r = readLengthDelimited()
            // For a zero-length field first is pos and last is pos - 1, so the child's limit
            // equals its start and it reads nothing.
            block(ProtoReader(buffer, r.first, r.last + 1))
        }

        fun readString(): String {
            val r = readLengthDelimited()
            return String(buffer, r.first, r.last - r.first + 1, Charsets.UTF_8)
        }

        /**
         * Bytes 0x96 0x01 decode as 0x16 or (1 shl 7) = 150; at most ten bytes are read before a
         * set high bit raises an error.
         */
        fun readVarint(): Long {
            var result = 0L
            var shift = 0
            while (shift < 64) {
                check(pos < limit) { "truncated varint" }
                val b = buffer[pos++].toLong()
                result = result or ((b and 0x7FL) shl shift)
                if ((b and 0x80L) == 0L) return result
                shift += 7
            }
            error("malformed varint")
        }

        fun skipField() {
            when (wireType) {
                0 -> readVarint()
                1 -> pos += 8
                2 -> readLengthDelimited()
                5 -> pos += 4
                else -> error("unsupported wire type $wireType")
            }
            // The fixed-size skips move pos without bounds checks, so this catches any skip that
            // ran past limit.
            check(pos <= limit) { "truncated field" }
        }
    }
}
