/*
 * Defines the K07 entry: plain white small and scale text, with the narrow face for all three big
 * slots, each drawn with the same halo. The fourth and sixth use the neon gradient at sizeMul 1.3
 * and 1.17, and the fifth uses a flat fill at 1.45.
 */
package com.rentaro.render.captions.looks.kestrel.plumes

import com.rentaro.render.captions.looks.contract.LookColours
import com.rentaro.render.captions.looks.kestrel.BandStyle
import com.rentaro.render.captions.looks.kestrel.BigHalo
import com.rentaro.render.captions.looks.kestrel.BigTreatment
import com.rentaro.render.captions.looks.kestrel.KF
import com.rentaro.render.captions.looks.kestrel.KestrelEntry
import com.rentaro.render.captions.looks.kestrel.Plumage
import com.rentaro.render.captions.looks.kestrel.ScaleTreatment
import com.rentaro.render.captions.looks.kestrel.SmallTreatment
import com.rentaro.render.captions.looks.kestrel.flat
import com.rentaro.render.captions.looks.kestrel.vertical

/**
 * Three stops, with the 0.35 stop reused as the accent colour.
 */
private val neon = vertical(
    0.00 to "#ffb6ef", 0.35 to "#fb6ddc",
    1.00 to "#df1fb6",
)
/**
 * One instance is shared by all three BigTreatments, so an edit here changes every big slot. Its
 * colour also equals the "light" entry of LookColours.
 */
private val halo = BigHalo(color = "#ff2ad4", em = 0.1, strength = 0.9)

val K07 = run {
    // The fifth treatment differs from the other two by its flat fill and by passing 0.03 as its
    // fourth argument where they pass 0.0. The band passes both dy and leadDy. No blur is given,
    // so Plumage's default applies.
    KestrelEntry(
        code = "K07", name = "Ridge Flare",
        colours = LookColours("#ffffff", "#fb6ddc", mapOf("light" to "#ff2ad4")),
        plumage = Plumage(
            SmallTreatment(KF.plain, "#ffffff", 0.0, 1.05),
            SmallTreatment(KF.plain, "#ffffff", 0.0, 1.0),
            ScaleTreatment(KF.plain, "#ffffff"),
            BigTreatment(KF.narrow, neon, null, 0.0, 0.01, halo = halo, sizeMul = 1.3),
            BigTreatment(KF.narrow, null, flat("#ff5ee0"), 0.03, 0.01, halo = halo, sizeMul = 1.45),
            BigTreatment(KF.narrow, neon, null, 0.0, 0.01, halo = halo, sizeMul = 1.17),
            "flicker",
            smallIn = "settle",
            lift = 0.07,
            accent = "#fb6ddc",
            wordUpper = true,
            roomyLead = 0.0343,
            roomyBigDy = -0.0047,
            roomyLeadDy = 0.0063,
            band = BandStyle("#ab0074", 0.82, -3.6, 0.089, dy = -0.0063, leadDy = 0.0047),
            flash = "#fd4dd6",
        ),
    )
}
