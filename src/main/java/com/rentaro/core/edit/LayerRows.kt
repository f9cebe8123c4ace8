package com.rentaro.core.edit

import com.rentaro.core.model.Project

/**
 * Packs timeline layers into editor rows by kind: graphic (graphics and overlays), effect
 * (adjustment layers) and audio. Layers of one kind share a row wherever they don't overlap, on at
 * most [MAX_ROWS] rows unless there are more kinds than that.
 */
object LayerRows {
    /**
     * GRAPHIC and OVERLAY share the kind "graphic", so graphics and overlays are packed as one
     * kind onto the same rows.
     */
    enum class Src(val kind: String) { GRAPHIC("graphic"), OVERLAY("graphic"), EFFECT("effect"), AUDIO("audio") }

    /** One timeline clip: its source list, `id`, and when it plays. */
    data class Layer(val src: Src, val id: String, val startMs: Long, val durationMs: Long) {
        val kind get() = src.kind
        /**
         * Built from kind, not src, so it matches the key that pack builds from an Item.
         */
        val key get() = key(kind, id)
    }

    /** `${kind}:${id}` — the key a packed layer is looked up by in [Packed.rowOf]. */
    fun key(kind: String, id: String) = "$kind:$id"

    fun key(i: Item) = key(i.kind, i.id)

    /** Every layer in the project that should appear as a clip on the timeline. */
    fun layersOf(p: Project): List<Layer> = buildList {
        // The background media layer is never a timeline clip.
        p.graphics.forEach { if (it.templateId != "media_layer" && it.durationMs > 0)
            add(Layer(Src.GRAPHIC, it.id, it.startMs, it.durationMs)) }
        // Overlays share the graphic row.
        p.timeline.overlays.forEach { if (it.durationMs > 0)
            add(Layer(Src.OVERLAY, it.id, it.startMs, it.durationMs)) }
        p.timeline.adjustments.forEach { if (it.durationMs > 0)
            add(Layer(Src.EFFECT, it.id, it.startMs, it.durationMs)) }
        p.timeline.audio.forEach { if (it.durationMs > 0)
            add(Layer(Src.AUDIO, it.id, it.startMs, it.durationMs)) }
    }

    /**
     * Src is dropped here, so rows are packed by kind alone.
     */
    fun packOf(p: Project) = pack(layersOf(p).map { Item(it.kind, it.id, it.startMs, it.durationMs) })

    /** What [pack] actually needs from a layer — time and kind. */
    data class Item(val kind: String, val id: String, val startMs: Long, val durationMs: Long)

    const val GRAPHIC = "graphic"
    const val EFFECT = "effect"
    const val AUDIO = "audio"

    /** Graphic, then effect, then audio — the order the rows sit in. */
    val KIND_ORDER = listOf("graphic", "effect", "audio")

    /** Row height and the gap between rows, in dp. */
    const val ROW_H_DP = 24
    const val GAP_DP = 3
    const val MAX_ROWS = 4
    /** Total height in dp of [rows] packed rows, plus 1dp; 0 when there are none. */
    fun heightDp(rows: Int) = if (rows > 0) 1 + rows * (ROW_H_DP + GAP_DP) else 0

    /**
     * Kinds not in KIND_ORDER all rank after audio, tying with each other.
     */
    fun rank(k: String) = KIND_ORDER.indexOf(k).let { if (it < 0) KIND_ORDER.size else it }

    /**
     * rows is the row count; rowOf maps a layer key to its row index; kinds[i] is the kind of row
     * i.
     */
    data class Packed(val rows: Int, val rowOf: Map<String, Int>, val kinds: List<String>)

    /**
     * Greedy first-fit: sort by (kind, start, duration), put each layer on the first row of its kind
     * that is already free at its start, else open a row. Once no row may be opened, the fallback
     * reuses the row of the same kind that ends earliest.
     *
     * [Packed.kinds] holds the kind of each row, top to bottom.
     */
    fun pack(items: List<Item>, maxRows: Int = MAX_ROWS): Packed {
        /**
         * Rows are only ever appended, so a list index is a stable row number.
         */
        val placed = mutableListOf<Pair<String, Long>>() // row → (kind, end)
        val rowOf = LinkedHashMap<String, Int>()
        val sorted = items.sortedWith(compareBy({ rank(it.kind) }, { it.startMs }, { it.durationMs }))
        val kinds = sorted.map { it.kind }.distinct().sortedBy(::rank)
        /**
         * Every kind present gets a row even when there are more kinds than maxRows; e.g. maxRows
         * 4 with 3 kinds gives a budget of 4.
         */
        val budget = maxOf(maxRows, kinds.size)
        for (item in sorted) {
            // A negative duration counts as zero length.
            val end = item.startMs + maxOf(0L, item.durationMs)
            // First free row of the same kind.
            var row = placed.indices.firstOrNull { placed[it].first == item.kind && placed[it].second <= item.startMs } ?: -1
            if (row < 0) {
                // Leave room for the kinds this one sorts ahead of, so packing never starves a later
                // kind of its one guaranteed row.
                val reserved = kinds.drop(kinds.indexOf(item.kind) + 1).count { it !in placed.map { p -> p.first } }
                // With a budget of 4 and all three kinds present, graphic may open rows up to 2,
                // effect up to 3 and audio up to 4, because all items of a kind are handled before
                // the next kind.
                if (placed.size < budget - reserved) { placed += item.kind to end; row = placed.size - 1 }
                else {
                    // Fallback: the same-kind row that ends earliest, else the last row.
                    row = placed.indices.filter { placed[it].first == item.kind }
                        .minByOrNull { placed[it].second } ?: (placed.size - 1)
                }
            }
            // Take the later end, since a fallback row may already end after this item.
            placed[row] = placed[row].first to maxOf(placed[row].second, end)
            rowOf[key(item)] = row
        }
        return Packed(placed.size, rowOf, placed.map { it.first })
    }
}
