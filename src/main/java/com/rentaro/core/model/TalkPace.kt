package com.rentaro.core.model

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import java.text.Normalizer
import kotlin.math.floor
import kotlin.math.roundToLong

/**
 * TalkPace turns a passage's timed parts into [real, frame] knots that follow the words
 * actually heard, so the frames track the narration with a bounded lead-in plus slack
 * steered into the gaps.
 */
object TalkPace {

  data class Heard(val text: String, val ms: Long)

  /** One timed part of a passage: line [line] of parameter [key], spanning frames [from] to [at]. */
  data class Part(val key: String, val line: Int, val from: Long, val at: Long)

  data class Entry(val ms: Long, val parts: List<Part>)

  fun parse(json: String): Pair<Set<String>, Map<String, Entry>> {
    val root = Json.parseToJsonElement(json) as JsonObject
    val syncs = (root["syncs"] as? JsonArray ?: JsonArray(listOf()))
      .map { (it as JsonPrimitive).content }.toSet()
    val parts = (root["parts"] as? JsonObject ?: JsonObject(mapOf())).mapValues { (_, v) ->
      val o = v as JsonObject
      val ms = (o["ms"] as JsonPrimitive).content.toDouble().roundToLong()
      val arr = o["parts"] as JsonArray
      Entry(ms, arr.map { e ->
        val a = e as JsonArray
        Part(
          (a[0] as JsonPrimitive).content,
          a[1].p().toInt(),
          a[2].p().roundToLong(),
          a[3].p().roundToLong(),
        )
      })
    }
    return syncs to parts
  }

  private fun JsonElement.p(): Double = (this as JsonPrimitive).content.toDouble()

  /**
   * NFKD splits accents into marks, which the regex drops, so "Café" becomes "cafe".
   */
  private fun norm(s: String): String =
    Normalizer.normalize(s.lowercase(), Normalizer.Form.NFKD).replace(Regex("[^\\p{L}\\p{N}]+"), "")

  private val SPACES = Regex("[\\s\\u00A0\\u1680\\u2000-\\u200A\\u2028\\u2029\\u202F\\u205F\\u3000\\uFEFF]+")

  /** For each text, the time of the first heard word matching its key word, searching
   *  forward from the last forward match and falling back to earlier words. */
  fun heardAt(texts: List<String>, said: List<Heard>): List<Long?> {
    val said2 = said.map { norm(it.text) }
    var used = 0
    return texts.map { text ->
      val words = SPACES.split(text).map(::norm).filter { it.length >= 2 }
      // Key word is the first normalized word of at least 3 characters, else at least 2, cut to 4;
      // none gives null.
      val w = (words.firstOrNull { it.length >= 3 } ?: words.firstOrNull() ?: "").take(4)
      if (w.length < 2) return@map null
      // those at/after the cursor win; behind it is allowed only as a fallback
      val fwd = (used until said2.size).asSequence()
        .firstOrNull { said2[it].length >= 2 && (said2[it].startsWith(w) || (said2[it].length >= 3 && w.startsWith(said2[it].take(4)))) }
      // Only forward matches move the cursor; fallback matches leave it in place.
      if (fwd != null) used = fwd + 1
      val idx = fwd ?: (0 until used).firstOrNull { said2[it].length >= 2 && (said2[it].startsWith(w) || (said2[it].length >= 3 && w.startsWith(said2[it].take(4)))) }
        ?: return@map null
      said[idx].ms
    }
  }

  /** A passage gets timed knots only when it is not a sync and has a part with at ≥ 150. */
  fun timeable(
    id: String,
    syncs: Set<String> = data.first,
    parts: Map<String, Entry> = data.second,
  ): Boolean = id !in syncs && parts[id]?.parts?.any { it.at >= 150 } == true

  private const val LEAD = 120L
  private const val STEP = 40L
  private const val MAX_SPEED = 3.0
  // one table, bundled and parsed once
  private val data: Pair<Set<String>, Map<String, Entry>> by lazy {
    val js = TalkPace::class.java.getResourceAsStream("/graphics/talk_pace.json")
      ?.use { String(it.readBytes(), Charsets.UTF_8) }
    if (js == null) emptySet<String>() to emptyMap() else parse(js) // no table → nothing timeable
  }

  /** Knots for one keyed passage, or null when there is nothing honest to pin. */
  fun knots(
    id: String,
    params: Map<String, String>,
    said: List<Heard>,
    startMs: Long,
    durationMs: Long,
    syncs: Set<String> = data.first,
    all: Map<String, Entry> = data.second,
  ): List<List<Long>>? {
    if (!timeable(id, syncs, all) || durationMs < 800) return null
    val entry = all[id]!!
    // From here, `all` is the passage's total frame count, not the table.
    val all = entry.ms.toDouble()

    // A missing parameter or line becomes empty and is skipped when pinning.
    val lines = entry.parts.map { p -> (params[p.key] ?: "").split('\n').getOrNull(p.line)?.trim() ?: "" }
    val when_ = heardAt(lines, said)

    data class Pin(val from: Double, val at: Double, val real: Double)

    val pts = ArrayList<Pin>()
    entry.parts.forEachIndexed { i, p ->
      val abs = when_[i] ?: return@forEachIndexed
      if (p.at < 150 || lines[i].isEmpty()) return@forEachIndexed
      // LEAD moves each pin 120 ms ahead of the heard word.
      val real = (abs - startMs - LEAD).toDouble()
      val prev = pts.lastOrNull()
      // a pin cannot come before the start, lie past the end, or crowd the one we just took
      if (real < 0 || real > durationMs - 400 || (prev != null &&
            (real < prev.real + 250 || p.at <= prev.at + 50 || p.from < prev.at - 50))) return@forEachIndexed
      pts.add(Pin(p.from.toDouble(), p.at.toDouble(), real))
    }
    if (pts.isEmpty()) return null

    val out = ArrayList<DoubleArray>() // [real, frame]
    fun addKnot(real: Double, frame: Double) {
      val last = out.last()
      // Knots stay strictly increasing in real time (by more than 0.5) and never step back in
      // frame; others are dropped.
      if (real > last[0] + 0.5 && frame >= last[1]) {
        out.add(doubleArrayOf(jsRound(real), jsRound(frame)))
      }
    }
    out.add(doubleArrayOf(0.0, 0.0))
    for (pin in pts) {
      val lastReal = out.last()[0]
      val lastFrame = out.last()[1]
      // everything below this pin is unvoiced: hold still (never before it's said), then
      // catch up over the final stretch only, at ≤3×
      val hold = maxOf(lastFrame, pin.from - STEP)
      val slack = pin.at - hold
      val free = hold - lastFrame
      // Example: lastReal 0, lastFrame 0, from 1000, at 1200, real 2000 give hold 960, slack 240,
      // free 960, pred max(1760, 320) = 1760, so the knots are (960, 960), (1760, 960) and (2000,
      // 1200).
      val pred = maxOf(pin.real - slack, lastReal + free / MAX_SPEED)
      // When even 1× would finish early, advance at 1× first, then hold until pred.
      if (pred - lastReal > free) addKnot(lastReal + free, hold)
      addKnot(pred, hold)
      addKnot(pred + slack, pin.at)
    }
    // tail: unvoiced wording to the end — hold to finish; overhang only if the clip has time
    val lastReal = out.last()[0]
    val lastFrame = out.last()[1]
    val tailFrame = all - lastFrame
    val tailReal = durationMs - lastReal
    // The knots already reach the last frame, so no end knot is added; a lone origin means nothing
    // was pinned.
    if (tailFrame <= 0) return if (out.size > 1) out.map { listOf(it[0].toLong(), it[1].toLong()) } else null
    // Example: duration 10000, last knot (6000, 4000), all 5000 add (9000, 4000), so the last 1000
    // frames play at 1× before the end knot.
    if (tailReal > tailFrame) addKnot(durationMs - tailFrame, lastFrame)
    addKnot(durationMs.toDouble(), all)
    return out.map { listOf(it[0].toLong(), it[1].toLong()) }
  }

  /** Round a knot coordinate the way JavaScript's Math.round does (half toward +Infinity,
   *  not nearest-even). */
  private fun jsRound(x: Double): Double = floor(x + 0.5)

}
