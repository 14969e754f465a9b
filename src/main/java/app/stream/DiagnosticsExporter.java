package app.stream;

import java.io.IOException;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.text.Charsets;

public final class DiagnosticsExporter {

    public final String basePath;
    public final Map statsByCategory;

    public DiagnosticsExporter(String str, Map map) {
        str.getClass();
        map.getClass();
        this.basePath = str;
        this.statsByCategory = map;
    }

    // Bit 2 of the mask selects the default categories
    public static void writeDiagnosticsWithDefaults(DiagnosticsExporter exporter, ZipOutputStream zipOutputStream, Collection collection, int mask, Object unused) throws IOException {
        exporter.writeDiagnostics(zipOutputStream, (mask & 2) != 0 ? CollectionsKt.listOf(new String[]{"main", "rtc", "ijk"}) : collection);
    }

    public final void writeDiagnostics(ZipOutputStream zipOutputStream, Collection collection) throws IOException {
        zipOutputStream.getClass();
        collection.getClass();
        Map map = this.statsByCategory;
        LinkedHashMap linkedHashMap = new LinkedHashMap();
        for (Map.Entry entry : (Set<Map.Entry>) map.entrySet()) {
            String str = (String) entry.getKey();
            LogLossStats stats = (LogLossStats) entry.getValue();
            // Only requested categories with at least one pending record are written.
            if (collection.contains(str) && stats.getTotal() > 0) {
                linkedHashMap.put(entry.getKey(), entry.getValue());
            }
        }
        // No zip entry is created when no category qualifies.
        if (linkedHashMap.isEmpty()) {
            return;
        }
        StringBuilder sb = new StringBuilder("version=1 semantics=pending_at_snapshot_not_additive reason=summary_not_persisted\n");
        for (Map.Entry entry : (Set<Map.Entry>) MapsKt.toSortedMap(linkedHashMap).entrySet()) {
            String str = (String) entry.getKey();
            LogLossStats stats = (LogLossStats) entry.getValue();
            sb.append("category=" + str + " pending_records=" + stats.getTotal() + " queue_full=" + stats.getRejected() + " ");
            sb.append("evicted=" + stats.getEvicted() + " oversized=" + stats.getOversized() + " explicit=" + stats.getExplicit() + " ");
            sb.append("write_records=" + stats.getWriteRecords() + " write_frames=" + stats.getWriteFrames() + " ");
            sb.append("warn=" + stats.getWarnings() + " error=" + stats.getErrors() + "\n");
        }
        String string = sb.toString();
        // The entry name is basePath plus "/log_diagnostics.txt", e.g. "logs/log_diagnostics.txt".
        // A second call on the same stream repeats the name, and ZipOutputStream rejects duplicate
        // entries.
        zipOutputStream.putNextEntry(new ZipEntry(basePath + "/log_diagnostics.txt"));
        byte[] bytes = string.getBytes(Charsets.UTF_8);
        bytes.getClass();
        zipOutputStream.write(bytes);
        zipOutputStream.closeEntry();
    }
}
