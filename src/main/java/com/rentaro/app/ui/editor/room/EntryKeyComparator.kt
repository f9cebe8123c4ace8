/*
 * Orders map entries by key in String's natural, case-sensitive order, so values never affect the
 * result.
 */
package com.rentaro.app.ui.editor.room

import kotlin.comparisons.compareValues

class EntryKeyComparator<T> : Comparator<Map.Entry<String, T>> {
    override fun compare(
        a: Map.Entry<String, T>,
        b: Map.Entry<String, T>,
    ): Int = compareValues(a.key, b.key)
}
