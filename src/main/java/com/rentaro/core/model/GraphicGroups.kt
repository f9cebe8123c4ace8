package com.rentaro.core.model

import kotlin.math.roundToInt
import kotlin.random.Random

// Grouped timeline graphics. A "group" ties several instances together into a
// single unit. Pure functions (documents in, documents out). A group lives on
// GraphicsInstance.group.
object GraphicGroups {
    private const val B36 = "0123456789abcdefghijklmnopqrstuvwxyz"

    // "grp_" + base36 ms + 4 random chars, capped at 28 chars.
    fun newId(now: Long = System.currentTimeMillis(), rnd: Random = Random.Default): String {
        var t = now.toString(36)
        val r = StringBuilder()
        repeat(4) { r.append(B36[rnd.nextInt(36)]) }
        return ("grp_$t$r").take(28)
    }

    // All instance ids sharing `id`'s group. Non-grouped → empty; a group must
    // have 2+ members to surface (a single-member group acts like a normal element).
    fun members(all: List<GraphicsInstance>, id: String): List<String> {
        val g = all.firstOrNull { it.id == id }?.group ?: return emptyList()
        val ids = all.filter { it.group == g }.map { it.id }
        return if (ids.size > 1) ids else emptyList()
    }

    // If `picked` are EXACTLY one group's members, return that group id; else null.
    fun pickIsGroup(all: List<GraphicsInstance>, picked: List<String>): String? {
        if (picked.size < 2) return null
        val g = all.firstOrNull { it.id == picked[0] }?.group ?: return null
        val ids = all.filter { it.group == g }.map { it.id }
        // Order does not matter: picked [b, a] matches a group of a and b.
        return if (ids.size == picked.size && ids.all { picked.contains(it) }) g else null
    }

    // Drop group labels that no longer have 2+ members so labels can't orphan.
    fun tidy(all: List<GraphicsInstance>): List<GraphicsInstance> {
        val counts = all.mapNotNull { it.group }.groupingBy { it }.eachCount()
        // When every label already has 2+ members, the input list itself is returned unchanged.
        if (counts.values.all { it >= 2 }) return all
        return all.map { gi -> if (gi.group != null && (counts[gi.group] ?: 0) < 2) gi.copy(group = null) else gi }
    }

    // Group `ids` under `gid`. No-op below 2.
    fun group(all: List<GraphicsInstance>, ids: List<String>, gid: String): List<GraphicsInstance> {
        if (ids.size < 2) return all
        // Moving members under `gid` can leave their previous group with one member, so tidy
        // clears that leftover label.
        return tidy(all.map { if (ids.contains(it.id)) it.copy(group = gid) else it })
    }

    // Remove group membership from `ids`. Never deletes anything.
    fun ungroup(all: List<GraphicsInstance>, ids: List<String>): List<GraphicsInstance> =
        all.map { if (ids.contains(it.id) && it.group != null) it.copy(group = null) else it }

    // Set or clear the hidden flag on every instance in `ids`.
    // hide=false clears the flag to null rather than storing false.
    fun hide(all: List<GraphicsInstance>, ids: List<String>, hide: Boolean): List<GraphicsInstance> =
        all.map { gi -> if (ids.contains(gi.id)) gi.copy(hidden = if (hide) true else null) else gi }

    // Remove the instances in `ids`, compact the rest and tidy group labels.
    fun remove(all: List<GraphicsInstance>, ids: List<String>): List<GraphicsInstance> =
        tidy(Graphics.compact(all.filter { !ids.contains(it.id) }))

    /**
     * Rounds to one decimal, e.g. 12.34 → 123.4 → 123 → 12.3, so repeated shifts don't build up
     * float noise.
     */
    private fun r1(n: Float) = (n * 10f).roundToInt() / 10f

    // Offset one instance's box position (+dx,+dy in % units) and shift any x/y
    // keyframes identically so an animated member stays in sync with its group.
    // Other fields are untouched.
    fun shift(g: GraphicsInstance, dx: Float, dy: Float): GraphicsInstance {
        val kf = g.kf
        // With no x/y keys the original map (or null) is kept as is.
        val kfShifted = if (kf == null || (kf["x"].isNullOrEmpty() && kf["y"].isNullOrEmpty())) kf else {
            kf.mapValues { (p, keys) ->
                when (p) {
                    "x" -> keys.map { k -> k.copy(v = r1(k.v + dx)) }
                    "y" -> keys.map { k -> k.copy(v = r1(k.v + dy)) }
                    else -> keys
                }
            }
        }
        return g.copy(
            box = g.box.copy(xPercent = r1(g.box.xPercent + dx), yPercent = r1(g.box.yPercent + dy)),
            kf = kfShifted
        )
    }
}
