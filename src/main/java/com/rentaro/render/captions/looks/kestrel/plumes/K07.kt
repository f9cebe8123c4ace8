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

private val neon = vertical(
    0.00 to "#ffb6ef", 0.35 to "#fb6ddc",
    1.00 to "#df1fb6",
)
/**
 * One BigHalo instance is shared by all three big treatments, so a change here applies to each of
 * them.
 */
private val halo = BigHalo(col = "#ff2ad4", widthFac = 0.1, alpha = 0.9)

/**
 * The big treatments scale fonts to 1.3, 1.45 and 1.17. Only the middle one uses a flat fill with
 * no gradient.
 */
val K07 = run {
    KestrelEntry(
        id = "K07", name = "Ridge Flare",
        colours = LookColours("#ffffff", "#fb6ddc", mapOf("light" to "#ff2ad4")),
        plumage = Plumage(
            SmallTreatment(KF.plain, "#ffffff", 0.0, 1.05),
            SmallTreatment(KF.plain, "#ffffff", 0.0, 1.0),
            ScaleTreatment(KF.plain, "#ffffff"),
            BigTreatment(KF.narrow, neon, null, 0.0, 0.01, halo = halo, fontScale = 1.3),
            BigTreatment(KF.narrow, null, flat("#ff5ee0"), 0.03, 0.01, halo = halo, fontScale = 1.45),
            BigTreatment(KF.narrow, neon, null, 0.0, 0.01, halo = halo, fontScale = 1.17),
            "flicker",
            outro = "settle",
            revealStep = 0.07,
            barColor = "#fb6ddc",
            snap = true,
            aberrX = 0.0343,
            aberrY = -0.0047,
            shift = 0.0063,
            bar = BandStyle("#ab0074", 0.82, -3.6, 0.089, offsetX = -0.0063, lean = 0.0047),
            inkCol = "#fd4dd6",
        ),
    )
}
