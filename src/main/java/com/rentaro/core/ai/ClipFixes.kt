package com.rentaro.core.ai

import com.rentaro.core.model.Beauty
import com.rentaro.core.model.CamPath
import com.rentaro.core.model.ChromaKey
import com.rentaro.core.model.ClipAi
import com.rentaro.core.model.ClipTransform
import com.rentaro.core.model.Cutout
import com.rentaro.core.model.Flicker
import com.rentaro.core.model.Keyframe
import com.rentaro.core.model.Kf
import com.rentaro.core.model.RelightRig
import java.util.WeakHashMap
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

object ClipFixes {

    class CamAt(val x: Double, val y: Double, val s: Double, val r: Double)

    private fun clamp(v: Double, a: Double, b: Double) = max(a, min(b, v))

    /** Interpolate camera path at src time (ms). */
    fun camAt(cam: CamPath?, srcMs: Double): CamAt? {
        if (cam == null || cam.t.isEmpty()) return null
        val t = cam.t
        /**
         * Before the first and after the last sample the end pose holds. A missing r reads as 0.
         */
        if (srcMs <= t[0]) return CamAt(cam.x[0], cam.y[0], cam.s[0], cam.r?.getOrElse(0) { 0.0 } ?: 0.0)
        val last = t.size - 1
        if (srcMs >= t[last]) return CamAt(cam.x[last], cam.y[last], cam.s[last], cam.r?.getOrElse(last) { 0.0 } ?: 0.0)
        var lo = 0; var hi = last
        while (hi - lo > 1) { val mid = (lo + hi) shr 1; if (t[mid] <= srcMs) lo = mid else hi = mid }
        /**
         * The floor of 1 ms avoids dividing by zero on duplicate timestamps. For example,
         * t=[0,100] at 25 ms gives f=0.25.
         */
        val f = (srcMs - t[lo]) / max(1L, t[hi] - t[lo]).toDouble()
        fun lerp(a: List<Double>?): Double { if (a == null) return 0.0; return a[lo] + (a[hi] - a[lo]) * f }
        return CamAt(lerp(cam.x), lerp(cam.y), lerp(cam.s), lerp(cam.r))
    }

    class CamPose(val dx: Double, val dy: Double, val scale: Double, val rot: Double,
                  /** l,t,r,b crop insets as fractions of the frame; null = full overlay. */
                  val box: DoubleArray?,
                  /** true when the pose comes from a crop. */
                  val fillOff: Boolean)

    /** Overlay pose for the frame at [srcMs]. Null when the path has no samples, or when a
     *  crop or lock has no source aspect to place it with. */
    fun camPose(cam: CamPath?, srcMs: Double, frameAspect: Double, tx: ClipTransform?, poseScale: Double, poseRot: Double): CamPose? {
        var c = camAt(cam, srcMs) ?: return null
        /**
         * This cannot fail, since camAt returned non-null only for a non-null path.
         */
        cam!!
        var box: DoubleArray? = null
        val tc = cam.crop; val ts = cam.src
        if (tc != null && ts != null) {
            // fs and fc are the share of the frame's width and height the source covers. For
            // example, a square source in a 16:9 frame gives fs=0.5625 and fc=1.
            val fs = if (ts >= frameAspect) 1.0 else ts / frameAspect
            val fc = if (ts >= frameAspect) frameAspect / ts else 1.0
            val ncX = min(1.0, tc / ts); val ncY = min(1.0, ts / tc)
            // The crop centre is clamped so the crop box stays inside the source.
            val tlx = min(1 - ncX / 2, max(ncX / 2, c.x))
            val tly = min(1 - ncY / 2, max(ncY / 2, c.y))
            val rcx = (tlx - 0.5) * fs + 0.5
            val rcy = (tly - 0.5) * fc + 0.5
            val cw = fs * ncX; val ch = fc * ncY
            // Zoom the crop box until it fills one frame axis, preserving aspect.
            val fit = min(1.0 / cw, 1.0 / ch)
            box = doubleArrayOf(rcx - cw / 2, rcy - ch / 2, 1 - (rcx + cw / 2), 1 - (rcy + ch / 2))
            // The offset is negated and in percent, moving the crop centre to the frame centre.
            c = CamAt(-(rcx - 0.5) * 100, -(rcy - 0.5) * 100, fit, 0.0)
        } else if (tc != null) return null // crop without src metadata: can't place it
        // Locked reference point stays fixed on screen; the camera zooms and drifts about it.
        val lock = cam.lock
        if (lock != null && ts != null) {
            val fs = if (ts >= frameAspect) 1.0 else ts / frameAspect
            val fc = if (ts >= frameAspect) frameAspect / ts else 1.0
            val fit = (if (lock.fit) lockFit(cam, frameAspect) else 1.0) * (if (lock.size) c.s else 1.0)
            val dx = (c.x - 0.5) * fs
            val dy = (c.y - 0.5) * fc
            // This offset keeps lock.ref at the same screen point while the source zooms by fit
            // about its path position.
            c = CamAt(100.0 * ((lock.ref[0] - 0.5) * fs - dx * fit) / fit, 100.0 * ((lock.ref[1] - 0.5) * fc - dy * fit) / fit, fit, 0.0)
        } else if (lock != null) return null // lock without src metadata: can't place it
        // Scale the offset, then rotate it and apply flips in frame units.
        val s = c.s * poseScale
        var dx = c.x * s; var dy = c.y * s
        val fx = if (tx?.flipX == true) -1.0 else 1.0
        val fy = if (tx?.flipY == true) -1.0 else 1.0
        if (poseRot != 0.0 || fx < 0 || fy < 0) {
            val ang = Math.PI * poseRot / 180
            // X is scaled by frameAspect so both axes share one unit before rotating, which keeps
            // rotation circular on a non-square frame. It is divided back afterwards.
            val ax = dx * frameAspect * fx; val ay = dy * fy
            dx = (ax * cos(ang) - ay * sin(ang)) / frameAspect
            dy = ax * sin(ang) + ay * cos(ang)
        }
        // A single mirrored axis reverses the rotation direction; two mirrored axes restore it.
        val r = c.r * (if ((fx < 0) != (fy < 0)) -1.0 else 1.0)
        return CamPose(dx, dy, c.s, r, box, cam.crop != null)
    }

    /**
     * Cover-fit for a locked pose. Grows the zoom from 1 (up to about 8) and then binary-searches
     * the smallest zoom for which the overlay covers the frame at every path sample while the
     * locked reference point stays in place. Cached per path and frame aspect.
     */
    private val fits = WeakHashMap<CamPath, HashMap<Int, Double>>()
    fun lockFit(c: CamPath, frameAspect: Double): Double {
        val cache = synchronized(fits) { fits.getOrPut(c) { HashMap() } }
        // The cache key is the aspect in thousandths, so 16/9 becomes 1778.
        val key = Analysis.jr(1000.0 * frameAspect).toInt()
        // The value is computed outside the lock, so two threads may compute the same result. The
        // result is the same either way.
        synchronized(cache) { cache[key] }?.let { return it }
        // Without src, fs and fc are 1, so the source is treated as filling the frame.
        val ts = c.src ?: frameAspect
        val fs = if (ts >= frameAspect) 1.0 else ts / frameAspect
        val fc = if (ts >= frameAspect) frameAspect / ts else 1.0
        val lock = c.lock!!
        fun covers(f: Double): Boolean {
            for (i in c.t.indices) {
                val scale = (if (lock.size) c.s[i] else 1.0) * f
                val dx = (lock.ref[0] - 0.5) * fs - (c.x[i] - 0.5) * scale * fs
                val dy = (lock.ref[1] - 0.5) * fc - (c.y[i] - 0.5) * scale * fc
                val cw = scale * fs; val ch = scale * fc
                // The comparisons are negated so that a NaN scale or offset counts as not
                // covering.
                if (!(cw >= 1 - 1e-6) || !(ch >= 1 - 1e-6)) return false
                if (!(abs(dx) <= (cw - 1) / 2 + 1e-6) || !(abs(dy) <= (ch - 1) / 2 + 1e-6)) return false
            }
            return true
        }
        var lo = 1.0; var hi = 1.0
        // Grows by 1.25 until it covers or passes 8, which is about 9.31 after ten steps. If
        // nothing covers, the search below converges on that upper value.
        while (!covers(hi) && hi < 8) hi *= 1.25
        // 24 halvings of a span of at most about 8.3 leave an error under 1e-6.
        repeat(24) { val mid = (lo + hi) / 2; if (covers(mid)) hi = mid else lo = mid }
        synchronized(cache) { cache[key] = hi }
        return hi
    }

    /**
     * A null or unknown level uses 800 ms.
     */
    private fun msOf(level: String?) = when (level) { "weak" -> 300.0; "strong" -> 2000.0; else -> 800.0 }

    /**
     * Per-cell flicker gains at [srcMs] from the mark grid: the sample nearest [srcMs] is compared
     * against its neighbours within the level's window — their median in "flash" mode, else a
     * Gaussian-weighted mean. Null when the flicker data has no grid.
     */
    fun flickerGains(f: Flicker?, srcMs: Double): DoubleArray? {
        f ?: return null
        val m = f.m ?: return null; val cols = f.cols ?: return null; val rows = f.rows ?: return null
        if (f.t.isEmpty()) return null
        val g = cols * rows
        val t = f.t
        var mid = t.size - 1
        var nearest = 0; var lo2 = 0
        // Finds the last sample at or before srcMs, or index 0 when every sample is later.
        while (lo2 < mid) { val m2 = (lo2 + mid + 1) shr 1; if (t[m2] <= srcMs) lo2 = m2 else mid = m2 - 1 }; nearest = lo2
        // Moves to the following sample when it is strictly closer. A tie keeps the earlier one.
        if (nearest + 1 < t.size && t[nearest + 1] - srcMs < srcMs - t[nearest]) nearest += 1
        val half = msOf(f.level)
        val idx = ArrayList<Int>()
        // The samples are expected to be sorted by time. Both scans stop at the first sample more
        // than half ms from the nearest one.
        var k = nearest; while (k >= 0 && t[nearest] - t[k] <= half) { idx.add(k); k-- }
        k = nearest + 1; while (k < t.size && t[k] - t[nearest] <= half) { idx.add(k); k++ }
        val out = DoubleArray(g)
        for (c in 0 until g) {
            // m is sample-major in thousandths: m[sample*g + cell].
            val tv = m[nearest * g + c] / 1000.0
            val ref: Double
            if (f.mode == "flash") {
                // With an even count this takes the upper median.
                val s = idx.map { m[it * g + c] }.sorted(); ref = s[s.size shr 1] / 1000.0
            } else {
                var num = 0.0; var den = 0.0
                // Sigma is half/2, so the window edge sits at 2 sigma.
                for (i in idx) { val u = (t[i] - t[nearest]) / (half / 2); val ww = exp(-0.5 * u * u); num += m[i * g + c] * ww; den += ww }
                ref = (num / den) / 1000.0
            }
            // Near-black cells keep gain 1 instead of a huge ratio. For example, ref 0.5 and tv
            // 0.4 give 1.25.
            out[c] = if (tv < 0.004) 1.0 else clamp(ref / tv, 0.6, 1.6)
        }
        return out
    }

    fun flickerGain(f: Flicker?, srcMs: Double): Double? {
        f ?: return null; val g = f.g ?: return null
        if (f.t.isEmpty()) return null
        return seriesAt(f.t, g, srcMs)
    }

    /** Linear series lookup. */
    fun seriesAt(t: List<Long>, v: List<Double>, ms: Double): Double {
        if (t.isEmpty()) return 0.0
        // v must hold at least as many entries as t.
        if (ms <= t[0]) return v[0]; if (ms >= t.last()) return v[t.size - 1]
        var lo = 0; var hi = t.size - 1
        while (hi - lo > 1) { val m = (lo + hi) shr 1; if (t[m] <= ms) lo = m else hi = m }
        val f = (ms - t[lo]) / max(1L, t[hi] - t[lo]).toDouble()
        return v[lo] + (v[hi] - v[lo]) * f
    }

    /**
     * Bake the gain grid into a w×h linear-light image. Each gain is halved, rounded to an
     * 8-bit sRGB value and converted back to linear (times 2), then the grid is upsampled with
     * a box-integrated Gaussian (σ=0.45 cells), clamping at the edges.
     */
    fun flickerImage(g: DoubleArray, cols: Int, rows: Int, w: Int, h: Int): FloatArray {
        val out = FloatArray(w * h)
        // Gains are halved so values up to 2 fit the 0..1 range, then quantized to 8 bits, so the
        // output matches what an 8-bit gain map would hold. Gains above 2 clip to 2.
        val lin = DoubleArray(g.size) { i ->
            srgbToLin(Analysis.jr(clamp(linToSrgb(g[i] / 2), 0.0, 1.0) * 255) / 255) * 2
        }
        for (y in 0 until h) {
            // Pixel centres map to grid coordinates. For example, with w=4 and cols=2, x=0 lands
            // at 0.25 and x=3 at 1.75.
            val gy = (y + 0.5) / h * rows
            for (x in 0 until w) {
                val gx = (x + 0.5) / w * cols
                var num = 0.0; var den = 0.0
                // The range runs one cell past each edge and the index below is clamped, so border
                // pixels average against copies of the edge cell rather than losing weight at the
                // frame border.
                for (j in -1..rows) {
                    val wy = boxGauss(gy, j.toDouble(), 0.45); if (wy < 1e-6) continue
                    for (i in -1..cols) {
                        val wx = boxGauss(gx, i.toDouble(), 0.45); if (wx < 1e-6) continue
                        num += lin[min(rows - 1, max(0, j)) * cols + min(cols - 1, max(0, i))] * wx * wy
                        den += wx * wy
                    }
                }
                out[y * w + x] = (num / den).toFloat()
            }
        }
        return out
    }

    /** Mass of a Gaussian (width [sigma]) centred at [x] that falls on the cell [a, a+1]. */
    private fun boxGauss(x: Double, a: Double, sigma: Double) =
        0.5 * (erf((x - a) / (sqrt(2.0) * sigma)) - erf((x - a - 1) / (sigma * sqrt(2.0))))

    private fun erf(x: Double): Double { // Abramowitz & Stegun 7.1.26
        val s = if (x < 0) -1.0 else 1.0; val ax = abs(x)
        val t = 1 / (1 + 0.3275911 * ax)
        val y = 1 - (((((1.061405429 * t - 1.453152027) * t) + 1.421413741) * t - 0.284496736) * t + 0.254829592) * t * exp(-ax * ax)
        return s * y
    }

    fun linToSrgb(v: Double) = if (v <= 0.0031308) v * 12.92 else 1.055 * Math.pow(v, 1 / 2.4) - 0.055
    fun srgbToLin(c: Double) = if (c <= 0.04045) c / 12.92 else Math.pow((c + 0.055) / 1.055, 2.4)

    // ── Keyer math ──
    class KeyParams(val co: DoubleArray, val shadow: Double, val shadowThr: Double, val edge: Double, val rx: Double, val ry: Double, val featherT: Double, val featherSlope: Double, val featherMix: Double, val spill: DoubleArray)

    private fun round4(v: Double) = Analysis.jr(v * 10000) / 10000

    fun keyParams(k: ChromaKey?, aspect: Double): KeyParams? {
        // An amount of 0.1 or less turns the key off. Only #RRGGBB colours are accepted.
        if (k == null || k.amt <= 0.1f) return null
        val hex = k.color
        if (!Regex("^#[0-9a-fA-F]{6}$").matches(hex)) return null
        val rr = hex.substring(1, 3).toInt(16) / 255.0
        val gg = hex.substring(3, 5).toInt(16) / 255.0
        val bb = hex.substring(5, 7).toInt(16) / 255.0
        val mean = (rr + gg + bb) / 3
        val cr = rr - mean; val cg = gg - mean; val cb = bb - mean
        // A grey key colour has no chroma direction. Dividing by 1 keeps the direction zero rather
        // than NaN.
        var l = hypot(hypot(cr, cg), cb); if (l == 0.0) l = 1.0
        val ur = cr / l; val ug = cg / l; val ub = cb / l
        // amt 80 or more gives 1, and amt 20 gives 0.5.
        val coLen = min(1.0, Math.sqrt(k.amt / 100.0 / 0.8))
        val vBase = 0.1 + coLen * 0.6
        val v = l / max(0.05, mean) * (1 - vBase)

        val shadow = k.shadow / 100.0
        val shadowThr = shadow.pow(0.7) * 0.5
        val sp = k.spill / 100.0 * 0.8
        val ds = doubleArrayOf(ur, ug, ub)
        // This is the row-major matrix I − sp·d·dᵀ, which removes a fraction sp of each colour's
        // component along the key direction.
        val spill = DoubleArray(9) { i -> val a = i / 3; val b = i % 3; round4(((if (a == b) 1.0 else 0.0) - sp * ds[a] * ds[b])) }

        val eN = k.edge / 100.0
        val rxBase = 0.014 * eN
        // Radii are divided by the longer side so they match in pixels on both axes.
        val rx = if (aspect >= 1) rxBase / aspect else rxBase
        val ry = if (aspect >= 1) rxBase else rxBase * aspect
        val t = 0.5 + eN / 3.0
        // rxBase*1080 is the radius in pixels at 1080 lines. Edge 100 gives a slope of about 4.02.
        val slope = 1.0 + rxBase * 1080.0 / 5.0
        val co = doubleArrayOf(round4((-ur + v / 3) / 0.04), round4((-ug + v / 3) / 0.04), round4((-ub + v / 3) / 0.04))
        // Saturates at edge ≈ 14.3.
        val mix = min(1.0, eN * 7.0)
        return KeyParams(co, shadow, shadowThr, eN, rx, ry, t, slope, mix, spill)
    }

    // Keyframe overrides, evaluated at the source-relative time `t` (ms).
    fun fixKeysSet(kf: Map<String, List<Keyframe>>?, prefix: String): Boolean {
        if (kf.isNullOrEmpty()) return false
        // True only when some series with the prefix holds a nonzero value. keyed needs only a
        // non-empty series.
        for ((k, a) in kf) if (k.startsWith(prefix) && a.any { it.v != 0f }) return true
        return false
    }
    private fun keyed(kf: Map<String, List<Keyframe>>?, prefix: String) =
        kf != null && kf.any { (k, a) -> k.startsWith(prefix) && a.isNotEmpty() }

    /** Chroma key with its keyed knobs evaluated at src-time `t` (ms). */
    fun chromaKeyAt(c: ChromaKey?, kf: Map<String, List<Keyframe>>?, t: Long): ChromaKey? {
        if (c == null || !keyed(kf, "ck_")) return c
        fun at(key: String, base: Float): Float {
            val a = kf?.get(key); if (a.isNullOrEmpty()) return base
            return Kf.at(a, t, base).coerceIn(0f, 100f)
        }
        return c.copy(amt = at("ck_amt", c.amt), edge = at("ck_edge", c.edge),
            spill = at("ck_spill", c.spill), shadow = at("ck_shadow", c.shadow))
    }

    /** Beauty with keyed Retouch knobs evaluated at src-time `t`, clamped to each item's range;
     *  unkeyed knobs pass through. */
    fun beautyAt(b: Beauty?, kf: Map<String, List<Keyframe>>?, t: Long): Beauty? {
        if (!keyed(kf, "bt_")) return b
        val all = (b?.all ?: emptyMap()).toMutableMap()
        for (item in com.rentaro.core.ai.Retouch.ALL_ITEMS) {
            val a = kf?.get("bt_${item.key}")
            if (!a.isNullOrEmpty()) all[item.key] = Kf.at(a, t, all[item.key] ?: 0f).coerceIn(item.min, item.max)
        }
        // Keyed knobs on a null Beauty start from a default Beauty.
        return (b ?: Beauty()).copy(all = all)
    }

    /** Relight rig with keyed global brightness and each light's keyed fields evaluated at
     *  src-time `t`, clamped to their ranges (x/y are stored 0..1 but keyed in percent).
     *  Rig unchanged when unkeyed. */
    fun relightAt(r: RelightRig?, kf: Map<String, List<Keyframe>>?, t: Long): RelightRig? {
        if (r == null || !keyed(kf, "rl_")) return r
        val bright = kf?.get("rl_bright")?.takeIf { it.isNotEmpty() }?.let { Kf.at(it, t, r.brightness).coerceIn(-100f, 100f) } ?: r.brightness
        val lights = r.lights.mapIndexed { i, light ->
            var l = light
            for (s in com.rentaro.core.ai.Relight.LIGHT_KF_KEYS) {
                // Lights are keyed by their list position. The base value is the unkeyed light's
                // field.
                val a = kf?.get("rl_${i}_$s")?.takeIf { it.isNotEmpty() } ?: continue
                l = when (s) {
                    "intensity" -> l.copy(intensity = Kf.at(a, t, light.intensity).coerceIn(0f, 100f))
                    "highlights" -> l.copy(highlights = Kf.at(a, t, light.highlights).coerceIn(0f, 100f))
                    "radius" -> l.copy(radius = Kf.at(a, t, light.radius).coerceIn(0f, 100f))
                    "distance" -> l.copy(distance = Kf.at(a, t, light.distance).coerceIn(0f, 100f))
                    "x" -> l.copy(x = Kf.at(a, t, light.x * 100f).coerceIn(-50f, 150f) / 100f)
                    "y" -> l.copy(y = Kf.at(a, t, light.y * 100f).coerceIn(-50f, 150f) / 100f)
                    else -> l
                }
            }
            l
        }
        return r.copy(brightness = bright, lights = lights)
    }

    /** Light removal re-index: drop the removed light's rl_{i}_* series and shift higher indices
     *  down so surviving lights keep their keys. null when nothing remains. */
    fun dropLightKeys(kf: Map<String, List<Keyframe>>?, removed: Int): Map<String, List<Keyframe>>? {
        if (!keyed(kf, "rl_")) return kf
        val out = LinkedHashMap<String, List<Keyframe>>()
        val re = Regex("^rl_(\\d+)_(.+)$")
        // This cannot fail, since keyed returned false for a null map.
        for ((k, v) in kf!!) {
            val m = re.find(k)
            if (m == null) { out[k] = v; continue }
            val i = m.groupValues[1].toInt()
            if (i == removed) continue
            // For example, with removed=1, rl_0_x stays, rl_1_x is dropped and rl_2_x becomes
            // rl_1_x. Key order is kept.
            out[if (i > removed) "rl_${i - 1}_${m.groupValues[2]}" else k] = v
        }
        return out.ifEmpty { null }
    }

    /** Cutout expand and feather in normalized units (8px expand steps on a 240px base),
     *  plus the reverse flag. */
    fun cutoutParams(c: Cutout): Triple<Double, Double, Boolean> {
        // Expand 16 gives 16/8/240 ≈ 0.0083, and feather 50 gives 0.01.
        val detR = c.expand / 8.0 / 240.0
        val featherN = c.feather / 100.0 * 0.02
        return Triple(detR, featherN, c.reverse)
    }

    /** Cutouts remembered per source and clip across a toggle. */
    private val keptCutouts = HashMap<String, Cutout>() // "src#clipId" → last layer snapshot

    fun flipCutout(cur: Cutout?, clipId: String, src: String?): Cutout? {
        // A null src shares the empty prefix.
        val key = "${src ?: ""}#$clipId"
        synchronized(keptCutouts) {
            // The returned value is the new state. A null cur yields the kept snapshot or a
            // default Cutout, and a non-null cur is stored and cleared. Entries are never removed.
            if (cur == null) return keptCutouts[key] ?: Cutout() // mask off → restore the snapshot
            keptCutouts[key] = cur                               // mask on → remember it
        }
        return null
    }

    // ── Apply `f` to the clip's AI settings (defaults when absent), normalized via orNull ──
    fun with(ai: ClipAi?, f: (ClipAi) -> ClipAi): ClipAi? = f(ai ?: ClipAi()).orNull()
}
