package com.rentaro.core.ai

/**
 * Regarde les visages des photos gardées, photo après photo.
 *
 * On ne regarde qu'une photo sur `every` (et toujours la dernière). Les photos sautées sont
 * regardées après coup, tant que leur image est encore là, si une coupe est tombée entre-temps ou
 * si les visages ont bougé de plus de `share`.
 */
internal class FaceLooks<I>(
    private val n: Int,
    private val every: Int,
    private val cuts: Boolean,
    private val w: Int,
    private val h: Int,
    /** Mouvement relatif minimal du visage suivi pour mesurer les photos sautées. */
    private val share: Double = 0.015,
    private val find: (I) -> List<Faces.Face>?,
) {
    private class Seen<I>(val i: Int, val t: Double, val ft: Double, val img: I)
    private var last: Seen<I>? = null
    var looked = 0
        private set
    private var prevRaw: List<Faces.Face>? = null
    val frames = ArrayList<Faces.Frame>()
    val cutList = ArrayList<Faces.Cut>()
    private val tracker = FaceTracker()
    private val held = ArrayList<Seen<I>>()
    private var lastRaw: List<Faces.Face> = emptyList()
    private val cutAt = ArrayList<Int>()

    private fun look(img: I): List<Faces.Face>? {
        looked++
        return find(img)
    }

    /** À appeler pour chaque photo gardée, dans l'ordre. */
    fun push(i: Int, t: Double, ft: Double, img: I, pictureCut: Boolean) {
        if (pictureCut) cutAt.add(i)
        val s = Seen(i, t, ft, img)
        // The final frame is always looked at, so held frames get one last chance to catch up.
        if (every > 1 && i % every != 0 && i != n - 1) {
            held.add(s)
            return
        }
        val raw = look(s.img)
        if (raw != null) {
            val pr = raw
            val since = prevRaw
            val l = last
            // A cut after the last added frame, held frames included, forces a catch-up.
            val wasCut = cutAt.any { it > (l?.i ?: -1) }
            val catchUp = ArrayList<Pair<Seen<I>, List<Faces.Face>>>()
            // With no earlier look to compare against, held frames are dropped unlooked.
            if (since != null && held.isNotEmpty() && (wasCut || FaceTracker.motion(since, pr, w, h) > share)) {
                for (p in held) {
                    // A held frame whose look fails is skipped and never retried.
                    val hr = look(p.img) ?: continue
                    catchUp.add(p to hr)
                }
            }
            // Held frames have lower indexes, so adding them first keeps time order for the
            // tracker.
            catchUp.add(s to pr)
            for ((seen, heldRaw) in catchUp) add(seen, heldRaw)
            prevRaw = pr
        }
        // Cleared even when the look fails, so a null result drops the held frames.
        held.clear()
    }

    private fun add(s: Seen<I>, raw: List<Faces.Face>) {
        val l = last
        // A cut opens only when ft moves forward; frames with equal ft never split.
        if (cuts && l != null && s.ft > l.ft) {
            val cut = cutAt.any { it > l.i && it <= s.i }
            if (cut || Shots.facesChanged(lastRaw, raw, w, h)) {
                cutList.add(Faces.Cut(l.ft, s.ft, Math.round(s.t)))
                // Nouvelle scène : le lissage repart, les identités restent.
                tracker.restart()
            }
        }
        frames.add(Faces.Frame(Math.round(s.t), tracker.push(s.t, raw)))
        last = s
        lastRaw = raw
        // Cut marks up to this frame are consumed so the next cut check ignores them.
        cutAt.removeAll { it <= s.i }
    }
}
