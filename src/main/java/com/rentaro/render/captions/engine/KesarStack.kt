package com.rentaro.render.captions.engine

import org.json.JSONObject

// Kesar Stack: builds the stacked caption layout of a line from its word
// timings and a deterministic key pick.

object KesarStack {

    enum class Role { LEAD, KEY, TAIL, TRAIL }
    enum class InkKind { WHITE, SAFFRON, RED }

    class Pick(                                          // planned choices for a word
        val key: Boolean = false,
        val icon: String? = null,
        val warn: Boolean? = null,
        val layout: String? = null,                      // "tiers"|"duo"|"step"|"icon"
    ) { infix fun with(o: Pick) = Pick(key || o.key, o.icon ?: icon, o.warn ?: warn, o.layout ?: layout) }

    private val LAYOUTS = setOf("tiers", "duo", "step", "icon")
    /** Caption plan (schema v:1) → picks keyed by word id. A missing or
     *  invalid plan gives no picks; invalid entries are skipped. */
    fun picksFromPlan(json: String?): Map<String, Pick> {
        if (json.isNullOrBlank()) return emptyMap()
        val r = runCatching { JSONObject(json) }.getOrNull() ?: return emptyMap()
        // optInt gives 0 when "v" is missing, so an unversioned plan yields no picks.
        if (r.optInt("v") != 1) return emptyMap()
        val out = HashMap<String, Pick>()
        val kf = r.optJSONArray("captions") ?: return emptyMap()
        repeat(kf.length()) { i ->
            val k = kf.optJSONObject(i) ?: return@repeat
            val first = k.optString("first").takeIf { it.isNotEmpty() } ?: return@repeat
            // The layout is stored on the first word, where setAt reads it from words[0].
            k.optString("layout").takeIf { it in LAYOUTS }?.let { out.mp(first, Pick(layout = it)) }
            val key = k.optString("key").takeIf { it.isNotEmpty() }
            key?.let { out.mp(it, Pick(key = true)) }
            // org.json's optString turns a JSON null into the text "null", so that text is treated
            // as no icon.
            val icon = k.optString("icon").takeIf { it.isNotEmpty() && it != "null" }
            // The icon and warn go to the key word when there is one, else to the first word.
            icon?.let { out.mp(key ?: first, Pick(icon = it)) }
            if (k.optBoolean("warn", false)) out.mp(key ?: first, Pick(warn = true))
        }
        return out
    }
    /**
     * Entries for the same word merge: key is OR-ed, and the newer entry's non-null fields replace
     * older ones.
     */
    private fun HashMap<String, Pick>.mp(k: String, v: Pick) = put(k, get(k)?.let { it with v } ?: v)

    class Word(
        val id: String,
        val text: String,
        val start: Double,
        val end: Double,
        val tier: Int,
        val pick: Pick? = null,
    )

    /** Layout options. */
    class Options(
        val size: Float,                                 // px — KEY size
        val width: Float,                                // px — widest row allowed
        val measure: (String, Float, Role) -> Float,     // px width of a text at a size and role
        val prevHadIcon: Boolean,
        val maxHeight: Float?,
        val smallScale: Float = 1f,
        val keyCase: String = "auto",                    // auto|upper|title|spoken
        val variants: List<String> = emptyList(),        // allowed layouts (empty = all)
        val variant: String? = null,                     // preferred layout
        val icons: String = "auto",                      // off|auto, otherwise fact icons only
        val noSign: Boolean = true,                      // prohibited sign on negations
        val warn: Boolean = true,                        // warn toggle
        val bounce: Boolean = true,                      // bounce
        val tilt: Boolean = true,                        // tilt
        val iconScale: Float = 1f,                       // icon size multiplier
        val icon: String? = null,                        // icon toggle: force slug / "none" / null=auto
    ) { fun withSize(s: Float) = Options(s, width, measure, prevHadIcon, maxHeight,
        smallScale, keyCase, variants, variant, icons, noSign, warn, bounce, tilt, iconScale, icon) }

    // proportions of the stack, × row size
    private const val CAP = 0.720f      // cap-top → baseline
    private const val DESC = 0.220f     // descender allowance
    private const val MARKS = 0.250f    // room for Indic marks above a row
    private const val ROW_GAP = 0.100f
    private const val STAGGER = 0.160f
    const val SPACE = 0.240f
    private const val TILT = 2.200f     // LEAD/TRAIL max tilt, degrees
    private const val NUDGE = 0.040f    // LEAD/TRAIL max nudge

    private val FACT_ICONS = setOf("prohibited", "stopwatch", "alarm-clock", "calendar",
        "spiral-calendar", "money-bag", "dollar-banknote", "percent", "indian-rupee", "dollar")
    // row sizes relative to the KEY size
    private const val RATIO_LEAD = 0.560f
    private const val RATIO_DUO = 0.800f
    private const val RATIO_TAIL = 0.960f          // a lone tail word
    private const val RATIO_TRAIL = 0.560f         // trailing rows
    private const val FIGURE_BOOST = 1.38f         // a short figure KEY grows
    private const val KEY_MIN = 0.42f              // smallest KEY after fitting, × size
    private const val ROW_WORDS = 3                // ≤3 words stay on one row
    private const val SHORT = 5                    // "short" duo component (letters)
    // unit word → icon; a number word followed by a unit counts as a figure
    private val UNIT_ICON = mapOf(
        "stopwatch" to "second seconds sec secs minute minutes min mins मिनट सेकंड",
        "alarm-clock" to "hour hours hr hrs ghante ghanta ghanton घंटे घंटा घंटों",
        "calendar" to "day days week weeks month months din hafte mahine दिन हफ्ते \u0939\u092b\u093c\u094d\u0924\u0947 महीने महीना",
        "spiral-calendar" to "year years saal varsh साल वर्ष",
        "money-bag" to "dollars dollar bucks rupees rupee rupaye rupay rs inr " +
            "lakh lakhs crore crores k million millions billion billions " +
            "hazaar hazar thousand रुपये रुपए लाख \u0915\u0930\u094b\u0921\u093c \u0939\u091c\u093c\u093e\u0930 हजार",
        "percent" to "percent percentage pct % प्रतिशत",
        "rocket" to "x times guna गुना",
    ).flatMap { (icon, units) -> units.split(' ').map { it to icon } }.toMap()

    // Index of the KEY word: a planned key (or the figure right before it),
    // else the first figure, else the highest tier, else the strongest content word.
    fun pickKey(words: List<Word>): Int {
        // a planned key right after a figure moves to the figure
        val fig = words.withIndex().indexOfFirst { (it.value.pick?.key) == true }
        if (fig > 0 && isNumber(words[fig - 1], words[fig])) return fig - 1
        if (fig >= 0) return fig
        val figure = figureAt(words)                    // "₹50 lakh खर्च" → the amount
        if (figure >= 0) return figure
        var best = -1
        // Only words with a tier above 0 count, and among equal tiers the last one wins.
        for (i in words.indices) if (words[i].tier > 0 && (best < 0 || words[i].tier >= words[best].tier)) best = i
        if (best >= 0) return best
        // fallback: the longest content word, counted double when it has an
        // icon; the last of equals wins.
        var bestI = words.size - 1
        var bestScore = -1
        for (i in words.indices) {
            val n = KesarData.norm(words[i].text)
            // Stop words, weak words and -ly adverbs score 0. They still win when every word
            // scores 0, because bestScore starts at -1.
            val score = if (n in KesarData.data.stop || n in WEAK || n.matches(LY)) 0
                        else letters(words[i].text).length * if (KesarData.iconForWord(words[i].text) != null) 2 else 1
            if (score >= bestScore) { bestScore = score; bestI = i }
        }
        return bestI
    }

    // How the KEY draws (trailing punctuation always goes):
    //   spoken — as spoken
    //   upper  — all caps
    //   title  — first letter uppercase, the rest lowercase
    //   other  — keys of ≤6 letters in caps, longer ones as title
    fun keyCase(text: String, mode: String = "auto"): String {
        val base = TRAIL_PUNCT.replace(text, "")
        // scripts without case stay as they are
        if (!CASED.containsMatchIn(base) || mode == "spoken") return base
        if (mode == "upper") return base.uppercase()
        // The CASED match above guarantees base is not empty, so substring(0, 1) always has a
        // character.
        val capped = base.substring(0, 1).uppercase() + base.substring(1).lowercase()
        // Letters are counted, not characters. "money!" shows as "MONEY", and "percentage" shows
        // as "Percentage".
        return if (mode == "title" || letters(base).length > 6) capped else base.uppercase()
    }

    // ---- layouts ------------------------------------------------------------

    class SetWord(
        val id: String, val text: String, val start: Double,
        val ink: InkKind,
        val x: Float, val y: Float, val w: Float, val size: Float, val role: Role,
        val tilt: Float, val nudge: Float,
    )
    class SetIcon(val slug: String, val red: Boolean, val at: String,
                  val cx: Float, val cy: Float, val size: Float)
    class Layout(val variant: String, val words: List<SetWord>, val icons: List<SetIcon>,
                 val top: Float, val bottom: Float, val width: Float)

    /**
     * size is mutable because the fit pass shrinks rows in place.
     */
    private class Row(val role: Role, val ws: List<Word>, var size: Float)

    private fun letters(s: String) = Script.cleanLN(s)
    private fun hasDigit(s: String) = s.any { it in '0'..'9' }
    /**
     * A figure is any text with a digit, or a number word followed directly by a unit word.
     */
    private fun isNumber(w: Word, next: Word?) = hasDigit(w.text) ||
        (KesarData.norm(w.text) in KesarData.data.numbers && next != null &&
            KesarData.norm(next.text) in UNIT_ICON)

    // first word that is a figure, or -1
    private fun figureAt(ws: List<Word>) = ws.indices.firstOrNull { isNumber(ws[it], ws.getOrNull(it + 1)) } ?: -1

    // letters that reach below the baseline
    private fun hasDescender(s: String): Boolean =
        s.any { it in "gjpqy,;" || it in 'ु'..'ॄ' || it == '्' }
    /**
     * Devanagari through Malayalam Unicode blocks.
     */
    private fun indic(s: String) = s.any { it.code in 0x0900..0x0d7f }
    // icon for a currency or percent sign in the text
    private fun signIcon(text: String) = when {
        text.contains('₹') -> "indian-rupee"
        text.any { it == '$' || it == '€' || it == '£' } -> "dollar"
        text.contains('%') -> "percent"
        else -> null
    }

    fun setStack(words: List<Word>, o: Options): Layout? {
        if (words.isEmpty()) return null
        val laid = setAt(words, o) ?: return null
        // frame fallback: uniform scale-down when the stack is taller than the frame
        val h = laid.bottom - laid.top
        if (o.maxHeight != null && h > o.maxHeight)
            // This is a single uniform rescale. For example, size 100 with h 400 and maxHeight 300
            // becomes size 75. The second result is returned without another height check.
            return setAt(words, o.withSize(o.size * o.maxHeight / h))
        return laid
    }

    private fun allowed(o: Options, v: String) =
        (o.variants.isEmpty() || v in o.variants) &&
            !(v == "icon" && o.icons != "auto")           // icon layout only with icons=auto

    // Layouts a line can take: tiers always, duo for one or two short lead
    // words, step for three or more, icon when the KEY has a line icon.
    private fun variantsFor(words: List<Word>, k: Int): List<String> {
        val tail = words.subList(0, k)
        val variants = arrayListOf("tiers")
        // Duo needs one or two lead words, each of at most SHORT letters.
        if (tail.size in 1..2 && tail.all { letters(it.text).length <= SHORT }) variants += "duo"
        if (tail.size >= 3) variants += "step"
        KesarData.iconForWord(words[k].text)?.let { if (it in KesarData.data.lineIcons) variants += "icon" }
        return variants
    }

    private val WEIGHT = mapOf("tiers" to 3.0, "duo" to 2.0, "step" to 1.0, "icon" to 1.5)
    private fun weighted(choices: List<String>, r: Double): String {
        // r is spread over the total weight and the choices are walked until it goes negative. For
        // example, with tiers and duo (total 5) and r = 0.5, x = 2.5, and after tiers x = -0.5, so
        // tiers wins. If r reaches 1, x never goes negative and the last choice is returned.
        var x = r * choices.sumOf { WEIGHT.getValue(it) }
        for (v in choices) { x -= WEIGHT.getValue(v); if (x < 0) return v }
        return choices.last()
    }

    private fun setAt(words: List<Word>, o: Options): Layout? {
        val k = pickKey(words)
        val key = words[k]
        // The icon layout is dropped when the previous line had an icon. If nothing remains, tiers
        // is used.
        val variants = variantsFor(words, k).filter { !(it == "icon" && o.prevHadIcon) && allowed(o, it) }
            .ifEmpty { listOf("tiers") }
        val negLead = words.subList(0, k).any { KesarData.isNegator(it.text) }
        val variant = o.variant
            ?: words[0].pick?.layout
            ?: if (negLead && "duo" in variants) "duo" else null
        // The preference order is the option, then the first word's planned layout, then duo for a
        // negator lead. A preference outside the allowed list falls back to a weighted pick seeded
        // by the first word's id, so the same line always gets the same layout.
        val variant0 = if (variant != null && variant in variants) variant
            else weighted(variants, KesarData.rand01("kesar-variant", words[0].id))

        // A single planned warn = false turns warning off for the whole line, even with a negator
        // present.
        val warn = o.warn && !words.any { it.pick?.warn == false } &&
            (words.any { KesarData.isNegator(it.text) } || words.any { it.pick?.warn == true })
        val fact = isNumber(key, words.getOrNull(k + 1))

        // rows: LEAD rows, the KEY, then one TAIL word or TRAIL rows
        val lead = words.subList(0, k)
        val trail = words.subList(k + 1, words.size)
        val last = words.size - 1
        // A lone trailing word becomes a TAIL row at 0.96 × size unless it is a stop word in a
        // non-figure line. Otherwise trailing words form small TRAIL rows.
        val tailRows = if (trail.size == 1 && (fact ||
            KesarData.norm(trail[0].text) !in KesarData.data.stop)) listOf(Row(Role.TAIL, trail, o.size * RATIO_TAIL))
            else rowsOf(trail).map { Row(Role.TRAIL, it, o.size * RATIO_TRAIL * o.smallScale) }
        val raws = rowsOf(lead, firstShort = variant0 == "step")
        val rows = ArrayList<Row>()
        val leadRatio = (if (variant0 == "duo") RATIO_DUO else RATIO_LEAD) * o.smallScale
        for (r in raws) rows += Row(Role.LEAD, r, o.size * leadRatio)
        // A short figure KEY of 4 letters or fewer grows. For example, size 100 becomes 138 before
        // fitting.
        val keyBoost = if (fact && letters(key.text).length <= 4) FIGURE_BOOST else 1f
        rows += Row(Role.KEY, listOf(key), o.size * keyBoost)
        rows += tailRows

        // downscale-to-fit: scale rows so the stack never exceeds frame width
        for (row in rows) {
            val w = widthAt(o, variant0, negLead, words, last, row, row.size)
            // New size is size × width / w, floored at KEY_MIN × size for the KEY and 1 px for
            // other rows. For example, a row 800 px wide at size 100 in a 600 px frame drops to
            // 75. Because of the floor, a row can still be wider than the frame.
            if (w > o.width) row.size = maxOf(if (row.role == Role.KEY) o.size * KEY_MIN else 1f, row.size * o.width / w)
        }

        // baseline per row
        val ys = ArrayList<Float>()
        var y = 0f
        for (i in rows.indices) {
            val r = rows[i]
            if (i > 0) {
                val prev = rows[i - 1]
                // Extra drop only below multi-word LEAD or TRAIL rows, matching the odd-word nudge
                // below.
                val stagger = if (o.bounce && (prev.role == Role.LEAD || prev.role == Role.TRAIL) && prev.ws.size > 1) prev.size * STAGGER else 0f
                val desc = if (prev.ws.any { hasDescender(textOf(o, variant0, negLead, words, last, prev, it)) }) prev.size * DESC else 0f
                // room for Indic marks above the row
                val up = if (r.ws.any { indic(it.text) }) r.size * MARKS else 0f
                // The gap scales with the smaller of the two neighbouring rows.
                y += desc + stagger + up + minOf(prev.size, r.size) * ROW_GAP
            }
            y += r.size * CAP
            ys += y
        }
        val lastDesc = if (rows.last().ws.any { hasDescender(textOf(o, variant0, negLead, words, last, rows.last(), it)) }) rows.last().size * DESC else 0f
        val total = ys.last() + lastDesc
        // Shifting by half the total centers the stack on y = 0. Top is dy and bottom is total +
        // dy.
        val dy = -total / 2

        // place every word, each row centered on x = 0. LEAD/TRAIL words get a
        // random tilt and nudge; with bounce every other one is nudged further.
        val placed = ArrayList<SetWord>()
        var maxW = 0f
        for (i in rows.indices) {
            val r = rows[i]
            val w = widthAt(o, variant0, negLead, words, last, r, r.size)
            maxW = maxOf(maxW, w)
            var x = -w / 2
            for ((wi, wd) in r.ws.withIndex()) {
                val txt = textOf(o, variant0, negLead, words, last, r, wd)
                val adv = o.measure(txt, r.size, r.role)
                val descent = r.role == Role.LEAD || r.role == Role.TRAIL
                val sign = descent && o.tilt
                val ink = when {
                    r.role == Role.KEY -> if (warn) InkKind.RED else InkKind.SAFFRON
                    warn && KesarData.isNegator(wd.text) -> InkKind.RED
                    r.role == Role.TAIL -> if (fact) InkKind.WHITE else InkKind.SAFFRON
                    else -> InkKind.WHITE
                }
                placed += SetWord(wd.id, txt, wd.start, ink,
                    x = x, y = ys[i] + dy, w = adv, size = r.size, role = r.role,
                    tilt = if (sign) (((KesarData.rand01("kesar-tilt", wd.id) * 2 - 1) * TILT).toFloat()) else 0f,
                    nudge = if (descent) ((if (sign) ((KesarData.rand01("kesar-nudge", wd.id) * 2 - 1) * NUDGE).toFloat() else 0f) +
                        if (o.bounce && wi % 2 == 1) STAGGER else 0f).toFloat() else 0f,
                )
                x += adv + SPACE * r.size                 // × the row's own size
            }
        }

        // icons: a forced or planned icon first, else the figure's sign or unit,
        // else the KEY's own icon in the icon layout; a warned negation gets
        // the prohibited sign.
        val keyPos = placed.first { it.id == key.id }
        // Cap top of the KEY: its baseline minus cap height.
        val keyCy = keyPos.y - keyPos.size * CAP
        val icons = ArrayList<SetIcon>()
        val scale = o.iconScale
        val iconMaster = when (o.icon) { "none" -> "none"
            else -> o.icon.takeIf { it in KesarData.data.lineIcons } }
        val iconUse = if (o.icons == "off") null
            else words.mapNotNull { it.pick?.icon }
                .firstOrNull { it in KesarData.data.lineIcons && (o.icons == "auto" || it in FACT_ICONS) }
        var noSignOn = false
        if (warn && o.noSign) {
            val forced = words.any { KesarData.isNegator(it.text) }
            if (forced) noSignOn = true
        }
        // "none" suppresses every chosen icon. A forced slug beats a planned one.
        val chosen = if (iconMaster == "none") null else iconMaster ?: iconUse
        val key2 = chosen ?: if (noSignOn) "prohibited" else null
        // A warned prohibited sign is drawn on the KEY. When a non-KEY negator is placed, a
        // second, smaller sign is drawn on that negator too, and both are attached to it.
        if (key2 == "prohibited" && warn) {
            val neg = placed.firstOrNull { it.id != key.id && KesarData.isNegator(words.first { x -> x.id == it.id }.text) }
            if (neg != null) {
                val em = neg.size * 0.62f * scale
                icons += SetIcon("prohibited", true, neg.id,
                    neg.x + neg.w - neg.size * 0.05f, neg.y - neg.size * 0.42f, em)
            }
            val em = keyPos.size * 0.85f * scale
            icons += SetIcon("prohibited", true, neg?.id ?: key.id, keyPos.x + keyPos.size * 0.08f, keyPos.y - keyPos.size * 0.05f, em)
        } else if (iconMaster != "none") {
            // Only for figure KEYs: a currency or percent sign in the key text first, else the
            // unit of the first trailing word.
            val lineSign = if (o.icons != "off" && fact) signIcon(key.text)
                ?: trail.firstOrNull()?.let { UNIT_ICON[KesarData.norm(it.text)] } else null
            val kwIcon = if (variant0 == "icon" && o.icons == "auto") KesarData.iconForWord(key.text) else null
            val slug = chosen ?: lineSign ?: kwIcon
            if (slug != null && slug in KesarData.data.lineIcons) {
                val em = (if (fact) 0.60f else 0.62f) * keyPos.size * scale
                icons += SetIcon(slug, warn, key.id,
                    keyPos.x + keyPos.w + keyPos.size * 0.1f + (scale - 1f) * 0.3f * em, keyCy + keyPos.size * 0.18f, em)
            }
        }

        return Layout(variant0, placed, icons, dy, total + dy, maxW)
    }

    private fun textOf(o: Options, v: String, negLead: Boolean, list: List<Word>, last: Int, row: Row, w: Word): String {
        if (row.role == Role.KEY) return keyCase(w.text, o.keyCase)
        // duo with a negator lead: the line's first word starts uppercase
        val leadCap = v == "duo" && negLead && row.role == Role.LEAD && w == list[0]
        // Word has no equals of its own, so == here compares identity. Only the very object at
        // list[last] counts as the line's last word.
        return if (leadCap) capFirst(shown(w, w == list[last])) else shown(w, w == list[last])
    }
    // the line's last word drops its closing punctuation
    private fun shown(w: Word, boundary: Boolean) = if (boundary) END_PUNCT.replace(w.text, "") else w.text
    private fun capFirst(s: String) = if (s.isEmpty()) s else s.substring(0, 1).uppercase() + s.substring(1)

    private fun widthAt(o: Options, v: String, negLead: Boolean, list: List<Word>, last: Int, row: Row, size: Float): Float {
        var x = 0.0
        for (w in row.ws) x += o.measure(textOf(o, v, negLead, list, last, row, w), size, row.role)
        return x.toFloat() + SPACE * size * (row.ws.size - 1)
    }

    private val WEAK = setOf("already", "really", "actually", "basically", "literally", "just",
        "very", "also", "even", "maybe", "probably", "gonna", "wanna", "gotta", "kinda",
        "thing", "things", "stuff", "here", "there", "that", "this", "these", "those")
    /**
     * A lowercase word of 4 or more letters followed by "ly", checked on normalized text.
     */
    private val LY = Regex("^[a-z]{4,}ly\$")
    private val TRAIL_PUNCT = Regex("[,.;:!?…]+$")
    /**
     * Unlike TRAIL_PUNCT, this keeps "!" and "?" on the line's last word.
     */
    private val END_PUNCT = Regex("[,.;:…]+$")
    private val CASED = Regex("""\p{Lu}|\p{Ll}""")

    // rows of words: up to three words stay on one row; with firstShort the
    // first word gets its own row; longer runs split into balanced rows.
    private fun rowsOf(ws: List<Word>, firstShort: Boolean = false): List<List<Word>> {
        if (ws.size <= ROW_WORDS && !firstShort) return if (ws.isEmpty()) emptyList() else listOf(ws)
        // The first word gets a row of its own and the rest are split normally. With only 1 or 2
        // words, they stay on one row.
        if (firstShort && ws.size >= ROW_WORDS) return listOf(ws.subList(0, 1)) + rowsOf(ws.subList(1, ws.size))
        // ceil(n/3) rows of ceil(n/rows) words each
        val rows = (ws.size + ROW_WORDS - 1) / ROW_WORDS
        // Rows are filled front to back. For example, 7 words give 3 rows of 3, 3 and 1, and 5
        // words give rows of 3 and 2.
        val per = (ws.size + rows - 1) / rows
        return (0 until ws.size step per).map { ws.subList(it, minOf(ws.size, it + per)) }
    }

}
