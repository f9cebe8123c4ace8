package com.rentaro.app.ui.editor.sheets

import com.rentaro.core.model.SfxInstance
import java.util.Comparator

/** Orders instances by their start time from [at], falling back to their own atMs. */
private class AtMsComparator(
    private val at: Map<String, Long>,
) : Comparator<SfxInstance> {
    /**
     * Equal times return zero, so stable sorts keep the input order.
     */
    override fun compare(a: SfxInstance, b: SfxInstance): Int =
        (at[a.id] ?: a.atMs).compareTo(at[b.id] ?: b.atMs)
}
