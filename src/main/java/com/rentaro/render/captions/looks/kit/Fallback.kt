/*
 * Renders a plain caption frame at time t. The transcript is chunked with PLAIN_RULE and the
 * caption clock, and the chunk at t is styled from readControls. Each word then becomes a span
 * whose colour and opacity follow its start and end times. Any exception yields an empty
 * LookFrame.
 */
package com.rentaro.render.captions.looks.kit

import com.rentaro.render.captions.looks.contract.DrawInput
import com.rentaro.render.captions.looks.contract.LookColours
import com.rentaro.render.captions.looks.contract.LookFrame
import com.rentaro.render.captions.looks.dom.Node
import com.rentaro.render.captions.looks.dom.css
import com.rentaro.render.captions.looks.dom.h
import com.rentaro.render.captions.looks.dom.jsNumber
import com.rentaro.render.captions.looks.dom.toFixed
import kotlin.math.max
import kotlin.math.min

/** Chunking for the plain caption fallback. */
val PLAIN_RULE: SplitRule = CAPTION_RULE.copy(4, 6, 2)

fun plainCaptions(input: DrawInput, t: Double, colours: LookColours): LookFrame = try {
    val st = layTalk(
        input, "tamarind",
        TalkOpts(PLAIN_RULE, CAPTION_TIMES, PickOpts(0)),
    )
    // When no chunk covers t, an empty frame is returned rather than an empty div.
    val line2 = spanAt(st, t) ?: return LookFrame(null, null)
    val k = readControls(input, colours, line2.caption)
    val w = input.frame.width
    val h = input.frame.height
    // Font size scales with the shorter frame side: a 1920x1080 frame at size 1 gives 1080 * 0.065
    // = 70.2.
    val size = min(w, h) * 0.065 * k.size
    // Without a box, the line centres at 50% across and 72% down and spans 84% of the width.
    val cx = (k.box?.cx ?: 0.5) * w
    val cy = (k.box?.cy ?: 0.72) * h
    val maxW = (k.box?.width ?: 0.84) * w
    // A zero or NaN rotation leaves the rotate clause out of the transform.
    val rotate = k.rotate != 0.0 && !k.rotate.isNaN()
    val weight = k.fontWeight
    val fLine = css(
        "position" to "absolute", "left" to (cx - maxW / 2.0), "top" to cy,
        "width" to maxW,
        "transform" to ("translateY(-50%)" + (if (rotate) " rotate(" + jsNumber(k.rotate) + "deg)" else "")),
        "opacity" to k.opacity,
        "textAlign" to "center", "fontFamily" to fontStack(k.fontFamily),
        "fontWeight" to (weight ?: 700), "fontSize" to size, "lineHeight" to 1.15,
        "color" to k.text,
        "textShadow" to ("0 " + toFixed(max(1.0, 0.04 * size), 1) + "px 0 rgba(0,0,0,0.55)"),
        "overflowWrap" to "break-word",
    )
    val space = spaceGap(MeasureFace("/fonts/Inter-Bold.ttf"), size)
    val words = line2.words
    val spans = ArrayList<Node>(words.size)
    for (x in words) {
        // A word is on from its start and active until its end; before its start it is hidden or
        // dimmed.
        val on = t >= x.start
        val active = on && t < x.end
        val hidden = !on && k.upcoming == "hide"
        val space2 = cased(x.text, k.casing)
        val color = (if (active) (k.spokenColor ?: k.accent) else k.text)
        spans += WordSpan(
            x, space2, null,
            css("color" to color, "opacity" to (if (hidden) 0.0 else (if (on) 1.0 else k.upcomingDim))),
        )
    }
    val row = css("flexWrap" to "wrap", "justifyContent" to "center")
    LookFrame(
        null,
        h("div", fLine,
            WordRow(
                spans, space, "flex", row, null,
            ),
        ),
    )
} catch (e: Exception) {
    LookFrame(null, null)
}
