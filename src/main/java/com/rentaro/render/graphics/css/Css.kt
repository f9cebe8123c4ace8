/*
 * Turns CSS value text into typed values for layout and paint code. split cuts text at top level
 * and fn recognises function syntax; the other parsers build on those two. Lengths become Len sums
 * that are resolved later against a base, a font size and a viewport. Colours become ARGB ints.
 * The shadow, border, filter, background and gradient parsers combine the length, colour, angle
 * and position parsers.
 */
package com.rentaro.render.graphics.css

import kotlin.math.PI
import kotlin.math.abs

/**
 * CSS value parsing for the graphics layout and paint code: lengths (with calc), colours,
 * angles, positions, shadows, filters, backgrounds (url / gradients) and transform functions.
 * Every parser answers null (or an empty list) for what it cannot read.
 */
object Css {

    /** The viewport the vw / vh units resolve against. */
    data class RootSize(val w: Float, val h: Float)

    /**
     * A length as a sum of parts: px + pct% of the base + em × font size + rem × 16 + vw / vh of the
     * root. [isPct] tells a percentage (even 0%) from a plain length; [auto] is the `auto` keyword.
     */
    data class Len(
        val px: Float = 0f,
        val pct: Float = 0f,
        val em: Float = 0f,
        val auto: Boolean = false,
        val rem: Float = 0f,
        val vw: Float = 0f,
        val vh: Float = 0f,
        val isPct: Boolean = pct != 0f,
    ) {
        /**
         * Every part is added up in px: px 10, pct 50 and em 1, with base 200 and font size 16,
         * give 10 + 100 + 16 = 126. rem is always 16 px, and vw / vh count as zero when no root is
         * given.
         */
        fun resolve(base: Float, fontSize: Float, root: RootSize? = null): Float =
            px + pct * base / 100f + em * fontSize + rem * 16f +
                (if (root != null) vw * root.w / 100f + vh * root.h / 100f else 0f)

        /**
         * The sum keeps the percentage flag when either side has it, and it always drops auto.
         */
        internal operator fun plus(o: Len) =
            Len(px + o.px, pct + o.pct, em + o.em, false, rem + o.rem, vw + o.vw, vh + o.vh, isPct || o.isPct)

        /**
         * Keeps isPct; times(-1f) is how calc subtraction and right / bottom offsets negate a
         * length.
         */
        internal fun times(k: Float) = Len(px * k, pct * k, em * k, false, rem * k, vw * k, vh * k, isPct)

        companion object {
            // ZERO is not a percentage, because isPct follows from pct being 0.
            val ZERO = Len()
            val AUTO = Len(auto = true)
        }
    }

    /**
     * color is null when no colour token was read; the caller picks the default.
     */
    data class Shadow(val x: Len, val y: Len, val blur: Len, val spread: Len, val color: Int?, val inset: Boolean)

    /** One background layer; [size], [position] and [repeat] are the layer's own shorthand values, when given. */
    data class BgLayer(
        val image: Image?, val color: Int?,
        val size: String? = null, val position: String? = null, val repeat: String? = null,
    )

    /**
     * pos is null when the stop names no position.
     */
    data class Stop(val color: Int, val pos: Len?)

    /** A background / mask image. */
    sealed class Image
    data class Url(val url: String) : Image()
    /** [angleDeg]: 0 = up, clockwise; a corner keyword is stored as -1000 minus the corner's angle
     *  (45 top right, 135 bottom right, 225 bottom left, 315 top left). */
    data class Linear(val angleDeg: Float, val stops: List<Stop>, val repeating: Boolean) : Image()
    /** [size]: "explicit" (then [sizeLens]) or a keyword such as "farthest-corner". */
    data class Radial(
        val circle: Boolean, val size: String, val sizeLens: List<Len>,
        val atX: Len, val atY: Len, val stops: List<Stop>, val repeating: Boolean,
    ) : Image()
    /** Stop positions are fractions of a turn in [Len.pct] (90deg = 25%). */
    data class Conic(val fromDeg: Float, val atX: Len, val atY: Len, val stops: List<Stop>, val repeating: Boolean) : Image()

    /** One entry of a `filter` list. */
    sealed class Filter
    data class Blur(val r: Len) : Filter()
    data class DropShadow(val x: Len, val y: Len, val blur: Len, val color: Int?) : Filter()
    /** A colour function; [amount] is a fraction (50% = 0.5), degrees for hue-rotate. */
    data class ColorFn(val name: String, val amount: Float) : Filter()
    /** `url(#id)`: [id] without the leading '#'. */
    data class UrlFilter(val id: String) : Filter()

    /** One transform function: lower-case name and its raw arguments. */
    data class TFn(val name: String, val args: List<String>)

    // ---------------------------------------------------------------- tokens

    /** Splits on top-level whitespace; parentheses and quotes hold together. */
    fun tokens(s: String): List<String> = split(s) { it.isWhitespace() }

    /** Splits on top-level commas, each part trimmed, empty parts dropped. */
    fun splitTop(s: String): List<String> = split(s) { it == ',' }

    /**
     * A single pass tracks parenthesis depth and the open quote; separators count only at depth 0
     * outside quotes, and they are not kept. "a(b c) d" split on whitespace gives "a(b c)" and
     * "d". A stray ')' cannot push depth below 0.
     */
    private fun split(s: String, sep: (Char) -> Boolean): List<String> {
        val out = ArrayList<String>(4)
        var depth = 0
        var quote = 0.toChar()
        val cur = StringBuilder()
        // Trimming and skipping blanks means runs of spaces or ",," give no empty parts.
        fun flush() { val t = cur.toString().trim(); if (t.isNotEmpty()) out.add(t); cur.setLength(0) }
        for (ch in s) {
            when {
                // Inside quotes everything, parentheses included, is copied until the same quote
                // character closes.
                quote != 0.toChar() -> { if (ch == quote) quote = 0.toChar(); cur.append(ch) }
                ch == '"' || ch == '\'' -> { quote = ch; cur.append(ch) }
                ch == '(' -> { depth++; cur.append(ch) }
                ch == ')' -> { depth = (depth - 1).coerceAtLeast(0); cur.append(ch) }
                depth == 0 && sep(ch) -> flush()
                else -> cur.append(ch)
            }
        }
        flush()
        return out
    }

    /** `name(args)` → name (lower case) to the text between the outer parentheses. */
    fun fn(s: String): Pair<String, String>? {
        val t = s.trim()
        val open = t.indexOf('(')
        // Rejects text with no '(' or starting with '(' (no name), and text not ending in ')'.
        if (open <= 0 || !t.endsWith(")")) return null
        val name = t.substring(0, open).trim()
        // The name may hold only letters, digits, '-' and '_'; it is trimmed first, so "rgb
        // (1,2,3)" still reads as rgb.
        if (name.any { !(it.isLetterOrDigit() || it == '-' || it == '_') }) return null
        return name.lowercase() to t.substring(open + 1, t.length - 1)
    }

    /** The 1–4 value box shorthand expanded to top, right, bottom, left. */
    fun box4(s: String): List<String> {
        val t = tokens(s)
        // Missing sides repeat the opposite side: "1px 2px" gives 1px 2px 1px 2px. Three values
        // reuse right for left, and tokens past four are ignored.
        return when (t.size) {
            0 -> listOf("0", "0", "0", "0")
            1 -> listOf(t[0], t[0], t[0], t[0])
            2 -> listOf(t[0], t[1], t[0], t[1])
            3 -> listOf(t[0], t[1], t[2], t[1])
            else -> t.subList(0, 4)
        }
    }

    fun num(v: Any?): Float? = when (v) {
        is Number -> v.toFloat()
        is String -> v.trim().toFloatOrNull()
        else -> null
    }

    /**
     * Equal within 0.01.
     */
    fun near(a: Float, b: Float): Boolean = abs(a - b) < 0.01f

    /** The font families of a `font-family` list, unquoted. */
    fun families(s: String): List<String> =
        splitTop(s).map { it.trim().trim('"', '\'').trim() }.filter { it.isNotEmpty() }

    // ---------------------------------------------------------------- lengths

    /** A number is px; a string goes through [parseLen]. */
    fun len(v: Any?): Len? = when (v) {
        // null stays null, an existing Len passes through, and a number is px.
        null -> null
        is Len -> v
        is Number -> Len(v.toFloat())
        else -> parseLen(v.toString())
    }

    /** `auto`, a number with a unit (px, %, em, rem, vw, vh, pt, ...; a bare number is px) or calc(). */
    fun parseLen(s: String): Len? {
        val t = s.trim()
        if (t.isEmpty()) return null
        if (t == "auto") return Len.AUTO
        val f = fn(t)
        if (f != null) {
            // calc is the only function accepted; "min(1px, 2px)" gives null.
            if (f.first != "calc") return null
            val v = Calc(f.second).parse() ?: return null
            // A calc that ends as a plain number, such as calc(2 * 3), is taken as 6 px.
            return if (v.second) Len(v.first.px) else v.first
        }
        return unit(t)
    }

    /**
     * Reads the leading number, then matches the lower-cased rest as the unit. 'e' counts as an
     * exponent only when it is not first and a digit or '-' follows, so "1e3px" is 1000 px while
     * "2em" stops before the 'e'.
     */
    private fun unit(t: String): Len? {
        var end = 0
        while (end < t.length && (t[end].isDigit() || t[end] == '.' || t[end] == '-' || t[end] == '+' ||
                ((t[end] == 'e' || t[end] == 'E') && end > 0 && end + 1 < t.length && (t[end + 1].isDigit() || t[end + 1] == '-')))) end++
        val n = t.substring(0, end).toFloatOrNull() ?: return null
        // Absolute units use 96 px per inch: 12pt is 16 px, 1in is 96 px and 1mm is about 3.78 px.
        // ex and ch are taken as half an em.
        return when (t.substring(end).lowercase()) {
            "", "px" -> Len(n)
            "%" -> Len(pct = n, isPct = true)
            "em" -> Len(em = n)
            "rem" -> Len(rem = n)
            "ex", "ch" -> Len(em = n * 0.5f)
            "vw" -> Len(vw = n)
            "vh" -> Len(vh = n)
            "pt" -> Len(n * 4f / 3f)
            "pc" -> Len(n * 16f)
            "in" -> Len(n * 96f)
            "cm" -> Len(n * 96f / 2.54f)
            "mm" -> Len(n * 9.6f / 2.54f)
            else -> null
        }
    }

    /** calc(): sums of lengths, scaled by plain numbers. A value is a length and a flag telling a plain number. */
    private class Calc(val s: String) {
        /**
         * i is the cursor that all the recursive-descent steps share. expr sums terms, term
         * multiplies or divides factors, and a factor is a number, a length or a bracketed expr.
         */
        var i = 0
        /**
         * A failed require, a failed requireNotNull or an index error is caught here and gives
         * null. Text left after the expression also gives null, returning straight out of parse.
         */
        fun parse(): Pair<Len, Boolean>? = runCatching { expr().also { skip(); if (i < s.length) return null } }.getOrNull()
        fun skip() { while (i < s.length && s[i].isWhitespace()) i++ }
        fun expr(): Pair<Len, Boolean> {
            var a = term()
            while (true) {
                skip()
                if (i >= s.length || (s[i] != '+' && s[i] != '-')) return a
                val minus = s[i++] == '-'
                val b = term()
                // Both sides must be the same kind, so "1px + 2" fails and the whole calc is null.
                require(a.second == b.second)
                a = (a.first + (if (minus) b.first.times(-1f) else b.first)) to a.second
            }
        }
        fun term(): Pair<Len, Boolean> {
            var a = factor()
            while (true) {
                skip()
                if (i >= s.length || (s[i] != '*' && s[i] != '/')) return a
                val div = s[i++] == '/'
                val b = factor()
                a = when {
                    // Division is only by a non-zero plain number ("10px / 2" is 5px). For a
                    // product, either side may be the number: "2 * 3px" is 6px. A length times a
                    // length fails.
                    div -> { require(b.second && b.first.px != 0f); a.first.times(1f / b.first.px) to a.second }
                    b.second -> a.first.times(b.first.px) to a.second
                    else -> { require(a.second); b.first.times(a.first.px) to false }
                }
            }
        }
        fun factor(): Pair<Len, Boolean> {
            skip()
            // A nested "calc(" is skipped up to its '(' and read as a bracketed group.
            if (s.startsWith("calc(", i)) i += 4
            if (i < s.length && s[i] == '(') {
                i++
                val v = expr(); skip()
                require(i < s.length && s[i] == ')'); i++
                return v
            }
            val start = i
            // An optional sign, then letters, digits, '.' and '%'. The token is tried as a plain
            // number first, then as a length with a unit.
            if (i < s.length && (s[i] == '-' || s[i] == '+')) i++
            while (i < s.length && (s[i].isLetterOrDigit() || s[i] == '.' || s[i] == '%')) i++
            val tok = s.substring(start, i)
            val n = tok.toFloatOrNull()
            if (n != null) return Len(n) to true
            // An unreadable unit throws here, and parse turns that into null.
            return requireNotNull(unit(tok)) to false
        }
    }

    // ---------------------------------------------------------------- angles, positions

    /** An angle in degrees (deg, rad, grad, turn; a bare number is degrees). */
    fun angle(s: String): Float? {
        val t = s.trim().lowercase()
        fun n(u: String) = t.removeSuffix(u).trim().toFloatOrNull()
        return when {
            t.endsWith("deg") -> n("deg")
            // "grad" has to be tested before "rad", because it also ends in "rad": 100grad is 90,
            // 1turn is 360, and π rad is 180.
            t.endsWith("grad") -> n("grad")?.times(0.9f)
            t.endsWith("rad") -> n("rad")?.let { (it * 180.0 / PI).toFloat() }
            t.endsWith("turn") -> n("turn")?.times(360f)
            else -> t.toFloatOrNull()
        }
    }

    /**
     * Keywords map to 0%, 50% and 100%; left / top set isPct explicitly, since 0 alone would not
     * count as a percentage.
     */
    private fun edge(t: String): Len? = when (t) {
        "left", "top" -> Len(pct = 0f, isPct = true)
        "center" -> Len(pct = 50f)
        "right", "bottom" -> Len(pct = 100f)
        else -> null
    }

    /** A `background-position`-style list (1–4 values) as x, y. */
    fun position(t: List<String>): Pair<Len, Len> {
        val centre = Len(pct = 50f)
        fun horizontal(k: String) = k == "left" || k == "right"
        fun vertical(k: String) = k == "top" || k == "bottom"
        when (t.size) {
            0 -> return centre to centre
            1 -> {
                val k = t[0]
                // A lone vertical keyword sets y and centres x; any other single value is x, and
                // an unreadable one is centre.
                if (vertical(k)) return centre to edge(k)!!
                return (edge(k) ?: parseLen(k) ?: centre) to centre
            }
            2 -> {
                var a = t[0]; var b = t[1]
                // The values swap when the first is vertical or the second is horizontal, so "top
                // left" becomes x = left, y = top.
                if (vertical(a) || horizontal(b)) { val x = a; a = b; b = x }
                return (edge(a) ?: parseLen(a) ?: centre) to (edge(b) ?: parseLen(b) ?: centre)
            }
            else -> {
                // Edge keywords each with an optional offset: "right 10px bottom 20%".
                var x = centre; var y = centre
                var i = 0
                while (i < t.size) {
                    val k = t[i]
                    // A following token that is not an edge keyword and parses as a length is the
                    // keyword's offset, and it is consumed with it.
                    val off = t.getOrNull(i + 1)?.takeIf { edge(it) == null }?.let { parseLen(it) }
                    if (off != null) i++
                    val e = edge(k) ?: Len.ZERO
                    // Offsets from right / bottom are subtracted: "right 10px bottom 20%" gives x
                    // = 100% − 10px and y = 100% − 20%.
                    val v = if (off == null) e else if (k == "right" || k == "bottom") e + off.times(-1f) else e + off
                    if (vertical(k)) y = v else x = v
                    i++
                }
                return x to y
            }
        }
    }

    // ---------------------------------------------------------------- colours

    fun alphaOf(color: Int): Int = color ushr 24

    /** A CSS colour as ARGB: hex, rgb[a](), hsl[a]() or a name; null for what is not a colour
     *  (also `currentColor`, which the caller resolves). */
    fun color(s: String?): Int? {
        // Lower-casing first makes names and hex digits case-insensitive.
        val t = s?.trim()?.lowercase() ?: return null
        if (t.isEmpty()) return null
        if (t.startsWith("#")) return hex(t.substring(1))
        val f = fn(t)
        if (f != null) {
            // '/' is padded, then the text splits on commas if it has any, else on spaces, and the
            // '/' is dropped. So "rgb(1 2 3 / 50%)" and "rgba(1,2,3,0.5)" both give four parts.
            val parts = f.second.replace("/", " / ").let { a -> if (a.contains(',')) splitTop(a) else tokens(a) }
                .filter { it != "/" }
            return when (f.first) {
                "rgb", "rgba" -> rgb(parts)
                "hsl", "hsla" -> hsl(parts)
                else -> null
            }
        }
        // transparent has alpha 0.
        if (t == "transparent") return 0
        // Unknown words, currentcolor among them, give null here.
        return NAMED[t]
    }

    private fun hex(h: String): Int? {
        // Any non-hex character rejects the whole value.
        if (h.any { Character.digit(it, 16) < 0 }) return null
        fun d(i: Int) = Character.digit(h[i], 16)
        return when (h.length) {
            // Short forms double each digit (×17): "f80" is opaque ff8800, and a fourth digit is
            // the alpha.
            3 -> argb(255, d(0) * 17, d(1) * 17, d(2) * 17)
            4 -> argb(d(3) * 17, d(0) * 17, d(1) * 17, d(2) * 17)
            // Six digits are made opaque.
            6 -> (0xFF000000L or h.toLong(16)).toInt()
            // CSS order RRGGBBAA is rotated to AARRGGBB: "ff000080" becomes 0x80ff0000.
            8 -> { val v = h.toLong(16); (((v and 0xFF) shl 24) or (v ushr 8)).toInt() }
            else -> null
        }
    }

    /**
     * Each channel is clamped, so 300 becomes 255.
     */
    private fun argb(a: Int, r: Int, g: Int, b: Int) =
        (a.coerceIn(0, 255) shl 24) or (r.coerceIn(0, 255) shl 16) or (g.coerceIn(0, 255) shl 8) or b.coerceIn(0, 255)

    /**
     * No alpha part means opaque; "50%" and "0.5" both give 128. An unreadable alpha gives null,
     * which makes the whole colour fail.
     */
    private fun alphaPart(s: String?): Int? {
        if (s == null) return 255
        val v = if (s.endsWith("%")) s.dropLast(1).toFloatOrNull()?.div(100f) else s.toFloatOrNull()
        return v?.let { Math.round(it.coerceIn(0f, 1f) * 255f) }
    }

    private fun rgb(p: List<String>): Int? {
        if (p.size < 3) return null
        // A percentage channel is multiplied by 2.55 (100% is 255). Any unreadable channel makes
        // the colour null.
        val c = p.take(3).map { v ->
            (if (v.endsWith("%")) v.dropLast(1).toFloatOrNull()?.times(2.55f) else v.toFloatOrNull()) ?: return null
        }
        val a = alphaPart(p.getOrNull(3)) ?: return null
        return argb(a, Math.round(c[0]), Math.round(c[1]), Math.round(c[2]))
    }

    private fun hsl(p: List<String>): Int? {
        if (p.size < 3) return null
        // The hue wraps into one turn, negatives included: -120deg becomes 240. Saturation and
        // lightness are clamped percentages, with the '%' optional.
        val h = ((angle(p[0]) ?: return null) % 360f + 360f) % 360f / 360f
        val s = (p[1].removeSuffix("%").toFloatOrNull() ?: return null).coerceIn(0f, 100f) / 100f
        val l = (p[2].removeSuffix("%").toFloatOrNull() ?: return null).coerceIn(0f, 100f) / 100f
        val a = alphaPart(p.getOrNull(3)) ?: return null
        // q and m are the upper and lower channel levels; each channel samples the hue offset by
        // +1/3, 0 or −1/3.
        val q = if (l < 0.5f) l * (1f + s) else l + s - l * s
        val m = 2f * l - q
        // For hsl(0, 100%, 50%), q = 1 and m = 0: red samples t = 1/3 and gets 255, green samples
        // 0 and gets 0, blue wraps to 2/3 and gets 0.
        fun ch(t0: Float): Int {
            // Wraps the offsets, which span −1/3 to 4/3, into [0, 1).
            val t = (t0 + 1f) % 1f
            val v = when {
                t < 1f / 6f -> m + (q - m) * 6f * t
                t < 0.5f -> q
                t < 2f / 3f -> m + (q - m) * (2f / 3f - t) * 6f
                else -> m
            }
            return Math.round(v * 255f)
        }
        return argb(a, ch(h + 1f / 3f), ch(h), ch(h - 1f / 3f))
    }

    /**
     * Built once; each "name:rrggbb" entry becomes an opaque ARGB int.
     */
    private val NAMED: Map<String, Int> = (
        "aliceblue:f0f8ff antiquewhite:faebd7 aqua:00ffff aquamarine:7fffd4 azure:f0ffff beige:f5f5dc " +
        "bisque:ffe4c4 black:000000 blanchedalmond:ffebcd blue:0000ff blueviolet:8a2be2 brown:a52a2a " +
        "burlywood:deb887 cadetblue:5f9ea0 chartreuse:7fff00 chocolate:d2691e coral:ff7f50 " +
        "cornflowerblue:6495ed cornsilk:fff8dc crimson:dc143c cyan:00ffff darkblue:00008b darkcyan:008b8b " +
        "darkgoldenrod:b8860b darkgray:a9a9a9 darkgreen:006400 darkgrey:a9a9a9 darkkhaki:bdb76b " +
        "darkmagenta:8b008b darkolivegreen:556b2f darkorange:ff8c00 darkorchid:9932cc darkred:8b0000 " +
        "darksalmon:e9967a darkseagreen:8fbc8f darkslateblue:483d8b darkslategray:2f4f4f " +
        "darkslategrey:2f4f4f darkturquoise:00ced1 darkviolet:9400d3 deeppink:ff1493 deepskyblue:00bfff " +
        "dimgray:696969 dimgrey:696969 dodgerblue:1e90ff firebrick:b22222 floralwhite:fffaf0 " +
        "forestgreen:228b22 fuchsia:ff00ff gainsboro:dcdcdc ghostwhite:f8f8ff gold:ffd700 " +
        "goldenrod:daa520 gray:808080 green:008000 greenyellow:adff2f grey:808080 honeydew:f0fff0 " +
        "hotpink:ff69b4 indianred:cd5c5c indigo:4b0082 ivory:fffff0 khaki:f0e68c lavender:e6e6fa " +
        "lavenderblush:fff0f5 lawngreen:7cfc00 lemonchiffon:fffacd lightblue:add8e6 lightcoral:f08080 " +
        "lightcyan:e0ffff lightgoldenrodyellow:fafad2 lightgray:d3d3d3 lightgreen:90ee90 lightgrey:d3d3d3 " +
        "lightpink:ffb6c1 lightsalmon:ffa07a lightseagreen:20b2aa lightskyblue:87cefa " +
        "lightslategray:778899 lightslategrey:778899 lightsteelblue:b0c4de lightyellow:ffffe0 lime:00ff00 " +
        "limegreen:32cd32 linen:faf0e6 magenta:ff00ff maroon:800000 mediumaquamarine:66cdaa " +
        "mediumblue:0000cd mediumorchid:ba55d3 mediumpurple:9370db mediumseagreen:3cb371 " +
        "mediumslateblue:7b68ee mediumspringgreen:00fa9a mediumturquoise:48d1cc mediumvioletred:c71585 " +
        "midnightblue:191970 mintcream:f5fffa mistyrose:ffe4e1 moccasin:ffe4b5 navajowhite:ffdead " +
        "navy:000080 oldlace:fdf5e6 olive:808000 olivedrab:6b8e23 orange:ffa500 orangered:ff4500 " +
        "orchid:da70d6 palegoldenrod:eee8aa palegreen:98fb98 paleturquoise:afeeee palevioletred:db7093 " +
        "papayawhip:ffefd5 peachpuff:ffdab9 peru:cd853f pink:ffc0cb plum:dda0dd powderblue:b0e0e6 " +
        "purple:800080 rebeccapurple:663399 red:ff0000 rosybrown:bc8f8f royalblue:4169e1 " +
        "saddlebrown:8b4513 salmon:fa8072 sandybrown:f4a460 seagreen:2e8b57 seashell:fff5ee sienna:a0522d " +
        "silver:c0c0c0 skyblue:87ceeb slateblue:6a5acd slategray:708090 slategrey:708090 snow:fffafa " +
        "springgreen:00ff7f steelblue:4682b4 tan:d2b48c teal:008080 thistle:d8bfd8 tomato:ff6347 " +
        "turquoise:40e0d0 violet:ee82ee wheat:f5deb3 white:ffffff whitesmoke:f5f5f5 yellow:ffff00 " +
        "yellowgreen:9acd32"
        ).split(' ').associate { e -> e.substringBefore(':') to (0xFF000000L or e.substringAfter(':').toLong(16)).toInt() }

    // ---------------------------------------------------------------- shadows, borders

    /** A `box-shadow` / `text-shadow` list; `none` or null gives none. */
    fun shadows(s: String?): List<Shadow> {
        if (s == null || s.trim() == "none") return emptyList()
        // For each comma part, inset may come anywhere, the first four lengths are x, y, blur and
        // spread, and the last readable colour wins. A part with fewer than two lengths is
        // dropped, so "2px 4px red" gives x 2, y 4, blur 0, spread 0, red.
        return splitTop(s).mapNotNull { one ->
            var inset = false
            var color: Int? = null
            val lens = ArrayList<Len>(4)
            for (t in tokens(one)) {
                if (t == "inset") { inset = true; continue }
                // Once four lengths are read, later tokens are only tried as colours; auto never
                // counts as a length.
                val l = if (lens.size < 4) parseLen(t)?.takeIf { !it.auto } else null
                if (l != null) lens.add(l) else color = color(t) ?: color
            }
            if (lens.size < 2) null
            else Shadow(lens[0], lens[1], lens.getOrElse(2) { Len.ZERO }, lens.getOrElse(3) { Len.ZERO }, color, inset)
        }
    }

    private val BORDER_STYLES = setOf("none", "hidden", "solid", "dashed", "dotted", "double", "groove", "ridge", "inset", "outset")

    /** A `border` shorthand as width, style and colour, each null when absent. */
    fun border(s: String): Triple<Len?, String?, Int?> {
        // Tokens may come in any order; thin, medium and thick are 1, 3 and 5 px, and a later
        // token of the same kind overrides an earlier one.
        var w: Len? = null; var st: String? = null; var c: Int? = null
        for (t in tokens(s)) {
            when {
                t in BORDER_STYLES -> st = t
                t == "thin" -> w = Len(1f)
                t == "medium" -> w = Len(3f)
                t == "thick" -> w = Len(5f)
                else -> { val l = parseLen(t)?.takeIf { !it.auto }; if (l != null) w = l else c = color(t) ?: c }
            }
        }
        return Triple(w, st, c)
    }

    // ---------------------------------------------------------------- filters

    /** A `filter` list; null, `none` or an unreadable entry gives what could be read before it. */
    fun filters(s: String?): List<Filter> {
        if (s == null || s.isBlank() || s.trim() == "none") return emptyList()
        val out = ArrayList<Filter>(2)
        for (t in tokens(s)) {
            // A token that is not a function ends the list.
            val (name, args) = fn(t) ?: break
            val a = args.trim()
            // Empty arguments use the default, a percentage is divided by 100, and an unreadable
            // number falls back to the default: brightness(150%) is 1.5.
            fun amount(d: Float): Float =
                if (a.isEmpty()) d else if (a.endsWith("%")) (a.dropLast(1).toFloatOrNull() ?: d) / 100f else a.toFloatOrNull() ?: d
            // blur() with no argument is zero radius. drop-shadow uses the first shadows entry.
            // The url filter strips quotes and keeps the text after '#'.
            out += when (name) {
                "blur" -> Blur(if (a.isEmpty()) Len.ZERO else parseLen(a) ?: break)
                "drop-shadow" -> shadows(a).firstOrNull()?.let { DropShadow(it.x, it.y, it.blur, it.color) } ?: break
                "url" -> UrlFilter(a.trim('"', '\'').substringAfter('#'))
                "hue-rotate" -> ColorFn(name, if (a.isEmpty()) 0f else angle(a) ?: break)
                "brightness", "contrast", "grayscale", "invert", "opacity", "saturate", "sepia" -> ColorFn(name, amount(1f))
                else -> break
            }
        }
        return out
    }

    // ---------------------------------------------------------------- backgrounds

    /** Background layers, first declared first; each an image, a colour, or both. */
    fun background(s: String?): List<BgLayer> {
        if (s == null || s.isBlank() || s.trim() == "none") return emptyList()
        // Each comma-separated layer is read token by token; the first function that reads as an
        // image becomes the layer image, and later functions fall through to the other branches,
        // such as a colour.
        return splitTop(s).map { layer ->
            var image: Image? = null
            var color: Int? = null
            val pos = ArrayList<String>(2); val size = ArrayList<String>(2); var repeat: String? = null
            var afterSlash = false
            // Padding lets "center/cover" split into position, slash and size.
            for (t in tokens(padSlash(layer))) {
                val f = fn(t)
                val img = if (f != null && image == null) image(f.first, f.second) else null
                if (img != null) { image = img; continue }
                when {
                    t == "/" -> afterSlash = true
                    // Repeat keywords are joined, so "no-repeat repeat" stays two words.
                    t in REPEATS -> repeat = if (repeat == null) t else "$repeat $t"
                    // Box and attachment keywords are read and dropped.
                    t in BOX_KEYWORDS -> {}
                    // After '/', cover, contain, auto and lengths go to size; before it, position
                    // keywords and lengths go to position. Everything else is tried as a colour.
                    afterSlash && (t == "cover" || t == "contain" || t == "auto" || parseLen(t) != null) -> size += t
                    t in POSITION_KEYWORDS || parseLen(t)?.takeIf { !it.auto } != null -> pos += t
                    else -> color = color(t) ?: color
                }
            }
            BgLayer(image, color, size.joinToString(" ").ifEmpty { null }, pos.joinToString(" ").ifEmpty { null }, repeat)
        }
    }

    /** Pads each top-level '/' with spaces; slashes inside parentheses or quotes stay as they are. */
    private fun padSlash(s: String): String {
        // The same depth and quote tracking as split: in "url(a/b.png) center/cover" only the
        // second slash is padded.
        val b = StringBuilder(s.length + 4)
        var depth = 0
        var quote = 0.toChar()
        for (ch in s) {
            when {
                quote != 0.toChar() -> { if (ch == quote) quote = 0.toChar() }
                ch == '"' || ch == '\'' -> quote = ch
                ch == '(' -> depth++
                ch == ')' -> depth = (depth - 1).coerceAtLeast(0)
            }
            if (ch == '/' && depth == 0 && quote == 0.toChar()) b.append(" / ") else b.append(ch)
        }
        return b.toString()
    }

    private val REPEATS = setOf("repeat", "no-repeat", "repeat-x", "repeat-y", "space", "round")
    private val BOX_KEYWORDS = setOf("border-box", "padding-box", "content-box", "text", "scroll", "fixed", "local")
    private val POSITION_KEYWORDS = setOf("left", "right", "top", "bottom", "center")

    /**
     * An unknown function gives null, so background treats the token another way; the "repeating"
     * prefix sets the flag.
     */
    private fun image(name: String, args: String): Image? = when (name) {
        "url" -> Url(args.trim().trim('"', '\'').trim())
        "linear-gradient", "repeating-linear-gradient" -> linear(args, name.startsWith("repeating"))
        "radial-gradient", "repeating-radial-gradient" -> radial(args, name.startsWith("repeating"))
        "conic-gradient", "repeating-conic-gradient" -> conic(args, name.startsWith("repeating"))
        else -> null
    }

    /**
     * Within each stop, the first token that reads as a colour is the colour and every other
     * readable token is a position, so "red 10% 30%" gives two red stops. A part with no colour,
     * such as a lone hint, is skipped.
     */
    private fun stops(parts: List<String>, angular: Boolean): List<Stop> {
        val out = ArrayList<Stop>(parts.size)
        for (p in parts) {
            val t = tokens(p)
            val c = t.firstNotNullOfOrNull { color(it) } ?: continue   // a lone hint has no colour: skipped
            val pos = t.filter { color(it) == null }.mapNotNull { v ->
                if (angular) angle(v)?.takeIf { !v.trim().endsWith("%") }?.let { Len(pct = it / 3.6f, isPct = true) } ?: parseLen(v)
                else parseLen(v)
            }
            if (pos.isEmpty()) out += Stop(c, null) else pos.forEach { out += Stop(c, it) }
        }
        return out
    }

    /**
     * Both word orders map to the same corner angle.
     */
    private val CORNERS = mapOf("top right" to 45f, "right top" to 45f, "bottom right" to 135f, "right bottom" to 135f,
        "bottom left" to 225f, "left bottom" to 225f, "top left" to 315f, "left top" to 315f)

    private fun linear(args: String, repeating: Boolean): Image {
        val parts = splitTop(args)
        // The default is 180, meaning to bottom. An unknown "to" side also gives 180.
        var angle = 180f
        var from = 0
        val first = parts.firstOrNull()?.trim() ?: ""
        if (first.startsWith("to ")) {
            val side = tokens(first.substring(3)).joinToString(" ")
            // A corner is stored as −1000 minus its angle: "to top right" gives −1045.
            angle = CORNERS[side]?.let { -1000f - it } ?: when (side) {
                "top" -> 0f; "right" -> 90f; "bottom" -> 180f; "left" -> 270f; else -> 180f
            }
            from = 1
        } else if (color(tokens(first).firstOrNull()) == null) {
            angle(first)?.let { angle = it; from = 1 }
        }
        return Linear(angle, stops(parts.drop(from), false), repeating)
    }

    private fun radial(args: String, repeating: Boolean): Image {
        val parts = splitTop(args)
        val head = parts.firstOrNull()?.let { tokens(it) } ?: emptyList()
        // The first part is a header only when none of its tokens is a colour: "circle 40px at
        // left top" gives a circle, an explicit size of 40px, and a position of left top.
        val isShape = head.isNotEmpty() && color(head[0]) == null && head.none { color(it) != null }
        var circle = false
        var size = "farthest-corner"
        val lens = ArrayList<Len>(2)
        var at = listOf<String>()
        if (isShape) {
            val atIdx = head.indexOf("at")
            val shape = if (atIdx >= 0) head.subList(0, atIdx) else head
            if (atIdx >= 0) at = head.subList(atIdx + 1, head.size)
            for (t in shape) when (t) {
                "circle" -> circle = true
                "ellipse" -> circle = false
                "closest-side", "closest-corner", "farthest-side", "farthest-corner" -> size = t
                else -> parseLen(t)?.let { lens += it }
            }
            // Any length makes the size explicit, and a single length also forces a circle.
            if (lens.isNotEmpty()) { size = "explicit"; if (lens.size == 1) circle = true }
        }
        // With no "at", the centre is at 50% 50%.
        val (x, y) = position(at)
        return Radial(circle, size, lens, x, y, stops(if (isShape) parts.drop(1) else parts, false), repeating)
    }

    private fun conic(args: String, repeating: Boolean): Image {
        val parts = splitTop(args)
        val head = parts.firstOrNull()?.let { tokens(it) } ?: emptyList()
        // Only a first part starting with "from" or "at" is a header: "from 90deg at 25% 75%"
        // gives fromDeg 90 centred at 25% 75%. A missing or unreadable angle is 0.
        val isHead = head.firstOrNull() == "from" || head.firstOrNull() == "at"
        var from = 0f
        var at = listOf<String>()
        if (isHead) {
            val fi = head.indexOf("from")
            if (fi >= 0) from = head.getOrNull(fi + 1)?.let { angle(it) } ?: 0f
            val ai = head.indexOf("at")
            if (ai >= 0) at = head.subList(ai + 1, head.size)
        }
        val (x, y) = position(at)
        return Conic(from, x, y, stops(if (isHead) parts.drop(1) else parts, true), repeating)
    }

    // ---------------------------------------------------------------- transforms

    /** A `transform` list as functions; arguments split on commas (or spaces when there are none). */
    fun transformFns(s: String): List<TFn> = tokens(s).mapNotNull { t ->
        val (name, args) = fn(t) ?: return@mapNotNull null
        // A top-level token that is not a function is dropped. "translate(10px, 20px)
        // rotate(45deg)" gives translate with 10px and 20px, then rotate with 45deg.
        TFn(name, if (args.contains(',')) splitTop(args) else tokens(args))
    }
}
