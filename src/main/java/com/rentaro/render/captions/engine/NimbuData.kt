package com.rentaro.render.captions.engine

import android.content.res.AssetManager
import java.text.Normalizer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * The rule data, parsed lazily from the `nimbu/nimbu.json` asset, or from the text supplied
 * through [useText].
 *
 * [init] must be called before [data] is first read, unless [useText] supplied the text.
 */
object NimbuData {

  /** The code points JavaScript's `\s` matches, written as regex character-class contents. */
  private const val JS_SPACE =
    "\\t\\n\\u000B\\f\\r \\u00A0\\u1680\\u2000-\\u200A\\u2028\\u2029\\u202F\\u205F\\u3000\\uFEFF"

  /** One edge character: whitespace, quotes, brackets, dashes or punctuation (including the
   *  Devanagari danda and double danda). */
  private const val EDGE_SET = "[\\t\\n\\u000B\\f\\r \\u00A0\\u1680\\u2000-\\u200A\\u2028\\u2029\\u202F\\u205F\\u3000\\uFEFF" +
    "\"'“”‘’«»()\\[\\]{}<>…—–\\-.,;:!?।॥]"
  /**
   * Runs are removed from both ends but never from inside, so norm("“Don’t!”") gives "don't": the
   * outer quotes and "!" go, and the inner ’ becomes '. A string made only of edge characters
   * gives "".
   */
  private val EDGE = Regex("^$EDGE_SET+|$EDGE_SET+$")

  /** The comparison key: NFC, lowercase, leading and trailing runs of [EDGE_SET] removed, then
   *  nukta stripped, chandrabindu folded to anusvara and U+2019 turned into an ASCII `'`. */
  fun norm(text: String): String = Normalizer.normalize(text, Normalizer.Form.NFC).lowercase()
    .replace(EDGE, "")
    .replace("़", "") // ऩ , क़ ≡ न , क
    .replace('ँ', 'ं') // chandrabindu ँ to anusvara ं
    .replace('’', '\'') // curly apostrophe ’ to ASCII '
  /**
   * Volatile so that a value set on one thread is seen by the lazy initializer running on another.
   */
  @Volatile private var assets: AssetManager? = null
  @Volatile private var text: (() -> String)? = null

  fun init(a: AssetManager) {
    // The first manager passed in is kept, and later calls are ignored.
    if (assets == null) assets = a
  }

  /** Supplies the raw nimbu.json text to use instead of the asset. */
  fun useText(read: () -> String) {
    text = read
  }

  /** The parsed rule slots. */
  class Data(private val o: JsonObject) {
    private fun list(k: String): List<String> = o.getValue(k).jsonArray.map { it.jsonPrimitive.content }
    private fun lists(k: String): LinkedHashMap<String, List<String>> =
      o.getValue(k).jsonObject.mapValuesTo(LinkedHashMap()) { it.value.jsonArray.map { p -> p.jsonPrimitive.content } }
    private fun strings(k: String): LinkedHashMap<String, String> =
      o.getValue(k).jsonObject.mapValuesTo(LinkedHashMap()) { it.value.jsonPrimitive.content }
    /**
     * Each entry must be an array of at least two elements, a string then an object. Any extra
     * elements are ignored.
     */
    private fun shapes(k: String): Map<String, List<Pair<String, Map<String, String>>>> =
      o.getValue(k).jsonObject.mapValues { (_, list) ->
        list.jsonArray.map { pair ->
          val a = pair.jsonArray
          a[0].jsonPrimitive.content to a[1].jsonObject.mapValues { it.value.jsonPrimitive.content }
        }
      }

    /**
     * Sets are used for membership lookups. The lists and LinkedHashMaps keep the order given in
     * the file.
     */
    val stop: Set<String> = list("stop").toHashSet()
    val noCutAfter: Set<String> = list("noCutAfter").toHashSet()
    val negative: List<String> = list("negative")
    val questionOpeners: List<String> = list("questionOpeners")
    val englishOpeners: Set<String> = list("englishOpeners").toHashSet()
    val tagQuestions: List<String> = list("tagQuestions")
    val camera: List<String> = list("camera")
    val feelings: LinkedHashMap<String, List<String>> = lists("feelings")
    val listJoiners: List<String> = list("listJoiners")
    val heroPronouns: List<String> = list("heroPronouns")
    val plainVerbs: List<String> = list("plainVerbs")
    val nativeStop: List<String> = list("nativeStop")

    val nimbuIconWords: LinkedHashMap<String, List<String>> = lists("nimbuIconWords")
    val nimbuLoanwords: LinkedHashMap<String, List<String>> = lists("nimbuLoanwords")
    val topics: LinkedHashMap<String, List<String>> = lists("topics")
    val more: LinkedHashMap<String, List<String>> = lists("more")
    val pairs: LinkedHashMap<String, String> = strings("pairs")
    val noIcon: List<String> = list("noIcon")
    val iconWords: LinkedHashMap<String, String> = strings("iconWords")
    val iconSkip: List<String> = list("iconSkip")
    val iconGroups: List<String> = list("iconGroups")
    /**
     * The third element must be a JSON integer, or int throws.
     */
    val iconNames: List<Triple<String, String, Int>> =
      o.getValue("iconNames").jsonArray.map { t -> val a = t.jsonArray; Triple(a[0].jsonPrimitive.content, a[1].jsonPrimitive.content, a[2].jsonPrimitive.int) }

    val lines: Map<String, List<Pair<String, Map<String, String>>>> = shapes("lines")
    val sharedLines: Map<String, List<Pair<String, Map<String, String>>>> = shapes("sharedLines")
    val relationWords: LinkedHashMap<String, List<String>> = lists("relationWords")
    val pictures: Set<String> = list("pictures").toHashSet()
  }

  /**
   * This is computed once, on first read, and text from useText wins over the asset. Calls to
   * useText or init made after that first read change nothing.
   */
  val data: Data by lazy {
    val json = text?.invoke()
      ?: (assets?.open("nimbu/nimbu.json") ?: error("NimbuData.init not called"))
        .use { String(it.readBytes(), Charsets.UTF_8) }
    // Malformed JSON, a root that is not an object, or a missing slot key throws here. Kotlin's
    // default lazy then stays unset, so the next read tries again.
    Data(Json.parseToJsonElement(json).jsonObject)
  }

  /** Only the opening code point decides: Latin script or a number. */
  fun latinStart(s: String): Boolean {
    if (s.isEmpty()) return false
    val cp = s.codePointAt(0)
    return isNumber(cp) || Character.UnicodeScript.of(cp) == Character.UnicodeScript.LATIN
  }

  /**
   * getType returns an Int while the category constants are Bytes, hence the conversion.
   */
  fun isNumber(cp: Int): Boolean = when (Character.getType(cp).toByte()) {
    Character.DECIMAL_DIGIT_NUMBER, Character.LETTER_NUMBER, Character.OTHER_NUMBER -> true
    else -> false
  }

  fun hasNumber(s: String): Boolean {
    var i = 0
    while (i < s.length) {
      val cp = s.codePointAt(i)
      if (isNumber(cp)) return true
      // charCount steps over a whole surrogate pair, so a digit outside the BMP is tested once, as
      // one code point.
      i += Character.charCount(cp)
    }
    return false
  }

  /** Grapheme count after dropping punctuation and symbols. */
  fun graphemeLength(text: String): Int {
    val cps = ArrayList<Int>(text.length)
    var i = 0
    while (i < text.length) {
      val cp = text.codePointAt(i)
      if (!isPunct(cp) && !isSymbol(cp)) cps.add(cp)
      i += Character.charCount(cp)
    }
    return Graphemes.count(cps)
  }

  fun isPunct(cp: Int): Boolean = when (Character.getType(cp).toByte()) {
    Character.DASH_PUNCTUATION, Character.START_PUNCTUATION, Character.END_PUNCTUATION,
    Character.CONNECTOR_PUNCTUATION, Character.OTHER_PUNCTUATION,
    Character.INITIAL_QUOTE_PUNCTUATION, Character.FINAL_QUOTE_PUNCTUATION -> true
    else -> false
  }

  private fun isSymbol(cp: Int): Boolean = when (Character.getType(cp).toByte()) {
    Character.MATH_SYMBOL, Character.CURRENCY_SYMBOL, Character.MODIFIER_SYMBOL, Character.OTHER_SYMBOL -> true
    else -> false
  }

  fun codePoints(s: String): IntArray = s.codePoints().toArray()

  /**
   * A surrogate pair counts as 1 here, while String.length counts it as 2.
   */
  fun cpLength(s: String): Int = s.codePointCount(0, s.length)
}
