/*
 * Builds lightweight DOM-style node trees whose styles are insertion-ordered maps, and formats
 * numbers the way JavaScript prints them. `css` drops null values. `plus` merges two style maps,
 * and a null value there deletes the key. `h` flattens any mix of child values into nodes.
 * Numbers, whether children or styles passed through `toFixed`/`fixed`, go through `jsNumber` or
 * the ties-away rounding here.
 */
package com.rentaro.render.captions.looks.dom

import java.math.BigDecimal
import java.math.RoundingMode

val NO_CSS = emptyMap<String, Any>()

fun css(vararg pairs: Pair<String, Any?>): Map<String, Any> {
    // Capacity is twice the pair count so n entries stay under the default load factor without
    // rehashing.
    val out = LinkedHashMap<String, Any>(pairs.size shl 1)
    for ((k, v) in pairs) {
        if (v != null) out[k] = v
    }
    return out
}

operator fun Map<String, Any>.plus(other: Map<String, Any?>?): Map<String, Any> {
    // Nothing to merge returns the receiver itself, not a copy.
    if (other == null || other.isEmpty()) return this
    val out = LinkedHashMap(this)
    for ((k, v) in other) {
        // A null deletes the key: {a=1} + {a=null} gives {}.
        if (v == null) out.remove(k) else out[k] = v
    }
    return out
}

fun text(s: String): Node = Node("#text", NO_CSS, emptyList(), text = s)

fun h(
    tag: String,
    style: Map<String, Any>? = null,
    vararg children: Any?,
    attrs: Map<String, Any?> = emptyMap(),
): Node {
    val kids = ArrayList<Node>()
    for (c in children) addChild(kids, c)
    return Node(tag, style ?: NO_CSS, kids, attrs)
}

private fun addChild(out: MutableList<Node>, c: Any?) {
    when (c) {
        // Booleans and Unit add nothing, so conditional child expressions that yield them simply
        // drop out.
        null, false, true, Unit -> {}
        is Node -> out.add(c)
        is String -> if (c.isNotEmpty()) out.add(text(c))
        is Number -> out.add(text(jsNumber(c.toDouble())))
        is Iterable<*> -> for (e in c) addChild(out, e)
        is Array<*> -> for (e in c) addChild(out, e)
        else -> out.add(text(c.toString()))
    }
}

fun fragment(vararg children: Any?): Node = h("div", css("display" to "contents"), *children)

/** JS Number.prototype.toString. */
fun jsNumber(d: Double): String {
    if (d.isNaN()) return "NaN"
    // Whole values print without a fraction: 3.0 gives "3".
    if (d == kotlin.math.round(d) && kotlin.math.abs(d) < 1e15) return d.toLong().toString()
    val a = kotlin.math.abs(d)
    // Outside this range Kotlin's own toString applies, which uses exponent form.
    if (a < 1e-6 || a >= 1e21) return d.toString()
    // Going through the shortest string form and stripping zeros turns 2.50 into "2.5" rather than
    // the exact binary expansion.
    return BigDecimal(d.toString()).stripTrailingZeros().toPlainString()
}

/** JS toFixed — *ties-away*, unlike printf's half-even. */
fun Double.toFixed(k: Int): String {
    if (isNaN()) return "NaN"
    // BigDecimal(this) is the exact binary value, so 1.005, stored slightly below, gives "1.00"
    // for k = 2.
    val s = BigDecimal(this).setScale(k, RoundingMode.HALF_UP).toPlainString()
    return if (this < 0 && !s.startsWith("-")) "-" + s else s   // a negative value that rounds to zero keeps its sign
}

/** `toFixed(k)` parsed back to a Double. */
fun Double.fixed(k: Int): Double = toFixed(k).toDouble()

/** [Double.toFixed], [Double.fixed] and [Map.plus] in the call form most looks use. */
@JvmName("toFixedOf") fun toFixed(d: Double, k: Int): String = d.toFixed(k)
@JvmName("fixedOf") fun fixed(d: Double, k: Int): Double = d.fixed(k)
@JvmName("plusOf") fun plus(base: Map<String, Any>, other: Map<String, Any?>?): Map<String, Any> = base.plus(other)
