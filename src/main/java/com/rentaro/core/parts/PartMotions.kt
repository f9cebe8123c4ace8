/*
 * Turns an untrusted JSON map of per-part motion records into bounded, clamped PartMotion values,
 * evaluates them at an item-local time, and renders the result as CSS longhands. parse validates
 * each record, and of caches its result per raw map. poseAt merges the combo, loop, enter, exit,
 * keyframe and hide tracks into a PartPose. css then layers that pose onto the part's own
 * translate, scale, rotate, opacity, filter and clip-path through the compose helpers. frameKey
 * hashes every part's state at a time so callers can tell whether a frame changed. The only shared
 * mutable state is the parse cache, which is guarded by its own lock.
 */
package com.rentaro.core.parts

import com.rentaro.core.model.AnimPose
import com.rentaro.core.model.AnimRef
import com.rentaro.core.model.Anims
import com.rentaro.core.model.Curves
import com.rentaro.core.model.ItemAnimations
import com.rentaro.core.model.Keyframe
import com.rentaro.core.model.Kf
import com.rentaro.core.model.Reveal

import kotlin.math.abs
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToLong

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.doubleOrNull

/** Parsing, time model (poseAt/css) and frame key of per-part motions. */
object PartMotions {

    /**
     * parse reads only these names from "kf", and each needs an entry in KF_RANGE, because
     * getValue throws for a missing key.
     */
    val KF_PROPS = listOf("x", "y", "scale", "rot", "opacity")

    // Allowed [lo, hi] value range per keyframed property.
    private val KF_RANGE = mapOf(
        "x" to (-5000.0 to 5000.0), "y" to (-5000.0 to 5000.0),
        "scale" to (0.0 to 20.0), "rot" to (-3600.0 to 3600.0), "opacity" to (0.0 to 1.0),
    )

    /**
     * take is applied before invalid frames are filtered, so malformed entries among the first 24
     * still use up slots.
     */
    const val KF_MAX = 24        // per property
    /**
     * Only accepted motions count toward this limit; skipped keys do not, and the loop stops once
     * it is reached.
     */
    const val PART_MAX = 40      // parts per item

    // ── Part shape morphing ──
    private val PATH_D = Regex("^[MmLlHhVvCcSsQqTtAaZz0-9eE.,\\s+-]{1,6000}$")
    /**
     * Point lists may hold only digits, exponents, separators and signs, with no command letters,
     * and must be 3 to 4000 characters long.
     */
    private val POINTS = Regex("^[0-9eE.,\\s+-]{3,4000}$")
    /**
     * Exactly six hex digits are required, so the three-digit shorthand is rejected; parse
     * lowercases matches, so "#ABCDEF" becomes "#abcdef".
     */
    private val HEX = Regex("^#[0-9a-fA-F]{6}$")
    /**
     * These attributes are read from a nested "nums" object if one is present, otherwise from the
     * shape object itself.
     */
    val SHAPE_NUM_ATTRS = listOf(
        "x", "y", "width", "height", "cx", "cy", "r", "rx", "ry",
        "x1", "y1", "x2", "y2",
    )

    /**
     * Quoted numbers, booleans, null and non-finite values all give null, so callers fall back to
     * their defaults.
     */
    private fun num(v: JsonElement?): Double? {
        val p = v as? JsonPrimitive ?: return null
        if (p.isString) return null
        val d = p.doubleOrNull ?: return null
        return d.takeIf { it.isFinite() }
    }

    private fun obj(v: JsonElement?): JsonObject? = v as? JsonObject

    /**
     * Numbers are not coerced to text; only string primitives pass.
     */
    private fun str(v: JsonElement?): String? = (v as? JsonPrimitive)?.takeIf { it.isString }?.content

    /**
     * For example, clamp(7000.0, -5000.0, 5000.0) gives 5000.0.
     */
    private fun clamp(v: Double, a: Double, b: Double) = min(b, max(a, v))

    /**
     * Defensively validate a shape target. Returns null unless a well-formed
     * path, point list or numeric geometry attribute is present.
     */
    fun parseShape(raw: JsonElement?): PartShape? {
        val o = obj(raw) ?: return null
        var d: String? = null
        val dRaw = str(o["d"])
        if (dRaw != null) {
            val ds = dRaw.trim()
            // A path must begin with a moveto, and runs of whitespace collapse to a single space.
            if (ds.matches(PATH_D) && (ds.startsWith("M") || ds.startsWith("m")))
                d = ds.replace(Regex("\\s+"), " ")
        }
        var points: String? = null
        val ptRaw = str(o["points"])
        if (ptRaw != null) {
            val pt = ptRaw.trim()
            if (pt.matches(POINTS)) points = pt.replace(Regex("\\s+"), " ")
        }
        // When a "nums" object exists, any top-level geometry attributes are ignored entirely.
        val src = obj(o["nums"]) ?: o
        val nums = LinkedHashMap<String, Double>()
        for (k in SHAPE_NUM_ATTRS) {
            val n = num(src[k]) ?: continue
            // Magnitudes above 1e5 are dropped, and the rest are rounded to three decimals:
            // 12.34567 becomes jsRound(12345.67)/1000, which is 12.346.
            if (abs(n) <= 1e5) nums[k] = jsRound(n * 1000) / 1000.0
        }
        val at = parseTime(o["at"])
        // An "at" time alone does not make a shape; at least one geometry source must survive.
        if (d == null && points == null && nums.isEmpty()) return null
        return PartShape(d, points, nums, at)
    }

    /**
     * Used with containsMatchIn, the anchor makes this a prefix check, so a key must start with
     * one of the four tags.
     */
    private val KEY = Regex("^(t:|p:|e:|s:)")

    /**
     * Halves round toward positive infinity: 2.5 gives 3 and -2.5 gives -2.
     */
    private fun jsRound(v: Double): Long = floor(v + 0.5).toLong()

    /**
     * A missing or non-numeric value returns the default d unclamped; otherwise the value is
     * clamped and rounded, so 30 becomes 60 and 70000 becomes 60000.
     */
    private fun parseMillis(
        v: JsonElement?, d: Long, lo: Double = 60.0, hi: Double = 60_000.0,
    ): Long {
        val n = num(v) ?: return d
        return jsRound(clamp(n, lo, hi))
    }

    /**
     * Null means no explicit time, which lets poseAt tell that apart from 0; present values are
     * limited to 0..600000.
     */
    private fun parseTime(v: JsonElement?): Long? {
        val n = num(v) ?: return null
        return jsRound(clamp(n, 0.0, 600_000.0))
    }

    /** An easing curve: accept `[x1,y1,x2,y2]` or a sanitized curve string. */
    private fun ease(raw: JsonElement?): String? {
        // Both sizes are compared so that an array with a non-numeric member is rejected instead
        // of being compacted to four numbers.
        if (raw is JsonArray) {
            val pts = raw.mapNotNull { num(it) }
            if (pts.size != 4 || raw.size != 4) return null
            return Curves.encode(pts.toDoubleArray())
        }
        if (raw is JsonPrimitive && raw.isString) return Curves.sanitize(raw.content)
        return null
    }

    /** Raw map → validated part motions. Drops anything unrecognised; bounded
     *  by [PART_MAX] parts and [KF_MAX] keyframes per property. */
    fun parse(raw: JsonObject?): Map<String, PartMotion> {
        if (raw == null) return emptyMap()
        val out = LinkedHashMap<String, PartMotion>()
        // Parts are visited in the object's key order, so which parts survive the PART_MAX cut
        // depends on that order.
        for ((key, v) in raw) {
            if (out.size >= PART_MAX) break
            if (key.length > 240 || !KEY.containsMatchIn(key)) continue
            val o = obj(v) ?: continue
            // Returns the id together with the whole record, so each slot can also read its "ms"
            // and "at".
            fun ref(f: JsonElement?): Pair<String, JsonObject>? {
                val rec = obj(f) ?: return null
                val id = str(rec["id"]) ?: return null
                return id to rec
            }
            // A slot is kept only when Anims.name accepts the id for that kind; the enter duration
            // defaults to 500 ms.
            val i = ref(o["in"])?.takeIf { Anims.name("in", it.first) != null }
                ?.let { (id, r) -> PartAnim(id, parseMillis(r["ms"], 500), parseTime(r["at"])) }
            val oo = ref(o["out"])?.takeIf { Anims.name("out", it.first) != null }
                ?.let { (id, r) -> PartAnim(id, parseMillis(r["ms"], 400), parseTime(r["at"])) }
            val lp = ref(o["loop"])?.takeIf { Anims.name("loop", it.first) != null }
                ?.let { (id, r) ->
                    PartAnim(id, parseMillis(r["ms"], 1200L, lo = 200.0),
                        parseTime(r["at"]))
                }
            // ms stays null unless it is a positive number, and poseAt then stretches the combo to
            // the item's end; positive values are clamped to 200..60000, so 100 becomes 200.
            val combo = ref(o["combo"])
                ?.takeIf { Anims.name("combo", it.first) != null }
                ?.let { (id, r) ->
                    val ms = num(r["ms"])?.takeIf { it > 0 }
                        ?.let { parseMillis(r["ms"], 2000, lo = 200.0) }
                    PartCombo(id, ms, parseTime(r["at"]))
                }
            val kf = LinkedHashMap<String, List<Keyframe>>()
            val kfObj = obj(o["kf"])
            if (kfObj != null) for (prop in KF_PROPS) {
                val arr = kfObj[prop] as? JsonArray ?: continue
                val (lo, hi) = KF_RANGE.getValue(prop)
                // A non-object frame becomes an empty object, so it fails the "t" check and is
                // dropped.
                val pts = arr.take(KF_MAX).mapNotNull { f ->
                    val p = obj(f) ?: JsonObject(emptyMap())
                    val t = num(p["t"]) ?: return@mapNotNull null
                    val v2 = num(p["v"]) ?: return@mapNotNull null
                    // Out-of-range times are dropped rather than clamped, while values are clamped
                    // to the property range, so an opacity of 1.5 becomes 1.0.
                    if (t < 0 || t > 600_000) return@mapNotNull null
                    Keyframe(jsRound(t), clamp(v2, lo, hi).toFloat(), ease(p["e"]))
                }.sortedBy { it.t }
                // Keep strictly increasing times; later duplicates are dropped.
                val sorted = ArrayList<Keyframe>()
                // sortedBy is stable and times are rounded first, so among equal times the
                // earliest in input order survives: inputs at 100, 99.6 and 50 keep 50 and the
                // first 100.
                for (k in pts) {
                    if (sorted.isEmpty() || k.t > sorted.last().t) sorted.add(k)
                }
                // A property left with no frames is omitted, so poseAt falls back to its neutral
                // base.
                if (sorted.isNotEmpty()) kf[prop] = sorted
            }
            val hide = (o["hide"] as? JsonPrimitive)?.booleanOrNull == true
            val shape = parseShape(o["shape"])
            // Clamped to 0..50 and rounded to one decimal, so 12.345 becomes 12.3.
            val radius = num(o["radius"])?.let { jsRound(clamp(it, 0.0, 50.0) * 10) / 10.0 }
            val remove = (o["remove"] as? JsonPrimitive)?.booleanOrNull == true
            // A fragment without a leading svg tag is wrapped in a 100 by 100 viewBox svg before
            // sanitizing; if sanitizing fails, the insert is dropped.
            val insert = obj(o["insert"])?.let { rec ->
                val rawSvg = str(rec["svg"]) ?: return@let null
                val isSvg = Regex("^\\s*<svg[\\s>]", setOf(RegexOption.IGNORE_CASE))
                    .containsMatchIn(rawSvg)
                val src = if (isSvg) rawSvg else """<svg viewBox="0 0 100 100">$rawSvg</svg>"""
                val clean = SvgSafe.sanitize(src) ?: return@let null
                PartInsert(clean, parseTime(rec["at"]))
            }
            val color = str(o["color"])?.trim()?.takeIf { it.matches(HEX) }?.lowercase()
            val m = PartMotion(i, oo, lp, combo, kf, hide, shape, radius, remove, insert, color)
            // A record that comes out equal to the default PartMotion() is not stored.
            if (m != PartMotion()) out[key] = m
        }
        return out
    }

    /** Parsed motions per raw map, access-ordered and bounded to 64 entries. */
    private val parsed = object : LinkedHashMap<JsonObject, Map<String, PartMotion>>(16, 0.75f, true) {
        // The map is in access order, so a get moves an entry to the end; after a put takes the
        // size to 65, the least recently used entry is evicted.
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<JsonObject, Map<String, PartMotion>>?) =
            size > 64
    }

    fun of(raw: JsonObject?): Map<String, PartMotion> {
        if (raw == null || raw.isEmpty()) return emptyMap()
        // Entries are keyed by JsonObject equality, and the lock is not held during parse, so
        // concurrent misses may each parse and the later put wins.
        return synchronized(parsed) { parsed[raw] } ?: run {
            val fresh = parse(raw)
            synchronized(parsed) { parsed[raw] = fresh }
            fresh
        }
    }

    private fun single(a: ItemAnimations, t: Double, dur: Double) =
        Anims.poseAt(a, t, dur)

    /**
     * The pose of a part motion at item-local time `t`: combo, loop, enter,
     * exit, keyframes and hide merged in that order. [durationMs] anchors the
     * combo length and the exit when they have no explicit timing.
     */
    fun poseAt(m: PartMotion, t: Double, durationMs: Double): PartPose {
        // The loop starts where the enter ends: an enter at 200 ms lasting 500 ms starts the loop
        // at 700 ms, and with no enter it starts at 0.
        var pose = AnimPose.REST
        // The loop starts at its own `at`, else once the enter has finished.
        var start = 0.0
        m.inA?.let { start = ((it.at ?: 0L) + it.ms).toDouble() }
        m.combo?.let { c ->
            val start2 = (c.at ?: 0L).toDouble()
            // A combo without ms runs from its start to the item's end, at least 1 ms: a duration
            // of 3000 with at = 500 gives 2500.
            val ms = c.ms?.toDouble() ?: max(1.0, durationMs - start2)
            if (t >= start2) pose = pose.merge(single(
                ItemAnimations(null, null, null, AnimRef(c.id, max(ms.roundToLong(), 1L))),
                t - start2, 1e9,
            ))
        }
        // An explicit loop "at" overrides the start derived from the enter.
        m.loop?.let { lp ->
            lp.at?.let { start = it.toDouble() }
            if (t >= start) pose = pose.merge(single(
                ItemAnimations(null, null, AnimRef(lp.id, lp.ms)), t - start, 1e9,
            ))
        }
        // Timed enter, rebased to its start.
        m.inA?.let { inA ->
            val start2 = (inA.at ?: 0L).toDouble()
            // The enter applies only until at + ms, and time before its start is clamped to 0:
            // with at = 300, t = 100 samples 0, holding the first pose.
            if (t < inA.ms + start2) pose = pose.merge(
                single(ItemAnimations(AnimRef(inA.id, inA.ms)), max(0.0, t - start2), 1e9),
            )
        }
        // Timed exit, ending at its start plus its duration.
        m.outA?.let { outA ->
            val start2 = outA.at?.toDouble() ?: max(0.0, durationMs - outA.ms)
            // With no "at", the exit ends at the item's end: a duration of 3000 and ms 400 give a
            // start of 2600; absolute t is passed, with start2 + ms as the end.
            if (t > start2) pose = pose.merge(
                single(ItemAnimations(null, AnimRef(outA.id, outA.ms)), t, start2 + outA.ms),
            )
        }
        // Keyframed scale/rot/opacity go into the pose; x/y become the part offset.
        val kf = m.kf
        // Properties without keyframes fall back to neutral values: scale 1, rot 0 and opacity 1.
        if (kf.isNotEmpty()) pose = pose.merge(AnimPose(
            scale = sampleKeyframes(kf["scale"], t, 1.0),
            rot = sampleKeyframes(kf["rot"], t, 0.0),
            opacity = sampleKeyframes(kf["opacity"], t, 1.0),
        ))
        // Timed hide: merged last so it overrides everything above.
        if (m.hide) pose = pose.merge(AnimPose(opacity = 0.0))
        // x and y are returned beside the pose as the part offset, not merged into it.
        return PartPose(pose, sampleKeyframes(kf["x"], t, 0.0), sampleKeyframes(kf["y"], t, 0.0))
    }

    /**
     * t is rounded to whole milliseconds to match the integer keyframe times.
     */
    private fun sampleKeyframes(list: List<Keyframe>?, t: Double, base: Double): Double =
        if (list.isNullOrEmpty()) base else Kf.at(list, jsRound(t), base.toFloat()).toDouble()

    /** Split a CSS transform/scale string on top-level whitespace, respecting
     *  parentheses: `"rotate(10deg) skewX(5deg) 1.2"` →
     *  `["rotate(10deg)", "skewX(5deg)", "1.2"]`. */
    fun splitTop(s: String): List<String> {
        // Only the space character splits, and ")" never takes the depth below 0; repeated spaces
        // produce no empty tokens, so "a(b c)  d" gives ["a(b c)", "d"].
        val out = ArrayList<String>()
        var cur = StringBuilder()
        var depth = 0
        for (ch in s.trim()) {
            if (ch == '(') depth++
            else if (ch == ')') depth = max(0, depth - 1)
            if (ch == ' ' && depth == 0) {
                if (cur.isNotEmpty()) out.add(cur.toString())
                cur = StringBuilder()
            } else cur.append(ch)
        }
        if (cur.isNotEmpty()) out.add(cur.toString())
        return out
    }

    /** Round to two decimals. */
    private fun round2(v: Double) = jsRound(v * 100) / 100.0

    /** Format a number the way JS interpolation would: an integral double
     *  renders without a trailing `.0`. */
    fun js(v: Double): String = if (v == floor(v) && abs(v) < 1e15) v.toLong().toString() else v.toString()

    /** Compose the pose translate onto the part's own translate token-wise. */
    fun composeTranslate(base: String, px: Pair<Double, Double>, pct: Pair<Double, Double>): String {
        // An empty or "none" base contributes no tokens, and only the first two tokens are used,
        // one per axis.
        val parts = if (base.isNotEmpty() && base != "none") splitTop(base) else emptyList()
        return composeTranslateAxis(parts.getOrNull(0), px.first, pct.first) + " " +
            composeTranslateAxis(parts.getOrNull(1), px.second, pct.second)
    }

    /**
     * Zero-valued tokens such as "0", "-0.0px" or "0%" are discarded so that they do not pad a
     * calc.
     */
    private val ZERO = Regex("^-?0(\\.0+)?(px|%)?$")

    private fun composeTranslateAxis(
        base: String?, delta: Double, dp: Double,
    ): String {
        val baseKept = base?.takeUnless { it.matches(ZERO) }
        // Example: base "10px", delta 5 and dp -20 give "calc(10px + 5px - 20%)"; with every term
        // empty the result is "0px", and a single term is returned bare.
        val pixDelta = if (delta == 0.0) null else "${js(round2(delta))}px"
        val pctDelta = if (dp != 0.0) "${js(round2(dp))}%" else null
        val terms = listOfNotNull(baseKept, pixDelta, pctDelta)
        if (terms.isEmpty()) return "0px"
        if (terms.size == 1) return terms[0]
        return "calc(${terms.joinToString(" + ").replace("+ -", "- ")})"
    }

    /** Compose `sx`/`sy` into the part's own scale string. Equal x/y → a
     *  single term `N`; else `"sx sy"`. */
    fun composeScale(base: String, sx: Double, sy: Double): String {
        // Percentages are divided by 100, and unparseable tokens become NaN, which later falls
        // back to 1 for x or to x's value for y.
        val parts = if (base.isNotEmpty() && base != "none") splitTop(base).map { t ->
            if (t.endsWith("%")) t.removeSuffix("%").toDoubleOrNull()?.div(100)
                ?: Double.NaN else t.toDoubleOrNull() ?: Double.NaN
        } else emptyList()
        val bx = parts.getOrNull(0)?.correctFinite() ?: 1.0
        // A single-token base applies to both axes: base "2" with sx 1.5 and sy 1 gives "3 2".
        val by = parts.getOrNull(1)?.takeIf { it.isFinite() } ?: bx
        // round2 of the value times 1000, divided by 1000, rounds to five decimals: 1.234567
        // becomes 1.23457.
        val nx = round2(bx * sx * 1000) / 1000.0
        val ny = round2(by * sy * 1000) / 1000.0
        return if (nx == ny) js(nx) else "${js(nx)} ${js(ny)}"
    }

    private fun Double.correctFinite() = takeIf { it.isFinite() } ?: 1.0

    /** Compose a pose roll onto the part's own rotate (plain `deg` values
     *  only). A pure tilt on an unrotated part becomes an axis-angle rotate
     *  about the dominant axis. */
    fun composeRotate(base: String, deg: Double, rx: Double, ry: Double): String {
        // Only a plain "Ndeg" base is read; any other rotate form counts as 0 and is replaced.
        val baseDeg = if (base.isNotEmpty() && base != "none" && base.trim().matches(
                Regex("^-?[\\d.]+deg$"))
        ) base.trim().removeSuffix("deg").toDouble() else 0.0
        // A pure tilt keeps only its larger component, with y winning ties: rx 10 and ry -25 give
        // "0 1 0 -25deg".
        if (deg == 0.0 && (rx != 0.0 || ry != 0.0) && baseDeg == 0.0) {
            return if (abs(ry) >= abs(rx)) "0 1 0 ${js(round2(ry))}deg"
            else "1 0 0 ${js(round2(rx))}deg"
        }
        // Otherwise the tilt is ignored and the roll is added: base "30deg" plus 15 gives "45deg".
        return "${js(round2(baseDeg + deg))}deg"
    }

    /** Compose a pose and the item offset into the part's own CSS longhands;
     *  `u` scales the pixel amounts of the filters. */
    fun css(pose: AnimPose, off: Pair<Double, Double>, own: PartCss, u: Double): PartCss {
        // With no offset and no pose shift, the part's own translate string passes through
        // untouched.
        val stay = off.first == 0.0 && off.second == 0.0 && pose.dx == 0.0 && pose.dy == 0.0
        val translate = if (stay) own.translate else
            composeTranslate(own.translate, off, Pair(pose.dx, pose.dy))
        val scaleX = pose.scale * pose.sx
        val scaleY = pose.scale * pose.sy
        val onScale = scaleX == 1.0 && scaleY == 1.0
        val scale = if (onScale) own.scale else composeScale(own.scale, scaleX, scaleY)
        val useRot = pose.rot != 0.0 || pose.rx != 0.0 || pose.ry != 0.0
        val rotate = if (useRot) composeRotate(own.rotate, pose.rot, pose.rx, pose.ry)
        else own.rotate
        // An empty or unparseable own opacity counts as 1.
        val baseOp = own.opacity.takeIf { it.isNotEmpty() }?.toDoubleOrNull() ?: 1.0
        // A pose opacity of 1 keeps the own string; otherwise the value is the clamped product, so
        // own "0.8" with pose 0.5 gives "0.4".
        val opacity = if (pose.opacity == 1.0) own.opacity
        else js(round2(clamp(baseOp * pose.opacity, 0.0, 1.0) * 1000) / 1000.0)
        val fx = ArrayList<String>()
        // Three pose fields are weighted 1, 0.5 and 0.08: blur 0, bx 2 and pix 10 give 1.8, which
        // u then scales into pixels.
        val blur = pose.blur + pose.bx * 0.5 + pose.pix * 0.08
        if (blur > 0.05) fx.add("blur(${js(round2(blur * u))}px)")
        if (abs(pose.bright - 1) > 0.002) fx.add("brightness(${js(round2(pose.bright * 1000) / 1000.0)})")
        if (abs(pose.hue) > 0.5) fx.add("hue-rotate(${js(round2(pose.hue))}deg)")
        // The split becomes two opposite drop shadows offset by split * u / 2, so split 4 with u 1
        // gives 2px and -2px.
        if (abs(pose.split) > 0.3) {
            val s = round2(pose.split * u * 0.5)
            fx.add("drop-shadow(${js(s)}px 0 0 rgba(255,0,60,0.7)) drop-shadow(${js(-s)}px 0 0 rgba(0,220,255,0.7))")
        }
        val base = if (own.filter.isNotEmpty() && own.filter != "none") own.filter else ""
        // Effects are appended after the own filter; with no effects, the own string is returned
        // as is, even "none".
        val filter = if (fx.isNotEmpty()) "$base ${fx.joinToString(" ")}".trim() else own.filter
        // A pose clip replaces the part's own clip-path.
        val clipPath = pose.clip?.let { clipCss(it) } ?: own.clipPath
        return PartCss(translate, scale, rotate, opacity, filter, clipPath)
    }

    /** Whether a pose carries a rotation, scale or translation. */
    fun moves(p: AnimPose): Boolean =
        p.rot != 0.0 || p.rx != 0.0 || p.ry != 0.0 || p.scale != 1.0 ||
            p.sx != 1.0 || p.sy != 1.0 || p.dx != 0.0 || p.dy != 0.0

    /** CSS clip-path for a [Reveal]: `circle(R% at 50% 50%)` or `inset(t r b l)`. */
    fun clipCss(r: Reveal): String = when (val c = r.circle) {
        // Zero sides print as a bare "0"; others print as percentages to three decimals, so
        // 12.34567 gives "12.346%".
        null -> {
            val n = { x: Double ->
                if (x == 0.0) "0" else "${js(jsRound(x * 1000) / 1000.0)}%"
            }
            "inset(${n(r.t)} ${n(r.r)} ${n(r.b)} ${n(r.l)})"
        }
        else -> "circle(${js(jsRound(c * 1000) / 1000.0)}% at 50% 50%)"
    }

    /** Hash of every part's state at time `t` (pose, shape and insert
     *  activity, motion). 0 for no parts, never 0 otherwise. */
    fun frameKey(motion: Map<String, PartMotion>, t: Double, durationMs: Double): Long {
        // 0 is reserved to mean no parts.
        if (motion.isEmpty()) return 0L
        // Each value is xored in and then multiplied in unsigned 64-bit arithmetic, wrapping on
        // overflow; the result depends on the map's iteration order.
        var h = 1469598103934665603UL
        fun mix(x: Long) { h = (h xor x.toULong()) * 0x100000001b3UL }
        for ((key, m) in motion) {
            val k = poseAt(m, t, durationMs)
            mix(key.hashCode().toLong())
            mix(k.hashCode().toLong())
            // Separate constants for shape and insert activity make their before and after states
            // hash differently.
            m.shape?.let { mix(if (t >= (it.at ?: 0L)) 1L else 2L) }
            m.insert?.let { mix(if (t >= (it.at ?: 0L)) 3L else 4L) }
            mix(m.hashCode().toLong())
        }
        // A zero hash is remapped to 1, so a non-empty map never collides with the empty case.
        return if (h == 0UL) 1L else h.toLong()
    }
}
