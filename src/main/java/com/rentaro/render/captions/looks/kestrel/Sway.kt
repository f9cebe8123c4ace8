package com.rentaro.render.captions.looks.kestrel

import com.rentaro.render.captions.looks.contract.DrawInput
import com.rentaro.render.captions.looks.kit.FollowShift
import com.rentaro.render.captions.looks.kit.PxBox
import com.rentaro.render.captions.looks.kit.TextKnobs
import com.rentaro.render.captions.looks.kit.clamp
import com.rentaro.render.captions.looks.kit.ease
import com.rentaro.render.captions.looks.kit.keepShiftInside
import com.rentaro.render.captions.looks.kit.safeArea
import com.rentaro.render.captions.looks.kit.SwayBox
import com.rentaro.render.captions.looks.kit.speakerShift
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

const val SIGN_OF_H = 0.045 // direction sign size, as a fraction of the frame height
/**
 * swayRect writes this inset as 0.03 and the width as 0.94, which is one minus two insets.
 */
const val SWAY_EDGE = 0.03 // inset of the sway rect from each side of the safe band, as a fraction of its width

/**
 * Where the direction sign sits: centred over the big word (or the face), above the lead line when
 * there is one, else above the big word, else one face height above the face centre.
 */
fun signSpot(lay: SceneLayout): SignSpotResult {
  val s = lay.h * SIGN_OF_H
  val lead = lay.lead
  val big = lay.big
  val top =
    if (lead != null) {
      // The sign's top edge is about 1.1 line sizes above the lead baseline, plus a 1.1-sign gap.
      // For example, h 1000 gives s 45, and lead base 600 with px 40 gives 600 - 44 - 49.5 =
      // 506.5.
      lead.base - lead.px * 1.1 - 1.1 * s
    } else if (big != null) {
      big.base - big.cap - 1.3 * s
    } else {
      // This is the face fallback: one face height above the face centre.
      lay.faceCy - lay.faceH
    }
  return SignSpotResult(big?.cx ?: lay.faceCx, top, s)
}

/** How far a run sinks as it writes: eases in over 1.4 s, only when the tail sinks and there is no hang line. */
fun runSink(p: Plumage, lay: SceneLayout, run: Run, t: Double): Double {
  // A null tailSink counts as off.
  if (p.tailSink == true && lay.hang == null) {
    // At full ease the sink is 13% of the face height, so faceH 200 sinks 26 px.
    return lay.faceH * 0.13 * ease.outCubic(clamp((t - run.open) / 1.4))
  }
  return 0.0
}

/**
 * The rect a sway must stay inside: the safe band inset by [SWAY_EDGE] on each side, from 3.5% of the
 * frame height down to the bottom of the safe area.
 */
fun swayRect(input: DrawInput, lay: SceneLayout): SwayBox {
  // The floor of 1 keeps the width positive when the band collapses or inverts.
  val bandW = max(1.0, lay.sx1 - lay.sx0)
  // For example, band 100..1100 gives x 130 and width 940, so the right edge is 1070.
  val x = lay.sx0 + 0.03 * bandW
  val y = lay.h * 0.035
  val bottom = safeArea(input.frame.aspect).bottom * lay.h
  // The height floors at 0 when the safe bottom lies above 3.5% of the frame.
  return SwayBox(x, y, bandW * 0.94, max(0.0, bottom - y))
}

/** Ink box for one laid line -- cap-height top to descender bottom -- plus an optional [dy] shift. */
private fun lineInk(b: LineBox, face: KFace, dy: Double = 0.0): SwayBox {
  val v = vertOf(face)
  // For example, px 40, cap 0.7 and desc 0.2 give top base - 28 and height 36.
  return SwayBox(b.x, b.base - v.cap * b.px + dy, b.w, (v.cap + v.desc) * b.px)
}

/** Bounding union of non-null boxes; null when none is usable. */
private fun union(boxs: List<SwayBox?>): SwayBox? {
  // The bounds start inverted so that the first usable box sets them.
  var x0 = Double.POSITIVE_INFINITY; var y0 = Double.POSITIVE_INFINITY
  var x1 = Double.NEGATIVE_INFINITY; var y1 = Double.NEGATIVE_INFINITY
  for (b in boxs) {
    if (b == null || !(b.w >= 0.0) || !(b.h >= 0.0)) continue // skip nulls and negative- or NaN-sized boxes
    x0 = min(x0, b.x)
    y0 = min(y0, b.y)
    x1 = max(x1, b.x + b.w)
    y1 = max(y1, b.y + b.h)
  }
  // Still inverted => nothing usable was supplied: null, not a negative-size box.
  return if (x1 >= x0 && y1 >= y0) SwayBox(x0, y0, x1 - x0, y1 - y0) else null
}

/**
 * The ink boxes a sway moves. With no person present nothing moves. Without a caption box, the head
 * block is the union of the big word, the lead line (when no band is laid out), the scale line, the
 * hang line and, when placed inline, the direction sign. Each run gets its own box unless a hang line
 * exists, or a caption box is set with neither anchor nor band.
 */
fun swayBlocks(
  p: Plumage,
  scene: Scene,
  lay: SceneLayout,
  ctl: TextKnobs,
  t: Double,
): SwayBlocks {
  val run = scene.runs
  // One slot per scene run, kept even on the early return so indices match scene.runs.
  val runs = MutableList<SwayBox?>(run.size) { null }
  val empty = SwayBlocks(null, runs, null, false)
  if (!lay.person.present) return empty
  val safe = ctl.box != null // with a caption box set, the head block is not swayed
  val head = p.head.face
  val tail = p.tail.face
  // The direction sign is placed inline unless both a band and a lead line are laid out.
  val signLead = (lay.band == null || lay.lead == null) && scene.extras.sign != null
  val headBox =
    if (safe) {
      null
    } else {
      val sBig = lay.big
      val sBigV = sBig?.let { vertOf(it.treat.face) }
      val sign = if (signLead) signSpot(lay) else null // the direction sign's spot, when placed inline
      union(listOf(
        if (sBig != null && sBigV != null)
          SwayBox(sBig.cx - sBig.w / 2.0, sBig.base - sBig.cap, sBig.w, sBig.cap + sBigV.desc * sBig.px)
        else null,
        lay.lead?.takeIf { lay.band == null }?.let { lineInk(it, head) },
        lay.scale?.let { lineInk(it, p.scale.face) },
        lay.hang?.let { lineInk(it, tail) },
        sign?.let { s -> SwayBox(s.cx - s.s / 2.0, max(0.0, s.top), s.s, s.s) },
      ))
    }
  // Runs get boxes unless a caption box is set with neither anchor nor band.
  val smearReads = !safe || scene.anchor != null || scene.band != null
  // Any hang line empties every run slot. The sink is baked into the box so bounds see the sunk
  // position.
  val runs2 = run.mapIndexed { i, r ->
    if (lay.hang != null) null
    else lay.runs.getOrNull(i)?.let { if (smearReads) lineInk(it, tail, runSink(p, lay, r, t)) else null }
  }
  // With a caption box set, the head isn't swayed, so the sign never rides with it.
  return SwayBlocks(
    head = headBox,
    runs = runs2,
    pre = lay.pre?.let { lineInk(it, tail) },
    signWithHead = signLead && !safe,
  )
}

/** JS falsy for a number (0, NaN). */
private fun falsy(x: Double): Boolean = x == 0.0 || x.isNaN()

/** [SwayBox] -> [PxBox] (same fields). */
private fun SwayBox.px(): PxBox = PxBox(x, y, w, h)

/**
 * The sway move: the shared [speakerShift] for this scene, bounded per block so each block's ink stays
 * inside [swayRect]. Blocks without ink, or whose bounded shift is negligible, get null.
 */
fun sceneSway(
  input: DrawInput,
  p: Plumage,
  scene: Scene,
  lay: SceneLayout,
  ctl: TextKnobs,
  t: Double,
): SceneSway {
  val blocks = swayBlocks(p, scene, lay, ctl, t)
  val run = blocks.runs
  val runs = MutableList<FollowShift?>(run.size) { null }
  val empty = SceneSway(null, runs, null, blocks.signWithHead)
  // When nothing has ink, the shared shift is never computed.
  if (blocks.head == null && blocks.pre == null && run.all { it == null }) return empty
  val s0 = speakerShift(input, scene.open, t)
  // NaN on both axes counts as no move, the same as zero.
  if (falsy(s0.dx) && falsy(s0.dy)) return empty
  val rect = swayRect(input, lay).px()
  fun bound(box: SwayBox?): FollowShift? {
    if (box == null) return null
    // Each block is bounded on its own, so blocks can end with different shifts.
    val s = keepShiftInside(s0, box.px(), rect)
    // A shift below noise counts as no shift.
    return if (abs(s.dx) < 5e-3 && abs(s.dy) < 5e-3) null else s
  }
  return SceneSway(bound(blocks.head), run.map { bound(it) }, bound(blocks.pre), blocks.signWithHead)
}
