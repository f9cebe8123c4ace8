package com.rentaro.render.graphics.dom

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicReferenceArray

/**
 * Process-wide intern table: each string gets a sequential id, resolvable back through [text].
 * Ids are never reused; the table stops growing at [CAP] entries or [MAX_CHARS] total characters.
 */
object Interned {
    const val CAP = 20000

    // Lookups are lock-free; allocation of new ids is serialized in idOf.
    private val byId = AtomicReferenceArray<String>(CAP)
    private val ids = ConcurrentHashMap<String, Int>()
    private var n = 0
    private var chars = 0L
    private const val MAX_CHARS = 6_000_000L

    /** Id of [s], assigning a new one if needed; -1 when the table is full. */
    fun idOf(s: String): Int {
        // Lock-free hit first; the miss is rechecked under the lock so racing callers get one id.
        ids[s]?.let { return it }
        return synchronized(this) {
            ids[s] ?: run {
                // A full table refuses only new strings; existing ids still resolve.
                if (n >= CAP || chars + s.length > MAX_CHARS) return -1
                // byId is set before ids publishes the id, so any returned id resolves through
                // text().
                val id = n; byId.set(id, s); ids[s] = id; n++; chars += s.length; id
            }
        }
    }

    /** id → String, or null if the id is out of range or unassigned. */
    fun text(id: Int): String? {
        if (id < 0 || id >= CAP) return null
        return byId.get(id)
    }

    /** Number of ids assigned so far. */
    val size: Int get() = synchronized(this) { n }
}
