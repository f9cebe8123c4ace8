/*
 * Turns slider values into warp steps around a face's landmarks, then applies those steps to
 * pixels and to the landmarks themselves. faceSteps sends each face's value map to steps, which
 * builds a Frame per call, so every offset and radius is a multiple of the distance between points
 * 468 and 473. sampleAt maps an output pixel back to a source position: it first sums the kind 0
 * steps, then applies the scale steps one after another. warpFace reuses sampleAt to move the
 * landmarks forward. GROUPS and SKIN list the keys that count as reshape sliders.
 */
package com.rentaro.core.ai

import kotlin.math.abs
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min

// Face reshape engine driven by the detected face landmarks. Each slider value expands
// to a stack of soft, face-local warp "steps"; the steps of every active slider are
// combined into one displacement field.
object Reshape {
    /**
     * Slider descriptor; steps never reads min or max, so values passed to it are not clamped to
     * this range.
     */
    class Item(val key: String, val label: String, val min: Float, val max: Float)
    class Group(val id: String, val label: String, val items: List<Item>)

    /**
     * Every key listed here has a branch in the when of steps; a new item needs one too, or it
     * will produce no steps.
     */
    val GROUPS: List<Group> = listOf(
        Group("face", "Face", listOf(
            Item("smallFace", "Small Face", 0f, 100f), Item("slim", "Slim", -50f, 50f),
            Item("width", "Width", -50f, 50f), Item("vShape", "V shape", 0f, 100f),
            Item("jaw", "Jaw", 0f, 100f), Item("cheekbones", "Cheekbones", 0f, 100f),
            Item("chin", "Chin Length", -50f, 50f), Item("shorten", "Shorten", 0f, 100f),
            Item("lower", "Lower", -50f, 50f), Item("middle", "Middle", -50f, 50f),
            Item("upper", "Upper", -50f, 50f), Item("hairline", "Hairline", -50f, 50f))),
        Group("eyes", "Eyes", listOf(
            Item("eyeSize", "Size", 0f, 100f), Item("eyeDistance", "Distance", -50f, 50f),
            Item("eyeInner", "Inner", 0f, 100f), Item("eyePosition", "Position", -50f, 50f),
            Item("eyeSlant", "Slant", -100f, 100f))),
        Group("nose", "Nose", listOf(
            Item("noseWidth", "Width", 0f, 100f), Item("noseBridge", "Bridge", -50f, 50f),
            Item("noseHeight", "Height", -50f, 50f), Item("noseSize", "Size", -50f, 50f),
            Item("noseRoot", "Root", -50f, 50f))),
        Group("mouth", "Mouth", listOf(
            Item("mouthSize", "Size", -50f, 50f), Item("mouthPosition", "Position", -50f, 50f),
            Item("mouthLopsided", "Lopsided", -100f, 100f), Item("lips", "Augmentation", -50f, 50f),
            Item("smile", "Smile", -50f, 50f), Item("expression", "Expression", -100f, 100f))),
        Group("brows", "Eyebrows", listOf(
            Item("browPosition", "Position", -50f, 50f), Item("browDistance", "Distance", -50f, 50f),
            Item("browShape", "Shape", -50f, 50f), Item("browTilt", "Tilt", -50f, 50f))))

    /**
     * Kept apart from GROUPS but included in ITEMS, so these keys are warped the same way.
     */
    val SKIN: List<Item> = listOf(Item("facelift", "Facelift", 0f, 100f), Item("plump", "Plump", 0f, 100f))

    val ITEMS: List<Item> = GROUPS.flatMap { it.items } + SKIN
    private val KEYS: Set<String> = ITEMS.map { it.key }.toSet()
    fun isShape(k: String) = k in KEYS

    // One warp stage around (ax, ay) with radius r (px) and strength k.
    // kind 0 pulls the area toward (bx, by); kind 1 enlarges it, kind 2 shrinks it.
    class Step(val kind: Int, val ax: Double, val ay: Double, val bx: Double, val by: Double, val r: Double, val k: Double)

    // Pixel-space reference frame from the live face. P(i) = pixel coord of FaceMesh index i.
    private class Frame(
        val P: (Int) -> DoubleArray,
        val unit: Double,
        val up: DoubleArray,
        val right: DoubleArray,
        val center: DoubleArray)

    /**
     * Landmarks are normalized, so index i is read at p[2i] and p[2i+1] and scaled by width and
     * height into pixels.
     */
    private fun frame(face: Faces.Face, width: Double, height: Double): Frame {
        fun P(i: Int) = doubleArrayOf(face.p[i * 2] * width, face.p[i * 2 + 1] * height)
        /**
         * unit is the pixel distance between points 468 and 473, floored at 4 so the divisions and
         * radii below never use zero; points 60 px apart give unit 60.
         */
        val inDistance = P(468).let { a -> P(473).let { b -> max(4.0, hypot(b[0] - a[0], b[1] - a[1])) } }
        /**
         * right is the unit vector from 468 to 473, divided by the same length as unit.
         */
        val right = P(468).let { a -> P(473).let { b -> doubleArrayOf((b[0] - a[0]) / inDistance, (b[1] - a[1]) / inDistance) } }
        /**
         * The perpendicular (right.y, -right.x): with right = (1, 0) in y-down image coordinates
         * it is (0, -1), up the image.
         */
        var outward = doubleArrayOf(right[1], -right[0])
        val chin = P(152); val brow = P(10)
        /**
         * Flipped if needed so its dot product with the chin-to-brow vector (point 152 to point
         * 10) is not negative, whatever the head roll.
         */
        if ((brow[0] - chin[0]) * outward[0] + (brow[1] - chin[1]) * outward[1] < 0) outward = doubleArrayOf(-outward[0], -outward[1])
        val cheekL = P(234); val cheekR = P(454)
        /**
         * Midpoint of points 234 and 454; inward() aims here when it has no target.
         */
        val center = doubleArrayOf((cheekL[0] + cheekR[0]) / 2, (cheekL[1] + cheekR[1]) / 2)
        return Frame(::P, inDistance, outward, right, center)
    }

    private fun mid(a: DoubleArray, b: DoubleArray) = doubleArrayOf((a[0] + b[0]) / 2, (a[1] + b[1]) / 2)

    // A held value -> stacked soft warp Steps (in px). Empty for 0 / unknown key.
    fun steps(key: String, v: Double, face: Faces.Face, width: Double, height: Double): List<Step> {
        // A zero value returns before the frame is built.
        if (v == 0.0) return emptyList()
        val f = frame(face, width, height)
        val P = f.P; val U = f.unit; val up = f.up; val rt = f.right; val c = f.center
        // t turns slider units into a fraction: v = 50 gives t = 0.5, and a negative v reverses
        // each move.
        val t = v / 100.0; val out = ArrayList<Step>()
        // Amounts and radii in these helpers are multiples of unit, so the same slider value gives
        // an effect proportional to face size.
        fun addStep(a: DoubleArray, b: DoubleArray, radiusK: Double, strength: Double = 1.0) {
            out.add(Step(0, a[0], a[1], b[0], b[1], radiusK * U, strength))
        }
        fun moveBy(a: DoubleArray, dx: Double, dy: Double, radiusK: Double) { addStep(a, doubleArrayOf(a[0] + dx, a[1] + dy), radiusK) }
        // mover shifts a point by amountK units along a direction; with up = (0, -1), amountK 0.06
        // and unit 60 the target is 3.6 px up the image.
        fun mover(a: DoubleArray, dir: DoubleArray, amountK: Double, radiusK: Double) = moveBy(a, dir[0] * amountK * U, dir[1] * amountK * U, radiusK)
        // inward moves landmark i by exactly amountK·unit toward the target (center by default),
        // however far away the target is.
        fun inward(i: Int, amountK: Double, radiusK: Double, target: DoubleArray? = null) {
            val aim = P(i); val tg = target ?: c
            val dx = tg[0] - aim[0]; val dy = tg[1] - aim[1]
            // If the landmark sits on its target, dx and dy are 0; len = 1 avoids dividing by zero
            // and the step gets a = b, which moves nothing.
            val len = hypot(dx, dy).let { if (it == 0.0) 1.0 else it }
            moveBy(aim, dx * amountK * U / len, dy * amountK * U / len, radiusK)
        }
        fun scale(kind: Int, a: DoubleArray, radiusK: Double, strength: Double) {
            out.add(Step(kind, a[0], a[1], 0.0, 0.0, radiusK * U, strength))
        }

        // For example slim at v = 50 pulls points 234, 454, 132 and 361 each 0.12 units toward
        // center, with a radius of 1.1 units.
        when (key) {
            "smallFace" -> scale(2, mid(c, mid(P(10), P(152))), 2.6, t * 0.12)   // whole-face contract
            "plump" -> for (i in listOf(205, 425)) scale(1, P(i), 0.8, t * 0.12)
            "slim" -> for ((l, r) in listOf(234 to 454, 132 to 361)) {
                inward(l, t * 0.24, 1.1); inward(r, t * 0.24, 1.1) }
            "width" -> for ((l, r) in listOf(172 to 397, 136 to 365)) {
                inward(l, t * 0.2, 0.9); inward(r, t * 0.2, 0.9) }
            "vShape" -> for ((l, r, w) in listOf(Triple(172, 397, 0.10), Triple(136, 365, 0.12), Triple(150, 379, 0.10))) {
                // vShape aims at point 152 instead of center, with weights 0.10, 0.12 and 0.10 per
                // pair, so at v = 100 the middle pair moves 0.12 units.
                inward(l, w * t, 0.8, P(152)); inward(r, w * t, 0.8, P(152)) }
            "jaw" -> for ((l, r) in listOf(172 to 397, 58 to 288)) {
                inward(l, t * 0.10, 0.7); inward(r, t * 0.10, 0.7) }
            "cheekbones" -> for ((l, r) in listOf(116 to 345, 123 to 352)) {
                inward(l, t * 0.08, 0.8); inward(r, t * 0.08, 0.8) }
            "facelift" -> {
                for ((l, r) in listOf(172 to 397, 136 to 365, 150 to 379)) {
                    // facelift adds four steps per pair, a lift along up and a smaller inward
                    // pull; sampleAt adds their weighted offsets together.
                    mover(P(l), up, t * 0.05, 0.8); mover(P(r), up, t * 0.05, 0.8)
                    inward(l, t * 0.035, 0.8); inward(r, t * 0.035, 0.8)
                }
            }
            "chin" -> mover(P(152), up, -t * 0.22, 0.9)
            "hairline" -> mover(P(10), up, t * 0.25, 1.2)
            "shorten" -> { mover(P(10), up, -t * 0.10, 1.3); mover(P(152), up, t * 0.12, 1.1) }
            "lower" -> mover(mid(mid(P(13), P(14)), P(152)), up, -t * 0.12, 1.1)
            "upper" -> mover(mid(P(9), P(151)), up, t * 0.14, 1.1)
            "middle" -> mover(P(4), up, -t * 0.12, 0.9)

            "eyeSize" -> for (iris in listOf(P(468), P(473))) scale(1, iris, 0.6, t * 0.28)
            "eyeDistance" -> { moveBy(P(468), -rt[0] * 0.12 * t * U, -rt[1] * 0.12 * t * U, 0.55)
                               // 468 moves against right and 473 along it, and right points from
                               // 468 to 473, so positive values spread the two apart.
                               moveBy(P(473), rt[0] * 0.12 * t * U, rt[1] * 0.12 * t * U, 0.55) }
            "eyeInner" -> { moveBy(P(133), rt[0] * 0.06 * t * U, rt[1] * 0.06 * t * U, 0.25)
                            moveBy(P(362), -rt[0] * 0.06 * t * U, -rt[1] * 0.06 * t * U, 0.25) }
            "eyePosition" -> { mover(P(468), up, t * 0.12, 0.55)
                               mover(P(473), up, t * 0.12, 0.55) }
            "eyeSlant" -> {
                // Points 33 and 263 move +0.08t along up while 133 and 362 move -0.03t, so the two
                // pairs shift in opposite directions.
                mover(P(33), up, t * 0.08, 0.35); mover(P(263), up, t * 0.08, 0.35)
                mover(P(133), up, -t * 0.03, 0.3); mover(P(362), up, -t * 0.03, 0.3)
            }

            "noseSize" -> scale(if (t > 0) 2 else 1, P(5), 0.9, abs(t) * 0.2)
            "noseWidth" -> { inward(98, t * 0.06, 0.45, P(4)); inward(327, t * 0.06, 0.45, P(4)) }
            "noseHeight" -> mover(P(4), up, t * 0.12, 0.6)
            "noseBridge" -> { inward(193, t * 0.05, 0.35, P(6)); inward(417, t * 0.05, 0.35, P(6)) }
            "noseRoot" -> { inward(193, t * 0.05, 0.3, P(168)); inward(417, t * 0.05, 0.3, P(168)) }

            "mouthSize" -> scale(if (t > 0) 1 else 2, mid(P(13), P(14)), 1.0, abs(t) * 0.22)
            "mouthPosition" -> mover(mid(P(13), P(14)), up, t * 0.12, 0.8)
            "mouthLopsided" -> { mover(P(61), up, t * 0.08, 0.4); mover(P(291), up, -t * 0.08, 0.4) }
            "lips" -> { mover(P(0), up, t * 0.06, 0.4); mover(P(17), up, -t * 0.06, 0.4) }
            "smile" -> { mover(P(61), up, t * 0.10, 0.4); mover(P(291), up, t * 0.10, 0.4) }
            "expression" -> mover(P(if (t > 0) 291 else 61), up, abs(t) * 0.10, 0.45)

            "browDistance" -> { moveBy(P(105), -rt[0] * 0.10 * t * U, -rt[1] * 0.10 * t * U, 0.55)
                                moveBy(P(334), rt[0] * 0.10 * t * U, rt[1] * 0.10 * t * U, 0.55) }
            "browTilt" -> { mover(P(70), up, t * 0.08, 0.35); mover(P(300), up, t * 0.08, 0.35) }
            "browShape" -> { mover(P(105), up, t * 0.08, 0.35); mover(P(334), up, t * 0.08, 0.35) }
            "browPosition" -> { mover(P(105), up, t * 0.14, 0.6); mover(P(334), up, t * 0.14, 0.6) }
        }
        // Steps stay in the order added; sampleAt's sum ignores the order of kind 0 steps, but
        // scale steps apply in this order.
        return out
    }

    // Smoothstep-like falloff from the centre to the rim, scaled by k.
    private fun cone(d: Double, r: Double, k: Double): Double {
        // 1 - d/r is clamped to [0, 1] before multiplying by k, so any point at or beyond r gets
        // weight 0.
        val t = max(0.0, min(1.0, 1.0 - d / r)) * k
        if (t <= 0.0) return 0.0
        // With k = 1 and d = r/2, t = 0.5 gives 0.5; at the anchor the weight is k²(3 - 2k) for k
        // up to 1, so k = 0.1 gives 0.028.
        return t * t * (3 - 2 * min(1.0, t))
    }

    // Source position sampled for output pixel (x, y): displacements first, then scales.
    fun sampleAt(steps: List<Step>, x: Double, y: Double): DoubleArray {
        // Every displacement is weighted from the same (x, y), so their order does not change the
        // sum.
        var dx = 0.0; var dy = 0.0
        for (st in steps) if (st.kind == 0) {
            val w = cone(hypot(x - st.ax, y - st.ay), st.r, st.k)
            if (w != 0.0) { dx += (st.bx - st.ax) * w; dy += (st.by - st.ay) * w }
        }
        // The output pixel reads from x - dx, so content near the anchor appears shifted toward b.
        var px = x - dx; var py = y - dy
        // Scale steps chain: each starts from the position the previous one left.
        for (st in steps) if (st.kind != 0) {
            val ddx = px - st.ax; val ddy = py - st.ay
            // Squared distance over r²; 1.0 is the rim, and points on or beyond it are skipped.
            val t = (ddx * ddx + ddy * ddy) / (st.r * st.r)
            if (t >= 1.0) continue
            // f is 1 - k at the anchor and rises to 1 at the rim, clamped to [1e-4, 1]; with k =
            // 0.28 it is 0.72 at the anchor.
            var f = max(1e-4, min(1.0, 1.0 - st.k * (1 - t)))
            // Kind 1 reads closer to the anchor and enlarges; any other kind uses 1/f (1/0.72 ≈
            // 1.39), reads farther out and shrinks.
            if (st.kind != 1) f = 1.0 / f
            px = st.ax + ddx * f; py = st.ay + ddy * f
        }
        return doubleArrayOf(px, py)
    }

    // All active steps for the given faces, in pixel coordinates. `valuesOf(face)` yields
    // that face's slider values.
    fun faceSteps(faces: List<Faces.Face>, width: Double, height: Double, valuesOf: (Faces.Face) -> Map<String, Float>): List<Step> {
        // Steps of all faces share one list, so one face's steps also move pixels of another face
        // inside their radius.
        val result = ArrayList<Step>()
        for (f in faces) {
            val v = valuesOf(f)
            // Zero values and keys outside ITEMS are skipped; the map's iteration order sets the
            // order of the scale steps.
            result.addAll(v.entries.flatMap { (key, e) ->
                if (isShape(key) && e != 0f) steps(key, e.toDouble(), f, width, height) else emptyList() })
        }
        return result
    }

    // Warp one face's landmarks by the steps; the forward move is approximated as 2p - sample(p).
    // Returns normalized landmarks.
    fun warpFace(f: Faces.Face, steps: List<Step>, width: Double, height: Double): Faces.Face {
        // With no steps the same Face instance is returned.
        if (steps.isEmpty()) return f
        val out = FloatArray(f.p.size)
        // p is read as x, y pairs; each pair is scaled to pixels, sampled, and written back
        // normalized.
        var i = 0; while (i < f.p.size) {
            val px = f.p[i] * width; val py = f.p[i + 1] * height
            val s = sampleAt(steps, px, py)
            // sampleAt gives roughly s = p - d, so 2p - s estimates p + d, where the landmark
            // lands; p = 100 and s = 94 give 106.
            out[i] = ((2 * px - s[0]) / width).toFloat()
            out[i + 1] = ((2 * py - s[1]) / height).toFloat()
            i += 2
        }
        return Faces.Face(f.id, out)
    }
}
