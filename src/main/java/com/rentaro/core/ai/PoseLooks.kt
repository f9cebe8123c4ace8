package com.rentaro.core.ai

/**
 * ═══════════════════════════════════════════════════════════════════
 *  AI ENGINE — PoseLooks
 *
 *  Sparse pose looks: the pose finder runs only on every [every]-th
 *  frame and on the last one. With [sparseNobody], while nobody was
 *  found the spacing doubles, counted from the last look. A skipped
 *  frame is held, and at a picture cut the held frame and the cut
 *  frame are both looked at, with the smoother started over.
 * ═══════════════════════════════════════════════════════════════════
 */
class PoseLooks<I>(
    private val n: Int,
    private val every: Int,
    private val sparseNobody: Boolean = false,
    private val find: (I, Double) -> FloatArray?,
) {
    /**
     * Holds one entry per look, in the order looked, with the smoothed pose or null.
     */
    val poses = ArrayList<Pair<Double, FloatArray?>>()
    private var lastI = -1
    private var nobody = false
    private var held: Pair<Double, I>? = null
    private val smoother = PoseSmoother()
    var looked = 0
        private set

    private fun look(i: Int, t: Double, img: I) {
        looked++
        lastI = i
        val p = find(img, t)
        nobody = (p == null)
        poses.add(Pair(t, smoother.push(t, p)))
    }

    /** Offers frame [i] at time [t]; [img] is what [find] reads.
     *  Looked at at once, or held. */
    fun push(i: Int, t: Double, img: I, pictureCut: Boolean) {
        // While nobody is found, the spacing is doubled (e.g. 3 → 6) and counted from the last
        // look instead of by modulo.
        val step = if (sparseNobody && nobody && every > 1) every shl 1
                   else every
        // With every ≤ 1, every frame is taken; the last frame is always taken.
        val take = every <= 1 || i == n - 1
            || (if (step == every) i % every == 0 else i - lastI >= step)
        if (pictureCut) {
            // The held frame belongs to the shot before the cut, so it is smoothed before the
            // restart.
            held?.let { (ht, img1) -> look(i - 1, ht, img1) }
            held = null
            smoother.restart()
            look(i, t, img)
        } else if (take) { held = null; look(i, t, img) }
        else held = Pair(t, img)
    }

}
