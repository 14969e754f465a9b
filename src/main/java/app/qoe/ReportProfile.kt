package app.qoe

import java.util.Locale

enum class ReportProfile {
    FULL,
    LITE;

    companion object {
        /** `qoe_report_profile`: "lite" in any case gives LITE; anything else FULL. */
        fun parse(value: Any?): ReportProfile =
            if ((value as? String)?.trim()?.uppercase(Locale.ROOT) == "LITE") LITE else FULL
    }
}
