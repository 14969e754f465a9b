package com.dc.dcsdk

import android.os.Bundle
import java.util.Comparator

/**
 * Orders program entries by their "program" value; entries without one sort first.
 */
internal class ProgramComparator : Comparator<IndexedValue<Bundle?>> {
    /**
     * Both entries must hold a non-null Bundle; a null value throws NullPointerException here.
     */
    override fun compare(a: IndexedValue<Bundle?>, b: IndexedValue<Bundle?>) =
        compareValues(
            RtmpPlayer.getProgramValue(a.value!!, "program"),
            RtmpPlayer.getProgramValue(b.value!!, "program")
        )
}
