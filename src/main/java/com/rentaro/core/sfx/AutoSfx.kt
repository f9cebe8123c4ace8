/*
 * Picks automatic sound effects for a timed transcript. design scores words as candidate moments
 * from emphasis, pauses at segment starts and cues from SoundCues, and in viral style it also adds
 * moments from ViralSounds. canPlace then filters these moments by spacing, class-gap and density
 * rules. Each kept moment gets a sound from a role shelf, built from the bundled role map or
 * ViralSounds.SHELF, while recent repeats and overused ids are avoided. The result is a list of
 * Sfx instances sorted by time. The intensity tier t picks one column from every three-element
 * tuning array.
 */
package com.rentaro.core.sfx

import com.rentaro.core.model.Sfx
import com.rentaro.core.model.SfxInstance
import java.math.BigDecimal
import java.math.RoundingMode
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sign
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.double
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonPrimitive

/**
 * Holds no mutable state of its own apart from the lazily read ROLE_MAP, so each design call works
 * only on its arguments.
 */
object AutoSfx {

    /**
     * Each pair is a style key and its display label; design treats any key not listed here as
     * "auto".
     */
    val STYLES: List<Pair<String, String>> = listOf(
        "auto" to "Auto",
        "digital" to "Clean",
        "organic" to "Calm",
        "cinematic" to "Cinematic",
        "documentary-dark" to "Dark",
        "playful" to "Playful",
        "viral" to "Viral",
    )

    /**
     * Each array here has one column per tier t: 0, 1 for "medium" and 2 for "heavy". For example,
     * at t=1 a ranked moment needs a score of at least 2.0 in the main pass.
     */
    private val THRESHOLD = doubleArrayOf(2.8, 2.0, 1.5)
    /**
     * Per-minute targets for the top-up pass; for 2 minutes at t=0, floor is round(2.0*2)=4 and
     * cap is round(4.0*2)=8.
     */
    private val FLOOR_PER_MIN = doubleArrayOf(2.0, 4.0, 7.0)
    private val FLOOR_MIN_SCORE = doubleArrayOf(1.5, 1.0, 0.6)
    private val CAP_PER_MIN = doubleArrayOf(4.0, 8.0, 12.0)
    /**
     * Minimum milliseconds between any two chosen moments, whatever their class.
     */
    private val ANY_GAP = longArrayOf(600, 400, 250)
    /**
     * Minimum milliseconds between two chosen moments of the same class; in viral style, signature
     * and impact use the VIRAL_* gaps instead.
     */
    private val CLASS_GAP = mapOf(
        "transition" to longArrayOf(6000, 2500, 1200),
        "accent" to longArrayOf(3000, 1000, 250),
        "impact" to longArrayOf(20000, 8000, 4000),
        "riser" to longArrayOf(30000, 15000, 8000),
        "tonal" to longArrayOf(10000, 5000, 3000),
        "signature" to longArrayOf(60000, 30000, 15000),
    )
    /**
     * Most moments allowed in the 10 s before, and separately the 10 s after, a new moment,
     * counting the new one.
     */
    private val LOCAL_CAP = intArrayOf(2, 3, 5)
    /**
     * A sound id is not reused within this many milliseconds unless no pooled sound passes ok.
     */
    private val REPEAT_MS = longArrayOf(30000, 20000, 10000)
    /**
     * Once four sounds are placed, an id whose share of placements would exceed this fraction is
     * passed over.
     */
    private val MAX_SHARE = doubleArrayOf(0.4, 0.3, 0.25)
    /**
     * Serves both as the pause that counts as a full break and as the distance kept from the times
     * in Options.avoidMs.
     */
    const val HAND_GAP_MS = 1200L

    private const val LIST_RUN_MS = 20000L
    private const val MONEY_GAP_MS = 20000L

    // ---------------------------------------------------------------- viral
    private val VIRAL_THRESHOLD = doubleArrayOf(2.0, 1.5, 1.0)
    private val VIRAL_FLOOR_PER_MIN = doubleArrayOf(3.0, 6.0, 10.0)
    private val VIRAL_CAP_PER_MIN = doubleArrayOf(8.0, 14.0, 20.0)
    private val VIRAL_LOCAL_CAP = intArrayOf(3, 4, 6)
    private val VIRAL_SIGNATURE_GAP = longArrayOf(12000, 6000, 4000)
    private val VIRAL_IMPACT_GAP = longArrayOf(8000, 4000, 2500)

    // role -> palette -> [sound id, gain] rows, read once from the bundled resource
    private val ROLE_MAP: Map<String, Map<String, List<ViralSounds.Row>>> by lazy {
        // Read on first use; the !! throws if the resource is absent. The casts throw unless the
        // JSON has the shape {"roles": {role: {palette: [[id, gain], ...]}}}. Gains are kept raw,
        // and shelf adjusts them with gainOf.
        val text = AutoSfx::class.java.getResourceAsStream("/sfx/roleMap.json")!!
            .bufferedReader().use { it.readText() }
        ((Json.parseToJsonElement(text) as JsonObject)["roles"] as JsonObject).mapValues { (_, palettes) ->
            (palettes as JsonObject).mapValues { (_, entries) ->
                entries.jsonArray.map { entry ->
                    val pair = entry.jsonArray
                    ViralSounds.Row(pair[0].jsonPrimitive.content, pair[1].jsonPrimitive.double)
                }
            }
        }
    }

    /**
     * Maps a cue class to the role that picks its sounds; design looks this up with getValue, so a
     * cue class missing here throws.
     */
    private val ROLE_OF: Map<String, String> = mapOf(
        "money" to "money",
        "figure" to "caption_pop",
        "list" to "list_item",
        "contrast" to "new_thought",
        "stop" to "hard_stop",
        "punch" to "hit",
        "question" to "new_thought",
        "cta" to "cta_end",
    )

    /**
     * Spacing class of each role; any role not listed is treated as "accent" in canPlace.
     */
    private val CLASS_OF: Map<String, String> = mapOf(
        "viral_wrong" to "signature", "viral_gasp" to "signature",
        "viral_hmm" to "signature", "viral_stop" to "signature",
        "viral_sting" to "signature", "viral_boom" to "impact",
        "hook_in" to "transition", "new_thought" to "transition",
        "swish" to "transition", "whoosh" to "transition", "swipe" to "transition",
        "caption_pop" to "accent", "pop" to "accent", "caption_tick" to "accent",
        "click" to "accent", "list_item" to "accent",
        "hit" to "impact", "zoom_punch" to "impact", "stamp" to "impact",
        "money" to "tonal", "ding" to "tonal", "cta_end" to "tonal",
        "notification" to "tonal", "count" to "tonal",
        "hard_stop" to "signature", "reveal_sting" to "signature",
        "riser" to "riser",
    )

    /**
     * Palettes tried in this order, stopping at the first that yields an allowed sound, when
     * design has no palette.
     */
    private val NEUTRAL_ORDER = listOf("cinematic", "organic", "digital", "documentary-dark")

    /**
     * When a role ends with no allowed sound, shelf retries with this role. No value is itself a
     * key, so at most one hop happens.
     */
    private val FALLBACK: Map<String, String> = mapOf(
        "reveal_sting" to "ding",
        "hard_stop" to "swish",
        "cta_end" to "ding",
        "caption_pop" to "pop",
        "new_thought" to "swish",
        "list_item" to "ding",
    )

    private fun isViralRole(r: String): Boolean = r.startsWith("viral_")

    /**
     * Converts the library's trimDb, clamped to ±12 dB, into a linear factor; 6 dB gives 10^0.3 ≈
     * 2.0, and an unknown id gives 1.0.
     */
    private fun trim(id: String): Double {
        val db = SfxLibrary.entry(id)?.trimDb ?: 0f
        return 10.0.pow(max(-12.0, min(12.0, db.toDouble())) / 20.0)
    }

    // float -> double through its decimal text, so 1.2f becomes 1.2 rather than 1.2000000476837158
    private fun dec(f: Float): Double = f.toString().toDouble()

    /**
     * One timed word; emph, spot, color and scale feed emphasis.
     */
    data class DesignWord(
        val id: String,
        val text: String,
        val startMs: Long,
        val endMs: Long,
        val emph: Boolean = false,
        val spot: Boolean = false,
        val color: Int? = null,
        val scale: Float = 1f,
    )

    /**
     * avoidMs holds times of sounds placed by hand, and bleeps holds censored time ranges. When
     * trace is given, it collects one line per decision.
     */
    data class Options(
        val intensity: String,
        val style: String = "auto",
        val avoidMs: List<Long> = listOf(),
        val lang: String? = null,
        val durationMs: Long? = null,
        val trace: MutableList<String>? = null,
        val lyric: Boolean = false,
        val bleeps: List<Pair<Long, Long>> = listOf(),
    )

    /**
     * A candidate sound spot. i indexes the time-sorted words, at is its time in ms, and durMs is
     * passed on to the Sfx.
     */
    private class Moment(
        val i: Int,
        val score: Double,
        val role: String,
        val at: Long,
        val durMs: Long? = null,
    )

    /**
     * Spot words score 1.0 and plain words 0. Otherwise the score is 0.4 plus up to 0.4 for size
     * above 1. An emph word at scale 1 counts as 1.4, giving 0.4*0.8+0.4=0.72; scale 1.2 gives
     * 0.56; scale 2 is clipped to 0.8; a colored-only word gives 0.4.
     */
    private fun emphasis(w: DesignWord): Double {
        if (w.spot) return 1.0
        if (!w.emph && w.color == null) return 0.0
        val s = if (w.scale == 1f) {
            if (w.emph) 1.4 else 1.0
        } else {
            dec(w.scale)
        }
        return min(0.4, max(0.0, (s - 1.0) * 0.8)) + 0.4
    }

    /**
     * Unknown ids, hidden sounds and brand "high" sounds are always refused; voice sounds and
     * meme-tagged sounds pass only when comedy is true.
     */
    private fun allowed(id: String, comedy: Boolean): Boolean {
        val s = SfxLibrary.entry(id) ?: return false
        if (s.hidden || s.brand == "high") return false
        if (s.voice && !comedy) return false
        return comedy || "meme" !in s.tags
    }

    /**
     * Divides by trim so sounds trimmed louder play quieter, clamped to [0.1, 1.5]; gain 1.0 on a
     * +6 dB sound gives about 0.50.
     */
    private fun gainOf(id: String, gain: Double): Double =
        max(0.1, min(1.5, gain / trim(id)))

    /**
     * Palette rows come first, then "all" rows, with duplicate and disallowed ids dropped; pool
     * order later decides which sound is tried first.
     */
    private fun shelf(role: String, palette: String?, comedy: Boolean): List<ViralSounds.Row> {
        val out = mutableListOf<ViralSounds.Row>()
        val seen = HashSet<String>()
        fun add(entries: List<ViralSounds.Row>?) {
            for (e in entries.orEmpty()) {
                val id = e.id
                val gain = e.gain
                if (id in seen || !allowed(id, comedy)) continue
                seen.add(id)
                out.add(ViralSounds.Row(id, gainOf(id, gain)))
            }
        }
        if (palette != null) add(ROLE_MAP[role]?.get(palette))
        add(ROLE_MAP[role]?.get("all"))
        if (out.isEmpty() && palette == null) {
            for (p in NEUTRAL_ORDER) {
                add(ROLE_MAP[role]?.get(p))
                if (out.isNotEmpty()) break
            }
        }
        val next = FALLBACK[role]
        if (out.isEmpty() && next != null) return shelf(next, palette, comedy)
        return out
    }

    /**
     * Two-decimal text for trace lines. BigDecimal(x) keeps the exact binary value, and the two
     * modes round ties toward positive infinity for both signs.
     */
    private fun fixed2(x: Double): String =
        BigDecimal(x).setScale(2, if (x >= 0) RoundingMode.HALF_UP else RoundingMode.HALF_DOWN)
            .toPlainString()

    /**
     * Rounds half-up to hundredths for stored gains.
     */
    private fun round2(x: Double): Double = Math.round(x * 100.0) / 100.0

    // --------------------------------------------------------------- design

    fun design(
        words: List<DesignWord>,
        segments: List<List<String>>,
        o: Options,
    ): List<SfxInstance> {
        val style = STYLES.firstOrNull { it.first == o.style }?.first ?: "auto"
        val viral = style == "viral"
        // play switches comedy-only sounds on. Named styles use their own key as palette, viral
        // uses "playful", and auto leaves it null so shelf searches NEUTRAL_ORDER.
        val play = style == "playful" || viral
        val pal = if (viral) "playful" else if (style == "auto") {
            if (play) "playful" else null
        } else {
            style
        }
        // Lyric mode or an empty transcript produces no sounds.
        if (o.lyric || words.isEmpty()) return listOf()
        val t = when (o.intensity) {
            "medium" -> 1
            "heavy" -> 2
            else -> 0
        }
        val tMs = words.sortedBy { it.startMs }
        // The duration is at least 300 ms past the last word's end; durMin floors at 0.25 minutes
        // so cap and floor stay usable on short clips.
        val durMs = max(o.durationMs ?: 0L, tMs.last().endMs + 300)
        val durMin = max(0.25, durMs / 60000.0)
        val threshold = if (viral) VIRAL_THRESHOLD else THRESHOLD
        val floorPerMin = if (viral) VIRAL_FLOOR_PER_MIN else FLOOR_PER_MIN
        val capPerMin = if (viral) VIRAL_CAP_PER_MIN else CAP_PER_MIN
        val localCap = if (viral) VIRAL_LOCAL_CAP else LOCAL_CAP
        
        // Word id to position in time order; a repeated id keeps its last position.
        val idx = HashMap<String, Int>()
        for ((i, w) in tMs.withIndex()) idx[w.id] = i
        
        // index of the first word of every segment, plus the very first word
        val brKept = LinkedHashSet<Int>()
        for (field in segments) {
            val ix = field.mapNotNull { idx[it] }
            // Segment ids missing from words are ignored, and empty segments add nothing.
            if (ix.isNotEmpty()) brKept.add(ix.minOrNull()!!)
        }
        brKept.add(0)
        
        // readCues returns one entry per word position, null where no cue applies.
        val cueWords = tMs.map { SoundCues.CueWord(it.text, it.startMs, it.endMs) }
        val cues = SoundCues.readCues(cueWords, brKept, o.lang, durMs)
        
        val isFn = SoundCues.functionWordTest(o.lang)
        
        // One moment per target word, keeping the highest score; insertion order is kept, and the
        // hook search relies on it.
        val candidate = LinkedHashMap<Int, Moment>()
        
        fun offer(m: Moment) {
            val cur = candidate[m.i]
            if (cur == null || m.score > cur.score) candidate[m.i] = m
        }
        
        fun viralShelf(role: String): List<ViralSounds.Row> =
            ViralSounds.SHELF[role].orEmpty()
                .filter { allowed(it.id, true) }
                .map { ViralSounds.Row(it.id, gainOf(it.id, it.gain)) }
        
        for ((i, w) in tMs.withIndex()) {
            val cue = cues[i]
            var br = 0.0
            val fn = isFn(w.text)
            val prevMs = if (i > 0) tMs[i - 1].endMs else Long.MAX_VALUE
            
            val pause = w.startMs - prevMs
            
            // Scores the pause before a segment start: ≥1200 ms gives 1.0, under 600 ms gives 0,
            // and 800 ms gives 0.6.
            if (i in brKept && i > 0) {
                br = if (pause >= HAND_GAP_MS) 1.0 
                     else if (pause < HAND_GAP_MS / 2) 0.0 
                     else 0.6
            }
            
            var em = if (fn) 0.0 else emphasis(w)
            
            // In viral style these cue words yield no candidate at all, not even a break moment,
            // because continue also skips the no-cue branch.
            val skip = cue != null && viral && (cue.cls == "question" || cue.cls == "stop" || cue.cls == "punch")
            if (skip) continue
            
            if (cue != null) {
                // A cue may point at another word. The score is the cue weight plus that word's
                // emphasis plus pull: 0.5 for a cta in the last 4 s, plus the break score when the
                // cue targets its own word.
                val target = cue.target ?: i
                var pull = 0.0
                if (cue.cls == "cta" && w.startMs >= durMs - 4000) pull = 0.5
                if (target == i) pull += br
                if (target != i) em = emphasis(tMs[target])
                offer(Moment(target, cue.weight + em + pull, ROLE_OF.getValue(cue.cls), tMs[target].startMs))
            } else if (!fn && (br > 0 || em > 0)) {
                // Without a cue, a content word with a break becomes new_thought; otherwise it
                // becomes caption_pop, scored as emphasis plus break.
                val role = if (br > 0) "new_thought" else "caption_pop"
                offer(Moment(i, em + br, role, w.startMs))
            }
        }
        val first = tMs[0]
        // first content word within the opening 800 ms, otherwise the first word
        var hookAt = 0
        while (true) {
            if (hookAt >= tMs.size || tMs[hookAt].startMs - first.startMs > 800) {
                hookAt = 0
                break
            }
            if (!isFn(tMs[hookAt].text)) break
            hookAt++
        }
        
        val viralKept = LinkedHashSet<Int>()
        // Viral boundaries are the word before each segment start plus the final word.
        for (k in brKept) if (k > 0) viralKept.add(k - 1)
        viralKept.add(tMs.size - 1)
        
        val viralMoments: List<Moment> = if (viral) {
            val vWords = tMs.map { 
                ViralSounds.VWord(it.id, it.text, it.startMs, it.endMs, emphasis(it)) 
            }
            ViralSounds.viralMoments(vWords, cues, viralKept, durMs).map {
                Moment(it.i, it.score, it.role, it.at, it.durMs)
            }
        } else {
            listOf()
        }
        
        // An early strong candidate, within 1200 ms and scoring ≥3, becomes the hook with +2.
        // Otherwise a hook_in scored 5 is made at hookAt. Any candidate on that word is removed so
        // it is not ranked twice.
        val hook = candidate.values.firstOrNull { it.at - first.startMs <= 1200 && it.score >= 3.0 }
        val placed = if (hook != null) {
            Moment(hook.i, hook.score + 2.0, hook.role, hook.at, hook.durMs)
        } else {
            Moment(hookAt, 5.0, "hook_in", tMs[hookAt].startMs)
        }
        candidate.remove(placed.i)
        
        // Clips over 3 minutes get 0.6 of the rate; 4 minutes at t=1 gives cap round(8*0.6*4)=19
        // and floor min(19, 16)=16.
        val cap = max(1L, Math.round(capPerMin[t] * (if (durMs > 180000) 0.6 else 1.0) * durMin))
        val floor = min(cap, Math.round(floorPerMin[t] * durMin))
        val chosen = mutableListOf<Moment>()
        
        // Returns null when the moment may be placed, or else the reason shown in trace; checks
        // run in order and the first failure wins.
        fun canPlace(m: Moment): String? {
            if (o.avoidMs.any { abs(it - m.at) < HAND_GAP_MS }) return "near a sound of yours"
            if (chosen.any { abs(it.at - m.at) < ANY_GAP[t] }) return "too close to another"
            
            val cls = CLASS_OF[m.role] ?: "accent"
            
            if (ViralSounds.inBleep(o.bleeps, m.at)) return "on a bleeped word"
            
            val gap = if (viral && cls == "signature") {
                VIRAL_SIGNATURE_GAP[t]
            } else if (viral && cls == "impact") {
                VIRAL_IMPACT_GAP[t]
            } else {
                CLASS_GAP.getValue(cls)[t]
            }
            
            if (chosen.any { (CLASS_OF[it.role] ?: "accent") == cls && abs(it.at - m.at) < gap }) 
                return "another $cls too close"
            
            if (m.role == "money" && chosen.any { it.role == "money" && abs(it.at - m.at) < MONEY_GAP_MS }) 
                return "money already sounded"
                
            // The first 3 s of the clip allow at least 3 sounds per window.
            val near = if (m.at - first.startMs < 3000) maxOf(3, localCap[t]) else localCap[t]
            // Both windows include the moment's own time, so a sound exactly at m.at counts on
            // each side.
            val backN = chosen.count { it.at > m.at - 10000 && it.at <= m.at }
            if (backN + 1 > near) return "enough in these 10 s"
            
            val fwdN = chosen.count { it.at >= m.at && it.at < m.at + 10000 }
            if (fwdN + 1 > near) return "enough in these 10 s"
            
            // Words starting within ±1 s, halved, gives words per second. Above 3.5, non-viral
            // tonal or weaker moments (below threshold+1) are refused; stronger ones pass only if
            // no chosen sound lies within 2 s.
            val rate = (tMs.count { it.startMs >= m.at - 1000 && it.startMs < m.at + 1000 }) / 2.0
            if (rate > 3.5 && !isViralRole(m.role)) {
                if (cls != "tonal" && !(m.score < threshold[t] + 1.0)) {
                    val sfxNear = chosen.any { abs(it.at - m.at) < 2000 }
                    if (!sfxNear) return null
                }
                return "fast speech"
            }
            return null
        }
        
        fun consider(m: Moment): Boolean {
            val verdict = canPlace(m)
            o.trace?.add("${fixed2(m.at / 1000.0)}s ${tMs[m.i].text} ${m.role} ${fixed2(m.score)}: ${verdict ?: "taken"}")
            return verdict == null
        }
        
        // The hook is checked first and bypasses both threshold and cap.
        if (consider(placed)) chosen.add(placed)
        // Highest score first; equal scores go earliest first.
        val ranked = (candidate.values + viralMoments).sortedWith { a, b ->
            (b.score - a.score).let { d ->
                if (d == 0.0) a.at.compareTo(b.at) else if (d < 0) -1 else 1
            }
        }
        
        for (m in ranked) {
            if (chosen.size >= cap) break
            if (m.score < threshold[t]) continue
            if (consider(m)) chosen.add(m)
        }
        
        // top up towards the per-minute floor with weaker moments
        for (m in ranked) {
            if (chosen.size >= floor || chosen.size >= cap) break
            if (m.score < FLOOR_MIN_SCORE[t]) continue
            if (m in chosen) continue
            if (consider(m)) chosen.add(m)
        }
        
        // Per sound id: time of last use and use count, read by ok.
        val lastAt = HashMap<String, Long>()
        val useN = HashMap<String, Int>()
        val out = mutableListOf<SfxInstance>()
        
        fun place(id: String, m: Moment, gain: Double) {
            out.add(Sfx.new(
                sfxId = id, atMs = m.at, gain = round2(gain).toFloat(),
                wordId = tMs[m.i].id, offsetMs = m.at - tMs[m.i].startMs,
                auto = true, durMs = m.durMs,
            ))
        }
        
        fun ok(m: Moment, s: ViralSounds.Row): Boolean {
            val last = lastAt[s.id]
            if (last != null && m.at - last < REPEAT_MS[t]) return false
            if (out.size >= 4) {
                val n = useN[s.id] ?: 0
                if ((n + 1) / (out.size + 1).toDouble() > MAX_SHARE[t]) return false
            }
            return true
        }
        
        var lastListAt = 0L
        var lastListS: ViralSounds.Row? = null
        
        // Walked in time order so repeat spacing and shares count forward.
        for (m in chosen.sortedBy { it.at }) {
            var pool = if (isViralRole(m.role)) viralShelf(m.role) else shelf(m.role, pal, play)
            if (pool.isEmpty()) {
                o.trace?.add("${fixed2(m.at / 1000.0)}s ${tMs[m.i].text} ${m.role} ${fixed2(m.score)}: no sound for this job")
                continue
            }
            
            // A list item within 20 s of the previous one reuses that sound at offset 0 without
            // durMs, and lastAt and useN stay unchanged for it.
            if (m.role == "list_item" && lastListS != null && m.at - lastListAt <= LIST_RUN_MS) {
                lastListAt = m.at
                out.add(Sfx.new(
                    sfxId = lastListS.id, atMs = m.at, gain = round2(lastListS.gain).toFloat(),
                    wordId = tMs[m.i].id, offsetMs = 0L, auto = true,
                ))
                continue
            }
            
            if (m.role == "hook_in") {
                // The stable sort moves sounds whose SfxLibrary.hitMs is at most 30 ms past the
                // moment to the front, keeping shelf order otherwise.
                pool = pool.sortedBy { if (SfxLibrary.hitMs(it.id) <= m.at + 30) 0 else 1 }
            }
            
            // Takes the first sound passing ok; if none pass, it takes the least recently used,
            // with never-used ids sorting first as negative infinity.
            val s = pool.firstOrNull { ok(m, it) } ?: pool.sortedWith { a, b ->
                val la = lastAt[a.id]?.toDouble() ?: Double.NEGATIVE_INFINITY
                val lb = lastAt[b.id]?.toDouble() ?: Double.NEGATIVE_INFINITY
                (la - lb).let { if (it.isNaN() || it == 0.0) 0 else it.sign.toInt() }
            }[0]
            
            lastAt[s.id] = m.at
            useN[s.id] = (useN[s.id] ?: 0) + 1
            
            if (m.role == "list_item") {
                lastListAt = m.at
                lastListS = s
            }
            
            place(s.id, m, s.gain)
            
            val layer = ViralSounds.BOOM_LAYER
            // A viral_boom also lays BOOM_LAYER at the same moment, its gain divided by trim
            // without gainOf's clamp.
            if (m.role == "viral_boom" && allowed(layer.id, true)) {
                place(layer.id, m, layer.gain / trim(layer.id))
            }
        }
        
        val beep = ViralSounds.CENSOR_BEEP
        // Censor beeps are added only in viral style with bleep ranges and an allowed beep sound;
        // they bypass canPlace.
        if (viral && o.bleeps.isNotEmpty() && allowed(beep, true)) {
            val bWords = tMs.map { ViralSounds.VWord(it.id, it.text, it.startMs, it.endMs, 0.0) }
            for (b in ViralSounds.censorBeeps(bWords, o.bleeps)) {
                out.add(Sfx.new(
                    sfxId = beep, atMs = b.at,
                    gain = round2(ViralSounds.CENSOR_GAIN / trim(beep)).toFloat(),
                    wordId = tMs[b.i].id, offsetMs = b.at - tMs[b.i].startMs,
                    auto = true, durMs = b.durMs,
                ))
            }
        }
        
        // Boom layers, list repeats and beeps are interleaved, so the final sort restores time
        // order.
        return out.sortedBy { it.atMs }
    }
}
