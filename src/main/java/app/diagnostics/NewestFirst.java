/*
 * Comparator used to rank crash log files for pruning.
 */
package app.diagnostics;

import java.io.File;
import java.util.Comparator;

import kotlin.comparisons.ComparisonsKt;

// 按文件名降序（文件名携带时间戳），最新的崩溃日志优先
public final class NewestFirst implements Comparator<File> {
    @Override
    public final int compare(File o1, File o2) {
        // Swapped arguments reverse the natural string order.
        return ComparisonsKt.compareValues(o2.getName(), o1.getName());
    }
}
