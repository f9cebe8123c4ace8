/*
 * Defines the K06 entry, where every slot uses a wide face. The small and scale slots use the wide
 * text face. All three big slots use wide bold: the fourth and sixth carry the frost gradient, and
 * the fifth has a flat near-white fill at sizeMul 1.3.
 */
package com.rentaro.render.captions.looks.kestrel.plumes

import com.rentaro.render.captions.looks.contract.LookColours
import com.rentaro.render.captions.looks.kestrel.BandStyle
import com.rentaro.render.captions.looks.kestrel.BigTreatment
import com.rentaro.render.captions.looks.kestrel.BlurSpec
import com.rentaro.render.captions.looks.kestrel.KF
import com.rentaro.render.captions.looks.kestrel.KestrelEntry
import com.rentaro.render.captions.looks.kestrel.Plumage
import com.rentaro.render.captions.looks.kestrel.ScaleTreatment
import com.rentaro.render.captions.looks.kestrel.SettleBlur
import com.rentaro.render.captions.looks.kestrel.SmallTreatment
import com.rentaro.render.captions.looks.kestrel.flat
import com.rentaro.render.captions.looks.kestrel.vertical

/**
 * White fading to pale grey. The 0.60 stop is the accent colour and the 1.00 stop is the "deep"
 * colour.
 */
private val frost = vertical(0.00 to "#ffffff", 0.60 to "#f2f3f6", 1.00 to "#d6dae2")

val K06 = run {
    // The blur sets settle through a SettleBlur of 0.012 and 0.24, plus an exit of 0.002, and
    // leaves the remaining BlurSpec fields at their defaults. The band colour "#212235" is dark,
    // while every other colour here is white or near white. The fourth and sixth treatments are
    // identical.
    KestrelEntry(
        code = "K06", name = "Ridge Frost",
        colours = LookColours("#ffffff", "#f2f3f6", mapOf("deep" to "#d6dae2")),
        plumage = Plumage(
            SmallTreatment(KF.wideText, "#ffffff", 0.0, 1.0),
            SmallTreatment(KF.wideText, "#ffffff", 0.0, 1.0),
            ScaleTreatment(KF.wideText, "#ffffff"),
            BigTreatment(KF.wideBold, frost, null, 0.0, -0.01, sizeMul = 1.0),
            BigTreatment(KF.wideBold, null, flat("#f4f4f4"), 0.014, 0.0, sizeMul = 1.3),
            BigTreatment(KF.wideBold, frost, null, 0.0, -0.01, sizeMul = 1.0),
            "spread",
            blur = BlurSpec(
                settle = SettleBlur(0.012, 0.24),
                exit = 0.002,
            ),
            smallIn = "settle",
            lift = 0.07,
            accent = "#f2f3f6",
            roomyLead = 0.0317,
            roomyLeadDy = -0.0047,
            band = BandStyle("#212235", 0.76, -3.7, 0.055, wordsDy = 0.0047),
            flash = "#d8d9e2",
        ),
    )
}
