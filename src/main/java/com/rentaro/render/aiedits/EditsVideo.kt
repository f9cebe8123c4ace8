package com.rentaro.render.aiedits

import android.graphics.Bitmap
import android.graphics.ColorMatrix
import com.rentaro.render.graphics.dom.GEl
import com.rentaro.render.graphics.layout.Box
import java.util.IdentityHashMap
import java.util.concurrent.atomic.AtomicLongArray

/** Shared state and value types for the video-affecting half of the Edits layer. */
object EditsVideo {

  /**
   * Bit index of "the video" in TAG_NAMES. tagsOf never sets it, because its TAG_FIND entry is
   * null.
   */
  const val TAG_VIDEO = 0

  @Volatile var pictureTags = 0

  @Volatile var sampleSlow = false

  /** Per-thread frame, plan and punch handed between render stages. */
  val current = ThreadLocal<Frame>()
  val plan = ThreadLocal<Plan>()
  val punch = ThreadLocal<Punch>()

  class Frame(val bitmap: Bitmap)

  /** Display names of the tags, in bit order. */
  val TAG_NAMES = arrayOf("the video", "svg filter", "text shadow", "box shadow", "css filter", "blend", "mask", "gradient", "backdrop", "svg", "clip", "text stroke")
  // substrings that mark each tag in the tree JSON; null entries are not found by substring
  private val TAG_FIND = arrayOf(null, "\"t\":\"filter\"", "textShadow", "boxShadow", null, "mixBlendMode", "askImage\"", "gradient(", "ackdropFilter", "\"t\":\"svg\"", "\"rentaro-clip\"", "TextStroke")
  // a CSS filter value that is not an SVG url() reference
  private val CSS_FILTER = Regex("\"filter\":\"(?!url)")

  /** Bit flags (in TAG_NAMES order) of the tags found in [tree]. */
  fun tagsOf(tree: String): Int {
    var t = 0
    // Bit i is set when TAG_FIND[i] occurs anywhere in the text, so a match inside a string value
    // counts too.
    for (i in TAG_FIND.indices) { val f = TAG_FIND[i] ?: continue; if (tree.contains(f)) t = t or (1 shl i) }
    // Bit 4 comes from the regex instead: "filter":"blur(2px)" sets it, "filter":"url(#f)" does
    // not.
    return if (CSS_FILTER.containsMatchIn(tree)) t or (1 shl 4) else t
  }

  @Volatile var places6 = true

  @Volatile var maxPlaces = 2

  val frost = AtomicLongArray(4)

  @Volatile var layerStats = ""

  class Mask(val bmp: Bitmap, val uv: FloatArray, val repeat: Boolean)

  class Place(val box: Box, val uv: FloatArray, val clips: List<FloatArray>, val blur: Float = 0f,
              val color: FloatArray? = null, val region: FloatArray? = null, val maskBox: Box? = null, val maskM: FloatArray? = null,
              val foreign: GEl? = null, val alpha: Float = 1f,
              val clipPath: String? = null, val clipUs: Long = 0L, val clipRot: Int = 0,
              val preMask: Mask? = null)

  class Plan(val fast: Boolean, val cam: FloatArray?, val grade: ColorMatrix?, val w: Int, val h: Int,
             val video: Boolean = false, val sig: Long = 0L, val places: List<Place>? = null)

  class Punch(val places: List<Place>, val whole: Boolean = false) {
    val order = ArrayList<Int>(2)
    /**
     * Keyed by Box identity, so two equal but distinct boxes keep separate masks.
     */
    val masks = IdentityHashMap<Box, Mask>()
  }
}
