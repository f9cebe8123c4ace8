package com.rentaro.core.edit

import com.rentaro.core.model.Keyframe
import com.rentaro.core.model.Kf
import kotlin.math.abs
import kotlin.math.hypot

/**
 * Keyframes on the timeline, the way a timeline shows them.
 */
object KfMarks {

  /** One animated stretch: the span from one keyframe to the next, how it
   *  eases, and the properties it moves. */
  class Stretch(val fromT: Long, val toT: Long, val ease: String?, val props: List<String>)

  /**
   * The span that starts at [t], else the one that ends there, or null.
   */
  fun stretchOf(kf: Map<String, List<Keyframe>>?, t: Long): Stretch? {
    val props = propsAt(kf, t)
    props.forEach { p ->
      // t + 1, not t: finds the span starting at t, not the one ending there.
      Kf.segmentAt(kf?.get(p), t + 1)
        ?.takeIf { b -> abs(b.from.t - t) <= 40 }
        ?.let { b ->
          return Stretch(b.from.t, b.to.t, b.from.e, props)
        }
    }
    // Else the span that ends at t.
    props.forEach { p ->
      Kf.segmentAt(kf?.get(p), t - 41)
        ?.takeIf { b -> abs(b.to.t - t) <= 40 }
        ?.let { b ->
          return Stretch(b.from.t, b.to.t, b.from.e, propsAt(kf, b.from.t))
        }
    }
    return null
  }

  /** The instants of the x and y keys together, which make one move;
   *  an instant held by both counts once. */
  fun positionTimes(kf: Map<String, List<Keyframe>>?): List<Long> {
    val pos = ((kf?.get("x").orEmpty()) + (kf?.get("y").orEmpty())).map { it.t }.sorted()
    // Instants are whole milliseconds, so this drops only exact repeats: x at 0 and 500 with y at
    // 500 gives [0, 500].
    return pos.filterIndexed { i, t -> i == 0 || t - pos[i - 1] >= 1L }
  }

  /**
   * The word's path drawn across the canvas between the first and last of
   * [times], sampled in [steps], and each of its keys placed on it. `at(t)`
   * answers where the word is at that instant.
   */
  class Place(val t: Long, val x: Float, val y: Float)
  class Route(val line: List<Place>, val keys: List<Place>)

  fun route(times: List<Long>, steps: Int = 96, at: (Long) -> Pair<Float, Float>): Route? {
    if (times.size < 2) return null
    val t0 = times.first()
    val t1 = times.last()
    return Route(
      (0..steps).map { i -> at(t0 + (t1 - t0) * i / steps).let { (x, y) -> Place(t0 + (t1 - t0) * i / steps, x, y) } },
      times.map { t -> at(t).let { (x, y) -> Place(t, x, y) } },
    )
  }

  /** The time of the key nearest to ([x], [y]) within [reach], or null. */
  fun keyNear(route: Route, x: Float, y: Float, reach: Float): Long? = route.keys
    .map { it to hypot(it.x - x, it.y - y) }
    .filter { it.second <= reach }
    .minByOrNull { it.second }
    ?.first?.t

  /** A readable name for a set of animated properties: "Position",
   *  "Scale and Rotation", or how many there are. */
  fun nameOf(props: List<String>): String {
    // x and y both map to Position, so distinct keeps one name for a move; other names only lose a
    // p_ prefix.
    val names = props.map { p ->
      NAMES[p] ?: if (p.startsWith("p_")) p.drop(2) else p
    }.distinct()
    return when (names.size) {
      1 -> names[0]
      2 -> "${names[0]} and ${names[1]}"
      else -> "${names.size} properties"
    }
  }

  /** Every keyframed instant, sorted; instants at most 1 ms apart count once. */
  fun times(kf: Map<String, List<Keyframe>>?): List<Long> {
    val all = kf?.values.orEmpty().flatMap { it.map { k -> k.t } }.sorted()
    // Each instant is compared to the one before it in the full sorted list, so 100, 101 and 102
    // collapse to 100 alone.
    return all.filterIndexed { i, t -> i == 0 || t - all[i - 1] > 1 }
  }

  /** The properties with a keyframe within 40 ms of [t]. */
  fun propsAt(kf: Map<String, List<Keyframe>>?, t: Long): List<String> =
    kf.orEmpty().filter { (_, ks) -> ks.any { abs(it.t - t) <= 40 } }.keys.toList()

  /** The ease of the first span starting at [t], or null. */
  fun easeAt(kf: Map<String, List<Keyframe>>?, t: Long): String? {
    propsAt(kf, t).forEach { p ->
      Kf.segmentAt(kf?.get(p), t + 1)?.takeIf { abs(it.from.t - t) <= 40 }?.let { return it.from.e }
    }
    return null
  }

  private val NAMES = mapOf(
    "x" to "Position", "y" to "Position", "w" to "Size",
    "opacity" to "Opacity", "rot" to "Rotation", "scale" to "Scale",
    "gain" to "Volume",
  )
}
