package com.rentaro.core.ai

/**
 * Garde les identités de visages stables entre les frames.
 *
 * Chaque visage détecté est rapproché, par recouvrement des cadres, des pistes vues il y a moins de
 * TRACK_LOST_MS ; sinon il ouvre une nouvelle identité.
 */
internal class FaceTracker {
    private class Track(var box: DoubleArray, var seen: Double, val euro: OneEuro)

    private val tracks = LinkedHashMap<Int, Track>()
    private var nextId = 1

    /** Redémarre le filtre sans perdre les identités du média. */
    fun restart() {
        for (t in tracks.values) t.euro.reset()
    }

    /** À pousser dans l'ordre du temps. Rend les visages, identité conservée. */
    fun push(t: Double, raw: List<Faces.Face>): List<Faces.Face> {
        // Les cinq plus grands visages.
        val big = raw.map { it to Faces.box(it) }
            .sortedByDescending { it.second[2] * it.second[3] }
            .take(5)
        // Chaque tête détectée contre chaque ancien visage encore vu il y a peu.
        val pairs = ArrayList<TrackMatch>()
        // Only tracks seen within TRACK_LOST_MS of t are candidates for a match.
        big.forEachIndexed { i, (_, b) ->
            tracks.forEach { (id, tk) ->
                if (t - tk.seen <= TRACK_LOST_MS) pairs.add(TrackMatch(i, id, iou(b, tk.box)))
            }
        }
        // Greedy matching: best overlap first, each track and each face used at most once.
        pairs.sortByDescending { it.s }
        val free = HashSet<Int>()
        val anchor = HashMap<Int, Int>()
        for (p in pairs) {
            // An overlap under 0.25 never keeps an identity.
            if (p.s < 0.25) continue
            if (p.id in free || anchor.containsKey(p.i)) continue
            free.add(p.id)
            anchor[p.i] = p.id
        }
        val out = ArrayList<Faces.Face>()
        big.forEachIndexed { i, (f, b) ->
            var id = anchor[i]
            if (id == null) {
                // Ids only grow, so a dropped identity is never handed out again.
                id = nextId++
                tracks[id] = Track(b, t, OneEuro())
            }
            val tk = tracks[id]!!
            tk.box = b
            tk.seen = t
            // Smoothing is kept per track, so restart resets it while ids survive.
            out.add(Faces.Face(id, tk.euro.filter(f.p, t)))
        }
        // Quand on n'a rien vu il y a trop longtemps, l'identité est vraiment partie.
        tracks.entries.removeAll { t - it.value.seen > TRACK_LOST_MS }
        return out
    }

    companion object {
        const val TRACK_LOST_MS = 800.0

        fun iou(a: DoubleArray, b: DoubleArray): Double =
            LockTrack.iou(LockTrack.Box(a[0], a[1], a[2], a[3]), LockTrack.Box(b[0], b[1], b[2], b[3]))

        /**
         * L'amplitude du geste entre deux frames, en proportion de la largeur du visage : le plus
         * grand déplacement moyen des points, rendus en pixels par `w` et `h`. Infinie quand les
         * visages des deux frames ne se correspondent pas.
         */
        fun motion(a: List<Faces.Face>, b: List<Faces.Face>, w: Int, h: Int): Double {
            val n = minOf(5, a.size)
            // Different face counts, capped at five, give infinity, which is above any share.
            if (n != minOf(5, b.size)) return Double.POSITIVE_INFINITY
            if (n == 0) return 0.0
            // A non-positive size falls back to 1, leaving coordinates unscaled.
            val ww = (if (w > 0) w else 1).toDouble()
            val hh = (if (h > 0) h else 1).toDouble()
            fun sized(faces: List<Faces.Face>) =
                faces.map { f ->
                    f to Faces.box(f)
                }.sortedByDescending { (_, b) -> b[2] * b[3] }.take(5)
            val prev = sized(a)
            val pick = sized(b)
            val used = HashSet<Int>()
            var worst = 0.0
            for ((f, b) in prev) {
                var c = -1
                var top = 0.0
                pick.forEachIndexed { j, (_, q) ->
                    if (j in used) return@forEachIndexed
                    val s = iou(b, q)
                    if (s > top) {
                        top = s
                        c = j
                    }
                }
                // A face with no unused partner overlapping at least 0.25 means the frames don't
                // correspond.
                if (c < 0 || top < 0.25) return Double.POSITIVE_INFINITY
                used.add(c)
                val p = pick[c].first.p
                val g = f.p
                // At least 1 so a zero-width box cannot divide by zero.
                val size = Math.max(1.0, b[2] * ww)
                var dSum = 0.0
                // 478 points with x and y interleaved, so each point list needs at least 956
                // values.
                for (i in 0 until 478) {
                    val j = i shl 1
                    dSum += Math.hypot((g[j] - p[j]) * ww, (g[j + 1] - p[j + 1]) * hh)
                }
                // Example: every point moving 2 px on a 200 px wide face gives 0.01, under the
                // default share of 0.015.
                worst = Math.max(worst, dSum / 478.0 / size)
            }
            return worst
        }
    }
}
