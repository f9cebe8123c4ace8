/*
 * Turns CSS value tokens (lengths, colours, shadows, transforms, transform origins, gradients and
 * filters) into typed values and Android Matrix objects. Lengths stay symbolic as Len until a
 * caller supplies the percentage base and em size through px. splitTop and functions are the
 * shared tokenisers: shadows, filters, gradients and transforms pass through them before len,
 * colour and angle convert single tokens. Several parsers memoise results in ConcurrentHashMap
 * caches; the shadow and filter keys include the em size because their pixel values depend on it.
 */
package com.rentaro.render.captions.looks.dom

import android.graphics.Color
import android.graphics.Matrix
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

/** Parses CSS token strings into typed values. */
internal object CssValues {

    const val NONE = 0

    // --- length ---
    /** A length kept symbolic: px/%/em/rem. [AUTO] defers to the call-site default. */
    internal class Len(val v: Float, val unit: Char) {
        /**
         * Auto is marked by the sentinel unit 'a', which AUTO carries.
         */
        val auto get() = unit == 'a'
        /**
         * Converts to pixels: '%' takes a fraction of base, 'e' multiplies by em, 'r' uses a fixed
         * 16px root, and px or any other unit returns v as is; e.g. Len(50f,'%').px(300f, 20f) =
         * 150 and Len(1.5f,'e').px(0f, 20f) = 30, while AUTO yields its v, 0.
         */
        fun px(base: Float, em: Float): Float = when (unit) {
            'p' -> v; '%' -> v / 100f * base; 'e' -> v * em; 'r' -> v * 16f; else -> v
        }
        /**
         * AUTO is the instance parseLen returns for auto, empty and viewport tokens; ZERO is a 0px
         * length.
         */
        companion object { val AUTO = Len(0f, 'a'); val ZERO = Len(0f, 'p') }
    }

    /** Parsed lengths, keyed by the untrimmed token. */
    private val lenCache = ConcurrentHashMap<String, Len>()

    /** A number, or a "<num><unit>" string. Numbers are px. */
    fun len(v: Any?): Len? = when (v) {
        // Null and values that are neither numbers nor strings give null, so callers fall back
        // with ?:; numbers skip the cache and count as px.
        null -> null
        is Number -> Len(v.toFloat(), 'p')
        is String -> lenCache.getOrPut(v) { parseLen(v.trim()) }
        else -> null
    }

    private fun parseLen(s: String): Len {
        if (s == "auto" || s.isEmpty()) return Len.AUTO
        // Receives a trimmed token; an unreadable number becomes 0 in the chosen unit rather than
        // null, e.g. 'abcpx' gives 0px.
        return when {
            s.endsWith("px") -> Len(s.dropLast(2).trim().toFloatOrNull() ?: 0f, 'p')
            s.endsWith("%") -> Len(s.dropLast(1).trim().toFloatOrNull() ?: 0f, '%')
            // rem is tested before em because every rem token also ends with em; in the other
            // order '1.5rem' would lose only 'em' and parse as 0.
            s.endsWith("rem") -> Len(s.dropLast(3).trim().toFloatOrNull() ?: 0f, 'r')
            s.endsWith("em") -> Len(s.dropLast(2).trim().toFloatOrNull() ?: 0f, 'e')
            // viewport units are not modelled; treat as auto so defaults apply
            s.endsWith("vw") || s.endsWith("vh") -> Len.AUTO
            else -> Len(s.toFloatOrNull() ?: 0f, 'p')
        }
    }

    /**
     * Plain number reader with no unit handling: '12px' gives null because toFloatOrNull rejects
     * the suffix.
     */
    fun num(v: Any?): Float? = when (v) {
        is Number -> v.toFloat(); is String -> v.trim().toFloatOrNull(); else -> null
    }

    // --- splitting at top level (commas / spaces outside parentheses) ---
    fun splitTop(s: String, sep: Char): List<String> {
        // Tracks parenthesis depth so separators inside functions stay in one token:
        // splitTop("rgb(0, 0, 0) 2px", ' ') gives ["rgb(0, 0, 0)", "2px"]. With sep ' ' any
        // whitespace splits, and runs of separators give no empty tokens because flushToken skips
        // blank buffers.
        val out = ArrayList<String>(); val cur = StringBuilder(); var depth = 0
        for (c in s) {
            when {
                c == '(' -> { depth++; cur.append(c) }
                c == ')' -> { depth--; cur.append(c) }
                c == sep && depth == 0 -> flushToken(out, cur)
                (sep == ' ' && c.isWhitespace()) && depth == 0 -> flushToken(out, cur)
                else -> cur.append(c)
            }
        }
        // Adds the trailing token, which has no separator after it.
        if (cur.isNotBlank()) out.add(cur.toString().trim())
        return out
    }
    private fun flushToken(out: MutableList<String>, cur: StringBuilder) {
        // Tokens are trimmed and blank ones dropped; the buffer is cleared either way.
        if (cur.isNotBlank()) out.add(cur.toString().trim()); cur.setLength(0)
    }

    // --- colour ---
    private val NAMED: Map<String, Int> = mapOf(
        "transparent" to Color.TRANSPARENT, "black" to Color.BLACK, "white" to Color.WHITE,
        "red" to Color.RED, "green" to 0xff008000.toInt(),
        "blue" to Color.BLUE, "yellow" to Color.YELLOW, "orange" to 0xffffa500.toInt(),
        "gray" to 0xff808080.toInt(), "grey" to 0xff808080.toInt(), "gold" to 0xffffd700.toInt(),
        "pink" to 0xffffc0cb.toInt(), "purple" to 0xff800080.toInt(), "currentcolor" to 1,
    )

    /**
     * A prefix or name test only, used to sort tokens into colours and others; '#zz' passes here,
     * and colour() then returns null for it.
     */
    fun isColour(s: String): Boolean {
        val t = s.trim().lowercase()
        return t.startsWith("#") || t.startsWith("rgb") || t.startsWith("hsl") || NAMED.containsKey(t)
    }

    /** Parsed colours keyed by the trimmed token; only successful parses are stored. */
    private val colourCache = ConcurrentHashMap<String, Int>()

    /** A parsed colour; null for anything that is not one. `currentcolor` resolves to [current]. */
    fun colour(v: Any?, current: Int = Color.BLACK): Int? {
        if (v !is String) return null
        val t = v.trim()
        // currentcolor is answered before the cache because its result depends on current; a
        // cached value would pin the first caller's colour.
        if (t.equals("currentcolor", true)) return current
        colourCache[t]?.let { return it }
        // The cache key keeps the original case while parsing uses the lowercased text. Bad hex
        // digits or numbers raise NumberFormatException, which becomes null, and failures are not
        // stored, so a bad token is parsed again on each call.
        val c = try { parseColour(t.lowercase()) } catch (e: NumberFormatException) { null } ?: return null
        colourCache[t] = c
        return c
    }

    private fun parseColour(t: String): Int? {
        // The entry with value 1 belongs to currentcolor, which colour() handles; skipping it here
        // lets that name fall through to null.
        NAMED[t]?.let { if (it != 1) return it }
        when {
            t.startsWith("#") -> {
                val h = t.substring(1)
                return when (h.length) {
                    // Short forms double each digit, so '#f80' is read as ff, 88, 00 with full
                    // alpha; the four-digit form takes alpha from its last digit.
                    3 -> Color.argb(255, hex("${h[0]}${h[0]}"), hex("${h[1]}${h[1]}"), hex("${h[2]}${h[2]}"))
                    4 -> Color.argb(hex("${h[3]}${h[3]}"), hex("${h[0]}${h[0]}"), hex("${h[1]}${h[1]}"), hex("${h[2]}${h[2]}"))
                    // Six digits give RGB only; OR-ing in the top byte sets full alpha.
                    6 -> (0xff000000.toInt() or hex(h))
                    // Eight digits are RRGGBBAA, so alpha comes from the last pair and is passed
                    // first to argb.
                    8 -> Color.argb(hex(h.substring(6, 8)), hex(h.substring(0, 2)), hex(h.substring(2, 4)), hex(h.substring(4, 6)))
                    else -> null
                }
            }
            t.startsWith("rgb") -> {
                // Covers rgb and rgba since only the prefix is tested; commas, spaces and '/' all
                // separate arguments, so 'rgb(255, 0, 0, 0.5)' and 'rgb(255 0 0 / 50%)' both yield
                // four parts.
                val nums = colourArgs(t)
                if (nums.size < 3) return null
                // Alpha accepts a 0..1 number or a percentage and is clamped before scaling to
                // 0..255, e.g. 50% gives 0.5 and then 128.
                val a = if (nums.size >= 4) (nums[3].let { if (it.endsWith("%")) it.dropLast(1).toFloat() / 100f else it.toFloat() }) else 1f
                return Color.argb(Math.round(a.coerceIn(0f, 1f) * 255),
                    channel(nums[0]).coerceIn(0, 255), channel(nums[1]).coerceIn(0, 255),
                    channel(nums[2]).coerceIn(0, 255))
            }
            t.startsWith("hsl") -> {
                val p = colourArgs(t)
                if (p.size < 3) return null
                // Hue accepts a plain or deg number; any other unit makes toFloat throw, and
                // colour() then returns null.
                val h = p[0].removeSuffix("deg").toFloat()
                val s = p[1].removeSuffix("%").toFloat() / 100f
                val l = p[2].removeSuffix("%").toFloat() / 100f
                val a = if (p.size >= 4) p[3].let { if (it.endsWith("%")) it.dropLast(1).toFloat() / 100f else it.toFloat() } else 1f
                val rgb = hslToRgb(h, s, l)
                return Color.argb(Math.round(a * 255), rgb[0], rgb[1], rgb[2])
            }
        }
        return null
    }
    /**
     * Takes the text between the first '(' and the last ')', split on commas, spaces and '/', with
     * blanks removed.
     */
    private fun colourArgs(t: String) = t.substringAfter('(').substringBeforeLast(')')
        .split(',', ' ', '/').map { it.trim() }.filter { it.isNotEmpty() }
    private fun hex(s: String): Int = s.toInt(16)
    /**
     * Percent channels scale by 2.55, so 100% gives 255 and 50% gives 128 after rounding 127.5;
     * the caller clamps to 0..255.
     */
    private fun channel(s: String) = Math.round(if (s.endsWith("%")) s.dropLast(1).toFloat() * 2.55f else s.toFloat())
    private fun hslToRgb(h: Float, s: Float, l: Float): IntArray {
        // Normalises hue into [0,1), negative input included: -90 becomes 270, then 0.75.
        val hh = ((h % 360f) + 360f) % 360f / 360f
        // q and p are the upper and lower channel bounds for this lightness and saturation; l=0.5
        // and s=1 give q=1 and p=0.
        val q = if (l < 0.5f) l * (1 + s) else l + s - l * s
        val p = 2 * l - q
        // Maps a hue offset to one channel: wraps t into [0,1], rises from p to q over the first
        // sixth, holds q up to one half, falls back to p by two thirds and stays there.
        fun h2c(t: Float): Float {
            var x = t; if (x < 0) x += 1f; if (x > 1) x -= 1f
            return when {
                x < 1f / 6 -> p + (q - p) * 6 * x
                x < 1f / 2 -> q
                x < 2f / 3 -> p + (q - p) * (2f / 3 - x) * 6
                else -> p
            }
        }
        // Red, green and blue sample the hue a third apart; hsl(0,100%,50%) gives red at 1/3 → q →
        // 255, green at 0 → p → 0, and blue at -1/3, wrapped to 2/3 → p → 0.
        return intArrayOf(Math.round(h2c(hh + 1f / 3) * 255), Math.round(h2c(hh) * 255),
            Math.round(h2c(hh - 1f / 3) * 255))
    }

    /** Multiply a colour's alpha by [a]. */
    fun fadeColour(c: Int, a: Float): Int {
        // Scales the existing alpha rather than replacing it: alpha 200 with a=0.5 gives 100, and
        // a outside 0..1 is clamped.
        val alpha = Math.round(Color.alpha(c) * a.coerceIn(0f, 1f))
        return Color.argb(alpha, Color.red(c), Color.green(c), Color.blue(c))
    }

    // --- shadow ---
    internal class Shadow(val dx: Float, val dy: Float, val blur: Float, val spread: Float,
                          val colour: Int?, val inset: Boolean)

    // Parsed shadow lists keyed by the token string and the em size.
    private val shadowCache = ConcurrentHashMap<String, List<Shadow>>()

    fun shadows(v: Any?, em: Float): List<Shadow> {
        if (v !is String || v.isBlank() || v.trim() == "none") return emptyList()
        /**
         * The em size is part of the key because em lengths are resolved to pixels here, so '0 0
         * 1em red' gives different shadows at em 16 and em 20.
         */
        val key = "$v|$em"
        shadowCache[key]?.let { return it }
        val out = ArrayList<Shadow>()
        /**
         * Splitting on top-level commas keeps the commas inside rgb(...) with their own shadow.
         */
        for (one in splitTop(v, ',')) {
            val toks = splitTop(one, ' ')
            var inset = false; var colour: Int? = null
            val lens = ArrayList<Float>()
            // 'inset' sets the flag and colour-looking tokens set colour, where a later colour
            // wins and an unparseable one leaves null; other tokens are read as lengths with a
            // percentage base of 0, so percentages resolve to 0.
            for (t in toks) {
                when {
                    t == "inset" -> inset = true
                    isColour(t) -> colour = colour(t)
                    else -> len(t)?.let { lens.add(it.px(0f, em)) }
                }
            }
            // A shadow needs at least dx and dy, and entries with fewer lengths are dropped; '2px
            // 3px 4px black' gives dx 2, dy 3, blur 4 and spread 0.
            if (lens.size >= 2) out.add(Shadow(lens[0], lens[1], lens.getOrElse(2) { 0f },
                lens.getOrElse(3) { 0f }, colour, inset))
        }
        /**
         * putIfAbsent returns any list another thread stored first, so concurrent callers share
         * one list.
         */
        return shadowCache.putIfAbsent(key, out) ?: out
    }

    // --- transform: a list of functions -> one affine Matrix ---
    /** Ordered CSS functions, each with its comma/space-separated arguments. */
    internal class Fn(val name: String, val args: List<String>)

    /**
     * Scans name(...) groups by hand so each function keeps its own argument string; names run up
     * to '(' or whitespace, commas and whitespace between functions are skipped, and a bare word
     * such as 'none' becomes a Fn with no arguments.
     */
    fun functions(s: String): List<Fn> {
        val out = ArrayList<Fn>(); var i = 0
        while (i < s.length) {
            while (i < s.length && (s[i].isWhitespace() || s[i] == ',')) i++
            val start = i
            while (i < s.length && s[i] != '(' && !s[i].isWhitespace()) i++
            if (i < s.length && s[i] == '(') {
                val name = s.substring(start, i).trim()
                var depth = 0; val a0 = i + 1
                // Counts depth from the opening '(' so nested calls such as rgb() inside
                // drop-shadow stay in the arguments; the loop stops at the matching ')' or at the
                // end of the string.
                while (i < s.length) { if (s[i] == '(') depth++; if (s[i] == ')') { depth--; if (depth == 0) break }; i++ }
                // Math.min covers the case where no ')' was found and i reached s.length; i++ then
                // steps past the ')'.
                val argString = s.substring(a0, Math.min(i, s.length)); i++
                // gradients and drop-shadow keep their whole argument string
                val parts = if (name.contains("gradient") || name == "drop-shadow") listOf(argString)
                            else splitTop(argString.replace(',', ' '), ' ')
                // Other functions have commas turned into spaces before splitting, so
                // 'translate(10px, 20%)' gives args [10px, 20%].
                out.add(Fn(name, parts))
            } else if (start < i) out.add(Fn(s.substring(start, i), emptyList()))
        }
        return out
    }

    /**
     * Converts an angle token to degrees: 100grad → 90, 0.25turn → 90, PI rad → 180. grad is
     * tested before rad because 'grad' also ends with 'rad'. A unitless token counts as degrees
     * and an unreadable one as 0.
     */
    private fun angle(s: String): Float {
        val t = s.trim()
        return when {
            t.endsWith("deg") -> t.dropLast(3).toFloat()
            t.endsWith("grad") -> t.dropLast(4).toFloat() * 0.9f
            t.endsWith("rad") -> t.dropLast(3).toFloat() * 180f / PI.toFloat()
            t.endsWith("turn") -> t.dropLast(4).toFloat() * 360f
            else -> t.toFloatOrNull() ?: 0f
        }
    }

    /** Fold a transform function list into one Matrix; null for a blank or `none` value. */
    fun transform(v: Any?, w: Float, h: Float, em: Float): Matrix? {
        // Null rather than an identity matrix marks the absence of a transform.
        if (v !is String || v.isBlank() || v.trim() == "none") return null
        return computeTransform(v, w, h, em)
    }

    /**
     * preConcat makes m = m·part, so the first listed function is outermost: 'translate(10px)
     * rotate(90deg)' rotates a point first and then moves it by 10px.
     */
    private fun computeTransform(v: String, w: Float, h: Float, em: Float): Matrix {
        val m = Matrix()
        for (f in functions(v)) {
            val args = f.args
            val part = Matrix()
            // Percent translations resolve against w for x and h for y. translate with one
            // argument moves only along x, and translate3d ignores z. Unknown names leave part as
            // identity, so they add nothing.
            when (f.name) {
                "translateX" -> part.setTranslate(len(args.getOrElse(0) { "0" })?.px(w, em) ?: 0f, 0f)
                "translateY" -> part.setTranslate(0f, len(args.getOrElse(0) { "0" })?.px(h, em) ?: 0f)
                "translate", "translate3d" -> part.setTranslate(
                    len(args.getOrElse(0) { "0" })?.px(w, em) ?: 0f,
                    if (args.size > 1) len(args[1])?.px(h, em) ?: 0f else 0f)
                "scale" -> { val sx = args.getOrElse(0) { "1" }.toFloatOrNull() ?: 1f
                             // A missing second factor copies the first, so scale(2) scales both
                             // axes by 2.
                             val sy = args.getOrElse(1) { sx.toString() }.toFloatOrNull() ?: sx; part.setScale(sx, sy) }
                "scaleX" -> part.setScale(args.getOrElse(0) { "1" }.toFloatOrNull() ?: 1f, 1f)
                "scaleY" -> part.setScale(1f, args.getOrElse(0) { "1" }.toFloatOrNull() ?: 1f)
                "rotate", "rotateZ" -> part.setRotate(angle(args.getOrElse(0) { "0" }))
                "skew" -> { val ax = tanOf(angle(args.getOrElse(0) { "0" }))
                            // Skew angles become shear factors through tan, so skew(45deg) gives
                            // kx = 1 and ky = 0.
                            val ay = tanOf(angle(args.getOrElse(1) { "0" })); part.setSkew(ax, ay) }
                "skewX" -> part.setSkew(tanOf(angle(args.getOrElse(0) { "0" })), 0f)
                "skewY" -> part.setSkew(0f, tanOf(angle(args.getOrElse(0) { "0" })))
                "matrix" -> if (args.size >= 6) { val n = args.map { it.toFloat() }
                            // CSS matrix(a,b,c,d,e,f) is listed column by column, while setValues
                            // takes rows, hence the row order a,c,e / b,d,f / 0,0,1.
                            part.setValues(floatArrayOf(n[0], n[2], n[4], n[1], n[3], n[5], 0f, 0f, 1f)) }
                "matrix3d" -> if (args.size >= 16) { val n = args.map { it.toFloat() }   // use 2-D elements
                            // matrix3d lists 16 values column by column; indices 0,4,12 / 1,5,13 /
                            // 3,7,15 keep the x, y and w rows and the x, y and translation
                            // columns, and drop z.
                            part.setValues(floatArrayOf(n[0], n[4], n[12], n[1], n[5], n[13], n[3], n[7], n[15])) }
            }
            // the listed functions multiply left to right: m = m·part
            m.preConcat(part)
        }
        return m
    }
    /**
     * Takes degrees, as returned by angle().
     */
    private fun tanOf(deg: Float) = kotlin.math.tan(deg * PI.toFloat() / 180f)

    /** A CSS `<transform-origin>` token list → absolute (x,y), default centre. */
    fun origin(v: Any?, w: Float, h: Float, em: Float): Pair<Float, Float> {
        // A missing value, or one that is neither a string nor a number, gives the box centre; a
        // number becomes a single x token in px.
        val parts = when (v) { is String -> splitTop(v, ' '); is Number -> listOf(v.toString()); else -> return Pair(w / 2f, h / 2f) }
        var ox: Float? = null; var oy: Float? = null; val lens = ArrayList<String>()
        // Keywords fix an axis directly; 'center' is turned into 50% and, like other tokens, fills
        // the first axis still unset.
        for (p in parts) when (p) {
            "left" -> ox = 0f;  "right" -> ox = w;  "center" -> lens.add("50%")
            "top" -> oy = 0f;   "bottom" -> oy = h;  else -> lens.add(p)
        }
        // Remaining tokens fill x first and then y, skipping an axis a keyword already set: 'top
        // 25%' gives y 0 and x at 25% of w, while '10px' alone gives x 10 and y at the centre.
        var li = 0
        if (ox == null && lens.size > li) ox = len(lens[li++])?.px(w, em)
        if (oy == null && lens.size > li) oy = len(lens[li])?.px(h, em)
        return Pair(ox ?: w / 2f, oy ?: h / 2f)
    }

    // --- gradients ---
    internal class Stop(val colour: Int, val pos: Float?)
    /**
     * angleDeg follows CSS, with 0 pointing up and 180 (the default) pointing down; toCorner keeps
     * the text after 'to ' so gradientLine can recompute two-word corners for the box.
     */
    internal class Gradient(val kind: Char /* 'l' linear, 'r' radial */, val angleDeg: Float,
                            val stops: List<Stop>, val toCorner: String? = null)

    // Parsed gradients keyed by the exact token string; strings that are no gradient are not stored.
    private val gradCache = ConcurrentHashMap<String, Gradient>()

    /**
     * The key is the untrimmed string; a null from parseGradient is not stored, so a later call
     * parses it again.
     */
    fun gradient(v: Any?): Gradient? {
        if (v !is String) return null
        gradCache[v]?.let { return it }
        val g = parseGradient(v) ?: return null
        return gradCache.putIfAbsent(v, g) ?: g
    }

    private fun parseGradient(v: String): Gradient? {
        // Only the first function whose name ends in gradient is used. Its whole argument string
        // is split on top-level commas, so 'linear-gradient(to right, red, blue 80%)' gives ['to
        // right', 'red', 'blue 80%'].
        val fn = functions(v).firstOrNull { it.name.endsWith("gradient") } ?: return null
        val parts = splitTop(fn.args.firstOrNull() ?: return null, ',')
        val radial = fn.name.contains("radial")
        var idx = 0; var angle = 180f; var corner: String? = null
        if (parts.isNotEmpty()) {
            val head = parts[0].trim()
            // A leading direction or angle uses up the first part ('to right' → 90, '0.5turn' →
            // 180). For radial gradients, a first part whose first word is not a colour (shape,
            // size or position) is skipped.
            when {
                head.startsWith("to ") -> { corner = head.removePrefix("to ").trim(); angle = cornerAngle(corner); idx = 1 }
                head.endsWith("deg") || head.endsWith("turn") || head.endsWith("rad") -> { angle = angle(head); idx = 1 }
                // radial<circle|ellipse...> [position]: skip a leading size/position token, no colour
                radial && !isColour(splitTop(head, ' ').first()) -> idx = 1
            }
        }
        val stops = ArrayList<Stop>()
        // Each stop takes its first colour-looking token, and parts without one or with an
        // unparseable colour are skipped. Only percentages count as positions, so '10px' is
        // ignored, and two positions repeat the colour: 'red 20% 40%' gives red stops at 0.2 and
        // 0.4.
        for (s in parts.drop(idx)) {
            val sub = splitTop(s, ' ')
            val colTok = sub.firstOrNull { isColour(it) } ?: continue
            val col = colour(colTok) ?: continue
            val posToks = sub.filter { !isColour(it) }.mapNotNull { t -> if (t.endsWith("%")) t.dropLast(1).toFloatOrNull()?.div(100f) else null }
            if (posToks.isEmpty()) stops.add(Stop(col, null)) else for (p in posToks) stops.add(Stop(col, p))
        }
        // With no usable stop there is no gradient, and gradient() returns null without caching.
        if (stops.isEmpty()) return null
        return Gradient(if (radial) 'r' else 'l', angle, stops, corner)
    }
    /**
     * Maps 'to <side>' to CSS degrees. Two-word corners get square-box angles here, which
     * gradientLine replaces with the box's real angle. Unknown text falls back to 180.
     */
    private fun cornerAngle(c: String): Float = when (c) {
        "top" -> 0f; "top right", "right top" -> 45f; "right" -> 90f; "bottom right", "right bottom" -> 135f
        "bottom" -> 180f; "bottom left", "left bottom" -> 225f; "left" -> 270f; "left top", "top left" -> 315f
        else -> 180f
    }
    /**
     * Resolve [stops] colours + positions: unspecified positions interpolate between neighbours,
     * the first/last default to 0/1, and positions are clamped monotonic.
     */
    fun resolvedStops(stops: List<Stop>): Pair<IntArray, FloatArray> {
        // Expects at least one stop, which parseGradient guarantees; an empty list would index
        // past the array.
        val n = stops.size
        val pos = FloatArray(n) { stops[it].pos ?: Float.NaN }
        // Fixing both ends first means every NaN run has a known neighbour on each side, so
        // pos[i-1] and the j scan stay in range.
        if (pos[0].isNaN()) pos[0] = 0f; if (pos[n - 1].isNaN()) pos[n - 1] = 1f
        var i = 0
        while (i < n) {                                   // interpolate unspecified runs
            if (pos[i].isNaN()) {
                var j = i; while (pos[j].isNaN()) j++
                val a = pos[i - 1]; val b = pos[j]
                // Spreads a run evenly: positions 0, NaN, NaN, 0.9 give i=1, j=3, a=0, b=0.9 and
                // fill in 0.3 and 0.6.
                for (k in i until j) pos[k] = a + (b - a) * (k - (i - 1)) / (j - (i - 1))
                i = j
            } else i++
        }
        // A position that goes backwards is raised to the previous one, so 0.6 after 0.8 becomes
        // 0.8 and makes a hard edge.
        for (k in 1 until n) if (pos[k] < pos[k - 1]) pos[k] = pos[k - 1]   // clamp monotonic
        return Pair(IntArray(n) { stops[it].colour }, pos)
    }
    /** Start and end points (x0, y0, x1, y1) of [g]'s gradient line over a [w]x[h] box. */
    fun gradientLine(g: Gradient, w: Float, h: Float): FloatArray {
        var ang = g.angleDeg; val c = g.toCorner
        // Points the line so that its middle perpendicular runs through the two other corners; a
        // 200x100 box with 'to top right' gives atan2(100, 200), about 26.6 degrees rather than
        // 45.
        if (c != null && c.contains(' ')) {      // a two-word corner depends on the box's aspect
            val sy = if (c.contains("top")) -1f else 1f; val sx = if (c.contains("left")) -1f else 1f
            ang = Math.toDegrees(kotlin.math.atan2((sx * h).toDouble(), (-sy * w).toDouble())).toFloat()
        }
        val rad = ang * PI.toFloat() / 180f
        val ux = sin(rad); val uy = -cos(rad)          // CSS 0deg=up, mapped to screen (y down)
        // ux, uy is the screen direction (90deg → right, 180 → down), and extent is the box's
        // length projected on it; a 200x100 box at 90deg gives extent 200 and points (0,50) to
        // (200,50).
        val extent = Math.abs(ux * w) + Math.abs(uy * h)
        val cx = w / 2f; val cy = h / 2f
        return floatArrayOf(cx - ux * extent / 2f, cy - uy * extent / 2f,
                                    cx + ux * extent / 2f, cy + uy * extent / 2f)
    }

    // --- filter ---
    internal class Filter(val name: String, val a: Float = 0f, val b: Float = 0f, val shadow: Shadow? = null)

    // Parsed filter lists keyed by the token string and the em size.
    private val filterCache = ConcurrentHashMap<String, List<Filter>>()

    /**
     * Cached like shadows, with em in the key because blur radii and drop-shadow offsets are
     * resolved to pixels here. Unknown function names are dropped, and the handled filters keep
     * their listed order.
     */
    fun filters(v: Any?, em: Float): List<Filter> {
        if (v !is String || v.isBlank() || v.trim() == "none") return emptyList()
        val key = "$v|$em"
        filterCache[key]?.let { return it }
        val out = ArrayList<Filter>()
        for (f in functions(v)) {
            when (f.name) {
                "blur" -> out.add(Filter("blur", len(f.args.getOrElse(0) { "0" })?.px(0f, em) ?: 0f))
                "gauss" -> {                                 // separate x and y radii; y falls back to x
                    val sx = len(f.args.getOrElse(0) { "0" })?.px(0f, em) ?: 0f
                    val sy = len(f.args.getOrElse(1) { f.args.getOrElse(0) { "0" } })?.px(0f, em) ?: 0f
                    out.add(Filter("gauss", sx, sy))
                }
                "opacity", "saturate", "brightness", "contrast" -> {
                    val raw = f.args.getOrElse(0) { "1" }
                    // Percentages become fractions, so 150% gives 1.5; an unreadable plain number
                    // falls back to 1, while a bad number before '%' throws.
                    val amt = if (raw.endsWith("%")) raw.dropLast(1).toFloat() / 100f else raw.toFloatOrNull() ?: 1f
                    out.add(Filter(f.name, amt))
                }
                "drop-shadow" -> shadows(f.args.firstOrNull() ?: "", em).firstOrNull()?.let {
                    // Only the first shadow in the argument string is kept; a drop-shadow with
                    // fewer than two lengths adds nothing.
                    out.add(Filter("drop-shadow", shadow = it))
                }
            }
        }
        return filterCache.putIfAbsent(key, out) ?: out
    }

    /**
     * Largest of three floats; if any input is NaN, Math.max yields NaN.
     */
    fun maxOf3(a: Float, b: Float, c: Float): Float = Math.max(a, Math.max(b, c))
}
