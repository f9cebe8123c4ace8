package com.rentaro.render.captions.looks.heron

import com.rentaro.render.captions.looks.contract.DrawInput
import com.rentaro.render.captions.looks.contract.FrameInfo
import com.rentaro.render.captions.looks.contract.NBox
import com.rentaro.render.captions.looks.kit.FollowShift
import com.rentaro.render.captions.looks.kit.PersonFrame
import com.rentaro.render.captions.looks.kit.PxBox
import com.rentaro.render.captions.looks.kit.SwayBox
import com.rentaro.render.captions.looks.kit.keepShiftInside
import com.rentaro.render.captions.looks.kit.speakerShift

/**
 * Speaker follow for Heron's sets: the set's ink box shifts toward the speaker and
 * is kept inside the sway rectangle.
 */

const val SWAY_EDGE = 0.03

/** A sway box as a kit pixel box. */
private fun px(b: SwayBox): PxBox = PxBox(b.x, b.y, b.w, b.h)

/** True when the video leaves more than a fifth of the frame empty below it. */
fun letterboxed(frame: FrameInfo): Boolean =
  1 - (frame.video ?: NBox(0.0, 0.0, 1.0, 1.0)).let { v -> v.y + v.h } > 0.2

/** The rectangle a follow may move the ink within: the stage inset at each side, down to 0.92 of the height. */
fun swayRect(frame: FrameInfo): SwayBox {
  val stage = stageOf(frame)
  // 0.94 is the width left after the 0.03 inset on both sides. On a 1000 px stage the rect spans
  // 30 to 970.
  return SwayBox(stage.x0 + stage.w * SWAY_EDGE, 0.0, stage.w * 0.94, frame.height * 0.92)
}

/** A set's current ink box in render px, from its layout. For a top set the box is
 *  wide enough for both the big line and the cased small line, placed by the anchor. */
fun setInk(
  set: HSet,
  lay: SetLayout,
  frame: FrameInfo,
  casing: String? = null,
): SwayBox {
  val W = frame.width
  val H = frame.height
  val y = lay.box.y * H
  val h = lay.box.h * H
  // Non-top sets use their layout box as it is, scaled to pixels.
  if (set.side != "top") return SwayBox(lay.box.x * W, y, lay.box.w * W, h)
  val sizing = lay.small
  val wSmall = if (sizing != null) {
    lineWidth(
      sizing.idx.map { i -> shown(set.words[i].text, sizing.face, casing) },
      sizing.face,
      sizing.px,
    )
  } else {
    0.0
  }
  // The box takes the wider of the big line and the small line. For example, a 0.5 big box on a
  // 1080 px frame is 540 px, so a 600 px small line wins.
  val w = Math.max(lay.bigBox.w * W, wSmall)
  // The anchor says where lay.x sits. With x 540 and width 600, "middle" puts the left edge at 240
  // and "end" at -60.
  val x =
    if (lay.anchor == "middle") lay.x - w / 2.0
    else if (lay.anchor == "end") lay.x - w
    else lay.x
  return SwayBox(x, y, w, h)
}

/** Does the speaker follow apply? It needs a present person, an unboxed set and a
 *  source that isn't letterboxed. */
fun setFollows(
  frame: FrameInfo,
  person: PersonFrame?,
  boxed: Boolean,
): Boolean {
  return person != null && person.present && !boxed && !letterboxed(frame)
}

/** The set's speaker-follow shift, kept inside the sway rectangle, or null when there is none to apply. */
fun setSway(
  input: DrawInput,
  set: HSet,
  lay: SetLayout,
  open: Double,
  person: PersonFrame?,
  boxed: Boolean,
  casing: String? = null,
  t: Double,
): FollowShift? {
  if (!setFollows(input.frame, person, boxed)) return null
  val raw = speakerShift(input, open, t)
  if (raw.dx == 0.0 && raw.dy == 0.0) return null
  val dShift = keepShiftInside(
    raw,
    px(setInk(set, lay, input.frame, casing)),
    px(swayRect(input.frame)),
  )
  // a shift this small isn't worth drawing
  if (Math.abs(dShift.dx) < 0.005 && Math.abs(dShift.dy) < 0.005) return null
  return dShift
}
