package com.rentaro.render.captions.looks.heron

import com.rentaro.render.captions.looks.contract.FrameInfo
import com.rentaro.render.captions.looks.contract.UserPhoto
import com.rentaro.render.captions.looks.dom.Node
import com.rentaro.render.captions.looks.dom.css
import com.rentaro.render.captions.looks.dom.fixed
import com.rentaro.render.captions.looks.dom.h
import com.rentaro.render.captions.looks.dom.jsNumber
import com.rentaro.render.captions.looks.dom.toFixed
import com.rentaro.render.captions.looks.kit.PersonFrame
import com.rentaro.render.captions.looks.kit.between
import com.rentaro.render.captions.looks.kit.clamp
import com.rentaro.render.captions.looks.kit.ease

const val CARD_EDGE = 0.01
const val CARD_FROM_DX = 0.03
const val CARD_FROM_DY = 0.09
const val CARD_H = 0.19
const val CARD_IN_S = 0.5
const val CARD_RADIUS_W = 0.03
const val CARD_TILT = 3.0
const val CARD_TOP_IN_FACE = 0.1
const val CARD_W = 0.26
private const val CARD_W_MIN = 0.15

/** Photo card over the speaker's shoulder, on the side of the face with room for it. */
fun photoCard(
    photo: UserPhoto?,
    place: String? = null,
    set: HSet,
    t: Double,
    frame: FrameInfo,
    person: PersonFrame,
    opacity: Double,
): Node? {
    // A missing photo or an empty src means no card at all.
    if (photo == null || photo.src.isEmpty()) return null
    val visible = !(t < set.open) && !(t >= set.close)
    if (!visible) return null
    val fw = frame.width
    val fh = frame.height
    val ch = fh * CARD_H
    val face = person.face
    val stage = stageOf(frame)

    val faceL = face.x * fw
    val faceR = (face.x + face.w) * fw

    // Room on each side of the face within the stage; if neither side can take
    // the smallest card, measure against the whole frame instead.
    var sides = photoCardSides(faceR, faceL, stage.x0, stage.w)
    if (maxOf(sides.left, sides.right) < stage.w * CARD_W_MIN) sides = photoCardSides(faceR, faceL, 0.0, fw)

    // Prefer the side `place` asks for when it fits, else the roomier side.
    val onRight = if (place == "left" || place == "behind-left") {
        // The requested left side wins if it fits; otherwise the roomier side is used, with ties
        // kept on the left.
        when {
            photoCardFits(stage, sides.left) -> false
            sides.left >= sides.right -> false
            else -> true
        }
    } else {
        // Any other place, null included, prefers the right and keeps ties there.
        when {
            photoCardFits(stage, sides.right) -> true
            sides.right >= sides.left -> true
            else -> false
        }
    }
    // Width is capped by the side's room and by CARD_W of the stage, but never goes below
    // CARD_W_MIN of it, so a cramped card may overlap the face. With stage.w 1000 and 200 of room,
    // w is 200; with 100 of room, w is 150.
    val w = maxOf(stage.w * CARD_W_MIN, minOf(CARD_W * stage.w, if (onRight) sides.right else sides.left))
    // A right card sits against the outer edge of the measured area and a left card against its
    // left edge, each inset by CARD_EDGE.
    val left =
        if (onRight) sides.x0 + sides.wd * (1 - CARD_EDGE) - w else sides.x0 + sides.wd * CARD_EDGE
    // Upper bound keeps the card's bottom inside the frame.
    val top = clamp(face.y + face.h * CARD_TOP_IN_FACE, 0.0, 0.81) * fh

    val inE = ease.outCubic(between(t, set.open, set.open + CARD_IN_S))
    val stay = 1.0 - between(t, set.leave, set.close)
    // Offsets shrink to zero as inE reaches 1, so the card slides in from its outer side and from
    // below. For example, it starts 30px out when stage.w is 1000.
    val fromDx = (if (onRight) 1 else -1) * CARD_FROM_DX * stage.w
    val rest = 1.0 - inE
    val tx = fromDx * rest
    val ty = CARD_FROM_DY * fh * rest
    val alpha = clamp(inE * 2.0) * stay * opacity
    // Effectively invisible: render nothing.
    if (alpha <= 0.001) return null

    return h(
        "div",
        css(
            "position" to "absolute",
            "left" to left,
            "top" to top,
            "width" to w,
            "height" to ch,
            "opacity" to alpha.fixed(3),
            "transform" to "translate(${tx.toFixed(2)}px, ${ty.toFixed(2)}px) rotate(${jsNumber(if (onRight) CARD_TILT else -CARD_TILT)}deg)",
            "transformOrigin" to "50% 50%",
            "borderRadius" to stage.w * CARD_RADIUS_W,
            "overflow" to "hidden",
            "boxShadow" to "0 ${(0.006 * fh).toFixed(1)}px ${(fh * 0.02).toFixed(1)}px rgba(0,0,0,0.35)",
        ),
        h("img", css(
            "width" to "100%", "height" to "100%", "objectFit" to "cover", "display" to "block",
        ), attrs = mapOf("src" to photo.src, "alt" to "", "draggable" to false)),
    )
}

// Room for the card on the left and right of the face within [x0, x0 + w].
private fun photoCardSides(faceRight: Double, faceLeft: Double, x0: Double, w: Double) = CardSides(
    x0, w,
    x0 + w * (1 - CARD_EDGE) - faceRight,  // face right edge → inner edge
    faceLeft - (x0 + w * CARD_EDGE),  // inner edge  → face left edge
)

private fun photoCardFits(stage: StageOfResult, side: Double): Boolean =
    side >= stage.w * CARD_W_MIN
