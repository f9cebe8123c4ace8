package com.rentaro.render.captions.looks.kit.plan

import com.rentaro.render.captions.looks.contract.CleanWord
import com.rentaro.render.captions.looks.kit.Figure
import com.rentaro.render.captions.looks.kit.bare
import com.rentaro.render.captions.looks.kit.findFigures
import com.rentaro.render.captions.looks.kit.looksHinglish
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener
import kotlin.math.abs
import kotlin.math.floor

// The plan checker. It turns whatever the model returned into values the
// renderer can trust, using the words of this scene:
//   * a big or bar must echo a real run of words near its `at`;
//   * a word id has at most one owner beat;
//   * an icon is from the set;
//   * a photo index is within this request's photos.
// Anything that cannot be checked is dropped. Worst case: no plan.
//
//   * [checkPlan]      — accepts both a `{version,beats:{…}}` checked plan
//                        (re-anchored against these words) and a raw
//                        `{v,beats:[…]}` plan.
//   * [TAMARIND_PLAN]  — the `PlanChecker` wrapping [checkPlan].
//   * [beatsIn]        — aim a plan at one chunk's words.

private const val BAR_NEAR = 8  // max distance, in words, between a bar's start and its big's start
private const val MAX_BAR = 6   // most words a bar may echo
private const val MAX_BIG = 4   // most words a big may echo
private const val SLACK = 2     // how far `at` may be off the echoed words

/** [PlanChecker] impl for the kit's pipeline — wraps [checkPlan] with no photo limit. */
val TAMARIND_PLAN: PlanChecker<CheckedPlan> = object : PlanChecker<CheckedPlan> {
    override val version = 1
    override fun check(raw: Any?, words: List<CleanWord>): CheckedPlan? = checkPlan(raw, words, Int.MAX_VALUE)
}

/** `JSONObject`/`JSONArray`/`Map`/`List`/typed plan node → plain maps and lists
 *  with every number as a [Double], so one check path takes every caller's input. */
@Suppress("UNCHECKED_CAST")
private fun tree(v: Any?): Any? = when (v) {
    // JSONObject.NULL becomes null, so an explicit null reads the same as a missing key.
    null, JSONObject.NULL -> null
    is String, is Boolean -> v  // a Boolean is not a Number in Java either
    is Number -> v.toDouble()
    is JSONObject -> v.keys().asSequence().associate { it to tree(v.opt(it)) }
    is JSONArray -> (0 until v.length()).map { tree(v.opt(it)) }
    is Map<*, *> -> v.entries.associate { it.key.toString() to tree(it.value) }
    is Iterable<*> -> v.map { tree(it) }
    is Array<*> -> v.map { tree(it) }
    // Typed plan nodes → a plain tree. A typed node not listed here falls
    // through as itself and fails the checks.
    is WordPointer -> mapOf("at" to v.at.toDouble(), "words" to v.words)
    is RawBeatPhoto -> mapOf("n" to v.n.toDouble(), "place" to v.place)
    is RawBeat -> mapOf("big" to tree(v.big), "icon" to v.icon, "photo" to tree(v.photo), "bar" to tree(v.bar))
    is RawPlan -> mapOf("v" to v.v.toDouble(), "beats" to v.beats.map { tree(it) })
    is Figure -> mapOf(
        "kind" to v.kind, "value" to v.value, "currency" to v.currency, "unit" to v.unit,
        "ids" to v.ids, "from" to v.from.toDouble(), "to" to v.to.toDouble(), "spoken" to v.spoken,
    )
    is PlanBeatPhoto -> mapOf("index" to v.index.toDouble(), "place" to v.place)
    is PlanBeat -> mapOf(
        "bigIds" to v.bigIds, "figure" to tree(v.figure), "icon" to v.icon,
        "photo" to tree(v.photo), "barIds" to v.barIds,
    )
    is CheckedPlan -> mapOf(
        "version" to v.version.toDouble(),
        "beats" to v.beats.mapValues { (_, b) -> tree(b) },
        "asked" to v.asked.toDouble(), "dropped" to v.dropped.toDouble(),
    )
    else -> v // any other value is kept as is
}

/** A whole-number [Double] → [Int]; anything else is null. */
private fun intOf(v: Any?): Int? {
    val d = v as? Double ?: return null
    // 2.5, NaN and infinities give null.
    if (!d.isFinite() || d != floor(d)) return null
    // Whole numbers outside Int, such as 3e9, give null instead of being clamped by toInt.
    if (d > Int.MAX_VALUE || d < Int.MIN_VALUE) return null
    return d.toInt()
}

private fun strList(v: Any?): List<String>? {
    val l = v as? List<*> ?: return null
    if (!l.all { it is String }) return null
    @Suppress("UNCHECKED_CAST") return l as List<String>
}

// Words are compared in one normal form: split on any whitespace, Devanagari
// digits mapped to ASCII, then bared; empty tokens are dropped.
private val SPACES = Regex("[\\s\\u00a0\\u1680\\u2000-\\u200a\\u2028\\u2029\\u202f\\u205f\\u3000\\ufeff]+")
/**
 * Each Devanagari digit maps to its position in the ten-digit string, which gives its ASCII digit.
 */
private val DEVA_DIGIT = Regex("[\u0966-\u096f]")

/** The model's `{at, words}` → the first and last index of the matching word
 *  run, or null. The echoed words must match exactly; `at` may be off by up to
 *  [SLACK] words either way, nearer offsets first. */
private fun locate(p: Any?, norm: List<String>, max: Int): IntArray? {
    val o = p as? Map<*, *> ?: return null
    @Suppress("UNCHECKED_CAST") val m = o as Map<String, Any?>
    val at = intOf(m["at"]) ?: return null
    val spoken = m["words"] as? String ?: return null
    val echoed = tokens(spoken)
    if (echoed.isEmpty() || echoed.size > max) return null
    // Offsets are tried nearest first and behind before ahead, so at=10 tries 10, 9, 11, 8, 12 and
    // the first exact match wins.
    for (d in 0..SLACK) {
        val i = at - d
        if (echoed.matchAt(norm, i)) return intArrayOf(i, i + echoed.size - 1)
        if (d > 0 && echoed.matchAt(norm, at + d)) return intArrayOf(at + d, at + d + echoed.size - 1)
    }
    return null
}

/** The tokens of a phrase in the checker's normal form. */
private fun tokens(s: String): List<String> =
    SPACES.split(s)
        .map { t ->
            bare(t.replace(DEVA_DIGIT) { m ->
                "\u0966\u0967\u0968\u0969\u096a\u096b\u096c\u096d\u096e\u096f".indexOf(m.value).toString()
            })
        }
        .filter { it.isNotEmpty() }

/**
 * The bounds test keeps a negative start or a run past the end from indexing out of range.
 */
private fun List<String>.matchAt(norm: List<String>, i: Int) =
    i >= 0 && size + i <= norm.size && withIndex().all { (k, t) -> norm[i + k] == t }

private fun checkBeat(
    b: Any?, words: List<CleanWord>, norm: List<String>, photoCount: Int, hinglish: Boolean,
): PlanBeat? {
    val o = b as? Map<*, *> ?: return null
    @Suppress("UNCHECKED_CAST") val m = o as Map<String, Any?>
    val bigLoc = locate(m["big"], norm, MAX_BIG) ?: return null
    // subList's end is exclusive, hence the +1 on the last index.
    val bigPhrase = words.subList(bigLoc[0], bigLoc[1] + 1)
    // Only a single figure that starts at the big's first word is kept.
    val figure = findFigures(bigPhrase, hinglish).singleOrNull()
        ?.takeIf { it.from == 0 }

    val icon = (m["icon"] as? String)?.takeIf { it in PLAN_ICONS }
    val photo = (m["photo"] as? Map<*, *>)?.let {
        @Suppress("UNCHECKED_CAST") it as Map<String, Any?>
        // With the default photoCount of 0 no photo survives. TAMARIND_PLAN passes Int.MAX_VALUE,
        // so any n of zero or more passes.
        intOf(it["n"])?.takeIf { n -> n in 0 until photoCount }?.let { n ->
            PlanBeatPhoto(n, (it["place"] as? String)?.takeIf { p -> p in PHOTO_PLACES } ?: "right")
        }
    }
    val barLoc = locate(m["bar"], norm, MAX_BAR)
    // A bar that is found but starts more than BAR_NEAR words from the big is dropped while the
    // beat survives. With the big at 20, a bar at 28 is kept and one at 29 is not.
    val bar = if (barLoc != null && abs(barLoc[0] - bigLoc[0]) <= BAR_NEAR)
        words.subList(barLoc[0], barLoc[1] + 1).map { it.id } else null
    return PlanBeat(
        bigPhrase.map { it.id }, figure, icon, photo, bar,
    )
}

/**
 * Turn the model's words into a checked plan, or null (no plan). Accepts
 * BOTH shapes: a checked `{version:1, beats:{key→obj}, asked, dropped}`
 * (re-anchored against these `words`, dropping anything unrecoverable) and a
 * raw `{v:1, beats:[…]}` (every beat located by transcript position).
 * A String is parsed as JSON first; any failure gives null.
 */
fun checkPlan(raw: Any?, words: List<CleanWord>, photoCount: Int = 0): CheckedPlan? =
    try {
        val o = tree(if (raw is String) JSONTokener(raw).nextValue() else raw) as? Map<*, *>
            ?: return null
        @Suppress("UNCHECKED_CAST") val planMap = o as Map<String, Any?>
        val beats = planMap["beats"]
        when {
            // Numbers come out of [tree] as Double, so the version is compared with 1.0. A boxed
            // Int 1 would never equal it.
            planMap["version"] == 1.0 && beats is Map<*, *> ->
                @Suppress("UNCHECKED_CAST") recheck(planMap, beats as Map<String, Any?>, words, photoCount)
            planMap["v"] == 1.0 && beats is List<*> -> {
                val hinglish = looksHinglish(words.map { it.text })
                // A word whose text splits into several tokens is joined with a space, so it never
                // equals a single echoed token, which holds no space.
                val norm = words.map { tokens(it.text).joinToString(" ") }
                val beatsById = LinkedHashMap<String, PlanBeat>()
                val usedIds = HashSet<String>()
                var dropped = 0
                beats.forEach { b ->
                    val beat = checkBeat(b, words, norm, photoCount, hinglish)
                    // The first beat in list order to claim a word keeps it. A later beat sharing
                    // any big word is dropped and counted.
                    if (beat != null && beat.bigIds.none { it in usedIds }) {
                        // Beats are keyed by their first big id, which is what [beatsIn] looks up
                        // by chunk word id.
                        usedIds.addAll(beat.bigIds); beatsById[beat.bigIds[0]] = beat
                    } else dropped++
                }
                // A plan with no surviving beat is null, never an empty plan.
                if (beatsById.isEmpty()) null
                else CheckedPlan(1, beatsById, beats.size, dropped)
            }
            else -> null
        }
    } catch (e: Exception) {
        // Malformed JSON, a bad cast or any other exception in checking gives no plan rather than
        // a partial one.
        null
    }

private fun figureOf(v: Any?): Figure? {
    val o = v as? Map<*, *> ?: return null
    @Suppress("UNCHECKED_CAST") val m = o as Map<String, Any?>
    val kind = m["kind"] as? String ?: return null
    val value = m["value"] as? Double ?: return null
    return Figure(
        kind, value, m["currency"] as? String, m["unit"] as? String,
        strList(m["ids"]) ?: emptyList(), intOf(m["from"]) ?: 0, intOf(m["to"]) ?: 0,
        m["spoken"] == true,
    )
}

/** Recheck a checked plan: big ids must be real consecutive words; icons must
 *  be in the set; photo indices must be in range; bar ids must be real words. */
private fun recheck(
    plan: Map<String, Any?>, planBeats: Map<String, Any?>,
    words: List<CleanWord>, photoCount: Int,
): CheckedPlan? {
    val n = words.size
    val index = HashMap<String, Int>(n shl 1)
    // If ids repeat, the last index wins.
    words.forEachIndexed { i, w -> index[w.id] = i }
    val beats = LinkedHashMap<String, PlanBeat>()
    val usedIds = HashSet<String>()
    var dropped = 0
    for ((key, bv) in planBeats) {
        val b = bv as? Map<*, *>
        @Suppress("UNCHECKED_CAST") val bm = b as? Map<String, Any?>
        val bigIds = bm?.get("bigIds") as? List<*> ?: emptyList<Any>()
        val pos = bigIds.map { (it as? String)?.let(index::get) }
        // Every id must be known and sit one word after the previous one. Positions 4, 5, 6 pass,
        // while 4, 6 or an unknown id drop the beat.
        val consecutive = pos.isNotEmpty() && pos.indices.all { i ->
            pos[i] != null && (i == 0 || pos[i] == pos[i - 1]!! + 1)
        }
        if (!consecutive || bm == null) { dropped++; continue }
        val big = bigIds.map { it as String }
        if (big.any { it in usedIds }) { dropped++; continue }
        usedIds.addAll(big)
        val icon = (bm["icon"] as? String)?.takeIf { it.isNotEmpty() && it in PLAN_ICONS }
        val photo = (bm["photo"] as? Map<*, *>)?.let {
            @Suppress("UNCHECKED_CAST") it as Map<String, Any?>
            val idx = it["index"] as? Double ?: return@let null
            if (idx >= 0 && idx < photoCount)
                PlanBeatPhoto(idx.toInt(), (it["place"] as? String)?.takeIf { p -> p in PHOTO_PLACES } ?: "right") else null
        }
        val figure = figureOf(bm["figure"])
        // The bar is all or nothing: one unknown id clears the whole bar but keeps the beat. An
        // empty list passes.
        val barIds = (bm["barIds"] as? List<*>)
            ?.takeIf { l -> l.all { it is String && it in index } }
            ?.map { it as String }
        beats[key] = PlanBeat(big, figure, icon, photo, barIds)
    }
    val asked = intOf(plan["asked"]) ?: 0
    // Earlier drops are carried forward and this pass's drops are added to them.
    val droppedTotal = (intOf(plan["dropped"]) ?: 0) + dropped
    return if (beats.isEmpty()) null else CheckedPlan(1, beats, asked, droppedTotal)
}

/** The plan beats whose words all sit in [ids] (one chunk), in order. */
fun beatsIn(plan: CheckedPlan?, ids: List<String>): List<PlanBeat> {
    if (plan == null) return emptyList()
    val inChunk = ids.toHashSet()
    // Walking [ids] gives chunk order. A beat whose big words run past the chunk is left out here.
    return ids.mapNotNull { id -> plan.beats[id]?.takeIf { it.bigIds.all(inChunk::contains) } }
}
