/*
 * Reads a window of word texts as figures (money, percent, sized quantities, years and plain
 * counts) and writes figures back as display parts. readToken classifies each text once into a
 * FigTok kind. findFigures then walks those tokens left to right, greedily joining an optional
 * leading currency, the numeral run, any scale, a trailing currency, percent, unit and rate word
 * into one Figure with its id span. writeFigure turns a Figure into lead, number and tail parts,
 * scaling large values down to a scale word. countingText reuses those parts to show a value
 * part-way through counting up from zero.
 */
package com.rentaro.render.captions.looks.kit

import com.rentaro.render.captions.looks.contract.CleanWord
import com.rentaro.render.captions.looks.dom.jsNumber
import com.rentaro.render.captions.looks.dom.toFixed
import kotlin.math.abs
import kotlin.math.floor

/*
 * Figures — spoken and written numerals read back as values, and values written back as digits
 * with Indian grouping. Pure logic over clean words or a plain word/id window.
 */

// Number words and devanagari digits
private const val DEVA_DIGITS = "०१२३४५६७८९"

/**
 * Spoken English numerals, which findFigures adds within one run: "twenty" then "three" gives cap
 * 20, and because 20 is a multiple of ten, at least 20, and 3 is below 10, cap becomes 23.
 */
private val EN_UNITS: Map<String, Double> = mapOf(
    "zero" to 0.0, "one" to 1.0, "two" to 2.0, "three" to 3.0, "four" to 4.0,
    "five" to 5.0, "" to 6.0, "seven" to 7.0, "eight" to 8.0, "nine" to 9.0,
    "" to 10.0, "eleven" to 11.0, "twelve" to 12.0, "thirteen" to 13.0,
    "fourteen" to 14.0, "fifteen" to 15.0, "sixteen" to 16.0, "seventeen" to 17.0,
    "eighteen" to 18.0, "nineteen" to 19.0, "twenty" to 20.0, "thirty" to 30.0,
    "forty" to 40.0, "fifty" to 50.0, "sixty" to 60.0, "seventy" to 70.0,
    "eighty" to 80.0, "ninety" to 90.0,
)

/**
 * Second spoken-word table, checked after EN_UNITS. It also carries the fractional values 1.5 and
 * 2.5, so a run can hold a fractional cap before a scale multiplies it.
 */
private val HI_UNITS: Map<String, Double> = mapOf(
    "" to 1.0, "" to 2.0, "" to 3.0, "" to 4.0, "" to 5.0, "" to 5.0,
    "" to 6.0, "" to 6.0, "" to 7.0, "" to 8.0, "" to 9.0, "" to 10.0,
    "" to 20.0, "" to 25.0, "" to 30.0, "" to 40.0, "" to 50.0,
    "" to 60.0, "" to 70.0, "" to 80.0, "" to 90.0,
    "" to 1.5, "" to 2.5,
)

/**
 * Consulted by readToken only when findFigures gets hinglish == true. For example, "dhai" then
 * "lakhs" gives cap 2.5, and the scale makes acc 2.5 × 100000 = 250000.
 */
private val HG_UNITS: Map<String, Double> = mapOf(
    "" to 1.0, "teen" to 3.0, "char" to 4.0, "chaar" to 4.0,
    "paanch" to 5.0, "panch" to 5.0, "chhe" to 6.0, "saat" to 7.0, "aath" to 8.0,
    "" to 9.0, "" to 10.0, "bees" to 20.0, "pachees" to 25.0, "tees" to 30.0,
    "chalis" to 40.0, "chaalis" to 40.0, "pachaas" to 50.0, "pachas" to 50.0,
    "saath" to 60.0, "sattar" to 70.0, "assi" to 80.0, "nabbe" to 90.0,
    "dedh" to 1.5, "dhai" to 2.5,
)

/**
 * In a spoken run, 100 multiplies only the pending cap while larger scales move it into acc. For
 * example, "two hundred fifty thousand" gives cap 200, then 250, then acc 250 × 1000 = 250000.
 */
private val SCALES: Map<String, Double> = mapOf(
    "hundred" to 100.0, "thousand" to 1000.0, "" to 1000.0,
    "" to 100000.0, "lakhs" to 100000.0, "" to 100000.0, "lacs" to 100000.0, "" to 100000.0,
    "crore" to 10000000.0, "crores" to 10000000.0, "" to 10000000.0,
    "million" to 1000000.0, "" to 1000000.0, "" to 1000000.0,
    "billion" to 1000000000.0, "" to 1000000000.0, "" to 1000000000.0,
    "" to 100.0, "" to 1000.0, "" to 1000.0, "" to 100000.0,
    "" to 10000000.0, "" to 10000000.0, "" to 100.0,
    "hazaar" to 1000.0, "hazar" to 1000.0, "hajar" to 1000.0,
    "karod" to 10000000.0, "karor" to 10000000.0,
)

private val RUPEE_WORDS: Set<String> = setOf("", "", "", "", "", "", "", "", "", "", "", "")
private val DOLLAR_WORDS: Set<String> = setOf("$", "", "dollars", "dollar", "")
private val PERCENT_WORDS: Set<String> = setOf("%", "percent", "per cent", "", "", "pratishat", "percentage")

/**
 * readToken ignores entries whose value is empty, so those words come back as "other" rather than
 * as a unit.
 */
private val UNIT_WORDS: Map<String, String> = mapOf(
    "" to "", "" to "", "" to "", "" to "", "square" to "",
    "" to "", "acre" to "acre", "acres" to "acre", "" to "acre",
    "" to "", "" to "", "" to "", "yards" to "", "" to "", "" to "",
    "" to "", "" to "", "kilometres" to "", "kilometers" to "",
    "minutes" to "min", "mins" to "min", "min" to "min", "" to "min",
    "floor" to "floor", "storey" to "floor",
)

/**
 * Second words that findFigures consumes together with a qualifying unit word. A match against
 * AREA_M or AREA_YD then switches the unit.
 */
private val AREA_TAIL: Set<String> = setOf("feet", "foot", "", "", "", "", "metres", "meters", "metre", "meter", "", "yards", "yard", "")

/** Rate suffixes; they bind to the figure when adjacent. */
private val RATE_TAIL: Map<String, String> = mapOf(
    "month" to "/month", "monthly" to "/month", "mahina" to "/month", "mahine" to "/month",
    "" to "/month", "" to "/month", "year" to "/year", "yearly" to "/year",
    "annum" to "/year", "saal" to "/year", "" to "/year",
    "/month" to "/month", "" to "/month", "" to "/month", "/year" to "/year",
    "" to "/year",
)

private val DEVA_DIGIT = Regex("")
private val WRITTEN = Regex("", RegexOption.IGNORE_CASE)
private val TRAILING_DOTS = Regex("")
/**
 * Shared token for any unrecognised text; findFigures never starts a figure on it.
 */
private val OTHER = FigTok("other")

/**
 * Each Devanagari digit is replaced by its index in DEVA_DIGITS, which is its western value, so
 * the written-number pattern sees ASCII digits.
 */
private fun westernDigits(s: String): String = DEVA_DIGIT.replace(s) { m -> DEVA_DIGITS.indexOf(m.value).toString() }

/**
 * Order matters: the written-number pattern is tried first, then currency, percent, point, and,
 * scale, number words, units and rates. A word found in several tables therefore takes the
 * earliest kind.
 */
private fun readToken(t: String, hinglish: Boolean): FigTok {
    val token = westernDigits(t.trim())
    val b = bare(token)
    if (b.isEmpty()) return OTHER
    val bb = b.replace(TRAILING_DOTS, "")
    WRITTEN.find(bb)?.let { m ->
        val g = m.groupValues
        // Commas are removed from the integer group, so both the parse and the digit count see
        // digits only.
        val rawInt = g[2].replace(",", "")
        val num = parseFloatJs(rawInt + if (g[3].isNotEmpty()) "." + g[3] else "")
        var scale: Double? = null
        var pct = false
        val suf = g[4].lowercase()
        // A "%" suffix marks a percent, and a known non-zero scale suffix multiplies. Any other
        // non-empty suffix outside the short allow-list rejects the whole token.
        when {
            suf == "%" -> pct = true
            suf.isNotEmpty() && (SCALES[suf] ?: 0.0) != 0.0 -> scale = SCALES.getValue(suf)
            suf.isNotEmpty() && suf != "" && suf != "" && suf != "" && suf != "" -> return OTHER
        }
        // digits is the integer length; findFigures uses it to admit only four-digit years.
        return FigTok("num", value = num, cur = (if (g[1].isNotEmpty()) (if (g[1] == "$") "" else "") else null), spoken = false, glue = scale, gluePercent = pct, digits = rawInt.length)
    }
    if (b in RUPEE_WORDS || token.lowercase() in RUPEE_WORDS) return FigTok("rupee")
    if (b in DOLLAR_WORDS || token == "$") return FigTok("dollar")
    if (b in PERCENT_WORDS || token == "%") return FigTok("percent")
    if (b == "point" || b == "") return FigTok("point")
    if (b == "and") return FigTok("and")
    // Single-character scale keys are skipped here, so a lone letter is not read as a scale.
    SCALES[b]?.let { if (b.length > 1) return FigTok("scale", value = it) }
    EN_UNITS[b]?.let { return FigTok("num", value = it, spoken = true) }
    HI_UNITS[b]?.let { return FigTok("num", value = it, spoken = true) }
    if (hinglish) HG_UNITS[b]?.let { return FigTok("num", value = it, spoken = true) }
    UNIT_WORDS[b]?.takeIf { it.isNotEmpty() }?.let { return FigTok("unit", unit = it) }
    RATE_TAIL[b]?.takeIf { it.isNotEmpty() }?.let { return FigTok("rate", unit = it) }
    return OTHER
}

/**
 * Treats 0 and NaN as false, matching how a JavaScript number tests in a condition.
 */
private fun truthy(v: Double): Boolean = v != 0.0 && !v.isNaN()

/** Figure detection over clean words. [hinglish] opts in the Hinglish number words. */
fun findFigures(words: List<CleanWord>, hinglish: Boolean? = null): List<Figure> =
    findFigures(words.map { it.id }, words.map { it.text }, hinglish)

/**
 * Each loop pass either skips one token or emits a Figure covering tokens i..k-1 and resumes at k,
 * so figures never overlap. ids is sliced with the same indexes as texts, so it must be at least
 * as long.
 */
fun findFigures(ids: List<String>, texts: List<String>, hinglish: Boolean? = null): List<Figure> {
    val n = texts.size
    // A null hinglish counts as off.
    val toks = texts.map { readToken(it, hinglish == true) }
    val out = mutableListOf<Figure>()
    var i = 0
    while (i < n) {
        val head = toks[i]
        var cur: String? = null
        var k = i
        // A leading currency word starts the figure. If no number follows it, only that one token
        // is skipped.
        if (head.kind == "rupee" || head.kind == "dollar") {
            cur = if (head.kind == "rupee") "" else ""
            k = i + 1
        }
        if (k >= n || toks[k].kind != "num") { i++; continue }

        val base = toks[k]
        var spoken = base.spoken == true
        var cap: Double
        var acc: Double
        var frac = ""
        var pct = false
        var asYear = false

        if (spoken) {
            // Spoken numerals: units add up, scales multiply, a spoken "point" starts the decimal digits.
            cap = 0.0
            acc = 0.0
            var seen = false
            while (k < n) {
                val tk = toks[k]
                if (tk.kind == "num" && tk.spoken == true) {
                    val vv = tk.value ?: Double.NaN
                    // Once a fraction has begun, each further spoken unit is appended as a decimal
                    // digit. For example, "two point five" gives cap 2 and frac "5", so the total
                    // is 2.5.
                    if (frac != "" || (seen && toks.getOrNull(k - 1)?.kind == "point")) frac += jsNumber(vv)
                    else if (!seen || (cap % 10 == 0.0 && cap >= 20 && vv < 10)) cap += vv
                    else break
                    seen = true; k++; continue
                }
                if (tk.kind == "point" && seen && frac == "") {
                    val nxt = toks.getOrNull(k + 1)
                    if (nxt == null || nxt.kind != "num" || nxt.spoken != true) break
                    frac = jsNumber(nxt.value ?: Double.NaN); seen = true; k += 2; continue
                }
                // A zero cap counts as 1 here. 100 keeps the product pending so a larger scale can
                // still apply; other scales add into acc and reset cap. For example, "one point
                // five lakhs" gives 1.5 × 100000 = 150000.
                if (tk.kind == "scale") {
                    if (!truthy(cap)) cap = 1.0
                    val withFrac = cap + (if (frac.isNotEmpty()) parseFloatJs("0.$frac") else 0.0)
                    val sv = tk.value ?: Double.NaN
                    if (sv == 100.0) cap = withFrac * 100.0 else { acc += withFrac * sv; cap = 0.0 }
                    frac = ""; seen = false; k++; continue
                }
                // "and" is skipped only after some value and before a number, so "one hundred and
                // five" gives 100, then cap 105.
                if (tk.kind == "and" && (truthy(acc) || truthy(cap)) && toks.getOrNull(k + 1)?.kind == "num") {
                    seen = false; k++; continue
                }
                break
            }
            spoken = true
        } else {
            // For written digits, a scale suffix multiplies at once: a value of 2.5 with suffix
            // scale 10000000 gives acc 25000000 and cap 0.
            cap = base.value ?: Double.NaN
            if (cur == null) cur = base.cur
            if (base.gluePercent) { pct = true; acc = 0.0 }
            else if (base.glue != null) { acc = cap * base.glue; cap = 0.0 }
            else acc = 0.0
            // A bare four-digit value from 1900 to 2099 with no currency is a year candidate; a
            // following scale word cancels it.
            asYear = cur == null && !base.hasGlue && base.digits == 4 && cap >= 1900.0 && cap <= 2099.0
            k++
        }
        // A separate scale word after written digits multiplies them: "5" then "lakhs" gives acc
        // 500000.
        if (!spoken && k < n && toks[k].kind == "scale") {
            acc += cap * (toks[k].value ?: Double.NaN)
            k++
            cap = 0.0
            asYear = false
        }
        var total = acc + cap + (if (frac.isNotEmpty()) parseFloatJs("0.$frac") else 0.0)
        // For a plain written number, the parsed value is used directly instead of the rebuilt
        // sum.
        if (!spoken && base.value != null && !base.hasGlue && acc == 0.0 && frac == "") total = base.value

        // A trailing currency word counts only when no currency was found yet.
        if (k < n && (toks[k].kind == "rupee" || toks[k].kind == "dollar") && cur == null) {
            cur = if (toks[k].kind == "rupee") "" else ""
            k++
        }
        if (k < n && toks[k].kind == "percent") { k++; pct = true }
        var unit: String? = null
        // A qualifying unit followed by an area-tail word consumes both tokens. A metre or yard
        // tail switches the unit; the other tail words keep it.
        if (k < n && toks[k].kind == "unit") {
            unit = toks[k].unit
            val lookEnd = k + 1
            if (unit == "" && lookEnd < n && bare(texts[lookEnd]) in AREA_TAIL) {
                val tb = bare(texts[lookEnd])
                if (AREA_M.containsMatchIn(tb)) unit = "" else if (AREA_YD.containsMatchIn(tb)) unit = ""
                k += 2
            } else k = lookEnd
        }
        // A rate word binds only to money or to a figure with a unit, and is appended to that
        // unit: "acre" then "/year" gives "acre/year".
        if (k < n && toks[k].kind == "rate" && (cur != null || unit?.isNotEmpty() == true)) {
            unit = (unit ?: "") + toks[k].unit; k++
        } else {
            val lead = k + 1
            // Otherwise a lead word such as "per" followed by a rate word attaches to money only,
            // and the rate replaces any unit.
            if (lead < n && RATE_LEAD.containsMatchIn(bare(texts[k])) && toks[lead].kind == "rate" && cur != null) {
                unit = toks[lead].unit; k += 2
            }
        }

        // Kind priority is money, then percent, then size, then year, then count.
        val kind = if (cur != null) "money" else if (pct) "percent" else if (unit?.isNotEmpty() == true) "size" else if (asYear) "year" else "count"
        out.add(Figure(kind, total, cur, unit, ids.subList(i, k).toList(), i, k - 1, spoken))
        i = k
    }
    return out
}

private val AREA_M = Regex("""^(metres|meters|metre|meter|m)\z""")
private val AREA_YD = Regex("""^(yards|yard|gaj)\z""")
private val RATE_LEAD = Regex("""^(per|a|every|har|प्रति|हर)\z""")
private val INDIAN_PAIRS = Regex("")
private val WESTERN_TRIPLES = Regex("")
private val TRAILING_ZEROS = Regex("")

/** Indian digit grouping of the integer part. */
fun groupIndian(n: Double): String {
    val neg = n < 0
    // The fraction is dropped and the sign kept; values below 1000 come back ungrouped.
    val a = floor(abs(n))
    val s = jsIntString(a)
    if (s.length <= 3) return (if (neg) "-" else "") + s
    val last3 = s.substring(s.length - 3)
    val head = s.substring(0, s.length - 3)
    // The last three digits stay as one group, and only the leading part is split by INDIAN_PAIRS.
    val groupedHead = INDIAN_PAIRS.replace(head, ",")
    return (if (neg) "-" else "") + groupedHead + "," + last3
}

/** Western grouping of the integer part, used for dollar figures. */
fun groupWestern(n: Double): String {
    val neg = n < 0
    val a = floor(abs(n))
    return (if (neg) "-" else "") + WESTERN_TRIPLES.replace(jsIntString(a), ",")
}

/** At most [max] decimals, trailing zeros trimmed. */
fun trimDecimals(v: Double, max: Int = 2): String {
    val s = toFixed(v, max)
    // The point check means a result with no decimal places keeps its integer zeros.
    return if ('.' in s) s.replace(TRAILING_ZEROS, "") else s
}

/**
 * Write a Figure back into display parts. Large values are scaled down with a scale word in the
 * tail; [WriteOpts.devanagari] switches the scale words.
 */
fun writeFigure(f: Figure, o: WriteOpts = WriteOpts()): FigureText {
    // scaleWords defaults to "long". When it is not long and Devanagari is off, the lakh and crore
    // words are left out of the tail.
    val long = (o.scaleWords ?: "long") == "long"
    val dev = o.devanagari == true
    val lakhW = if (dev) "" else ""
    val croreW = if (dev) "" else " crore"
    val decimals = o.maxDecimals ?: 2
    val v = f.value

    if (f.kind == "money" && f.currency == "") {
        // Dollar money at least 1e9, 1e6 or 10000 is divided down by 1e9, 1e6 or 1000, so 25000
        // becomes 25. Smaller amounts are grouped in threes with decPart.
        if (v >= 1e9) return FigureText("$", trimDecimals(v / 1e9, decimals), "" + rateOf(f.unit))
        if (v >= 1e6) return FigureText("$", trimDecimals(v / 1e6, decimals), "" + rateOf(f.unit))
        if (v >= 10000) return FigureText("$", trimDecimals(v / 1000.0, decimals), "" + rateOf(f.unit))
        return FigureText("$", groupWestern(v) + decPart(v, decimals), rateOf(f.unit))
    }

    if (f.kind == "money") {
        // Other money at least 1e7 is shown in crores and at least 1e5 in lakhs, so 250000 / 1e5 =
        // 2.5. Below that it gets Indian grouping plus decPart; any rate part of the unit rides in
        // the tail.
        if (v >= 1e7) return FigureText("", trimDecimals(v / 1e7, decimals), (if (long || dev) croreW else "") + rateOf(f.unit))
        if (v >= 1e5) return FigureText("", trimDecimals(v / 1e5, decimals), (if (long || dev) lakhW else "") + rateOf(f.unit))
        return FigureText("", groupIndian(v) + decPart(v, decimals), rateOf(f.unit))
    }
    if (f.kind == "percent") {
        // Percentages keep at most one decimal.
        return FigureText("", trimDecimals(v, 1), "%")
    }
    if (f.kind == "year") {
        // Years stay ungrouped.
        return FigureText("", jsIntString(jsRound(v)), "")
    }
    val unit = f.unit
    // A unit starting with "/" is glued directly, and any other unit gets a leading space. Only
    // unitless values are scaled to lakh or crore, so a figure with a unit always shows its full
    // grouped digits.
    val tail = if (unit?.isNotEmpty() == true) (if (unit.startsWith("/")) unit else " $unit") else ""
    if (v >= 1e7 && (unit == null || unit.isEmpty())) return FigureText("", trimDecimals(v / 1e7, decimals), if (long || dev) croreW else "")
    if (v >= 1e5 && (unit == null || unit.isEmpty())) return FigureText("", trimDecimals(v / 1e5, decimals), if (long || dev) lakhW else "")
    return FigureText("", groupIndian(v) + decPart(v, decimals), tail)
}

/**
 * Keeps the unit from its first '/', so "acre/year" yields "/year" and a unit with no slash yields
 * nothing.
 */
private fun rateOf(unit: String?): String = if (unit != null && '/' in unit) unit.substring(unit.indexOf('/')) else ""

/**
 * Returns the decimal tail including its point, taken from trimDecimals of the fraction. A
 * fraction under 1e-9, or one written as "0" or "1" at dec places, adds nothing.
 */
private fun decPart(v: Double, dec: Int): String {
    val frac = v - floor(v)
    if (frac < 1e-9) return ""
    val s = trimDecimals(frac, dec)
    if (s == "0" || s == "1") return ""
    return s.substring(1)
}

/** Joins the parts into one plain string. */
fun figureString(t: FigureText): String = t.lead + t.number + t.tail

/** Counting-up display string at progress [p]∈[0,1], in the same grouping as the parts. */
fun countingText(f: Figure, p: Double, o: WriteOpts = WriteOpts()): FigureText {
    // The final figure is written first, and then its displayed number, not f.value, is scaled by
    // p clamped to [0,1]. Lead, tail and scale word therefore stay fixed while the number counts:
    // a shown 2.5 at p 0.5 is 1.25 before formatting.
    val base = writeFigure(f, o)
    val pv = if (p <= 0) 0.0 else if (p >= 1) 1.0 else p
    val num = parseFloatJs(base.number.replace(",", ""))
    val fracDigits = base.number.split(*charArrayOf()).let { if (it.size > 1) it[1].length else 0 }
    val v = num * pv
    val fixed = if (fracDigits > 0) toFixed(v, fracDigits) else jsIntString(jsRound(v))
    // If the final number carried commas, the floored intermediate value is regrouped the Indian
    // way.
    val n = if (base.number.contains(',')) {
        groupIndian(floor(v)) + if (fracDigits > 0) "." + (fixed.split(*charArrayOf()).getOrNull(1) ?: "undefined") else ""
    } else fixed
    return FigureText(base.lead, n, base.tail)
}
