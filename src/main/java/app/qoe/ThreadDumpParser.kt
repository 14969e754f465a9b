/*
 * Parses a text thread dump into per-thread blocks and reports on the block whose header starts
 * with quoted main. Each block keeps its frame, native and dash lines, with every frame's method
 * and line number held in parallel lists; a held-by-thread line links main to its lock holder's
 * block.
 */
package app.qoe

object ThreadDumpParser {

    val HELD_BY_THREAD_PATTERN = Regex("held by thread (\\d+)")
    val TID_PATTERN = Regex("\\btid=(\\d+)\\b")

    class ThreadEntry(
        val name: String,
        val lines: List<String>,
        val frames: List<String>,
        val lineNumbers: List<Int>,
    )

    fun parseMainThreadReport(traces: String): QoeAnr? {
        val threads = parseThreads(traces)
        // Returns null when no main thread block is found.
        val main = threads.find { it.name.startsWith("\"main\"") } ?: return null

        val scope = StackFrameClassifier.INSTANCE.classifyFrames(main.frames)
        val idx = StackFrameClassifier.INSTANCE.firstNonPlatformFrameIndex(main.frames)
        // The site is only built for SDK scope, and one index serves both frames and line numbers
        // because the two lists grow together.
        val site = if (scope == "SDK") {
            FrameFormatter.INSTANCE.withFrameIndex(main.frames[idx], main.lineNumbers[idx])
        } else null

        // Thread id of the lock holder the main thread is waiting on, if any
        val heldTid = main.lines.asSequence().mapNotNull { line ->
            HELD_BY_THREAD_PATTERN.find(line)?.groupValues?.get(1)
        }.firstOrNull()

        // Matches the holder id against the tid= field of each thread header; the first match
        // wins.
        val dependency = heldTid?.let { tid ->
            threads.firstOrNull { t ->
                TID_PATTERN.find(t.name)?.groupValues?.get(1) == tid
            }
        }

        // Excerpts are capped at 40 main lines and 20 holder lines, with the holder's header put
        // first.
        val mainExcerpt = main.lines.take(40)
        val depExcerpt = if (dependency != null) {
            listOf(dependency.name) + dependency.lines.take(20)
        } else emptyList()

        return QoeAnr(
            scope = scope,
            mainStack = mainExcerpt,
            site = site,
            mainHeader = main.name,
            holderStack = depExcerpt,
        )
    }

    /** Splits a thread dump into blocks that start with a quoted thread header and end at a blank line. */
    fun parseThreads(traces: String): List<ThreadEntry> {
        val result = mutableListOf<ThreadEntry>()
        val lines = traces.lineSequence().iterator()
        while (lines.hasNext()) {
            val line = lines.next()
            if (line.startsWith("\"")) {
                val threadLines = mutableListOf<String>()
                val frames = mutableListOf<String>()
                val lineNums = mutableListOf<Int>()
                while (lines.hasNext()) {
                    val next = lines.next()
                    // A blank line closes the block, and lines that are neither frames nor native
                    // or dash lines are dropped.
                    if (next.isBlank()) break
                    val trimmed = next.trim().toString()
                    if (trimmed.startsWith("at ")) {
                        val frame = trimmed.removePrefix("at ").substringBefore('(')
                        // The line number is the text after the last colon inside the parentheses,
                        // so (Foo.kt:42) gives 42; if there is none, -1 is stored.
                        val num = trimmed.substringAfter('(', "").substringBefore(')').substringAfterLast(':', "").toIntOrNull()
                        frames.add(frame)
                        lineNums.add(num ?: -1)
                        threadLines.add(trimmed)
                    } else if (trimmed.startsWith("native:") || trimmed.startsWith("- ")) {
                        threadLines.add(trimmed)
                    }
                }
                result.add(ThreadEntry(line.trim().toString(), threadLines, frames, lineNums))
            }
        }
        return result
    }
}
