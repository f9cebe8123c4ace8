package com.rentaro.render.captions.looksdata

import com.rentaro.core.model.CaptionStyle
import com.rentaro.core.model.ResolvedLine
import com.rentaro.render.captions.PersonMask
import com.rentaro.render.captions.TwoPlaneRenderer

/**
 * Yawl: a ledger page — typewritten rows in warm paper white, the emphasised word set large in
 * amber behind the person. A [RevealLook] with its own [RevealSpec].
 */
internal class LedgerLook(
    lines: List<ResolvedLine>,
    style: CaptionStyle,
    w: Int,
    h: Int,
    mask: PersonMask?,
) : TwoPlaneRenderer by RevealLook(lines, style, w, h, LEDGER, mask) {
    private companion object {
        val LEDGER = RevealSpec(
            row = Face(LookFaces.COURIER_PRIME, 400, 17f),
            rowColor = 0xFFF5EFE6.toInt(),
            rowSmudges = listOf(Smudge(0f, 1.5f, 3f, 0x80000000.toInt())),
            mark = Face(LookFaces.SPECIAL_ELITE, 400, 84f),
            markCase = Casing.UPPER,
            markColor = 0xFFFFB547.toInt(),
            markSmudges = listOf(Smudge(0f, 2f, 6f, 0x66000000)),
        )
    }
}
