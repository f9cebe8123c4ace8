package com.rentaro.render.captions.looks.kit

import java.lang.ref.WeakReference

/**
 * Small keyed memo. Keys are compared by identity and held through a
 * [WeakReference]; at most [max] entries are kept, the oldest evicted first.
 */
class WeakIdentityMemo<V>(private val max: Int = 16) {
    private val entries = ArrayList<Pair<WeakReference<Any>, V>>()

    @Synchronized
    operator fun get(key: Any): V? {
        for (i in entries.indices) {
            val ref = entries[i]
            // Identity match only: an equal but distinct key misses and builds a new entry.
            if (ref.first.get() === key) return ref.second
        }
        return null
    }

    @Synchronized
    fun getOrPut(key: Any, make: () -> V): V {
        for (i in entries.indices) {
            val ref = entries[i]
            if (ref.first.get() === key) return ref.second
        }
        // purge dead weak keys before capping, then evict the oldest
        entries.removeAll { it.first.get() == null }
        if (entries.size >= max) {
            // Index 0 is the earliest insert; hits never reorder, so this evicts by insertion, not
            // recency.
            entries.removeAt(0)
        }
        // make() runs while the lock is held, so concurrent callers wait for it.
        val v = make()
        entries.add(WeakReference(key) to v)
        return v
    }
}
